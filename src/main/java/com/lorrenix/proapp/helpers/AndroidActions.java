/*
 * Each public method builds a view or dial intent and passes it to the private start helper, which
 * reports whether some app took it. The store and navigation methods use that result to retry with
 * a second, more general intent.
 */
package com.lorrenix.proapp.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorrenix.proapp.constants.SuperConfig;
import com.lorrenix.proapp.entities.PlanType;

import timber.log.Timber;

/**
 * Hands actions (dial, browse, navigate, store) to other apps.
 */
public class AndroidActions {

    public static void dialNumber(Context context, String phone) {
        // Without the null check, string concatenation would produce "tel:null".
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (phone == null ? "" : phone))));
    }

    /**
     * Dials the support line of the plan; null counts as SUPER.
     */
    public static void dialSuper(Context context, PlanType planType) {
        String phone = SuperConfig.CALL_SUPER_NUMBER;
        if (planType == PlanType.HOME_SERVE) {
            phone = SuperConfig.CALL_HOME_SERVE_NUMBER;
        } else if (planType == PlanType.PLATINUM) {
            phone = SuperConfig.CALL_PLATINUM_NUMBER;
        }
        dialNumber(context, phone);
    }

    public static void openSuperGooglePlay(Context context) {
        String id = context.getPackageName();
        // The market: scheme needs a store app; when none handles it, the same listing opens as a
        // web page.
        if (!start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)))) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + id);
        }
    }

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Turn-by-turn navigation in Google Maps, or any map app when Maps is missing.
     */
    public static void openNavigationApp(Context context, double lat, double lng) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng));
        // Pinning the package makes the intent fail when Maps is absent, which is what triggers
        // the geo: retry.
        intent.setPackage("com.google.android.apps.maps");
        if (!start(context, intent)) {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng)));
        }
    }

    private static boolean start(Context context, Intent intent) {
        // A non-activity context, such as the application context, has no task to launch into, so
        // the new-task flag is needed there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Timber.e(e);
            return false;
        }
    }
}
