/*
 * Shows the estimate tab of a dispatch. Creating the view binds the views and populates them, then
 * requests the estimate questions for the dispatch's taxonomy; the reply stores the sorted and
 * mapped question lists and populates again. populateData shows the child EstimateDetailsFragment
 * and the action button only once an estimate exists, and otherwise offers to submit one. The
 * button completes the job when the estimate is accepted, and otherwise opens EstimateActivity.
 * That activity's result passes through setEstimate and then onEstimateSubmitted, which may show a
 * dialog and asks the host to fetch the dispatch again.
 */
package com.lorrenix.proapp.fragments.dispatchoverview;

import static android.app.Activity.RESULT_OK;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.activities.DispatchOverviewActivity;
import com.lorrenix.proapp.activities.EstimateActivity;
import com.lorrenix.proapp.dialogs.EarlyEstimateDialog;
import com.lorrenix.proapp.dialogs.SuperPopupDialog;
import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.EstimateQuestion;
import com.lorrenix.proapp.entities.PurchaseOrderItemStatus;
import com.lorrenix.proapp.entities.ServicerStatus;
import com.lorrenix.proapp.entities.Taxonomy;
import com.lorrenix.proapp.entities.responses.EstimateQnResponse;
import com.lorrenix.proapp.fragments.EstimateDetailsFragment;
import com.lorrenix.proapp.helpers.AndroidActions;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.RetrofitCallHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.utils.DispatchUtil;

