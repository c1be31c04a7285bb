/*
 * A pick-list entry for a time frame, shown as a fixed label or as a clock time.
 */
package com.lorrenix.proapp.entities;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeFrameValue {
    private String label;
    private Calendar value;
    private final DateFormat dateFormat = new SimpleDateFormat("h:mm a");

    public TimeFrameValue(String label) {
        this.label = label;
    }

    public TimeFrameValue(Calendar value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // A non-empty label wins. Otherwise value must be set, and it is formatted in the default
        // locale, for example 14:05 as "2:05 PM".
        return !TextUtils.isEmpty(label) ? label : dateFormat.format(value.getTime());
    }

    @Override
    public boolean equals(Object o) {
        // Two entries with equal calendars match. When this entry has no value, only the same
        // instance matches.
        if (o instanceof TimeFrameValue && value != null) {
            return value.equals(((TimeFrameValue) o).value);
        } else {
            return super.equals(o);
        }
    }

    public Calendar getValue() {
        return value;
    }

    public void setValue(Calendar value) {
        this.value = value;
    }
}
