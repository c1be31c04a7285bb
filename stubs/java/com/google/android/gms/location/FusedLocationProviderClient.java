// Stand-in for Play services' FusedLocationProviderClient (play-services-location needs Google
// Play services): the last location is the GPS provider's last known fix.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * Without the location permission the task fails, as the real one does.
     */
    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(context.getSystemService(LocationManager.class)
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }
}
