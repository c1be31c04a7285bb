/*
 * Shows toasts through StyleableToast, each styled by one of four style resources, and silently
 * skips any request whose target cannot host a toast. The Fragment overloads forward to the
 * Context overloads through the hosting activity. The Context overloads check the context before
 * building the toast, and the string-resource overloads resolve the text only after that check.
 */
package com.lorrenix.proapp.helpers;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.lorrenix.proapp.R;

import io.github.muddz.styleabletoast.StyleableToast;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Provides styled Toast messages
 */
public class SuperToast {

    /**
     * Source-retention IntDef: lint flags an int that is not one of the four style constants, but
     * nothing is checked at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TOAST_SUCCESS, TOAST_ERROR, TOAST_WARNING, TOAST_INFO})
    public @interface ToastType {
    }

    public final static int TOAST_SUCCESS = R.style.ToastSuccess;
    public final static int TOAST_ERROR = R.style.ToastError;
    public final static int TOAST_WARNING = R.style.ToastWarning;
    public final static int TOAST_INFO = R.style.ToastInfo;

    public static void show(Fragment fragment, @StringRes int msg, @ToastType int toastType) {
        if (fragment != null && fragment.isVisible()) // fragment isVisible also valid when it is attached to Activity
            show(fragment.getActivity(), msg, toastType);
    }

    public static void show(Fragment fragment, String msg, @ToastType int toastType) {
        if (fragment != null && fragment.isVisible())
            show(fragment.getActivity(), msg, toastType);
    }

    public static void show(Context context, @StringRes int msg, @ToastType int toastType) {
        if (isContextValid(context)) {
            String text = context.getString(msg);
            StyleableToast.makeText(context, text, toastType).show();
        }
    }

    public static void show(Context context, String msg, @ToastType int toastType) {
        if (isContextValid(context))
            StyleableToast.makeText(context, msg, toastType).show();
    }

    /**
     * A null context gives false, and a context that is not an Activity, such as the application
     * context, gives true. An Activity passes only while it is neither finishing nor destroyed.
     */
    private static boolean isContextValid(Context context) {
        if (context != null) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                return !activity.isFinishing() && !activity.isDestroyed();
            }
            return true;
        }
        return false;
    }
}
