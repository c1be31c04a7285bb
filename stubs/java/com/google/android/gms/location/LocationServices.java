// Stand-in for Play services' LocationServices (play-services-location needs Google Play
// services): location updates come from android.location.LocationManager's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

        /**
         * Without the location permission LocationManager throws SecurityException, as the real
         * API does.
         */
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            android.location.LocationListener forwarder = listener::onLocationChanged;
            // Only the GPS provider and the request interval are used; priority and fastest
            // interval are ignored, and the client need not be connected, unlike Play services,
            // which requires a connected client.
            locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    request.getInterval(), 0, forwarder, Looper.getMainLooper());
            forwarders.put(listener, forwarder);
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = forwarders.remove(listener);
            if (forwarder != null) {
                locationManager(client).removeUpdates(forwarder);
            }
        }

        private LocationManager locationManager(GoogleApiClient client) {
            return client.getContext().getSystemService(LocationManager.class);
        }
    };

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
