/*
 * Lets the user pick a start time, an end time and, when accepting rather than rescheduling, a
 * technician inside the selected time slot, then sends either an accept-job request or a
 * set-appointment-time request. Start times come from the slot in 30 minute steps, skipping any
 * that have already passed. Each start choice rebuilds the end list, and the chosen values sit in
 * fields that the send button reads. On view creation the technician list is fetched, with the
 * send button hidden behind the progress bar until that call returns. On success each send
 * callback finishes the activity with RESULT_OK.
 */
package com.lorrenix.proapp.fragments.acceptjobrequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.SpinnerAdapter;
import com.lorrenix.proapp.constants.SuperConfig;
import com.lorrenix.proapp.entities.DispatchAppointment;
import com.lorrenix.proapp.entities.ServicerStatus;
import com.lorrenix.proapp.entities.Technician;
import com.lorrenix.proapp.entities.TimeFrameValue;
import com.lorrenix.proapp.entities.requests.AcceptJobRequest;
import com.lorrenix.proapp.entities.requests.SetAppointmentTimeRequest;
import com.lorrenix.proapp.entities.responses.AnsweredJobRequestResponse;
import com.lorrenix.proapp.entities.responses.ResponseError;
import com.lorrenix.proapp.helpers.SimpleOnItemSelectedListener;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.RetrofitCallHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;
import com.lorrenix.proapp.utils.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetTimeAjrFragment extends AcceptJobRequestFragment {
    /**
     * Calls are kept in fields so onDestroy can cancel the accept and appointment requests still
     * in flight.
     */
    private Call<DispatchAppointment> setAppointmentTimeCall;
    private Call<AnsweredJobRequestResponse> acceptJobRequestCall;
    private Call<List<Technician>> getTechniciansCall;

    private TextView tvMessage;
    private Spinner spinnerStartTime;
    private Spinner spinnerEndTime;
    private Spinner spinnerTechnicians;
    private TextView btnSendTime;
    private View progressBar;

    private SpinnerAdapter<TimeFrameValue> startTimeAdapter;
    private SpinnerAdapter<TimeFrameValue> endTimeAdapter;
    private SpinnerAdapter<Technician> techniciansAdapter;
    /**
     * Placeholder at position 0 of the technician spinner, with id -1; acceptJobRequest refuses to
     * send while it is selected.
     */
    private Technician selectTechOption;

    private RadioButton rbCustomerContacted;
    private ViewGroup vgCustomerContacted;
    private ViewGroup vgTechniciansContainer;

    /**
     * Stays null when the slot has no future start time; the send button then steps back instead
     * of sending.
     */
    private TimeFrameValue startTimeFrameValue;
    private TimeFrameValue endTimeFrameValue;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_set_time_ajr;
    }

    @Override
    protected void initViews(View view) {
        tvMessage = view.findViewById(R.id.fst_ajr_message);
        progressBar = view.findViewById(R.id.fst_ajr_request_progress);

        // setupEndTime reads startTimeAdapter, so the start spinner must be filled first.
        setupStartTime(view);
        setupEndTime(view);
        setupTechnicians(view);
        setupCustomerContacted(view);
        setupActionButton(view);
    }

    private void setupStartTime(View view) {
        spinnerStartTime = view.findViewById(R.id.fst_ajr_spinner_start);
        startTimeAdapter = new SpinnerAdapter<>(getContext());
        spinnerStartTime.setAdapter(startTimeAdapter);
        startTimeAdapter.addAll(getStartTimeFrames());
        if (!startTimeAdapter.isEmpty()) {
            // The spinner shows position 0 at first, so the field is seeded to match without
            // waiting for a selection event.
            startTimeFrameValue = startTimeAdapter.getItem(0);
        }
        spinnerStartTime.setOnItemSelectedListener((SimpleOnItemSelectedListener) (parent, selectedView, position, id) ->
                onStartTimeSelected(startTimeAdapter.getItem(position)));
    }

    private void onStartTimeSelected(TimeFrameValue startTimeFrameValue) {
        this.startTimeFrameValue = startTimeFrameValue;
        endTimeAdapter.clear();
        List<TimeFrameValue> endTimeFrames = getEndTimeFrames(startTimeFrameValue);
        endTimeAdapter.addAll(endTimeFrames);
        // A still-valid end time is kept when the start moves. For example, with end 11:00 chosen
        // and the start moved from 9:00 to 10:00, 11:00 is still offered and stays selected. If
        // the start moves past it, the latest end is chosen instead.
        if (endTimeFrames.contains(endTimeFrameValue)) {
            spinnerEndTime.setSelection(endTimeFrames.indexOf(endTimeFrameValue));
        } else {
            spinnerEndTime.setSelection(endTimeAdapter.getCount() - 1);
        }
    }

    private void setupEndTime(View view) {
        spinnerEndTime = view.findViewById(R.id.fst_ajr_spinner_end);
        endTimeAdapter = new SpinnerAdapter<>(getContext());
        spinnerEndTime.setAdapter(endTimeAdapter);
        // A slot whose starts have all passed meanwhile (it was tapped just before its last
        // start) has no start item, and then no end items either.
        if (!startTimeAdapter.isEmpty()) {
            endTimeAdapter.addAll(getEndTimeFrames(startTimeAdapter.getItem(0)));
            // Defaults to the latest end time in the list, which is the longest appointment the
            // slot and duration limit allow.
            spinnerEndTime.setSelection(endTimeAdapter.getCount() - 1);
            endTimeFrameValue = endTimeAdapter.getItem(endTimeAdapter.getCount() - 1);
        }
        spinnerEndTime.setOnItemSelectedListener((SimpleOnItemSelectedListener) (parent, selectedView, position, id) ->
                onEndTimeSelected(endTimeAdapter.getItem(position)));

    }

    private void onEndTimeSelected(TimeFrameValue endTimeFrameValue) {
        this.endTimeFrameValue = endTimeFrameValue;
    }

    private void setupTechnicians(View view) {
        spinnerTechnicians = view.findViewById(R.id.fst_ajr_spinner_technicians);
        vgTechniciansContainer = view.findViewById(R.id.fst_ajr_techs_container);
        techniciansAdapter = new SpinnerAdapter<>(getContext());
        // Re-added at the head of the list whenever the adapter is refilled, so the prompt always
        // sits first.
        selectTechOption = new Technician(-1, getString(R.string.select_technician));
        techniciansAdapter.add(selectTechOption);
        spinnerTechnicians.setAdapter(techniciansAdapter);
        // Hidden when rescheduling, because setAppointmentTime takes the technician from ProPrefs,
        // not from this spinner.
        vgTechniciansContainer.setVisibility(isRescheduling() ? View.GONE : View.VISIBLE);
    }

    private void setupCustomerContacted(View view) {
        vgCustomerContacted = view.findViewById(R.id.fst_ajr_customer_contacted_card);
        rbCustomerContacted = view.findViewById(R.id.fst_ajr_radio_called);
        // A RadioButton checks itself on click but cannot uncheck itself, so isChecked is already
        // true here on every tap. The selected flag records the previous state, and the two flags
        // are flipped together to make the button toggle.
        rbCustomerContacted.setOnClickListener(v -> {
            if (!rbCustomerContacted.isSelected()) {
                rbCustomerContacted.setChecked(true);
                rbCustomerContacted.setSelected(true);
            } else {
                rbCustomerContacted.setChecked(false);
                rbCustomerContacted.setSelected(false);
            }
        });
        vgCustomerContacted.setVisibility(shouldContactCustomer() ? View.VISIBLE : View.GONE);
    }

    private boolean shouldContactCustomer() {
        // The contact confirmation is asked for only when rescheduling into the slot whose id is
        // 0.
        return isRescheduling() &&
                getSelectedTimeSlot().getId() == 0;
    }

    private void setupActionButton(View view) {
        btnSendTime = view.findViewById(R.id.fst_ajr_send_time_and_accept);
        btnSendTime.setOnClickListener(v -> {
            // With no start time left there is nothing to send; back on the slot list the slot
            // shows as no longer available.
            if (startTimeFrameValue == null) {
                goStepBack();
            } else if (isRescheduling()) {
                setAppointmentTime();
            } else {
                acceptJobRequest();
            }
        });
        btnSendTime.setText(isRescheduling() ? R.string.set_appointment_time : R.string.send_time_accept);
    }

    @Override
    protected void onCreateViewFinished() {
        super.onCreateViewFinished();
        populateViews();
        // The send button stays hidden until the technician list arrives or fails, so nothing can
        // be sent before the spinner is filled.
        showProgress();
        getTechniciansCall = ServiceBuilder.getTechnicianWS().getTechnicians(true);
        getTechniciansCall.enqueue(new GetTechniciansCallback());
    }

    private void populateViews() {
        String message = getString(R.string.fst_ajr_message, getSelectedTimeSlot().getFullDisplayTimes(true));
        // The message is HTML formatted, so it is converted to spanned text, not set as a plain
        // string.
        tvMessage.setText(StringUtil.getHtmlSpannedText(message));
    }

    @Override
    public void onDestroy() {
        RetrofitCallHelper.cancelCalls(acceptJobRequestCall, setAppointmentTimeCall);
        super.onDestroy();
    }

    private void acceptJobRequest() {
        // Progress is shown before validation and hidden again if validation fails, so a rejected
        // tap leaves the button visible.
        showProgress();
        Technician selectedTech = ((Technician) spinnerTechnicians.getSelectedItem());
        if (selectTechOption.equals(selectedTech)) {
            SuperToast.show(getContext(), R.string.select_technician, R.style.ToastError);
            hideProgress();
        } else {
            AcceptJobRequest acceptJobRequest = new AcceptJobRequest(
                    getSelectedTimeSlot(),
                    startTimeFrameValue,
                    endTimeFrameValue,
                    ProPrefs.getServicerId(),
                    selectedTech.getId(),
                    getJobRequest().getDispatch().getConfirmationNumber());

            acceptJobRequestCall = ServiceBuilder.getJobRequestWS().acceptJobRequest(getJobRequest().getId(), acceptJobRequest);
            acceptJobRequestCall.enqueue(new AcceptJobRequestCallback());
        }
    }

    private void setAppointmentTime() {
        showProgress();
        if (shouldContactCustomer() && !rbCustomerContacted.isChecked()) {
            SuperToast.show(getContext(), R.string.fst_ajr_please_confirm_customer_contact, R.style.ToastError);
            hideProgress();
        } else {
            SetAppointmentTimeRequest request = new SetAppointmentTimeRequest(
                    getSelectedTimeSlot(),
                    startTimeFrameValue,
                    endTimeFrameValue,
                    ProPrefs.getTechnician().getId(),
                    getJobRequest().getDispatch().getServicerStatus() == ServicerStatus.NEEDS_APPOINTMENT ? "reverse_booking" : "manual",
                    true
            );
            setAppointmentTimeCall = ServiceBuilder.getDispatchWS().setDispatchAppointmentTime(
                    getJobRequest().getDispatch().getConfirmationNumber(),
                    request);
            setAppointmentTimeCall.enqueue(new SetAppointmentTimeCallback());
        }
    }

    private void showProgress() {
        // The send button is hidden while a call runs, which blocks a second submission until
        // hideProgress.
        progressBar.setVisibility(View.VISIBLE);
        btnSendTime.setVisibility(View.GONE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        btnSendTime.setVisibility(View.VISIBLE);
    }

    private List<TimeFrameValue> getStartTimeFrames() {
        List<TimeFrameValue> values = new ArrayList<>();

        // Cloned because the loop advances currentTime in place, which would otherwise move the
        // slot's own start. The slot end is not modified, so it is read directly.
        Calendar currentTime = (Calendar) getSelectedTimeSlot().getStartDateTime().clone();
        Calendar endTime = getSelectedTimeSlot().getEndDateAndTime();

        while (currentTime.before(endTime)) {
            // Compared against the current time on each pass. For example, with a slot from 9:00
            // to 11:00 at 9:40, the candidates 9:00, 9:30, 10:00 and 10:30 yield only 10:00 and
            // 10:30. The slot end itself is never a start, because the loop runs only while before
            // it.
            if (currentTime.after(Calendar.getInstance())) {
                values.add(new TimeFrameValue((Calendar) currentTime.clone()));
            }
            currentTime.add(Calendar.MINUTE, 30);
        }

        return values;
    }

    private List<TimeFrameValue> getEndTimeFrames(TimeFrameValue startTime) {
        List<TimeFrameValue> values = new ArrayList<>();

        Calendar currentTime = startTime.getValue();
        // Cloned because the loop steps it backwards in place. The start value is only compared,
        // never changed.
        Calendar endTime = (Calendar) getSelectedTimeSlot().getEndDateAndTime().clone();

        // End times are offered in 30 minute steps, at most four hours after the start time
        while (endTime.after(currentTime)) {
            if (endTime.getTimeInMillis() - currentTime.getTimeInMillis() <= SuperConfig.MAX_APPOINTMENT_DURATION_IN_MILLIS) {
                // The loop walks back from the slot end, so each value is inserted at index 0 to
                // keep the list ascending. For example, with a slot ending at 12:00, a start of
                // 10:00 and every gap within the limit, the list is 10:30, 11:00, 11:30, 12:00.
                // The start itself is never offered, because the loop stops once the end equals
                // it.
                values.add(0, new TimeFrameValue((Calendar) endTime.clone()));
            }
            endTime.add(Calendar.MINUTE, -30);
        }

        return values;
    }

    private void showJobExpiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the only way out is OK, which closes the activity with RESULT_OK.
        builder.setCancelable(false);
        builder.setTitle(R.string.job_request_expired);
        builder.setMessage(R.string.job_no_longer_available);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        });
        builder.show();
    }

    private class GetTechniciansCallback implements Callback<List<Technician>> {
        @Override
        public void onResponse(Call<List<Technician>> call, Response<List<Technician>> response) {
            // Progress is hidden before error handling so the send button returns whether or not
            // the list loaded.
            hideProgress();
            if (ErrorResponseHelper.handleError(getContext(), response)) return;

            // Cleared first so a repeated response does not duplicate technicians. The placeholder
            // is added back ahead of them.
            techniciansAdapter.clear();
            techniciansAdapter.add(selectTechOption);
            techniciansAdapter.addAll(response.body());
        }

        @Override
        public void onFailure(Call<List<Technician>> call, Throwable t) {
            hideProgress();
            ErrorResponseHelper.handleFailure(getContext(), t);
        }
    }

    private class AcceptJobRequestCallback implements Callback<AnsweredJobRequestResponse> {
        @Override
        public void onResponse(Call<AnsweredJobRequestResponse> call, Response<AnsweredJobRequestResponse> response) {
            hideProgress();
            // An expired job is detected by its error code or its exact message before generic
            // handling. This shows the blocking dialog instead of an ordinary error.
            if (!response.isSuccessful()) {
                ResponseError responseError = ErrorResponseHelper.parseErrorBody(response);
                if ("job_request_expired".equals(responseError.getErrorCode())
                        || "This job is no longer available.".equals(responseError.getErrorMessage())) {
                    showJobExpiredDialog();
                    return;
                }
            }
            // handleError returning true means the response was an error it has already reported,
            // so the success path is skipped.
            if (ErrorResponseHelper.handleError(getActivity(), response)) return;

            SuperToast.show(getActivity(), R.string.job_accepted, R.style.ToastSuccess);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        @Override
        public void onFailure(Call<AnsweredJobRequestResponse> call, Throwable t) {
            hideProgress();
            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }

    private class SetAppointmentTimeCallback implements Callback<DispatchAppointment> {
        @Override
        public void onResponse(Call<DispatchAppointment> call, Response<DispatchAppointment> response) {
            hideProgress();
            // On success the activity closes with RESULT_OK, the same as after accepting a job.
            if (ErrorResponseHelper.handleError(getActivity(), response)) return;

            SuperToast.show(getActivity(), R.string.appointment_time_set, R.style.ToastSuccess);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        @Override
        public void onFailure(Call<DispatchAppointment> call, Throwable t) {
            hideProgress();
            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }
}
