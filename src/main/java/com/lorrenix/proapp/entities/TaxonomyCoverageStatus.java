/*
 * Coverage levels for a taxonomy entry, keyed by their raw strings. getTypeByRawValue does an
 * exact, case-sensitive match and returns UNKNOWN for null, empty or unmatched strings.
 */
package com.lorrenix.proapp.entities;

import android.text.TextUtils;

public enum TaxonomyCoverageStatus {
    ELIGIBLE("eligible"),
    LIMITED("limited"),
    EXCLUDED("excluded"),
    UNKNOWN("");

    public final String rawValue;

    TaxonomyCoverageStatus(String rawValue) {
        this.rawValue = rawValue;
    }

    public static TaxonomyCoverageStatus getTypeByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (TaxonomyCoverageStatus status : values()) {
                if (status.rawValue.equals(rawValue)) {
                    return status;
                }
            }
        }
        return UNKNOWN;
    }
}
