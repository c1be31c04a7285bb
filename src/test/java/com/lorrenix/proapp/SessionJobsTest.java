/*
 * Drives the app's activities under Robolectric to check three things: the splash screen sends a
 * user with no session to LoginActivity and a user with a session to HomeActivity; a good login
 * starts HomeActivity and saves the cookie and e-mail in ProPrefs; and bad input shows a message
 * on the login screen. Both helpers build a fresh activity through its lifecycle, and the tests
 * then read which activity that instance asked to start.
 */
package com.lorrenix.proapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrenix.proapp.activities.HomeActivity;
import com.lorrenix.proapp.activities.LoginActivity;
import com.lorrenix.proapp.activities.SplashScreenActivity;
import com.lorrenix.proapp.prefs.ProPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** J1 (routing by session state) and J2 (log in). */
public class SessionJobsTest extends AppTest {

    private static String routeFromSplash() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Advances the paused main looper by two seconds so any delayed task the splash posted can
        // run; if nothing was started by then, getNextStartedActivity gives null and the next line
        // throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashRoutesBySession() throws Exception {
        // Expects LoginActivity, so this check must run before logIn stores a session.
        assertEquals(LoginActivity.class.getName(), routeFromSplash());
        logIn(EMAIL, PASSWORD);
        assertEquals(HomeActivity.class.getName(), routeFromSplash());
    }

    private static LoginActivity typeLogin(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.al_et_email)).setText(email);
        ((EditText) login.findViewById(R.id.al_et_password)).setText(password);
        // performClick runs the button's listener at once, on the test thread.
        login.findViewById(R.id.al_btn_login).performClick();
        return login;
    }

    @Test
    public void logInStoresSessionAndOpensHome() {
        LoginActivity login = typeLogin(EMAIL, PASSWORD);
        assertEquals(HomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(ProPrefs.getAuthCookie().startsWith("_super_token="));
        assertEquals(EMAIL, ProPrefs.getTechnicianEmail());
    }

    @Test
    public void logInErrorsAreShown() {
        // The empty e-mail message is compared right after the click without waiting, so this
        // check needs that message to be set synchronously.
        LoginActivity empty = typeLogin("", PASSWORD);
        TextView error = empty.findViewById(R.id.al_error_message);
        assertEquals(empty.getString(R.string.error_email_empty), error.getText().toString());

        LoginActivity wrong = typeLogin(EMAIL, "wrong");
        TextView wrongError = wrong.findViewById(R.id.al_error_message);
        // The wrong-password answer comes later, so the test polls until the error view is visible
        // and then only requires some text in it.
        waitFor(() -> wrongError.getVisibility() == android.view.View.VISIBLE);
        assertTrue(wrongError.getText().length() > 0);
        assertTrue(!ProPrefs.isLoggedIn());
    }
}
