package com.lorrenix.proapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.lorrenix.proapp.constants.Constants;
import com.lorrenix.proapp.constants.SuperConfig;
import com.lorrenix.proapp.helpers.NotificationHelper;
import com.lorrenix.proapp.helpers.SuperActivityLifecycleCallbacks;
import com.lorrenix.proapp.prefs.EncryptedPrefs;

import java.util.Collections;

import timber.log.Timber;

/**
 * Application: sets up prefs, notification channels and remote config, and tracks whether any
 * activity is started (foreground).
 */
public class ProApp extends Application {

    private static Context context;
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Timber.plant(new Timber.DebugTree());
        EncryptedPrefs.init(this);
        NotificationHelper.createNotificationChannels(this);

        registerActivityLifecycleCallbacks(new SuperActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                startedActivities--;
            }
        });

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(SuperConfig.REMOTE_CONFIG_INTERVAL)
                .build());
        // No prompt overrides until fetched: the helpers then use their built-in prompts.
        remoteConfig.setDefaultsAsync(Collections.<String, Object>singletonMap(Constants.REMOTE_CONFIG_AI_PROMPTS, "[]"));
        remoteConfig.fetchAndActivate();
    }

    /**
     * The application context; set in onCreate, usable from any thread.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * True while at least one activity is started.
     */
    public boolean isForeground() {
        return startedActivities > 0;
    }
}
