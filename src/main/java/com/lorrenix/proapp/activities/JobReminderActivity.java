/*
 * Reminder screen for an approved job. open() passes the dispatch, appointment and estimate and
 * starts it for a result, and the screen shows the product, the customer and the approved total.
 * The pro can mark the job complete, schedule the next appointment or report none scheduled.
 * Completing sends "job_completed" to the dispatch web service. A successful send, or either child
 * screen returning RESULT_CODE_FINISH, makes this screen set that same code and finish, so the
 * caller sees one outcome. The completion dialog is kept so it can be reused and dismissed when
 * the request ends or the activity is destroyed.
 */
package com.lorrenix.proapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.dialogs.SuperPopupDialog;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.DispatchAppointment;
import com.lorrenix.proapp.entities.Estimate;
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

public class JobReminderActivity extends AppCompatActivity {

    /**
     * Request codes that tell which child screen returned in onActivityResult.
     */
    private static final int RC_NEXT_APPOINTMENT = 200;
    private static final int RC_NOT_SCHEDULED = 201;

    private TextView tvTitle;
    private TextView tvCustomerInfo;
    private TextView tvMessage;

    private Dispatch dispatch;
    private DispatchAppointment appointment;
    private Estimate estimate;

    private SuperPopupDialog completeDialog;

    public static void open(Activity activity, Dispatch dispatch,
                            DispatchAppointment dispatchAppointment, Estimate estimate,
                            int requestCode) {
        Intent intent = new Intent(activity, JobReminderActivity.class);
        intent.putExtra("dispatch", dispatch);
        intent.putExtra("dispatch_appointment", dispatchAppointment);
        intent.putExtra("estimate", estimate);
        // The caller picks requestCode and receives RESULT_CODE_FINISH when the job's flow is
        // done.
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_reminder);

        // Get dispatch info
        dispatch = (Dispatch) getIntent().getSerializableExtra("dispatch");
        appointment = (DispatchAppointment) getIntent().getSerializableExtra("dispatch_appointment");
        estimate = (Estimate) getIntent().getSerializableExtra("estimate");

        initViews();
        populateData();
    }

    private void initViews() {
        setupHeader();

        tvTitle = findViewById(R.id.ajr_title);
        tvCustomerInfo = findViewById(R.id.ajr_customer_info);
        tvMessage = findViewById(R.id.ajr_message);
    }

    private void setupHeader() {
        findViewById(R.id.vh_back_arrow).setOnClickListener(view -> onBackPressed());

        TextView tvCallSuper = findViewById(R.id.vh_call_super);
        tvCallSuper.setVisibility(View.VISIBLE);
        tvCallSuper.setText(R.string.call_customer);
        tvCallSuper.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_dodger_blue));
        // The phone number is read at click time from the dispatch's default contact.
        tvCallSuper.setOnClickListener(view -> AndroidActions.dialNumber(this, dispatch.getDefaultContact().getPhone()));

        TextView tvHeaderTitle = findViewById(R.id.vh_title);
        tvHeaderTitle.setText(R.string.job_status_update);
    }

    private void populateData() {
        // Title
        tvTitle.setText(dispatch.getProduct());

        // Customer info
        tvCustomerInfo.setText(dispatch.getContactName());
        // Builds "contact name, address" in the one TextView.
        tvCustomerInfo.append(", ");
        tvCustomerInfo.append(dispatch.getProperty().getAddress().toString());

        // Message
        String formattedFee = StringUtil.formatDollarValue(estimate.getTotal());
        tvMessage.setText(getString(R.string.ajr_approved_message, formattedFee));
    }

    @Override
    protected void onDestroy() {
        dismissCompleteDialog();
        super.onDestroy();
    }

    //-----------------------------------------------------------------------------//
    // MARK: - Actions
    //-----------------------------------------------------------------------------//

    public void onJobIsCompleteClicked(View view) {
        // Created once and reused on later clicks, so onDestroy and the callbacks dismiss the same
        // instance.
        if (completeDialog == null) {
            completeDialog = new SuperPopupDialog(this);
        }

        completeDialog.show(R.drawable.ic_dialog_tools, R.string.ajr_complete_dialog_title,
                R.string.ajr_complete_dialog_message, R.string.yes, (dialog) -> {
                    // The dialog stays open with a progress message until a callback dismisses it.
                    dialog.showProgress(R.string.please_wait);
                    completeDispatch();
                });
    }

    private void dismissCompleteDialog() {
        if (completeDialog != null) {
            completeDialog.dismiss();
        }
    }

    private void completeDispatch() {
        String confirmationNumber = dispatch.getConfirmationNumber();
        int appointmentId = appointment.getId();

        ResponseToReminderRequest request = new ResponseToReminderRequest("job_completed");
        // enqueue sends asynchronously, and both callbacks dismiss the dialog before doing
        // anything else.
        ServiceBuilder.getDispatchWS().sendResponseToReminder(confirmationNumber, appointmentId, request).enqueue(new Callback<ResponseMessage>() {
            @Override
            public void onResponse(Call<ResponseMessage> call, Response<ResponseMessage> response) {
                dismissCompleteDialog();

                // True means the helper already showed the error, so the screen stays open and the
                // user can try again.
                if (ErrorResponseHelper.handleError(JobReminderActivity.this, response)) {
                    // Error
                    // Do nothing, error is shown
                } else {
                    // Job completed
                    SuperToast.show(JobReminderActivity.this, R.string.job_completed, R.style.ToastSuccess);

                    // Tells the caller the job is done so it can close its own flow as well.
                    setResult(Codes.RESULT_CODE_FINISH);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ResponseMessage> call, Throwable t) {
                dismissCompleteDialog();

                // A network failure is reported by the helper and the screen stays open.
                ErrorResponseHelper.handleFailure(JobReminderActivity.this, t);
            }
        });
    }

    public void onNextAppointmentClicked(View view) {
        // The child screen gets the confirmation number and appointment id and reports back under
        // RC_NEXT_APPOINTMENT.
        AppointmentScheduleActivity.open(this, RC_NEXT_APPOINTMENT, dispatch.getConfirmationNumber(),
                appointment.getId());
    }

    public void onNoAppointmentClicked(View view) {
        AppointmentNotScheduledActivity.open(this, RC_NOT_SCHEDULED, dispatch, appointment.getId());
    }

    //-----------------------------------------------------------------------------//
    // MARK: - On Activity Result
    //-----------------------------------------------------------------------------//

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle next appointment flow
        if (requestCode == RC_NEXT_APPOINTMENT && resultCode == Codes.RESULT_CODE_FINISH) {
            // Appointment scheduled
            setResult(Codes.RESULT_CODE_FINISH);
            finish();
        }

        // Handle appointment not scheduled
        if (requestCode == RC_NOT_SCHEDULED && resultCode == Codes.RESULT_CODE_FINISH) {
            // Scheduling completed, close activity
            setResult(Codes.RESULT_CODE_FINISH);
            finish();
        }
    }
}
