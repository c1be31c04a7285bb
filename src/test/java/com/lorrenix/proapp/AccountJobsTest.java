/*
 * Drives account flows end to end under Robolectric against BackendStandIn. Each test logs in when
 * it needs a session, opens real activities and clicks their views. It then checks the started
 * intents, dialogs, toasts, ProPrefs values and the backend's JSON state or recorded requests.
 * Network answers arrive off the main thread, so every check that depends on a reply goes through
 * waitFor or nextStarted, which keep running the main looper. The helpers return the backend state
 * as live JSON, so tests edit it in place to set up a case, relying on the backend being reloaded
 * before each test.
 */
package com.lorrenix.proapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lorrenix.proapp.activities.ChooseTechnicianActivity;
import com.lorrenix.proapp.activities.EditPersonalDataActivity;
import com.lorrenix.proapp.activities.HomeActivity;
import com.lorrenix.proapp.activities.LoginActivity;
import com.lorrenix.proapp.activities.SettingsActivity;
import com.lorrenix.proapp.activities.SplashScreenActivity;
import com.lorrenix.proapp.backend.BackendStandIn;
import com.lorrenix.proapp.dialogs.SuperPopupDialog;
import com.lorrenix.proapp.prefs.ProPrefs;
import com.lorrenix.proapp.services.RegisterPushTokenService;
import com.lorrenix.proapp.services.RevokePushTokenService;
import com.lorrenix.proapp.services.SuperFirebaseMessagingService;
import com.lorrenix.proapp.services.UpdatePushTokenService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

/** J3-J11: support call, technician choice, push token, settings, personal data, logout, 401, notification prompt. */
public class AccountJobsTest extends AppTest {

    /**
     * Scans the backend's technicians array and returns the live object, so changes to it change
     * what the backend serves; an unknown id gives null.
     */
    private static JsonObject technician(int id) {
        for (JsonElement e : BackendStandIn.state().getAsJsonArray("technicians")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonArray pushTokens() {
        return BackendStandIn.state().getAsJsonArray("pushTokens");
    }

    /**
     * Advances the paused main looper's clock by the given milliseconds, running delayed posts
     * that fall due, such as the splash screen's navigation.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs RegisterPushTokenService as startService would and returns the token it stored. */
    private static String registerPushToken() {
        // Flags 0 and start id 1 mirror a first startService; the token is stored only when the
        // backend's answer arrives, hence the wait.
        Robolectric.buildService(RegisterPushTokenService.class).create().startCommand(0, 1);
        waitFor(() -> !TextUtils.isEmpty(ProPrefs.getPushToken()));
        return ProPrefs.getPushToken();
    }

    /** Runs the JobIntentService's work; Robolectric's JobScheduler keeps the job but not its work. */
    private static void runUpdateWork(String token) throws Exception {
        // onHandleWork is protected, so reflection calls it directly on the test thread, and the
        // work has finished when invoke returns.
        Method work = UpdatePushTokenService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(UpdatePushTokenService.class).create().get(), new Intent().putExtra("token", token));
    }

    private static <T extends Activity> T open(Class<T> type) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void loginProblemDialsSupport() {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.al_login_problem).performClick();
        Intent dial = nextStarted(login);
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // involved.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+15555550100"), dial.getData());
    }

