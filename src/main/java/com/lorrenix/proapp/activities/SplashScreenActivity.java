/*
 * Entry screen that chooses where the app goes at launch. When a launcher MAIN intent arrives
 * while the task already holds other activities, it finishes at once, so the existing task resumes
 * instead of starting over. Otherwise it records the app version, lets AppLinkHelper try to handle
 * a deep link, and if none is handled, waits SPLASH_DELAY ms before routing to technician choice,
 * home or login based on ProPrefs. The pending jump is removed in onDestroy.
 */
package com.lorrenix.proapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.helpers.AppLinkHelper;
import com.lorrenix.proapp.prefs.ProPrefs;

import timber.log.Timber;

public class SplashScreenActivity extends AppCompatActivity {

    private Handler handler;
    // the version from which new login flow is used
    public static final String NEW_LOGIN_VERSION = "2.5.0";
    private static final int SPLASH_DELAY = 1200; // ms
    private Runnable jumpRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a launcher-started instance that is not the task root is finished; other intents go
        // on normally.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                Timber.w("SplashScreenActivity is not the root.  Finishing SplashScreenActivity instead of launching.");
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_splash_screen);

        versionUpgradeCheck();

        // A true return means the deep link was handled, so no timed jump is scheduled and handler
        // stays null.
        if (!AppLinkHelper.handleDeepLinkIntent(this, getIntent())) {

            jumpRunnable = this::jump;
            handler = new Handler();
            handler.postDelayed(jumpRunnable, SPLASH_DELAY);
        }
    }

    private void versionUpgradeCheck() {
        String prevVersion = ProPrefs.getAppVersion();
        String currVersion = "2.7.10";
        // Clears the session only when no version was stored yet and the current version string
        // equals NEW_LOGIN_VERSION.
        if (TextUtils.isEmpty(prevVersion) && currVersion.equals(NEW_LOGIN_VERSION)) {
            ProPrefs.logout();
        }
        // Written on every launch, so the empty-version check above can succeed only on the first
        // run that stores a version.
        ProPrefs.putAppVersion(currVersion);
    }

    @Override
    protected void onDestroy() {
        // The handler is null when a deep link was handled in onCreate, so there is nothing to
        // remove then.
        if (handler != null) {
            handler.removeCallbacks(jumpRunnable);
            handler = null;
        }
        super.onDestroy();
    }

    private void jump() {
        // Stops a jump that fires after the screen already began finishing from starting another
        // activity.
        if (isFinishing()) {
            return;
        }

        if (ProPrefs.isLoggedIn()) {
            // Logged in but with no technician id (zero or negative) leads to choosing a
            // technician first.
            if (ProPrefs.getTechnicianId() <= 0) {
                startActivity(new Intent(this, ChooseTechnicianActivity.class));
            } else {
                startActivity(new Intent(this, HomeActivity.class));
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        // The fade must be set right after startActivity and before finish to apply to this
        // transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
