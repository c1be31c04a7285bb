// Stand-in for Play services' location LocationListener (play-services-location needs Google
// Play services); fixes come from android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
