// Stand-in for Google Maps' BitmapDescriptor (play-services-maps is not served): the drawable a
// marker icon comes from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
