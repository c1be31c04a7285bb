/*
 * Robolectric tests for the screens a dispatch leads to after its overview: cancellation requests
 * and their decisions, the status-update reminder and its three answers, the inspection protection
 * note, the photo gallery, and the coverage list or terms page. Most tests open
 * DispatchOverviewActivity through overview(), tap views, launch the intent the screen started,
 * and pass results back with receiveResult so the caller's result handling runs. Checks read the
 * BackendStandIn request log and its JSON state. Several tests edit that state before opening a
 * screen, and rely on the edits showing up in the next answers the app receives.
 */
package com.lorrenix.proapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrenix.proapp.activities.AppointmentNotScheduledActivity;
import com.lorrenix.proapp.activities.AppointmentScheduleActivity;
import com.lorrenix.proapp.activities.DispatchOverviewActivity;
import com.lorrenix.proapp.activities.GalleryActivity;
import com.lorrenix.proapp.activities.InspectionProtectionActivity;
import com.lorrenix.proapp.activities.JobReminderActivity;
import com.lorrenix.proapp.activities.RequestJobCancellationActivity;
import com.lorrenix.proapp.activities.WebViewActivity;
import com.lorrenix.proapp.activities.WhatIsCoveredActivity;
import com.lorrenix.proapp.backend.BackendStandIn;
import com.lorrenix.proapp.entities.CancellationReason;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.TimeFrameValue;
import com.lorrenix.proapp.entities.requests.CancellationRequestForm;
import com.lorrenix.proapp.network.ServiceBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

/** J30-J38: cancellation requests, job status reminders, inspection note, gallery and coverage. */
public class DispatchFollowUpJobsTest extends AppTest {