    private static ChooseTechnicianActivity chooseFromSplash() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Two seconds covers the splash delay. With a session but technician id -1, the splash
        // then starts the technician chooser, which is launched from its intent.
        idle(2000);
        return launch(shadowOf(splash).getNextStartedActivity());
    }

    private static View tile(ChooseTechnicianActivity choose, int position) {
        RecyclerView grid = choose.findViewById(R.id.act_recycler_view);
        waitFor(() -> {
            // The grid is measured and laid out by hand at a fixed 1080x1920 on each poll, because
            // RecyclerView creates child views only during layout and its data arrives later from
            // the network.
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
            return grid.getChildCount() > position;
        });
        return grid.getChildAt(position).findViewById(R.id.ict_content_container);
    }

    @Test
    public void chooseTechnicianOpensSessionAndHome() throws Exception {
        logIn(EMAIL, PASSWORD);
        // A technician id of -1 makes the splash send the app to the chooser instead of home.
        ProPrefs.putTechnicianId(-1);
        ChooseTechnicianActivity choose = chooseFromSplash();
        // Taken before the choice, so the assertion below can prove the session cookie was
        // replaced.
        String cookie = ProPrefs.getAuthCookie();
        tile(choose, 1).performClick();
        confirm();
        assertEquals(HomeActivity.class.getName(), nextStarted(choose).getComponent().getClassName());
        assertEquals(12, ProPrefs.getTechnicianId());
        assertEquals("Sam Lee", ProPrefs.getTechnicianName());
        assertNotEquals(cookie, ProPrefs.getAuthCookie());
        assertTrue(choose.isFinishing());
        // The first service started after a choice must be the push token registration.
        assertEquals(RegisterPushTokenService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void chooseTechnicianEmptyListAndError() throws Exception {
        logIn(EMAIL, PASSWORD);
        ProPrefs.putTechnicianId(-1);
        ChooseTechnicianActivity choose = chooseFromSplash();
        // The tile is fetched while technician 12 still exists, so the screen offers a technician
        // the server no longer has.
        View sam = tile(choose, 1);
        // The backend answers on other threads, so the state is edited under its monitor.
        synchronized (BackendStandIn.state()) {
            BackendStandIn.state().getAsJsonArray("technicians").remove(technician(12));
        }
        sam.performClick();
        confirm();
        View grid = choose.findViewById(R.id.act_technicians_container);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not found"));
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The failed choice leaves the stored id at -1 and keeps the chooser open with its grid
        // shown.
        assertEquals(-1, ProPrefs.getTechnicianId());
        assertFalse(choose.isFinishing());

        // No technician may use the app: the empty view.
        synchronized (BackendStandIn.state()) {
            // Technician 12 is already gone, so taking the app permission from 11 and 13 leaves
            // nobody who may use the app.
            for (int id : new int[]{11, 13}) technician(id).getAsJsonArray("permissions").remove(new JsonPrimitive("mobile_app.use"));
        }
        ChooseTechnicianActivity empty = chooseFromSplash();
        View none = empty.findViewById(R.id.act_no_technicians_container);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.act_technicians_container).getVisibility());
    }

    @Test
    public void registerPushTokenStoresAcceptedToken() throws Exception {
        logIn(EMAIL, PASSWORD);
        String token = registerPushToken();
        // The registered token must be exactly the one Firebase handed out.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token);
        JsonObject stored = pushTokens().get(0).getAsJsonObject();
        assertEquals(token, stored.get("token").getAsString());
        assertEquals("android", stored.get("os").getAsString());
        assertEquals("2.7.10", stored.get("appVersion").getAsString());
        // The backend ties the token to technician 11, the one the login session belongs to.
        assertEquals(11, stored.get("_technicianId").getAsInt());
    }

    @Test
    public void rejectedRegistrationClearsToken() {
        // There is no login here, so the backend refuses the registration and the stale token must
        // be cleared.
        ProPrefs.putPushToken("stale");
        Robolectric.buildService(RegisterPushTokenService.class).create().startCommand(0, 1);
        waitFor(() -> TextUtils.isEmpty(ProPrefs.getPushToken()));
    }

    @Test
    public void newTokenReplacesRegisteredOne() throws Exception {
        logIn(EMAIL, PASSWORD);
        registerPushToken();
        Robolectric.buildService(SuperFirebaseMessagingService.class).create().get().onNewToken("rotated");
        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // onNewToken only schedules job 1001; the test then runs its work directly with the same
        // token.
        assertNotNull(jobs.getPendingJob(1001));
        runUpdateWork("rotated");
        assertEquals("rotated", ProPrefs.getPushToken());
        // The backend's single token record is updated in place rather than added.
        assertEquals("rotated", pushTokens().get(0).getAsJsonObject().get("token").getAsString());

        // Without a stored token nothing is sent.
        ProPrefs.putPushToken(null);
        // Counting the recorded requests before and after proves the work sent nothing.
        int sent = BackendStandIn.requests().size();
        runUpdateWork("again");
        assertEquals(sent, BackendStandIn.requests().size());
        assertTrue(TextUtils.isEmpty(ProPrefs.getPushToken()));
    }

    private static SettingsActivity settingsFromDrawer() {
        HomeActivity home = open(HomeActivity.class);
        // Settings is reached through the home drawer's item, and the started intent is checked
        // before it is launched.
        home.findViewById(R.id.fnd_item_settings).performClick();
        Intent settings = nextStarted(home);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        return launch(settings);
    }

    @Test
    public void settingsShowsAndRefreshesTechnician() throws Exception {
        logIn(EMAIL, PASSWORD);
        synchronized (BackendStandIn.state()) {
            // The phone is changed only on the server, so a shown 555-0999 proves the screen
            // refreshed rather than reading stored prefs.
            technician(11).addProperty("phone", "5125550999");
        }
        SettingsActivity settings = settingsFromDrawer();
        TextView data = settings.findViewById(R.id.as_technician_data);
        waitFor(() -> data.getText().toString().contains("555-0999"));
        assertTrue(data.getText().toString().startsWith("Alex Morgan"));
        assertEquals(EMAIL, ((TextView) settings.findViewById(R.id.as_email)).getText().toString());
        assertEquals("Northside Appliance Repair", ((TextView) settings.findViewById(R.id.as_company)).getText().toString());
        // The refresh also writes the raw digits back into prefs, while the screen shows them
        // formatted.
        assertEquals("5125550999", ProPrefs.getTechnicianPhone());
    }

    private static EditPersonalDataActivity editFrom(SettingsActivity settings) {
        settings.findViewById(R.id.as_technician_data).performClick();
        // The edit screen is started for a result and launched from that pending intent.
        return launch(shadowOf(settings).getNextStartedActivityForResult().intent);
    }

    @Test
    public void editPersonalDataSavesNameAndPhone() throws Exception {
        logIn(EMAIL, PASSWORD);
        SettingsActivity settings = open(SettingsActivity.class);
        EditPersonalDataActivity edit = editFrom(settings);
        ((EditText) edit.findViewById(R.id.aepd_name)).setText("Alex J. Morgan");
        ((EditText) edit.findViewById(R.id.aepd_phone)).setText("5125550177");
        edit.findViewById(R.id.aepd_btn_save).performClick();
        waitFor(edit::isFinishing);
        // 100 is the result code the edit screen sets after a successful save.
        assertEquals(100, shadowOf(edit).getResultCode());
        assertEquals(edit.getString(R.string.success_profile_updated), ShadowToast.getTextOfLatestToast());
        assertEquals("5125550177", technician(11).get("phone").getAsString());
        assertEquals("Alex J. Morgan", ProPrefs.getTechnicianName());

        // Hands that result back to settings, which must redraw the name and pass result 100 on to
        // its own caller.
        shadowOf(settings).receiveResult(new Intent(settings, EditPersonalDataActivity.class), 100, null);
        assertTrue(((TextView) settings.findViewById(R.id.as_technician_data)).getText().toString().startsWith("Alex J. Morgan"));
        assertEquals(100, shadowOf(settings).getResultCode());
    }

    @Test
    public void editPersonalDataMistakesKeepSaveOff() throws Exception {
        logIn(EMAIL, PASSWORD);
        EditPersonalDataActivity edit = open(EditPersonalDataActivity.class);
        EditText name = edit.findViewById(R.id.aepd_name);
        EditText phone = edit.findViewById(R.id.aepd_phone);
        View save = edit.findViewById(R.id.aepd_btn_save);
        // Data loaded from the logged-in technician is valid, so Save starts enabled.
        assertTrue(save.isEnabled());
        phone.setText("123");
        assertFalse(save.isEnabled());
        // The keyboard's Done key on the phone field sends nothing either.
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Save stays visible because Done with an invalid phone starts no request.
        assertEquals(View.VISIBLE, save.getVisibility());
        phone.setText("5125550123");
        name.setText("");
        assertFalse(save.isEnabled());

        // A blank name passes the check; the server's refusal brings Save back.
        name.setText("  ");
        // A whitespace-only name gets past the screen's own check, so the request is sent and the
        // server refuses it.
        save.performClick();
        waitFor(() -> save.getVisibility() == View.VISIBLE);
        assertFalse(edit.isFinishing());
        // The refusal leaves the activity open and the server's name unchanged.
        assertEquals("Alex Morgan", technician(11).get("name").getAsString());
    }

    @Test
    public void logOutRevokesTokenAndClearsSession() throws Exception {
        logIn(EMAIL, PASSWORD);
        String token = registerPushToken();
        // Clearing the phone gives the wait below a signal: the settings refresh writes it back
        // when it arrives.
        ProPrefs.putTechnicianPhone(null);
        SettingsActivity settings = open(SettingsActivity.class);
        // As a user does, log out once the screen's refresh has come in.
        waitFor(() -> !TextUtils.isEmpty(ProPrefs.getTechnicianPhone()));
        // The click handler is called directly with a null view; the confirmation dialog then has
        // to be accepted.
        settings.onLogOutClicked(null);
        confirm();
        assertEquals(LoginActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertFalse(ProPrefs.isLoggedIn());
        assertEquals(-1, ProPrefs.getTechnicianId());
        assertTrue(TextUtils.isEmpty(ProPrefs.getTechnicianName()));
        // Logout clears the session, technician and push token locally before any revoke request.
        assertTrue(TextUtils.isEmpty(ProPrefs.getPushToken()));

        // The revoke service runs after logout(), as on a device.
        Intent revoke = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(RevokePushTokenService.class, revoke).create().handleIntent();
        // The first DELETE the backend recorded is the revoke; its query carries the token
        // registered above.
        BackendStandIn.Recorded revoked = BackendStandIn.requests().stream().filter(r -> r.method.equals("DELETE")).findFirst().get();
        assertTrue(revoked.path.endsWith("push_tokens?token=" + token));
        assertEquals(200, revoked.code);
        // The backend answered 200 and dropped the only token record.
        assertEquals(0, pushTokens().size());
    }

    @Test
    public void rejectedSessionReturnsToLogin() throws Exception {
        logIn(EMAIL, PASSWORD);
        BackendStandIn.start(); // the server forgets the session
        SettingsActivity settings = open(SettingsActivity.class);
        Intent login = nextStarted(settings);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TOP lets login replace the screens above it in the back stack, and the settings
        // screen finishes.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void homeAsksForNotificationsAtMostTwice() throws Exception {
        logIn(EMAIL, PASSWORD);
        // With notifications disabled, the home screen shows its prompt after a short delay, which
        // the 1100 ms idle covers.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        HomeActivity home = open(HomeActivity.class);
        idle(1100);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof SuperPopupDialog && first.isShowing());

        // Action asks the system; a denial shows the popup again.
        first.findViewById(R.id.dsp_action_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // A denial is delivered through the activity callback as the system would send it, with
        // the request code the activity used.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog second = ShadowDialog.getLatestDialog();
        // The second prompt is a new dialog instance, not the first one shown again.
        assertNotSame(first, second);
        assertTrue(second.isShowing());

        // Shown twice: the next home screen does not ask.
        open(HomeActivity.class);
        idle(1100);
        // No new dialog appears on the third home screen, so the latest is still the second
        // prompt.
        assertSame(second, ShadowDialog.getLatestDialog());
    }
}
