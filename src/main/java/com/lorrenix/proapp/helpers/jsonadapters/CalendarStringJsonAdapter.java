/*
 * Parses JSON strings holding either a four-character time or a date into a Calendar, and writes a
 * Calendar back as a date string. The CalendarString qualifier limits this adapter to annotated
 * fields, so plain Calendar fields go to other adapters.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import android.text.TextUtils;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.ToJson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class CalendarStringJsonAdapter {

    @JsonQualifier
    @Retention(RetentionPolicy.RUNTIME)
    public @interface CalendarString {
    }

    @FromJson
    @CalendarString
    Calendar deserialize(String dateString) {
        if (TextUtils.isEmpty(dateString)) {
            return null;
        }
        // Values come both as dates like "2017-07-18" and as times like "1200". We handle them separately.
        SimpleDateFormat dateFormat;
        // Only the length picks the format. "1200" has four characters and parses as HHmm, giving
        // 12:00 on 1 January 1970 in the device time zone. "2017-07-18" parses as yyyy-MM-dd,
        // giving local midnight.
        if (dateString.length() == 4) {
            dateFormat = new SimpleDateFormat("HHmm", Locale.US);
        } else {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
        try {
            Date date = dateFormat.parse(dateString);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime());
            return calendar;
        } catch (ParseException e) {
            Timber.e(e);
        }
        return null;
    }

    @ToJson
    String serialize(@CalendarString Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        // Output is always the date form, so a time of day is never written.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return dateFormat.format(calendar.getTime());
    }
}
