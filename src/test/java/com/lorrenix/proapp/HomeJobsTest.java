package com.lorrenix.proapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrenix.proapp.activities.AcceptJobRequestActivity;
import com.lorrenix.proapp.activities.DeclineJobRequestActivity;
import com.lorrenix.proapp.activities.DispatchOverviewActivity;
import com.lorrenix.proapp.activities.HomeActivity;
import com.lorrenix.proapp.activities.JobRequestOverviewActivity;
import com.lorrenix.proapp.activities.JobRequestsActivity;
import com.lorrenix.proapp.adapters.DispatchesAdapter;
import com.lorrenix.proapp.backend.BackendStandIn;
import com.lorrenix.proapp.dialogs.AppointmentTimeDialog;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.ServicerStatus;
import com.lorrenix.proapp.fragments.ActiveJobsFragment;
import com.lorrenix.proapp.fragments.JobHistoryFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** J12-J23: the home lists, job history and job requests (review, accept, set time, decline). */
public class HomeJobsTest extends AppTest {

    // ---- helpers ----

    private static ActivityController<HomeActivity> homeController(String email) throws Exception {
        logIn(email, PASSWORD);
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static HomeActivity home(String email) throws Exception {
        return homeController(email).get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(Fragment f, int id) {
        return (T) f.requireView().findViewById(id);
    }

    private static <T extends Fragment> T fragment(HomeActivity home, Class<T> type) {
        return type.cast(home.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    /** Waits for the home list and returns what it shows. */
    private static List<Dispatch> rows(Fragment f, int count) {
        RecyclerView rv = view(f, R.id.fh_recycler_view);
        waitFor(() -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() == count);
        return ((DispatchesAdapter) rv.getAdapter()).getDispatches();
    }

    /** Waits until the home list shows exactly these jobs. */
    private static void shows(Fragment f, String... numbers) {
        RecyclerView rv = view(f, R.id.fh_recycler_view);
        waitFor(() -> {
            List<Dispatch> l = ((DispatchesAdapter) rv.getAdapter()).getDispatches();
            if (rv.getVisibility() != View.VISIBLE || l == null || l.size() != numbers.length) return false;
            for (int i = 0; i < numbers.length; i++) if (!numbers[i].equals(l.get(i).getConfirmationNumber())) return false;
            return true;
        });
    }

    private static View row(RecyclerView rv, int i) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The pull-to-refresh gesture ends in the layout's listener. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void answered(int jobRequestId) {
        synchronized (BackendStandIn.state()) {
            for (JsonElement e : BackendStandIn.state().getAsJsonArray("jobRequests")) {
                if (e.getAsJsonObject().get("id").getAsInt() == jobRequestId) e.getAsJsonObject().addProperty("status", "Accepted");
            }
        }
    }

    private static JsonObject stored(String list, int id) {
        for (JsonElement e : BackendStandIn.state().getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static BackendStandIn.Recorded last(String method, String path) {
        BackendStandIn.Recorded r = null;
        for (BackendStandIn.Recorded x : BackendStandIn.requests()) if (x.method.equals(method) && x.path.contains(path)) r = x;
        return r;
    }

    /** The stand-in has answered such a request (its callback is then queued or run). */
    private static boolean done(String method, String path) {
        BackendStandIn.Recorded r = last(method, path);
        return r != null && r.code > 0;
    }

    private static JobRequestsActivity requests() throws Exception {
        logIn(EMAIL, PASSWORD);
        JobRequestsActivity list = Robolectric.buildActivity(JobRequestsActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.ajb_recycler_view);
        waitFor(() -> rv.getVisibility() == View.VISIBLE);
        return list;
    }

    /** J17 row → J18 overview. */
    private static JobRequestOverviewActivity overview(JobRequestsActivity list, int index) {
        row(list.findViewById(R.id.ajb_recycler_view), index).performClick();
        return launch(nextStarted(list));
    }

    /** J19 step 1 → step 2 with the technicians loaded. */
    private static AcceptJobRequestActivity pickSlot(Intent intent, int slot) {
        AcceptJobRequestActivity a = launch(intent);
        ViewGroup slots = a.findViewById(R.id.fpts_time_slot_container);
        if (slot < 0) {
            a.findViewById(R.id.fpts_choose_another_time).performClick();
            slot = slots.getChildCount() + slot;
        }
        slots.getChildAt(slot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> a.findViewById(R.id.fst_ajr_send_time_and_accept).getVisibility() == View.VISIBLE);
        return a;
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- J12 ----

    @Test
    public void feedbackOpensTheFormInABrowser() throws Exception {
        HomeActivity home = home(EMAIL);
        home.findViewById(R.id.fh_drawer).performClick();
        home.findViewById(R.id.fnd_item_feedback).performClick();
        Intent browse = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://form.asana.com/?hash=YOUR_FORM_HASH&id=YOUR_FORM_ID", browse.getDataString());
    }

    // ---- J13-J15 ----

    @Test
    public void activeJobsShowSectionsRequestCountAndUpdateChip() throws Exception {
        HomeActivity home = home(EMAIL);
        ActiveJobsFragment f = fragment(home, ActiveJobsFragment.class);
        List<Dispatch> shown = rows(f, 9);
        assertEquals("SUP-1001", shown.get(0).getConfirmationNumber());
        RecyclerView rv = view(f, R.id.fh_recycler_view);
        assertEquals(home.getString(R.string.needs_appointment), text(row(rv, 0).findViewById(R.id.id_header_label)));
        assertEquals(home.getString(R.string.in_progress), text(row(rv, 1).findViewById(R.id.id_header_label)));
        assertEquals(View.GONE, row(rv, 2).findViewById(R.id.id_header_label).getVisibility());

        TextView requests = view(f, R.id.lajh_job_requests);
        waitFor(() -> requests.getVisibility() == View.VISIBLE);
        assertEquals("You have 4 new job requests", text(requests));

        View chip = view(f, R.id.lajh_filter_update_required);
        assertEquals(View.VISIBLE, chip.getVisibility());
        assertEquals("1", text(view(f, R.id.lajh_filter_update_required_count)));
        chip.performClick();
        shows(f, "SUP-1006");
        chip.performClick();
        rows(f, 9);

        // pull to refresh picks up what changed meanwhile
        answered(7001);
        pull(view(f, R.id.fh_swipe_refresh_layout));
        waitFor(() -> text(requests).startsWith("You have 3"));
    }

    @Test
    public void searchMatchesNumberNameAndAddressWithinTheFilter() throws Exception {
        HomeActivity home = home(EMAIL);
        ActiveJobsFragment f = fragment(home, ActiveJobsFragment.class);
        rows(f, 9);
        view(f, R.id.fh_search).performClick();
        EditText search = view(f, R.id.fh_sb_search_edit_text);
        search.setText("GONZALEZ");
        shows(f, "SUP-1001");
        search.setText("sup-1011");
        shows(f, "SUP-1011");
        tapRightIcon(search);
        assertEquals("", text(search));
        rows(f, 9);
        view(f, R.id.fh_sb_back).performClick();
        rows(f, 9);

        // with a status filter on, only its rows are searched: SUP-1001 (Barton Springs) is out
        view(f, R.id.ljh_filter_value_container).performClick();
        view(f, R.id.lajh_filter_upcoming).performClick();
        rows(f, 2);
        view(f, R.id.fh_search).performClick();
        search.setText("barton springs");
        TextView empty = view(f, R.id.fh_empty_message);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.fh_search_empty_message), text(empty));
        search.setText("cesar chavez");
        shows(f, "SUP-1011");
    }

    @Test
    public void statusFilterNarrowsAndClears() throws Exception {
        HomeActivity home = home(EMAIL);
        ActiveJobsFragment f = fragment(home, ActiveJobsFragment.class);
        rows(f, 9);
        View chip = view(f, R.id.ljh_filter_value_container), options = view(f, R.id.ljh_filter_options);
        chip.performClick();
        assertEquals(View.VISIBLE, options.getVisibility());
        view(f, R.id.lajh_filter_upcoming).performClick();
        for (Dispatch d : rows(f, 2)) assertEquals(ServicerStatus.UPCOMING_APPOINTMENT, d.getServicerStatus());
        assertEquals(View.GONE, options.getVisibility());
        assertEquals(View.GONE, view(f, R.id.lajh_filter_update_required).getVisibility());

        chip.performClick(); // the selected chip clears the filter
        rows(f, 9);
        assertEquals(home.getString(R.string.all_jobs), text(view(f, R.id.ljh_filter_value_label)));
        assertEquals(View.VISIBLE, view(f, R.id.lajh_filter_update_required).getVisibility());

        chip.performClick();
        view(f, R.id.lajh_filter_cancellation_review).performClick();
        TextView empty = view(f, R.id.fh_empty_message);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(home.getString(R.string.fh_status_empty_message), text(empty));
    }

    @Test
    public void activeJobWithoutStartTimeIsListedLast() throws Exception {
        synchronized (BackendStandIn.state()) {
            stored("dispatches", 1005).remove("starting");
            stored("dispatches", 1005).remove("ending");
        }
        HomeActivity home = home(EMAIL);
        shows(fragment(home, ActiveJobsFragment.class), "SUP-1001", "SUP-1011", "SUP-1002", "SUP-1003", "SUP-1004",
                "SUP-1006", "SUP-1008", "SUP-1007", "SUP-1005");
    }

    // ---- J16 ----

    @Test
    public void jobHistoryFromTheDrawerWithItsFilters() throws Exception {
        HomeActivity home = home(EMAIL);
        home.findViewById(R.id.fnd_item_job_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JobHistoryFragment h = fragment(home, JobHistoryFragment.class);
        assertEquals(home.getString(R.string.job_history), text(view(h, R.id.fh_title)));
        rows(h, 2);
        view(h, R.id.ljh_filter_value_container).performClick();
        view(h, R.id.lhjh_filter_paid).performClick();
        shows(h, "SUP-980");
    }

    @Test
    public void jobHistoryIsHiddenWithoutCompletedJobsPermission() throws Exception {
        HomeActivity home = home("sam@northside.example");
        waitFor(() -> done("GET", "technician/me"));
        assertEquals(View.GONE, home.findViewById(R.id.fnd_item_job_history).getVisibility());
    }

    @Test
    public void drawerScreensShowOneAtATimeAlsoAfterTurningTheScreen() throws Exception {
        ActivityController<HomeActivity> c = homeController(EMAIL);
        HomeActivity home = c.get();
        home.findViewById(R.id.fnd_item_job_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(home, ActiveJobsFragment.class).isHidden());
        // Turned: the restored screens come back as they were, with no second home list.
        home = c.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, home.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.ah_fragment_container).count());
        assertFalse(fragment(home, JobHistoryFragment.class).isHidden());
        home.findViewById(R.id.fnd_item_active_jobs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(home, JobHistoryFragment.class).isHidden());
        assertFalse(fragment(home, ActiveJobsFragment.class).isHidden());
    }

    @Test
    public void jobHistoryListsAJobWithoutStartTimeLast() throws Exception {
        synchronized (BackendStandIn.state()) {
            stored("dispatches", 990).remove("starting");
            stored("dispatches", 990).remove("ending");
        }
        HomeActivity home = home(EMAIL);
        home.findViewById(R.id.fnd_item_job_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shows(fragment(home, JobHistoryFragment.class), "SUP-980", "SUP-990");
    }

    // ---- J17 ----

    @Test
    public void jobRequestsListOpensARequestAndReloadsOnReturn() throws Exception {
        HomeActivity home = home(EMAIL);
        TextView label = home.findViewById(R.id.lajh_job_requests);
        waitFor(() -> label.getVisibility() == View.VISIBLE);
        label.performClick();
        JobRequestsActivity list = launch(nextStarted(home));
        RecyclerView rv = list.findViewById(R.id.ajb_recycler_view);
        waitFor(() -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() == 4);
        assertEquals("SUP-2001", text(row(rv, 0).findViewById(R.id.ijr_confirmation_number)));

        row(rv, 0).performClick();
        Intent open = nextStarted(list);
        assertEquals(JobRequestOverviewActivity.class.getName(), open.getComponent().getClassName());
        answered(7001);
        shadowOf(list).receiveResult(open, 100, null);
        waitFor(() -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() == 3);
        assertEquals(100, shadowOf(list).getResultCode());

        for (int id : new int[]{7002, 7003, 7004}) answered(id);
        pull(list.findViewById(R.id.ajb_swipe_refresh_layout));
        waitFor(() -> list.findViewById(R.id.ajb_empty_message).getVisibility() == View.VISIBLE);
    }

    // ---- J18 ----

    @Test
    public void overviewShowsSlotsAnswersImagesHvacWarningAndRecall() throws Exception {
        JobRequestOverviewActivity o = overview(requests(), 3);
        assertEquals("#SUP-2004", text(o.findViewById(R.id.vh_label)));
        assertTrue(text(o.findViewById(R.id.ajro_title)).contains("Central AC"));
        assertFalse(text(o.findViewById(R.id.ajro_preferred_time_slot_1)).isEmpty());
        assertEquals(View.GONE, o.findViewById(R.id.ajro_preferred_time_slot_3).getVisibility());
        TextView hvac = o.findViewById(R.id.ajro_hvac_warning);
        waitFor(() -> hvac.getVisibility() == View.VISIBLE);
        assertEquals(o.getString(R.string.ajro_r22_warning_old), text(hvac));
        ViewGroup answers = o.findViewById(R.id.fajro_question_answer_container);
        waitFor(() -> answers.getChildCount() == 1);
        assertEquals("Yes, the fan spins", text(answers.getChildAt(0).findViewById(R.id.lqa_answer)));
        assertEquals(View.VISIBLE, o.findViewById(R.id.ajro_images_container).getVisibility());
        assertEquals(1, ((RecyclerView) o.findViewById(R.id.ajro_images_recycler_view)).getAdapter().getItemCount());

        // a recall of this servicer's own job: banner with the original, decline blocked
        assertEquals(View.VISIBLE, o.findViewById(R.id.ajro_dispatch_type_banner).getVisibility());
        assertEquals("Recall of job #SUP-980", text(o.findViewById(R.id.irh_header_info)));
        assertFalse(o.findViewById(R.id.ajro_decline).isEnabled());
        assertEquals(View.VISIBLE, o.findViewById(R.id.ajro_decline_not_possible).getVisibility());
        assertEquals(View.VISIBLE, o.findViewById(R.id.ajro_action_container).getVisibility());
        assertEquals(View.GONE, o.findViewById(R.id.ajro_set_appointment_time).getVisibility());
    }

    @Test
    public void pastSlotIsStruckAndAnOriginalJobHasNoBanner() throws Exception {
        JobRequestOverviewActivity o = overview(requests(), 1);
        waitFor(() -> done("GET", "technician/dispatches/SUP-2002"));
        int struck = Paint.STRIKE_THRU_TEXT_FLAG;
        assertEquals(struck, ((TextView) o.findViewById(R.id.ajro_preferred_time_slot_1)).getPaintFlags() & struck);
        assertEquals(0, ((TextView) o.findViewById(R.id.ajro_preferred_time_slot_2)).getPaintFlags() & struck);
        assertEquals(View.GONE, o.findViewById(R.id.ajro_dispatch_type_banner).getVisibility());
        assertEquals(View.GONE, o.findViewById(R.id.ajro_hvac_warning).getVisibility());
        assertTrue(o.findViewById(R.id.ajro_decline).isEnabled());
    }

    // ---- J19 ----

    @Test
    public void acceptWithSlotTimesAndTechnician() throws Exception {
        JobRequestsActivity list = requests();
        JobRequestOverviewActivity o = overview(list, 0);
        ((ViewGroup) o.findViewById(R.id.ajro_action_container)).getChildAt(1).performClick();
        Intent acceptIntent = nextStarted(o);
        AcceptJobRequestActivity a = pickSlot(acceptIntent, 0);
        assertEquals("2/2", text(a.findViewById(R.id.aajr_screen_number)));
        select(a.findViewById(R.id.fst_ajr_spinner_technicians), 1);
        a.findViewById(R.id.fst_ajr_send_time_and_accept).performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(a.getString(R.string.job_accepted), ShadowToast.getTextOfLatestToast());

        JsonObject body = JsonParser.parseString(last("PUT", "servicer_job_requests/7001").body).getAsJsonObject();
        assertEquals(200101, body.get("appointmentInventoryId").getAsInt());
        assertEquals(11, body.get("technicianId").getAsInt());
        assertTrue(body.get("starting").getAsString().endsWith("T08:00:00"));
        assertTrue(body.get("ending").getAsString().endsWith("T12:00:00"));
        assertEquals("Accepted", stored("jobRequests", 7001).get("status").getAsString());

        // the overview closes with 100 and the list reloads without the request
        shadowOf(o).receiveResult(acceptIntent, Activity.RESULT_OK, null);
        assertTrue(o.isFinishing());
        assertEquals(100, shadowOf(o).getResultCode());
        shadowOf(list).receiveResult(o.getIntent(), 100, null);
        RecyclerView rv = list.findViewById(R.id.ajb_recycler_view);
        waitFor(() -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() == 3);
    }

    @Test
    public void todaysWindowWithNoStartLeftIsGreyedOut() throws Exception {
        // Today's window ends in 15 minutes: its last half-hour start has passed.
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, -2);
        end.add(Calendar.MINUTE, 15);
        JsonObject slot = stored("dispatches", 2001).getAsJsonObject("preferredTimeSlot2");
        slot.addProperty("day", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(end.getTime()));
        slot.addProperty("startTime", new SimpleDateFormat("HHmm", Locale.US).format(start.getTime()));
        slot.addProperty("endTime", new SimpleDateFormat("HHmm", Locale.US).format(end.getTime()));
        JobRequestOverviewActivity o = overview(requests(), 0);
        ((ViewGroup) o.findViewById(R.id.ajro_action_container)).getChildAt(1).performClick();
        AcceptJobRequestActivity a = launch(nextStarted(o));
        ViewGroup slots = a.findViewById(R.id.fpts_time_slot_container);
        assertTrue(slots.getChildAt(0).isEnabled());
        assertFalse(slots.getChildAt(1).isEnabled());
    }

    @Test
    public void acceptNeedsATechnicianAndALiveRequest() throws Exception {
        JobRequestOverviewActivity o = overview(requests(), 2);
        ((ViewGroup) o.findViewById(R.id.ajro_action_container)).getChildAt(1).performClick();
        AcceptJobRequestActivity a = pickSlot(nextStarted(o), 0);
        View send = a.findViewById(R.id.fst_ajr_send_time_and_accept);
        send.performClick();
        assertEquals(a.getString(R.string.select_technician), ShadowToast.getTextOfLatestToast());
        assertEquals(null, last("PUT", "servicer_job_requests"));

        select(a.findViewById(R.id.fst_ajr_spinner_technicians), 1);
        send.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.job_request_expired), shadowOf(expired).getTitle().toString());
        confirm();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    // ---- J20, J21 ----

    @Test
    public void callCustomerFromAJobNeedingAnAppointment() throws Exception {
        HomeActivity home = home(EMAIL);
        ActiveJobsFragment f = fragment(home, ActiveJobsFragment.class);
        rows(f, 9);
        row(view(f, R.id.fh_recycler_view), 0).performClick();
        JobRequestOverviewActivity o = launch(nextStarted(home));
        assertEquals(View.VISIBLE, o.findViewById(R.id.ajro_appointment_needed_container).getVisibility());
        o.findViewById(R.id.iaw_call_customer).performClick();
        Intent dial = shadowOf(o).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5125550111", dial.getDataString());
    }

    @Test
    public void setAppointmentTimeOnACustomDayNeedsCustomerContact() throws Exception {
        ActivityController<HomeActivity> c = homeController(EMAIL);
        HomeActivity home = c.get();
        ActiveJobsFragment f = fragment(home, ActiveJobsFragment.class);
        rows(f, 9);
        row(view(f, R.id.fh_recycler_view), 0).performClick();
        JobRequestOverviewActivity o = launch(nextStarted(home));
        assertEquals(View.GONE, o.findViewById(R.id.ajro_action_container).getVisibility());
        o.findViewById(R.id.ajro_set_appointment_time).performClick();
        Intent setTime = nextStarted(o);
        AcceptJobRequestActivity a = pickSlot(setTime, -1);
        assertEquals(View.GONE, a.findViewById(R.id.fst_ajr_techs_container).getVisibility());
        View send = a.findViewById(R.id.fst_ajr_send_time_and_accept);
        send.performClick();
        assertEquals(a.getString(R.string.fst_ajr_please_confirm_customer_contact), ShadowToast.getTextOfLatestToast());
        assertEquals(null, last("POST", "set_appointment_time"));

        a.findViewById(R.id.fst_ajr_radio_called).performClick();
        send.performClick();
        waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.appointment_time_set), ShadowToast.getTextOfLatestToast());
        JsonObject body = JsonParser.parseString(last("POST", "SUP-1001/set_appointment_time").body).getAsJsonObject();
        assertEquals("reverse_booking", body.get("appointmentType").getAsString());
        assertTrue(body.toString(), body.get("starting").getAsString().endsWith(":00") && body.get("ending").getAsString().endsWith(":00"));
        assertEquals(11, body.get("technicianId").getAsInt());
        assertTrue(body.get("subscriberContactedAndAgreed").getAsBoolean());
        assertEquals("servicer_upcoming_appointment", stored("dispatches", 1001).get("servicerStatus").getAsString());
        shadowOf(o).receiveResult(setTime, Activity.RESULT_OK, null);
        assertEquals(100, shadowOf(o).getResultCode());

        // back on Home the list reloads: no job needs an appointment any more
        shadowOf(home).receiveResult(o.getIntent(), 100, null);
        c.pause().resume();
        RecyclerView rv = view(f, R.id.fh_recycler_view);
        waitFor(() -> rv.getVisibility() == View.VISIBLE && ((DispatchesAdapter) rv.getAdapter()).getDispatches()
                .get(0).getServicerStatus() != ServicerStatus.NEEDS_APPOINTMENT);
    }

