package com.lorrenix.proapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrenix.proapp.activities.DispatchOverviewActivity;
import com.lorrenix.proapp.activities.HomeActivity;
import com.lorrenix.proapp.adapters.DispatchesAdapter;
import com.lorrenix.proapp.backend.BackendStandIn;
import com.lorrenix.proapp.dialogs.TrackingDialog;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.fragments.dispatchoverview.DispatchOverviewFragment;
import com.lorrenix.proapp.prefs.ProPrefs;
import com.lorrenix.proapp.services.TechTrackerService;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J24-J29: the job overview, going en route with live tracking, cancel, arrive, the route map, call Super. */
public class DispatchJobsTest extends AppTest {

    /** Awaiting estimate, so the overview offers "I'm on the way"; the property is at LAT, LNG. */
    private static final String CN = "SUP-1004";
    /**
     * The property's coordinates, checked against map pins, the arrival message, the start intent
     * and the navigation URI.
     */
    private static final double LAT = 30.2695, LNG = -97.7513;

    /**
     * The Robolectric application, used for permissions, system services and started intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until a test starts the tracker service; replaced once the service has stopped itself.
     */
    private ServiceController<TechTrackerService> service;
    /**
     * Starts at the wall clock when the test instance is built; JUnit 4 builds one instance per
     * test, so each test starts its own sequence.
     */
    private long fixTime = System.currentTimeMillis();

    /** Ends the last tracker session, so its PubNub client leaves the channel. */
    @After
    public void stopService() {
        // Tests that never start the service leave the field null.
        if (service != null) {
            service.destroy();
        }
    }

    /** Logs in and taps the job's row on the home list; returns the overview it opens. */
    private ActivityController<DispatchOverviewActivity> open(String cn) throws Exception {
        logIn(EMAIL, PASSWORD);
        // setup() runs the home screen through create, start and resume.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.fh_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        List<Dispatch> jobs = ((DispatchesAdapter) list.getAdapter()).getDispatches();
        int i = 0;
        // Linear search for the row; a confirmation number missing from the list ends in an
        // IndexOutOfBoundsException.
        while (!jobs.get(i).getConfirmationNumber().equals(cn)) {
            i++;
        }
        // Copied to a final local because the lambda below cannot capture i, which changes.
        int position = i;
        // Scrolling first makes the list bind a view holder for the row, which the wait below
        // needs before the click.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The controller is returned, not just the activity, so a test can pause and resume the
        // overview.
        return Robolectric.buildActivity(DispatchOverviewActivity.class, nextStarted(home)).setup();
    }

