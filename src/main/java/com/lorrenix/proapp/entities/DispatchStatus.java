package com.lorrenix.proapp.entities;

import android.text.TextUtils;

import com.lorrenix.proapp.R;

/**
 * Enumeration of all possible dispatch statuses as they are expected to come from backend side
 */
public enum DispatchStatus {

    /**
     * Lookup matches rawValue exactly, so each raw string must stay spelled as the backend sends
     * it.
     */
    COMPLETED("completed", R.string.ds_completed),

    /**
     * The raw value is spelled "cancelled", unlike the constant name.
     */
    CANCELED("cancelled", R.string.ds_canceled),

    DECLINED("declined", R.string.ds_declined),

    CLAIM_REVIEW("claim_review", R.string.ds_claim_review),

    /**
     * Displays the same text resource as CLAIM_REVIEW.
     */
    ASSIGNED("assigned", R.string.ds_claim_review),

    SCHEDULING_IN_PROGRESS("scheduling_in_progress", R.string.ds_scheduling_in_progress),

    UPCOMING_APPOINTMENT("upcoming_appointment", R.string.ds_upcoming_appointment),

    SERVICER_ON_THE_WAY("servicer_on_the_way", R.string.ds_servicer_on_the_way),

    AWAITING_ESTIMATE("awaiting_estimate", R.string.ds_awaiting_estimate),

    PROCUREMENT_REVIEW("procurement_review", R.string.ss_procurement_review),

    ORDER_PLACED("order_placed", R.string.ss_order_placed),

    SERVICE_RESOLUTION("service_resolution", R.string.ds_service_resolution),

    AWAITING_CUSTOMER_CONFIRMATION("awaiting_customer_confirmation", R.string.ds_awaiting_customer_confirmation),

    APPROVALS_REVIEW("approvals_review", R.string.ds_approvals_review),

    /**
     * Fallback for null, empty or unrecognized raw values.
     */
    UNKNOWN("", R.string.ds_unknown);

    /**
     * Raw value of the status as it is received at the client
     */
    public final String rawValue;
    /**
     * Reference to the resource value containing exact text representation of the dispatch status
     * which has to be displayed at the UI
     */
    public final int resValue;

    DispatchStatus(String dispatchStatus, int textValue) {
        this.rawValue = dispatchStatus;
        this.resValue = textValue;
    }

    /**
     * Helper method for converting raw string value of the dispatch status into
     * enumeration value
     * @param statusRawValue raw value of the dispatch status
     * @return enumeration value of dispatch status
     */
    public static DispatchStatus getStatusByRawValue(String statusRawValue) {
        // The match is exact and case-sensitive, a linear scan over values(). Empty input skips
        // the scan and goes straight to UNKNOWN.
        if (!TextUtils.isEmpty(statusRawValue)) {
            for (DispatchStatus status : DispatchStatus.values()) {
                if (status.rawValue.equals(statusRawValue)) {
                    return status;
                }
            }
        }
        return UNKNOWN;
    }
}
