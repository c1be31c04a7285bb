/*
 * Publishes a technician's live location for one dispatch on a PubNub channel named by the
 * dispatch's confirmation number, from the start intent until arrival or cancellation.
 * onStartCommand routes intents by action: a start intent stores the dispatch and destination,
 * subscribes with presence and connects the Google API client, after which onConnected requests
 * fused location updates. Each fix in onLocationChanged is published, with a route polyline and
 * ETA only while a subscriber is present on the channel, as tracked by presence events and
 * hereNow. The first published fix marks the dispatch en route on the server and posts an ongoing
 * notification whose actions come back here as intents that end tracking through
 * terminateTrackerService. The fields dispatch, destination, lastEta and the boolean flags carry
 * state between these asynchronous callbacks.
 */
package com.lorrenix.proapp.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.lorrenix.proapp.ProApp;
import com.lorrenix.proapp.R;
import com.lorrenix.proapp.activities.DispatchOverviewActivity;
import com.lorrenix.proapp.constants.Constants;
import com.lorrenix.proapp.constants.SuperConfig;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.DispatchStatus;
import com.lorrenix.proapp.entities.LocationUpdate;
import com.lorrenix.proapp.entities.requests.DirectionsRequest;
import com.lorrenix.proapp.entities.requests.EnRouteRequest;
import com.lorrenix.proapp.entities.responses.DirectionsResultResponse;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;
import com.lorrenix.proapp.utils.PushNotificationUtil;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.presence.PNHereNowChannelData;
import com.pubnub.api.models.consumer.presence.PNHereNowOccupantData;
import com.pubnub.api.models.consumer.presence.PNHereNowResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.Arrays;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * This class represents the background service that will publish Technician location updates to PubNub
 */