    private static DispatchOverviewFragment overview(DispatchOverviewActivity a) {
        // Returns the first DispatchOverviewFragment found and fails the test when there is none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DispatchOverviewFragment) {
                return (DispatchOverviewFragment) f;
            }
        }
        throw new AssertionError("no overview tab");
    }

    private static GoogleMap map(SupportMapFragment fragment, MapView view) {
        // A one-element array lets the map callback store its result.
        GoogleMap[] map = new GoogleMap[1];
        // Uses the fragment when one is given, else the MapView.
        if (fragment != null) {
            fragment.getMapAsync(m -> map[0] = m);
        } else {
            view.getMapAsync(m -> map[0] = m);
        }
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static GoogleMap overviewMap(DispatchOverviewActivity a) {
        // The map fragment is a child of the overview fragment, so it is looked up in that
        // fragment's manager.
        return map((SupportMapFragment) overview(a).getChildFragmentManager().findFragmentById(R.id.fdo_map_fragment), null);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the action button of the SuperPopupDialog on top. */
    private static void confirmPopup() {
        // The latest dialog must have a dsp_action_button view, otherwise this throws a
        // NullPointerException.
        ShadowDialog.getLatestDialog().findViewById(R.id.dsp_action_button).performClick();
        idle();
    }

    private static BackendStandIn.Recorded request(String method, String path) {
        BackendStandIn.Recorded found = null;
        // Returns the last request with this method and exact path, query string included, or null
        // when none matches.
        for (BackendStandIn.Recorded r : BackendStandIn.requests()) {
            if (r.method.equals(method) && r.path.equals(path)) {
                found = r;
            }
        }
        return found;
    }

    /** Answered requests with this method and path. */
    private static int answered(String method, String path) {
        int n = 0;
        for (BackendStandIn.Recorded r : BackendStandIn.requests()) {
            // Requests still waiting for their answer have code 0 and are not counted.
            if (r.method.equals(method) && r.path.equals(path) && r.code > 0) {
                n++;
            }
        }
        return n;
    }

    private static void waitForRequest(String method, String path) {
        waitFor(() -> answered(method, path) > 0);
    }

    private void grantLocation() {
        // Both fine and coarse location are granted together.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /** Runs the service start the app asked for, as the system does: one instance until it stops. */
    private void runStartedService() {
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent found on the first successful poll.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedService()) != null);
        // First call: no controller, so one is built and created. Later calls reuse it unless it
        // stopped itself; then the old one is destroyed before a new one is built.
        if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
            if (service != null) {
                service.destroy();
            }
            service = Robolectric.buildService(TechTrackerService.class, next[0]).create();
        }
        // Flags 0 and start id 1.
        service.withIntent(next[0]).startCommand(0, 1);
        idle();
    }

    /** Taps an action of a notification the tracker posted; its PendingIntent starts the service. */
    private void tapAction(int notificationId, int action) {
        Notification n = shadowOf(notifications()).getNotification(notificationId);
        // The action's saved intent goes straight to the running service with start id 2. Action 0
        // is the cancel action and 1 the arrived action, as the titles asserted in
        // onTheWayTracksAndPublishesEveryFix show.
        service.withIntent(shadowOf(n.actions[action].actionIntent).getSavedIntent()).startCommand(0, 2);
        idle();
    }

    /** A GPS fix as the device reports it, 5 s after the previous one. */
    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Each fix moves fixTime on by 5000 ms, then the same time in nanoseconds goes to the
        // elapsed-realtime field: 1,005,000 ms gives 1,005,000,000,000 ns.
        location.setTime(fixTime += 5000);
        location.setElapsedRealtimeNanos(fixTime * 1000000);
        // The location is simulated through the LocationManager shadow, then the main looper is
        // idled so listeners run.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    private static List<JsonObject> published(String cn) {
        List<JsonObject> messages = new ArrayList<>();
        // Each message on the channel is read as a JSON object, in the order the list holds them.
        for (PNMessageResult m : PubNub.getPublishedMessages(cn)) {
            messages.add(m.getMessage().getAsJsonObject());
        }
        return messages;
    }

    /** "I'm on the way" on the overview, confirmed, up to the tracker service running. */
    private void goEnRoute(DispatchOverviewActivity a) {
        a.findViewById(R.id.fdo_status_button).performClick();
        // The status button first opens a confirmation popup, and its action starts the service.
        confirmPopup();
        runStartedService();
    }

    private static JsonObject dispatchState(String cn) {
        // Returns the stored dispatch object itself, so changes to it reach later answers; fails
        // with the confirmation number when it is absent.
        for (com.google.gson.JsonElement d : BackendStandIn.state().getAsJsonArray("dispatches")) {
            if (cn.equals(d.getAsJsonObject().get("confirmationNumber").getAsString())) {
                return d.getAsJsonObject();
            }
        }
        throw new AssertionError(cn);
    }

    @Test
    public void overviewLoadsTabsMapAndAnswers() throws Exception {
        String cn = "SUP-1007";
        // One answer is added to the stored dispatch before the overview loads it.
        dispatchState(cn).add("_answers", JsonParser.parseString("[{\"questionText\":\"Age?\",\"answerText\":\"4 years\"}]"));
        // A notification tagged with the job's number and id 101 is posted before opening; the
        // assertion below shows that opening the job removes it.
        notifications().notify(cn, 101, new Notification());
        DispatchOverviewActivity a = open(cn).get();
        ViewPager pager = a.findViewById(R.id.ado_view_pager);
        // Accepted estimate with ordered parts: overview, estimate and purchase order tabs.
        waitFor(() -> pager.getAdapter().getCount() == 3);
        // Each of these load requests must be answered before the checks, including the estimate,
        // purchase order, covered items, tracker coordinates, answers and cancel request calls.
        for (String path : new String[]{"/api/web/technician/dispatches/SUP-1007", "/api/web/technician/dispatches_reminders/dispatch/SUP-1007",
                "/api/web/technician/dispatches/SUP-1007/appointments", "/api/web/technician/dispatch/SUP-1007/estimate",
                "/api/web/technician/estimate/3007/procurement/purchase_order", "/api/web/technician/plan_covered_items/subscriptions/9002/taxonomies/20",
                "/tracker/SUP-1007/coordinates", "/api/web/technician/problem_report_answers/SUP-1007",
                "/api/web/technician/dispatch_cancel_request?problemReportId=1007"}) {
            waitForRequest("GET", path);
        }
        assertNull(shadowOf(notifications()).getNotification(cn, 101));
        assertEquals("#SUP-1007", text(a.getWindow().getDecorView(), R.id.vh_label));
        assertEquals(a.getString(R.string.ss_order_placed_description), text(a.getWindow().getDecorView(), R.id.fdo_status_description));
        View v = overview(a).getView();
        // The answer list gets one row, for the one added answer.
        waitFor(() -> ((android.view.ViewGroup) v.findViewById(R.id.fdo_question_answer_container)).getChildCount() == 1);
        assertEquals("4 years", text(v, R.id.lqa_answer));
        GoogleMap map = overviewMap(a);
        waitFor(() -> !map.getMarkers().isEmpty());
        // The first marker sits at SUP-1007's stored latitude, with the camera at zoom 14.
        assertEquals(30.1903, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(14f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void potentialRecallDialogShowsOncePerJob() throws Exception {
        // The first opening shows the potential recall popup; confirming it is recorded in
        // ProPrefs for this job.
        open("SUP-1011");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog recall = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ajro_potential_recall_dialog_title), text(recall.getWindow().getDecorView(), R.id.dsp_title));
        confirmPopup();
        assertTrue(ProPrefs.hasSeenRecallDialog("SUP-1011"));

        // The count of shown dialogs before the second opening.
        int shown = ShadowDialog.getShownDialogs().size();
        open("SUP-1011");
        // The dispatch GET answered twice means the second opening has loaded; idling then runs
        // any dialog it would post.
        waitFor(() -> answered("GET", "/api/web/technician/dispatches/SUP-1011") == 2);
        idle();
        // No new dialog was shown for the same job.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void callSuperFromHeaderAndNewPropertyDialog() throws Exception {
        // SUP-1008 has a legacy estimate, whose loader reports the contract (started 30 days ago).
        DispatchOverviewActivity a = open("SUP-1008").get();
        View label = a.findViewById(R.id.fdo_new_property_label);
        // The new-property label shows, the flag is stored, and a popup opens whose action dials
        // Super.
        waitFor(() -> label.getVisibility() == View.VISIBLE);
        assertTrue(ProPrefs.isNewPropertyStored("SUP-1008"));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        confirmPopup();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15555550100", dial.getDataString());

        // The header's call button dials the same number.
        a.findViewById(R.id.vh_call_super).performClick();
        assertEquals("tel:+15555550100", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void onTheWayTracksAndPublishesEveryFix() throws Exception {
        grantLocation();
        DispatchOverviewActivity a = open(CN).get();
        // A watcher subscribed with presence on the job's channel; the tracker asks Directions for
        // a route only while someone watches.
        PubNub watcher = new PubNub(new PNConfiguration().setSubscribeKey("k").setUuid("sub_31"));
        watcher.subscribe().channels(List.of(CN)).withPresence().execute();
        // Baseline count, so only messages from this test are checked.
        int before = published(CN).size();

        goEnRoute(a);
        // The en_route request is sent with tracking disabled and an ETA of 0.
        assertEquals(JsonParser.parseString("{\"tracking_enabled\":false,\"eta\":0}"),
                JsonParser.parseString(request("PUT", "/api/web/dispatches/SUP-1004/en_route").body));
        assertEquals("servicer_on_the_way", dispatchState(CN).get("servicerStatus").getAsString());
        // The status button now offers "Arrived", and the cancel control is shown.
        assertEquals(a.getString(R.string.i_v_arrived), text(a.getWindow().getDecorView(), R.id.fdo_status_button));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fdo_cancel_status).getVisibility());

        // A subscriber watches, so the fix also gets a route from Directions.
        fix(30.2400, -97.7700);
        waitFor(() -> published(CN).size() > before);
        // get(before) is the first message published after the baseline.
        JsonObject first = published(CN).get(before);
        assertEquals(30.24, first.get("lat").getAsDouble(), 1e-9);
        // A positive ETA and a "points" field come from the Directions route.
        assertTrue(first.get("eta").getAsInt() > 0);
        assertTrue(first.has("points"));
        assertTrue(BackendStandIn.requests().stream().anyMatch(r -> r.path.startsWith("/maps/api/directions/json?")));
        Notification tracking = shadowOf(notifications()).getNotification(300);
        // The tracking notification, id 300, is ongoing, with cancel and arrived actions.
        assertEquals(Notification.FLAG_ONGOING_EVENT, tracking.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(app.getString(R.string.tech_tracker_service_notification_cancel), tracking.actions[0].title.toString());
        assertEquals(app.getString(R.string.tech_tracker_service_notification_arrived), tracking.actions[1].title.toString());

        // About 50 m from the property: "Have you arrived?".
        fix(LAT + 0.00045, LNG);
        waitFor(() -> published(CN).size() > before + 1);
        Notification near = shadowOf(notifications()).getNotification(301);
        assertEquals(app.getString(R.string.yes), near.actions[1].title.toString());

        // A second start while tracking is refused.
        service.withIntent(new Intent("com.lorrenix.proapp.START_TRACKING")).startCommand(0, 3);
        // The refusal comes as a toast, and tracking goes on.
        assertEquals("Cannot track now because there is already a session in progress", ShadowToast.getTextOfLatestToast());
        // The watcher leaves the channel.
        watcher.destroy();
    }

    /** J25 */
    @Test
    public void connectionFailureAfterTheFirstFixOpensItsResolution() throws Exception {
        grantLocation();
        DispatchOverviewActivity a = open(CN).get();
        goEnRoute(a);
        fix(30.2400, -97.7700);
        // Play services lose the connection with a resolvable error; the service has no activity.
        Intent resolve = new Intent("com.google.android.gms.RESOLVE_CONNECTION");
        // The failure is handed to the running service directly, with a PendingIntent carrying the
        // resolve action.
        service.get().onConnectionFailed(new ConnectionResult(ConnectionResult.RESOLUTION_REQUIRED,
                PendingIntent.getActivity(app, 0, resolve, PendingIntent.FLAG_IMMUTABLE)));
        Intent started;
        // Started activities are drained until one has the resolve action; a null result ends the
        // loop and fails the assertion below.
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (started != null && !resolve.getAction().equals(started.getAction()));
        assertNotNull(started);
    }

    @Test
    public void cancelEnRouteFromScreenAndFromNotification() throws Exception {
        grantLocation();
        DispatchOverviewActivity a = open(CN).get();
        // Baseline taken before going en route.
        int before = published(CN).size();
        goEnRoute(a);
        fix(30.2400, -97.7700);
        waitFor(() -> published(CN).size() > before);
        // Nobody watches, so no route is asked for.
        assertFalse(BackendStandIn.requests().stream().anyMatch(r -> r.path.startsWith("/maps/")));

        a.findViewById(R.id.fdo_cancel_status).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cancel intent the screen started is delivered to the running service.
        runStartedService();
        waitForRequest("PUT", "/api/web/dispatches/SUP-1004/cancel_tracking");
        List<JsonObject> sent = published(CN);
        // The last message on the channel is "cancel_tracking", the service stopped itself and its
        // notification is gone.
        assertEquals("cancel_tracking", sent.get(sent.size() - 1).get("message").getAsString());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications()).getNotification(300));
        assertEquals(a.getString(R.string.i_m_on_the_way), text(a.getWindow().getDecorView(), R.id.fdo_status_button));
        assertEquals(View.GONE, a.findViewById(R.id.fdo_cancel_status).getVisibility());
        assertEquals("servicer_estimate_needed", dispatchState(CN).get("servicerStatus").getAsString());

        // Again en route, then "Cancel" on the notification: the service updates Super itself.
        goEnRoute(a);
        fix(30.2400, -97.7700);
        // Logged out, the notification's cancel cannot update the dispatch: a toast reports it and
        // the notification stays.
        ProPrefs.logout();
        tapAction(300, 0);
        waitFor(() -> "Could not update dispatch status to cancel tracking.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(shadowOf(notifications()).getNotification(300));
        logIn(EMAIL, PASSWORD);
        // Logged in again, the same action succeeds and the service stops.
        tapAction(300, 0);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // request() returns the last matching request, here the successful cancel.
        assertEquals(200, request("PUT", "/api/web/dispatches/SUP-1004/cancel_tracking").code);
        assertEquals("servicer_estimate_needed", dispatchState(CN).get("servicerStatus").getAsString());
        // The open screen hears of it and offers "I'm on the way" again.
        waitFor(() -> a.getString(R.string.i_m_on_the_way).equals(text(a.getWindow().getDecorView(), R.id.fdo_status_button)));
        assertTrue(published(CN).size() > before);
    }

    /** J26 */
    @Test
    public void intentsForAnotherJobLeaveTheTrackedOneRunning() throws Exception {
        grantLocation();
        DispatchOverviewActivity a = open(CN).get();
        goEnRoute(a);
        fix(30.2400, -97.7700);
        // Cancel for another job, and a second start (refused), while SUP-1004 is tracked.
        int other = published("SUP-1007").size();
        // A cancel for another job with "update_super" false, then a refused second start; neither
        // stops tracking or publishes on the other channel.
        service.withIntent(new Intent("com.lorrenix.proapp.CANCEL_TRACKING", null, app, TechTrackerService.class)
                .putExtra("confirmation_number", "SUP-1007").putExtra("update_super", false)).startCommand(0, 2);
        service.withIntent(new Intent("com.lorrenix.proapp.START_TRACKING")).startCommand(0, 3);
        idle();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertNotNull(shadowOf(notifications()).getNotification(300));
        assertEquals(other, published("SUP-1007").size());
        // The next fix still goes to the tracked job's channel.
        int before = published(CN).size();
        fix(30.2450, -97.7650);
        waitFor(() -> published(CN).size() > before);
        // The next fix is published on the tracked job's channel with its own latitude.
        assertEquals(30.245, published(CN).get(before).get("lat").getAsDouble(), 1e-9);
    }

    /** J26 */
    @Test
    public void cancelWhileTheLocationClientConnectsAsksForNoUpdates() throws Exception {
        grantLocation();
        DispatchOverviewActivity a = open(CN).get();
        a.findViewById(R.id.fdo_status_button).performClick();
        confirmPopup();
        Intent[] start = new Intent[1];
        waitFor(() -> (start[0] = shadowOf(app).getNextStartedService()) != null);
        // Built by hand instead of through runStartedService, so the two starts below can be sent
        // back to back.
        service = Robolectric.buildService(TechTrackerService.class, start[0]).create();
        // Cancelled from the screen before the location client has connected (the main loop has
        // not run in between).
        service.get().onStartCommand(start[0], 0, 1);
        service.get().onStartCommand(new Intent("com.lorrenix.proapp.CANCEL_TRACKING", null, app, TechTrackerService.class)
                .putExtra("confirmation_number", CN).putExtra("update_super", false), 0, 2);
        idle();
        // The service stopped itself, and a later fix publishes nothing.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        int before = published(CN).size();
        fix(30.2400, -97.7700);
        assertEquals(before, published(CN).size());
    }

    @Test
    public void arrivedFromScreenAndFromNotification() throws Exception {
        grantLocation();
        DispatchOverviewActivity a = open(CN).get();
        goEnRoute(a);
        fix(30.2400, -97.7700);

        // The status button now reads "Arrived"; tapping it and confirming sends the arrival
        // intent to the service.
        a.findViewById(R.id.fdo_status_button).performClick();
        confirmPopup();
        runStartedService();
        waitForRequest("PUT", "/api/web/dispatches/SUP-1004/arrived");
        List<JsonObject> sent = published(CN);
        JsonObject arrived = sent.get(sent.size() - 1);
        assertEquals("arrived", arrived.get("message").getAsString());
        // The arrival message has an ETA of 0 and the property's latitude, not the last fix's.
        assertEquals(0, arrived.get("eta").getAsInt());
        assertEquals(LAT, arrived.get("lat").getAsDouble(), 1e-9);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The stored dispatch gets "_arrivedAt" and the service stops itself.
        assertNotNull(dispatchState(CN).get("_arrivedAt"));

        // Again en route, then "Arrived" on the notification.
        dispatchState(CN).remove("_arrivedAt");
        // The service stopped itself, so runStartedService builds a new one.
        goEnRoute(a);
        fix(30.2400, -97.7700);
        // Action 1 is "Arrived".
        tapAction(300, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertNotNull(dispatchState(CN).get("_arrivedAt"));
        sent = published(CN);
        assertEquals("arrived", sent.get(sent.size() - 1).get("message").getAsString());
        assertNull(shadowOf(notifications()).getNotification(300));
    }

    @Test
    public void trackingDialogShowsRouteEtaAndOpensNavigation() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.2400);
        here.setLongitude(-97.7700);
        // A last known location is set before opening, while the location permission is not yet
        // granted.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        DispatchOverviewActivity a = open(CN).get();
        waitFor(() -> !overviewMap(a).getMarkers().isEmpty());

        // Expanding the map opens the tracking dialog, which asks for the location permission.
        a.findViewById(R.id.fdo_expand_map).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The map asks for the location permission (200); once granted it draws the technician.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        grantLocation();
        // The permission result is given the request code the screen asked with.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        View sheet = dialog.getWindow().getDecorView();
        // The ETA reads "min" or "mins" and the distance ends in " mi".
        waitFor(() -> text(sheet, R.id.dt_eta).endsWith("min") || text(sheet, R.id.dt_eta).endsWith("mins"));
        assertTrue(text(sheet, R.id.dt_distance).endsWith(" mi"));
        GoogleMap map = map(null, dialog.findViewById(R.id.dt_map_view));
        // Marker 0 is the property, marker 1 the technician, and the route polyline ends at the
        // property within 1e-5 degrees.
        waitFor(() -> map.getPolylines().size() > 0 && map.getMarkers().size() == 2);
        assertEquals(LAT, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(30.24, map.getMarkers().get(1).getPosition().latitude, 1e-9);
        List<com.google.android.gms.maps.model.LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(LNG, route.get(route.size() - 1).longitude, 1e-5);

        dialog.findViewById(R.id.dt_get_directions).performClick();
        Intent navigate = shadowOf(a).getNextStartedActivity();
        // Both the dialog's and the overview's directions buttons open the same navigation URI,
        // built from LAT and LNG.
        assertEquals("google.navigation:q=" + LAT + "," + LNG, navigate.getDataString());
        a.findViewById(R.id.fdo_get_directions).performClick();
        assertEquals("google.navigation:q=" + LAT + "," + LNG, shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** J28: a new fix replaces the route, and a moved property moves its pin and the camera. */
    @Test
    public void trackingDialogKeepsOneRouteAndFollowsTheProperty() throws Exception {
        grantLocation();
        DispatchOverviewActivity a = open(CN).get();
        waitFor(() -> !overviewMap(a).getMarkers().isEmpty());
        a.findViewById(R.id.fdo_expand_map).performClick();
        TrackingDialog dialog = (TrackingDialog) ShadowDialog.getLatestDialog();
        GoogleMap map = map(null, dialog.findViewById(R.id.dt_map_view));
        LatLng property = new LatLng(LAT, LNG);
        // updateView gets the property and the technician's position; the route drawn starts at
        // the technician.
        dialog.updateView(a.getDispatch(), property, new LatLng(30.2400, -97.7700));
        waitFor(() -> map.getPolylines().stream().anyMatch(p -> Math.abs(p.getPoints().get(0).latitude - 30.24) < 1e-5));
        dialog.updateView(a.getDispatch(), property, new LatLng(30.2500, -97.7600));
        waitFor(() -> map.getPolylines().stream().anyMatch(p -> Math.abs(p.getPoints().get(0).latitude - 30.25) < 1e-5));
        // After a second position, only one polyline remains: the new route replaced the old one.
        assertEquals(1, map.getPolylines().size());

        // A moved property with no technician position: two markers remain, and marker 1 and the
        // camera target take the new latitude.
        dialog.updateView(a.getDispatch(), new LatLng(30.3000, -97.8000), null);
        idle();
        assertEquals(2, map.getMarkers().size());
        assertEquals(30.3, map.getMarkers().get(1).getPosition().latitude, 1e-9);
        assertEquals(30.3, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void gpsOffAndDeniedPermissionShowAlertsUntilTrackingStarts() throws Exception {
        // GPS is switched off before the overview opens.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<DispatchOverviewActivity> c = open(CN);
        DispatchOverviewActivity a = c.get();
        a.findViewById(R.id.fdo_status_button).performClick();
        confirmPopup();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog gpsOff = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The GPS-off alert cannot be cancelled; its positive button opens the location source
        // settings.
        assertFalse(shadowOf(gpsOff).isCancelable());
        gpsOff.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // Back from the settings with GPS on: the permission is asked (code 0) and denied.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Pausing and resuming acts as the return from settings; with GPS now on, the permission
        // is asked with request code 0.
        c.pause().resume();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        a.onRequestPermissionsResult(0, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The denied alert can be cancelled; its positive button asks for the permission again, as
        // a new request.
        androidx.appcompat.app.AlertDialog denied = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(denied).isCancelable());
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(a).getLastRequestedPermission() != asked);

        // Granted: the property's coordinates go to the tracker service.
        grantLocation();
        // With the permission granted, the START_TRACKING intent carries the property's latitude.
        a.onRequestPermissionsResult(0, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent[] start = new Intent[1];
        waitFor(() -> (start[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals("com.lorrenix.proapp.START_TRACKING", start[0].getAction());
        // getDoubleExtra falls back to 0 when "lat" is missing, which would fail this check.
        assertEquals(LAT, start[0].getDoubleExtra("lat", 0), 1e-9);
    }

    @Test
    public void withoutPropertyCoordinatesNoDirectionsAndTrackingStops() throws Exception {
        grantLocation();
        // A fix before opening gives the device a known location.
        fix(30.2400, -97.7700);
        // The stored dispatch loses its latitude, so the overview has no property coordinates.
        dispatchState(CN).remove("_lat");
        DispatchOverviewActivity a = open(CN).get();
        waitForRequest("GET", "/tracker/SUP-1004/coordinates");
        idle();
        a.findViewById(R.id.fdo_get_directions).performClick();
        // Without coordinates, the directions button starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        // The map opens without a route.
        a.findViewById(R.id.fdo_expand_map).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The map dialog still opens, and no Directions request is sent.
        assertTrue(BackendStandIn.requests().stream().noneMatch(r -> r.path.contains("directions")));
        ShadowDialog.getLatestDialog().dismiss();

        // Tracking starts with the out-of-range -500 coordinates, which the service refuses.
        goEnRoute(a);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications()).getNotification(300));
    }
}
