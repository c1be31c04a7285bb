/*
 * Drives the estimate wizard end to end under Robolectric: openWizard logs in, opens the dispatch
 * overview, goes through the early-estimate warning and builds EstimateActivity, and the tests
 * then answer questions, pick repair items, add photos and voice notes, and submit. Helpers share
 * state through fields: openWizard sets overview, wizardIntent and wizard, openItem sets
 * itemIntent, and openPicker sets picker and pickIntent, so later helpers depend on those calls
 * having run first. Results between activities are passed by hand with receiveResult, and
 * background services are run directly. Server effects are read from BackendStandIn's recorded
 * requests and its JSON state, and tests synchronize on that state object to hold its answers back
 * while they act. Time moves forward through until, which idles the main looper in 100 ms steps.
 */
package com.lorrenix.proapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.AttributeSet;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrenix.proapp.activities.DispatchOverviewActivity;
import com.lorrenix.proapp.activities.EstimateActivity;
import com.lorrenix.proapp.activities.RepairItemActivity;
import com.lorrenix.proapp.activities.TaxonomyRepairItemsActivity;
import com.lorrenix.proapp.backend.BackendStandIn;
import com.lorrenix.proapp.customviews.EditTextQuestionView;
import com.lorrenix.proapp.customviews.EditTextQuestionWithCameraView;
import com.lorrenix.proapp.customviews.SpinnerQuestionView;
import com.lorrenix.proapp.dialogs.EarlyEstimateDialog;
import com.lorrenix.proapp.dialogs.OcrGuidelineDialog;
import com.lorrenix.proapp.entities.EstimateQuestion;
import com.lorrenix.proapp.entities.EstimateQuestionOption;
import com.lorrenix.proapp.entities.TaxonomyRepairItem;
import com.lorrenix.proapp.entities.VoiceNote;
import com.lorrenix.proapp.fragments.estimate.MediaEstimateFragment;
import com.lorrenix.proapp.fragments.estimate.RepairItemsEstimateFragment;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;
import com.lorrenix.proapp.services.DeleteMediaService;
import com.lorrenix.proapp.services.EstimateMediaSessionService;
import com.lorrenix.proapp.services.UploadVoiceNoteService;
import com.lorrenix.proapp.utils.StringUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** J39-J45: the four-step estimate wizard with its questions, OCR, dictation, repair items and media. */
public class EstimateWizardJobsTest extends AppTest {
    /** Alex's view of Sam's washer job two days ahead (no estimate yet, agreed prices for its taxonomy). */
    private static final String CN = "SUP-1011";
    /**
     * Per-job endpoints checked below start with this prefix. calls() adds the leading slash and
     * matches by prefix, so API + "temp_media/" also covers every DELETE that carries a media name
     * after it.
     */
    private static final String API = "api/web/technician/dispatch/" + CN + "/";

    /**
     * Set by openWizard. Tests hand the wizard's result back to it with receiveResult, then wait
     * for the popup the overview shows in response.
     */
    private DispatchOverviewActivity overview;
    /**
     * The intent the overview started for the wizard. receiveResult needs this same intent as the
     * request when the wizard's result is delivered to the overview.
     */
    private Intent wizardIntent;
    /**
     * Kept so a test can call recreate(). That replaces the activity instance, so wizard must be
     * reassigned from the controller's get() afterwards.
     */
    private ActivityController<EstimateActivity> wizardController;
    private EstimateActivity wizard;

