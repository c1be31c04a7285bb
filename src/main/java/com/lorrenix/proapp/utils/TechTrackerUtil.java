/*
 * Starts technician tracking for a dispatch shown in DispatchOverviewActivity by chaining checks.
 * Location services must be on, then location permission granted, then the destination coordinates
 * are fetched from the dispatch web service, and finally TechTrackerService is started with the
 * dispatch and those coordinates. Each step either moves to the next one or stops at a dialog, a
 * system screen or a permission prompt. The activity must forward onResume so that returning from
 * location settings rechecks, and onDestroy so the dialog is dismissed. If the coordinate request
 * fails, the service is still started.
 */
package com.lorrenix.proapp.utils;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.activities.DispatchOverviewActivity;
import com.lorrenix.proapp.constants.Constants;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.LocationUpdate;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.services.TechTrackerService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Gets the coordinates of the destination and starts the tracking service
 */
public class TechTrackerUtil {
    /**
     * Request code handed to requestPermissions; the activity's permission result callback
     * receives it back to recognise this request.
     */
    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 0;
    private DispatchOverviewActivity overviewActivity;
    private Dispatch dispatch;
    private LocationManager locationManager;
    private AlertDialog alertDialog;
    /**
     * Set only when the user taps through to the system location settings; onResume consumes it to
     * run checkGPS once more.
     */
    private boolean requestedToTurnOnGPS = false;

    // coordinates of the destination
    private double lat = Constants.INVALID_COORDINATE;
    /**
     * These keep INVALID_COORDINATE until a successful response arrives. They are fields, so a
     * later failed request on the same instance passes on whatever values an earlier success
     * stored.
     */
    private double lng = Constants.INVALID_COORDINATE;

    public TechTrackerUtil(DispatchOverviewActivity activity) {
        this.overviewActivity = activity;
    }

    /**
     * Starts tracking for the given dispatch
     *
     * @param dispatch The dispatch related to the service we are tracking
     */
    public void startTrackingForDispatch(Dispatch dispatch) {
        // A confirmation number is required because it keys the web service call and the tracking
        // log; without one only a toast is shown.
        if (dispatch == null || !dispatch.hasConfirmationNumber()) {
            Toast.makeText(overviewActivity, R.string.error_message_invalid_confirmation_number, Toast.LENGTH_LONG).show();
            return;
        }

        // Stored because every later step runs after a dialog click, onResume or a network
        // callback, and each reads this field.
        this.dispatch = dispatch;
        checkGPS();
    }

    public void onResume() {
        // afterwards, it needs to check if the gps is enabled and/or permission is granted
        if (requestedToTurnOnGPS) {
            // Cleared before rechecking, so the flag is raised again only if GPS is still off and
            // the user taps through to settings again.
            requestedToTurnOnGPS = false;
            checkGPS();
        }
    }

    public void onDestroy() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        // Only the reference is dropped; isGPSEnabled looks the service up again lazily if it is
        // used later.
        locationManager = null;
    }

    private boolean isGPSEnabled() {
        if (locationManager == null)
            locationManager = (LocationManager) overviewActivity.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Checks if gps is enabled and then if permission is granted,
     * and when needed shows a dialog asking the user to take appropriate action to keep going
     */
    private void checkGPS() {
        // GPS is checked first; permission is requested only once the provider is on.
        if (isGPSEnabled()) {
            requestFineLocationPermission();
        } else {
            showLocationServicesAlert(true);
        }
    }

    private void requestFineLocationPermission() {
        if (ContextCompat.checkSelfPermission(overviewActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getDestinationCoordinates();
        } else {
            // Both fine and coarse location are requested; the answer arrives later at the
            // activity, not here.
            ActivityCompat.requestPermissions(overviewActivity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * With true it shows a non-cancelable dialog whose button opens the location settings and
     * flags a recheck for onResume; with false it shows a cancelable dialog whose button asks for
     * permission again. Both messages insert the app name.
     */
    public void showLocationServicesAlert(boolean completelyLeaveTheApp) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(overviewActivity);
        builder.setCancelable(false);

        String message;
        String positiveButtontext;
        DialogInterface.OnClickListener onClickListener;
        if (completelyLeaveTheApp) {
            message = String.format(overviewActivity.getString(R.string.tech_tracker_location_services_disabled_alert_message), overviewActivity.getString(R.string.app_name));
            positiveButtontext = overviewActivity.getString(R.string.tech_tracker_location_services_disabled_alert_positive_button_text);
            onClickListener = (dialogInterface, id) -> {
                requestedToTurnOnGPS = true;
                overviewActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            };
        } else {
            message = String.format(overviewActivity.getString(R.string.tech_tracker_location_services_permission_alert_message), overviewActivity.getString(R.string.app_name));
            positiveButtontext = overviewActivity.getString(R.string.tech_tracker_location_services_permission_alert_positive_button_text);
            builder.setCancelable(true);
            onClickListener = (dialog, which) -> requestFineLocationPermission();
        }

        builder.setMessage(message);
        builder.setPositiveButton(positiveButtontext, onClickListener);
        // Kept in a field so onDestroy can dismiss it; a later call replaces the reference with
        // the new dialog.
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Makes a call to the webservice to get the destination coordinates for the routing
     */
    public void getDestinationCoordinates() {
        // Uses the dispatch stored by startTrackingForDispatch; the result is handled
        // asynchronously in the callback below.
        ServiceBuilder.getDispatchWS().getDestinationCoordinates(dispatch.getConfirmationNumber()).enqueue(new Callback<LocationUpdate>() {
            @Override
            public void onResponse(@NonNull Call<LocationUpdate> call, @NonNull Response<LocationUpdate> response) {
                // If the error helper handles the response, tracking still starts, with lat and
                // lng unchanged.
                if(ErrorResponseHelper.handleError(overviewActivity, response)) {
                    startTracking();
                    return;
                }

                // The coordinates are stored in fields so that startTracking can put them into the
                // service intent.
                LocationUpdate locationUpdate = response.body();
                lat = locationUpdate.getLatitude();
                lng = locationUpdate.getLongitude();
                startTracking();
            }

            @Override
            public void onFailure(@NonNull Call<LocationUpdate> call, @NonNull Throwable t) {
                // A network failure is only logged, and tracking starts without destination
                // coordinates.
                Timber.e(t);
                startTracking();
            }
        });
    }

    private void startTracking() {
        Timber.d("Start tracking for dispatch=[%s]...", dispatch.getConfirmationNumber());
        // Explicit intent to TechTrackerService; the service reads the action and the "dispatch",
        // "lat" and "lng" extras.
        final Intent intent = new Intent("com.lorrenix.proapp.START_TRACKING", null, overviewActivity, TechTrackerService.class);
        intent.putExtra("dispatch", dispatch);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        overviewActivity.startService(intent);
    }
}
