/*
 * Robolectric tests that drive the app's estimate and job-completion screens against
 * BackendStandIn, which records every request and holds the server-side JSON state. Each test
 * seeds or edits that state through stored or media, opens a job's overview through overview,
 * steps through screens by clicking views and answering dialogs and pickers, then checks both what
 * is on screen and what count and last find among the recorded requests. Every activity built by
 * open is kept in opened and torn down after the test. until advances the main looper in 100 ms
 * slices between checks, so most actions are followed by an until call that lets posted work,
 * network callbacks and dialogs settle before the next assertion.
 */
package com.lorrenix.proapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrenix.proapp.activities.DispatchOverviewActivity;
import com.lorrenix.proapp.activities.EstimateActivity;
import com.lorrenix.proapp.activities.HomeActivity;
import com.lorrenix.proapp.activities.PartActivity;
import com.lorrenix.proapp.activities.PartsActivity;
import com.lorrenix.proapp.adapters.DispatchesAdapter;
import com.lorrenix.proapp.adapters.EstimateImagesAdapter;
import com.lorrenix.proapp.backend.BackendStandIn;
import com.lorrenix.proapp.customviews.EditTextQuestionView;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.EstimateQuestion;
import com.lorrenix.proapp.fragments.dispatchoverview.DispatchEstimateFragment;
import com.lorrenix.proapp.fragments.dispatchoverview.FormBasedEstimateFragment;
import com.lorrenix.proapp.fragments.dispatchoverview.ImagesFragmentDE;
import com.lorrenix.proapp.fragments.dispatchoverview.VoiceNotesFragmentDE;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.services.SubmitEstimateService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** J46-J50: adjust, estimate details, extra photos, the legacy estimate and completing the job. */
public class EstimateJobsTest extends AppTest {

    // ---- helpers ----

    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Screens are closed after each test, so none of them reacts to a later test's broadcasts. */
    @After
    public void closeScreens() {
        // Each controller is taken through pause, stop and destroy in turn; a RuntimeException
        // from one is swallowed so the remaining controllers are still closed.
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
    }

