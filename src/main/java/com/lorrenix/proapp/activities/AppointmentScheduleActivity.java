/*
 * Collects a new appointment window and sends it as a "new_appointment" reminder response. The
 * date can be today or later, and the start and end times sit on a half-hour grid between 8:00 and
 * 17:00. Each spinner list begins with a hint entry whose value is null, and choosing a start
 * rebuilds the end list so it holds only later times. Confirm is enabled only when a date and a
 * non-hint start and end are all set, and the request combines the picked date with each time.
 * Success finishes with RESULT_CODE_FINISH; errors restore the Confirm button.
 */
package com.lorrenix.proapp.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.HintSpinnerAdapter;
import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.entities.TimeFrameValue;
import com.lorrenix.proapp.entities.requests.ResponseToReminderRequest;
import com.lorrenix.proapp.entities.responses.ResponseMessage;
import com.lorrenix.proapp.helpers.SimpleOnItemSelectedListener;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.ServiceBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppointmentScheduleActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, Callback<ResponseMessage> {

    private String confirmationNumber;
    private int appointmentId;
    /**
     * Created on first open and reused, so later opens show the date picked before.
     */
    private DatePickerDialog datePickerDialog;

    /**
     * Hours of the day on a 24-hour clock, bounding both spinner lists.
     */
    private static final int START_TIME = 8;
    private static final int END_TIME = 17;
    /**
     * Full weekday, full month name and day of month without padding, in US English.
     */
    private final DateFormat DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM d", Locale.US);

    private TextView tvDate;
    private Spinner spinnerStartTime;
    private Spinner spinnerEndTime;
    private View btnConfirm;
    private View progressBar;

    private Calendar date;
    private HintSpinnerAdapter<TimeFrameValue> startTimeAdapter;
    private HintSpinnerAdapter<TimeFrameValue> endTimeAdapter;

    private TimeFrameValue startTimeFrameValue;
    private TimeFrameValue endTimeFrameValue;

    public static void open(Activity activity, int reqCode,String confirmationNumber, int appointmentId) {
        Intent intent = new Intent(activity, AppointmentScheduleActivity.class);
        intent.putExtra("confirmation_number", confirmationNumber);
        intent.putExtra("appointment_id", appointmentId);
        activity.startActivityForResult(intent, reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_schedule);
        confirmationNumber = getIntent().getStringExtra("confirmation_number");
        appointmentId = getIntent().getIntExtra("appointment_id", 0);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.aas_back).setOnClickListener(view -> finish());
        setupDate();
        setupStartTime();
        setupEndTime();
        btnConfirm = findViewById(R.id.aas_confirm);
        // Stays disabled until updateConfirmButton finds a date and both times.
        btnConfirm.setEnabled(false);
        progressBar = findViewById(R.id.aas_confirm_progress);
    }

    private void setupDate() {
        tvDate = findViewById(R.id.aas_date);
        tvDate.setOnClickListener(v -> openDatePicker());
    }

    private void openDatePicker() {
        Calendar calendar = Calendar.getInstance();
        if (datePickerDialog == null)
            datePickerDialog = new DatePickerDialog(this, this,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        // Reset to the current time on each open so no earlier day can be picked; today stays
        // selectable.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    private void setupStartTime() {
        spinnerStartTime = findViewById(R.id.aas_spinner_start);
        startTimeAdapter = new HintSpinnerAdapter<>(this);
        spinnerStartTime.setAdapter(startTimeAdapter);
        startTimeAdapter.addAll(getStartTimeFrames());
        spinnerStartTime.setOnItemSelectedListener((SimpleOnItemSelectedListener) (adapterView, view, position, id) ->
                onStartTimeSelected(startTimeAdapter.getItem(position)));
    }

    private List<TimeFrameValue> getStartTimeFrames() {
        List<TimeFrameValue> startTimeFrames = new ArrayList<>();
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, START_TIME);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, END_TIME);
        endTime.set(Calendar.MINUTE, 0);
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);
        // Half-hour steps from 8:00 up to but not including 17:00: 8:00, 8:30, ... 16:30, which is
        // 18 entries.
        while (startTime.before(endTime)) {
            startTimeFrames.add(new TimeFrameValue((Calendar) startTime.clone()));
            startTime.add(Calendar.MINUTE, 30);
        }
        // The hint goes first so index 0 is the unselected state, giving 19 items in all.
        startTimeFrames.add(0, new TimeFrameValue(getString(R.string.select)));
        return startTimeFrames;
    }

    private void onStartTimeSelected(TimeFrameValue item) {
        startTimeFrameValue = item;
        // Choosing the hint clears the start and disables Confirm, and the end list stays as it
        // was.
        if (item.getValue() == null) {
            updateConfirmButton();
            return;
        }
        endTimeAdapter.clear();
        List<TimeFrameValue> endTimeFrames = getEndTimeFrames(item);
        endTimeAdapter.addAll(endTimeFrames);
        // A previous end choice is kept if TimeFrameValue equality finds it in the new list;
        // otherwise the end spinner is reset to the hint.
        if (endTimeFrames.contains(endTimeFrameValue))
            spinnerEndTime.setSelection(endTimeFrames.indexOf(endTimeFrameValue));
        else spinnerEndTime.setSelection(0);
        updateConfirmButton();
    }

    private void setupEndTime() {
        spinnerEndTime = findViewById(R.id.aas_spinner_end);
        endTimeAdapter = new HintSpinnerAdapter<>(this);
        spinnerEndTime.setAdapter(endTimeAdapter);
        // Built from the start list's hint, so the first end list covers 8:30 to 17:00.
        endTimeAdapter.addAll(getEndTimeFrames(startTimeAdapter.getItem(0)));
        spinnerEndTime.setOnItemSelectedListener((SimpleOnItemSelectedListener) (adapterView, view, position, id) ->
                onEndTimeSelected(endTimeAdapter.getItem(position)));
    }

    private List<TimeFrameValue> getEndTimeFrames(TimeFrameValue timeFrameValue) {
        List<TimeFrameValue> endTimeFrames = new ArrayList<>();
        Calendar startTime;
        if (timeFrameValue.getValue() == null) {
            startTime = Calendar.getInstance();
            startTime.set(Calendar.HOUR_OF_DAY, START_TIME);
            startTime.set(Calendar.MINUTE, 0);
            startTime.set(Calendar.SECOND, 0);
            startTime.set(Calendar.MILLISECOND, 0);
        } else startTime = timeFrameValue.getValue();
        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, END_TIME);
        endTime.set(Calendar.MINUTE, 0);
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);
        // Counts down from 17:00 while still after the start, inserting at the front so the list
        // ends up ascending. A start of 16:00 yields 16:30 and 17:00.
        while (endTime.after(startTime)) {
            endTimeFrames.add(0, new TimeFrameValue((Calendar) endTime.clone()));
            endTime.add(Calendar.MINUTE, -30);
        }
        // Same null-valued hint at index 0 as in the start list.
        endTimeFrames.add(0, new TimeFrameValue(getString(R.string.select)));
        return endTimeFrames;
    }

    private void onEndTimeSelected(TimeFrameValue item) {
        endTimeFrameValue = item;
        updateConfirmButton();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // Starts from the current moment and overwrites only the date fields; the time of day is
        // replaced when the request is built.
        date = Calendar.getInstance();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        tvDate.setText(DATE_FORMAT.format(date.getTime()));
        updateConfirmButton();
    }

    private void updateConfirmButton() {
        // A hint entry has a null value, so a selected hint counts as missing here.
        btnConfirm.setEnabled(date != null && startTimeFrameValue != null && startTimeFrameValue.getValue() != null
                && endTimeFrameValue != null && endTimeFrameValue.getValue() != null);
    }

    public void onConfirmClicked(View v) {
        // Hiding Confirm prevents a second submission while the request runs.
        btnConfirm.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Both ends are built on clones so that date keeps its value for a retry after an error.
        // Hour and minute come from the chosen spinner entries, and seconds and milliseconds are
        // zeroed.
        Calendar startTime = (Calendar) date.clone();
        startTime.set(Calendar.HOUR_OF_DAY, startTimeFrameValue.getValue().get(Calendar.HOUR_OF_DAY));
        startTime.set(Calendar.MINUTE, startTimeFrameValue.getValue().get(Calendar.MINUTE));
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        Calendar endTime = (Calendar) date.clone();
        endTime.set(Calendar.HOUR_OF_DAY, endTimeFrameValue.getValue().get(Calendar.HOUR_OF_DAY));
        endTime.set(Calendar.MINUTE, endTimeFrameValue.getValue().get(Calendar.MINUTE));
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);
        ResponseToReminderRequest body = new ResponseToReminderRequest("new_appointment", startTime, endTime);
        ServiceBuilder.getDispatchWS().sendResponseToReminder(confirmationNumber, appointmentId, body)
                .enqueue(this);
    }

    @Override
    public void onResponse(Call<ResponseMessage> call, Response<ResponseMessage> response) {
        // A true result is treated as an error, so Confirm comes back for another try.
        if (ErrorResponseHelper.handleError(this, response)) {
            btnConfirm.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            SuperToast.show(this, R.string.status_updated, R.style.ToastSuccess);
            setResult(Codes.RESULT_CODE_FINISH);
            finish();
        }
    }

    @Override
    public void onFailure(Call<ResponseMessage> call, Throwable t) {
        // Restores the same controls as the error branch, then reports the failure.
        btnConfirm.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        ErrorResponseHelper.handleFailure(this, t);
    }
}