    /**
     * Runs before every test. A ResolveInfo registered for RecognitionService.SERVICE_INTERFACE
     * makes a package-manager query for that interface resolve to one service. RECORD_AUDIO is
     * granted, so mic buttons work unless a test denies the permission. The camera feature stays
     * off, so photo taps reach the Photo Picker unless a test turns it on.
     */
    @Before
    public void device() {
        // A speech recognition service is installed and the microphone allowed; no camera.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "Recognizer";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Empties ai_servicers after every test, so the list one test sets cannot switch dictation off
     * in the tests that follow.
     */
    @After
    public void resetRemoteConfig() {
        FirebaseRemoteConfig.getInstance().setValue("ai_servicers", "");
    }

    private static ProApp app() {
        return (ProApp) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, advancing its clock, until the condition holds. */
    private static void until(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Predicate<View> match) {
        if (match.test(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return (T) found;
            }
        }
        return null;
    }

    /**
     * ShadowToast.showedToast looks at the toasts shown so far, so this returns true for a
     * matching text regardless of which screen raised it or when.
     */
    private static boolean toasted(int res) {
        return ShadowToast.showedToast(app().getString(res));
    }

    private static Dialog dialog() {
        // Tests rely on the dialog they just opened being the most recently created one. They call
        // this right after the tap that opens it.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String title(Dialog dialog) {
        return text(dialog.findViewById(R.id.dsp_title));
    }

    /** A popup with that title is on screen. */
    private static boolean shown(int titleRes) {
        // Scans every dialog shown so far, not only the latest. Only dialogs that are still
        // showing and have a dsp_title view are compared against the string.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.dsp_title) != null && app().getString(titleRes).equals(title(d))) return true;
        }
        return false;
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** Answered requests to the stand-in whose path starts so. */
    private static List<BackendStandIn.Recorded> calls(String method, String path) {
        // Keeps requests whose method equals the given one, whose path starts with "/" plus the
        // given path, and whose code is above zero. Requests recorded without a response code are
        // dropped, which is why the doc calls the results answered requests.
        List<BackendStandIn.Recorded> found = new ArrayList<>();
        for (BackendStandIn.Recorded r : BackendStandIn.requests()) {
            if (r.method.equals(method) && r.path.startsWith("/" + path) && r.code > 0) found.add(r);
        }
        return found;
    }

    private static JsonObject body(BackendStandIn.Recorded r) {
        return JsonParser.parseString(r.body).getAsJsonObject();
    }

    /** The job's Estimate tab → "Submit estimate" → the early-estimate warning → Proceed → the wizard. */
    private void openWizard() throws Exception {
        // The dispatch is fetched synchronously with execute() and passed in as the intent extra.
        // The overview then needs both its action button and the answered questions GET before the
        // tap can lead to the warning dialog.
        logIn(EMAIL, PASSWORD);
        overview = launch(new Intent(app(), DispatchOverviewActivity.class)
                .putExtra("dispatch", ServiceBuilder.getDispatchWS().getDispatch(CN).execute().body()));
        overview.openEstimateTab();
        until(() -> overview.findViewById(R.id.ffbe_action_button) != null
                && !calls("GET", "api/web/technician/dispatch_estimate_questions").isEmpty());
        overview.findViewById(R.id.ffbe_action_button).performClick();
        assertTrue(dialog() instanceof EarlyEstimateDialog);
        tap(dialog(), R.id.dsp_action_button);
        // Proceed makes the overview start the wizard. nextStarted returns that intent, and the
        // wizard is built from it with setup(), so it is created, started and resumed.
        wizardIntent = nextStarted(overview);
        wizardController = Robolectric.buildActivity(EstimateActivity.class, wizardIntent).setup();
        wizard = wizardController.get();
        // Question 507 is the one the tests dictate into. Its presence serves as the sign that the
        // question list has been built.
        until(() -> question(507) != null);
    }

    private <T extends View> T question(int id) {
        ViewGroup list = wizard.findViewById(R.id.feq_questions_container);
        // Only direct children of the questions container are considered, and each child's tag is
        // read as an EstimateQuestion and matched by id. Returns null while the container does not
        // exist yet, which lets until() poll for it.
        return list == null ? null : find(list, v -> v.getParent() == list && ((EstimateQuestion) v.getTag()).getId() == id);
    }

    private void type(int id, String text) {
        ((EditTextQuestionView) question(id)).setText(text);
    }

    private String answer(int id) {
        return ((EditTextQuestionView) question(id)).getText();
    }

    private void choose(int id, String label) {
        Spinner spinner = question(id).findViewById(R.id.iqs_spinner);
        // Starts at position 1, so position 0 is never selected. Every option whose label matches
        // is selected in turn, so the last match wins. With no match the selection stays as it
        // was.
        for (int i = 1; i < spinner.getCount(); i++) {
            if (label.equals(((EstimateQuestionOption) spinner.getItemAtPosition(i)).getLabel())) spinner.setSelection(i);
        }
        // One idle pass lets the spinner's selection callback run. That callback is what reveals
        // follow-up views such as question 505 or the photo row.
        until(() -> true);
    }

    private void click(int id) {
        wizard.findViewById(id).performClick();
        until(() -> true);
    }

    private String step() {
        return text(wizard.findViewById(R.id.ae_screen_number));
    }

    /**
     * Question 505 only exists after question 504 is set to "Other", so the method waits for it
     * before typing. Its callers rely on this filling every required question on the first step.
     */
    private void answerQuestions() {
        type(501, "WTW5000DW1");
        type(502, "C12345678");
        choose(503, "6-10 years");
        choose(504, "Other");
        until(() -> question(505) != null);
        type(505, "Lint in the pump");
        type(507, "Drain pump clogged");
    }

    private static ShadowSpeechRecognizer recognizer() {
        // Wraps the most recently created SpeechRecognizer. A mic tap must happen before say() or
        // triggerOnError so the recognizer being driven is the one the tap created.
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** Speech the recognizer hears after the user tapped a mic. */
    private static void say(String text) {
        // Delivers one result string under RESULTS_RECOGNITION, as the recognizer's onResults
        // would. The tests then wait for the app to write its formatted version of the text into
        // the field.
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        recognizer().triggerOnResults(results);
    }

    /** Answers the app's last permission request with "Deny". */
    private void deny() {
        // Polls until the activity has made a permission request. It then answers that request
        // with its own request code and permission list, reporting each permission as denied. The
        // result array holds exactly one entry, so it matches a request for a single permission.
        until(() -> shadowOf(wizard).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest ask = shadowOf(wizard).getLastRequestedPermission();
        wizard.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
    }

    /** Step 2's "Add item" (or a row's edit button) → RepairItemActivity. */
    private Intent itemIntent;

    /**
     * The tap makes the wizard start an activity. Its intent is kept in itemIntent so save() can
     * later deliver the item's result back to the wizard under that request.
     */
    private RepairItemActivity openItem(View button) {
        button.performClick();
        itemIntent = nextStarted(wizard);
        return launch(itemIntent);
    }

    private Intent pickIntent;
    private TaxonomyRepairItemsActivity picker;

    /** Taps the item name → the taxonomy search: types the query, taps the row named so (null: "add custom"). */
    private void pick(RepairItemActivity item, String query, String name) {
        // The unfiltered count is read before typing. The wait then needs the list to be shrunk by
        // the query and a matching direct-child row to exist. The one-element array carries the
        // found row out of the lambda. A null name matches the row without a tag, the "add custom"
        // entry.
        RecyclerView list = openPicker(item);
        int all = list.getAdapter().getItemCount();
        ((EditText) picker.findViewById(R.id.atri_search_edit_text)).setText(query);
        View[] row = new View[1];
        until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() < all
                && (row[0] = find(list, v -> v.getParent() == list && (name == null ? v.getTag() == null
                : v.getTag() != null && name.equals(((TaxonomyRepairItem) v.getTag()).getName())))) != null);
        row[0].performClick();
        // Only a named pick finishes the picker directly. The custom row opens an input dialog
        // first, so callers forward that result themselves with picked(item).
        if (name != null) picked(item);
    }

    /** Taps the item name: the taxonomy search opens with its list. */
    private RecyclerView openPicker(RepairItemActivity item) {
        ((ViewGroup) item.findViewById(R.id.ari_taxonomy_repair_items_container)).getChildAt(0).performClick();
        // The first child of the taxonomy container is the tappable name. The picker intent is
        // stored so picked() can answer it.
        picker = launch(pickIntent = nextStarted(item));
        return picker.findViewById(R.id.atri_recycler_view);
    }

    private void picked(RepairItemActivity item) {
        // Hands the picker's result code and intent to the item screen as the answer to
        // pickIntent. This makes the chosen taxonomy item fill in the repair item, for example the
        // agreed prices.
        shadowOf(item).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private void save(RepairItemActivity item) {
        // The action button validates and finishes the item screen with a result. The wizard only
        // adds or updates the row after that result arrives through itemIntent, then an idle pass
        // redraws the list.
        item.findViewById(R.id.ari_action_button).performClick();
        shadowOf(wizard).receiveResult(itemIntent, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
        until(() -> true);
    }

    private void toMediaStep() {
        click(R.id.feq_next_button);
        until(() -> wizard.findViewById(R.id.feris_add_item) != null);
        // Three control boards at the agreed price: $675, over the job's $600 limit.
        RepairItemActivity item = openItem(wizard.findViewById(R.id.feris_add_item));
        pick(item, "control board", "Control board replacement");
        // Two taps on plus raise the quantity from 1 to 3. $675 for three boards means $225 each
        // at the agreed price.
        item.findViewById(R.id.ari_counter_plus).performClick();
        item.findViewById(R.id.ari_counter_plus).performClick();
        save(item);
        click(R.id.feris_next_button);
        // The skip button only exists on the media step, so its presence shows that step 3 is on
        // screen.
        until(() -> wizard.findViewById(R.id.fem_skip_button) != null);
    }

    private void submit() {
        // The submit tap opens a confirmation dialog, and its action button sends the estimate.
        // The wizard finishing marks that sending has completed.
        click(R.id.fer_submit_button);
        tap(dialog(), R.id.dsp_action_button);
        until(() -> wizard.isFinishing());
    }

    private static JsonObject estimate() {
        // The JSON state is read under its own lock. A deep copy is returned, so the caller's
        // reads after the lock is released do not touch the live object. Returns null when no
        // estimate carries this job's _cn.
        synchronized (BackendStandIn.state()) {
            for (JsonElement e : BackendStandIn.state().getAsJsonArray("estimates")) {
                if (CN.equals(e.getAsJsonObject().get("_cn").getAsString())) return e.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }

    /** A small photo readable at the URI (Robolectric's file descriptors can't be opened on this JDK). */
    private static Uri photo(Uri uri) {
        // A 4×4 bitmap is compressed to PNG once. The supplier builds a new stream over the same
        // bytes on every call, so the URI can be opened any number of times.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    /** The Photo Picker's answer: photos behind content URIs. */
    private static Intent picked(int count) {
        // The first URI creates the ClipData and later ones are added as items. For count 3 the
        // URIs end in 1000, 1001 and 1002. With count 0 the clip stays null and the intent carries
        // no clip data.
        ClipData clip = null;
        for (int i = 0; i < count; i++) {
            Uri uri = photo(Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/" + (1000 + i)));
            if (clip == null) clip = ClipData.newRawUri(null, uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        return result;
    }

    // ---- J39 ----

    @Test
    public void estimateIsSubmittedThroughTheFourSteps() throws Exception {
        openWizard();
        assertEquals("1/4", step());
        // The system runs the media-session job the wizard queued (Robolectric's JobScheduler only keeps it).
        EstimateMediaSessionService session = Robolectric.setupService(EstimateMediaSessionService.class);
        Method work = EstimateMediaSessionService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(session, new Intent().putExtra("confirmation_number", CN));
        assertEquals(204, calls("POST", API + "temp_media/start_session").get(0).code);

        answerQuestions();
        // The diagnosis is dictated; the AI adds punctuation.
        question(507).findViewById(R.id.iqet_mic).performClick();
        say("the drain pump is clogged with lint");
        // The recognizer delivers lower case with no full stop. The capital letter and closing
        // full stop have to come from the app's formatting before the field settles.
        until(() -> "The drain pump is clogged with lint.".equals(answer(507)));
        click(R.id.feq_next_button);
        assertEquals("2/4", step());

        RepairItemActivity item = openItem(wizard.findViewById(R.id.feris_add_item));
        pick(item, "drain pump", "Drain pump replacement");
        // The agreed single-repair price fills the amounts.
        assertEquals("85.0", text(item.findViewById(R.id.ari_materials)));
        assertEquals("120.0", text(item.findViewById(R.id.ari_labor)));
        ((EditText) item.findViewById(R.id.ari_part_number)).setText("W10276397");
        save(item);
        click(R.id.feris_next_button);

        assertEquals("3/4", step());
        click(R.id.fem_skip_button);
        assertEquals(app().getString(R.string.skip_images_dialog_title), title(dialog()));
        // The secondary button of the skip-images dialog continues without photos, which is why
        // the step then reaches 4/4.
        tap(dialog(), R.id.dsp_secondary_button);
        until(() -> "4/4".equals(step()));
        submit();

        assertTrue(toasted(R.string.fse_submit_success));
        JsonObject body = body(calls("POST", API + "form_based_estimate").get(0));
        assertTrue(body.toString(), body.toString().contains("The drain pump is clogged with lint."));
        JsonObject stored = estimate();
        assertEquals("accepted", stored.get("status").getAsString());
        assertEquals(311, stored.getAsJsonArray("repairItems").get(0).getAsJsonObject().get("repairItemId").getAsInt());
        // Voice was used, so the speech analytics follow.
        until(() -> BackendStandIn.state().getAsJsonArray("aiAnalytics").size() == 1);
        assertEquals(stored.get("id"), BackendStandIn.state().getAsJsonArray("aiAnalytics").get(0).getAsJsonObject().get("dispatchEstimateId"));

        // Delivering the wizard's own result intent to the overview triggers the approved popup
        // that the next line waits for.
        shadowOf(overview).receiveResult(wizardIntent, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
        until(() -> shown(R.string.fse_estimate_approved_popup_title));
    }

    @Test
    public void wizardStopsOnHarmlessMistakes() throws Exception {
        openWizard();
        // Next with the required questions empty marks them and stays.
        click(R.id.feq_next_button);
        // Pressing Next with required questions unanswered shows the required marker on question
        // 507 and leaves the step counter at 1/4.
        assertEquals(View.VISIBLE, question(507).findViewById(R.id.iqet_required).getVisibility());
        assertEquals("1/4", step());
        // Back on the first step asks before leaving; Continue stays.
        wizard.onBackPressed();
        assertEquals(app().getString(R.string.ae_leave_dialog_title), title(dialog()));
        // On the leave dialog the action button is Continue. The wizard must still be running
        // afterwards.
        tap(dialog(), R.id.dsp_action_button);
        assertFalse(wizard.isFinishing());

        answerQuestions();
        click(R.id.feq_next_button);
        click(R.id.feris_next_button);
        // Pressing Next on step 2 with no repair items only shows this toast and stays on step 2.
        assertTrue(toasted(R.string.feris_add_repair_item));
        // A $60 repair: the low-estimate popup; Go back stays, Yes goes on.
        RepairItemActivity item = openItem(wizard.findViewById(R.id.feris_add_item));
        pick(item, "gasket", "Door gasket replacement");
        ((EditText) item.findViewById(R.id.ari_materials)).setText("40");
        ((EditText) item.findViewById(R.id.ari_labor)).setText("20");
        save(item);
        click(R.id.feris_next_button);
        assertEquals(app().getString(R.string.feris_low_estimate_title, StringUtil.formatDollarValue(6000)), title(dialog()));
        // The secondary button is "Go back", which keeps step 2. The second Next shows the popup
        // again, and its action button moves on to step 3.
        tap(dialog(), R.id.dsp_secondary_button);
        assertEquals("2/4", step());
        click(R.id.feris_next_button);
        tap(dialog(), R.id.dsp_action_button);
        until(() -> "3/4".equals(step()));
    }

    @Test
    public void turningTheScreenKeepsTheStepAndThePickedItem() throws Exception {
        openWizard();
        answerQuestions();
        toMediaStep();
        // The count of pricing requests is taken before re-creation. Waiting for it to grow shows
        // the rebuilt wizard fetched the prices again, not that an older answer was reused.
        int pricing = calls("GET", "api/web/technician/servicer_agreed_repair_item_pricing").size();
        // The wizard is rebuilt from its saved state and loads the taxonomy and its prices again.
        wizard = wizardController.recreate().get();
        until(() -> calls("GET", "api/web/technician/servicer_agreed_repair_item_pricing").size() > pricing);
        assertEquals("3/4", step());
        // The repair item picked before re-creation must come back with the saved state, checked
        // by its taxonomy name.
        assertEquals("Control board replacement", wizard.getEstimateWrapper().getRepairItems().get(0).getTaxonomyRepairItem().getName());
    }

    @Test
    public void mediaSessionThatCannotReachTheServerIsOnlyLogged() throws Exception {
        EstimateMediaSessionService session = Robolectric.setupService(EstimateMediaSessionService.class);
        Method work = EstimateMediaSessionService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // Online, but the server does not answer: the call fails with an I/O error.
        String base = System.getProperty("proapp.base_url");
        BackendStandIn.stop();
        try {
            // The test passes only if onHandleWork returns normally. An exception escaping the job
            // would surface as an InvocationTargetException and fail the test.
            work.invoke(session, new Intent().putExtra("confirmation_number", CN));
        } finally {
            assertEquals(base, BackendStandIn.start());
        }
    }

    // ---- J40 ----

    @Test
    public void questionPhotosAreUploadedAndRemoved() throws Exception {
        openWizard();
        choose(504, "Wear and tear");
        View cause = question(504);
        // Choosing this cause reveals the question's photo row, and the wait is on that row
        // becoming visible.
        until(() -> cause.findViewById(R.id.iqs_images).getVisibility() == View.VISIBLE);
        cause.findViewById(R.id.iqsi_add_image).performClick();
        // No camera here: the Photo Picker opens. Of 21 photos picked the first 20 are kept.
        Intent picker = nextStarted(wizard);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        // 21 picked photos go past the limit. The limit toast is shown and only the first 20 are
        // uploaded, each as its own POST to temp_media.
        shadowOf(wizard).receiveResult(picker, Activity.RESULT_OK, picked(21));
        assertTrue(toasted(R.string.image_upload_limit_placeholder));
        until(() -> toasted(R.string.media_uploaded_success_message) && calls("POST", API + "temp_media").size() >= 20);
        assertEquals(20, calls("POST", API + "temp_media").size());

        // The first visible remove button belongs to one uploaded photo. Its DELETE must be
        // answered with 204, and the wizard's list drops from 20 to 19.
        find(cause, v -> v.getId() == R.id.iide_remove && v.getVisibility() == View.VISIBLE).performClick();
        until(() -> !calls("DELETE", API + "temp_media/").isEmpty());
        assertEquals(204, calls("DELETE", API + "temp_media/").get(0).code);
        until(() -> wizard.getAllUploadedImages().size() == 19);
    }

    // ---- J41 ----

    @Test
    public void ocrFillsModelSerialAndAgeFromAPhoto() throws Exception {
        // With the camera feature reported, the camera tap offers a choice and can start
        // ACTION_IMAGE_CAPTURE instead of the Photo Picker.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        openWizard();
        View camera = question(501).findViewById(R.id.iqet_camera);
        camera.performClick();
        // First use: the guideline, with "don't show again" ticked.
        assertTrue(dialog() instanceof OcrGuidelineDialog);
        // Ticking "don't show again" before closing the guideline clears the preference. Later
        // camera taps then go straight to the source choice.
        tap(dialog(), R.id.dog_do_not_show);
        tap(dialog(), R.id.dog_action_button);
        assertFalse(ProPrefs.shouldShowOcrGuideline());
        // Take photo, but the camera permission is denied.
        shadowOf((AlertDialog) dialog()).clickOnItem(0);
        deny();
        until(() -> toasted(R.string.error_image_camera_permission_not_granted));

        // Again, allowed now and without the guideline; the camera app writes the photo.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        camera.performClick();
        shadowOf((AlertDialog) dialog()).clickOnItem(0);
        Intent capture = nextStarted(wizard);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent names the output URI, and a readable PNG is registered there. The
        // result carries no data because the photo lives at that URI.
        photo(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(wizard).receiveResult(capture, Activity.RESULT_OK, null);
        // Screens of earlier tests still listen to the uploads and may toast first: wait for this one's field.
        until(() -> toasted(R.string.image_processing_success) && !answer(501).isEmpty());

        // The OCR request carries the subscriber address and the uploaded photo's path under this
        // job's temp_media folder. Its answer fills the model, serial and age questions.
        JsonObject ocr = body(calls("POST", "api/web/technician/ocr").get(0));
        assertEquals("grace.lee@mail.example", ocr.get("subscriberAtAddress").getAsString());
        assertTrue(ocr.get("path").getAsString().startsWith("dispatches/temp_media/" + CN + "/"));
        assertEquals("WTW5000DW1", answer(501));
        assertTrue(answer(502).startsWith("SN"));
        Spinner age = question(503).findViewById(R.id.iqs_spinner);
        assertEquals("6-10 years", ((EstimateQuestionOption) age.getSelectedItem()).getLabel());
    }

    @Test
    public void laterReadingKeepsItsAiLabel() throws Exception {
        // The field as a layout inflates it: its camera button has no callback.
        EditTextQuestionWithCameraView field = new EditTextQuestionWithCameraView(app(), (AttributeSet) null);
        field.findViewById(R.id.iqet_camera).performClick();
        // A second photo reads another model number; its label stays.
        field.setAiMessage("WTW5000DW1", R.string.image_processing_success_model_number);
        field.setAiMessage("WTW5000DW2", R.string.image_processing_success_model_number);
        assertEquals(View.VISIBLE, field.findViewById(R.id.iqet_message_text).getVisibility());
        assertEquals("WTW5000DW2", field.getText());
    }

    @Test
    public void ocrCancelledWhileThePhotoUploadsSendsNoOcr() throws Exception {
        openWizard();
        question(501).findViewById(R.id.iqet_camera).performClick();
        tap(dialog(), R.id.dog_action_button);
        Intent picker = nextStarted(wizard);
        // The photo's upload is held at the stand-in while Cancel is tapped.
        synchronized (BackendStandIn.state()) {
            shadowOf(wizard).receiveResult(picker, Activity.RESULT_OK, picked(1));
            waitFor(() -> BackendStandIn.requests().stream().anyMatch(r -> r.path.startsWith("/" + API + "temp_media")));
            tap(dialog(), R.id.dsp_secondary_button);
        }
        // until's condition reads the real clock, so the looper keeps idling for at least two real
        // seconds. The finished upload thus has time to act before the checks that no OCR request
        // was made and the field stayed empty.
        long end = System.currentTimeMillis() + 2000;
        until(() -> System.currentTimeMillis() > end);
        assertTrue(BackendStandIn.requests().stream().noneMatch(r -> r.path.contains("technician/ocr")));
        assertEquals("", answer(501));
    }

    // ---- J42 ----

    @Test
    public void dictationIsFormattedByQuestionType() throws Exception {
        openWizard();
        // Serial numbers: the AI spells out letters and digits; money: only the number is kept.
        question(502).findViewById(R.id.iqet_mic).performClick();
        say("c one two three four five");
        // Spoken letters and digits become "C12345" for question 502. "about 45.50 dollars" keeps
        // only the number for question 508.
        until(() -> "C12345".equals(answer(502)));
        question(508).findViewById(R.id.iqet_mic).performClick();
        say("about 45.50 dollars");
        until(() -> "45.50".equals(answer(508)));
        // A recognition error: a warning, and the field is back to typing.
        question(501).findViewById(R.id.iqet_mic).performClick();
        // ERROR_NO_MATCH from the recognizer must show the speech error toast and bring back the
        // typing input of question 501.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        until(() -> toasted(R.string.error_estimate_speech));
        assertEquals(View.VISIBLE, question(501).findViewById(R.id.iqet_input_container).getVisibility());
    }

    @Test
    public void dictationIsOffForTechniciansOutsideTheAiList() throws Exception {
        // A non-empty list of technician ids is set before the wizard opens. For the technician
        // logged in here the mic button on question 507 must be hidden.
        FirebaseRemoteConfig.getInstance().setValue("ai_servicers", "[12, 13]");
        openWizard();
        assertEquals(View.GONE, question(507).findViewById(R.id.iqet_mic).getVisibility());
    }

    // ---- J43 ----

    private ViewGroup rows() {
        return wizard.findViewById(R.id.feris_items_container);
    }

    @Test
    public void repairItemsAreAddedEditedAndDeleted() throws Exception {
        openWizard();
        answerQuestions();
        click(R.id.feq_next_button);
        RepairItemActivity item = openItem(wizard.findViewById(R.id.feris_add_item));
        // The search's clear icon brings every item back.
        RecyclerView list = openPicker(item);
        // "door" narrows the list, and tapping the right-hand icon must empty the field and
        // restore the full item count read before typing.
        int all = list.getAdapter().getItemCount();
        EditText search = picker.findViewById(R.id.atri_search_edit_text);
        search.setText("door");
        until(() -> list.getAdapter().getItemCount() < all);
        tapRightIcon(search);
        assertEquals("", text(search));
        until(() -> list.getAdapter().getItemCount() == all);
        // A misspelling matches nothing locally; the spellchecker's suggestion does, and the pick is fed back.
        pick(item, "drian pmup", "Drain pump replacement");
        until(() -> !calls("POST", "spellchecker/prod/spellcheck_feedback").isEmpty());
        assertEquals("drain pump replacement", body(calls("POST", "spellchecker/prod/spellcheck_feedback").get(0)).get("selected_phrase").getAsString());
        // Its part number is required.
        item.findViewById(R.id.ari_action_button).performClick();
        assertTrue(toasted(R.string.ari_part_number_hint));
        ((EditText) item.findViewById(R.id.ari_part_number)).setText("W10276397");
        save(item);
        // The row shows the part number, then the taxonomy path, then the item name, joined by " ·
        // ".
        assertEquals("W10276397 · Washer · Pump · Drain pump replacement", text(rows().getChildAt(0).findViewById(R.id.iri_name)));

        // Edit: one more.
        item = openItem(rows().getChildAt(0).findViewById(R.id.iri_edit_button));
        item.findViewById(R.id.ari_counter_plus).performClick();
        save(item);
        assertEquals("2", text(rows().getChildAt(0).findViewById(R.id.iri_quantity_value)));

        // A custom item: similar taxonomy items are offered first; Skip keeps the typed name.
        item = openItem(wizard.findViewById(R.id.feris_add_item));
        pick(item, "door", null);
        Dialog input = dialog();
        // Saving the empty input leaves the dialog open. The name is typed next, and the wait is
        // for a similar taxonomy row, tagged with a TaxonomyRepairItem, in the dialog's extra
        // area.
        tap(input, R.id.di_save);
        assertTrue(input.isShowing());
        ((EditText) input.findViewById(R.id.di_value_edit_text)).setText("door lock");
        until(() -> find(input.findViewById(R.id.di_extra_content_container), v -> v.getTag() instanceof TaxonomyRepairItem) != null);
        tap(input, R.id.di_save);
        assertEquals(app().getString(R.string.sri_dialog_title), title(dialog()));
        // The second save opens the similar-items dialog, whose secondary button is Skip. The
        // picker's result then carries the typed name into the item screen.
        tap(dialog(), R.id.dsp_secondary_button);
        picked(item);
        ((EditText) item.findViewById(R.id.ari_materials)).setText("30");
        save(item);
        // The custom item is the second row because the drain pump row is still first. Custom
        // items are prefixed "[Custom]".
        assertEquals("[Custom] door lock", text(rows().getChildAt(1).findViewById(R.id.iri_name)));

        // Delete the first one after confirming.
        rows().getChildAt(0).findViewById(R.id.iri_delete_button).performClick();
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three rows before the delete: the two items and the total row. After confirming, two
        // remain, and the custom item moves to the first position.
        until(() -> rows().getChildCount() == 2);
        assertEquals("[Custom] door lock", text(rows().getChildAt(0).findViewById(R.id.iri_name)));
    }

    /** J43: the custom name is typed as text, and saved before the search has run it is added as typed. */
    @Test
    public void customItemSavedBeforeTheSearchIsAddedAsTyped() throws Exception {
        openWizard();
        answerQuestions();
        click(R.id.feq_next_button);
        RepairItemActivity item = openItem(wizard.findViewById(R.id.feris_add_item));
        pick(item, "door", null);
        EditText value = dialog().findViewById(R.id.di_value_edit_text);
        // Only the class bits of the input type are compared, so flag bits do not matter. The
        // field must be plain text, not a number field.
        assertEquals(InputType.TYPE_CLASS_TEXT, value.getInputType() & InputType.TYPE_MASK_CLASS);
        value.setText("door lock");
        tap(dialog(), R.id.di_save);
        // Saving at once, before any similar-item search result arrives, must close the picker
        // straight away with the name as typed.
        assertTrue(picker.isFinishing());
        picked(item);
        ((EditText) item.findViewById(R.id.ari_materials)).setText("30");
        save(item);
        assertEquals("[Custom] door lock", text(rows().getChildAt(0).findViewById(R.id.iri_name)));
    }

    @Test
    public void freeTextItemNeedsAName() throws Exception {
        // No taxonomy for the job: the item is named in free text.
        synchronized (BackendStandIn.state()) {
            // The job's taxonomy is removed under the state lock before the wizard opens. The item
            // screen then shows the free-text name field in place of the taxonomy picker.
            BackendStandIn.state().getAsJsonObject("repairItemTaxonomy").remove("10");
        }
        openWizard();
        answerQuestions();
        click(R.id.feq_next_button);
        RepairItemActivity item = openItem(wizard.findViewById(R.id.feris_add_item));
        // An empty free-text name only shows the hint toast and keeps the item screen open.
        item.findViewById(R.id.ari_action_button).performClick();
        assertTrue(toasted(R.string.ari_free_repair_item_hint));
        assertFalse(item.isFinishing());
        ((EditText) item.findViewById(R.id.ari_free_taxonomy_repair_item)).setText("Lint filter cleaning");
        save(item);
        assertEquals("[Custom] Lint filter cleaning", text(rows().getChildAt(0).findViewById(R.id.iri_name)));
    }

    @Test
    public void lateSpellcheckLeavesNewerResults() throws Exception {
        openWizard();
        answerQuestions();
        click(R.id.feq_next_button);
        RecyclerView list = openPicker(openItem(wizard.findViewById(R.id.feris_add_item)));
        EditText search = picker.findViewById(R.id.atri_search_edit_text);
        // The spellchecker answers a misspelling only after a matching query was typed.
        synchronized (BackendStandIn.state()) {
            search.setText("drian pmup");
            until(() -> BackendStandIn.requests().stream().anyMatch(r -> r.path.endsWith("/spellcheck")));
            search.setText("door gasket");
            until(() -> list.getVisibility() == View.VISIBLE);
        }
        // finishCalls and one idle pass let the held spellcheck answer arrive last. The top row
        // must still be the door gasket match from the newer query.
        finishCalls();
        until(() -> true);
        View first = find(list, v -> v.getParent() == list && v.getTag() != null);
        assertEquals("Door gasket replacement", ((TaxonomyRepairItem) first.getTag()).getName());
    }

    // ---- J44 ----

    /** Opens Smart Voice and taps its button (start); returns the sheet. */
    private View smartVoice() {
        // The step fragment is found by its class-name tag, and the sheet is its child tagged
        // "SmartVoiceDialog". The wait needs the sheet's view before its main button can be
        // tapped.
        click(R.id.feris_add_voice_item);
        Fragment step = wizard.getSupportFragmentManager().findFragmentByTag(RepairItemsEstimateFragment.class.getName());
        Fragment[] sheet = new Fragment[1];
        until(() -> (sheet[0] = step.getChildFragmentManager().findFragmentByTag("SmartVoiceDialog")) != null && sheet[0].getView() != null);
        sheet[0].requireView().findViewById(R.id.dsv_main_button).performClick();
        return sheet[0].requireView();
    }

    @Test
    public void smartVoiceAddsTaxonomyItems() throws Exception {
        openWizard();
        answerQuestions();
        click(R.id.feq_next_button);
        View sheet = smartVoice();
        // After recognition the rows are added in the order spoken, each with its spoken quantity.
        // The first item shows no part-number prefix because none was entered.
        sheet.findViewById(R.id.dsv_main_button).performClick();
        say("one pump motor repair and two door gasket replacement");
        until(() -> rows().getChildCount() > 1);
        assertEquals(3, rows().getChildCount()); // the two items named and the total row
        assertEquals("Washer · Pump · Pump motor repair", text(rows().getChildAt(0).findViewById(R.id.iri_name)));
        assertEquals("1", text(rows().getChildAt(0).findViewById(R.id.iri_quantity_value)));
        assertEquals("Washer · Door · Door gasket replacement", text(rows().getChildAt(1).findViewById(R.id.iri_name)));
        assertEquals("2", text(rows().getChildAt(1).findViewById(R.id.iri_quantity_value)));

        // Nothing the AI can match, then a recognition error: a toast each.
        smartVoice();
        // A phrase the AI cannot match ends with the AI repair-items toast. A timeout error from
        // the recognizer ends with the speech toast.
        say("replace the flux capacitor");
        until(() -> toasted(R.string.error_estimate_ai_repair_items));
        smartVoice();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        until(() -> toasted(R.string.error_estimate_speech));
        // Without the microphone permission the sheet only says so.
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.feris_add_voice_item);
        deny();
        until(() -> toasted(R.string.error_record_audio_permission_not_granted));
        assertEquals(3, rows().getChildCount());
    }

    @Test
    public void smartVoiceAnswerAfterLeavingTheStepIsDropped() throws Exception {
        openWizard();
        answerQuestions();
        click(R.id.feq_next_button);
        View sheet = smartVoice();
        sheet.findViewById(R.id.dsv_main_button).performClick();
        say("one pump motor repair");
        // Back to the questions before the items are added.
        wizard.onBackPressed();
        long end = System.currentTimeMillis() + 3000;
        until(() -> System.currentTimeMillis() > end);
        assertEquals("1/4", step());
    }

    /** J44: a sheet ended while recording stops its clock, and an empty permission answer still lets it close. */
    @Test
    public void smartVoiceStopsItsClockAndClosesWithoutSetup() throws Exception {
        openWizard();
        answerQuestions();
        click(R.id.feq_next_button);
        View sheet = smartVoice();
        // A network error during recording shows the speech toast. The elapsed-time text is read
        // at that moment.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        until(() -> toasted(R.string.error_estimate_speech));
        // The clock counts real seconds.
        String shown = text(sheet.findViewById(R.id.dsv_record_time));
        // A real second and a little more pass and the looper runs. The unchanged text shows the
        // sheet's clock stopped with the error.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(shown, text(sheet.findViewById(R.id.dsv_record_time)));

        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.feris_add_voice_item);
        until(() -> shadowOf(wizard).getLastRequestedPermission() != null);
        // The permission answer arrives with empty permission and result arrays. The sheet's close
        // button must still remove the sheet.
        wizard.onRequestPermissionsResult(shadowOf(wizard).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        Fragment step = wizard.getSupportFragmentManager().findFragmentByTag(RepairItemsEstimateFragment.class.getName());
        step.getChildFragmentManager().findFragmentByTag("SmartVoiceDialog").requireView().findViewById(R.id.dsv_close).performClick();
        until(() -> step.getChildFragmentManager().findFragmentByTag("SmartVoiceDialog") == null);
    }

    // ---- J45 ----

    /** The service intent started last for that service. */
    private static Intent started(Class<?> service) {
        // Walks every service start in order and keeps the last whose component class name equals
        // the service's name. Returns null when that service was never started.
        Intent last = null;
        for (Intent i : shadowOf(app()).getAllStartedServices()) {
            if (i.getComponent().getClassName().equals(service.getName())) last = i;
        }
        return last;
    }

    /** Records a voice note in RecordAudioDialog; returns the upload it starts, not yet run. */
    private Intent recordOnly(Fragment voice) throws Exception {
        // The first main-button tap starts recording. Three seconds of looper time pass, and the
        // second tap stops it, which starts UploadVoiceNoteService with the note as an extra.
        click(R.id.fde_add_voice_note);
        Fragment[] sheet = new Fragment[1];
        until(() -> (sheet[0] = voice.getChildFragmentManager().findFragmentByTag("RecordAudioDialog")) != null && sheet[0].getView() != null);
        sheet[0].requireView().findViewById(R.id.dra_main_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        sheet[0].requireView().findViewById(R.id.dra_main_button).performClick();
        Intent upload = started(UploadVoiceNoteService.class);
        VoiceNote note = upload.getParcelableExtra("local_voice_note");
        // A fixed short byte sequence is written to the note's path, so the file the upload intent
        // names has content before the service runs.
        try (OutputStream out = new FileOutputStream(note.getPath())) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
        }
        return upload;
    }

    /** Records a voice note in RecordAudioDialog; the recording is uploaded by UploadVoiceNoteService. */
    private VoiceNote record(Fragment voice) throws Exception {
        Intent upload = recordOnly(voice);
        VoiceNote note = upload.getParcelableExtra("local_voice_note");
        // The upload service is not run by the system here, so it is built and handed the intent
        // directly. The wait ends when the wizard has mapped the local path to its uploaded name.
        Robolectric.buildIntentService(UploadVoiceNoteService.class, upload).create().handleIntent();
        until(() -> wizard.getUploadedVoiceNotes().containsKey(note.getPath()));
        return note;
    }

    /** Whether this process still holds the file open. */
    private static boolean heldOpen(String path) throws Exception {
        // Each entry under /proc/self/fd is a symbolic link to an open file of this process. A
        // link target starting with the path means the file is still open. Entries closed between
        // listing and reading throw and are skipped.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).toString().startsWith(path)) return true;
                } catch (IOException closedMeanwhile) {
                    // skipped
                }
            }
        }
        return false;
    }

    @Test
    public void mediaStepUploadsPhotosAndVoiceNotes() throws Exception {
        // External storage is reported as mounted before the wizard opens, which the voice-note
        // recording in this test depends on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openWizard();
        answerQuestions();
        toMediaStep();
        // The media step's Next button stays hidden until media is added, and appears once the two
        // uploads are done.
        assertEquals(View.GONE, wizard.findViewById(R.id.fem_next_button).getVisibility());
        // Two photos from the Photo Picker, then one removed.
        click(R.id.upload_btn);
        shadowOf(wizard).receiveResult(nextStarted(wizard), Activity.RESULT_OK, picked(2));
        until(() -> wizard.findViewById(R.id.fem_next_button).getVisibility() == View.VISIBLE && wizard.getUploadedEstimateImages().size() == 2);
        Fragment media = wizard.getSupportFragmentManager().findFragmentByTag(MediaEstimateFragment.class.getName());
        find(media.getChildFragmentManager().findFragmentById(R.id.fem_images_fragment).requireView(),
                v -> v.getId() == R.id.iide_remove && v.getVisibility() == View.VISIBLE).performClick();
        // Removing one of the two photos needs the alert's positive button. The name of the
        // remaining one is kept to compare with the submitted images.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> wizard.getUploadedEstimateImages().size() == 1);
        String photo = wizard.getAllUploadedImages().get(wizard.getUploadedEstimateImages().get(0));

        // Two voice notes; the first is removed again.
        Fragment voice = media.getChildFragmentManager().findFragmentById(R.id.fem_voice_notes_fragment);
        VoiceNote first = record(voice);
        VoiceNote second = record(voice);
        // After the second recording and its upload, the file at its path must no longer be open
        // in this process.
        assertFalse(heldOpen(second.getPath()));
        String firstName = wizard.getUploadedVoiceNotes().get(first.getPath());
        find(voice.requireView(), v -> v.getId() == R.id.ivn_remove && first.equals(v.getTag())).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the removal starts DeleteMediaService. It is run directly, and its DELETE for
        // the first note's uploaded name must be answered with 204.
        until(() -> started(DeleteMediaService.class) != null);
        Robolectric.buildIntentService(DeleteMediaService.class, started(DeleteMediaService.class)).create().handleIntent();
        assertEquals(204, calls("DELETE", API + "temp_media/" + firstName).get(0).code);

        click(R.id.fem_next_button);
        until(() -> "4/4".equals(step()));
        submit();
        JsonObject sent = body(calls("POST", API + "form_based_estimate").get(0));
        // The submitted body lists only the photo that was kept and the second voice note. The
        // stored estimate holds one voice memo.
        assertEquals("[\"" + photo + "\"]", sent.get("images").toString());
        assertEquals("[\"" + wizard.getUploadedVoiceNotes().get(second.getPath()) + "\"]", sent.get("voiceMemos").toString());
        assertEquals(1, estimate().getAsJsonArray("voiceMemos").size());
        // No voice or AI input: no analytics. Over the limit, the estimate waits and the tab asks to call.
        assertEquals(0, BackendStandIn.state().getAsJsonArray("aiAnalytics").size());
        // With no voice or AI input, no analytics are written. The $675 total is above the limit,
        // so the estimate is stored as waiting and the overview shows the please-call popup.
        assertEquals("waiting", estimate().get("status").getAsString());
        shadowOf(overview).receiveResult(wizardIntent, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
        until(() -> shown(R.string.please_call_super));
    }

    @Test
    public void voiceNoteUploadWithoutConnectionIsReported() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openWizard();
        answerQuestions();
        toMediaStep();
        Fragment media = wizard.getSupportFragmentManager().findFragmentByTag(MediaEstimateFragment.class.getName());
        Intent upload = recordOnly(media.getChildFragmentManager().findFragmentById(R.id.fem_voice_notes_fragment));
        // The connection drops before the upload is sent.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildIntentService(UploadVoiceNoteService.class, upload).create().handleIntent();
        until(() -> toasted(R.string.error_no_internet));
        assertTrue(wizard.getUploadedVoiceNotes().isEmpty());
    }

    @Test
    public void laterPhotoOptionAsksForQuestionPhotos() throws Exception {
        openWizard();
        answerQuestions();
        // "Misuse" is the cause's second option that takes photos.
        choose(504, "Misuse");
        ((SpinnerQuestionView) question(504)).setAdditionalInput("Overloaded drum");
        toMediaStep();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.fem_question_images_fragment).getVisibility());
    }

    @Test
    public void failedQuestionPhotoUploadIsReported() throws Exception {
        openWizard();
        answerQuestions();
        // The control board is saved at quantity 1, so the wizard reaches the media step where the
        // question-photo upload view appears.
        choose(504, "Wear and tear"); // asks for photos on the media step
        click(R.id.feq_next_button);
        until(() -> wizard.findViewById(R.id.feris_add_item) != null);
        RepairItemActivity item = openItem(wizard.findViewById(R.id.feris_add_item));
        pick(item, "control board", "Control board replacement");
        save(item);
        click(R.id.feris_next_button);
        until(() -> wizard.findViewById(R.id.eeqm_upload_view) != null);
        // Without a connection the question photo's upload fails.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(R.id.eeqm_upload_view);
        shadowOf(wizard).receiveResult(nextStarted(wizard), Activity.RESULT_OK, picked(1));
        until(() -> toasted(R.string.error_image_upload));
        assertFalse(dialog().isShowing());
    }

    /** J45: a recording kept across leaving and coming back is the one saved; a cancel mid-recording stops the clock; the open sheet survives re-creation. */
    @Test
    public void voiceNoteRecordingSurvivesLeavingAndStopsOnCancel() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openWizard();
        answerQuestions();
        toMediaStep();
        Fragment media = wizard.getSupportFragmentManager().findFragmentByTag(MediaEstimateFragment.class.getName());
        Fragment voice = media.getChildFragmentManager().findFragmentById(R.id.fem_voice_notes_fragment);
        click(R.id.fde_add_voice_note);
        Fragment[] sheet = new Fragment[1];
        until(() -> (sheet[0] = voice.getChildFragmentManager().findFragmentByTag("RecordAudioDialog")) != null && sheet[0].getView() != null);
        // The time is taken just before recording starts. The saved note's file name carries a
        // number between its first underscore and the first dot, and that number must not be later
        // than this time. A name such as a_1234.b yields 1234, which shows the file kept after
        // stop and start is the one recording began with.
        long opened = System.currentTimeMillis();
        sheet[0].requireView().findViewById(R.id.dra_main_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The app goes to the background and comes back.
        new Instrumentation().callActivityOnStop(wizard);
        new Instrumentation().callActivityOnStart(wizard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        sheet[0].requireView().findViewById(R.id.dra_main_button).performClick();
        VoiceNote note = started(UploadVoiceNoteService.class).getParcelableExtra("local_voice_note");
        String name = new java.io.File(note.getPath()).getName();
        assertTrue(name, Long.parseLong(name.substring(name.indexOf('_') + 1, name.indexOf('.'))) <= opened);

        click(R.id.fde_add_voice_note);
        until(() -> (sheet[0] = voice.getChildFragmentManager().findFragmentByTag("RecordAudioDialog")) != null && sheet[0].getView() != null);
        View view = sheet[0].requireView();
        view.findViewById(R.id.dra_main_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Cancel is tapped two seconds into the second recording and the sheet is removed. Its
        // view is kept so the clock text can be read after removal.
        view.findViewById(R.id.dra_cancel).performClick();
        until(() -> voice.getChildFragmentManager().findFragmentByTag("RecordAudioDialog") == null);
        // The clock counts real seconds.
        String shown = text(view.findViewById(R.id.dra_record_time));
        // A real second and a little more pass. The clock text must be unchanged, which shows
        // cancelling stopped the clock.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(shown, text(view.findViewById(R.id.dra_record_time)));

        // The screen is re-created while the sheet is open.
        click(R.id.fde_add_voice_note);
        until(() -> voice.getChildFragmentManager().findFragmentByTag("RecordAudioDialog") != null);
        // The wizard is re-created while a new sheet is open. The old instance must reach
        // destroyed without the open sheet failing.
        wizard.recreate();
        until(wizard::isDestroyed);
    }
}