    /**
     * Builds the activity class named by the intent's component, so the intent must be explicit
     * (as the ones nextStarted returns are); a null component throws before anything is built.
     * setup() runs create, start and resume before the instance is returned.
     */
    private <T extends Activity> T open(Intent intent) {
        try {
            // The class comes from a runtime name, so the cast cannot be checked; T is inferred
            // from the caller's assignment, and a mismatched target type only fails at the caller
            // with a ClassCastException.
            @SuppressWarnings("unchecked")
            ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            // Registered so closeScreens destroys it after the test.
            opened.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hands waitFor a condition that first idles the main looper for 100 ms of virtual time, so
     * posted runnables, delayed callbacks and results delivered to the main thread run between
     * checks. until(() -> true) therefore just drains one slice after a click.
     */
    private static void until(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The job overview (J24) as the list opens it. */
    private DispatchOverviewActivity overview(String cn) throws Exception {
        // The dispatch is requested after logging in, through the same web service the app uses.
        logIn(EMAIL, PASSWORD);
        Dispatch d = ServiceBuilder.getDispatchWS().getDispatch(cn).execute().body();
        // The fetched Dispatch is passed as the "dispatch" extra, the way the job list opens the
        // overview.
        DispatchOverviewActivity a = open(new Intent(RuntimeEnvironment.getApplication(), DispatchOverviewActivity.class).putExtra("dispatch", d));
        // Either condition is enough: the screen already holds an estimate, or it has at least
        // sent the GET for it, so the helper also returns for jobs whose estimate request yields
        // no Estimate object.
        until(() -> a.getEstimate() != null || count("GET", "/dispatch/" + cn + "/estimate") > 0);
        return a;
    }

    /** The overview's Estimate tab, once it has its estimate (and questions). */
    private static View estimateTab(DispatchOverviewActivity a) {
        // Both the questions request and the action button must be present before the fragment's
        // view is useful; checking only one can leave the tab half filled.
        a.openEstimateTab();
        until(() -> count("GET", "dispatch_estimate_questions") > 0 && a.findViewById(R.id.ffbe_action_button) != null);
        // fragment returns null when no FormBasedEstimateFragment is attached, and requireView
        // throws if it has no view yet.
        return fragment(a, FormBasedEstimateFragment.class).requireView();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(DispatchOverviewActivity a, Class<T> type) {
        // Only the activity's top-level fragments are searched, not child fragments; the first
        // instance of the type wins and null means none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return (T) f;
        return null;
    }

    /**
     * Throws if the id is not under root (NullPointerException) or the view is not a TextView
     * (ClassCastException).
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String string(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /**
     * Robolectric's latest dialog may already be dismissed, so callers that need one on screen
     * also check isShowing, as recordVoiceNote does.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Searches the whole decor view of the latest dialog, so ids from its custom layout are found.
     */
    private static String dialogText(int id) {
        return text(dialog().getWindow().getDecorView(), id);
    }

    /**
     * Clicks a view inside the latest dialog, then drains one looper slice so whatever the click
     * posted runs before the next check.
     */
    private static void tap(int id) {
        dialog().findViewById(id).performClick();
        until(() -> true);
    }

    /**
     * showedToast matches any toast shown so far, not just the latest; refused uses
     * getTextOfLatestToast where only the newest warning must match.
     */
    private static boolean toasted(int res) {
        return ShadowToast.showedToast(string(res));
    }

    /**
     * The method must match exactly while the path only has to contain pathPart, so
     * "/dispatch/SUP-1008/estimate" also counts requests to ".../estimate/3008/parts".
     */
    private static int count(String method, String pathPart) {
        int n = 0;
        for (BackendStandIn.Recorded r : BackendStandIn.requests()) if (r.method.equals(method) && r.path.contains(pathPart)) n++;
        return n;
    }

    /**
     * Returns the first element of the named state array whose key equals value as a string, or
     * null; every element scanned must carry key, or get(key) is null and the call throws. The
     * object returned is the one held in the state, so callers that add properties to it change
     * what the backend later serves.
     */
    private static JsonObject stored(String list, String key, String value) {
        // Iterates under the state object's monitor so the scan does not interleave with other
        // code locking the same object.
        synchronized (BackendStandIn.state()) {
            for (com.google.gson.JsonElement e : BackendStandIn.state().getAsJsonArray(list)) {
                if (value.equals(e.getAsJsonObject().get(key).getAsString())) return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Images the Photo Picker hands back (content URIs with PNG bytes behind them). */
    private static Intent picked(int count) {
        // One 4x4 PNG is encoded once; every registered URI returns a fresh stream over the same
        // bytes, so the app can read each URI more than once.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ClipData clip = null;
        for (int i = 0; i < count; i++) {
            // URIs are numbered from 500, so picked(3) yields .../media/500, 501 and 502, each
            // registered with the shadow content resolver so the app can open it.
            Uri uri = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/" + (500 + i));
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
            // The first URI creates the ClipData and the rest are appended; with count 0 the clip
            // stays null and the result carries no clip data.
            if (clip == null) clip = ClipData.newRawUri(null, uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        // The Photo Picker returns multiple selections as clip data, which is why the URIs go
        // there rather than into the intent's data.
        Intent result = new Intent();
        result.setClipData(clip);
        return result;
    }

    /** Answers the picker the activity opened last. */
    private static void pick(Activity a, Intent result) {
        // Waits for the activity to start something for a result, consumes that started intent and
        // feeds RESULT_OK with the prepared data back to it, as the picker would on return.
        until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, result);
        until(() -> true);
    }

    /** Media players that keep to MediaPlayer's states as a device's do; each memo plays for a second, a memo in broken fails to load. */
    private static void players(String... broken) {
        // EMULATE makes the shadow player treat calls made in a wrong state the way a device's
        // MediaPlayer does, so the screens' state handling is exercised.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Every source reports a 1000 ms duration with no preparation delay, so playback ends one
        // second after start; playVoiceNotes relies on that when it idles for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each broken URL gets an IOException when it is set as a data source, which is how "fails
        // to load" is produced.
        for (String url : broken) ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreadable"));
    }

    /** Plays a note, then another to its end, then taps a broken one twice: icons follow playback and nothing crashes. */
    private static void playVoiceNotes(ImageView first, ImageView second, ImageView broken) {
        // Starting the second note must deselect the first, and after two seconds (longer than the
        // one-second memo) the completion must deselect the second. The broken note is tapped
        // twice so both a first failed load and a retry must leave its icon unselected.
        first.performClick();
        assertTrue(first.isSelected());
        second.performClick();
        assertFalse(first.isSelected());
        assertTrue(second.isSelected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(second.isSelected());
        broken.performClick();
        broken.performClick();
        assertFalse(broken.isSelected());
    }

    /** Gives the estimate of a job n stored photos. */
    private static void media(String cn, int n) {
        // The estimate for cn must exist or e is null; its dispatchMedia is replaced, not
        // extended. media("SUP-1006", 18) stores URLs ending in media/SUP-1006/0.jpeg up to
        // 17.jpeg, each with an empty DispatchMedia object that carries no question id.
        JsonObject e = stored("estimates", "_cn", cn);
        synchronized (BackendStandIn.state()) {
            JsonArray list = new JsonArray();
            for (int i = 0; i < n; i++) {
                JsonObject m = new JsonObject();
                m.addProperty("URL", System.getProperty("proapp.base_url") + "media/" + cn + "/" + i + ".jpeg");
                m.add("DispatchMedia", new JsonObject());
                list.add(m);
            }
            e.add("dispatchMedia", list);
        }
    }

    // ---- J46 ----

    @Test
    public void submittedEstimateIsAdjusted() throws Exception {
        // SUP-1005 starts with a submitted form-based estimate whose id is 3005, as the assertions
        // below show.
        DispatchOverviewActivity a = overview("SUP-1005");
        View tab = estimateTab(a);
        // Waiting for review: the status shows, the costs block does not.
        assertEquals(string(R.string.fse_status_message_submitted), text(tab, R.id.fed_status_message));
        // The cost block stays hidden while the estimate has only been submitted.
        assertEquals(View.GONE, tab.findViewById(R.id.fed_cost_container).getVisibility());
        assertEquals(string(R.string.adjust_estimate), text(tab, R.id.ffbe_action_button));

        // The action button starts EstimateActivity for a result; intent is kept so the wizard's
        // result can be handed back to the overview at the end.
        tab.findViewById(R.id.ffbe_action_button).performClick();
        Intent intent = nextStarted(a);
        // The estimate travels as a Serializable extra; 3005 is the id of SUP-1005's estimate.
        assertEquals(3005, ((Estimate) intent.getSerializableExtra("estimate")).getId());
        EstimateActivity wizard = open(intent);
        // Question rows are built after the wizard loads; row 502 appearing means the list is in
        // place.
        until(() -> question(wizard, 502) != null);
        // The earlier answers are kept; the missing serial number is added.
        assertEquals("WF45R6100AW", ((EditTextQuestionView) question(wizard, 501)).getText());
        ((EditTextQuestionView) question(wizard, 502)).setText("SN-77");
        // click waits for the view to exist before pressing it, which covers the fragment change
        // between wizard steps.
        click(wizard, R.id.feq_next_button);
        // The water valve item is dropped, which brings the total under the washer limit.
        ViewGroup items = wizard.findViewById(R.id.feris_items_container);
        assertEquals(3, items.getChildCount()); // two items and the total row
        assertEquals("Washer · Control board replacement", text(items.getChildAt(0), R.id.iri_name));
        assertEquals("Washer · Water inlet valve replacement", text(items.getChildAt(1), R.id.iri_name));
        // Deleting asks for confirmation in an androidx AlertDialog, hence that cast and its
        // positive button.
        items.getChildAt(1).findViewById(R.id.iri_delete_button).performClick();
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(wizard, R.id.feris_next_button);
        // Skipping the media step opens a dialog whose secondary button continues to the summary
        // step.
        click(wizard, R.id.fem_skip_button);
        tap(R.id.dsp_secondary_button);
        until(() -> wizard.findViewById(R.id.fer_submit_button) != null);
        click(wizard, R.id.fer_submit_button);
        // The submit button opens a confirmation dialog; its action button sends the estimate and
        // the wizard then finishes.
        tap(R.id.dsp_action_button);
        until(wizard::isFinishing);

        // An estimate that already exists is updated with a PUT and never created again with a
        // POST.
        assertEquals(1, count("PUT", "/dispatch/SUP-1005/form_based_estimate"));
        assertEquals(0, count("POST", "/dispatch/SUP-1005/form_based_estimate"));
        JsonObject e = stored("estimates", "_cn", "SUP-1005");
        // After the PUT the stored estimate is accepted and holds the one remaining repair item.
        assertEquals("accepted", e.get("status").getAsString());
        assertEquals(1, e.getAsJsonArray("repairItems").size());
        // The pattern requires the model number to appear in the body before the serial number.
        assertTrue(last("PUT", "/form_based_estimate").matches(".*WF45R6100AW.*SN-77.*"));
        JsonObject sent = JsonParser.parseString(last("PUT", "/form_based_estimate")).getAsJsonObject().getAsJsonArray("repairItems").get(0).getAsJsonObject();
        // 330 is the repairItemId of the control board item, the one that was kept.
        assertEquals(330, sent.get("repairItemId").getAsInt());
        // The wizard's result is delivered to the overview through the original intent, as the
        // framework would; the overview then shows the approval popup checked next.
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
        until(() -> string(R.string.fse_estimate_approved_popup_title).equals(dialogText(R.id.dsp_title)));
    }

    /**
     * Each question row is tagged with its EstimateQuestion; the row whose question id matches is
     * returned, or null before the container exists or when no row matches.
     */
    private static View question(EstimateActivity wizard, int id) {
        ViewGroup list = wizard.findViewById(R.id.feq_questions_container);
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof EstimateQuestion && ((EstimateQuestion) tag).getId() == id) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Waiting for the view first lets a click target a view that only appears after an earlier
     * click's navigation.
     */
    private static void click(Activity a, int id) {
        until(() -> a.findViewById(id) != null);
        a.findViewById(id).performClick();
        until(() -> true);
    }

    @Test
    public void chargedEstimateLocksRepairItems() throws Exception {
        // A totalCharge with paidOutOfPocketCharge true is stored before the overview loads, so
        // the wizard receives an estimate that has already been charged.
        JsonObject charge = new JsonObject();
        charge.addProperty("paidOutOfPocketCharge", true);
        stored("estimates", "_cn", "SUP-1005").add("totalCharge", charge);
        DispatchOverviewActivity a = overview("SUP-1005");
        estimateTab(a).findViewById(R.id.ffbe_action_button).performClick();
        EstimateActivity wizard = open(nextStarted(a));
        until(() -> question(wizard, 502) != null);
        ((EditTextQuestionView) question(wizard, 502)).setText("SN-77");
        click(wizard, R.id.feq_next_button);
        ViewGroup items = wizard.findViewById(R.id.feris_items_container);
        // With the charge in place, adding items is hidden, and so are the first item's edit and
        // delete buttons.
        assertEquals(View.GONE, wizard.findViewById(R.id.feris_add_item).getVisibility());
        assertEquals(View.GONE, items.getChildAt(0).findViewById(R.id.iri_edit_button).getVisibility());
        assertEquals(View.GONE, items.getChildAt(0).findViewById(R.id.iri_delete_button).getVisibility());
    }

    // ---- J47 ----

    @Test
    public void estimateDetailsShowDecisionAnswersMediaAndCosts() throws Exception {
        // A photo for the failure question, a general photo and a voice memo.
        JsonObject e = stored("estimates", "_cn", "SUP-1006");
        // URLs are built from the proapp.base_url system property so they point into the backend's
        // media paths.
        String base = System.getProperty("proapp.base_url");
        JsonObject q = new JsonObject(), info = new JsonObject(), general = new JsonObject();
        // Question id 504 ties the cause photo to that question, while the general photo's empty
        // DispatchMedia carries no id.
        info.addProperty("taxonomyDispatchEstimateQuestionId", 504);
        q.addProperty("URL", base + "media/SUP-1006/cause.jpeg");
        q.add("DispatchMedia", info);
        general.addProperty("URL", base + "media/SUP-1006/unit.jpeg");
        general.add("DispatchMedia", new JsonObject());
        // The seeded SUP-1006 estimate must already hold dispatchMedia and voiceMemos arrays;
        // getAsJsonArray returns null otherwise.
        e.getAsJsonArray("dispatchMedia").add(q);
        e.getAsJsonArray("dispatchMedia").add(general);
        e.getAsJsonArray("voiceMemos").add(base + "media/SUP-1006/memo.mp3");
        // A cash-out offer that expired still changes the decision wording.
        JsonObject offer = new JsonObject(), offers = new JsonObject();
        offer.addProperty("status", "expired");
        offers.add("cashOutOfferInLieu", offer);
        // Cash-out offers belong to the dispatch record, not to the estimate.
        stored("dispatches", "confirmationNumber", "SUP-1006").add("cashOutOfferData", offers);

        DispatchOverviewActivity a = overview("SUP-1006");
        View tab = estimateTab(a);
        // The cost container turning visible is the signal that the details have been filled in.
        until(() -> tab.findViewById(R.id.fed_cost_container).getVisibility() == View.VISIBLE);
        assertEquals("Covered by Super", text(tab, R.id.fed_decision_status));
        assertEquals(View.GONE, tab.findViewById(R.id.fed_status_container).getVisibility());
        assertTrue(text(tab, R.id.fed_decision_message).contains(string(R.string.fdo_decision_cash_out_offer)));
        // The details list exactly one repair item.
        assertEquals(1, ((ViewGroup) tab.findViewById(R.id.fed_repair_items_container)).getChildCount());
        assertEquals("$222.80", text(tab, R.id.fed_total_cost_value));
        // Answers: the age, and the cause with its photo.
        ViewGroup answers = tab.findViewById(R.id.fed_questions_container);
        // Two answers, with the cause at index 1 holding the one photo tied to question 504.
        assertEquals(2, answers.getChildCount());
        assertEquals("Wear and tear", text(answers.getChildAt(1), R.id.ieqa_answer));
        assertEquals(1, ((RecyclerView) answers.getChildAt(1).findViewById(R.id.ieqa_images)).getAdapter().getItemCount());
        // Both stored photos, the question's and the general one, reach the images fragment, so it
        // holds two.
        assertEquals(2, detailImages(a).size());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.fed_voice_notes).getVisibility());
        // Costs as the stand-in computes them.
        assertEquals("$222.80", text(tab, R.id.fed_job_cost_value));
        assertEquals("$222.80", text(tab, R.id.fed_servicer_cost_value));
        assertEquals("$222.80", text(tab, R.id.fed_covered_by_super_value));
        assertEquals("$0", text(tab, R.id.fed_oop_value));
        // The info icon opens a dialog whose message explains the out-of-pocket cost.
        tab.findViewById(R.id.fed_oop_info).performClick();
        assertEquals(string(R.string.fed_oop_cost_dialog), dialogText(R.id.dsp_message));
        assertEquals(string(R.string.complete_job), text(tab, R.id.ffbe_action_button));
    }

    @Test
    public void estimateDetailsPlayVoiceNotesOneAfterAnother() throws Exception {
        // Three memos are appended to the stored estimate, and only c.mp3 is made to fail.
        String base = System.getProperty("proapp.base_url") + "media/SUP-1006/";
        JsonArray memos = stored("estimates", "_cn", "SUP-1006").getAsJsonArray("voiceMemos");
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) memos.add(base + name);
        players(base + "c.mp3");
        DispatchOverviewActivity a = overview("SUP-1006");
        ViewGroup notes = estimateTab(a).findViewById(R.id.fed_voice_notes);
        // The three added memos are taken as the last three children, at indexes 2 to 4 of five.
        until(() -> notes.getChildCount() == 5);
        playVoiceNotes(notes.getChildAt(2).findViewById(R.id.ivn_play_stop), notes.getChildAt(3).findViewById(R.id.ivn_play_stop),
                notes.getChildAt(4).findViewById(R.id.ivn_play_stop));
    }

    // ---- J48 ----

    private static List<Uri> detailImages(DispatchOverviewActivity a) {
        // The images fragment is nested two levels deep: the details fragment is a child of
        // FormBasedEstimateFragment, and the images fragment a child of the details fragment; a
        // missing level throws.
        Fragment details = fragment(a, FormBasedEstimateFragment.class).getChildFragmentManager().findFragmentById(R.id.ffbe_details_fragment);
        return ((ImagesFragmentDE) details.getChildFragmentManager().findFragmentById(R.id.fed_images_fragment)).getImages();
    }

    @Test
    public void extraPhotoIsUploadedAndTheEstimateRefetched() throws Exception {
        DispatchOverviewActivity a = overview("SUP-1006");
        // The camera button lives on the overview itself and is shown only once the screen allows
        // another photo.
        View camera = a.findViewById(R.id.vh_take_photo);
        until(() -> camera.getVisibility() == View.VISIBLE);
        camera.performClick();
        pick(a, picked(1));
        // The first image only becomes an http URL once the local content URI is replaced by the
        // uploaded one after the estimate is fetched again.
        until(() -> detailImages(a) != null && !detailImages(a).isEmpty() && detailImages(a).get(0).toString().startsWith("http"));
        assertTrue(toasted(R.string.media_uploaded_success_message));
        JsonObject sent = JsonParser.parseString(last("POST", "/dispatch/SUP-1006/images")).getAsJsonObject();
        // The upload names the image "image_" followed by digits and ".jpeg".
        assertTrue(sent.get("imageFileName").getAsString().matches("image_\\d+\\.jpeg"));
        String url = stored("estimates", "_cn", "SUP-1006").getAsJsonArray("dispatchMedia").get(0).getAsJsonObject().get("URL").getAsString();
        assertEquals(url, detailImages(a).get(0).toString());
        // The uploaded bytes are stored under the URL's path relative to the base URL.
        assertNotNull(BackendStandIn.object(url.substring(System.getProperty("proapp.base_url").length())));
    }

    @Test
    public void photoUploadsKeepToTheLimitAndReportFailures() throws Exception {
        // With 18 photos stored, only two more fit under the limit.
        media("SUP-1006", 18);
        DispatchOverviewActivity a = overview("SUP-1006");
        estimateTab(a);
        View camera = a.findViewById(R.id.vh_take_photo);
        until(() -> camera.getVisibility() == View.VISIBLE);
        // Without a connection the upload fails.
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // The current network info is kept so the connection can be restored after the offline
        // attempt.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        camera.performClick();
        pick(a, picked(1));
        until(() -> toasted(R.string.error_image_upload));
        shadowOf(cm).setActiveNetworkInfo(online);
        // Three picked with room for two: two are sent, the camera goes once the estimate has 20.
        camera.performClick();
        pick(a, picked(3));
        assertTrue(toasted(R.string.image_upload_limit_placeholder));
        until(() -> camera.getVisibility() == View.GONE);
        // Exactly two posts in all means the offline attempt never reached the backend and only
        // two of the three picked photos were sent.
        assertEquals(2, count("POST", "/dispatch/SUP-1006/images"));
    }

    @Test
    public void shownPhotoLosesRemoveWhenRemovalIsTurnedOff() {
        // A photo grid already on screen; then removal is turned off, as a reloaded estimate does.
        RecyclerView grid = new RecyclerView(RuntimeEnvironment.getApplication());
        // A five-column grid with an adapter built from null arguments; the test only binds and
        // lays out rows.
        grid.setLayoutManager(new GridLayoutManager(RuntimeEnvironment.getApplication(), 5));
        EstimateImagesAdapter adapter = new EstimateImagesAdapter(null, null, null);
        grid.setAdapter(adapter);
        adapter.setImages(new ArrayList<>(List.of(Uri.parse("content://media/external/images/media/1"))));
        // The RecyclerView is not attached to a window, so it is measured and laid out by hand;
        // without that it has no child rows to inspect.
        Runnable layOut = () -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 400);
        };
        layOut.run();
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.iide_remove).getVisibility());
        // After setParams(true, false) the row already on screen must hide its remove button,
        // which the second layout pass shows.
        adapter.setParams(true, false);
        layOut.run();
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.iide_remove).getVisibility());
    }

