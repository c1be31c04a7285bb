/*
 * Lets the user pick an appointment day and a half-hour start and end time, and hands the result
 * to a callback as a TimeSlot. The calendar listener writes the chosen day into the shared date
 * field and rebuilds both spinner adapters from it. Picking a start time rebuilds the end list so
 * that it only offers ends after that start and within the maximum duration. The confirm button is
 * enabled only while both spinners sit past their hint row, and setCallback must be called for
 * confirm to do anything.
 */
package com.lorrenix.proapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.HintSpinnerAdapter;
import com.lorrenix.proapp.constants.SuperConfig;
import com.lorrenix.proapp.entities.TimeFrameValue;
import com.lorrenix.proapp.entities.TimeSlot;
import com.lorrenix.proapp.helpers.SimpleOnItemSelectedListener;
import com.lorrenix.proapp.utils.CalendarUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AppointmentTimeDialog extends Dialog implements CalendarView.OnDateChangeListener {

    /**
     * Earliest bookable hour on any day other than today, in 24-hour time.
     */
    private static final int START_TIME = 6;
    /**
     * Latest end hour; start slots stop half an hour before it.
     */
    private static final int END_TIME = 22;

    protected ImageView btnClose;
    private CalendarView cvCalendar;
    protected TextView btnAction;

    /**
     * The chosen day, shared by the slot builders and the confirm handler; only its year, month
     * and day are used.
     */
    private Calendar date;
    private Spinner spinnerStartTime;
    private Spinner spinnerEndTime;
    private HintSpinnerAdapter<TimeFrameValue> startTimeAdapter, endTimeAdapter;
    private TimeFrameValue startTimeFrameValue, endTimeFrameValue;

    public AppointmentTimeDialog(Context context) {
        super(context, R.style.DialogTheme);
        // Window features must be requested before setContentView adds content, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.dialog_appointment_time);
        setCancelable(true);
        init();
    }

    private void init() {
        btnClose = findViewById(R.id.dat_close);
        cvCalendar = findViewById(R.id.dat_calendar);
        btnAction = findViewById(R.id.dat_action_button);
        spinnerStartTime = findViewById(R.id.dat_spinner_start);
        spinnerEndTime = findViewById(R.id.dat_spinner_end);
        btnClose.setOnClickListener(view -> dismiss());
        date = Calendar.getInstance();
        // Keeps days before today out of the calendar.
        cvCalendar.setMinDate(date.getTimeInMillis());
        cvCalendar.setOnDateChangeListener(this);
        initTimeAdapters();
        // Off until both spinners hold a real time.
        btnAction.setEnabled(false);
    }

    /**
     * Called again on each day change, so it replaces both adapters and listeners rather than
     * adding to them.
     */
    private void initTimeAdapters() {
        startTimeAdapter = new HintSpinnerAdapter<>(getContext());
        spinnerStartTime.setAdapter(startTimeAdapter);
        startTimeAdapter.addAll(getStartTimeFrames());
        spinnerStartTime.setOnItemSelectedListener(
                (SimpleOnItemSelectedListener) (parent, view, position, id) ->
                        onStartTimeSelected(startTimeAdapter.getItem(position))
        );
        endTimeAdapter = new HintSpinnerAdapter<>(getContext());
        spinnerEndTime.setAdapter(endTimeAdapter);
        // The end list is first built from the hint row, which has no time.
        endTimeAdapter.addAll(getEndTimeFrames(startTimeAdapter.getItem(0)));
        spinnerEndTime.setOnItemSelectedListener(
                (SimpleOnItemSelectedListener) (parent, view, position, id) ->
                        onEndTimeSelected(endTimeAdapter.getItem(position))
        );
    }

    public void setCallback(AppointmentTimeDialogCallback callback) {
        btnAction.setOnClickListener(v -> {
            if (callback != null) {
                // The time values were built on today's date, so the chosen day's year, month and
                // day are written into their calendars before use.
                setDateInTimeFrame(startTimeFrameValue, date);
                setDateInTimeFrame(endTimeFrameValue, date);
                TimeSlot timeSlot = new TimeSlot();
                timeSlot.setDay(date);
                timeSlot.setStartTime(startTimeFrameValue.getValue());
                timeSlot.setEndTime(endTimeFrameValue.getValue());
                callback.onAppointmentInserted(timeSlot);
            }
        });
    }

    private void onStartTimeSelected(TimeFrameValue timeFrameValue) {
        startTimeFrameValue = timeFrameValue;
        // The hint carries no time. Picking it only records it, turns confirm off and leaves the
        // end list unchanged.
        if (startTimeFrameValue.getValue() == null) {
            updateConfirmButton();
            return;
        }
        endTimeAdapter.clear();
        List<TimeFrameValue> endTimeFrames = getEndTimeFrames(timeFrameValue);
        endTimeAdapter.addAll(endTimeFrames);
        // Keeps the earlier end choice if the new list still holds an equal value; otherwise the
        // end spinner falls back to its hint.
        if (endTimeFrames.contains(endTimeFrameValue)) {
            spinnerEndTime.setSelection(endTimeFrames.indexOf(endTimeFrameValue));
        } else {
            spinnerEndTime.setSelection(0);
        }
        updateConfirmButton();
    }

    private void onEndTimeSelected(TimeFrameValue timeFrameValue) {
        endTimeFrameValue = timeFrameValue;
        updateConfirmButton();
    }

    private void updateConfirmButton() {
        // Position 0 of each adapter is the hint, so both spinners must be past it.
        boolean isOn = spinnerStartTime.getSelectedItemPosition() != 0
                && spinnerEndTime.getSelectedItemPosition() != 0;
        btnAction.setEnabled(isOn);
    }

    /**
     * Builds half-hour slots up to END_TIME, with a hint row at index 0. For today at 14:20 the
     * first slot is 15:00, giving 15:00 to 21:30. Any other day starts at 06:00, giving 32 slots
     * plus the hint.
     */
    private List<TimeFrameValue> getStartTimeFrames() {
        List<TimeFrameValue> timeFrames = new ArrayList<>();
        Calendar c1 = Calendar.getInstance();
        if (CalendarUtil.isSameDay(c1, date)) {
            int hour = c1.get(Calendar.HOUR_OF_DAY) + 1;
            c1.set(Calendar.HOUR_OF_DAY, hour);
        } else {
            c1.set(Calendar.HOUR_OF_DAY, START_TIME);
        }
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.SECOND, 0);
        Calendar c2 = Calendar.getInstance();
        c2.set(Calendar.HOUR_OF_DAY, END_TIME);
        c2.set(Calendar.MINUTE, 0);
        c2.set(Calendar.SECOND, 0);
        while (c1.before(c2)) {
            timeFrames.add(new TimeFrameValue((Calendar) c1.clone()));
            c1.add(Calendar.MINUTE, 30);
        }
        timeFrames.add(0, new TimeFrameValue(getContext().getString(R.string.select)));
        return timeFrames;
    }

    /**
     * Walks back from END_TIME in half-hour steps while still after the start, keeping times no
     * more than the maximum duration from it. Inserting each at index 0 puts the list in ascending
     * order. With a start of 15:00 and the 4-hour bound, the ends are 15:30 to 19:00.
     */
    private List<TimeFrameValue> getEndTimeFrames(TimeFrameValue startTimeFrameValue) {
        List<TimeFrameValue> timeFrames = new ArrayList<>();
        Calendar startTimeCalendar;
        if (startTimeFrameValue.getValue() == null) {
            startTimeCalendar = Calendar.getInstance();
            if (CalendarUtil.isSameDay(startTimeCalendar, date)) {
                int hour = startTimeCalendar.get(Calendar.HOUR_OF_DAY) + 1;
                startTimeCalendar.set(Calendar.HOUR_OF_DAY, hour);
            } else {
                startTimeCalendar.set(Calendar.HOUR_OF_DAY, START_TIME);
            }
            startTimeCalendar.set(Calendar.HOUR_OF_DAY, START_TIME);
            startTimeCalendar.set(Calendar.MINUTE, 0);
            startTimeCalendar.set(Calendar.SECOND, 0);
            startTimeCalendar.set(Calendar.MILLISECOND, 0);
        } else {
            startTimeCalendar = startTimeFrameValue.getValue();
        }
        Calendar c1 = Calendar.getInstance();
        c1.set(Calendar.HOUR_OF_DAY, END_TIME);
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MILLISECOND, 0);
        while (c1.after(startTimeCalendar)) {
            // The 4-hour bound is inclusive.
            if ((c1.getTimeInMillis() - startTimeCalendar.getTimeInMillis()) <= SuperConfig.MAX_APPOINTMENT_DURATION_IN_MILLIS) {
                timeFrames.add(0, new TimeFrameValue((Calendar) c1.clone()));
            }
            c1.add(Calendar.MINUTE, -30);
        }
        timeFrames.add(0, new TimeFrameValue(getContext().getString(R.string.select)));
        return timeFrames;
    }

    @Override
    public void onSelectedDayChange(@NonNull CalendarView calendarView, int year, int month, int dayOfMonth) {
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // The date must be set first, since the start list checks whether it is today.
        initTimeAdapters();
        updateConfirmButton();
    }

    /**
     * Changes the calendar held by the value in place, leaving its hour and minute as they were.
     */
    private void setDateInTimeFrame(TimeFrameValue timeFrameValue, Calendar calendar) {
        timeFrameValue.getValue().set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        timeFrameValue.getValue().set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        timeFrameValue.getValue().set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
    }

    public interface AppointmentTimeDialogCallback {
        void onAppointmentInserted(TimeSlot timeSlot);
    }
}
