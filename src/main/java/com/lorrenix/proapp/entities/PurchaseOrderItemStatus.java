/*
 * Maps the raw status strings of purchase order items to enum constants, each with a string
 * resource for its label. UNKNOWN covers anything not recognised.
 */
package com.lorrenix.proapp.entities;

import android.text.TextUtils;

import com.lorrenix.proapp.R;

public enum PurchaseOrderItemStatus {
    REVIEW("review", R.string.pois_review),
    ORDERED("ordered", R.string.pois_ordered),
    PENDING_SERVICER_CONFIRMATION("pending_servicer_confirmation", R.string.pois_pending_confirmation),
    PENDING_SHIPPING_FOR_REBUILD("pending_shipping_for_rebuild", R.string.pois_shipping_for_rebuild),
    SERVICER_CONFIRMED("servicer_confirmed", R.string.pois_servicer_confirmed),
    RETURN_REQUESTED("return_requested", R.string.pois_return_requested),
    RETURN_EXPIRED("return_expired", R.string.pois_return_expired),
    RETURNED("returned", R.string.pois_returned),
    /**
     * The raw value is spelled "canceled" with one l, so the input "cancelled" maps to UNKNOWN.
     */
    CANCELLED("canceled", R.string.pois_canceled),
    VENDOR_INSTALLATION("vendor_installation", R.string.pois_vendor_install),
    /**
     * UNKNOWN uses the same ds_unknown resource as the UNKNOWN of PurchaseOrderItemType.
     */
    UNKNOWN("", R.string.ds_unknown);

    public final String rawValue;
    public final int resValue;

    PurchaseOrderItemStatus(String rawValue, int resValue) {
        this.rawValue = rawValue;
        this.resValue = resValue;
    }

    /**
     * Null or empty input returns UNKNOWN. Otherwise it returns the constant with an exact,
     * case-sensitive match. For example, "returned" gives RETURNED, while "Returned" gives
     * UNKNOWN.
     */
    public static PurchaseOrderItemStatus getStatusByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (PurchaseOrderItemStatus status : values()) {
                if (status.rawValue.equals(rawValue)) {
                    return status;
                }
            }
        }

        return UNKNOWN;
    }
}
