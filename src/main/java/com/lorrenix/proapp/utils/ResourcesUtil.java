package com.lorrenix.proapp.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.RawRes;
import androidx.core.content.ContextCompat;

import java.io.File;

import timber.log.Timber;

/**
 * Wraps Resources lookups so that a missing resource is logged and mapped to a fallback value
 * instead of throwing. Each fallback (0, false or null) cannot be told apart from a real resource
 * that holds that same value.
 */
public class ResourcesUtil {

    private static final String RESOURCE_PATH_PREFIX = "android.resource://";

    /**
     * Utility method that acts as a wrapper for getIdentifier method.
     * It obtains a resource identifier
     * based on a def type identifier and the resource name.
     *
     * @param context the context of the calling class
     * @param resName the name of the resource for which an identifier is wanted
     * @param defType the def type that the resource should have
     * @return int the resource identifier or 0 if no such resource was found
     */
    public static int getIdForResName(Context context, String resName, DefTypes defType) {
        try {
            // Looks the name up in the app's own package. A result of 0 means no resource has that
            // name and type.
            return context.getResources().getIdentifier(resName, defType.value, context.getPackageName());
        } catch (Resources.NotFoundException e) {
            Timber.e(e, e.getMessage());
        }
        return 0;
    }

    /**
     * Utility method that acts as a wrapper for getIdentifier method.
     * It obtains a resource identifier
     * based on a def type identifier and the resource name and package name.
     *
     * @param context     the context of the calling class
     * @param resName     the name of the resource for which an identifier is wanted
     * @param defType     the def type that the resource should have
     * @param packageName the package in which the resource is looked up
     * @return int the resource identifier or 0 if no such resource was found
     */
    public static int getIdForResName(Context context, String resName, DefTypes defType, String packageName) {
        try {
            // The same lookup against another package, which is useful for resources outside this
            // app.
            return context.getResources().getIdentifier(resName, defType.value, packageName);
        } catch (Resources.NotFoundException e) {
            Timber.e(e, e.getMessage());
        }
        return 0;
    }

    /**
     * Utility method that acts as a wrapper for getDimensionPixelSize method.
     * It obtains a dimension pixel size
     * based on a resource identifier.
     *
     * @param context the context of the calling class
     * @param resId   the resource identifier which will be used to return a dimensions
     * @return int the size being referenced by the desired resources
     */
    public static int getDimensionPixelSize(Context context, int resId) {
        try {
            // Rounds the dimension to whole pixels and never returns 0 for a nonzero size.
            return context.getResources().getDimensionPixelSize(resId);
        } catch (Resources.NotFoundException e) {
            Timber.e(e, e.getMessage());
        }
        return 0;
    }

    /**
     * Utility method that acts as a wrapper for getDimensionPixelOffset method.
     * It obtains a dimension pixel offset
     * based on a resource identifier.
     *
     * @param context the context of the calling class
     * @param resId   the resource identifier which will be used to return an offset
     * @return int the offset being referenced by the desired resources
     */
    public static int getDimensionPixelOffset(Context context, int resId) {
        try {
            // Truncates the dimension to whole pixels, unlike getDimensionPixelSize, which rounds.
            return context.getResources().getDimensionPixelOffset(resId);
        } catch (Resources.NotFoundException e) {
            Timber.e(e, e.getMessage());
        }
        return 0;
    }

    /**
     * Utility method that acts as a wrapper for getDimension method.
     * It obtains the float value of a dimension
     * based on a resource identifier.
     *
     * @param context the context of the calling class
     * @param resId   the resource identifier which will be used to return a dimension
     * @return float the number of pixels being referenced by the desired resources
     */
    public static float getDimension(Context context, int resId) {
        try {
            // Returns the unrounded pixel value for the current display metrics.
            return context.getResources().getDimension(resId);
        } catch (Resources.NotFoundException e) {
            Timber.e(e, e.getMessage());
        }
        return 0;
    }


    /**
     * Utility method that acts as a wrapper for getColor method.
     * It obtains a color value
     * based on a resource identifier.
     *
     * @param context the context of the calling class
     * @param resId   the resource identifier for which the ARGB integer color is needed
     * @return int the color value being referenced by the desired resources
     */
    public static int getColor(Context context, int resId) {
        try {
            // ContextCompat resolves the color with the context's theme on newer APIs and falls
            // back on older ones.
            return ContextCompat.getColor(context, resId);
        } catch (Resources.NotFoundException e) {
            Timber.e(e, e.getMessage());
        }
        return 0;
    }

