/*
 * Runs a multi-screen estimate flow as a back stack of EstimateFragment screens and holds the
 * state those screens share. The CreateEstimateWrapper is built from the launch extras, or
 * restored from saved state, and carries the dispatch, estimate and question lists; fragments
 * reach it and the upload collections through the public getters. onCreate enqueues
 * EstimateMediaSessionService work for the dispatch's confirmation number. It then loads taxonomy
 * repair items and, after they arrive, their pricing. It also listens for image upload events and
 * a local voice-note broadcast, and loads plan covered items when the dispatch has a subscription.
 * The step label follows the back stack depth, backing out of the first screen asks before
 * leaving, and onDestroy undoes the subscriptions and cancels the repair-item calls.
 */
package com.lorrenix.proapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.constants.Constants;
import com.lorrenix.proapp.dialogs.SuperPopupDialog;
import com.lorrenix.proapp.entities.CoveredItemTOC;
import com.lorrenix.proapp.entities.CreateEstimateWrapper;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.EstimateQuestion;
import com.lorrenix.proapp.entities.RepairItem;
import com.lorrenix.proapp.entities.TaxonomyRepairItem;
import com.lorrenix.proapp.entities.responses.RepairItemPricingResponse;
import com.lorrenix.proapp.fragments.estimate.EstimateFragment;
import com.lorrenix.proapp.fragments.estimate.QuestionsEstimateFragment;
import com.lorrenix.proapp.helpers.ImageUploaderSingleton;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.RetrofitCallHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.services.EstimateMediaSessionService;
import com.lorrenix.proapp.utils.DispatchUtil;
import com.lorrenix.proapp.utils.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class EstimateActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    /**
     * Only the denominator of the "n/4" label; nothing here limits how many screens can be pushed.
     */
    private static final int TOTAL_STEPS_COUNT = 4;

    private TextView tvScreenNumber;
    private ProgressBar progressBar;

    private List<CoveredItemTOC> coveredItemTOCList;

    private CreateEstimateWrapper estimateWrapper;

    /**
     * Filled for every non-OCR image of this dispatch, both estimate-level and question images.
     * The upload collections exist only in memory and are not written in onSaveInstanceState, so a
     * recreated activity starts them empty.
     */
    private final Map<Uri/*local*/, String/*uploaded*/> uploadedImages = new HashMap<>();
    private final List<Uri> uploadedEstimateImages = new ArrayList<>();
    /**
     * Each list lives under its question id and the key is dropped when its last image is removed,
     * so no empty lists remain.
     */
    private final Map<Integer/*question id */, List<Uri>> uploadedQuestionImages = new HashMap<>();
    /**
     * Only ever added to or overwritten from the voice-note broadcast; nothing in this class
     * removes entries.
     */
    private final Map<String/*local*/, String/*uploaded voice*/> uploadedVoiceNotes = new HashMap<>();

    /**
     * Null until the repair-items call succeeds; getTaxonomyRepairItems returns null before then.
     */
    private List<TaxonomyRepairItem> taxonomyRepairItems;

    /**
     * Both calls are kept only so onDestroy can cancel them. The pricing call is assigned only
     * after the first call succeeds.
     */
    private Call<List<TaxonomyRepairItem>> getTaxonomyRepairItemsCall;
    private Call<RepairItemPricingResponse> getTaxonomyRepairItemPricingCall;

    /**
     * The extra keys must match the ones onCreate reads back. The lists are cast to Serializable,
     * so callers must pass Serializable list implementations. The result is delivered to the given
     * fragment under requestCode.
     */
    public static void openEstimate(Fragment fragment, Dispatch dispatch, Estimate estimate, List<EstimateQuestion> estimateQuestions,
                                    List<EstimateQuestion> mappedQuestions, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), EstimateActivity.class);
        intent.putExtra("dispatch", dispatch);
        intent.putExtra("estimate", estimate);
        intent.putExtra("estimate_questions", (Serializable) estimateQuestions);
        intent.putExtra("mapped_estimate_questions", (Serializable) mappedQuestions);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estimate);

        initViews();

        // Registered before any screen is pushed so every back stack change updates the label,
        // including the first push.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        if (savedInstanceState != null) {
            // After recreation the wrapper comes from the saved bundle, not the intent, so edits
            // made during the flow survive. The label is recomputed from the restored back stack
            // count.
            estimateWrapper = (CreateEstimateWrapper) savedInstanceState.getSerializable("estimate_wrapper");
            updateScreenNumber();
        } else {
            Dispatch dispatch = (Dispatch) getIntent().getSerializableExtra("dispatch");
            Estimate estimate = (Estimate) getIntent().getSerializableExtra("estimate");
            List<EstimateQuestion> estimateQuestions = (List<EstimateQuestion>) getIntent().getSerializableExtra("estimate_questions");
            List<EstimateQuestion> mappedQuestions = (List<EstimateQuestion>) getIntent().getSerializableExtra("mapped_estimate_questions");
            estimateWrapper = new CreateEstimateWrapper(dispatch, estimate, estimateQuestions, mappedQuestions);
        }

        // Only on a fresh start. After recreation the restored back stack already holds the
        // user's screens, so the current step is kept.
        if (savedInstanceState == null) {
            openNextScreen(QuestionsEstimateFragment.class, null);
        }

        // getDispatch reads the wrapper, so this and every later network setup must come after the
        // wrapper is assigned.
        EstimateMediaSessionService.Companion.enqueueWork(this, getDispatch().getConfirmationNumber());

        // First of two chained calls: pricing is requested only from this call's success callback,
        // because prices are written into the loaded item objects.
        getTaxonomyRepairItemsCall = ServiceBuilder.getEstimateWS().getTaxonomyRepairItems(getDispatch().getTaxonomyId(), getDispatch().getConfirmationNumber());
        getTaxonomyRepairItemsCall.enqueue(new GetTaxonomyRepairItemsCallback());

        // Both listeners are removed in onDestroy. Each ignores events whose confirmation number
        // differs from this dispatch's.
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadedVoiceNoteReceiver, new IntentFilter("voice_note_uploaded"));
        ImageUploaderSingleton.getInstance().subscribe(imageEventCallback);

        // The plan and optional covered items are fetched separately with the same callback type.
        // Both append to coveredItemTOCList, in whichever order the responses arrive.
        if (getDispatch().getSubscription() != null) {
            int planId = getDispatch().getSubscription().getId();
            int taxonomyId = getDispatch().getTaxonomyId();
            ServiceBuilder.getTaxonomyWS().getPlanCoveredItems(planId, taxonomyId).enqueue(new CoveredItemsTocCallback());
            ServiceBuilder.getTaxonomyWS().getPlanOptionalCoveredItems(planId, taxonomyId).enqueue(new CoveredItemsTocCallback());
        }
    }

    private void initViews() {
        tvScreenNumber = findViewById(R.id.ae_screen_number);
        progressBar = findViewById(R.id.ae_progress);
    }

    public void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("estimate_wrapper", estimateWrapper);
        super.onSaveInstanceState(outState);
    }

    /**
     * If a fragment of the same class is on the stack, the stack is popped back to and including
     * its entry before the new one is pushed. For example, with Q, A, B on the stack, opening A
     * again leaves Q, then pushes a new A. Any exception, such as a failing newInstance, is logged
     * and no screen is opened.
     */
    public void openNextScreen(Class<? extends EstimateFragment> fragmentClass, Bundle args) {
        try {
            Util.closeSoftKeyboard(this);

            Fragment fragment = fragmentClass.newInstance();
            if (getSupportFragmentManager().findFragmentByTag(fragmentClass.getName()) != null) {
                getSupportFragmentManager().popBackStack(fragmentClass.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            if (args != null) {
                fragment.setArguments(args);
            } else {
                // With no args, the fragment gets the original launch extras, not the current
                // wrapper; fragments read live state through the activity.
                fragment.setArguments(getIntent().getExtras());
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The order is enter and exit for a push, then the pair used when the entry is popped.
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.ae_fragment_container, fragment, fragmentClass.getName());
            transaction.addToBackStack(fragmentClass.getName());
            transaction.commit();
        } catch (Exception e) {
            Timber.e(e);
        }

        // commit is asynchronous, so this update still sees the old count. With one screen on the
        // stack, a push first shows "1/4", then onBackStackChanged corrects it to "2/4".
        updateScreenNumber();
    }

    /**
     * Pops one screen directly, without the first-screen leave dialog that onBackPressed applies.
     */
    public void goStepBack() {
        getSupportFragmentManager().popBackStack();
    }

    private void updateScreenNumber() {
        // Clamped to 1 so an empty stack, as on the first push, still shows "1/4".
        int screenNumber = Math.max(1, getSupportFragmentManager().getBackStackEntryCount());
        tvScreenNumber.setText(String.format(Locale.US, "%d/%d", screenNumber, TOTAL_STEPS_COUNT));
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void openClientsPlanCoverage() {
        // DispatchUtil decides between the terms-of-coverage URL, opened in a web view with
        // authorization, and the local covered-item list. That list may still be null if no
        // covered items arrived or the dispatch has no subscription.
        if (DispatchUtil.shouldOpenCoverageUrl(getDispatch(), coveredItemTOCList)) {
            WebViewActivity.openWithAuthorization(this, R.string.awic_title, DispatchUtil.getTermsOfCoverageUrl(getDispatch()));
        } else {
            WhatIsCoveredActivity.open(this, coveredItemTOCList);
        }
    }

    /**
     * An item with no taxonomy item but with an id or levels is resolved. With no id it gets a
     * synthetic -3 entry named after the custom item; otherwise it is looked up in the loaded
     * list. Every other item without a taxonomy item is set to a synthetic -4 entry; one that
     * already has a taxonomy item keeps it.
     */
    private void mapRepairItems() {
        // Called only after taxonomyRepairItems is assigned, because the id branch looks items up
        // in that list.
        if (!Util.isListEmpty(getEstimateWrapper().getRepairItems())) {
            for (RepairItem repairItem : getEstimateWrapper().getRepairItems()) {
                if (repairItem.getTaxonomyRepairItem() == null && (repairItem.getTaxonomyRepairItemId() != null || repairItem.getRepairItemLevels() != null)) {
                    if (repairItem.getTaxonomyRepairItemId() == null) {
                        repairItem.setTaxonomyRepairItem(new TaxonomyRepairItem(Constants.CUSTOM_TAXONOMY_REPAIR_ITEM, repairItem.getCustomRepairItem(), true));
                    } else {
                        repairItem.setTaxonomyRepairItem(DispatchUtil.getTaxonomyRepairItem(taxonomyRepairItems, repairItem.getTaxonomyRepairItemId()));
                    }
                } else if (repairItem.getTaxonomyRepairItem() == null) {
                    repairItem.setTaxonomyRepairItem(new TaxonomyRepairItem(Constants.CUSTOM_INPUT_TAXONOMY_REPAIR_ITEM, repairItem.getCustomRepairItem(), true));
                }
            }
        }
    }

    /**
     * Walks the tree depth-first, pricing children before their parent. An item gets the applied
     * pricing when its id is a key of the map, and is flagged when its id is among the ignored
     * ids; other items are left unchanged. For example, parent 10 with child 11 and the map {11:
     * p}: only 11 gets p. A null list or response does nothing.
     */
    private void mapRepairItemPrices(List<TaxonomyRepairItem> taxonomyRepairItems, RepairItemPricingResponse response) {
        if (taxonomyRepairItems != null && response != null) {
            for (TaxonomyRepairItem taxonomyRepairItem : taxonomyRepairItems) {
                if (taxonomyRepairItem.hasChildren()) {
                    mapRepairItemPrices(taxonomyRepairItem.getChildren(), response);
                }

                if (response.getAppliedPricingMap().containsKey(taxonomyRepairItem.getId())) {
                    taxonomyRepairItem.setAgreedPricing(response.getAppliedPricingMap().get(taxonomyRepairItem.getId()));
                }

                if (Util.arrayContains(response.getMultipleRepairIgnoredIds(), taxonomyRepairItem.getId())) {
                    taxonomyRepairItem.setIgnoreMultipleRepair(true);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Unsubscribing and cancelling here keep late broadcasts, image events and repair-item
        // responses from reaching a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadedVoiceNoteReceiver);
        ImageUploaderSingleton.getInstance().unsubscribe(imageEventCallback);
        RetrofitCallHelper.cancelCalls(getTaxonomyRepairItemsCall, getTaxonomyRepairItemPricingCall);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // On the first screen, or with an empty stack, back would empty the container, so the user
        // is asked instead. Deeper screens pop normally.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            showLeaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showLeaveDialog() {
        SuperPopupDialog dialog = new SuperPopupDialog(this);
        dialog.setTitle(R.string.ae_leave_dialog_title);
        dialog.setMessage(R.string.ae_leave_dialog_message);

        // "Continue" only closes the dialog. "Leave" closes it and finishes without setting a
        // result.
        dialog.setActionButton(R.string.ae_leave_dialog_continue, (popup) -> {
            popup.dismiss();
        });
        dialog.setSecondaryButton(R.string.ae_leave_dialog_leave, (popup) -> {
            popup.dismiss();
            finish();
        });

        dialog.show();
    }

    private class GetTaxonomyRepairItemsCallback implements Callback<List<TaxonomyRepairItem>> {

        @Override
        public void onResponse(Call<List<TaxonomyRepairItem>> call, Response<List<TaxonomyRepairItem>> response) {
            // On an error response the items stay null, so mapRepairItems never runs and pricing
            // is never requested.
            if (ErrorResponseHelper.handleError(EstimateActivity.this, response, false)) return;
            taxonomyRepairItems = response.body();
            mapRepairItems();

            // Requested only after mapRepairItems, and stored so onDestroy can cancel it.
            getTaxonomyRepairItemPricingCall = ServiceBuilder.getEstimateWS().getTaxonomyRepairItemPricing(getDispatch().getConfirmationNumber());
            getTaxonomyRepairItemPricingCall.enqueue(new GetTaxonomyRepairItemsPricingCallback());
        }

        @Override
        public void onFailure(Call<List<TaxonomyRepairItem>> call, Throwable t) {
            ErrorResponseHelper.handleFailure(EstimateActivity.this, t);
        }
    }

    private class GetTaxonomyRepairItemsPricingCallback implements Callback<RepairItemPricingResponse> {

        @Override
        public void onResponse(Call<RepairItemPricingResponse> call, Response<RepairItemPricingResponse> response) {
            if (ErrorResponseHelper.handleError(EstimateActivity.this, response, false)) return;
            // An empty body leaves the items without pricing.
            if (response.body() != null) {
                mapRepairItemPrices(taxonomyRepairItems, response.body());
            }
        }

        @Override
        public void onFailure(Call<RepairItemPricingResponse> call, Throwable t) {
            ErrorResponseHelper.handleFailure(EstimateActivity.this, t, false);
        }
    }

    private class CoveredItemsTocCallback implements Callback<List<CoveredItemTOC>> {
        @Override
        public void onResponse(Call<List<CoveredItemTOC>> call, Response<List<CoveredItemTOC>> response) {
            if (ErrorResponseHelper.handleError(EstimateActivity.this, response, false)) return;
            // A null or empty response returns before the list is created, so coveredItemTOCList
            // can stay null.
            if (Util.isListEmpty(response.body())) return;

            if (coveredItemTOCList == null) {
                coveredItemTOCList = new ArrayList<>();
            }

            for (CoveredItemTOC item : response.body()) {
                // Keeps an item that has covered or not-covered text, or whose name is exactly
                // "It's Covered upgrade". An item with both texts empty and any other name is
                // dropped.
                if (!TextUtils.isEmpty(item.getCovered()) || !TextUtils.isEmpty(item.getNotCovered())
                        || "It's Covered upgrade".equals(item.getName())) {
                    coveredItemTOCList.add(item);
                }
            }
        }

        @Override
        public void onFailure(Call<List<CoveredItemTOC>> call, Throwable t) {
            ErrorResponseHelper.handleFailure(EstimateActivity.this, t);
        }
    }

    @Override
    public void onBackStackChanged() {
        updateScreenNumber();
    }

    public CreateEstimateWrapper getEstimateWrapper() {
        return estimateWrapper;
    }

    /**
     * Dereferences the wrapper, so it works only after onCreate has assigned it.
     */
    public Dispatch getDispatch() {
        return estimateWrapper.getDispatch();
    }

    public List<TaxonomyRepairItem> getTaxonomyRepairItems() {
        return taxonomyRepairItems;
    }

    /**
     * Returns the field itself, so changes made by fragments change the activity's state.
     */
    public Map<Uri, String> getAllUploadedImages() {
        return uploadedImages;
    }

    public List<Uri> getUploadedEstimateImages() {
        return uploadedEstimateImages;
    }

    public Map<Integer, List<Uri>> getUploadedQuestionImages() {
        return uploadedQuestionImages;
    }

    public Map<String, String> getUploadedVoiceNotes() {
        return uploadedVoiceNotes;
    }

    /**
     * Drops events with no data or for another confirmation number. OCR uploads are ignored
     * entirely. A deletion removes the URI from the all-images map and from either the estimate
     * list or its question's list.
     */
    private final ImageUploaderSingleton.ImageEventCallback imageEventCallback = (event, data) -> {
        if (data != null && getDispatch().getConfirmationNumber().equals(data.getConfirmationNumber())) {
            switch (event) {
                case IMAGE_UPLOADED:
                    if (data.isOcr()) return;
                    uploadedImages.put(data.getUri(), data.getImageFileName());
                    if (data.getQuestion() == null) {
                        uploadedEstimateImages.add(data.getUri());
                    } else {
                        addQuestionImage(data.getQuestion().getId(), data.getUri());
                    }
                    break;
                case IMAGE_DELETED:
                    uploadedImages.remove(data.getUri());
                    if (data.getQuestion() == null) {
                        uploadedEstimateImages.remove(data.getUri());
                    } else {
                        removeQuestionImage(data.getQuestion().getId(), data.getUri());
                    }
                    break;
            }
        }
    };

    /**
     * The list is created on a question's first image, and a URI already present is not added
     * twice. The put stores the new list in that first case.
     */
    private void addQuestionImage(int questionId, Uri uri) {
        List<Uri> uris = uploadedQuestionImages.get(questionId);
        if (uris == null) {
            uris = new ArrayList<>();
        }
        if (!uris.contains(uri)) {
            uris.add(uri);
        }
        uploadedQuestionImages.put(questionId, uris);
    }

    /**
     * An unknown question id is ignored. Removing the last URI deletes the key: removing u from
     * {5: [u]} leaves the map without 5.
     */
    private void removeQuestionImage(int questionId, Uri uri) {
        List<Uri> uris = uploadedQuestionImages.get(questionId);
        if (uris == null) return;

        uris.remove(uri);
        if (uris.isEmpty()) {
            uploadedQuestionImages.remove(questionId);
        } else {
            uploadedQuestionImages.put(questionId, uris);
        }
    }

    private final BroadcastReceiver uploadedVoiceNoteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String confirmationNumber = intent.getStringExtra("confirmation_number");
            // The comparison is called on this dispatch's number, so a missing extra simply fails
            // the match and the broadcast is ignored.
            if (!getDispatch().getConfirmationNumber().equals(confirmationNumber)) return;

            String localFile = intent.getStringExtra("local_voice_note");
            String uploadedFile = intent.getStringExtra("uploaded_voice_note");

            // A repeated local path is overwritten with the latest uploaded name.
            uploadedVoiceNotes.put(localFile, uploadedFile);
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch anywhere hides the keyboard while a view has focus. The event is then
        // delivered normally, so the touch is not consumed.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }
}
