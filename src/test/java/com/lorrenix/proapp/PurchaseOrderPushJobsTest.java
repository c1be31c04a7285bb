/*
 * Robolectric tests that drive the app's screens against the JSON state and request log kept by
 * BackendStandIn, covering purchase orders, the legacy estimate and parts screens, push
 * notifications, app links (including short links) and the forced update. Tests change the backend
 * state while holding its monitor, then act through views, dialogs and intents, and check either
 * the screen or the stored JSON. The screen flow is built from chained helpers: openJob opens the
 * job overview from the home list, tab selects a page, and confirmDialog, pickDay and pickOutcome
 * fill a dialog. Two shadows keep static state that tests rely on: KeepWork.WORK collects enqueued
 * job work that push replays by hand, and ShortenerDns.host sends one host name to loopback. count
 * reads the request log to check that fetches and posts happened.
 */
package com.lorrenix.proapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorrenix.proapp.activities.DispatchOverviewActivity;
import com.lorrenix.proapp.activities.ForceUpdateActivity;
import com.lorrenix.proapp.activities.HomeActivity;
import com.lorrenix.proapp.activities.JobRequestOverviewActivity;
import com.lorrenix.proapp.activities.LoginActivity;
import com.lorrenix.proapp.activities.PartActivity;
import com.lorrenix.proapp.activities.PartsActivity;
import com.lorrenix.proapp.activities.PurchaseOrderActivity;
import com.lorrenix.proapp.activities.SplashScreenActivity;
import com.lorrenix.proapp.backend.BackendStandIn;
import com.lorrenix.proapp.dialogs.ImmediateRepairDialog;
import com.lorrenix.proapp.dialogs.OnLocationDialog;
import com.lorrenix.proapp.dialogs.PurchaseOrderConfirmationDialog;
import com.lorrenix.proapp.dialogs.ShipForRebuildConfirmationDialog;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.JobRequest;
import com.lorrenix.proapp.fragments.dispatchoverview.DispatchEstimateFragment;
import com.lorrenix.proapp.fragments.dispatchoverview.PurchaseOrderFragment;
import com.lorrenix.proapp.services.SubmitEstimateService;
import com.lorrenix.proapp.services.SuperFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** J51-J54 (purchase orders), J55-J56 (legacy estimate helpers), J57 (push), J58 (links), J59 (force update). */
@Config(shadows = {PurchaseOrderPushJobsTest.KeepWork.class, PurchaseOrderPushJobsTest.ShortenerDns.class})
@ConscryptMode(ConscryptMode.Mode.OFF) // the shortener's stand-in serves TLS with the JDK's provider, which Conscrypt's EC support breaks
public class PurchaseOrderPushJobsTest extends AppTest {