    /**
     * Utility method that acts as a wrapper for getBoolean method.
     * It obtains a boolean value
     * based on a resource identifier.
     *
     * @param context the context of the calling class
     * @param resId   the resource identifier for which the boolean is needed
     * @return boolean the boolean value being referenced by the desired resources
     */
    public static boolean getBoolean(Context context, int resId) {
        try {
            return context.getResources().getBoolean(resId);
        } catch (Resources.NotFoundException e) {
            Timber.e(e, e.getMessage());
        }
        return false;
    }

    /**
     * Utility method that acts as a wrapper for getInteger method.
     * It obtains an integer value
     * based on a resource identifier.
     *
     * @param context the context of the calling class
     * @param resId   the resource identifier for which the integer is needed
     * @return int the integer value being referenced by the desired resources
     */
    public static int getInteger(Context context, int resId) {
        try {
            return context.getResources().getInteger(resId);
        } catch (Resources.NotFoundException e) {
            Timber.e(e, e.getMessage());
        }
        return 0;
    }

    /**
     * Utility method that acts as a wrapper for getAnimation method.
     * It obtains the animation XmlResourceParser.
     *
     * @param context the context of the calling class
     * @param resId   the resource identifier for which the animation is needed
     * @return XmlResourceParser the parser for the desired animation resource
     */
    public static XmlResourceParser getAnimation(Context context, int resId) {
        try {
            // The caller owns the returned parser and should close it when done.
            return context.getResources().getAnimation(resId);
        } catch (Resources.NotFoundException e) {
            Timber.e(e, e.getMessage());
        }
        return null;
    }

    /**
     * Utility method that acts as a wrapper for getLayout method.
     * It obtains the layout XmlResourceParser.
     *
     * @param context the context of the calling class
     * @param resId   the resource identifier for which the layout is needed
     * @return XmlResourceParser the parser for the desired layout resource
     */
    public static XmlResourceParser getLayout(Context context, int resId) {
        try {
            // The caller owns the returned parser and should close it when done.
            return context.getResources().getLayout(resId);
        } catch (Resources.NotFoundException e) {
            Timber.e(e, e.getMessage());
        }
        return null;
    }

    /**
     * Utility method that acts as a wrapper for getQuantityString method (plurals).
     * It obtains a String pointed by a plurals resource id
     * for a given quantity.
     *
     * @param context the context of the calling class
     * @param resId   the plurals resource identifier
     * @param number  the number associated with a pointed resource item
     * @return String the plural text resource lookup on a given number
     */
    public static String getPluralString(Context context, int resId, int number) {
        try {
            // The quantity selects the plural form only. Any %d in the text needs the overload
            // that takes format arguments.
            return context.getResources().getQuantityString(resId, number);
        } catch (Resources.NotFoundException e) {
            Timber.e(e, e.getMessage());
        }
        return null;
    }

    /**
     * Utility method that acts as a wrapper for getQuantityString method (plurals).
     * It obtains a String pointed by a plurals resource id
     * for a given quantity.
     *
     * @param context     the context of the calling class
     * @param resId       the plurals resource identifier
     * @param number      the number associated with a pointed resource item
     * @param formatArgs  The format arguments that will be used for substitution
     * @return String the plural text resource lookup on a given number
     */
    public static String getPluralString(Context context, int resId, int number, Object... formatArgs) {
        try {
            // The quantity picks the plural form, and formatArgs fill the placeholders. The count
            // is usually passed again as an argument.
            return context.getResources().getQuantityString(resId, number, formatArgs);
        } catch (Resources.NotFoundException e) {
            Timber.e(e, e.getMessage());
        }
        return null;
    }

    /**
     * Utility method that build the content for a url of a raw resource.
     *
     * @param context the context of the calling class
     * @param resId   the resource identifier for which the path is needed
     * @return String path to the desired resource
     */
    public static String getRawResourcePath(Context context, @RawRes int resId) {
        return TextUtils.concat(RESOURCE_PATH_PREFIX, context.getPackageName(), File.separator, String.valueOf(resId)).toString();
    }

    public static Uri getRawResourceUriPath(Context context, @RawRes int resId) {
        return Uri.parse(getRawResourcePath(context, resId));
    }

    /**
     * Each value is the resource type name that getIdentifier expects, matching the resource
     * directory names.
     */
    public enum DefTypes {
        ANIM("anim"), ANIMATOR("animator"),
        ARRAY("array"), ATTR("attr"),
        BOOL("bool"), COLOR("color"),
        DIMEN("dimen"), DRAWABLE("drawable"),
        ID("id"), INTEGER("integer"),
        INTERPOLATOR("interpolator"), FRACTION("fraction"),
        LAYOUT("layout"), MENU("menu"),
        MIPMAP("mipmap"), PLURALS("plurals"),
        RAW("raw"), STRING("string"),
        STYLE("style"), TRANSITION("transition"),
        XML("xml");

        private final String value;

        DefTypes(final String value) {
            this.value = value;
        }
    }
}
