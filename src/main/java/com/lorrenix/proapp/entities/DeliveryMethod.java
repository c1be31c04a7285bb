/*
 * Maps a raw delivery method string to one of three methods, each with a label string resource, or
 * to UNKNOWN.
 */
package com.lorrenix.proapp.entities;

import android.text.TextUtils;

import com.lorrenix.proapp.R;

public enum DeliveryMethod {

    SERVICER_PICK_UP("servicer_pickup", R.string.dm_servicer_pick_up),
    SHIP_TO_SERVICER("ship_to_servicer", R.string.dm_ship_to_servicer),
    SHIP_TO_CUSTOMER("ship_to_customer", R.string.dm_ship_to_customer),
    UNKNOWN("", R.string.ds_unknown);

    public final String rawValue;
    public final int resValue;

    DeliveryMethod(String rawValue, int resValue) {
        this.rawValue = rawValue;
        this.resValue = resValue;
    }

    /**
     * Exact, case-sensitive match: "ship_to_customer" gives SHIP_TO_CUSTOMER, but
     * "Ship_To_Customer" gives UNKNOWN, as does null or empty input.
     */
    public static DeliveryMethod getStatusByRawValue(String rawValue) {
        if (TextUtils.isEmpty(rawValue)) {
            return UNKNOWN;
        } else {
            for (DeliveryMethod dm : values()) {
                if (dm.rawValue.equals(rawValue)) {
                    return dm;
                }
            }
            return UNKNOWN;
        }
    }
}
