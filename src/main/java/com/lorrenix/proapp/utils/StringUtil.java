/*
 * Static helpers that join, format and validate strings for display: capped joining of names,
 * first-letter capitalizing, US phone formatting and checks, money formatting, HTML spans and
 * clock-style durations. Both money formatters use one shared DecimalFormat, cached behind a weak
 * reference and rebuilt by getDecimalFormat whenever the garbage collector has cleared it.
 */
package com.lorrenix.proapp.utils;

import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * Held weakly so the formatter can be reclaimed when memory is short; it is not created until
     * getDecimalFormat first needs it.
     */
    private static WeakReference<DecimalFormat> wrDecimalFormat;

    public static DecimalFormat getDecimalFormat() {
        // The referent is read once into a local, so a strong reference keeps it alive for the
        // rest of the call even if the weak reference is cleared meanwhile.
        DecimalFormat defaultDecimalFormat = wrDecimalFormat != null ? wrDecimalFormat.get() : null;
        if (defaultDecimalFormat == null) {
            defaultDecimalFormat = new DecimalFormat();
            // Exactly two fraction digits plus US symbols give a '.' decimal point on any device
            // locale, e.g. 12.5 is formatted as 12.50.
            defaultDecimalFormat.setMinimumFractionDigits(2);
            defaultDecimalFormat.setMaximumFractionDigits(2);
            defaultDecimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
            wrDecimalFormat = new WeakReference<>(defaultDecimalFormat);
        }

        return defaultDecimalFormat;
    }

    /**
     * Joins the non-empty names in order, putting the separator only between them; limit counts
     * only the kept names, and a null limit means no cap. Example: separator ", ", limit 2 and
     * names "a", "", "b", "c" give "a, b".
     */
    public static String stringAppender(String separator, Integer limit, String... names) {
        StringBuilder builder = new StringBuilder();
        final boolean hasLimit = limit != null;
        int counter = 0;
        for (String name : names) {
            if (TextUtils.isEmpty(name))
                continue;

            // A limit of 0 breaks at the first non-empty name, so the result is an empty string.
            if (hasLimit)
                if (counter == limit)
                    break;

            counter++;
            if (!TextUtils.isEmpty(builder.toString())) {
                builder.append(separator).append(name);
            } else {
                builder.append(name);
            }
        }

        return builder.toString().trim();
    }

    public static String capitalizeFirstLetter(String text) {
        if (TextUtils.isEmpty(text))
            return text;
        String firstLetter = String.valueOf(text.charAt(0));
        String capsFirstLetter = firstLetter.toUpperCase();
        // Pattern.quote and quoteReplacement keep characters such as '.' or '$' literal; the first
        // match is always index 0, since that is where the letter came from.
        text = text.replaceFirst(Pattern.quote(firstLetter), Matcher.quoteReplacement(capsFirstLetter));
        return text;
    }

    public static String formatPhoneNumber(String phone) {
        if (TextUtils.isEmpty(phone))
            return phone;
        // Null or empty input is returned unchanged instead of being passed to the formatter.
        return PhoneNumberUtils.formatNumber(phone, "US");
    }

    public static String normalizePhoneNumber(String phone) {
        return PhoneNumberUtils.normalizeNumber(phone);
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone))
            return false;
        // The whole string must match: an optional non-digit, an area code starting 2-9, up to two
        // non-digits, three digits, an optional non-digit, then four digits. "(212) 555-1234"
        // passes; "+1 212 555 1234" fails because the area code cannot start with 1.
        final Matcher matcher = Pattern.compile("^\\D?([2-9][0-9]{2})\\D?\\D?(\\d{3})\\D?(\\d{4})").matcher(phone);
        return matcher.matches();
    }

    public static String formatDollarValue(Integer value) {
        return formatDollarValue(value, true);
    }

    /**
     * The Integer is in cents: 12345 becomes 123.45 and then "$123.45". Null or 0 gives "$0",
     * without any decimals.
     */
    public static String formatDollarValue(Integer value, boolean showDollarSign) {
        String dollar = showDollarSign ? "$" : "";
        return value == null || value == 0 ? dollar.concat("0") : dollar + getDecimalFormat().format((double) value / 100);
    }

    public static String formatDollarValue(Double value) {
        return formatDollarValue(value, true);
    }

    /**
     * The Double is already in dollars, so it is not divided; null or 0.0 gives "$0".
     */
    public static String formatDollarValue(Double value, boolean showDollarSign) {
        String dollar = showDollarSign ? "$" : "";
        return value == null || value == 0 ? dollar.concat("0") : dollar + getDecimalFormat().format(value);
    }

    public static Spanned getHtmlSpannedText(String str) {
        return Html.fromHtml(str, Html.FROM_HTML_MODE_COMPACT);
    }

    /**
     * Example: 3725 seconds splits into 5 seconds and 62 minutes; with hours this gives
     * "01:02:05", without hours "62:05", because minutes are not wrapped at 60.
     */
    public static String formatSeconds(int seconds, boolean withHours) {
        int sec = seconds % 60;
        int mins = seconds / 60;
        if (withHours) {
            return String.format(Locale.US, "%02d:%02d:%02d", mins / 60, mins % 60, sec);
        } else {
            return String.format(Locale.US, "%02d:%02d", mins, sec);
        }
    }

}
