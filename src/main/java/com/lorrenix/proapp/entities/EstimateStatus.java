/*
 * Maps the raw status string of an estimate to a string resource for its message and a color
 * resource for display.
 */
package com.lorrenix.proapp.entities;

import android.text.TextUtils;

import com.lorrenix.proapp.R;

public enum EstimateStatus {
    NEW("new", R.string.n_a, R.color.selective_yellow),
    WAITING("waiting", R.string.fse_status_message_submitted, R.color.selective_yellow),
    ACCEPTED("accepted", R.string.fse_status_message_approved, R.color.green),
    DECLINED("declined", R.string.fse_status_message_more_info, R.color.red),
    /**
     * UNKNOWN uses the same message and color as WAITING.
     */
    UNKNOWN("", R.string.fse_status_message_submitted, R.color.selective_yellow);

    public final String rawValue;
    public final int message;
    public final int color;

    EstimateStatus(String rawValue, int messageResId, int colorResId) {
        this.rawValue = rawValue;
        this.message = messageResId;
        this.color = colorResId;
    }

    /**
     * Null or empty input skips the loop. Otherwise it returns the constant whose rawValue matches
     * exactly and case-sensitively, and anything else falls to UNKNOWN. For example, "accepted"
     * gives ACCEPTED, while "Accepted" gives UNKNOWN.
     */
    public static EstimateStatus getStatusByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (EstimateStatus status : values()) {
                if (status.rawValue.equals(rawValue)) {
                    return status;
                }
            }
        }

        return UNKNOWN;
    }
}
