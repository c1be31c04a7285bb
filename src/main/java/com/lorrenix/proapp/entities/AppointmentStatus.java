package com.lorrenix.proapp.entities;

import android.text.TextUtils;

/**
 * Status of the dispatch's current appointment as it comes from the backend.
 */
public enum AppointmentStatus {

    SUBSCRIBER_CANCELLED("subscriber_cancelled"),

    /**
     * Fallback for null, empty or unrecognized raw values.
     */
    UNKNOWN("");

    public final String rawValue;

    AppointmentStatus(String rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * The match is exact and case-sensitive.
     */
    public static AppointmentStatus getAppointmentStatusByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (AppointmentStatus status : values()) {
                if (status.rawValue.equals(rawValue)) {
                    return status;
                }
            }
        }
        return UNKNOWN;
    }
}