    /** Keeps the work JobIntentService hands to the JobScheduler (Robolectric drops it), to run it as the system would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class KeepWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Each entry is a two-element array of the JobInfo and JobWorkItem, in enqueue order. The
         * list is static and so outlives a single test; only push clears it, right before each
         * delivery.
         */
        static final List<Object[]> WORK = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // The pair is recorded before delegating, so it is kept whatever the superclass does
            // with the work; the superclass's return value is passed back unchanged.
            WORK.add(new Object[]{job, work});
            return super.enqueue(job, work);
        }
    }

    /** Lets the shortener's host name (from the manifest) resolve to this machine, where its stand-in listens. */
    @Implements(className = "okhttp3.Dns$Companion$DnsSystem", isInAndroidSdk = false)
    public static class ShortenerDns {
        /**
         * The field is null until shortLinksAreFollowed sets it, and name.equals(null) is false,
         * so until then every lookup takes the system path below. It stays set for later tests in
         * the same JVM.
         */
        static String host;

        @Implementation
        public List<InetAddress> lookup(String name) throws UnknownHostException {
            // Only an exact match of the name resolves to a one-element loopback list. Any other
            // name goes to the JDK resolver, which throws UnknownHostException for names it cannot
            // resolve, just as OkHttp's system DNS does.
            return name.equals(host) ? List.of(InetAddress.getLoopbackAddress()) : Arrays.asList(InetAddress.getAllByName(name));
        }
    }

    private static void settle() {
        // Moves the paused main looper's clock forward by 600 ms and runs every task that falls
        // due in that window, so posted and delayed work (selection callbacks, page rebuilds,
        // home's delay before it opens a link target) happens before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    // Indexes purchaseOrders and then that order's items, so po(1, 0) is the first item of the
    // second order. It returns the live JSON object, not a copy, so a property written on it
    // changes what the backend serves; for that reason callers write inside a block synchronized
    // on the state. A missing index throws instead of returning null.
    private static JsonObject po(int order, int item) {
        return BackendStandIn.state().getAsJsonArray("purchaseOrders").get(order).getAsJsonObject()
                .getAsJsonArray("items").get(item).getAsJsonObject();
    }

    private static JsonObject stored(String list, String key, String value) {
        // The scan holds the state's monitor so that it cannot race the backend thread while that
        // thread changes the same arrays.
        synchronized (BackendStandIn.state()) {
            for (JsonElement e : BackendStandIn.state().getAsJsonArray(list)) {
                // Returns the first element whose key matches exactly. An element that lacks the
                // key throws a NullPointerException, because get(key) returns null.
                if (value.equals(e.getAsJsonObject().get(key).getAsString())) return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Only the activity's top-level fragments are searched, not child fragments; the first
        // instance of the type wins, and null means none is attached yet.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** Row i of a list, bound as the list binds it. */
    private static View row(RecyclerView list, int i) {
        // The holder is created and bound directly through the adapter, so the row exists even
        // when the RecyclerView has not laid out in the test. Clicks on the returned view run the
        // listeners that the adapter's bind set up. Every call builds a new view, so state shown
        // on one returned row does not carry over to another.
        RecyclerView.ViewHolder vh = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
        list.getAdapter().bindViewHolder(vh, i);
        return vh.itemView;
    }

    /** The first row whose view id shows text, or null. */
    private static View row(RecyclerView list, int id, String text) {
        // A null adapter ends the loop at once and yields null, which lets callers poll while the
        // list is still loading. Otherwise each row is bound in turn until one matches.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View v = row(list, i);
            // A row without the view id is skipped rather than failing, and the text must match
            // exactly.
            if (v.findViewById(id) != null && text.equals(((TextView) v.findViewById(id)).getText().toString())) return v;
        }
        return null;
    }

    /** L: the home list, then a tap on the job's row opens its overview. */
    private static DispatchOverviewActivity openJob(String cn) {
        // setup() takes the activity through create, start and resume, which is what starts its
        // list loading.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.fh_recycler_view);
        View[] r = new View[1];
        // The one-element array carries the found row out of the lambda, which may only capture
        // effectively final locals. The condition stays false until the list has loaded and bound
        // a row with this confirmation number.
        waitFor(() -> (r[0] = row(list, R.id.id_confirmation_number, cn)) != null);
        r[0].performClick();
        // The tap starts an intent from home rather than opening a screen. The test reads that
        // intent back and launches it to get the overview activity.
        return launch(nextStarted(home));
    }

    private static <T extends Fragment> T tab(DispatchOverviewActivity job, int index, Class<T> type) {
        ViewPager pager = job.findViewById(R.id.ado_view_pager);
        // Tabs show once the orders are loaded; the pager rebuilds its pages then.
        waitFor(() -> job.findViewById(R.id.ado_tab_layout).getVisibility() == View.VISIBLE && pager.getAdapter().getCount() > index);
        // Lets the pager finish rebuilding its pages. Selecting a tab before that could target a
        // page that is then replaced.
        settle();
        ((TabLayout) job.findViewById(R.id.ado_tab_layout)).getTabAt(index).select();
        // Gives the selected page time to attach its fragment before the lookup below.
        settle();
        waitFor(() -> fragment(job, type) != null);
        return fragment(job, type);
    }

    private static void pickDay(CalendarView.OnDateChangeListener dialog, CalendarView calendar) {
        // The day picked is yesterday. Calendar.add rolls the month and year back when needed, and
        // Calendar.MONTH is zero-based, which is the same convention the CalendarView listener
        // uses.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        dialog.onSelectedDayChange(calendar, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
    }

    /** Ticks item i of the order shown in screen, then opens the confirm-received dialog. */
    private static PurchaseOrderConfirmationDialog confirmDialog(View screen, int i) {
        // Ticks item i on a freshly bound row of the order's list, then taps the received button.
        // The tests expect that button to be enabled only while a receivable item is ticked.
        row(screen.findViewById(R.id.fpo_recycler_view), i).findViewById(R.id.ipot_checked_btn).performClick();
        screen.findViewById(R.id.fpo_received_action_button).performClick();
        // The cast throws ClassCastException if the latest dialog is of another type, for example
        // if the tap opened nothing new.
        return (PurchaseOrderConfirmationDialog) ShadowDialog.getLatestDialog();
    }

    private static void pickOutcome(PurchaseOrderConfirmationDialog dialog, int position) {
        ((Spinner) dialog.findViewById(R.id.dpoc_spinner_decision)).setSelection(position);
        // The selection listener is invoked through the main looper, so the looper has to run
        // before the dialog's button state reflects the choice.
        settle();
    }

    private static View lastChild(Activity activity) {
        // The content view's first child is the inflated layout root. The tests tap its last child
        // as the screen's bottom control, such as the add row on the parts list and the button on
        // the update screen.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return root.getChildAt(root.getChildCount() - 1);
    }

    private static long count(String method, String path) {
        // Matches the method exactly and the path as a substring, so "dispatches/SUP-1002" also
        // matches longer paths that contain it.
        return BackendStandIn.requests().stream().filter(r -> r.method.equals(method) && r.path.contains(path)).count();
    }

    // ---- J51-J54 ----

    @Test
    public void homeRowsFlagPendingPurchaseOrders() throws Exception {
        // The item to return moves to a second order of the job: both flags still show.
        synchronized (BackendStandIn.state()) {
            // deepCopy gives the second order its own items array, so replacing that array below
            // leaves the first order alone.
            JsonObject first = BackendStandIn.state().getAsJsonArray("purchaseOrders").get(0).getAsJsonObject(), second = first.deepCopy();
            second.addProperty("id", 8002);
            JsonArray items = new JsonArray();
            // JsonArray.remove(2) takes the third item out of the first order and returns it, so
            // that item now belongs only to the second order.
            items.add(first.getAsJsonArray("items").remove(2));
            second.add("items", items);
            BackendStandIn.state().getAsJsonArray("purchaseOrders").add(second);
        }
        logIn(EMAIL, PASSWORD);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.fh_recycler_view);
        View[] flagged = new View[1];
        // The warning is filled in after the purchase orders load, which can happen after the row
        // first appears, so the condition waits for both the row and the visible flag.
        waitFor(() -> (flagged[0] = row(list, R.id.id_confirmation_number, "SUP-1007")) != null
                && flagged[0].findViewById(R.id.id_po_warning).getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.dispatch_purchase_order_warning_both),
                ((TextView) flagged[0].findViewById(R.id.id_po_warning)).getText().toString());
        // SUP-1002 has no pending order items, so its warning stays gone.
        assertEquals(View.GONE, row(list, R.id.id_confirmation_number, "SUP-1002").findViewById(R.id.id_po_warning).getVisibility());
    }

    @Test
    public void purchaseOrderTabShowsOrderAndDownloadsLabel() throws Exception {
        logIn(EMAIL, PASSWORD);
        // The purchase orders are on page index 2 of the job overview.
        View po = tab(openJob("SUP-1007"), 2, PurchaseOrderFragment.class).requireView();
        assertEquals(View.VISIBLE, po.findViewById(R.id.fpo_warning_banner).getVisibility());
        assertEquals(View.VISIBLE, po.findViewById(R.id.fpo_rebuild_shipping_banner).getVisibility());
        // Nothing is ticked yet, so the received button starts disabled.
        assertFalse(po.findViewById(R.id.fpo_received_action_button).isEnabled());
        assertEquals("P#-PO-8001 / Marcone Supply", ((TextView) po.findViewById(R.id.fpo_purchase_order_number)).getText().toString());
        RecyclerView items = po.findViewById(R.id.fpo_recycler_view);
        assertEquals(4, items.getAdapter().getItemCount());
        // Binding each of the four rows makes a crash in any row's binding fail the test.
        for (int i = 0; i < 4; i++) row(items, i); // every row lays out
        // Item 3 is shown, but its check button is disabled, so it cannot be ticked.
        assertFalse(row(items, 3).findViewById(R.id.ipot_checked_btn).isEnabled());
        row(items, 1).findViewById(R.id.ipot_shipping_label_download).performClick();
        // The download tap enqueues a request with the shadow DownloadManager; index 0 is the
        // first request recorded.
        DownloadManager.Request label = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("https://labels.example/9102.pdf", shadowOf(label).getUri().toString());
        assertEquals("label-9102.pdf", shadowOf(label).getTitle().toString());
    }

    @Test
    public void severalOrdersOpenOneInItsOwnScreen() throws Exception {
        synchronized (BackendStandIn.state()) {
            // The second order copies the first order's fields but gets its own order number and
            // id, plus a single item with new ids that point back to it, so the tab lists two
            // separate orders.
            JsonObject second = BackendStandIn.state().getAsJsonArray("purchaseOrders").get(0).getAsJsonObject().deepCopy();
            second.addProperty("id", 8002);
            second.addProperty("purchaseOrderNumber", "PO-8002");
            JsonArray items = new JsonArray();
            JsonObject item = second.getAsJsonArray("items").get(0).getAsJsonObject();
            item.addProperty("id", 8201);
            item.addProperty("purchaseOrderId", 8002);
            items.add(item);
            second.add("items", items);
            BackendStandIn.state().getAsJsonArray("purchaseOrders").add(second);
        }
        logIn(EMAIL, PASSWORD);
        DispatchOverviewActivity job = openJob("SUP-1007");
        View po = tab(job, 2, PurchaseOrderFragment.class).requireView();
        ViewGroup rows = po.findViewById(R.id.fpo_multiple_orders_container);
        assertEquals(2, rows.getChildCount());
        // The first order's row shows the status meaning some of its items still need to be
        // confirmed or returned.
        assertEquals(job.getString(R.string.fpo_have_items_for_confirm_return),
                ((TextView) rows.getChildAt(0).findViewById(R.id.ipo_order_status)).getText().toString());
        rows.getChildAt(1).performClick();
        Intent open = nextStarted(job);
        // The row tap starts an intent from the job; launching it gives the stand-alone order
        // screen.
        PurchaseOrderActivity order = launch(open);
        assertEquals("P#-PO-8002 / Marcone Supply", ((TextView) order.findViewById(R.id.vh_title)).getText().toString());
        RecyclerView items = order.findViewById(R.id.fpo_recycler_view);
        assertEquals(1, items.getAdapter().getItemCount());
        // The order screen has no fragment view of its own here, so its window decor view serves
        // as the root for the helper's view lookups.
        PurchaseOrderConfirmationDialog dialog = confirmDialog(order.getWindow().getDecorView(), 0);
        pickDay(dialog, dialog.findViewById(R.id.dpoc_calendar));
        pickOutcome(dialog, 1);
        dialog.findViewById(R.id.dpoc_action_button).performClick();
        waitFor(order::isFinishing);
        // A confirmed order finishes the screen with result code 100, which the job screen is then
        // given.
        assertEquals(100, shadowOf(order).getResultCode());
        // po(1, 0) is the single item of the added order, now confirmed in the backend.
        assertEquals("servicer_confirmed", po(1, 0).get("status").getAsString());
        // This is the fetch count before the result is delivered; the job should fetch the orders
        // again once it receives result 100.
        long fetches = count("GET", "/procurement/purchase_order");
        shadowOf(job).receiveResult(open, 100, null);
        waitFor(() -> count("GET", "/procurement/purchase_order") > fetches);
    }

    @Test
    public void longerSubscriberEtaIsShown() throws Exception {
        synchronized (BackendStandIn.state()) {
            po(0, 3).getAsJsonObject("logistic").addProperty("subscriberETA", "7-10_days");
        }
        logIn(EMAIL, PASSWORD);
        View po = tab(openJob("SUP-1007"), 2, PurchaseOrderFragment.class).requireView();
        View item = row(po.findViewById(R.id.fpo_recycler_view), 3);
        assertEquals(View.VISIBLE, item.findViewById(R.id.ipot_sub_eta_container).getVisibility());
        assertEquals("7–10 days", ((TextView) item.findViewById(R.id.ipot_item_sub_eta)).getText().toString());
    }

    @Test
    public void confirmReceiptOfItems() throws Exception {
        logIn(EMAIL, PASSWORD);
        DispatchOverviewActivity job = openJob("SUP-1007");
        View po = tab(job, 2, PurchaseOrderFragment.class).requireView();
        PurchaseOrderConfirmationDialog dialog = confirmDialog(po, 0);
        // The received button's label shows the number of ticked items, which is 1 here.
        assertEquals(job.getString(R.string.confirm_received_placeholder, 1),
                ((TextView) po.findViewById(R.id.fpo_received_action_button)).getText().toString());
        View confirm = dialog.findViewById(R.id.dpoc_action_button);
        assertFalse(confirm.isEnabled());
        pickDay(dialog, dialog.findViewById(R.id.dpoc_calendar));
        // A date alone is not enough; the confirm button also needs an outcome to be picked.
        assertFalse(confirm.isEnabled());
        pickOutcome(dialog, 3);
        assertTrue(confirm.isEnabled());
        ((EditText) dialog.findViewById(R.id.dpoc_note)).setText("Box was crushed");
        confirm.performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(job.getString(R.string.fpo_items_confirmed), ShadowToast.getTextOfLatestToast());
        JsonObject logistic = po(0, 0).getAsJsonObject("logistic");
        assertEquals("servicer_confirmed", po(0, 0).get("status").getAsString());
        assertEquals("damaged", logistic.get("deliveryOutcome").getAsString());
        assertEquals("Box was crushed", logistic.get("deliveryOutcomeAdditionalComment").getAsString());
        // Two GETs are the first load of the tab plus the refresh after the confirmation.
        waitFor(() -> count("GET", "/procurement/purchase_order") == 2);
    }

    @Test
    public void failedConfirmationLetsTheUserTryAgain() throws Exception {
        logIn(EMAIL, PASSWORD);
        View po = tab(openJob("SUP-1007"), 2, PurchaseOrderFragment.class).requireView();
        PurchaseOrderConfirmationDialog dialog = confirmDialog(po, 0);
        pickDay(dialog, dialog.findViewById(R.id.dpoc_calendar));
        pickOutcome(dialog, 1);
        // The item's status is changed in the backend while the dialog is open, so the confirm
        // request for it is expected to fail.
        synchronized (BackendStandIn.state()) {
            po(0, 0).addProperty("status", "servicer_confirmed");
        }
        dialog.findViewById(R.id.dpoc_action_button).performClick();
        // The condition needs both the single POST and a toast, so the checks below run only after
        // the response has been handled.
        waitFor(() -> count("POST", "/items/confirm") == 1 && ShadowToast.getTextOfLatestToast() != null);
        settle();
        // After the failure the dialog must be usable again: still open, its button back to the
        // confirm label and clickable, its close control visible, and cancelable.
        assertTrue(dialog.isShowing());
        assertEquals(dialog.getContext().getString(R.string.confirm),
                ((TextView) dialog.findViewById(R.id.dpoc_action_button)).getText().toString());
        assertTrue(dialog.findViewById(R.id.dpoc_action_button).isClickable());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dpoc_close).getVisibility());
        assertTrue(shadowOf(dialog).isCancelable());
    }

    @Test
    public void confirmShippingForRebuild() throws Exception {
        logIn(EMAIL, PASSWORD);
        DispatchOverviewActivity job = openJob("SUP-1007");
        View po = tab(job, 2, PurchaseOrderFragment.class).requireView();
        // Item 1 is the rebuild item. Ticking it does not enable the received button; the shipping
        // button handles it instead.
        row(po.findViewById(R.id.fpo_recycler_view), 1).findViewById(R.id.ipot_checked_btn).performClick();
        assertFalse(po.findViewById(R.id.fpo_received_action_button).isEnabled());
        po.findViewById(R.id.fpo_shipping_action_button).performClick();
        ShipForRebuildConfirmationDialog dialog = (ShipForRebuildConfirmationDialog) ShadowDialog.getLatestDialog();
        View confirm = dialog.findViewById(R.id.dsrc_action_button);
        // Shipping cannot be confirmed until a date is picked; the note is optional.
        assertFalse(confirm.isEnabled());
        pickDay(dialog, dialog.findViewById(R.id.dsrc_calendar));
        ((EditText) dialog.findViewById(R.id.dsrc_note)).setText("Sent by ground");
        confirm.performClick();
        waitFor(() -> !dialog.isShowing());
        // Success replaces the dialog with a follow-up dialog, whose title is checked here.
        assertEquals(job.getString(R.string.confirmed_shipping_dialog_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dsp_title)).getText().toString());
        assertEquals("returned", po(0, 1).get("status").getAsString());
        // The note is stored under _shippingComment in the item's logistic object.
        assertEquals("Sent by ground", po(0, 1).getAsJsonObject("logistic").get("_shippingComment").getAsString());
    }

    @Test
    public void bannersAndButtonsLeaveOnceTheirItemsMoveOn() throws Exception {
        logIn(EMAIL, PASSWORD);
        DispatchOverviewActivity job = openJob("SUP-1007");
        View po = tab(job, 2, PurchaseOrderFragment.class).requireView();
        assertEquals(View.VISIBLE, po.findViewById(R.id.fpo_warning_banner).getVisibility());
        // Received, shipped for rebuild and returned meanwhile; the orders are fetched again.
        synchronized (BackendStandIn.state()) {
            po(0, 0).addProperty("status", "servicer_confirmed");
            po(0, 1).addProperty("status", "returned");
            po(0, 2).addProperty("status", "returned");
        }
        // Calling the activity's fetch directly makes it reload the orders, standing in for a
        // refresh.
        job.fetchPurchaseOrders();
        // Once no item is pending, the warning banner, the rebuild banner and both action buttons
        // are all expected to be gone.
        waitFor(() -> po.findViewById(R.id.fpo_warning_banner).getVisibility() == View.GONE);
        assertEquals(View.GONE, po.findViewById(R.id.fpo_rebuild_shipping_banner).getVisibility());
        assertEquals(View.GONE, po.findViewById(R.id.fpo_shipping_action_button).getVisibility());
        assertEquals(View.GONE, po.findViewById(R.id.fpo_received_action_button).getVisibility());
    }

    /** J54: a refused shipping confirmation leaves the dialog ready for another try or a close. */
    @Test
    public void failedShippingLetsTheUserTryAgain() throws Exception {
        logIn(EMAIL, PASSWORD);
        View po = tab(openJob("SUP-1007"), 2, PurchaseOrderFragment.class).requireView();
        row(po.findViewById(R.id.fpo_recycler_view), 1).findViewById(R.id.ipot_checked_btn).performClick();
        po.findViewById(R.id.fpo_shipping_action_button).performClick();
        ShipForRebuildConfirmationDialog dialog = (ShipForRebuildConfirmationDialog) ShadowDialog.getLatestDialog();
        pickDay(dialog, dialog.findViewById(R.id.dsrc_calendar));
        synchronized (BackendStandIn.state()) {
            // Marking the rebuild item as already returned in the backend makes the shipping
            // request expected to fail.
            po(0, 1).addProperty("status", "returned");
        }
        dialog.findViewById(R.id.dsrc_action_button).performClick();
        waitFor(() -> count("POST", "/items/shipping") == 1 && ShadowToast.getTextOfLatestToast() != null);
        settle();
        assertTrue(dialog.isShowing());
        assertEquals(dialog.getContext().getString(R.string.confirm),
                ((TextView) dialog.findViewById(R.id.dsrc_action_button)).getText().toString());
        assertTrue(dialog.findViewById(R.id.dsrc_action_button).isClickable());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dsrc_close).getVisibility());
        assertTrue(shadowOf(dialog).isCancelable());
    }

    // ---- J55-J56 ----

    @Test
    public void legacySubmitAsksImmediateRepairAndLocation() throws Exception {
        logIn(EMAIL, PASSWORD);
        // SUP-1008 uses the legacy estimate, shown on page index 1.
        DispatchOverviewActivity job = openJob("SUP-1008");
        View v = tab(job, 1, DispatchEstimateFragment.class).requireView();
        // The submitted container appears once the existing estimate has loaded; only after that
        // can the estimate be adjusted.
        waitFor(() -> v.findViewById(R.id.fde_submitted_container).getVisibility() == View.VISIBLE);
        v.findViewById(R.id.fse_adjust_estimate).performClick();
        v.findViewById(R.id.fde_can_solve_no).performClick();
        ((EditText) v.findViewById(R.id.fde_can_solve_edit_text)).setText("Needs a new motor board");
        v.findViewById(R.id.fde_submit_estimate).performClick();
        // The tap confirms the submission in the dialog, which starts SubmitEstimateService rather
        // than sending the request itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.dsp_action_button).performClick();
        Intent submit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SubmitEstimateService.class.getName(), submit.getComponent().getClassName());
        // Robolectric only records started services, so the test builds the service from the
        // recorded intent and delivers one start command by hand.
        Robolectric.buildService(SubmitEstimateService.class, submit).create().startCommand(0, 1);
        // The immediate-repair question appears once the service has done its work.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ImmediateRepairDialog);
        ImmediateRepairDialog repair = (ImmediateRepairDialog) ShadowDialog.getLatestDialog();
        // The action button stays disabled until yes or no is chosen.
        assertFalse(repair.findViewById(R.id.dsp_action_button).isEnabled());
        repair.findViewById(R.id.lyn_no_button).performClick();
        repair.findViewById(R.id.dsp_action_button).performClick();
        OnLocationDialog location = (OnLocationDialog) ShadowDialog.getLatestDialog();
        location.findViewById(R.id.lyn_yes_button).performClick();
        location.findViewById(R.id.dsp_action_button).performClick();
        // Answering no to immediate repair and yes to being on location ends with the dialog that
        // asks the user to call.
        assertEquals(job.getString(R.string.please_call_super),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dsp_title)).getText().toString());
        // Both answers must reach the backend: an on-location POST and an immediate-fix PATCH for
        // SUP-1008.
        waitFor(() -> count("POST", "on_location/dispatch/SUP-1008") == 1 && count("PATCH", "SUP-1008/estimate/immediate_fix") == 1);
        assertEquals("waiting", stored("estimates", "_cn", "SUP-1008").get("status").getAsString());
        assertFalse(stored("estimates", "_cn", "SUP-1008").get("_immediateFix").getAsBoolean());
        assertTrue(stored("dispatches", "confirmationNumber", "SUP-1008").get("_onLocation").getAsBoolean());
    }

    @Test
    public void legacyPartsAreAddedAndDeleted() throws Exception {
        logIn(EMAIL, PASSWORD);
        DispatchOverviewActivity job = openJob("SUP-1008");
        View v = tab(job, 1, DispatchEstimateFragment.class).requireView();
        // The label shows one part once the estimate has loaded.
        waitFor(() -> "Parts (1)".equals(((TextView) v.findViewById(R.id.fde_parts_label)).getText().toString()));
        v.findViewById(R.id.fde_parts_container).performClick();
        Intent partsIntent = nextStarted(job);
        PartsActivity parts = launch(partsIntent);
        lastChild(parts).performClick();
        Intent partIntent = nextStarted(parts);
        PartActivity part = launch(partIntent);
        // Adding with the part id empty shows a toast asking for it and keeps the screen open.
        part.findViewById(R.id.apart_add_button).performClick();
        assertEquals(part.getString(R.string.part_id_model), ShadowToast.getTextOfLatestToast());
        assertFalse(part.isFinishing());
        ((EditText) part.findViewById(R.id.apart_part_id_model_edit_text)).setText("W11035780");
        // The plus control raises the quantity of the part being added.
        part.findViewById(R.id.apart_counter_plus).performClick();
        ((EditText) part.findViewById(R.id.apart_price_edit_text)).setText("12.50");
        ((EditText) part.findViewById(R.id.apart_description_edit_text)).setText("Door latch");
        part.findViewById(R.id.apart_add_button).performClick();
        assertTrue(part.isFinishing());
        // Robolectric does not return results between activities by itself, so the part screen's
        // result is handed to the parts list by hand.
        shadowOf(parts).receiveResult(partIntent, shadowOf(part).getResultCode(), shadowOf(part).getResultIntent());
        RecyclerView list = parts.findViewById(R.id.ap_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        // Deleting the pre-existing part leaves only the newly added one.
        row(list, R.id.ip_part_id_model, "W10730972").findViewById(R.id.ip_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the positive button's deletion updates the list before the count
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        parts.onBackPressed();
        // Back sends the edited list to the job screen as its result, again passed on by hand.
        shadowOf(job).receiveResult(partsIntent, shadowOf(parts).getResultCode(), shadowOf(parts).getResultIntent());
        assertEquals("Parts (1)", ((TextView) v.findViewById(R.id.fde_parts_label)).getText().toString());
        // The only part left is priced 12.50, so a total of $25.00 means its quantity is 2 after
        // the single plus tap.
        assertEquals("$25.00", ((TextView) v.findViewById(R.id.fde_parts_value)).getText().toString());
    }

    // ---- J57 ----

    /** A push as FCM delivers it, then the work the service enqueued, run by the service its job names. */
    private static void push(Map<String, String> data) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperFirebaseMessagingService.class);
        // Each data entry becomes a string extra on the intent, which is how the messaging service
        // reads the push payload in this test.
        data.forEach(intent::putExtra);
        // Clearing first means that after the service runs, the list holds only the work this push
        // enqueued.
        KeepWork.WORK.clear();
        Robolectric.buildService(SuperFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // The loop iterates over a copy, so work enqueued while handling work does not change the
        // list being iterated.
        for (Object[] w : new ArrayList<>(KeepWork.WORK)) {
            // The JobInfo's component names the service class that should handle the work.
            Class<?> type = Class.forName(((JobInfo) w[0]).getService().getClassName());
            Object service = Robolectric.buildService(type.asSubclass(android.app.Service.class)).create().get();
            // getDeclaredMethod only finds a method declared on that class itself; setAccessible
            // is needed because onHandleWork is protected.
            Method work = type.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            work.invoke(service, ((JobWorkItem) w[1]).getIntent());
        }
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void dispatchPushOpensTheJob() throws Exception {
        logIn(EMAIL, PASSWORD);
        push(Map.of("confirmationNumber", "SUP-1004", "message", "The estimate is due."));
        push(Map.of("confirmationNumber", "SUP-1002", "title", "Appointment moved", "message", "The customer moved the visit."));
        // Each notification's tap opens its own job.
        Intent earlier = shadowOf(shadowOf(notifications()).getNotification("SUP-1004", 101).contentIntent).getSavedIntent();
        assertEquals("SUP-1004", ((Dispatch) earlier.getSerializableExtra("dispatch")).getConfirmationNumber());
        Notification n = shadowOf(notifications()).getNotification("SUP-1002", 101);
        assertEquals("dispatch_channel_id", n.getChannelId());
        assertEquals("Appointment moved", n.extras.getString(Notification.EXTRA_TITLE));
        // Launching the notification's saved intent is how the test simulates tapping it.
        DispatchOverviewActivity job = launch(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("#SUP-1002", ((TextView) job.findViewById(R.id.vh_label)).getText().toString());
        // Opening the job cancels that job's notification.
        assertNull(shadowOf(notifications()).getNotification("SUP-1002", 101));
    }

    @Test
    public void pushesByKindAndSession() throws Exception {
        push(Map.of("confirmationNumber", "SUP-1002", "message", "Ignored while logged out."));
        // While logged out the push enqueues no work, so nothing is shown.
        assertTrue(KeepWork.WORK.isEmpty());
        logIn(EMAIL, PASSWORD);

        String longText = "The customer asked to be called before the visit to set a time that works for both.";
        push(Map.of("confirmationNumber", "SUP-1001", "message", longText));
        Notification needsTime = shadowOf(notifications()).getNotification("SUP-1001", 101);
        // With no title in the data, the title falls back to "Super", and the full message goes
        // into the big text.
        assertEquals("Super", needsTime.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(longText, needsTime.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // SUP-1001 belongs to a job request waiting for a time, so its tap opens the job request
        // overview.
        assertEquals(JobRequestOverviewActivity.class.getName(), shadowOf(needsTime.contentIntent).getSavedIntent().getComponent().getClassName());

        push(Map.of("confirmationNumber", "SUP-2001", "message", "A new job request."));
        push(Map.of("confirmationNumber", "SUP-2002", "message", "Another job request."));
        // Job request notifications are tagged with the request id rather than the confirmation
        // number, and use id 100.
        Notification request = shadowOf(notifications()).getNotification("7001", 100);
        assertEquals("job_request_channel_id", request.getChannelId());
        Intent tap = shadowOf(request.contentIntent).getSavedIntent();
        assertEquals(7001, ((JobRequest) tap.getSerializableExtra("job_request")).getId());

        int before = BackendStandIn.requests().size();
        push(Map.of("confirmationNumber", "SUP-9999", "message", "Plan prices change next month."));
        Notification info = shadowOf(notifications()).getAllNotifications().stream()
                .filter(x -> "info_channel_id".equals(x.getChannelId())).findFirst().get();
        // A confirmation number that matches no job gives an info notification with no tap action.
        assertNull(info.contentIntent);
        List<String> asked = new ArrayList<>();
        // Digits in the paths are replaced with # so the check does not depend on ids. The
        // assertion pins the exact order of lookups this push made: active dispatches, then job
        // requests, then completed dispatches.
        BackendStandIn.requests().subList(before, BackendStandIn.requests().size()).forEach(r -> asked.add(r.path.replaceAll("\\d+", "#")));
        assertEquals(List.of("/api/web/technicians/#/dispatches", "/api/web/technician/servicer_job_requests",
                "/api/web/technicians/#/dispatches?completed=true"), asked);
    }

    // ---- J58 ----

    private static SplashScreenActivity openLink(String url) {
        // The link is made explicit to the splash screen, as if the system had routed it there
        // from its intent filter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        return Robolectric.buildActivity(SplashScreenActivity.class, link).setup().get();
    }

    /** The link reaches home, which after its delay opens what the link names. */
    private static Intent homeOpens(Activity splash) {
        // The splash screen hands the link on to home. Launching that intent and letting home's
        // delay pass leaves home's own start of the target screen.
        HomeActivity home = launch(nextStarted(splash));
        settle();
        return nextStarted(home);
    }

    @Test
    public void dispatchLinkOpensTheJob() throws Exception {
        logIn(EMAIL, PASSWORD);
        Intent job = homeOpens(openLink("https://www.service.example/servicer-admin/dispatches/SUP-1002"));
        assertEquals(DispatchOverviewActivity.class.getName(), job.getComponent().getClassName());
        assertEquals("SUP-1002", ((Dispatch) job.getSerializableExtra("dispatch")).getConfirmationNumber());
        // The default passed to getBooleanExtra is true, so the check fails unless the extra is
        // present and false.
        assertFalse(job.getBooleanExtra("open_estimate", true));
    }

    @Test
    public void dispatchLinkAnsweredAfterHomeClosedOpensNothing() throws Exception {
        logIn(EMAIL, PASSWORD);
        Intent link = nextStarted(openLink("https://www.service.example/servicer-admin/dispatches/SUP-1002"));
        // Home is built with the link intent the splash screen started, so it handles the link
        // itself.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, link).setup();
        RecyclerView list = home.get().findViewById(R.id.fh_recycler_view);
        waitFor(() -> row(list, R.id.id_confirmation_number, "SUP-1002") != null);
        // The job's answer is held back until the user has left home.
        synchronized (BackendStandIn.state()) {
            // Inside the lock, home's delay passes and its dispatch request is sent while the
            // backend answer is held back.
            settle();
            waitFor(() -> count("GET", "dispatches/SUP-1002") > 0);
            // Home is destroyed while the answer for SUP-1002 is still pending.
            home.pause().stop().destroy();
        }
        // A response code above 0 shows that the held request has been answered now that the lock
        // is free.
        waitFor(() -> BackendStandIn.requests().stream().anyMatch(r -> r.path.contains("dispatches/SUP-1002") && r.code > 0));
        settle();
        // The answer arrived after home was destroyed, so no screen must open.
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    @Test
    public void linksRouteByPathAndSession() throws Exception {
        // While logged out, a login path link goes to the login screen.
        Intent login = nextStarted(openLink("https://www.service.example/login/reset"));
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        logIn(EMAIL, PASSWORD);
        Intent home = nextStarted(openLink("https://www.service.example/login"));
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // A plain login link opens home with the "none" link action, so home opens nothing
        // further.
        assertEquals("app_link_action_none", home.getStringExtra("app_link_action"));

        Intent estimate = homeOpens(openLink("https://www.service.example/servicer-admin/redirect?confNumber=SUP-1004&action=estimate_creation"));
        assertEquals(DispatchOverviewActivity.class.getName(), estimate.getComponent().getClassName());
        // The default here is false, so only an explicit true extra passes; estimate_creation asks
        // the job to open on its estimate.
        assertTrue(estimate.getBooleanExtra("open_estimate", false));

        Intent time = homeOpens(openLink("https://www.service.example/servicer-job/redirect?confirmationNumber=SUP-1001&action=set_appointment_time"));
        assertEquals(JobRequestOverviewActivity.class.getName(), time.getComponent().getClassName());

        Intent request = homeOpens(openLink("https://www.service.example/servicer-job/servicer-job-request/?job-request=7002"));
        assertEquals(7002, ((JobRequest) request.getSerializableExtra("job_request")).getId());

        // A browser activity with an https VIEW filter is registered, so that a link the app does
        // not handle can be passed on to it.
        ComponentName chrome = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chrome);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chrome, web);
        SplashScreenActivity other = openLink("https://www.service.example/help/warranty");
        Intent browser = nextStarted(other);
        assertEquals("com.android.chrome", browser.getPackage());
        assertEquals("https://www.service.example/help/warranty", browser.getDataString());
        // After passing the link on, the splash screen finishes.
        assertTrue(other.isFinishing());
    }

    @Test
    public void shortLinksAreFollowed() throws Exception {
        // The short-link host is read from the manifest meta-data and routed to loopback through
        // ShortenerDns.
        ShortenerDns.host = RuntimeEnvironment.getApplication().getPackageManager()
                .getApplicationInfo(RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_META_DATA)
                .metaData.getString("SHORTENER_HOST_NAME");
        // The port returned is where the short-link server listens for this host name.
        int port = BackendStandIn.startShortener(ShortenerDns.host);
        logIn(EMAIL, PASSWORD);
        // The short code resolves to a link for dispatch SUP-1002, which home opens.
        Intent job = homeOpens(openLink("http://" + ShortenerDns.host + ":" + port + "/k7Qm2"));
        assertEquals("SUP-1002", ((Dispatch) job.getSerializableExtra("dispatch")).getConfirmationNumber());

        SplashScreenActivity unknown = openLink("http://" + ShortenerDns.host + ":" + port + "/nope");
        // An unknown short code makes the splash screen finish with the deep-link error toast.
        waitFor(unknown::isFinishing);
        assertEquals(unknown.getString(R.string.error_deep_link), ShadowToast.getTextOfLatestToast());
    }

    // ---- J59 ----

    @Test
    public void oldVersionMustUpdate() throws Exception {
        synchronized (BackendStandIn.state()) {
            // The backend's settings now require client version 3.0.0, and the test expects login
            // to route to the update screen.
            BackendStandIn.state().getAsJsonObject("settings").addProperty("minClientVersion", "3.0.0");
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.al_et_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.al_et_password)).setText(PASSWORD);
        login.findViewById(R.id.al_btn_login).performClick();
        Intent[] next = new Intent[1];
        // The update screen is started through the application, so its shadow is polled until an
        // activity start is recorded.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ForceUpdateActivity.class.getName(), next[0].getComponent().getClassName());
        // The clear-task flag removes earlier screens, so the user cannot go back past the update
        // screen.
        assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        ForceUpdateActivity update = launch(next[0]);
        lastChild(update).performClick();
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The update button opens the store page for the app's package through a market URI.
        assertEquals("market://details?id=com.lorrenix.proapp", store.getDataString());
    }
}