public class TechTrackerService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * The tracking and near-destination notifications use separate IDs, so each can be posted or
     * cancelled without touching the other.
     */
    private static final int NOTIFICATION_TRACKING = 300;
    private static final int NOTIFICATION_NEAR_DESTINATION = 301;
    /**
     * Request codes for the service PendingIntents. The two actions in one notification share a
     * code but stay distinct PendingIntents because their intent actions differ.
     */
    private static final int PENDING_INTENT_REQUEST_CODE_TRACKING = 400;
    private static final int PENDING_INTENT_NEAR_DESTINATION = 401;

    /**
     * The tracked dispatch. Its confirmation number names the PubNub channel and must equal the
     * confirmation_number extra of any arrive or cancel intent for that intent to act.
     */
    private Dispatch dispatch;
    private GoogleApiClient googleApiClient;
    /**
     * Set only by a start intent that carries both coordinates; used for the near-destination
     * distance check, the directions request and the arrival update.
     */
    private Location destination;
    /**
     * True from a start intent until the first fix is published or the connection fails;
     * sendLocationUpdate uses it so setEnRoute(true, ...) runs once per session.
     */
    private boolean isFirstLocationUpdate;
    /**
     * Route duration from the first leg of the latest usable directions response, -1 until one
     * arrives and 0 after arrival; copied into every fix published through sendLocationUpdate.
     */
    private int lastEta;
    /**
     * Keeps the "have you arrived" prompt to one showing per session, even if the technician
     * leaves and re-enters the radius.
     */
    private boolean hasShownNearDestinationNotification;
    private PubNub pubNub;
    private Handler handler;
    /**
     * Refreshed by determineIfSubscriberIsWatching after each presence event; while false, fixes
     * are published without a directions request.
     */
    private boolean isSubscriberWatching = false;
    private LocationRequest locationRequest;
    /**
     * Set when a client connection is started and cleared on connection failure and in onDestroy;
     * onStartCommand uses it to refuse a second session and to choose between START_STICKY and
     * START_NOT_STICKY.
     */
    private boolean inProgress;

    /**
     * Builds the PubNub client, the main-thread handler, the location request and the Google API
     * client once per service instance; nothing connects until a start intent arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Timber.d("onCreate");

        PNConfiguration pnConfiguration = new PNConfiguration();
        // The UUID becomes "pro_android_" plus the technician id, for example "pro_android_42";
        // since it does not start with "sub", this client's own presence is never counted as a
        // watching subscriber.
        pnConfiguration.setPublishKey("YOUR_PUBNUB_PUBLISH_KEY")
                .setSubscribeKey("YOUR_PUBNUB_SUBSCRIBE_KEY")
                .setPresenceTimeoutWithCustomInterval(120, 30)
                .setUuid(String.format(Locale.US, "pro_android_%d", ProPrefs.getTechnician().getId()));

        pubNub = new PubNub(pnConfiguration);
        // Only presence callbacks are acted on: a join, leave or timeout on the subscribed channel
        // triggers a fresh hereNow query rather than reading the event itself.
        pubNub.addListener(new SubscribeCallback() {
            @Override
            public void status(PubNub pubNub, PNStatus status) {

            }

            @Override
            public void presence(PubNub pubNub,
                                 PNPresenceEventResult pnPresenceEventResult) {
                determineIfSubscriberIsWatching();
            }

            @Override
            public void message(PubNub pubNub, PNMessageResult pnMessageResult) {

            }
        });

        // Any message sent to this handler runs showEnRouteErrorToast on the main looper, which is
        // how the en-route network failure shows its toast and stops the service.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                showEnRouteErrorToast();
            }
        };

        // Interval and fastest interval are equal, so fixes arrive at about that one cadence, at
        // high accuracy.
        locationRequest = LocationRequest.create()
                .setInterval(SuperConfig.LOCATION_INTERVAL_MILLIS)
                .setFastestInterval(SuperConfig.LOCATION_INTERVAL_MILLIS)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // The client is built but not connected here; connect() is called for a start intent, and
        // onConnected then starts location updates.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Intents with a known action act only when their confirmation_number matches the tracked
     * dispatch; any other action is treated as a start request. Each mismatch path leaves tracking
     * untouched and picks its restart policy from inProgress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Timber.d("onStartCommand");

        // A null intent is what the system passes when it restarts a sticky service; it stays
        // sticky only while a session is marked in progress.
        if(intent == null){
            if(inProgress){
                // Tracking is still happening
                return START_STICKY;
            } else {
                // When there is no signs of life of the service, dont restart it
                return START_NOT_STICKY;
            }
        }

        String action = intent.getAction();
        String confirmationNumber = intent.getStringExtra("confirmation_number");
        // A missing extra becomes an empty string, so the equals comparisons below never receive
        // null.
        if (confirmationNumber == null) {
            confirmationNumber = "";
        }

        // A placeholder lets an action intent that arrives before any start intent still be
        // compared; for example a cancel intent for "ABC" on a fresh instance adopts "ABC",
        // matches, and runs handleCancelTracking.
        if (dispatch == null) {
            dispatch = new Dispatch();
        }

        // Only a dispatch without a number takes the incoming one, so a session being tracked
        // keeps its own and intents for another dispatch fail the checks below.
        if (!dispatch.hasConfirmationNumber()) {
            dispatch.setConfirmationNumber(confirmationNumber);
        }

        if ("com.lorrenix.proapp.CANCEL_TRACKING".equals(action)) {
            Timber.d("Cancel tracking intent");
            // Cancel tracking intent received
            if (dispatch.getConfirmationNumber().equals(confirmationNumber)) {
                // update_super defaults to true; false skips the server call and only publishes
                // the final message before stopping.
                boolean updateSuper = intent.getBooleanExtra("update_super", true);
                handleCancelTracking(updateSuper);
                return START_NOT_STICKY;
            }

            Timber.d("Tried to cancel dispatch=[%s] while currently tracking dispatch=[%s]", confirmationNumber, dispatch.getConfirmationNumber());

            if(inProgress){
                // Tracking is still happening
                return START_STICKY;
            } else {
                // When there is no signs of life of the service, dont restart it
                return START_NOT_STICKY;
            }
        } else if ("com.lorrenix.proapp.ARRIVED".equals(action)) {
            Timber.d("Arrived intent");
            if (dispatch.getConfirmationNumber().equals(confirmationNumber)) {
                boolean updateSuper = intent.getBooleanExtra("update_super", true);
                handleArrived(updateSuper);
                return START_NOT_STICKY;
            }

            Timber.d("Tried to arrive for dispatch=[%s] while currently tracking dispatch=[%s]", confirmationNumber, dispatch.getConfirmationNumber());

            if(inProgress){
                // Tracking is still happening
                return START_STICKY;
            } else {
                // When there is no signs of life of the service, dont restart it
                return START_NOT_STICKY;
            }
        } else if ("com.lorrenix.proapp.CANCEL_NEAR_DESTINATION".equals(action)) {
            Timber.d("Cancel near destination");
            if (dispatch.getConfirmationNumber().equals(confirmationNumber)) {
                // Only the near-destination prompt is removed; location updates and the tracking
                // notification continue.
                cancelNearDestinationNotification();
                return START_NOT_STICKY;
            }

            Timber.d("Tried to cancel near destination notification for dispatch=[%s] while currently tracking dispatch=[%s]", confirmationNumber, dispatch.getConfirmationNumber());

            if(inProgress){
                // Tracking is still happening
                return START_STICKY;
            } else {
                // When there is no signs of life of the service, dont restart it
                return START_NOT_STICKY;
            }
        } else {
            Timber.d("Start tracking intent");
            // A connected client or the inProgress flag means a session is live, so the new start
            // is refused and the current dispatch and channel are kept.
            if (googleApiClient.isConnected() || inProgress) {
                Toast.makeText(this, "Cannot track now because there is already a session in progress", Toast.LENGTH_LONG).show();
                return START_STICKY;
            }

            // Start tracking intent was received, do some initializations
            dispatch = (Dispatch) intent.getSerializableExtra("dispatch");
            // A missing coordinate reads as Constants.INVALID_COORDINATE; either one missing means
            // there is no destination and tracking is reported as disabled.
            double lat = intent.getDoubleExtra("lat", Constants.INVALID_COORDINATE);
            double lng = intent.getDoubleExtra("lng", Constants.INVALID_COORDINATE);

            if (!dispatch.hasConfirmationNumber()) {
                // Show error
                Toast.makeText(this, "Cannot track now because of an invalid dispatch", Toast.LENGTH_LONG).show();

                // When there is no signs of life of the service, dont restart it
                return START_NOT_STICKY;
            }


            if (lat != Constants.INVALID_COORDINATE && lng != Constants.INVALID_COORDINATE) {
                // The provider string is only a label on this Location.
                destination = new Location("Google Place API");
                destination.setLatitude(lat);
                destination.setLongitude(lng);
                destination.setTime(System.currentTimeMillis());
            } else {
                // Set en route to false
                setEnRoute(false, -1);

                // When there is no signs of life of the service, dont restart it
                return START_NOT_STICKY;
            }

            // Per-session state is reset so a new session never inherits the previous ETA, prompt
            // flag or watcher state.
            isFirstLocationUpdate = true;
            lastEta = -1;
            hasShownNearDestinationNotification = false;
            isSubscriberWatching = false;

            // PubNub Subscriptions
            pubNub.subscribe()
                    .channels(Arrays.asList(dispatch.getConfirmationNumber()))
                    .withPresence()
                    .execute();

            // inProgress is set only when a connection attempt is actually started here; an
            // attempt already under way is left to finish.
            if (!googleApiClient.isConnecting()) {
                inProgress = true;
                googleApiClient.connect();
            }

            // If restarted, it will not redeliver the last intent
            return START_STICKY;
        }
    }

    /**
     * Started-only service; binding is not offered.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Tears down in the order: session flag, location updates and client, both notifications, then
     * the PubNub subscription and client.
     */
    @Override
    public void onDestroy() {
        Timber.d("onDestroy");

        inProgress = false;

        stopLocationUpdates();

        // Notifications
        cancelNearDestinationNotification();
        cancelTrackingNotification();

        // PubNub
        if (pubNub != null) {
            pubNub.unsubscribeAll();
            pubNub.destroy();
        }

        super.onDestroy();
    }

    /**
     * Asks hereNow for the dispatch channel with UUIDs and counts occupants whose UUID starts with
     * "sub". For example occupants "pro_android_42" and "sub_7" give a count of 1, so the flag
     * becomes true; with only "pro_android_42" it becomes false. On an error status the flag keeps
     * its last value.
     */
    private void determineIfSubscriberIsWatching() {
        pubNub.hereNow()
                .channels(Arrays.asList(dispatch.getConfirmationNumber()))
                .includeUUIDs(true)
                .async(new PNCallback<PNHereNowResult>() {
                    @Override
                    public void onResponse(PNHereNowResult result, PNStatus status) {
                        if (status.isError()) {
                            Timber.e("Could not get occupants here now for dispatch=[%s] because status=[%s]", dispatch.getConfirmationNumber(), status);
                        } else {
                            // Only one channel is requested; the loop stops at the first entry
                            // whose name differs from the confirmation number.
                            for (PNHereNowChannelData channelData : result.getChannels().values()) {
                                if (!channelData.getChannelName().equals(dispatch.getConfirmationNumber())) {
                                    break;
                                }
                                int numOfSubscribers = 0;
                                for (PNHereNowOccupantData occupantData : channelData.getOccupants()) {
                                    if (occupantData.getUuid().startsWith("sub")) {
                                        numOfSubscribers++;
                                    }
                                }

                                isSubscriberWatching = (numOfSubscribers > 0);

                                Timber.d("Setting isSubscriberWatching to %s", isSubscriberWatching);
                            }
                        }
                    }
                });
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    private void startLocationUpdates() {
        // Without location permission requestLocationUpdates throws SecurityException; tracking is
        // then reported as disabled instead of being left connected with no fixes.
        try {
            // Request location updates using static settings
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } catch (SecurityException securityException) {
            Timber.e(securityException);
            // Show error and stop service
            Toast.makeText(this, "Unable to request location updates", Toast.LENGTH_LONG).show();
            setEnRoute(false, -1);
        }
    }

    /**
     * Stop location updates and disconnect.
     */
    private void stopLocationUpdates() {
        // If the client is connected
        if (googleApiClient != null) {
            // removeLocationUpdates needs a connected client, so it runs only then.
            if (googleApiClient.isConnected()) {
                // Remove location updates to save battery.
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            // Also cancels a connection still in progress, so onConnected never follows.
            googleApiClient.disconnect();

            // Nulling the client makes a second call a no-op, as happens when
            // terminateTrackerService stops updates and onDestroy runs after stopSelf.
            googleApiClient = null;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Connected to Google Play services!
        startLocationUpdates();
    }

    /**
     * Only a toast is shown; the session flags and location request are left unchanged.
     */
    @Override
    public void onConnectionSuspended(int i) {
        // Build a toast to alert the user.
        Toast.makeText(this, "onConnectionSuspended", Toast.LENGTH_SHORT).show();
    }

    /**
     * While isFirstLocationUpdate is still true, no fix has been published, so the failure is
     * reported as tracking disabled and the method returns; the resolution and stop paths below
     * run only after a fix was sent.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        inProgress = false;
        if (isFirstLocationUpdate) {
            // Set en route to false
            setEnRoute(false, -1);
            isFirstLocationUpdate = false;
            return;
        }
        // If the error has a resolution, start a Google Play services activity to resolve it.
        if (connectionResult.hasResolution()) {
            // When the resolution intent is sent, the service is not stopped here.
            try {
                // A service has no activity to start it for a result, so the resolution's own
                // intent is sent.
                connectionResult.getResolution().send();
                return;
            } catch (PendingIntent.CanceledException e) {
                Timber.e(e);
            }
        }
        Toast.makeText(this, "onConnectionFailed", Toast.LENGTH_SHORT).show();
        stopSelf();
    }

    /**
     * Every fix is published, either directly or from the directions callback; in the directions
     * case publishing happens later, so the distance check below can run before that fix goes out.
     */
    @Override
    public void onLocationChanged(Location location) {
        Timber.d("onLocationChanged: %s", location);
        LocationUpdate locationUpdate = new LocationUpdate(location);
        if (isSubscriberWatching) {
            // Send Google Directions request to get live communication with Super App
            getDirections(location, locationUpdate);
        } else {
            // No need to do a Google Directions request
            // Save time and money and just send the location update
            sendLocationUpdate(locationUpdate, "");
        }

        // Did we just arrive (determined via distance from destination) ?
        if (!hasShownNearDestinationNotification && location.distanceTo(destination) <= SuperConfig.NEAR_DESTINATION_DISTANCE) {
            // Show notification asking whether the technician has arrived
            showNearDestinationNotification();
        }
    }

    /**
     * Requests a route from the fix to the destination asynchronously; every outcome ends in
     * exactly one sendLocationUpdate, with the overview polyline for a usable response and with an
     * empty one for an unsuccessful response, an unusable body or a network failure.
     */
    public void getDirections(final Location origin, final LocationUpdate locationUpdate) {
        Call<DirectionsResultResponse> directionsResultCall = ServiceBuilder.getDirectionsService()
                .getDirections(new DirectionsRequest(origin, destination));

        directionsResultCall.enqueue(new Callback<DirectionsResultResponse>() {
            @Override
            public void onResponse(Call<DirectionsResultResponse> call, Response<DirectionsResultResponse> response) {
                if (response.isSuccessful()) {
                    DirectionsResultResponse directionsResultResponse = response.body();
                    // These checks make sure routes[0] and its legs[0] exist before they are
                    // indexed.
                    if (directionsResultResponse != null && directionsResultResponse.isOK()
                            && !directionsResultResponse.getRoutes().isEmpty()
                            && !directionsResultResponse.getRoutes().get(0).getLegs().isEmpty()) {

                        // lastEta is updated before publishing, so this fix and later ones carry
                        // it until the next usable response replaces it.
                        lastEta = directionsResultResponse.getRoutes().get(0).getLegs().get(0).getDuration().getValue();

                        String encodedPolyline = directionsResultResponse.getRoutes().get(0).getOverviewPolyline().getPoints();

                        sendLocationUpdate(locationUpdate, encodedPolyline);
                        return;
                    }
                } else {
                    Timber.d("Failed to get directions in tracker service from origin=[%s] to destination=[%s]", origin.toString(), destination.toString());
                }

                sendLocationUpdate(locationUpdate, "");
            }

            @Override
            public void onFailure(Call<DirectionsResultResponse> call, Throwable t) {
                Timber.e(t);
                sendLocationUpdate(locationUpdate, "");
            }
        });
    }

    /**
     * The first call for a location fix, with or without directions, marks the dispatch en route
     * with the current lastEta. If no directions lookup has succeeded yet, that value is -1. An empty or null
     * polyline leaves the "points" property out.
     */
    private void sendLocationUpdate(final LocationUpdate locationUpdate, String routePolyline) {
        if (isFirstLocationUpdate) {
            setEnRoute(true, lastEta);
            isFirstLocationUpdate = false;
        }

        // lastEta overwrites any ETA already set on the update, so every fix sent here carries the
        // session's current value.
        locationUpdate.setEta(lastEta);

        JsonObject messageObject = locationUpdate.getJsonObject();

        if (routePolyline != null && !routePolyline.isEmpty()) {
            // Calculated and received intermediary step to reach destination from current location, add to JSON object to be sent
            messageObject.addProperty("points", routePolyline);
        }

        sendLocationUpdateJSONObject(messageObject);
    }

    /**
     * Calls the server only when the dispatch is not already SERVICER_ON_THE_WAY, otherwise acts
     * locally. On a successful response it copies the returned status and servicer status into the
     * dispatch, updates the UI, then either shows the tracking notification or stops the service.
     * An unsuccessful response is only logged and the service keeps running.
     */
    private void setEnRoute(final boolean isTrackingEnabled, final int eta) {
        Timber.d("Setting status en route for dispatch=[%s] with isTrackingEnabled=[%s] and eta=[%d]", dispatch.getConfirmationNumber(), isTrackingEnabled, eta);
        if (dispatch.getStatus() != DispatchStatus.SERVICER_ON_THE_WAY) {
            Call<Dispatch> setEnRouteCall = ServiceBuilder.getTrackingWS()
                    .setEnRoute(dispatch.getConfirmationNumber(), new EnRouteRequest(isTrackingEnabled, eta));
            setEnRouteCall.enqueue(new Callback<Dispatch>() {
                @Override
                public void onResponse(Call<Dispatch> call, Response<Dispatch> response) {
                    if (response.isSuccessful()) {
                        Timber.d("Successfully put en route status for dispatch=[%s] with isTrackingEnabled=[%s] and eta=[%d]", dispatch.getConfirmationNumber(), isTrackingEnabled, eta);
                        dispatch.setStatus(response.body().getStatus());
                        dispatch.setServicerStatus(response.body().getServicerStatus());
                        showDispatchDetailsInfo();

                        if (isTrackingEnabled) {
                            showTrackingNotification();
                        } else {
                            // Start tracking was not successful
                            stopSelf();
                        }
                    } else {
                        Timber.d("Failed to set dispatch=[%s] en route", dispatch.getConfirmationNumber());
                    }
                }

                @Override
                public void onFailure(Call<Dispatch> call, Throwable t) {
                    Timber.e(t);

                    // Notify user and stop the service
                    handler.obtainMessage().sendToTarget();
                }
            });
        } else {
            if (isTrackingEnabled) {
                showTrackingNotification();
            } else {
                // Do nothing except just stop the service
                stopSelf();
            }
        }
    }

    /**
     * Reached only through the handler after an en-route network failure.
     */
    private void showEnRouteErrorToast() {
        Toast.makeText(getApplicationContext(), R.string.tech_tracker_service_en_route_dialog_message, Toast.LENGTH_LONG).show();
        // Service failed to tracked correctly, stop service
        stopSelf();
    }

    /**
     * Fire-and-forget publish to the dispatch channel; an error is logged only when a result
     * object comes back with it.
     */
    private void sendLocationUpdateJSONObject(JsonObject messageObject) {
        // Publish messages to a PubNub channel
        pubNub.publish()
                .message(messageObject)
                .channel(dispatch.getConfirmationNumber())
                .async(new PNCallback<PNPublishResult>() {
                    @Override
                    public void onResponse(PNPublishResult result, PNStatus status) {
                        if (status.isError() && result != null) {
                            // There was an error with the request
                            Timber.e("Received error: %s with PubNub time token: %s for dispatch: %s", status.toString(), result.getTimetoken(),
                                    dispatch.getConfirmationNumber());
                        }
                    }
                });
    }

    /**
     * Chooses by whether the app is in the foreground: in the background it opens the overview
     * activity in a new task, which a start from a service context needs; in the foreground it
     * sends a local "dispatch_status_updated" broadcast with the status, servicer status and
     * confirmation number.
     */
    private void showDispatchDetailsInfo() {
        if (!((ProApp) getApplication()).isForeground()) {
            // App is in the background, open the details of the dispatch (DispatchOverviewActivity)
            Intent intent = new Intent(this, DispatchOverviewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("dispatch", dispatch);
            startActivity(intent);
        } else {
            // Send broad cast to currently opened screen
            Intent intent = new Intent("dispatch_status_updated");
            intent.putExtra("dispatch_status", dispatch.getStatus());
            intent.putExtra("servicer_status", dispatch.getServicerStatus());
            intent.putExtra("confirmation_number", dispatch.getConfirmationNumber());

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void handleArrived(final boolean updateSuper) {
        // The arrival message is published with an ETA of 0.
        lastEta = 0;

        final LocationUpdate locationUpdate;
        // destination is null when the arrive intent reaches an instance that never handled a
        // start intent, so a message-only update is sent instead of the destination coordinates.
        if (destination != null) {
            locationUpdate = new LocationUpdate(destination.getLatitude(), destination.getLongitude(), System.currentTimeMillis());
            locationUpdate.setMessage("arrived");
        } else {
            locationUpdate = new LocationUpdate("arrived");
        }

        locationUpdate.setEta(lastEta);

        // Without a server update, the update goes through sendLocationUpdate, which does not
        // report en route here even if no update has been published yet.
        if (!updateSuper) {
            terminateTrackerService(false, locationUpdate, "");
        } else {
            // A dispatch already in AWAITING_ESTIMATE skips the server call and ends tracking
            // directly. If the server call fails, only a toast is shown and tracking and its
            // notifications stay in place.
            if (dispatch.getStatus() != DispatchStatus.AWAITING_ESTIMATE) {
                ServiceBuilder.getTrackingWS().setArrived(dispatch.getConfirmationNumber()).enqueue(new Callback<Dispatch>() {
                    @Override
                    public void onResponse(Call<Dispatch> call, Response<Dispatch> response) {
                        if (response.isSuccessful()) {
                            dispatch.setStatus(response.body().getStatus());
                            dispatch.setServicerStatus(response.body().getServicerStatus());
                            terminateTrackerService(true, locationUpdate, "arrived");
                        } else {
                            // Fail message
                            Toast.makeText(TechTrackerService.this, "Could not update dispatch status to arrived.", Toast.LENGTH_LONG).show();

                        }
                    }

                    @Override
                    public void onFailure(Call<Dispatch> call, Throwable t) {
                        Timber.e(t);
                        // Show fail message
                        Toast.makeText(TechTrackerService.this, "Could not update dispatch status to arrived.", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                terminateTrackerService(true, locationUpdate, "arrived");
            }
        }
    }

    /**
     * Mirrors handleArrived, but the server is called only while the dispatch is
     * SERVICER_ON_THE_WAY; any other status ends tracking without a call. A failed call leaves
     * tracking running.
     */
    private void handleCancelTracking(final boolean updateSuper) {
        final LocationUpdate locationUpdate = new LocationUpdate("cancel_tracking");

        if (!updateSuper) {
            terminateTrackerService(false, locationUpdate, "");
        } else {
            if (dispatch.getStatus() == DispatchStatus.SERVICER_ON_THE_WAY) {
                ServiceBuilder.getTrackingWS().cancelTracking(dispatch.getConfirmationNumber()).enqueue(new Callback<Dispatch>() {
                    @Override
                    public void onResponse(Call<Dispatch> call, Response<Dispatch> response) {
                        if (response.isSuccessful()) {
                            dispatch.setStatus(response.body().getStatus());
                            dispatch.setServicerStatus(response.body().getServicerStatus());
                            terminateTrackerService(true, locationUpdate, "cancel_tracking");
                        } else {
                            // Fail message
                            Toast.makeText(TechTrackerService.this, "Could not update dispatch status to cancel tracking.", Toast.LENGTH_LONG).show();

                        }
                    }

                    @Override
                    public void onFailure(Call<Dispatch> call, Throwable t) {
                        Timber.e(t);
                        // Show fail message
                        Toast.makeText(TechTrackerService.this, "Could not update dispatch status to cancel tracking.", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                terminateTrackerService(true, locationUpdate, "cancel_tracking");
            }
        }
    }

    /**
     * With updated true the message is published as built, without the en-route step or the
     * lastEta overwrite; otherwise it goes through sendLocationUpdate. Either way updates stop,
     * both notifications are removed, details are shown only after a server update, and stopSelf
     * leads to onDestroy.
     */
    private void terminateTrackerService(final boolean updated, final LocationUpdate locationUpdate, String status) {
        if (updated) {
            Timber.d("Successfully updated dispatch=[%s] with status=[%s]", dispatch.getConfirmationNumber(), status);
            sendLocationUpdateJSONObject(locationUpdate.getJsonObject());
        } else {
            // Tracking is ending, so this last update never reports the dispatch en route.
            isFirstLocationUpdate = false;
            sendLocationUpdate(locationUpdate, "");
        }

        stopLocationUpdates();

        cancelTrackingNotification();
        cancelNearDestinationNotification();

        // Show dispatch detail info
        if (updated) {
            showDispatchDetailsInfo();
        }

        stopSelf();
    }

    private void cancelTrackingNotification() {
        // getSystemService can return null, hence the guard, also used by the other notification
        // methods.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_TRACKING);
        }
    }

    /**
     * Posts the ongoing notification whose Cancel and Arrived actions send intents back to
     * onStartCommand with this dispatch's confirmation number, so the match check there passes.
     * Both old notifications are cleared first. The title is the appointment contact's name, else
     * the contact's, then " - " and the number, for example "Jane Roe - ABC123", or " - ABC123"
     * with no contact.
     */
    private void showTrackingNotification() {
        // Remove previous notifications
        cancelNearDestinationNotification();
        cancelTrackingNotification();

        // Cancel tracking action
        Intent cancelIntent = new Intent("com.lorrenix.proapp.CANCEL_TRACKING", null, this, TechTrackerService.class);
        cancelIntent.putExtra("confirmation_number", dispatch.getConfirmationNumber());
        PendingIntent cancelPendingIntent = PendingIntent.getService(this,
                PENDING_INTENT_REQUEST_CODE_TRACKING,
                cancelIntent,
                PushNotificationUtil.getPendingIntentFlags());

        // Arrived action
        Intent arrivedIntent = new Intent("com.lorrenix.proapp.ARRIVED", null, this, TechTrackerService.class);
        arrivedIntent.putExtra("confirmation_number", dispatch.getConfirmationNumber());
        PendingIntent arrivedPendingIntent = PendingIntent.getService(this,
                PENDING_INTENT_REQUEST_CODE_TRACKING,
                arrivedIntent,
                PushNotificationUtil.getPendingIntentFlags());

        StringBuilder contentTitle = new StringBuilder();
        if (dispatch.getAppointmentContact() != null) {
            contentTitle.append(dispatch.getAppointmentContact().getName());
        } else if (dispatch.getContact() != null) {
            contentTitle.append(dispatch.getContact().getName());
        }
        contentTitle.append(" - ").append(dispatch.getConfirmationNumber());

        // Create notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "dispatch_channel_id")
                .addAction(R.drawable.ic_notification_action_cancel, getString(R.string.tech_tracker_service_notification_cancel), cancelPendingIntent)
                .addAction(R.drawable.ic_notification_action_arrived, getString(R.string.tech_tracker_service_notification_arrived), arrivedPendingIntent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setContentIntent(getContentIntent())
                .setContentText(getString(R.string.tech_tracker_service_notification_on_your_way))
                .setContentTitle(contentTitle.toString())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large))
                .setLocalOnly(true)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker(getString(R.string.tech_tracker_service_notification_on_your_way))
                .setUsesChronometer(true)
                .setWhen(System.currentTimeMillis());

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_TRACKING, notificationBuilder.build());
        }
    }

    private void cancelNearDestinationNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_NEAR_DESTINATION);
        }
    }

    /**
     * The flag is set before posting so later fixes inside the radius never repeat the prompt.
     * "No" sends CANCEL_NEAR_DESTINATION, which only dismisses this prompt; "Yes" sends the same
     * ARRIVED action as the tracking notification. This notification auto-cancels when tapped, and
     * its request code keeps its PendingIntents apart from the tracking ones with the same
     * actions.
     */
    private void showNearDestinationNotification() {
        hasShownNearDestinationNotification = true;

        // Remove old notification
        cancelNearDestinationNotification();

        // Cancel action
        Intent cancelIntent = new Intent("com.lorrenix.proapp.CANCEL_NEAR_DESTINATION", null, this, TechTrackerService.class);
        cancelIntent.putExtra("confirmation_number", dispatch.getConfirmationNumber());
        PendingIntent cancelPendingIntent = PendingIntent.getService(this,
                PENDING_INTENT_NEAR_DESTINATION,
                cancelIntent,
                PushNotificationUtil.getPendingIntentFlags());

        // Arrived action
        Intent arrivedIntent = new Intent("com.lorrenix.proapp.ARRIVED", null, this, TechTrackerService.class);
        arrivedIntent.putExtra("confirmation_number", dispatch.getConfirmationNumber());
        PendingIntent arrivedPendingIntent = PendingIntent.getService(this,
                PENDING_INTENT_NEAR_DESTINATION,
                arrivedIntent,
                PushNotificationUtil.getPendingIntentFlags());

        StringBuilder contactName = new StringBuilder();
        if (dispatch.getAppointmentContact() != null) {
            contactName.append(dispatch.getAppointmentContact().getName());
        } else if (dispatch.getContact() != null) {
            contactName.append(dispatch.getContact().getName());
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "dispatch_channel_id")
                .addAction(R.drawable.ic_notification_action_cancel, getString(R.string.no), cancelPendingIntent)
                .addAction(R.drawable.ic_notification_action_arrived, getString(R.string.yes), arrivedPendingIntent)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(getContentIntent())
                .setContentText(getString(R.string.tech_tracker_service_notification_have_you_arrived))
                .setContentTitle(String.format("%s - %s", contactName.toString(), dispatch.getConfirmationNumber()))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large))
                .setLocalOnly(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker(getString(R.string.tech_tracker_service_notification_have_you_arrived))
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_NEAR_DESTINATION, notificationBuilder.build());
        }
    }

    /**
     * Opens the overview for this dispatch with its parent activities on the back stack, so Back
     * from the notification leads into the app instead of out of it.
     */
    private PendingIntent getContentIntent() {
        Intent intent = new Intent(this, DispatchOverviewActivity.class);
        intent.putExtra("dispatch", dispatch);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);
        return stackBuilder.getPendingIntent(0, PushNotificationUtil.getPendingIntentFlags());
    }
}