    // ---- J22 ----

    private static DeclineJobRequestActivity decline(JobRequestOverviewActivity o) {
        o.findViewById(R.id.ajro_decline).performClick();
        return launch(nextStarted(o));
    }

    @Test
    public void declineUnavailableWithAnotherDate() throws Exception {
        DeclineJobRequestActivity d = decline(overview(requests(), 0));
        View action = d.findViewById(R.id.adjr_action_button);
        select(d.findViewById(R.id.adjr_spinner), 1);
        assertFalse(action.isEnabled());
        d.findViewById(R.id.faa_djr_add_appointment).performClick();
        AppointmentTimeDialog dialog = (AppointmentTimeDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        dialog.onSelectedDayChange(dialog.findViewById(R.id.dat_calendar), day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        select(dialog.findViewById(R.id.dat_spinner_start), 3); // 07:00
        select(dialog.findViewById(R.id.dat_spinner_end), 2); // 08:00
        dialog.findViewById(R.id.dat_action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(action.isEnabled());

        action.performClick();
        confirm();
        waitFor(d::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals(d.getString(R.string.job_declined), ShadowToast.getTextOfLatestToast());
        JsonObject reason = stored("jobRequests", 7001).getAsJsonObject("declineReason");
        assertEquals("unavailable", reason.get("reason").getAsString());
        String date = String.format("%tF", day);
        assertTrue(reason.get("appointment1Start").getAsString(), reason.get("appointment1Start").getAsString().startsWith(date + "T07:00"));
        assertTrue(reason.get("appointment1End").getAsString().startsWith(date + "T08:00"));
    }

    @Test
    public void declineReasonsEnableDeclineOnlyWithTheirDetails() throws Exception {
        DeclineJobRequestActivity d = decline(overview(requests(), 1));
        View action = d.findViewById(R.id.adjr_action_button);
        Spinner reasons = d.findViewById(R.id.adjr_spinner);
        assertFalse(action.isEnabled());
        select(reasons, 6); // other: notes required
        assertFalse(action.isEnabled());
        ((EditText) d.findViewById(R.id.fn_djr_et_notes)).setText("Van in the shop");
        assertTrue(action.isEnabled());
        select(reasons, 2); // out of area: notes optional
        assertTrue(action.isEnabled());
        select(reasons, 3); // trip fee
        assertFalse(action.isEnabled());
        ((EditText) d.findViewById(R.id.ftf_djr_et_fee)).setText("45.5");
        assertTrue(action.isEnabled());

        action.performClick();
        confirm();
        waitFor(d::isFinishing);
        JsonObject reason = stored("jobRequests", 7002).getAsJsonObject("declineReason");
        assertEquals("trip_fee_needed", reason.get("reason").getAsString());
        assertEquals(4550, reason.get("tripFee").getAsInt());
    }

    @Test
    public void tripFeeOfALonePointKeepsDeclineDisabled() throws Exception {
        DeclineJobRequestActivity d = decline(overview(requests(), 1));
        View action = d.findViewById(R.id.adjr_action_button);
        select(d.findViewById(R.id.adjr_spinner), 3); // trip fee
        EditText fee = d.findViewById(R.id.ftf_djr_et_fee);
        fee.setText(".");
        assertFalse(action.isEnabled());
        fee.setText(".5");
        assertTrue(action.isEnabled());
    }

    /** J22: setting the start back to "select" turns the appointment's confirm off again. */
    @Test
    public void appointmentConfirmIsOffOnceTheStartIsCleared() throws Exception {
        DeclineJobRequestActivity d = decline(overview(requests(), 0));
        select(d.findViewById(R.id.adjr_spinner), 1);
        d.findViewById(R.id.faa_djr_add_appointment).performClick();
        AppointmentTimeDialog dialog = (AppointmentTimeDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        dialog.onSelectedDayChange(dialog.findViewById(R.id.dat_calendar), day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        select(dialog.findViewById(R.id.dat_spinner_start), 3);
        select(dialog.findViewById(R.id.dat_spinner_end), 2);
        assertTrue(dialog.findViewById(R.id.dat_action_button).isEnabled());
        select(dialog.findViewById(R.id.dat_spinner_start), 0);
        assertFalse(dialog.findViewById(R.id.dat_action_button).isEnabled());
    }

    // ---- J23 ----

    @Test
    public void recallBannerOpensTheOriginalDispatch() throws Exception {
        JobRequestOverviewActivity o = overview(requests(), 3);
        View action = o.findViewById(R.id.irh_header_action);
        waitFor(() -> action.getVisibility() == View.VISIBLE);
        action.performClick();
        Intent next = nextStarted(o);
        assertEquals(DispatchOverviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SUP-980", ((Dispatch) next.getSerializableExtra("dispatch")).getConfirmationNumber());
    }
}
