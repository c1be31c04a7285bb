/*
 * Lists the ETA ranges a subscriber can be given, each tied to its raw string and a display string
 * resource. getStatusByRawValue returns the constant whose string equals the input exactly. Null,
 * empty or unmatched input, such as "3-5 days" with a space, returns UNKNOWN.
 */
package com.lorrenix.proapp.entities;

import android.text.TextUtils;

import com.lorrenix.proapp.R;

public enum SubscriberEta {
    ETA_3_5_DAYS("3-5_days", R.string.se_3_5_days),
    ETA_5_7_DAYS("5-7_days", R.string.se_5_7_days),
    ETA_7_10_DAYS("7-10_days", R.string.se_7_10_days),
    ETA_10_15_DAYS("10-15_days", R.string.se_10_15_days),
    ETA_2_4_WEEKS("2-4_weeks", R.string.se_2_4_weeks),
    ETA_30_60_DAYS("30-60_days", R.string.se_30_60_days),
    ETA_60_90_DAYS("60-90_days", R.string.se_60_90_days),
    ETA_3_4_MONTHS("3-4_months", R.string.se_3_4_months),
    ETA_5_6_MONTHS("5-6_months", R.string.se_5_6_months),
    ETA_MORE_THAN_6_MONTHS("more_than_6_months", R.string.se_6_and_more_months),
    UNKNOWN("", R.string.ds_unknown);

    public final String rawValue;

    public final int resValue;

    SubscriberEta(String rawValue, int resValue) {
        this.rawValue = rawValue;
        this.resValue = resValue;
    }

    public static SubscriberEta getStatusByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (SubscriberEta eta : values()) {
                if (eta.rawValue.equals(rawValue)) {
                    return eta;
                }
            }
        }
        return UNKNOWN;
    }
}
