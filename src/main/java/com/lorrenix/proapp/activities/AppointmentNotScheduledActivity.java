/*
 * Shows a dispatch's contact name and formatted phone number and lets the user send a reminder
 * response for one appointment. The phone tap and the OK button send "tech_call", and the
 * not-able-to-call button sends "super_call". The activity is the callback for all three requests:
 * success shows a toast and finishes with RESULT_CODE_FINISH, while an error or failure brings the
 * buttons back.
 */
package com.lorrenix.proapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.requests.ResponseToReminderRequest;
import com.lorrenix.proapp.entities.responses.ResponseMessage;
import com.lorrenix.proapp.helpers.AndroidActions;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.utils.StringUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity that asks for a user action when an appointment was not scheduled
 */
public class AppointmentNotScheduledActivity extends AppCompatActivity implements Callback<ResponseMessage> {

    private Dispatch dispatch;
    private int appointmentId;

    private TextView tvMessage;
    private TextView tvPhone;
    private View btnOk;
    private View btnNotAbleToCall;
    private View progress;

    public static void open(Activity activity, int reqCode, Dispatch dispatch, int appointmentId) {
        Intent intent = new Intent(activity, AppointmentNotScheduledActivity.class);
        intent.putExtra("dispatch", dispatch);
        intent.putExtra("appointment_id", appointmentId);
        activity.startActivityForResult(intent, reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_not_scheduled);
        dispatch = (Dispatch) getIntent().getSerializableExtra("dispatch");
        // Falls back to 0 if the caller left out the extra.
        appointmentId = getIntent().getIntExtra("appointment_id", 0);
        initViews();
        populateData();
    }

    private void initViews() {
        findViewById(R.id.aans_back).setOnClickListener(view -> finish());
        tvMessage = findViewById(R.id.aans_message);
        tvPhone = findViewById(R.id.aans_phone);
        btnOk = findViewById(R.id.aans_ok);
        btnNotAbleToCall = findViewById(R.id.aans_not_able_to_call);
        progress = findViewById(R.id.aans_progress);
    }

    private void populateData() {
        // Both lines assume the dispatch extra and its default contact are non-null.
        tvMessage.setText(getString(R.string.aans_message_prefix, dispatch.getContactName()));
        tvPhone.setText(StringUtil.formatPhoneNumber(dispatch.getDefaultContact().getPhone()));
    }

    public void onPhoneClicked(View v) {
        // Sends the response and opens the dialer at once without hiding the buttons. They stay
        // usable, and a later success still finishes this screen.
        ServiceBuilder.getDispatchWS().sendResponseToReminder(dispatch.getConfirmationNumber(), appointmentId,
                new ResponseToReminderRequest("tech_call")).enqueue(this);
        AndroidActions.dialNumber(this, dispatch.getDefaultContact().getPhone());
    }

    public void onOkClicked(View v) {
        // Hiding both buttons while the request runs blocks a second submission. INVISIBLE keeps
        // this button's space, while OK collapses.
        btnNotAbleToCall.setVisibility(View.INVISIBLE);
        btnOk.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        ServiceBuilder.getDispatchWS().sendResponseToReminder(dispatch.getConfirmationNumber(), appointmentId,
                new ResponseToReminderRequest("tech_call")).enqueue(this);
    }

    public void onNotAbleToCallClicked(View v) {
        btnNotAbleToCall.setVisibility(View.INVISIBLE);
        btnOk.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        ServiceBuilder.getDispatchWS().sendResponseToReminder(dispatch.getConfirmationNumber(), appointmentId,
                new ResponseToReminderRequest("super_call")).enqueue(this);
    }

    @Override
    public void onResponse(Call<ResponseMessage> call, Response<ResponseMessage> response) {
        // A true result is handled as an error, so the buttons return and the user can try again.
        if (ErrorResponseHelper.handleError(this, response)) {
            btnNotAbleToCall.setVisibility(View.VISIBLE);
            btnOk.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        } else {
            SuperToast.show(this, R.string.status_updated, R.style.ToastSuccess);
            // Returns RESULT_CODE_FINISH to the activity that opened this screen for a result.
            setResult(Codes.RESULT_CODE_FINISH);
            finish();
        }
    }

    @Override
    public void onFailure(Call<ResponseMessage> call, Throwable t) {
        // On a network-level failure, the same controls as in the error branch of onResponse are
        // restored before the failure is reported.
        btnNotAbleToCall.setVisibility(View.VISIBLE);
        btnOk.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        ErrorResponseHelper.handleFailure(this, t);
    }
}