    // ---- J49 ----

    /** The legacy Estimate tab once GetFullEstimateTask has filled it. */
    private static DispatchEstimateFragment legacyTab(DispatchOverviewActivity a, boolean submitted) {
        // Waits for the legacy fragment, for at least one voice memo or initial contract request,
        // for an idle AsyncTask pool, for callsDone, and for the summary container's visibility to
        // match submitted: true expects the summary, false the form.
        a.openEstimateTab();
        // The tab's loads have also reached the form, so no late answer repaints it under the test.
        until(() -> fragment(a, DispatchEstimateFragment.class) != null && count("GET", "/voice_memos") + count("GET", "/initial_contract") > 0
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0 && callsDone()
                && (a.findViewById(R.id.fde_submitted_container).getVisibility() == View.VISIBLE) == submitted);
        return fragment(a, DispatchEstimateFragment.class);
    }

    /** Records a voice note in the form's bottom sheet: start, then stop. */
    private static void recordVoiceNote(DispatchOverviewActivity a) {
        // Opens the recording bottom sheet and waits until it is showing with its main button; the
        // first tap starts recording and the second stops it.
        a.findViewById(R.id.fde_add_voice_note).performClick();
        until(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.dra_main_button) != null);
        tap(R.id.dra_main_button);
        tap(R.id.dra_main_button);
    }

    /** Runs the service the form started, as the system would. */
    private static void runSubmitService() {
        // Takes the next started service intent, which must be SubmitEstimateService, and runs it
        // by hand because Robolectric does not run started services; startCommand is called with
        // flags 0 and start id 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SubmitEstimateService.class.getName(), intent.getComponent().getClassName());
        // The service reads its work from the intent the form started it with.
        Robolectric.buildService(SubmitEstimateService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void legacyEstimateIsResubmittedWithPartsPhotoAndVoiceNote() throws Exception {
        // Mounted external storage and the RECORD_AUDIO permission let the form record a voice
        // note to a file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DispatchOverviewActivity a = overview("SUP-1008");
        legacyTab(a, true);
        // The declined estimate is summarised; Adjust opens the form again, filled in.
        a.findViewById(R.id.fse_adjust_estimate).performClick();
        // Adjusting replaces the summary with the form, filled from the declined estimate.
        assertEquals(View.GONE, a.findViewById(R.id.fde_submitted_container).getVisibility());
        assertEquals("$150.00", text(a.getWindow().getDecorView(), R.id.fde_labor_value));
        // A photo goes to the job's images at once.
        a.findViewById(R.id.upload_btn).performClick();
        pick(a, picked(1));
        // Waits for the single upload and for the estimate to have been requested at least three
        // times in all, so those responses land before labor is edited.
        until(() -> count("POST", "/dispatch/SUP-1008/images") == 1 && count("GET", "/dispatch/SUP-1008/estimate") >= 3);
        // Labor through the input dialog, and a second part through the parts screens.
        a.findViewById(R.id.fde_labor_value).performClick();
        ((EditText) dialog().findViewById(R.id.di_value_edit_text)).setText("180");
        tap(R.id.di_save);
        // The parts screens are chained for results: the overview starts PartsActivity, which
        // starts PartActivity. Each result is handed back by hand, part to parts and parts to
        // overview, with the child's result code and intent.
        a.findViewById(R.id.fde_parts_container).performClick();
        Intent partsIntent = nextStarted(a);
        PartsActivity parts = open(partsIntent);
        // onAddPartClicked and onAddClicked are called directly with a null view.
        parts.onAddPartClicked(null);
        Intent partIntent = nextStarted(parts);
        PartActivity part = open(partIntent);
        ((EditText) part.findViewById(R.id.apart_part_id_model_edit_text)).setText("WPW10348269");
        ((EditText) part.findViewById(R.id.apart_price_edit_text)).setText("25");
        ((EditText) part.findViewById(R.id.apart_description_edit_text)).setText("Pump filter");
        part.onAddClicked(null);
        shadowOf(parts).receiveResult(partIntent, shadowOf(part).getResultCode(), shadowOf(part).getResultIntent());
        parts.onBackPressed();
        shadowOf(a).receiveResult(partsIntent, shadowOf(parts).getResultCode(), shadowOf(parts).getResultIntent());
        // A voice note, recorded in the bottom sheet.
        recordVoiceNote(a);
        VoiceNotesFragmentDE notes = (VoiceNotesFragmentDE) fragment(a, DispatchEstimateFragment.class).getChildFragmentManager().findFragmentById(R.id.fde_voice_notes_fragment);
        // The first voice note's path is the file the recording targets; it is given bytes so the
        // upload has content.
        File memo = new File(notes.getVoiceNotes().get(0).getPath());
        Files.write(memo.toPath(), new byte[]{1, 2, 3}); // what the recorder wrote

        a.findViewById(R.id.fde_submit_estimate).performClick();
        tap(R.id.dsp_action_button);
        // The confirmation queued SubmitEstimateService, which does the actual sending.
        runSubmitService();
        until(() -> toasted(R.string.fse_submit_success));

        // The new part is POSTed to the estimate's parts while the existing part 1 is updated with
        // a PUT.
        assertEquals(1, count("POST", "/dispatch/SUP-1008/estimate/3008/parts"));
        assertEquals(1, count("PUT", "/dispatch/SUP-1008/estimate/3008/parts/1"));
        JsonObject update = JsonParser.parseString(last("PUT", "/dispatch/SUP-1008/estimate")).getAsJsonObject();
        // Labor is sent in hundredths: $180 typed becomes 18000.
        assertEquals(18000, update.get("servicerLabor").getAsInt());
        assertEquals("5125550123", update.get("phoneNumber").getAsString());
        assertEquals("accepted", stored("estimates", "_cn", "SUP-1008").get("status").getAsString());
        // The memo is uploaded once, and the local file is removed after its upload.
        assertEquals(1, count("PUT", "/super-production/dispatches/SUP-1008/voice_memos/"));
        assertFalse(memo.exists());
        assertEquals(string(R.string.fse_estimate_approved_popup_title), dialogText(R.id.dsp_title));
        // Reloaded as accepted, the summary's button completes the job (J50).
        TextView adjust = a.findViewById(R.id.fse_adjust_estimate);
        // After the estimate reloads as accepted, the same summary button reads Complete job.
        until(() -> string(R.string.complete_job).equals(adjust.getText().toString())
                && a.findViewById(R.id.fde_submitted_container).getVisibility() == View.VISIBLE);
        adjust.performClick();
        assertEquals(string(R.string.complete_job), dialogText(R.id.dsp_title));
        tap(R.id.dsp_action_button);
        until(a::isFinishing);
        // Completing moves the stored dispatch's servicerStatus to servicer_work_completed.
        assertEquals("servicer_work_completed", stored("dispatches", "confirmationNumber", "SUP-1008").get("servicerStatus").getAsString());
    }

    /** Opens the form of a legacy estimate the office opened but nobody filled in yet. */
    private DispatchOverviewActivity newLegacyEstimate() throws Exception {
        // Status "new" with no parts makes the tab open on the form rather than the summary, which
        // is why legacyTab is called with false.
        JsonObject e = stored("estimates", "_cn", "SUP-1008");
        e.addProperty("status", "new");
        e.add("parts", new JsonArray());
        DispatchOverviewActivity a = overview("SUP-1008");
        legacyTab(a, false);
        return a;
    }

    @Test
    public void newLegacyEstimateIsCheckedWarnedAboutAndCreated() throws Exception {
        DispatchOverviewActivity a = newLegacyEstimate();
        EditText phone = a.findViewById(R.id.fde_contact_info_value);
        EditText note = a.findViewById(R.id.fde_servicer_note_edit_text);
        RadioGroup canSolve = a.findViewById(R.id.fde_can_solve_radio_group);
        RadioGroup oop = a.findViewById(R.id.fde_out_of_pocket_radio_group);
        a.findViewById(R.id.fde_labor_value).performClick();
        ((EditText) dialog().findViewById(R.id.di_value_edit_text)).setText("50");
        tap(R.id.di_save);
        // Each step supplies what the previous warning asked for, so the expected warnings follow
        // the form's check order: empty phone, invalid phone ("123"), empty notes, can-solve
        // unset, missing note once "no" is chosen, out-of-pocket unset.
        refused(a, () -> phone.setText(""), R.string.error_servicer_phone_empty);
        refused(a, () -> phone.setText("123"), R.string.error_servicer_phone_not_valid);
        refused(a, () -> phone.setText("5125550199"), R.string.error_servicer_notes_empty);
        refused(a, () -> note.setText("Pump seized"), R.string.error_servicer_can_solve_empty);
        refused(a, () -> canSolve.check(R.id.fde_can_solve_no), R.string.error_servicer_can_solve_note_empty);
        refused(a, () -> ((EditText) a.findViewById(R.id.fde_can_solve_edit_text)).setText("Needs a second tech"), R.string.error_servicer_oop_empty);
        oop.check(R.id.fde_out_of_pocket_no);
        // $50 is under $100: the low-estimate warning asks first.
        a.findViewById(R.id.fde_submit_estimate).performClick();
        // The title is formatted with the labor amount, $50 shown as "$50.00".
        assertEquals(a.getString(R.string.fde_low_estimate_dialog_title, "$50.00"), dialogText(R.id.dsp_title));
        tap(R.id.dsp_action_button);
        runSubmitService();
        until(() -> toasted(R.string.fse_submit_success));
        // A new estimate is created by posting only the confirmation number; the details follow in
        // a PUT.
        assertEquals("{\"confirmationNumber\":\"SUP-1008\"}", last("POST", "/dispatch_estimates"));
        JsonObject update = JsonParser.parseString(last("PUT", "/dispatch/SUP-1008/estimate")).getAsJsonObject();
        // $50 is sent as 5000 and canSolveIssue as false, matching the "no" chosen above.
        assertEquals(5000, update.get("servicerLabor").getAsInt());
        assertFalse(update.get("canSolveIssue").getAsBoolean());
        assertEquals("5125550199", update.get("phoneNumber").getAsString());
    }

    /** Changes the form, presses Submit and expects the warning; nothing is sent. */
    private static void refused(DispatchOverviewActivity a, Runnable change, int warning) {
        // Each call applies one change, presses Submit and requires the newest toast to be the
        // given warning; peekNextStartedService does not consume, so a started service would stay
        // visible to later checks.
        change.run();
        a.findViewById(R.id.fde_submit_estimate).performClick();
        assertEquals(string(warning), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    /**
     * Same matching as count, but returns the body of the last matching request, or null when none
     * matched.
     */
    private static String last(String method, String pathPart) {
        String body = null;
        for (BackendStandIn.Recorded r : BackendStandIn.requests()) if (r.method.equals(method) && r.path.contains(pathPart)) body = r.body;
        return body;
    }

    @Test
    public void voiceNoteThatFailsToUploadIsKeptAndTheSubmitReportedFailed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DispatchOverviewActivity a = overview("SUP-1008");
        legacyTab(a, true);
        a.findViewById(R.id.fse_adjust_estimate).performClick();
        recordVoiceNote(a);
        VoiceNotesFragmentDE notes = (VoiceNotesFragmentDE) fragment(a, DispatchEstimateFragment.class).getChildFragmentManager().findFragmentById(R.id.fde_voice_notes_fragment);
        File memo = new File(notes.getVoiceNotes().get(0).getPath());
        Files.write(memo.toPath(), new byte[]{1, 2, 3});

        // S3 cannot be reached, so the voice note's upload fails.
        String s3 = System.getProperty("proapp.s3_endpoint");
        // Port 1 on localhost refuses connections, so the voice note upload fails; the finally
        // block restores the endpoint for later tests.
        System.setProperty("proapp.s3_endpoint", "http://127.0.0.1:1");
        try {
            a.findViewById(R.id.fde_submit_estimate).performClick();
            tap(R.id.dsp_action_button);
            runSubmitService();
            until(() -> toasted(R.string.error_general));
        } finally {
            System.setProperty("proapp.s3_endpoint", s3);
        }
        // The failed upload leaves the recorded file in place and no success toast appears.
        assertTrue(memo.exists());
        assertFalse(toasted(R.string.fse_submit_success));
    }

    @Test
    public void legacyVoiceNotesPlayAndRecordedOnesAreRemovedAlone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Three voice memos already sent with the estimate; the last cannot be loaded.
        String base = System.getProperty("proapp.base_url") + "super-production/dispatches/SUP-1008/voice_memos/";
        // Each memo is PUT straight to the backend's voice memo path and must answer 200, so the
        // estimate loads three sent memos.
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) {
            HttpURLConnection put = (HttpURLConnection) new URL(base + name).openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.getOutputStream().write(new byte[]{1, 2, 3});
            assertEquals(200, put.getResponseCode());
        }
        // c.mp3 is the last of the three and is made to fail loading.
        players(base + "c.mp3");
        DispatchOverviewActivity a = overview("SUP-1008");
        legacyTab(a, true);
        ViewGroup sent = a.findViewById(R.id.fse_voice_notes);
        // The sent memos are taken as the last three of five children, at indexes 2 to 4.
        until(() -> sent.getChildCount() == 5);
        playVoiceNotes(sent.getChildAt(2).findViewById(R.id.ivn_play_stop), sent.getChildAt(3).findViewById(R.id.ivn_play_stop),
                sent.getChildAt(4).findViewById(R.id.ivn_play_stop));
        // The form lists the same memos, and plays them the same way.
        a.findViewById(R.id.fse_adjust_estimate).performClick();
        ViewGroup form = a.findViewById(R.id.fde_voice_notes_container);
        playVoiceNotes(form.getChildAt(0).findViewById(R.id.ivn_play_stop), form.getChildAt(1).findViewById(R.id.ivn_play_stop),
                form.getChildAt(2).findViewById(R.id.ivn_play_stop));
        // A recorded note keeps its row when a failed submit reloads the estimate, and removing it
        // leaves the sent ones.
        recordVoiceNote(a);
        // The local broadcast "dispatch_submit_failed" makes the overview reload the estimate and
        // show the summary again.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("dispatch_submit_failed"));
        until(() -> a.findViewById(R.id.fde_submitted_container).getVisibility() == View.VISIBLE);
        // The three sent rows are kept so identity can be checked after the removal.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) rows.add(form.getChildAt(i));
        // Three sent rows plus the recorded one survive the reload.
        assertEquals(4, form.getChildCount());
        a.findViewById(R.id.fse_adjust_estimate).performClick();
        // The recorded note is the fourth row; removing it asks for confirmation first.
        form.getChildAt(3).findViewById(R.id.ivn_remove).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> true);
        assertEquals(3, form.getChildCount());
        // View does not override equals, so these assertions require the very same row objects,
        // not rebuilt ones.
        for (int i = 0; i < 3; i++) assertEquals(rows.get(i), form.getChildAt(i));
        assertEquals(View.VISIBLE, form.getVisibility());
    }

    @Test
    public void typedPhoneStaysWhenLaborChanges() throws Exception {
        DispatchOverviewActivity a = newLegacyEstimate();
        EditText phone = a.findViewById(R.id.fde_contact_info_value);
        phone.setText("5125550199");
        // The phone is typed before labor is changed, to check the labor dialog does not overwrite
        // it.
        a.findViewById(R.id.fde_labor_value).performClick();
        ((EditText) dialog().findViewById(R.id.di_value_edit_text)).setText("50");
        tap(R.id.di_save);
        assertEquals("$50.00", text(a.getWindow().getDecorView(), R.id.fde_labor_value));
        // Non-digits are stripped because the field may format the number as it is typed.
        assertEquals("5125550199", phone.getText().toString().replaceAll("\\D", ""));
    }

    // ---- J50 ----

    @Test
    public void jobIsCompletedFromTheOverviewAndTheListReloads() throws Exception {
        logIn(EMAIL, PASSWORD);
        // HomeActivity is built directly and tracked in opened so it is torn down with the rest.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        opened.add(c);
        RecyclerView rv = c.get().findViewById(R.id.fh_recycler_view);
        until(() -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() > 0);
        int row = -1;
        List<Dispatch> jobs = ((DispatchesAdapter) rv.getAdapter()).getDispatches();
        // Finds SUP-1006's row; if it were absent row stays -1 and
        // findViewHolderForAdapterPosition returns null, failing the click.
        for (int i = 0; i < jobs.size(); i++) if (jobs.get(i).getConfirmationNumber().equals("SUP-1006")) row = i;
        // An 8000-pixel height lays out enough rows for the job's holder to exist, since the list
        // is not attached to a window.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent intent = nextStarted(c.get());
        // The list is paused as it would be under the overview, so resuming it later reloads the
        // jobs.
        c.pause();
        DispatchOverviewActivity a = open(intent);
        View complete = a.findViewById(R.id.fdo_complete_button);
        until(() -> complete.getVisibility() == View.VISIBLE && complete.isEnabled());
        complete.performClick();
        assertEquals(string(R.string.complete_job), dialogText(R.id.dsp_title));
        assertTrue(dialogText(R.id.dsp_message).contains("$222.80"));
        tap(R.id.dsp_action_button);
        until(a::isFinishing);
        assertTrue(toasted(R.string.job_completed));
        assertEquals("servicer_work_completed", stored("dispatches", "confirmationNumber", "SUP-1006").get("servicerStatus").getAsString());
        // Back on the list, which loads again without the job.
        shadowOf(c.get()).receiveResult(intent, shadowOf(a).getResultCode(), null);
        // Completing the job leaves the overview with result code 100.
        assertEquals(100, shadowOf(a).getResultCode());
        c.resume();
        until(() -> ((DispatchesAdapter) rv.getAdapter()).getDispatches().stream().noneMatch(d -> d.getConfirmationNumber().equals("SUP-1006")));
    }

    @Test
    public void jobWithoutPaymentIsCompletedFromTheEstimateTab() throws Exception {
        synchronized (BackendStandIn.state()) {
            // Zero labor, parts and taxes mean there is nothing to pay, which brings the heads-up
            // message to the completion dialog.
            for (String k : new String[]{"labor", "parts", "taxes"}) stored("dispatches", "confirmationNumber", "SUP-1006").getAsJsonObject("servicerCostInfo").addProperty(k, 0);
        }
        DispatchOverviewActivity a = overview("SUP-1006");
        View tab = estimateTab(a);
        until(() -> string(R.string.complete_job).equals(text(tab, R.id.ffbe_action_button)));
        tab.findViewById(R.id.ffbe_action_button).performClick();
        assertTrue(dialogText(R.id.dsp_message).contains(string(R.string.complete_job_dialog_heads_up)));
        tap(R.id.dsp_action_button);
        until(a::isFinishing);
        // Completion from the tab is a single PUT to the web API's complete path.
        assertEquals(1, count("PUT", "api/web/dispatches/SUP-1006/complete"));
    }

    @Test
    public void completionIsBlockedWhilePartsWaitAndRefusedOnceTheJobMoved() throws Exception {
        // Parts ordered and waiting for confirmation: both buttons are disabled, with the reason.
        DispatchOverviewActivity po = overview("SUP-1007");
        // The decor view is the root for reading the condition message next to the complete
        // button.
        View root = po.getWindow().getDecorView();
        assertFalse(po.findViewById(R.id.fdo_complete_button).isEnabled());
        assertEquals(string(R.string.fdo_complete_confirm_condition_message), text(root, R.id.fdo_complete_condition_message));
        View tab = estimateTab(po);
        // Waits until the purchase orders have been requested and the tab's button is disabled by
        // them.
        until(() -> count("GET", "/procurement/purchase_order") > 0 && !tab.findViewById(R.id.ffbe_action_button).isEnabled());
        assertEquals(string(R.string.fdo_complete_confirm_condition_message), text(tab, R.id.ffbe_complete_condition_message));
        // The office moved the job to cancellation review meanwhile: the backend refuses.
        DispatchOverviewActivity a = overview("SUP-1006");
        // The status changes only after the overview has loaded, so the screen still offers
        // completion and the backend refuses.
        synchronized (BackendStandIn.state()) {
            stored("dispatches", "confirmationNumber", "SUP-1006").addProperty("servicerStatus", "cancellation_review");
        }
        a.findViewById(R.id.fdo_complete_button).performClick();
        tap(R.id.dsp_action_button);
        until(() -> ShadowToast.showedToast("This job can't be completed now."));
        // A refused completion shows the backend's message and keeps the overview open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void completionReasonLeavesOnceThePartsAreConfirmed() throws Exception {
        DispatchOverviewActivity a = overview("SUP-1007");
        View tab = estimateTab(a);
        until(() -> count("GET", "/procurement/purchase_order") > 0 && !tab.findViewById(R.id.ffbe_action_button).isEnabled());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ffbe_complete_condition_message).getVisibility());
        // The parts were confirmed meanwhile; the orders are fetched again, as after a confirmation.
        synchronized (BackendStandIn.state()) {
            // The first item of the first purchase order is marked servicer_confirmed in the
            // stored state.
            BackendStandIn.state().getAsJsonArray("purchaseOrders").get(0).getAsJsonObject().getAsJsonArray("items")
                    .get(0).getAsJsonObject().addProperty("status", "servicer_confirmed");
        }
        // Fetching the orders again re-enables the button and hides the reason.
        a.fetchPurchaseOrders();
        until(() -> tab.findViewById(R.id.ffbe_action_button).isEnabled());
        assertEquals(View.GONE, tab.findViewById(R.id.ffbe_complete_condition_message).getVisibility());
    }
}
