/*
 * Gives five activity lifecycle callbacks empty defaults, which leaves onActivityStarted and
 * onActivityStopped as the only methods an implementer must write. It suits code that only needs
 * to follow activities becoming visible and hidden.
 */
package com.lorrenix.proapp.helpers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface SuperActivityLifecycleCallbacks extends Application.ActivityLifecycleCallbacks {

    @Override
    default void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        // not used
    }

    @Override
    default void onActivityResumed(@NonNull Activity activity) {
        // not used
    }

    @Override
    default void onActivityPaused(@NonNull Activity activity) {
        // not used
    }

    @Override
    default void onActivityDestroyed(@NonNull Activity activity) {
        // not used
    }

    @Override
    default void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
        // not used
    }
}
