/*
 * Maps a JSON number of epoch seconds to a Calendar and back. Zero or negative seconds read as
 * null, and a null Calendar writes 0.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.util.Calendar;

public class CalendarJsonAdapter {

    @FromJson
    Calendar deserialize(long seconds) {
        if (seconds > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(seconds * 1000);
            return calendar;
        }
        return null;
    }

    @ToJson
    long serialize(Calendar calendar) {
        // Integer division drops milliseconds, so 1500000000999 ms is written as 1500000000.
        return calendar == null ? 0 : calendar.getTimeInMillis() / 1000;
    }
}
