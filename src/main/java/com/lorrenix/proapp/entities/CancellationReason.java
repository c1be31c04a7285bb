package com.lorrenix.proapp.entities;

import com.lorrenix.proapp.ProApp;
import com.lorrenix.proapp.R;

/**
 * Reasons offered when requesting a job cancellation. The raw value is sent as
 * dispatchCancelRequestType.
 */
public enum CancellationReason {

    OLDER_THAN_60_DAYS("older_than_60_days", R.string.cr_older_than_60_days),

    OTHER("other", R.string.cr_other),

    /**
     * The spinner placeholder; never sent.
     */
    UNKNOWN("", R.string.select);

    public final String rawValue;
    public final int resValue;

    CancellationReason(String rawValue, int resValue) {
        this.rawValue = rawValue;
        this.resValue = resValue;
    }

    /**
     * The spinner shows this text.
     */
    @Override
    public String toString() {
        return ProApp.getContext().getString(resValue);
    }
}
