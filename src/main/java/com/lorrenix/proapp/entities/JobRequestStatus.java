/*
 * Maps a request status string to ACCEPTED, DECLINED or the default OPEN.
 */
package com.lorrenix.proapp.entities;

import android.text.TextUtils;

public enum JobRequestStatus {
    ACCEPTED("Accepted"),
    DECLINED("Declined"),
    /**
     * OPEN has a null rawValue, so no input string can match it directly.
     */
    OPEN(null);

    public final String rawValue;

    JobRequestStatus(String rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * Null, empty or any other string than exactly "Accepted" or "Declined" yields OPEN. For
     * example, "accepted" in lower case gives OPEN.
     */
    public static JobRequestStatus getStatusByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (JobRequestStatus status : values()) {
                // OPEN has a null raw value, so compare from the input side
                if (rawValue.equals(status.rawValue)) {
                    return status;
                }
            }
        }

        return OPEN;
    }
}
