// Stand-in for Play services' FusedLocationProviderApi (play-services-location needs Google
// Play services); LocationServices.FusedLocationApi delegates to the GPS provider.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
