/*
 * Maps the raw type strings of purchase order items to enum constants with label resources. CORE
 * is the value that PurchaseOrderItem.isCore tests for.
 */
package com.lorrenix.proapp.entities;

import android.text.TextUtils;

import com.lorrenix.proapp.R;

public enum PurchaseOrderItemType {
    PART("part", R.string.poit_part),
    REPLACEMENT("replacement", R.string.poit_replacement),
    REBUILD("rebuild", R.string.poit_rebuild),
    GIFT_CARD("gift_card", R.string.poit_gift_card),
    TAX("tax", R.string.poit_tax),
    SHIPMENT("shipment", R.string.poit_shipment),
    CORE("core", R.string.poit_core),
    UNKNOWN("", R.string.ds_unknown);

    public final String rawValue;
    public final int resValue;

    PurchaseOrderItemType(String rawValue, int resValue) {
        this.rawValue = rawValue;
        this.resValue = resValue;
    }

    /**
     * Null or empty input, or any string without an exact match, returns UNKNOWN. For example,
     * "gift_card" gives GIFT_CARD, while "gift card" gives UNKNOWN.
     */
    public static PurchaseOrderItemType getStatusByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (PurchaseOrderItemType type : values()) {
                if (type.rawValue.equals(rawValue)) {
                    return type;
                }
            }
        }

        return UNKNOWN;
    }
}
