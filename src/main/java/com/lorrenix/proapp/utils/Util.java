/*
 * Groups stateless static helpers. The emptiness and membership checks treat null as empty or
 * absent. The unit helpers convert money and screen density, and the view helpers act on the
 * keyboard and on text views passed in. JSON is serialised through the Moshi instance from
 * ServiceBuilder. Nothing is kept between calls; the view helpers change the given view's paint or
 * drawables in place.
 */
package com.lorrenix.proapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.core.content.ContextCompat;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.helpers.GravityCompoundDrawable;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.squareup.moshi.Types;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Null-safe emptiness checks and small view, unit and JSON helpers.
 */
public class Util {

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isSetEmpty(Set<?> set) {
        return set == null || set.isEmpty();
    }

    public static boolean isMapEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Covers any Collection, so it also accepts the lists and sets that the type-specific checks
     * above take.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * A null array contains nothing; otherwise a linear scan stops at the first match.
     */
    public static boolean arrayContains(int[] array, int value) {
        if (array == null) {
            return false;
        }
        for (int item : array) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rounded, so 12.5 gives 1250.
     */
    public static int dollarsToCents(double dollars) {
        // Rounding after multiplying absorbs binary error. 0.29 * 100 is 28.999999999999996, which
        // rounds to 29 where a plain cast would give 28. Math.round returns a long, narrowed here
        // to int.
        return (int) Math.round(dollars * 100);
    }

    /**
     * Uses the system density, so it needs no Context.
     */
    public static int dpToPx(int dp) {
        // For example, at density 2.625, 16 dp gives 42 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static void closeSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // Without a focused view, the decor view still supplies a window token for the input
        // method manager.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        activity.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String getCrashlyticsIdentifier(int servicerId, int technicianId) {
        // For example, servicer 7 and technician 12 give "7_12".
        return servicerId + "_" + technicianId;
    }

    /**
     * Keeps the start drawable at the top line of multi-line text, centred on a line of
     * minHeightRes.
     */
    public static void alignDrawable(TextView tv, @DimenRes int minHeightRes) {
        Drawable[] drawables = tv.getCompoundDrawablesRelative();
        // Relative drawables come in start, top, end, bottom order, so index 0 is the start
        // drawable.
        Drawable start = drawables[0];
        if (start == null) {
            return;
        }
        Drawable aligned = new GravityCompoundDrawable(start, tv.getResources().getDimensionPixelSize(minHeightRes));
        // setCompoundDrawablesRelative uses the drawables' existing bounds, so both the wrapped
        // drawable and its wrapper get the start drawable's intrinsic size; the wrapper's bounds
        // set the room the TextView reserves.
        start.setBounds(0, 0, start.getIntrinsicWidth(), start.getIntrinsicHeight());
        aligned.setBounds(0, 0, start.getIntrinsicWidth(), start.getIntrinsicHeight());
        tv.setCompoundDrawablesRelative(aligned, drawables[1], drawables[2], drawables[3]);
    }

    public static void applyAiGradient(TextView tv) {
        applyFullGradient(tv, R.color.african_violet, R.color.medium_sky_blue);
    }

    public static void applySmartVoiceGradient(TextView tv) {
        // applyAiGradient dereferences the view, so this variant does nothing for a null TextView.
        if (tv != null) {
            applyAiGradient(tv);
        }
    }

    /**
     * A horizontal gradient over the width of the current text.
     */
    public static void applyFullGradient(TextView tv, @ColorRes int startColor, @ColorRes int endColor) {
        // The width is measured once from the current text. CLAMP paints anything past it in the
        // end colour, and the shader stays on the paint after the text changes until it is
        // replaced.
        float width = tv.getPaint().measureText(tv.getText().toString());
        tv.getPaint().setShader(new LinearGradient(0, 0, width, 0, ContextCompat.getColor(tv.getContext(), startColor),
                ContextCompat.getColor(tv.getContext(), endColor), Shader.TileMode.CLAMP));
        tv.invalidate();
    }

    public static <T> String listToJson(List<T> list, Class<T> type) {
        // A Class alone loses the element type, so newParameterizedType builds List<type> for
        // Moshi to pick the matching element adapter.
        return ServiceBuilder.getMoshi().<List<T>>adapter(Types.newParameterizedType(List.class, type)).toJson(list);
    }

    public static <T> String objectToJson(T object, Class<T> type) {
        return ServiceBuilder.getMoshi().adapter(type).toJson(object);
    }
}
