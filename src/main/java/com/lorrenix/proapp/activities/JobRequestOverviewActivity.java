package com.lorrenix.proapp.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.SubscriberImagesAdapter;
import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.dialogs.SuperPopupDialog;
import com.lorrenix.proapp.entities.AppointmentStatus;
import com.lorrenix.proapp.entities.CoveredItemTOC;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.JobRequest;
import com.lorrenix.proapp.entities.ServicerStatus;
import com.lorrenix.proapp.entities.TaxonomyAnswer;
import com.lorrenix.proapp.entities.responses.AnswersResponse;
import com.lorrenix.proapp.helpers.AndroidActions;
import com.lorrenix.proapp.helpers.NotificationHelper;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.RetrofitCallHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.utils.DispatchUtil;
import com.lorrenix.proapp.utils.StringUtil;
import com.lorrenix.proapp.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Shows one job request, seeded from the intent extra and then refreshed from the dispatch and
 * answers services. When a child accept, decline or appointment screen returns RESULT_OK, this
 * screen finishes with result code 100.
 */
public class JobRequestOverviewActivity extends AppCompatActivity {

    private JobRequest jobRequest;
    private Call<Dispatch> getDispatchCall;
    private Call<AnswersResponse> getAnswersCall;
    private Call<List<CoveredItemTOC>> getOptionalCoverageCall;

    private ImageView ivDispatchTypeIcon;
    private TextView tvConfirmationNumber;
    private TextView tvTitle;
    private TextView tvHvacCoolingWarning;
    private TextView tvDispatchTypeInfo;
    private TextView tvPreferredTimeSlot1;
    private TextView tvPreferredTimeSlot2;
    private TextView tvPreferredTimeSlot3;
    private ViewGroup vgAppointmentNeededBanner;
    private TextView tvWarningInfo;
    private TextView tvWarningCustomerInfo;
    private TextView btnCallCustomer;
    private ViewGroup vgDispatchTypeBanner;
    private TextView tvOriginalDispatchAction;
    private ViewGroup vgQuestionAnswerContainer;
    private TextView tvCustomerInfo;
    private TextView tvCustomerInfoDescription;
    private ViewGroup vgImagesContainer;
    private RecyclerView rvImages;
    private TextView tvProblemDetails;
    private TextView tvProblemDetailsLabel;
    private TextView tvNoteFromSubscriberLabel;
    private TextView tvNoteFromSubscriber;
    private ViewGroup vgActionContainer;
    private TextView btnSetAppointmentTime;
    private TextView btnDecline;
    private TextView tvDeclineInfo;
    private SubscriberImagesAdapter imagesAdapter;

    /**
     * Both launchers store the request under "job_request", the key onCreate reads back.
     */
    public static void startForResult(Activity activity, int requestCode, @NonNull JobRequest jobRequest) {
        Intent intent = new Intent(activity, JobRequestOverviewActivity.class);
        intent.putExtra("job_request", jobRequest);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Fragment fragment, int requestCode, @NonNull Dispatch dispatch) {
        Intent intent = new Intent(fragment.getActivity(), JobRequestOverviewActivity.class);
        // A bare Dispatch is wrapped so onCreate always receives a JobRequest.
        intent.putExtra("job_request", new JobRequest(dispatch));
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_request_overview);

        initViews();

        // Must be read before the notification cancel and populateData, which both dereference it.
        this.jobRequest = (JobRequest) getIntent().getSerializableExtra("job_request");

        // Cancel notification
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationManager.cancel(tag, id) removes a notification only when both match how it
        // was posted: here the tag is the request id as text and the id is 100.
        manager.cancel(String.valueOf(jobRequest.getId()), NotificationHelper.JOB_REQUEST_NOTIFICATION_ID);

        // Fills the screen from the intent copy right away; the two calls below refresh parts of
        // it once they return.
        populateData();

        // Started in parallel with the answers call. Neither callback depends on the other, so
        // they may complete in either order.
        getDispatchCall = ServiceBuilder.getDispatchWS().getDispatch(jobRequest.getDispatch().getConfirmationNumber());
        getDispatchCall.enqueue(new GetDispatchCallback());

