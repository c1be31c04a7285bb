// Stand-in for Google Maps' RoundCap (play-services-maps is not served).
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
