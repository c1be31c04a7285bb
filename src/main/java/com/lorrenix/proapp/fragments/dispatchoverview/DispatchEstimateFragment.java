/*
 * Shows and edits the repair estimate of one dispatch: labor, taxes, parts and total in cents, the
 * contact phone, the servicer note, the can-solve and out-of-pocket answers, and child fragments
 * for images and voice notes. Every edit writes into the shared estimate field, and updateValues
 * then repaints the widgets from it. GetEstimateTaskImpl loads the estimate from the server, and
 * two coverage web calls fill coveredItemTOCList. Submitting validates the form, asks for
 * confirmation and hands the estimate to SubmitEstimateService. The result comes back through the
 * local broadcasts "dispatch_submitted" and "dispatch_submit_failed", and each of them fetches the
 * estimate again. If a submitted estimate is not accepted, the immediate-repair question can lead
 * to the on-location question or the call-super prompt.
 */
package com.lorrenix.proapp.fragments.dispatchoverview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrenix.proapp.ProApp;
import com.lorrenix.proapp.R;
import com.lorrenix.proapp.activities.DispatchOverviewActivity;
import com.lorrenix.proapp.activities.PartsActivity;
import com.lorrenix.proapp.activities.WebViewActivity;
import com.lorrenix.proapp.activities.WhatIsCoveredActivity;
import com.lorrenix.proapp.dialogs.ImmediateRepairDialog;
import com.lorrenix.proapp.dialogs.InputDialog;
import com.lorrenix.proapp.dialogs.OnLocationDialog;
import com.lorrenix.proapp.dialogs.SuperPopupDialog;
import com.lorrenix.proapp.entities.CoveredItemTOC;
import com.lorrenix.proapp.entities.DispatchStatus;
import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.EstimateStatus;
import com.lorrenix.proapp.entities.ServicerStatus;
import com.lorrenix.proapp.entities.Taxonomy;
import com.lorrenix.proapp.entities.requests.ImmediateFixRequest;
import com.lorrenix.proapp.entities.requests.OnLocationRequest;
import com.lorrenix.proapp.entities.responses.ResponseMessage;
import com.lorrenix.proapp.fragments.estimate.ImagesEstimateFragment;
import com.lorrenix.proapp.helpers.AndroidActions;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.services.SubmitEstimateService;
import com.lorrenix.proapp.tasks.GetFullEstimateTask;
import com.lorrenix.proapp.utils.DispatchUtil;
import com.lorrenix.proapp.utils.StringUtil;
import com.lorrenix.proapp.utils.Util;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@Deprecated
public class DispatchEstimateFragment extends DispatchFragment implements
		InputDialog.InputDialogCallback,
		ImmediateRepairDialog.ImmediateRepairDialogCallback,
		OnLocationDialog.OnLocationDialogCallback {

	/**
	 * Serves both as the request code for PartsActivity and as the result code that
	 * onActivityResult expects from it.
	 */
	private static final int RC_PARTS = 100;

	/**
	 * The estimate total is in cents. A total of 9500 is below this limit and gets the
	 * low-estimate warning, while 10000 or more gets the plain confirmation.
	 */
	private static final int MIN_TOTAL_ESTIMATE = 10000;

	/**
	 * Tags passed to InputDialog and returned in onValueInserted, so that one dialog can edit
	 * either labor or taxes.
	 */
	private static final String TAG_LABOR = "labor";
	private static final String TAG_TAXES = "taxes";

	private TextView tvLaborValue;
	private TextView tvTaxesValue;
	private TextView tvPartsLabel;
	private TextView tvPartsValue;
	private TextView tvTotalValue;
	private EditText etPhone;
	private EditText etServicerNote;
	private RadioGroup rgCanSolve;
	private RadioGroup rgOutOfPocketCost;
	private TextView btnSubmit;
	private ViewGroup vgSubmittedContainer;
	private SubmittedEstimateFragment submittedFragment;

	private InputDialog inputDialog;

	private SuperPopupDialog submitDialog;
	private SuperPopupDialog callSuperDialog;
	private ImmediateRepairDialog immediateRepairDialog;
	private OnLocationDialog onLocationDialog;

	/**
	 * The working copy of the estimate. The text watchers, the input dialog and the parts result
	 * all write into it, and updateValues, submitEstimate and the dialog callbacks read from it.
	 */
	private Estimate estimate;

	private ImagesEstimateFragment imagesFragment;
	private VoiceNotesFragmentDE voiceNotesFragment;
	/**
	 * Stays null until the first coverage response that has items. Both coverage calls append to
	 * this one list.
	 */
	private List<CoveredItemTOC> coveredItemTOCList;

	private ViewGroup vgWhatsCoveredContainer;

	private ViewGroup vgCanSolveNoteContainer;
	private EditText etCanSolveNotes;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_dispatch_estimate, container, false);

		initViews(v);

		// The saved estimate is restored only if the bundle was written by this same class.
		// Otherwise a fresh fetch runs, as it does when the pager rebuilt this page before its
		// first fetch returned (the restored estimate is then the placeholder, with no status).
		if (savedInstanceState != null && getClass().getName().equals(savedInstanceState.getString("tag"))) {
			// Restores the working copy, including any unsubmitted edits, and passes it on to
			// setEstimate before the views are populated.
			estimate = (Estimate) savedInstanceState.getSerializable("estimate");
			setEstimate(estimate);
		} else {
			estimate = new Estimate();
		}
		// A fresh placeholder has no status, so the first creation always fetches. A restored
		// estimate that already has a status is shown without a network round trip.
		if (estimate.getStatus() == null) {
			new GetEstimateTaskImpl().execute(getDispatch());
		}

		// Coverage is loaded only for dispatches with a subscription. Otherwise coveredItemTOCList
		// stays null and the coverage container is never shown by updateDynamicTocLabel.
		if (getDispatch().getSubscription() != null) {
			// Load Items of Coverage
			int subscriptionItemId = getDispatch().getSubscription().getId();
			int taxonomyId = getDispatch().getTaxonomyId();
			ServiceBuilder.getTaxonomyWS()
					.getPlanCoveredItems(subscriptionItemId, taxonomyId)
					.enqueue(new CoveredItemsTocCallback());
			// Load Items of Optional coverage
			ServiceBuilder.getTaxonomyWS()
					.getPlanOptionalCoveredItems(subscriptionItemId, taxonomyId)
					.enqueue(new CoveredItemsTocCallback());
		}

		// Runs before the fetch returns, so the first paint uses the placeholder or the restored
		// estimate. GetEstimateTaskImpl repaints when the fetch finishes.
		populateData();

		// Both receivers are unregistered in onDestroy, and before registering again when the view
		// is created again.
		LocalBroadcastManager.getInstance(inflater.getContext()).unregisterReceiver(dispatchSubmittedReceiver);
		LocalBroadcastManager.getInstance(inflater.getContext()).unregisterReceiver(dispatchSubmitFailedReceiver);
		LocalBroadcastManager.getInstance(inflater.getContext())
				.registerReceiver(dispatchSubmittedReceiver, new IntentFilter("dispatch_submitted"));
		LocalBroadcastManager.getInstance(inflater.getContext())
				.registerReceiver(dispatchSubmitFailedReceiver, new IntentFilter("dispatch_submit_failed"));

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The class name written here is the tag that onCreateView checks before it trusts the
		// saved estimate.
		outState.putString("tag", getClass().getName());
		outState.putSerializable("estimate", estimate);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Binds every widget and wires the clicks. Labor and taxes open the shared input dialog with
	 * the current value, and the parts row opens PartsActivity. Both coverage buttons, on the form
	 * and on the submitted panel, go to onWhatsCoveredClicked.
	 */
	private void initViews(View v) {
		tvLaborValue = v.findViewById(R.id.fde_labor_value);
		tvLaborValue.setOnClickListener(view -> openInputDialog(R.string.labor, TAG_LABOR, estimate.getLabor()));

		tvTaxesValue = v.findViewById(R.id.fde_taxes_value);
		tvTaxesValue.setOnClickListener(view -> openInputDialog(R.string.tax, TAG_TAXES, estimate.getTaxes()));

		tvPartsLabel = v.findViewById(R.id.fde_parts_label);
		tvPartsValue = v.findViewById(R.id.fde_parts_value);
		View bPartsContainer = v.findViewById(R.id.fde_parts_container);
		bPartsContainer.setOnClickListener(view -> onPartsClicked());

		tvTotalValue = v.findViewById(R.id.fde_total_value);

		etPhone = v.findViewById(R.id.fde_contact_info_value);
		// Like the servicer note below, a typed phone is kept on the estimate, so the repaint after
		// a labor, taxes or parts change shows it again instead of the default.
		etPhone.addTextChangedListener(new OnTextChangedWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				estimate.setPhoneNumber(s.toString());
			}
		});
		// The watcher copies every edit into the estimate as the user types.
		etServicerNote = v.findViewById(R.id.fde_servicer_note_edit_text);
		etServicerNote.addTextChangedListener(new OnTextChangedWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				estimate.setServicerNote(s.toString());
			}
		});

		setupCanSolve(v);


		rgOutOfPocketCost = v.findViewById(R.id.fde_out_of_pocket_radio_group);

		vgWhatsCoveredContainer = v.findViewById(R.id.fde_coverage_items_container);
		View bWhatsCovered = vgWhatsCoveredContainer.findViewById(R.id.fde_whats_covered);
		bWhatsCovered.setOnClickListener(view -> onWhatsCoveredClicked());

		imagesFragment = (ImagesEstimateFragment) getChildFragmentManager().findFragmentById(R.id.fde_images_fragment);
		voiceNotesFragment = (VoiceNotesFragmentDE) getChildFragmentManager().findFragmentById(R.id.fde_voice_notes_fragment);

		btnSubmit = v.findViewById(R.id.fde_submit_estimate);
		btnSubmit.setOnClickListener(view -> onSubmitClicked());

		vgSubmittedContainer = v.findViewById(R.id.fde_submitted_container);

		submittedFragment = (SubmittedEstimateFragment) getChildFragmentManager().findFragmentById(R.id.fde_submitted_fragment);
		View bAdjustEstimate = v.findViewById(R.id.fse_adjust_estimate);
		bAdjustEstimate.setOnClickListener(view -> onAdjustEstimateClicked());
		View bWhatsCoveredSubmitted = v.findViewById(R.id.fse_coverage_button);
		bWhatsCoveredSubmitted.setOnClickListener(view -> onWhatsCoveredClicked());

		// The host must be a DispatchOverviewActivity for this cast. A dispatch without new
		// estimation data has the estimate disabled there.
		if (!getDispatch().isHasNewEstimationData()) {
			((DispatchOverviewActivity) getActivity()).disableEstimate();
		}
	}

	private void setupCanSolve(View v) {
		rgCanSolve = v.findViewById(R.id.fde_can_solve_radio_group);
		// Choosing "no" reveals the note field that validate requires for that answer, and "yes"
		// or a cleared group hides it. The lambda reads vgCanSolveNoteContainer when it runs, and
		// that is assigned just below.
		rgCanSolve.setOnCheckedChangeListener((group, checkedId) -> {
			vgCanSolveNoteContainer.setVisibility(checkedId == R.id.fde_can_solve_no ? View.VISIBLE : View.GONE);
		});

		vgCanSolveNoteContainer = v.findViewById(R.id.fde_can_solve_note_container);

		etCanSolveNotes = v.findViewById(R.id.fde_can_solve_edit_text);
	}

	@Override
	public void onDestroy() {
		// These calls match the registrations in onCreateView, so no receiver outlives the
		// fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dispatchSubmittedReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dispatchSubmitFailedReceiver);

		// Each dialog is dismissed only if it was ever created, because any of them may still be
		// null.
		if (submitDialog != null) {
			submitDialog.dismiss();
		}

		if (immediateRepairDialog != null) {
			immediateRepairDialog.dismiss();
		}

		if (onLocationDialog != null) {
			onLocationDialog.dismiss();
		}

		if (callSuperDialog != null) {
			callSuperDialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	protected void populateData() {
		super.populateData();

		updateValues();
		showCorrectView();
	}

	private void updateValues() {
		// The technician's phone is the default while the estimate holds none. A phone stored or
		// typed on the estimate is shown below.
		if (estimate == null || TextUtils.isEmpty(estimate.getPhoneNumber())) {
			etPhone.setText(StringUtil.formatPhoneNumber(getDispatch().getTechnician().getPhone()));
		}

		// Once the work is completed, or the dispatch is in a withdrawal or payment stage, the
		// form becomes read-only and submitting is disabled.
		ServicerStatus status = getDispatch().getServicerStatus();
		boolean readOnly =
				status == ServicerStatus.WORK_COMPLETED || status == ServicerStatus.PENDING_WITHDRAWAL ||
						status == ServicerStatus.PAYMENT_REVIEW || status == ServicerStatus.PAYMENT_PENDING ||
						status == ServicerStatus.PAID;
		btnSubmit.setEnabled(!readOnly);

		// With no estimate, only the phone default and the submit button state are applied.
		if (estimate == null) {
			return;
		}

		// Values of zero or less show as an empty field.
		setCentsValueInTextView(tvLaborValue, estimate.getLabor());
		setCentsValueInTextView(tvTaxesValue, estimate.getTaxes());

		// The label is reset before the count is appended, so repeated repaints do not stack
		// counts. With three parts it reads as the parts label followed by " (3)".
		tvPartsLabel.setText(R.string.parts);
		if (!Util.isListEmpty(estimate.getParts())) {
			tvPartsLabel.append(" (");
			tvPartsLabel.append(String.valueOf(estimate.getPartsCount()));
			tvPartsLabel.append(")");
		}

		setCentsValueInTextView(tvPartsValue, estimate.getPartsValue());
		setCentsValueInTextView(tvTotalValue, estimate.getTotal());

		if (!TextUtils.isEmpty(estimate.getPhoneNumber())) {
			etPhone.setText(StringUtil.formatPhoneNumber(estimate.getPhoneNumber()));
		}

		// Setting the text fires the note watcher, which writes the same value back into the
		// estimate.
		etServicerNote.setText(estimate.getServicerNote());

		// Answers from the server are pushed into the radio groups only for a fetched, non-new
		// estimate, so a new estimate keeps the choices the user is making.
		if (estimate.getStatus() != null && estimate.getStatus() != EstimateStatus.NEW) {
			updateCanSolve();
			updateOutOfPocket();
		}

		imagesFragment.addSubmittedImages(estimate.getSubmittedImages());
		imagesFragment.setConfirmationNumber(getDispatch().getConfirmationNumber());
		imagesFragment.setDispatchUpload(true);
		imagesFragment.setParams(true, false);

		voiceNotesFragment.addSubmittedVoiceNotes(estimate.getSubmittedVoiceNotes());

		submittedFragment.populateData(estimate);
	}

	/**
	 * A stored yes or no checks the matching button. "No" also shows the notes through the group
	 * listener, and the notes field takes the stored text or is cleared. With no stored answer,
	 * the group, the note container and the notes are all cleared.
	 */
	private void updateCanSolve() {
		if (estimate.getCanSolveIssue() != null) {
			rgCanSolve.check(estimate.getCanSolveIssue() ? R.id.fde_can_solve_yes : R.id.fde_can_solve_no);

			if (!TextUtils.isEmpty(estimate.getCanSolveIssueNotes())) {
				etCanSolveNotes.setText(estimate.getCanSolveIssueNotes());
			} else {
				etCanSolveNotes.setText(null);
			}
		} else {
			rgCanSolve.clearCheck();
			vgCanSolveNoteContainer.setVisibility(View.GONE);
			etCanSolveNotes.setText(null);
		}
	}

	private void updateOutOfPocket() {
		if (estimate.getOutOfPocketExist() != null) {
			rgOutOfPocketCost.check(estimate.getOutOfPocketExist() ? R.id.fde_out_of_pocket_yes : R.id.fde_out_of_pocket_no);
		} else {
			rgOutOfPocketCost.clearCheck();
		}
	}

	/**
	 * The submitted panel covers the form for any status other than NEW or UNKNOWN. With no
	 * estimate or no status it stays hidden.
	 */
	private void showCorrectView() {
		if (estimate == null || estimate.getStatus() == null) {
			vgSubmittedContainer.setVisibility(View.GONE);
			return;
		}

		switch (estimate.getStatus()) {
			case NEW:
			case UNKNOWN:
				vgSubmittedContainer.setVisibility(View.GONE);
				break;

			default:
				vgSubmittedContainer.setVisibility(View.VISIBLE);
		}
	}

	private void onWhatsCoveredClicked() {
		// DispatchUtil decides between the coverage web page, opened with authorization, and the
		// local list screen built from coveredItemTOCList.
		if (DispatchUtil.shouldOpenCoverageUrl(getDispatch(), coveredItemTOCList)) {
			WebViewActivity.openWithAuthorization(getContext(), R.string.awic_title, DispatchUtil.getTermsOfCoverageUrl(getDispatch()));
		} else {
			WhatIsCoveredActivity.open(getContext(), coveredItemTOCList);
		}
	}

	private void updateDynamicTocLabel() {
		vgWhatsCoveredContainer.setVisibility(Util.isListEmpty(coveredItemTOCList) ? View.GONE : View.VISIBLE);
	}

	private void setCentsValueInTextView(TextView target, int cents) {
		target.setText(cents > 0 ? StringUtil.formatDollarValue(cents) : null);
	}

	/**
	 * A single dialog instance is created lazily and reused for both labor and taxes.
	 */
	private void openInputDialog(int title, String tag, int value) {
		if (inputDialog == null) {
			inputDialog = new InputDialog(getActivity(), this);
		}

		inputDialog.show(title, tag, value);
	}

	@Override
	public void onValueInserted(String name, double value, String tag) {
		switch (tag) {
			case TAG_LABOR: {
				estimate.setLabor(Util.dollarsToCents(value));
				break;
			}

			case TAG_TAXES: {
				estimate.setTaxes(Util.dollarsToCents(value));
				break;
			}
		}

		updateValues();
	}

	/**
	 * Passes the current parts and the plan type. The edited list comes back in onActivityResult.
	 */
	private void onPartsClicked() {
		PartsActivity.startForResult(this, RC_PARTS, estimate.getParts(), getDispatch().getPlanType());
	}

	private void onSubmitClicked() {
		if (!validate()) {
			return;
		}

		// Any earlier submit dialog is dismissed before it is replaced, so only one is ever on
		// screen.
		if (submitDialog != null) {
			submitDialog.dismiss();
		}
		submitDialog = new SuperPopupDialog(getContext());

		if (estimate.getTotal() < MIN_TOTAL_ESTIMATE) { // $100
			submitDialog.setIcon(R.drawable.ic_dialog_low_estimate);
			String title = getString(R.string.fde_low_estimate_dialog_title, StringUtil.formatDollarValue(estimate.getTotal()));
			submitDialog.setTitle(title);
			String message = getString(R.string.fde_low_estimate_dialog_message);
			submitDialog.setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));
			submitDialog.setActionButton(R.string.yes_proceed, dialog -> submitEstimate());
			submitDialog.setSecondaryButton(R.string.no_i_need_to_go_back, dialog -> dialog.dismiss());
			submitDialog.show();
		} else {
			submitDialog.show(R.drawable.ic_dialog_submit_estimate, R.string.submit_estimate, R.string.submit_estimate_question, R.string.confirm,
					dialog -> submitEstimate());
		}
	}

	private void submitEstimate() {
		// The phone and the note are read from the fields again at submit time. The phone is
		// normalized from the formatted display text.
		estimate.setPhoneNumber(StringUtil.normalizePhoneNumber(etPhone.getText().toString()));
		estimate.setServicerNote(etServicerNote.getText().toString());

		// Validation guarantees that an answer is checked, so any answer other than "no" is stored
		// as true, with its notes cleared.
		if (rgCanSolve.getCheckedRadioButtonId() == R.id.fde_can_solve_no) {
			estimate.setCanSolveIssue(false);
			estimate.setCanSolveIssueNotes(etCanSolveNotes.getText().toString());
		} else {
			estimate.setCanSolveIssue(true);
			estimate.setCanSolveIssueNotes(null);
		}

		estimate.setOutOfPocketExist(rgOutOfPocketCost.getCheckedRadioButtonId() == R.id.fde_out_of_pocket_yes);

		SubmitEstimateService.submitEstimate(getContext(), getDispatch().getConfirmationNumber(),
				estimate, imagesFragment.getImages(), voiceNotesFragment.getVoiceNotes());
		// The progress shown on this same dialog stays until one of the broadcast receivers
		// dismisses the dialog.
		submitDialog.showProgress(R.string.submitting);
	}

	/**
	 * The checks run in form order: phone present, phone valid, note present, can-solve chosen,
	 * notes present for a "no" answer, and out-of-pocket chosen. The first failure focuses its
	 * field, shows a warning toast and returns false.
	 */
	private boolean validate() {
		String phone = etPhone.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			etPhone.requestFocus();
			SuperToast.show(this, R.string.error_servicer_phone_empty, R.style.ToastWarning);
			return false;
		} else if (!StringUtil.isValidPhone(phone)) {
			etPhone.requestFocus();
			SuperToast.show(this, R.string.error_servicer_phone_not_valid, R.style.ToastWarning);
			return false;
		}

		if (TextUtils.isEmpty(etServicerNote.getText())) {
			etServicerNote.requestFocus();
			SuperToast.show(this, R.string.error_servicer_notes_empty, R.style.ToastWarning);
			return false;
		}

		if (rgCanSolve.getCheckedRadioButtonId() == View.NO_ID) {
			rgCanSolve.requestFocus();
			SuperToast.show(this, R.string.error_servicer_can_solve_empty, R.style.ToastWarning);
			return false;
		}

		if (rgCanSolve.getCheckedRadioButtonId() == R.id.fde_can_solve_no) {
			if (TextUtils.isEmpty(etCanSolveNotes.getText())) {
				etCanSolveNotes.requestFocus();
				SuperToast.show(this, R.string.error_servicer_can_solve_note_empty, R.style.ToastWarning);
				return false;
			}
		}

		if (rgOutOfPocketCost.getCheckedRadioButtonId() == View.NO_ID) {
			rgOutOfPocketCost.requestFocus();
			SuperToast.show(this, R.string.error_servicer_oop_empty, R.style.ToastWarning);
			return false;
		}

		return true;
	}

	/**
	 * Stops playback in the submitted panel before leaving it. An accepted estimate goes on to
	 * onCompleteClicked, and any other estimate hides the panel so the form can be adjusted and
	 * submitted again.
	 */
	private void onAdjustEstimateClicked() {
		submittedFragment.stopAudioPlayer();

		if (estimate.isAccepted()) {
			onCompleteClicked();
		} else {
			vgSubmittedContainer.setVisibility(View.GONE);
		}
	}

	private final BroadcastReceiver dispatchSubmittedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onEstimateSubmitted(context, intent);
		}
	};

	/**
	 * Handles the success broadcast from SubmitEstimateService. An accepted estimate gets the
	 * approval popup, and any other estimate starts the immediate-repair question, whose answer is
	 * handled in onImmediateRepairAnswered.
	 */
	private void onEstimateSubmitted(Context context, Intent intent) {
		if (submitDialog != null) {
			submitDialog.dismiss();
		}

		if (intent.getBooleanExtra("estimate_accepted", false)) {
			// The submit dialog can be null here if the broadcast arrives without a submit from
			// this fragment instance.
			if (submitDialog == null) {
				submitDialog = new SuperPopupDialog(getContext());
			}

			submitDialog.show(R.drawable.ic_dialog_estimate_approved, R.string.fse_estimate_approved_popup_title,
					R.string.fse_estimate_approved_popup_message, R.string.ok_got_it, dialog -> dialog.dismiss());
		} else {
			immediateRepairDialog = new ImmediateRepairDialog(getContext(), this);
			immediateRepairDialog.show();
		}

		SuperToast.show(context, R.string.fse_submit_success, R.style.ToastSuccess);

		// The submitted phone becomes the technician's phone, so later defaults in updateValues
		// use it.
		getDispatch().getTechnician().setPhone(estimate.getPhoneNumber());

		// The images and voice notes were just uploaded. The local lists are cleared, and the
		// refetch below brings back the submitted ones.
		imagesFragment.removeAllImages();
		voiceNotesFragment.removeAllVoiceNotes();

		new GetEstimateTaskImpl().execute(getDispatch());
	}

	private final BroadcastReceiver dispatchSubmitFailedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Uses the message from the broadcast when it has one, and otherwise the general error
			// text.
			String error = (intent != null && intent.hasExtra("message")) ?
					intent.getStringExtra("message") :
					ProApp.getContext().getString(R.string.error_general);
			SuperToast.show(context, error, R.style.ToastError);

			if (submitDialog != null) {
				submitDialog.dismiss();
			}

			// Refetches so that the form reflects whatever the server now holds after the failed
			// submit.
			new GetEstimateTaskImpl().execute(getDispatch());
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The edit is applied only when PartsActivity finishes with the RC_PARTS result code. Any
		// other result, such as a cancel, leaves the parts unchanged.
		if (requestCode == RC_PARTS && resultCode == RC_PARTS) {
			estimate.setParts((List) data.getSerializableExtra("parts"));
			// The deleted parts are added to the estimate alongside the new list, so the removals
			// can travel with the next submit.
			estimate.addDeletedParts((List) data.getSerializableExtra("deleted_parts"));

			updateValues();
		}
	}

	@Override
	public void onImmediateRepairAnswered(boolean willImmediatelyFix) {
		ServiceBuilder.getDispatchWS()
				.sendImmediateFix(getDispatch().getConfirmationNumber(), new ImmediateFixRequest(willImmediatelyFix))
				.enqueue(new Callback<ResponseMessage>() {
					@Override
					public void onResponse(Call<ResponseMessage> call, Response<ResponseMessage> response) {
						ErrorResponseHelper.handleError(getContext(), response);
					}

					@Override
					public void onFailure(Call<ResponseMessage> call, Throwable t) {
						ErrorResponseHelper.handleFailure(getContext(), t);
					}
				});

		Taxonomy taxonomy = getDispatch().getNewTaxonomy();
		if (taxonomy == null) {
			if (!estimate.getCanSolveIssue()) {
				showCallSuperDialog();
			}
		} else if (taxonomy.getUpperLimit() != null && estimate.getTotal() >= taxonomy.getUpperLimit()) {
			showCallSuperDialog();
		} else if (!willImmediatelyFix) {
			onLocationDialog = new OnLocationDialog(getContext(), getDispatch(), this);
			onLocationDialog.show();
		} else if (!estimate.getCanSolveIssue()) {
			showCallSuperDialog();
		}
	}

	private void showCallSuperDialog() {
		callSuperDialog = new SuperPopupDialog(getContext());
		// The action dials the number chosen for the dispatch's plan type, then closes the prompt.
		callSuperDialog.show(R.drawable.ic_dialog_call, R.string.please_call_super, R.string.fse_call_super_popup_message, R.string.call_super, dialog -> {
			AndroidActions.dialSuper(getContext(), getDispatch().getPlanType());
			callSuperDialog.dismiss();
		});
	}

	@Override
	public void onLocationAnswered(boolean onLocation) {
		ServiceBuilder.getDispatchWS()
				.sendOnLocationResponse(getDispatch().getConfirmationNumber(), new OnLocationRequest(onLocation))
				.enqueue(new Callback<ResponseMessage>() {
					@Override
					public void onResponse(Call<ResponseMessage> call, Response<ResponseMessage> response) {
						ErrorResponseHelper.handleError(getContext(), response);
					}

					@Override
					public void onFailure(Call<ResponseMessage> call, Throwable t) {
						ErrorResponseHelper.handleFailure(getContext(), t);
					}
				});

		if (!estimate.getCanSolveIssue()) {
			showCallSuperDialog();
		}
	}

	private class GetEstimateTaskImpl extends GetFullEstimateTask {

		@Override
		protected void onPostExecute(Estimate dispatchEstimate) {
			super.onPostExecute(dispatchEstimate);

			// The task can finish after the fragment is detached. Touching views or the activity
			// then is skipped.
			if (!isAdded()) return;

			// A fetched estimate replaces the working copy only when it has moved past NEW, so
			// local edits on a new estimate are kept. Otherwise a dispatch that is completed,
			// declined, canceled or has work completed gets its estimate disabled.
			if (dispatchEstimate != null && dispatchEstimate.getStatus() != EstimateStatus.NEW) {
				estimate = dispatchEstimate;
			} else if (getDispatch().getStatus() == DispatchStatus.COMPLETED || getDispatch().getStatus() == DispatchStatus.DECLINED ||
					getDispatch().getStatus() == DispatchStatus.CANCELED || getDispatch().getServicerStatus() == ServicerStatus.WORK_COMPLETED) {
				((DispatchOverviewActivity)getActivity()).disableEstimate();
			}

			// The fetched value is passed to setEstimate whether or not it became the working
			// copy.
			setEstimate(dispatchEstimate);

			updateValues();
			showCorrectView();
		}
	}

	private class CoveredItemsTocCallback implements Callback<List<CoveredItemTOC>> {
		@Override
		public void onResponse(Call<List<CoveredItemTOC>> call, Response<List<CoveredItemTOC>> response) {
			// When the error helper reports an error, the response is not read.
			if (ErrorResponseHelper.handleError(getContext(), response, false)) {
				return;
			}

			// An empty or missing body leaves the list and the container visibility as they were.
			if (Util.isListEmpty(response.body())) {
				return;
			}

			if (coveredItemTOCList == null) {
				coveredItemTOCList = new ArrayList<>();
			}

			for (CoveredItemTOC item : response.body()) {
				// Keeps only items with covered or not-covered text, plus the item with that exact
				// name. The items are appended in the order the two responses arrive.
				if (!TextUtils.isEmpty(item.getCovered()) || !TextUtils.isEmpty(item.getNotCovered()) || "It's Covered upgrade".equals(item.getName())) {
					coveredItemTOCList.add(item);
				}
			}

			updateDynamicTocLabel();
		}

		@Override
		public void onFailure(Call<List<CoveredItemTOC>> call, Throwable t) {
			ErrorResponseHelper.handleFailure(getActivity(), t);
		}
	}

}