import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormBasedEstimateFragment extends DispatchFragment {
    /**
     * Request codes tell EstimateActivity whether it is creating or editing. onActivityResult
     * handles both the same way.
     */
    private static final int RC_CREATE_ESTIMATE = 1000;
    private static final int RC_EDIT_ESTIMATE = 1001;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_based_estimate, container, false);
        initViews(view);
        // This runs before the questions arrive, so estimateQuestions is still null here. estimate
        // is also null unless setEstimate has already run, in which case only the submit button
        // shows.
        populateData();

        // Fetch Estimate Questions
        getEstimateQuestionsCall = ServiceBuilder.getEstimateWS().getEstimateQuestions(getDispatch().getTaxonomyId());
        getEstimateQuestionsCall.enqueue(new GetEstimateQuestionCallback());

        return view;
    }

    /**
     * Kept so that onDestroy can cancel the request if it is still pending.
     */
    private Call<EstimateQnResponse> getEstimateQuestionsCall;

    private ViewGroup vgDetailsFragmentContainer;
    private EstimateDetailsFragment detailsFragment;

    private TextView tvActionButton;
    private TextView tvCoverageButton;
    private TextView tvCompleteCondition;

    private List<EstimateQuestion> estimateQuestions;
    /**
     * Both lists stay null until the question request succeeds, and they are passed to
     * EstimateActivity as they are.
     */
    private List<EstimateQuestion> mappedEstimateQuestions;

    private Estimate estimate;
    private boolean canSubmitEstimate;

    private void initViews(View view) {
        vgDetailsFragmentContainer = view.findViewById(R.id.ffbe_details_fragment_container);
        // The details fragment is declared in this layout, so it is looked up in the child
        // fragment manager once the layout has been inflated.
        detailsFragment = (EstimateDetailsFragment) getChildFragmentManager().findFragmentById(R.id.ffbe_details_fragment);

        tvCompleteCondition = view.findViewById(R.id.ffbe_complete_condition_message);
        tvActionButton = view.findViewById(R.id.ffbe_action_button);
        tvCoverageButton = view.findViewById(R.id.ffbe_coverage_button);

        tvActionButton.setOnClickListener(v -> onActionButtonClicked());
        tvCoverageButton.setOnClickListener(v -> openClientsPlanCoverage());
    }

    @Override
    protected void populateData() {
        super.populateData();

        // This is recomputed on every pass, so both branches use the dispatch's current state.
        canSubmitEstimate = DispatchUtil.shouldEnableEstimateCreation(getDispatch());

        if (estimate != null) {
            // estimateQuestions can still be null if the question request has not come back yet.
            detailsFragment.populate(getDispatch(), estimate, estimateQuestions, shouldShowVendorBanner());
            detailsFragment.loadEstimateCosts(getDispatch().getConfirmationNumber());

            vgDetailsFragmentContainer.setVisibility(View.VISIBLE);

            populateActionButton();
        } else {
            vgDetailsFragmentContainer.setVisibility(View.GONE);
            tvActionButton.setText(R.string.submit_estimate);
            tvActionButton.setEnabled(canSubmitEstimate);
        }
    }

    private void populateActionButton() {
        // Adjust is the default, with no completion condition shown. An accepted estimate switches
        // the button to complete below.
        tvActionButton.setText(R.string.adjust_estimate);
        tvCompleteCondition.setVisibility(View.GONE);

        // For an accepted estimate, procurement review is checked first. With PROCUREMENT_REVIEW,
        // the procurement message shows and complete is disabled even if items also await
        // confirmation. A pending-confirmation item shows the confirm message instead. If neither
        // applies, complete is enabled.
        if (estimate.isAccepted()) {
            tvActionButton.setText(R.string.complete_job);

            if (getDispatch().getServicerStatus() == ServicerStatus.PROCUREMENT_REVIEW) { // Is there pending procurement?
                tvCompleteCondition.setText(R.string.fdo_complete_procurement_condition_message);
                tvCompleteCondition.setVisibility(View.VISIBLE);
                tvActionButton.setEnabled(false);
            } else if (hasPurchaseOrderItemStatus(PurchaseOrderItemStatus.PENDING_SERVICER_CONFIRMATION)) { // Is there purchase order that needs confirmation?
                tvCompleteCondition.setText(R.string.fdo_complete_confirm_condition_message);
                tvCompleteCondition.setVisibility(View.VISIBLE);
                tvActionButton.setEnabled(false);
            } else {
                tvActionButton.setEnabled(true);
            }
        } else
            tvActionButton.setEnabled(canSubmitEstimate);

        // Visibility is decided after enablement. A completed, canceled or declined dispatch hides
        // the button and returns before the servicer status check; any other status falls through.
        switch (getDispatch().getStatus()) {
            case COMPLETED:
            case CANCELED:
            case DECLINED:
                tvActionButton.setVisibility(View.GONE);
                return;
        }

        ServicerStatus servicerStatus = getDispatch().getServicerStatus();
        // These five servicer statuses hide the button. For example, PAID hides it, while
        // PROCUREMENT_REVIEW keeps it visible but disabled.
        if (servicerStatus != ServicerStatus.WORK_COMPLETED
                && servicerStatus != ServicerStatus.PENDING_WITHDRAWAL
                && servicerStatus != ServicerStatus.PAYMENT_REVIEW
                && servicerStatus != ServicerStatus.PAYMENT_PENDING
                && servicerStatus != ServicerStatus.PAID) {
            tvActionButton.setVisibility(View.VISIBLE);
        } else {
            tvActionButton.setVisibility(View.GONE);
        }
    }

    private boolean shouldShowVendorBanner() {
        return estimate != null && estimate.getHasVendorReplacementOption();
    }

    private void onActionButtonClicked() {
        // This uses the same accepted test as populateActionButton, so the action matches the
        // button's label.
        if (estimate != null && estimate.isAccepted())
            onCompleteClicked();
        else
            onCreateEstimateClicked();
    }

    private void onCreateEstimateClicked() {
        // If the current time is before the dispatch's start, the user must confirm the early
        // estimate dialog, whose callback closes it and then opens the form.
        if (Calendar.getInstance().before(getDispatch().getStarting()))
            new EarlyEstimateDialog(getContext(), getDispatch(), (dialog) -> {
                dialog.dismiss();
                openEstimateActivity();
            }).show();
        else
            openEstimateActivity();
    }

    private void openEstimateActivity() {
        // An existing estimate opens the form for editing under RC_EDIT_ESTIMATE; otherwise the
        // form creates one under RC_CREATE_ESTIMATE.
        EstimateActivity.openEstimate(this,
                getDispatch(),
                estimate,
                estimateQuestions,
                mappedEstimateQuestions,
                estimate != null ? RC_EDIT_ESTIMATE : RC_CREATE_ESTIMATE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores this class's fully qualified name under "tag" in the saved state, next to the
        // data from super.
        outState.putString("tag", getClass().getName());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Cancelling the pending question request keeps its callback from running against a
        // destroyed fragment, and open dialogs are dismissed before their window goes away.
        RetrofitCallHelper.cancelCalls(getEstimateQuestionsCall);

        if (submitDialog != null) submitDialog.dismiss();
        if (callSuperDialog != null) callSuperDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled, and in that case data must carry an "estimate" extra. Any
        // other result leaves the current estimate unchanged.
        if (resultCode == RESULT_OK) {
            // Set from estimate form
            setEstimate((Estimate) data.getSerializableExtra("estimate"));
            // This runs after setEstimate, which has set the estimate field that
            // onEstimateSubmitted reads.
            onEstimateSubmitted();
        }
    }

    @Override
    public void setEstimate(Estimate estimate) {
        // The host's copy is updated first, then this fragment's field, and only then is the view
        // repopulated from the field.
        super.setEstimate(estimate);
        this.estimate = estimate;
        populateData();
    }

    private SuperPopupDialog submitDialog;
    private SuperPopupDialog callSuperDialog;

    private void onEstimateSubmitted() {
        if (estimate.isAccepted()) {
            // One approval dialog is created on first use and reused for later submissions.
            if (submitDialog == null)
                submitDialog = new SuperPopupDialog(getContext());

            submitDialog.show(
                    R.drawable.ic_dialog_estimate_approved,
                    R.string.fse_estimate_approved_popup_title,
                    R.string.fse_estimate_approved_popup_message,
                    R.string.ok_got_it,
                    (dialog) -> dialog.dismiss()
            );
        } else { // Estimate is submitted
            Taxonomy taxonomy = getDispatch().getNewTaxonomy();
            // With no new taxonomy, this returns before the dispatch is fetched again below.
            if (taxonomy == null) return;

            // Show call super dialog when estimate exceeds guideline limit
            if (taxonomy.getUpperLimit() != null && estimate.getTotal() > taxonomy.getUpperLimit().intValue())
                showCallSuperDialog();
        }

        // Asks the host to reload the dispatch after a submission. The cast requires a
        // DispatchOverviewActivity host.
        if (getActivity() != null)
            ((DispatchOverviewActivity) getActivity()).fetchDispatch();
    }

    private void showCallSuperDialog() {
        callSuperDialog = new SuperPopupDialog(getContext());

        callSuperDialog.show(
                R.drawable.ic_dialog_call,
                R.string.please_call_super,
                R.string.fse_call_super_popup_message,
                R.string.call_super,
                (dialog) -> {
                    // Dials using the dispatch's plan type, then closes the dialog.
                    AndroidActions.dialSuper(getContext(), getDispatch().getPlanType());
                    callSuperDialog.dismiss();
                }
        );
    }

    private class GetEstimateQuestionCallback implements Callback<EstimateQnResponse> {

        @Override
        public void onResponse(Call<EstimateQnResponse> call, Response<EstimateQnResponse> response) {
            // When handleError returns true, the error has been dealt with there. Otherwise the
            // body is used with no null check.
            if (ErrorResponseHelper.handleError(getContext(), response))
                return;

            estimateQuestions = response.body().getSortedQuestions(getDispatch());
            mappedEstimateQuestions = response.body().getMappedQuestions(getDispatch());

            // Repopulates so that the details fragment receives the questions that just arrived.
            populateData();
        }

        @Override
        public void onFailure(Call<EstimateQnResponse> call, Throwable t) {
            // On failure the lists stay null and the view is not repopulated.
            ErrorResponseHelper.handleFailure(getContext(), t);
        }
    }
}
