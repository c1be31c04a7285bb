/*
 * Binds an appointment time slot, or a plain string, to a list row whose root view is itself the
 * TextView; the constructor casts itemView, so the layout must inflate a TextView.
 * populate(TimeSlot) keeps the slot as the view's tag and shows its start and optional end time.
 * The time text comes from getDisplayTimes.
 */
package com.lorrenix.proapp.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrenix.proapp.entities.TimeSlot;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class AppointmentViewHolder extends CustomViewHolder<String> {

    private TextView tvLabel;

    public AppointmentViewHolder(@NonNull View itemView) {
        super(itemView);
        this.tvLabel = (TextView) itemView;
    }

    public void populate(@NonNull TimeSlot time) {
        tvLabel.setTag(time);
        tvLabel.setText(getDisplayTimes(time.getStartTime(), time.getEndTime()));
    }

    @Override
    public void populate(String data) {
        tvLabel.setText(data);
    }

    /**
     * Builds the text from the date pattern plus the start time, lowercased, and then " - " plus
     * the end time when time2 is non-null. For example, a start at 9:05 in the evening gives
     * "09:05 pm". Locale.US keeps English day and month names and the AM/PM markers whatever the
     * device locale is.
     */
    private String getDisplayTimes(Calendar time1, Calendar time2) {
        DateFormat dateFormat = new SimpleDateFormat("EEE, MMM d · ", Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());
        DateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        timeFormat.setTimeZone(TimeZone.getDefault());

        StringBuilder stringBuilder = new StringBuilder(dateFormat.format(time1.getTime()));
        stringBuilder.append(timeFormat.format(time1.getTime()).toLowerCase());

        if (time2 != null) {
            stringBuilder.append(" - ");
            stringBuilder.append(timeFormat.format(time2.getTime()).toLowerCase());
        }
        return stringBuilder.toString();
    }
}
