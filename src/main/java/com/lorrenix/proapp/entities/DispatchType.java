package com.lorrenix.proapp.entities;

import android.text.TextUtils;

import com.lorrenix.proapp.R;

/**
 * Dispatch type as it is received from internal API
 */
public enum DispatchType {

    /**
     * ORIGINAL and UNKNOWN carry 0 instead of a drawable id; 0 is never a valid Android resource
     * id.
     */
    ORIGINAL("original", R.string.dt_original, 0),

    RECALL("recall", R.string.dt_recall, R.drawable.ic_recall_dispatch_icon),

    /**
     * Raw values here are camelCase, unlike the snake_case status values. The lookup compares them
     * exactly, case included.
     */
    NEW_RECALL("newRecall", R.string.dt_new_servicer_recall, R.drawable.ic_recall_dispatch_icon),

    SUPER_2ND_OPINION("super2ndOpinion", R.string.dt_super_2nd_opinion, R.drawable.ic_dispatch_type_second_opinion),

    SUBSCRIBER_2ND_OPINION("subscriber2ndOpinion", R.string.dt_sub_2nd_opinion, R.drawable.ic_dispatch_type_second_opinion),

    SECONDARY("secondary", R.string.dt_secondary, R.drawable.ic_dispatch_type_secondary_work),

    INSTALLATION_ORDER("installationOrder", R.string.dt_installation_order, R.drawable.ic_dispatch_type_installation),

    UNKNOWN("", R.string.dt_unknown, 0);

    /**
     * Raw value of the type as it is received at the client
     */
    public final String rawValue;
    /**
     * Reference to the resource value containing exact text representation of the dispatch type
     * which has to be displayed at the UI
     */
    public final int resValue;

    /**
     * Reference to the dispatch type drawable icon displaying on card
     */
    public final int drawableValue;

    DispatchType(String dispatchType, int textValue, int drawableValue) {
        this.rawValue = dispatchType;
        this.resValue = textValue;
        this.drawableValue = drawableValue;
    }

    /**
     * Helper method for converting raw string value of the dispatch type into
     * enumeration value
     * @param dispatchTypeRawValue raw value of the dispatch type
     * @return enumeration value of dispatch type
     */
    public static DispatchType getTypeByRawValue(String dispatchTypeRawValue) {
        // Null, empty or unmatched input yields UNKNOWN, never null.
        if (!TextUtils.isEmpty(dispatchTypeRawValue)) {
            for (DispatchType type : DispatchType.values()) {
                if (type.rawValue.equals(dispatchTypeRawValue)) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }
}
