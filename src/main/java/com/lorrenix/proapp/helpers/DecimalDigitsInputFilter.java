package com.lorrenix.proapp.helpers;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Allows digits with at most one decimal point and at most 2 digits after it.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private static final Pattern PATTERN = Pattern.compile("[0-9]*(\\.[0-9]{0,2})?");

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length());
        // null keeps the change, "" drops it.
        return PATTERN.matcher(result).matches() ? null : "";
    }
}