    /** Logs in and opens the overview of a dispatch as a row of the job list does. */
    private static DispatchOverviewActivity overview(String cn) throws Exception {
        logIn(EMAIL, PASSWORD);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DispatchOverviewActivity.class);
        // The dispatch is fetched synchronously with execute() and handed over as the "dispatch"
        // extra, the same extra the cancellation screen is given directly in
        // refusedCancellationRequestKeepsScreenOpen.
        intent.putExtra("dispatch", ServiceBuilder.getDispatchWS().getDispatch(cn).execute().body());
        DispatchOverviewActivity activity = launch(intent);
        // Without settling, the view assertions that follow could run before the screen's load
        // requests have been answered.
        settle();
        return activity;
    }

    /** Waits until every request sent so far is answered and its callback has run. */
    private static void settle() {
        // A code of 0 marks a request that has not been answered yet; allMatch on an empty log is
        // true, so with no requests this returns at once.
        waitFor(() -> BackendStandIn.requests().stream().allMatch(r -> r.code != 0));
        // Twenty rounds, each advancing the main looper by 50 ms and sleeping 50 ms of real time:
        // about one second of each, so callbacks that background threads post to the main looper
        // get run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns the first element of the named state array whose key has the given string value, or
     * null. The object is returned as is, and callers add or change properties on it.
     */
    private static JsonObject stored(String list, String key, String value) {
        for (JsonElement e : BackendStandIn.state().getAsJsonArray(list)) {
            // Every element scanned before the match must have the key: get(key) returns null
            // otherwise, and getAsString on it throws a NullPointerException.
            if (value.equals(e.getAsJsonObject().get(key).getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The shown popup with this title, or null. */
    private static Dialog popup(int title) {
        // getShownDialogs keeps dialogs after they were shown, so the first matching title wins;
        // dialogs without a dsp_title view are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView tv = dialog.findViewById(R.id.dsp_title);
            if (tv != null && tv.getText().toString().equals(RuntimeEnvironment.getApplication().getString(title))) {
                return dialog;
            }
        }
        return null;
    }

    /** Taps the view showing the given text, as the user taps a labelled button. */
    private static void tap(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the label, ignoring case, so a
        // longer label containing it could come first.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view shows the text.
        found.get(0).performClick();
    }

    private static String lastAnswer() {
        // reduce((a, b) -> b) keeps the last request whose path ends in "/response"; get() throws
        // if there was none.
        String body = BackendStandIn.requests().stream().filter(r -> r.path.endsWith("/response"))
                .reduce((a, b) -> b).get().body;
        // The request body must be a JSON object with an "answer" field.
        return JsonParser.parseString(body).getAsJsonObject().get("answer").getAsString();
    }

    @Test
    public void requestCancellation() throws Exception {
        DispatchOverviewActivity overview = overview("SUP-1004");
        overview.findViewById(R.id.fdo_request_job_cancellation_button).performClick();
        Intent request = nextStarted(overview);
        RequestJobCancellationActivity screen = launch(request);

        // Sending with no reason chosen gives the please-select toast and keeps the screen open.
        screen.findViewById(R.id.arjc_send_button).performClick();
        assertEquals(screen.getString(R.string.arjc_please_select), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((Spinner) screen.findViewById(R.id.arjc_spinner)).setSelection(2);
        ((TextView) screen.findViewById(R.id.arjc_edit_text_description)).setText("Customer moved out.");
        // Spinner position 2 is stored as the "other" type, as the assertion below checks.
        screen.findViewById(R.id.arjc_send_button).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The stored request is found by its problemReportId.
        JsonObject stored = stored("cancellationRequests", "problemReportId", "1004");
        assertEquals("other", stored.get("dispatchCancelRequestType").getAsString());
        assertEquals("Customer moved out.", stored.get("description").getAsString());

        // Feeding the form's RESULT_OK back to the overview shows the pending-request container,
        // hides the request button and opens the confirmation popup.
        shadowOf(overview).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals(View.VISIBLE, overview.findViewById(R.id.fdo_cancel_request_container).getVisibility());
        assertEquals(View.GONE, overview.findViewById(R.id.fdo_request_job_cancellation_button).getVisibility());
        assertTrue(popup(R.string.fdo_cancellation_request_dialog_title).isShowing());
    }

    /** A pending request for SUP-1004, as J30 leaves it. */
    private static Dispatch requestPending() throws Exception {
        // Creates the pending request through the web service directly, with no screen, and
        // returns the dispatch so a screen can be launched with it.
        logIn(EMAIL, PASSWORD);
        Dispatch dispatch = ServiceBuilder.getDispatchWS().getDispatch("SUP-1004").execute().body();
        ServiceBuilder.getCancellationRequestWS().createCancellationRequest(
                new CancellationRequestForm(dispatch, CancellationReason.OLDER_THAN_60_DAYS, null)).execute();
        return dispatch;
    }

    @Test
    public void refusedCancellationRequestKeepsScreenOpen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestJobCancellationActivity.class);
        // The form is launched directly with a dispatch that already has a pending request.
        RequestJobCancellationActivity screen = launch(intent.putExtra("dispatch", requestPending()));
        ((Spinner) screen.findViewById(R.id.arjc_spinner)).setSelection(1);
        screen.findViewById(R.id.arjc_send_button).performClick();
        // The toast shows the exact refusal text from the answer; the screen stays open with its
        // send button visible.
        waitFor(() -> "A cancellation request is already pending.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.arjc_send_button).getVisibility());
    }

    @Test
    public void withdrawCancellationRequest() throws Exception {
        // Created before the overview opens, so its load brings back the pending request.
        requestPending();
        DispatchOverviewActivity overview = overview("SUP-1004");
        View container = overview.findViewById(R.id.fdo_cancel_request_container);
        waitFor(() -> container.getVisibility() == View.VISIBLE);

        overview.findViewById(R.id.fdo_cancel_cancel_request).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the AlertDialog's positive button, the container hides and the request button
        // shows again.
        waitFor(() -> container.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, overview.findViewById(R.id.fdo_request_job_cancellation_button).getVisibility());
        // The request stays in the stored list with "active" set to false.
        assertFalse(stored("cancellationRequests", "problemReportId", "1004").get("active").getAsBoolean());
    }

    @Test
    public void cancellationDecisionIsShownOnceAndMarkedSeen() throws Exception {
        // SUP-1002's stored request 6002 carries a rejection, so opening the overview shows the
        // rejected popup.
        overview("SUP-1002");
        waitFor(() -> popup(R.string.fdo_cancel_request_rejected_dialog_title) != null);
        String message = ((TextView) popup(R.string.fdo_cancel_request_rejected_dialog_title).findViewById(R.id.dsp_message)).getText().toString();
        assertTrue(message.contains("The appointment is already confirmed with the customer."));
        // Showing the popup marks the decision as seen in the stored state.
        waitFor(() -> stored("cancellationRequests", "id", "6002").get("decisionSeen").getAsBoolean());

        // Seen decisions stay quiet; an approval gets its own popup.
        ShadowDialog.reset();
        // ShadowDialog.reset() empties the shown-dialog list, so popup() below only sees dialogs
        // from this second opening, which shows none because decisionSeen is true.
        overview("SUP-1002");
        assertEquals(null, popup(R.string.fdo_cancel_request_rejected_dialog_title));
        JsonObject stored = stored("cancellationRequests", "id", "6002");
        // Turning the stored decision into an unseen approval makes the next opening show the
        // approved popup instead.
        stored.addProperty("approved", true);
        stored.addProperty("decisionSeen", false);
        overview("SUP-1002");
        waitFor(() -> popup(R.string.fdo_cancel_request_approved_dialog_title) != null);
    }

    private static JobReminderActivity openReminder(DispatchOverviewActivity overview) {
        // The status-update label appears once the dispatch has loaded; SUP-1006 needs an update.
        View label = overview.findViewById(R.id.ado_requires_status_update);
        waitFor(() -> label.getVisibility() == View.VISIBLE);
        label.performClick();
        return launch(nextStarted(overview));
    }

    @Test
    public void reminderJobComplete() throws Exception {
        DispatchOverviewActivity overview = overview("SUP-1006");
        JobReminderActivity reminder = openReminder(overview);
        // The reminder message includes the job's amount.
        assertTrue(((TextView) reminder.findViewById(R.id.ajr_message)).getText().toString().contains("$222.80"));

        tap(reminder, R.string.complete_job);
        // Completion goes through a confirmation popup whose action button sends the answer.
        popup(R.string.ajr_complete_dialog_title).findViewById(R.id.dsp_action_button).performClick();
        waitFor(reminder::isFinishing);
        // The reminder finishes with result code 101, and a toast says the job was completed.
        assertEquals(101, shadowOf(reminder).getResultCode());
        assertEquals(reminder.getString(R.string.job_completed), ShadowToast.getTextOfLatestToast());
        // The answer is posted to a "/response" path and the stored dispatch status becomes
        // "completed".
        assertEquals("job_completed", lastAnswer());
        assertEquals("completed", stored("dispatches", "confirmationNumber", "SUP-1006").get("status").getAsString());

        // Passing 101 back to the overview makes it finish in turn, with result code 100.
        shadowOf(overview).receiveResult(shadowOf(overview).getNextStartedActivityForResult().intent, 101, null);
        assertTrue(overview.isFinishing());
        assertEquals(100, shadowOf(overview).getResultCode());
    }

    @Test
    public void reminderNextAppointment() throws Exception {
        JobReminderActivity reminder = openReminder(overview("SUP-1006"));
        tap(reminder, R.string.set_appointment_time);
        Intent request = nextStarted(reminder);
        AppointmentScheduleActivity schedule = launch(request);
        View confirm = schedule.findViewById(R.id.aas_confirm);

        ((Spinner) schedule.findViewById(R.id.aas_spinner_start)).setSelection(3);
        // Idling lets the start spinner's selection listener fill the end spinner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The first end offered is half an hour after the 9:00 start, to the millisecond.
        Calendar start = ((TimeFrameValue) ((Spinner) schedule.findViewById(R.id.aas_spinner_start)).getSelectedItem()).getValue();
        // Position 1 holds the first end offered.
        Calendar firstEnd = ((TimeFrameValue) ((Spinner) schedule.findViewById(R.id.aas_spinner_end)).getItemAtPosition(1)).getValue();
        // 30 × 60 × 1000 = 1,800,000 ms between the chosen start and the first end.
        assertEquals(30 * 60 * 1000, firstEnd.getTimeInMillis() - start.getTimeInMillis());
        ((Spinner) schedule.findViewById(R.id.aas_spinner_end)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // With start and end chosen but no date, confirm stays off.
        assertFalse(confirm.isEnabled());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        schedule.findViewById(R.id.aas_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is moved to tomorrow, a date after today.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirm turns on once date, start and end are all set.
        assertTrue(confirm.isEnabled());

        confirm.performClick();
        waitFor(schedule::isFinishing);
        assertEquals(101, shadowOf(schedule).getResultCode());
        assertEquals(schedule.getString(R.string.status_updated), ShadowToast.getTextOfLatestToast());
        // The new appointment is answered as "new_appointment" and appended to the stored
        // appointments with the job's "_cn".
        assertEquals("new_appointment", lastAnswer());
        JsonArray appointments = BackendStandIn.state().getAsJsonArray("appointments");
        JsonObject added = appointments.get(appointments.size() - 1).getAsJsonObject();
        assertEquals("SUP-1006", added.get("_cn").getAsString());

        // Passing 101 back to the reminder finishes it as well.
        shadowOf(reminder).receiveResult(request, 101, null);
        assertTrue(reminder.isFinishing());
    }

    @Test
    public void reminderNextAppointmentStartBackToSelectTurnsConfirmOff() throws Exception {
        // J34: date, start and end chosen, then the start set back to "Select".
        JobReminderActivity reminder = openReminder(overview("SUP-1006"));
        tap(reminder, R.string.set_appointment_time);
        AppointmentScheduleActivity schedule = launch(nextStarted(reminder));
        View confirm = schedule.findViewById(R.id.aas_confirm);
        Spinner start = schedule.findViewById(R.id.aas_spinner_start);
        start.setSelection(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((Spinner) schedule.findViewById(R.id.aas_spinner_end)).setSelection(2);
        // The date picker is accepted with its default date; confirm turns on with it.
        schedule.findViewById(R.id.aas_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(confirm.isEnabled());

        // Position 0 is the "Select" entry.
        start.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(confirm.isEnabled());
    }

    @Test
    public void reminderAppointmentNotScheduled() throws Exception {
        JobReminderActivity reminder = openReminder(overview("SUP-1006"));
        // Buttons and answers are paired by index: phone and OK both answer "tech_call", not able
        // to call answers "super_call".
        int[] buttons = {R.id.aans_phone, R.id.aans_ok, R.id.aans_not_able_to_call};
        String[] answers = {"tech_call", "tech_call", "super_call"};
        Intent request = null;
        for (int i = 0; i < buttons.length; i++) {
            // The reminder stays open across rounds, so each round taps it again; only the last
            // request intent is kept for receiveResult.
            tap(reminder, R.string.no_appointment_yet);
            request = nextStarted(reminder);
            AppointmentNotScheduledActivity screen = launch(request);
            screen.findViewById(buttons[i]).performClick();
            waitFor(screen::isFinishing);
            assertEquals(101, shadowOf(screen).getResultCode());
            assertEquals(answers[i], lastAnswer());
            // Only the phone button also starts a dial intent.
            if (i == 0) {
                Intent dial = shadowOf(screen).getNextStartedActivity();
                assertEquals(Intent.ACTION_DIAL, dial.getAction());
                assertEquals("tel:5125550166", dial.getDataString());
            }
        }
        shadowOf(reminder).receiveResult(request, 101, null);
        assertTrue(reminder.isFinishing());
    }

    @Test
    public void inspectionProtectionNote() throws Exception {
        // The note and coverage status are put on the stored taxonomy before the overview loads
        // it.
        JsonObject taxonomy = stored("dispatches", "confirmationNumber", "SUP-1002").getAsJsonObject("certifiedTaxonomy");
        taxonomy.addProperty("coverageStatus", "excluded");
        // Five lines, so the three-line preview is cut short.
        String note = "Pre-existing failures are excluded.\n".repeat(5).trim();
        taxonomy.addProperty("note", note);
        DispatchOverviewActivity overview = overview("SUP-1002");
        View readMore = overview.findViewById(R.id.fdo_ip_read_more);
        // Read more appears only once the preview has been cut short.
        waitFor(() -> readMore.getVisibility() == View.VISIBLE);
        readMore.performClick();
        InspectionProtectionActivity screen = launch(nextStarted(overview));
        // The protection screen shows the whole note, and its header uses the excluded title
        // chosen by the "excluded" status.
        assertEquals(note, ((TextView) screen.findViewById(R.id.aip_note)).getText().toString());
        assertEquals(screen.getString(R.string.fdo_inspection_protection_excluded_title),
                ((TextView) screen.findViewById(R.id.vh_title)).getText().toString());
    }

    @Test
    public void galleryShowsPageCounter() throws Exception {
        JsonArray images = new JsonArray();
        for (int i = 1; i <= 3; i++) {
            // Image URLs are built on the base URL read from the "proapp.base_url" system
            // property.
            images.add(System.getProperty("proapp.base_url") + "media/photo" + i + ".jpg");
        }
        stored("dispatches", "confirmationNumber", "SUP-1002").add("_images", images);
        DispatchOverviewActivity overview = overview("SUP-1002");
        RecyclerView thumbnails = overview.findViewById(R.id.fdo_images_recycler_view);
        waitFor(() -> thumbnails.getChildCount() == 3);
        // Child 1 is the second thumbnail, so the gallery opens on page "2/3"; the counter is the
        // one-based page over the total.
        thumbnails.getChildAt(1).performClick();
        GalleryActivity gallery = launch(nextStarted(overview));
        TextView page = gallery.findViewById(R.id.ag_page);
        assertEquals("2/3", page.getText().toString());
        ((ViewPager) gallery.findViewById(R.id.ag_view_pager)).setCurrentItem(2);
        assertEquals("3/3", page.getText().toString());
    }

    @Test
    public void coverageListOrTermsPage() throws Exception {
        // Remote Config sends only plans other than SUPER to the web page.
        FirebaseRemoteConfig.getInstance().setValue("android_load_toc_webview", "true");
        // The finally block sets the flag back to "false" even when an assertion fails.
        try {
            DispatchOverviewActivity overview = overview("SUP-1002");
            overview.findViewById(R.id.ffbe_coverage_button).performClick();
            WhatIsCoveredActivity covered = launch(nextStarted(overview));
            ViewGroup rows = covered.findViewById(R.id.awic_container);
            // With the flag on, this plan still gets the native list, with one covered item.
            assertEquals(1, rows.getChildCount());
            assertEquals("Dishwasher", ((TextView) rows.getChildAt(0).findViewById(R.id.icid_name)).getText().toString());

            // Setting this externalSource value on the stored dispatch makes the coverage button
            // open WebViewActivity instead.
            stored("dispatches", "confirmationNumber", "SUP-1002").addProperty("externalSource", "home_serve");
            DispatchOverviewActivity homeServe = overview("SUP-1002");
            homeServe.findViewById(R.id.ffbe_coverage_button).performClick();
            assertEquals(WebViewActivity.class.getName(), nextStarted(homeServe).getComponent().getClassName());
        } finally {
            FirebaseRemoteConfig.getInstance().setValue("android_load_toc_webview", "false");
        }

        // An empty list also opens the page, with the session cookie.
        stored("subscriptions", "id", "9001").add("planCoveredItems", new JsonArray());
        // Emptying subscription 9001's covered items sends SUP-1004's coverage button to the web
        // page.
        DispatchOverviewActivity empty = overview("SUP-1004");
        empty.findViewById(R.id.ffbe_coverage_button).performClick();
        WebViewActivity web = launch(nextStarted(empty));
        String url = "https://www.acmehome.example/landing/technician/dispatches/SUP-1004/terms-of-coverage";
        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.awv_web_view));
        // The terms page is loaded with a client header and a session cookie set for its URL.
        assertEquals(url, page.getLastLoadedUrl());
        assertEquals("pro android 2.7.10", page.getLastAdditionalHttpHeaders().get("X-Super-Client"));
        assertTrue(CookieManager.getInstance().getCookie(url).contains("_super_token"));
    }
}
