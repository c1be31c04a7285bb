/*
 * Maps a raw delivery outcome string to one of nine outcomes, each paired with a display string
 * resource id. Anything unmatched falls back to UNKNOWN, whose label is the n_a resource.
 */
package com.lorrenix.proapp.entities;

import android.text.TextUtils;

import com.lorrenix.proapp.R;

public enum DeliveryOutcome {

    RECEIVED("received", R.string.do_received),
    INSPECTED_NOT_TESTED("inspected_but_not_tested", R.string.do_inspected_not_tested),
    DAMAGED("damaged", R.string.do_damaged),
    INCORRECT_ORDERED_RECEIVED("incorrect_part_ordered_received", R.string.do_incorrect_received),
    DELIVERY_ERROR("delivery_error", R.string.do_delivery_error),
    DISTRIBUTOR_ERROR("distributor_error", R.string.do_distributor_error),
    INCORRECT_ORDERED_PICKED_UP("incorrect_part_ordered_picked_up", R.string.do_incorrect_picked_up),
    DAMAGED_REFUSED("damaged_refused", R.string.do_damaged_refused),
    INCORRECT_ORDERED_REFUSED("incorrect_part_ordered_refused", R.string.do_incorrect_refused),
    UNKNOWN("", R.string.n_a);

    public final String rawValue;
    public final int resValue;

    DeliveryOutcome(String rawValue, int resValue) {
        this.rawValue = rawValue;
        this.resValue = resValue;
    }

    /**
     * Unlike the DecisionOption lookup, equality here is exact and case-sensitive:
     * "damaged_refused" gives DAMAGED_REFUSED, "damaged" gives DAMAGED, and "Damaged" gives
     * UNKNOWN. Null or empty input returns UNKNOWN at once.
     */
    public static DeliveryOutcome getStatusByRawValue(String rawValue) {
        if (TextUtils.isEmpty(rawValue)) {
            return UNKNOWN;
        } else {
            for (DeliveryOutcome outcome : values()) {
                if (outcome.rawValue.equals(rawValue)) {
                    return outcome;
                }
            }
            return UNKNOWN;
        }
    }
}
