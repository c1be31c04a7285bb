/*
 * Maps a decision string to one of a fixed set of options, each carrying an overview and a details
 * string resource id, with UNKNOWN for anything unmatched.
 */
package com.lorrenix.proapp.entities;

import android.text.TextUtils;

import com.lorrenix.proapp.R;

public enum DecisionOption {
    PARTIALLY_COVERED_BY_SUPER("Partially covered by Super", R.string.fdo_decision_partially_covered, R.string.fde_decision_partially_covered),
    COVERED_BY_SUPER("Covered by Super", R.string.fdo_decision_covered, R.string.fde_decision_covered),
    NOT_COVERED("Not Covered", R.string.fdo_decision_not_covered, R.string.fde_decision_not_covered),
    /**
     * Shares both message resources with NOT_COVERED, so the two differ only in their raw value.
     */
    NOT_COVERED_BY_PLAN("Not covered by plan", R.string.fdo_decision_not_covered, R.string.fde_decision_not_covered),
    NO_FAILURE_FOUND("No Failure Found", R.string.fdo_decision_no_failure, R.string.fde_decision_no_failure),
    DENIAL("Denial", R.string.fdo_decision_denial, R.string.fde_decision_denial),
    SECOND_OPTION("2nd Opinion", R.string.fdo_decision_2nd_opinion, R.string.fde_decision_2nd_opinion),
    UNKNOWN("", R.string.n_a, R.string.n_a);

    public final String rawValue;
    public final int resOverviewMessage;
    public final int resDetailsMessage;

    DecisionOption(String rawValue, int resOverviewMessage, int resDetailsMessage) {
        this.rawValue = rawValue;
        this.resOverviewMessage = resOverviewMessage;
        this.resDetailsMessage = resDetailsMessage;
    }

    /**
     * The whole string is matched case-insensitively: "covered by super" gives COVERED_BY_SUPER,
     * while "Covered" gives UNKNOWN. Null or empty input returns UNKNOWN without scanning.
     */
    public static DecisionOption getOptionByRawValue(String rawValue) {
        if (TextUtils.isEmpty(rawValue)) {
            return UNKNOWN;
        } else {
            for (DecisionOption option : values()) {
                if (option.rawValue.equalsIgnoreCase(rawValue)) {
                    return option;
                }
            }
            return UNKNOWN;
        }
    }
}
