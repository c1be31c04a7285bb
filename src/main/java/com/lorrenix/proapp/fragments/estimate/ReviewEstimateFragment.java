/*
 * Final wizard step: shows the collected estimate in a child EstimateDetailsFragment and, after
 * confirmation, sends it to the server. The fragment itself is the Retrofit callback for the
 * submit call. An estimate with a positive id is updated; otherwise a new one is submitted. On
 * success, AI speech analytics are sent as a separate call, the returned estimate is put in the
 * activity result under "estimate", and the activity finishes.
 */
package com.lorrenix.proapp.fragments.estimate;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.dialogs.SuperPopupDialog;
import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.requests.EstimateAiSpeechAnalyticsRequest;
import com.lorrenix.proapp.entities.requests.SubmitEstimateRequest;
import com.lorrenix.proapp.fragments.EstimateDetailsFragment;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.EstimateWS;
import com.lorrenix.proapp.network.RetrofitCallHelper;
import com.lorrenix.proapp.network.ServiceBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReviewEstimateFragment extends EstimateFragment implements Callback<Estimate> {

    /**
     * Used for the confirmation and then the progress state. It is dismissed when a response or
     * failure arrives, or when the fragment is destroyed.
     */
    private SuperPopupDialog submitDialog;
    /**
     * Kept so onDestroy can cancel a request still in flight.
     */
    private Call<Estimate> submitEstimateCall;
    private EstimateDetailsFragment estimateDetailsFragment;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_estimate_review;
    }

    @Override
    protected void initViews(View view) {
        view.findViewById(R.id.fer_submit_button).setOnClickListener(v -> onSubmitClicked());
        // Looked up here so that onCreateViewFinished can fill it; the layout must hold the child
        // fragment under this id.
        estimateDetailsFragment = (EstimateDetailsFragment) getChildFragmentManager().findFragmentById(R.id.fer_details_fragment);
    }

    @Override
    protected void onCreateViewFinished() {
        super.onCreateViewFinished();
        estimateDetailsFragment.populate(getEstimateWrapper());
    }

    /**
     * Any dialog still open is dismissed first, so repeated taps do not stack dialogs.
     */
    private void onSubmitClicked() {
        if (submitDialog != null) {
            submitDialog.dismiss();
        }
        submitDialog = new SuperPopupDialog(getContext());
        submitDialog.show(R.drawable.ic_dialog_submit_estimate, R.string.submit_estimate, R.string.submit_estimate_question, R.string.confirm, dialog -> submitEstimate());
    }

    private void submitEstimate() {
        // Built from the wrapper plus every uploaded image, estimate image, question image and
        // voice note.
        SubmitEstimateRequest request = getEstimateWrapper()
                .generateEstimateRequest(getAllUploadedImages(), getUploadedEstimateImages(), getUploadedQuestionImages(), getUploadedVoiceNotes());
        EstimateWS estimateWS = ServiceBuilder.getEstimateWS();
        // An existing id above zero selects the update endpoint; otherwise the new-estimate
        // endpoint is used. Both are keyed by the dispatch confirmation number.
        if (getEstimateWrapper().getEstimate() != null && getEstimateWrapper().getEstimate().getId() > 0) {
            submitEstimateCall = estimateWS.updateFormBasedEstimate(getDispatch().getConfirmationNumber(), request);
        } else {
            submitEstimateCall = estimateWS.submitFormBasedEstimate(getDispatch().getConfirmationNumber(), request);
        }
        submitEstimateCall.enqueue(this);
        submitDialog.showProgress(R.string.submitting);
    }

    @Override
    public void onDestroy() {
        if (submitDialog != null) {
            submitDialog.dismiss();
        }
        RetrofitCallHelper.cancelCalls(submitEstimateCall);
        super.onDestroy();
    }

    @Override
    public void onResponse(Call<Estimate> call, Response<Estimate> response) {
        if (submitDialog != null) {
            submitDialog.dismiss();
        }
        // When the helper reports an error, the step stays open and nothing is returned to the
        // activity.
        if (ErrorResponseHelper.handleError(getContext(), response)) {
            return;
        }
        Estimate estimate = response.body();
        // Started before the activity finishes; its outcome does not affect the submit result.
        sendAiAnalytics(estimate.getId());
        Intent intent = new Intent();
        intent.putExtra("estimate", estimate);
        getActivity().setResult(Activity.RESULT_OK, intent);
        SuperToast.show(getContext(), R.string.fse_submit_success, R.style.ToastSuccess);
        getActivity().finish();
    }

    @Override
    public void onFailure(Call<Estimate> call, Throwable t) {
        ErrorResponseHelper.handleFailure(getContext(), t);
        if (submitDialog != null) {
            submitDialog.dismiss();
        }
    }

    /**
     * A null request means there is no speech data to report. Responses and failures are passed to
     * the error helpers with false and have no other effect.
     */
    private void sendAiAnalytics(int estimateId) {
        EstimateAiSpeechAnalyticsRequest aiSpeechRequest = getEstimateWrapper().generateAiAnalyticsRequest(estimateId);
        if (aiSpeechRequest == null) {
            return;
        }
        ServiceBuilder.getEstimateWS()
                .sendAiSpeechAnalytics(aiSpeechRequest)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        ErrorResponseHelper.handleError(getContext(), response, false);
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        ErrorResponseHelper.handleFailure(getContext(), t, false);
                    }
                });
    }

}