        getAnswersCall = ServiceBuilder.getDispatchWS().getAnswers(jobRequest.getDispatch().getConfirmationNumber());
        getAnswersCall.enqueue(new GetAnswersCallback());
    }

    private void initViews() {
        findViewById(R.id.vh_back_arrow).setOnClickListener(v -> onBackPressed());
        ((TextView) findViewById(R.id.vh_title)).setText(R.string.job_overview);
        tvHvacCoolingWarning = findViewById(R.id.ajro_hvac_warning);
        tvConfirmationNumber = findViewById(R.id.vh_label);
        tvTitle = findViewById(R.id.ajro_title);
        ivDispatchTypeIcon = findViewById(R.id.irh_header_icon);
        tvDispatchTypeInfo = findViewById(R.id.irh_header_info);
        tvOriginalDispatchAction = findViewById(R.id.irh_header_action);
        vgDispatchTypeBanner = findViewById(R.id.ajro_dispatch_type_banner);
        tvPreferredTimeSlot1 = findViewById(R.id.ajro_preferred_time_slot_1);
        tvPreferredTimeSlot2 = findViewById(R.id.ajro_preferred_time_slot_2);
        tvPreferredTimeSlot3 = findViewById(R.id.ajro_preferred_time_slot_3);
        tvWarningInfo = findViewById(R.id.iaw_header_info);
        tvWarningCustomerInfo = findViewById(R.id.iaw_customer_info);
        btnCallCustomer = findViewById(R.id.iaw_call_customer);
        vgAppointmentNeededBanner = findViewById(R.id.ajro_appointment_needed_container);
        tvProblemDetailsLabel = findViewById(R.id.ajro_problem_details_label);
        tvProblemDetails = findViewById(R.id.ajro_problem_details);
        vgQuestionAnswerContainer = findViewById(R.id.fajro_question_answer_container);
        tvNoteFromSubscriberLabel = findViewById(R.id.ajro_note_to_servicer_label);
        tvNoteFromSubscriber = findViewById(R.id.ajro_note_to_servicer);
        setupImagesViews();
        tvCustomerInfo = findViewById(R.id.ajro_customer_info);
        tvCustomerInfoDescription = findViewById(R.id.ajro_customer_info_description);
        vgActionContainer = findViewById(R.id.ajro_action_container);
        btnSetAppointmentTime = findViewById(R.id.ajro_set_appointment_time);
        btnDecline = findViewById(R.id.ajro_decline);
        tvDeclineInfo = findViewById(R.id.ajro_decline_not_possible);
    }

    private void setupImagesViews() {
        vgImagesContainer = findViewById(R.id.ajro_images_container);
        rvImages = findViewById(R.id.ajro_images_recycler_view);

        // Each image view carries its Uri as the tag, which the click handler casts back.
        imagesAdapter = new SubscriberImagesAdapter(view -> onImageClicked((Uri) view.getTag()));
        rvImages.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvImages.setAdapter(imagesAdapter);
    }

    private void onImageClicked(Uri imageUri) {
        // The cast requires the adapter to hand back an ArrayList. indexOf gives -1 if the clicked
        // Uri is not in the list.
        GalleryActivity.openGallery(
                this,
                (ArrayList<Uri>) imagesAdapter.getImages(),
                imagesAdapter.getImages().indexOf(imageUri));
    }

    private void populateData() {
        Dispatch dispatch = jobRequest.getDispatch();

        // Shows the confirmation number with a leading "#".
        tvConfirmationNumber.setText("#");
        tvConfirmationNumber.append(dispatch.getConfirmationNumber());

        tvTitle.setText(dispatch.getProductWithMiddleDot());

        populateSuggestedTimeSlots(dispatch);

        populateProblemDetails(dispatch);
        populateNoteToServicer(dispatch);

        populateCustomerInfo(dispatch, tvCustomerInfo);

        populateAppointmentNeeded(dispatch);
    }

    /**
     * Slots 1 and 2 are expected to be present; only slot 3 is null-checked. A slot is struck
     * through once its end time has passed. One that has started but not yet ended still counts as
     * available.
     */
    private void populateSuggestedTimeSlots(Dispatch dispatch) {
        tvPreferredTimeSlot1.setText(dispatch.getPreferredTimeSlot1().getFullDisplayTimes());
        if (dispatch.getPreferredTimeSlot1().getEndDateAndTime().before(Calendar.getInstance())) {
            setTimeSlotUnavailable(tvPreferredTimeSlot1);
        }

        tvPreferredTimeSlot2.setText(dispatch.getPreferredTimeSlot2().getFullDisplayTimes());
        if (dispatch.getPreferredTimeSlot2().getEndDateAndTime().before(Calendar.getInstance())) {
            setTimeSlotUnavailable(tvPreferredTimeSlot2);
        }

        // An absent or invalid third slot is hidden instead of drawn greyed out.
        if (dispatch.getPreferredTimeSlot3() == null || dispatch.getPreferredTimeSlot3().isInvalid()) {
            tvPreferredTimeSlot3.setVisibility(View.GONE);
        } else {
            tvPreferredTimeSlot3.setText(dispatch.getPreferredTimeSlot3().getFullDisplayTimes());
            if (dispatch.getPreferredTimeSlot3().getEndDateAndTime().before(Calendar.getInstance())) {
                setTimeSlotUnavailable(tvPreferredTimeSlot3);
            }
        }
    }

    private void populateProblemDetails(Dispatch dispatch) {
        if (!TextUtils.isEmpty(dispatch.getProblem())) {
            tvProblemDetails.setText(dispatch.getProblem());
            tvProblemDetailsLabel.setVisibility(View.VISIBLE);
            tvProblemDetails.setVisibility(View.VISIBLE);
        } else {
            tvProblemDetailsLabel.setVisibility(View.GONE);
            tvProblemDetails.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the main customer view and the appointment warning banner. An empty address leaves
     * the view's existing text untouched.
     */
    private void populateCustomerInfo(@NonNull Dispatch dispatch, TextView tvView) {
        String customerInfo = dispatch.getProperty().getAddress().getAddressWithoutUnit();
        if (!TextUtils.isEmpty(customerInfo)) {
            tvView.setText(customerInfo);
        }
    }

    private void populateAppointmentNeeded(Dispatch dispatch) {
        // Only NEEDS_APPOINTMENT shows the warning banner and the set-appointment button; the
        // accept/decline container is hidden then. Every other status shows the reverse.
        if (dispatch.getServicerStatus() == ServicerStatus.NEEDS_APPOINTMENT) {
            btnCallCustomer.setOnClickListener(v -> callCustomer());
            populateCustomerInfo(dispatch, tvWarningCustomerInfo);

            // A subscriber cancellation shows the current display times in an HTML-formatted
            // message; any other status gets the generic warning.
            if (dispatch.getCurrentAppointmentStatus() == AppointmentStatus.SUBSCRIBER_CANCELLED) {
                tvWarningInfo.setText(StringUtil.getHtmlSpannedText(getString(R.string.ajro_appointment_rescheduled_message,
                        dispatch.getDisplayTimes())));
            } else {
                tvWarningInfo.setText(R.string.ajro_appointment_needed_warning_message);
            }

            vgAppointmentNeededBanner.setVisibility(View.VISIBLE);

            btnSetAppointmentTime.setVisibility(View.VISIBLE);
            vgActionContainer.setVisibility(View.GONE);
        } else {
            vgAppointmentNeededBanner.setVisibility(View.GONE);

            btnSetAppointmentTime.setVisibility(View.GONE);
            vgActionContainer.setVisibility(View.VISIBLE);
        }
    }

    private void populateAnswers(@NonNull AnswersResponse answersResponse) {
        // Cleared first so a repeated response replaces the rows instead of adding to them.
        vgQuestionAnswerContainer.removeAllViews();

        if (!Util.isListEmpty(answersResponse.getAnswers())) {
            for (TaxonomyAnswer answer : answersResponse.getAnswers()) {
                ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(
                        R.layout.layout_question_answer, vgQuestionAnswerContainer, false);

                ((TextView) viewGroup.findViewById(R.id.lqa_question)).setText(answer.getQuestionText());
                ((TextView) viewGroup.findViewById(R.id.lqa_answer)).setText(answer.getAnswerText());

                vgQuestionAnswerContainer.addView(viewGroup);
            }
        }

        // With no images only the container is hidden; images set by an earlier response stay in
        // the adapter.
        if (!Util.isListEmpty(answersResponse.getImages())) {
            imagesAdapter.setImages(answersResponse.getImages());
            vgImagesContainer.setVisibility(View.VISIBLE);
        } else {
            vgImagesContainer.setVisibility(View.GONE);
        }
    }

    private void populateNoteToServicer(@NonNull Dispatch dispatch) {
        if (!TextUtils.isEmpty(dispatch.getSubscriberNotes())) {
            tvNoteFromSubscriber.setText(dispatch.getSubscriberNotes());
            tvNoteFromSubscriberLabel.setVisibility(View.VISIBLE);
            tvNoteFromSubscriber.setVisibility(View.VISIBLE);
        } else {
            tvNoteFromSubscriberLabel.setVisibility(View.GONE);
            tvNoteFromSubscriber.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only after the dispatch fetch returns, so the banner is absent until then.
     */
    private void populatePotentialRecall(@NonNull Dispatch dispatch) {
        if (DispatchUtil.shouldShowDispatchTypeBanner(dispatch)) {
            if (DispatchUtil.shouldShowOriginalDispatchConfirmationNumber(dispatch)) {
                String originalDispatchConfirmationNumber = DispatchUtil.getOriginalConfirmationNumber(dispatch);
                SpannableString dispatchInfo = new SpannableString(getString(R.string.ajro_header_info_placeholder,
                        getString(dispatch.getDispatchType().resValue), originalDispatchConfirmationNumber));
                // Bolds as many leading characters as the dispatch type label has. For a
                // 6-character label, characters 0 to 5 are bold. This matches only while the
                // formatted string starts with that label.
                dispatchInfo.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(dispatch.getDispatchType().resValue).length(), 0);

                tvDispatchTypeInfo.setText(dispatchInfo);

                if (DispatchUtil.shouldShowOriginalDispatchAction(dispatch)) {
                    tvOriginalDispatchAction.setVisibility(View.VISIBLE);
                    // Reuses getDispatchCall, so onDestroy cancels this lookup. Its result opens
                    // the original dispatch's overview.
                    tvOriginalDispatchAction.setOnClickListener(view -> {
                        getDispatchCall = ServiceBuilder.getDispatchWS().getDispatch(originalDispatchConfirmationNumber);
                        getDispatchCall.enqueue(new ShowOriginalDispatchCallback());
                    });

                    // Declining is blocked only for a recall whose original dispatch can be
                    // opened; the info text is shown instead.
                    if (DispatchUtil.isDispatchRecall(dispatch)) {
                        btnDecline.setEnabled(false);
                        tvDeclineInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvOriginalDispatchAction.setVisibility(View.GONE);
                }
            } else {
                tvDispatchTypeInfo.setText(getString(dispatch.getDispatchType().resValue));
            }

            ivDispatchTypeIcon.setImageResource(dispatch.getDispatchType().drawableValue);
            vgDispatchTypeBanner.setVisibility(View.VISIBLE);
        } else {
            vgDispatchTypeBanner.setVisibility(View.GONE);
        }
    }

    private void setTimeSlotUnavailable(TextView tvTimeSlot) {
        tvTimeSlot.setAlpha(0.5f);
        // OR keeps the view's other paint flags and adds strike-through.
        tvTimeSlot.setPaintFlags(tvTimeSlot.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Request codes 100, 101 and 102 are the ones onActivityResult treats as finishing this
     * screen.
     */
    public void onDeclineClicked(View v) {
        DeclineJobRequestActivity.startForResult(this, Codes.RC_DECLINE_JOB_REQUEST, jobRequest);
    }

    public void onAcceptClicked(View v) {
        AcceptJobRequestActivity.startForResult(this, Codes.RC_ACCEPT_JOB_REQUEST, jobRequest);
    }

    public void onSetAppointmentTimeClicked(View v) {
        AcceptJobRequestActivity.startForResult(this, Codes.RC_SET_APPOINTMENT_REQUEST, jobRequest);
    }

    private void callCustomer() {
        AndroidActions.dialNumber(this, jobRequest.getDispatch().getDefaultContact().getPhone());
    }

    public void onShowRecallDialogClick(View view) {
        SuperPopupDialog dialog = new SuperPopupDialog(this);
        dialog.show(
                R.drawable.ic_dialog_job_recall,
                R.string.ajro_decline_recall_dialog_title,
                R.string.ajro_decline_recall_dialog_message,
                R.string.ok_got_it,
                v -> dialog.dismiss());
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super so no callback updates views of a destroyed activity.
        RetrofitCallHelper.cancelCalls(getDispatchCall, getAnswersCall, getOptionalCoverageCall);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful accept, decline or appointment ends this screen. The custom code 100, not
        // RESULT_OK, is what JobRequestsActivity checks for.
        if ((requestCode == Codes.RC_ACCEPT_JOB_REQUEST
                || requestCode == Codes.RC_DECLINE_JOB_REQUEST
                || requestCode == Codes.RC_SET_APPOINTMENT_REQUEST)
                && resultCode == RESULT_OK) {

            setResult(Codes.RESULT_CODE_REFRESH);
            finish();
        }
    }

    private class ShowOriginalDispatchCallback implements Callback<Dispatch> {

        @Override
        public void onResponse(Call<Dispatch> call, Response<Dispatch> response) {
            if (ErrorResponseHelper.handleError(JobRequestOverviewActivity.this, response, true)) {
                return;
            }

            DispatchOverviewActivity.start(JobRequestOverviewActivity.this, response.body());
        }

        @Override
        public void onFailure(Call<Dispatch> call, Throwable t) {
            // A failed lookup of the original dispatch is only logged; nothing is shown.
            Timber.e(t);
        }
    }

    private class GetDispatchCallback implements Callback<Dispatch> {

        @Override
        public void onResponse(Call<Dispatch> call, Response<Dispatch> response) {
            if (ErrorResponseHelper.handleError(JobRequestOverviewActivity.this, response, false)) {
                return;
            }

            Dispatch dispatch = response.body();

            if (dispatch != null) {
                // Replaces the intent copy, so later Accept/Decline launches and the coverage
                // callback use the fresh dispatch. Only notes and the recall banner are redrawn;
                // the rest keeps the intent data.
                jobRequest.setDispatch(dispatch);

                populateNoteToServicer(dispatch);
                populatePotentialRecall(dispatch);

                // Chained here because it needs the subscription id from the fetched dispatch.
                if (DispatchUtil.shouldCallOptionalCoverage(dispatch)) {
                    getOptionalCoverageCall = ServiceBuilder.getSubscriptionWS()
                            .getOptionalCoveredItems(dispatch.getSubscription().getId());
                    getOptionalCoverageCall.enqueue(new CoveredItemsTocCallback());
                }
            }
        }

        @Override
        public void onFailure(Call<Dispatch> call, Throwable t) {
            ErrorResponseHelper.handleFailure(JobRequestOverviewActivity.this, t);
        }
    }

    private class GetAnswersCallback implements Callback<AnswersResponse> {

        @Override
        public void onResponse(Call<AnswersResponse> call, Response<AnswersResponse> response) {
            // Cleared before the error check, so an error response also leaves no stale question
            // rows.
            vgQuestionAnswerContainer.removeAllViews();

            if (ErrorResponseHelper.handleError(JobRequestOverviewActivity.this, response, false)) {
                return;
            }

            populateAnswers(response.body());
        }

        @Override
        public void onFailure(Call<AnswersResponse> call, Throwable t) {
            Timber.e(t);
            vgQuestionAnswerContainer.removeAllViews();
        }
    }

    private class CoveredItemsTocCallback implements Callback<List<CoveredItemTOC>> {
        @Override
        public void onResponse(@NonNull Call<List<CoveredItemTOC>> call,
                               @NonNull Response<List<CoveredItemTOC>> response) {
            if (ErrorResponseHelper.handleError(JobRequestOverviewActivity.this, response, false)) {
                return;
            }

            // A null text hides the warning.
            String hvacCoolingInfoText = DispatchUtil.getHvacCoolingWarningText(
                    JobRequestOverviewActivity.this, jobRequest.getDispatch(), response.body());

            tvHvacCoolingWarning.setText(hvacCoolingInfoText);
            tvHvacCoolingWarning.setVisibility(hvacCoolingInfoText == null ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onFailure(@NonNull Call<List<CoveredItemTOC>> call, @NonNull Throwable t) {
            ErrorResponseHelper.handleFailure(JobRequestOverviewActivity.this, t);
        }
    }
}
