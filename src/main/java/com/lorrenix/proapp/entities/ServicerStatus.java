/*
 * Maps servicer status strings to enum constants, each paired with a string resource for its label
 * and one for an optional description. getStatusByRawValue turns a received string into a
 * constant, and callers then read rawValue, resValue and resDescription from it. UNKNOWN is the
 * catch-all for empty or unrecognized input.
 */
package com.lorrenix.proapp.entities;

import android.text.TextUtils;

import com.lorrenix.proapp.R;

public enum ServicerStatus {
    NEEDS_APPOINTMENT("assigned", R.string.ss_appointment_needed, 0),
    UPCOMING_APPOINTMENT("servicer_upcoming_appointment", R.string.ss_upcoming_appointment, 0),
    ON_THE_WAY("servicer_on_the_way", R.string.ss_on_the_way, 0),

    ESTIMATE_NEEDED("servicer_estimate_needed", R.string.ss_estimate_needed,
            R.string.ss_estimate_needed_description),
    APPROVALS_REVIEW("servicer_approvals_review", R.string.ss_approvals_review,
            R.string.ss_approvals_review_description),
    MORE_INFO_NEEDED("servicer_more_info_needed", R.string.ss_more_info_needed,
            R.string.ss_more_info_needed_description),

    AWAITING_COMPLETION_CONFIRMATION("servicer_awaiting_completion_confirmation",
            R.string.ss_awaiting_completion_confirmation,
            R.string.ss_awaiting_completion_confirmation_description),
    WORK_COMPLETED("servicer_work_completed", R.string.ss_work_completed,
            R.string.ss_work_completed_description),

    CANCELLATION_REVIEW("cancellation_review", R.string.ss_cancellation_review, 0),
    CANCELED("canceled", R.string.ss_canceled, 0),

    PAYMENT_REVIEW("servicer_payment_review", R.string.ss_payment_review,
            R.string.ss_payment_review_description),
    PAYMENT_PENDING("servicer_payment_pending", R.string.ss_payment_pending, 0),
    PENDING_WITHDRAWAL("servicer_pending_withdrawal", R.string.ss_pending_withdrawal, 0),
    PAID("servicer_paid", R.string.ss_paid, 0),
    NOT_ASSIGNED("servicer_not_assigned", R.string.ss_not_assigned, 0),

    PROCUREMENT_REVIEW("procurement_review", R.string.ss_procurement_review,
            R.string.ss_procurement_review_description),
    ORDER_PLACED("order_placed", R.string.ss_order_placed,
            R.string.ss_order_placed_description),
    UNKNOWN("", R.string.empty_string, 0);

    public final String rawValue;

    /**
     * Android string resource id from R.string, used as the status label.
     */
    public final int resValue;

    /**
     * 0 marks a status with no description text. 0 is not a valid resource id, so check for it
     * before looking the resource up.
     */
    public final int resDescription;

    ServicerStatus(String rawValue, int resValue, int resDescription) {
        this.rawValue = rawValue;
        this.resValue = resValue;
        this.resDescription = resDescription;
    }

    /**
     * Matching is an exact, case-sensitive scan over values(). Null or empty input returns UNKNOWN
     * without scanning. So does any string that matches no constant, for example "Canceled"
     * instead of "canceled".
     */
    public static ServicerStatus getStatusByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (ServicerStatus status : values()) {
                if (status.rawValue.equals(rawValue)) {
                    return status;
                }
            }
        }
        return UNKNOWN;
    }
}
