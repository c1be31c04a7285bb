/*
 * Shows one job in a tabbed pager and reloads its related records from web services when the
 * screen opens. onCreate reads the job from the launching intent and starts several requests that
 * run side by side: the job itself, its reminders, its appointments, its estimate and its
 * plan-covered items. When the estimate arrives, the purchase-order request starts, so purchase
 * orders load only after an estimate is known. Each response is stored in a shared field, and some
 * are also handed to the pager adapter; the "requires status update" label depends on three of
 * these fields together. The Call fields are kept so onDestroy can cancel any request still
 * pending, and completing the job or certain child results finish the screen with a refresh result
 * code.
 */
package com.lorrenix.proapp.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.DispatchOverviewPagerAdapter;
import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.customviews.CustomViewPager;
import com.lorrenix.proapp.dialogs.SuperPopupDialog;
import com.lorrenix.proapp.entities.CoveredItemTOC;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.DispatchAppointment;
import com.lorrenix.proapp.entities.DispatchReminder;
import com.lorrenix.proapp.entities.DispatchStatus;
import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.PurchaseOrder;
import com.lorrenix.proapp.entities.ServicerStatus;
import com.lorrenix.proapp.helpers.AndroidActions;
import com.lorrenix.proapp.helpers.ImageUploaderSingleton;
import com.lorrenix.proapp.helpers.NotificationHelper;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.network.DispatchWS;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.RetrofitCallHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;
import com.lorrenix.proapp.utils.DispatchUtil;
import com.lorrenix.proapp.utils.SpannableUtil;
import com.lorrenix.proapp.utils.StringUtil;
import com.lorrenix.proapp.utils.TechTrackerUtil;
import com.lorrenix.proapp.utils.TooltipUtil;
import com.lorrenix.proapp.utils.Util;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The class is itself the Callback for the job request, because fetchDispatch enqueues `this`; the
 * other requests use the inner callback classes below.
 */
public class DispatchOverviewActivity extends AppCompatActivity implements Callback<Dispatch> {

    /**
     * A RESULT_CODE_FINISH reply to this request code makes the screen finish with
     * RESULT_CODE_REFRESH (see onActivityResult).
     */
    public static final int RC_JOB_REMINDER = 200;
    /**
     * A RESULT_CODE_REFRESH reply to this code reloads the purchase orders; nothing in this class
     * starts an activity with it.
     */
    public static final int RC_PURCHASE_ORDERS = 201;

    /**
     * Child index of the estimate tab: openEstimateTab selects this tab and disableEstimate
     * disables the tab view at this index, so it must match the adapter's page order.
     */
    private static final int ESTIMATE_TAB_INDEX = 1;

    /**
     * Starts as the copy from the intent and is replaced by the server copy in onResponse.
     * onCreate reads its confirmation number, subscription and taxonomy id before any response
     * arrives.
     */
    private Dispatch dispatch;
    /**
     * Only the first element of the reminders response is kept; it stays null if the array is
     * empty.
     */
    private DispatchReminder reminder;
    /**
     * Null until GetEstimateCallback succeeds or setEstimate is called; fetchPurchaseOrders and
     * the status label both wait on it.
     */
    private Estimate estimate;
    private List<PurchaseOrder> purchaseOrders;
    /**
     * The first appointment returned, or null; the status-label click needs it.
     */
    private DispatchAppointment dispatchAppointment;

    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    private DispatchOverviewPagerAdapter pagerAdapter;

    private TextView tvRequiresStatusUpdate;

    /**
     * Kept only so onDestroy can cancel them. fetchDispatch and fetchEstimate overwrite their
     * fields, so only the latest call of each kind is cancelled.
     */
    private Call<Dispatch> getDispatchCall;
    private Call<DispatchAppointment[]> getDispatchAppointmentsCall;
    private Call<DispatchReminder[]> getDispatchRemindersCall;
    private Call<Estimate> getEstimateCall;
    private Call<List<PurchaseOrder>> getPurchaseOrdersCall;

    private Call<List<CoveredItemTOC>> getPlanCoveredCall;
    /**
     * Stays null until a non-empty covered-items response arrives; after filtering it may be
     * empty.
     */
    private List<CoveredItemTOC> coveredItemTOCList;

    private TechTrackerUtil techTrackerUtil;

    /**
     * Launches from a fragment for a result. The screen replies RESULT_CODE_REFRESH when the job
     * is completed or a child screen asks it to finish.
     */
    public static void startForResult(Fragment fragment, int requestCode, Dispatch dispatch) {
        Intent intent = new Intent(fragment.getActivity(), DispatchOverviewActivity.class);
        intent.putExtra("dispatch", dispatch);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
     */
    public static void start(Context context, Dispatch dispatch) {
        Intent intent = new Intent(context, DispatchOverviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("dispatch", dispatch);
        context.startActivity(intent);
    }

    /**
     * The "open_estimate" extra makes onCreate select the estimate tab once the views are built.
     */
    public static void start(Context context, Dispatch dispatch, boolean openEstimateTab) {
        Intent intent = new Intent(context, DispatchOverviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("dispatch", dispatch);
        intent.putExtra("open_estimate", openEstimateTab);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispatch_overview);

        // The "dispatch" extra is required, because every following step dereferences it.
        dispatch = (Dispatch) getIntent().getSerializableExtra("dispatch");
        initViews();
        // Every request below is enqueued at once, so responses can arrive in any order. This is
        // why showReminderLabel checks all three of its fields on each call.
        fetchDispatch();
        DispatchWS dispatchWS = ServiceBuilder.getDispatchWS();
        getDispatchRemindersCall = dispatchWS
                .getDispatchReminders(dispatch.getConfirmationNumber());
        getDispatchRemindersCall.enqueue(new DispatchRemindersCallback());
        getDispatchAppointmentsCall = dispatchWS
                .getDispatchAppointments(dispatch.getConfirmationNumber());
        getDispatchAppointmentsCall.enqueue(new DispatchAppointmentsCallback());

        fetchEstimate();
        // Needs a non-null subscription on the passed job, since its id is read synchronously
        // here.
        getPlanCoveredCall =
                ServiceBuilder.getTaxonomyWS().getPlanCoveredItems(dispatch.getSubscription().getId(),
                        dispatch.getTaxonomyId());
        getPlanCoveredCall.enqueue(new CoveredItemsTocCallback());

        techTrackerUtil = new TechTrackerUtil(this);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears the system notification for this job, which is tagged with its confirmation
        // number.
        manager.cancel(dispatch.getConfirmationNumber(), NotificationHelper.DISPATCH_NOTIFICATION_ID);

        // Selecting the tab works here because initViews has already attached the adapter.
        if (getIntent().getBooleanExtra("open_estimate", false)) {
            openEstimateTab();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void initViews() {
        setupHeader();
        tabLayout = findViewById(R.id.ado_tab_layout);
        viewPager = findViewById(R.id.ado_view_pager);
        // Links the tabs to the pager so each adapter page gets a tab and selecting a tab moves
        // the pager.
        tabLayout.setupWithViewPager(viewPager);

        pagerAdapter = new DispatchOverviewPagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setAdapter(pagerAdapter);

        tvRequiresStatusUpdate = findViewById(R.id.ado_requires_status_update);
        // The click does nothing until both the appointment and the estimate have loaded.
        tvRequiresStatusUpdate.setOnClickListener(view -> {
            if (dispatchAppointment != null && estimate != null) {
                JobReminderActivity.open(this, dispatch, dispatchAppointment, estimate,
                        RC_JOB_REMINDER);
            }
        });
    }

    private void setupHeader() {
        findViewById(R.id.vh_back_arrow).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.vh_call_super).setVisibility(View.VISIBLE);
        // The number dialed depends on the job's plan type, read at click time so a refreshed job
        // is used.
        findViewById(R.id.vh_call_super).setOnClickListener(
                view -> AndroidActions.dialSuper(this, dispatch.getPlanType()));
        // Switches to the estimate tab first, then broadcasts "upload_photo_action" locally for
        // any receiver registered for that action.
        findViewById(R.id.vh_take_photo).setOnClickListener(view -> {
            openEstimateTab();
            Intent intent = new Intent("upload_photo_action");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        });

        ((TextView) findViewById(R.id.vh_title)).setText(R.string.job);
        ((TextView) findViewById(R.id.vh_label)).setText("#");
        ((TextView) findViewById(R.id.vh_label)).append(dispatch.getConfirmationNumber());

    }

    @Override
    protected void onResume() {
        super.onResume();

        techTrackerUtil.onResume();
        // Re-checked on every resume, so a cancelled or declined job keeps the estimate tab locked
        // even after returning from another screen.
        if (dispatch.getStatus() == DispatchStatus.CANCELED
                || dispatch.getStatus() == DispatchStatus.DECLINED) {
            disableEstimate();
        }

        // On the first resume the estimate is usually still null, so the outcome depends on how
        // DispatchUtil treats a missing estimate.
        if (DispatchUtil.shouldEnableEstimateUpload(getDispatch(), estimate)) {
            TooltipUtil.showImageInstructionTooltip(this, findViewById(R.id.vh_take_photo));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Two replies end this screen. One is RC_JOB_REMINDER with RESULT_CODE_FINISH, and the
        // other is RC_SET_APPOINTMENT_REQUEST with RESULT_OK. Either one passes
        // RESULT_CODE_REFRESH up so the caller reloads.
        boolean shouldFinishActivity =
                ((requestCode == RC_JOB_REMINDER && resultCode == Codes.RESULT_CODE_FINISH)
                        || (requestCode == Codes.RC_SET_APPOINTMENT_REQUEST
                        && resultCode == RESULT_OK));

        if (shouldFinishActivity) {
            setResult(Codes.RESULT_CODE_REFRESH);
            finish();
        }

        // Reloads the purchase orders; this does nothing if no estimate has loaded yet.
        if (requestCode == RC_PURCHASE_ORDERS && resultCode == Codes.RESULT_CODE_REFRESH) {
            fetchPurchaseOrders();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscription is tied to the started state, so uploads that finish while the screen
        // is stopped do not trigger a fetch. The same callback instance is unsubscribed in onStop.
        ImageUploaderSingleton.getInstance().subscribe(imageEventCallback);
    }

    @Override
    public void onStop() {
        ImageUploaderSingleton.getInstance().unsubscribe(imageEventCallback);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels every request that may still be in flight, including the purchase-order call,
        // which may never have been created.
        RetrofitCallHelper.cancelCalls(getDispatchCall, getDispatchAppointmentsCall,
                getDispatchRemindersCall, getEstimateCall, getPlanCoveredCall, getPurchaseOrdersCall);
        techTrackerUtil.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Passes the overview fragment's own request (200) on to it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Fetches the destination only if the first result was granted. An empty result array, as
        // from an interrupted request, is treated the same as a denial.
        if (requestCode == TechTrackerUtil.PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                techTrackerUtil.getDestinationCoordinates();
            } else {
                techTrackerUtil.showLocationServicesAlert(false);
            }
        }
    }

    public TechTrackerUtil getTechTrackerUtil() {
        return techTrackerUtil;
    }

    /**
     * Stops swipe paging and disables the estimate tab and its children. The tab then ignores
     * taps, but openEstimateTab can still select it in code. Child 0 of the TabLayout is the strip
     * holding one view per tab.
     */
    public void disableEstimate() {
        viewPager.setPagingEnabled(false);

        LinearLayout tabsLayout = (LinearLayout) tabLayout.getChildAt(0);
        ViewGroup tabStrip = (ViewGroup) tabsLayout.getChildAt(ESTIMATE_TAB_INDEX);

        for (int i = tabStrip.getChildCount() - 1; i >= 0; i--) {
            tabStrip.getChildAt(i).setEnabled(false);
        }

        tabStrip.setEnabled(false);
    }

    public void openEstimateTab() {
        tabLayout.getTabAt(ESTIMATE_TAB_INDEX).select();
    }

    /**
     * The action button switches the popup to a progress state and sends the completion request.
     * It does not dismiss the popup; on success CompleteDispatchCallback finishes the whole
     * screen.
     */
    public void onCompleteClicked() {
        final SuperPopupDialog dialog = new SuperPopupDialog(this);
        dialog.setTitle(R.string.complete_job);
        dialog.setMessage(getCompleteDialogMessage());
        dialog.setActionButton(R.string.complete_job_dialog_action, popup -> {
            popup.showProgress(R.string.completing);
            ServiceBuilder.getDispatchWS()
                    .completeDispatch(getDispatch().getConfirmationNumber())
                    .enqueue(new CompleteDispatchCallback());
        });
        dialog.setSecondaryButton(R.string.cancel, popup -> popup.dismiss());
        dialog.show();
    }

    /**
     * If the servicer cost sum is 0, the heads-up text is added between the amount and the
     * question. For any other sum, headsUp stays null and the message builder gets only the amount
     * and the question.
     */
    private Spannable getCompleteDialogMessage() {
        String completePlaceholder = getString(R.string.complete_job_dialog_amount_placeholder,
                StringUtil.formatDollarValue(getDispatch().getServicerCostInfo().getSum()));
        String headsUp = null;
        if (getDispatch().getServicerCostInfo().getSum() == 0) {
            headsUp = getString(R.string.complete_job_dialog_heads_up);
        }
        String question = getString(R.string.complete_job_dialog_question);

        return SpannableUtil.Companion.getCompleteDialogMessage(completePlaceholder, headsUp,
                question);
    }

    /**
     * Opens either the terms-of-coverage URL in an authorized web view or the in-app list. The
     * list may still be null if the covered-items request has not returned.
     */
    public void openClientsPlanCoverage() {
        if (DispatchUtil.shouldOpenCoverageUrl(dispatch, coveredItemTOCList)) {
            WebViewActivity.openWithAuthorization(this, R.string.awic_title,
                    DispatchUtil.getTermsOfCoverageUrl(dispatch));
        } else {
            WhatIsCoveredActivity.open(this, coveredItemTOCList);
        }
    }

    /**
     * Runs after every successful job fetch but shows at most once per confirmation number. The
     * "seen" flag is saved only when OK is tapped, and OK is the only button because the dismiss
     * button is hidden.
     */
    public void showPotentialRecallDialog() {
        if (DispatchUtil.shouldShowPotentialRecallDialog(getDispatch())
                && !ProPrefs.hasSeenRecallDialog(getDispatch().getConfirmationNumber())) {
            SuperPopupDialog dialog = new SuperPopupDialog(this);
            dialog.setIcon(R.drawable.ic_dialog_job_recall);
            dialog.setTitle(R.string.ajro_potential_recall_dialog_title);
            dialog.setMessage(R.string.ajro_potential_recall_dialog_message);
            dialog.setActionButton(R.string.ok_got_it, popup -> {
                ProPrefs.setRecallDispatchSeen(getDispatch().getConfirmationNumber());
                popup.dismiss();
            });
            dialog.hideDismissButton();
            dialog.show();
        }
    }

    @Override
    public void onResponse(@NonNull Call<Dispatch> call, @NonNull Response<Dispatch> response) {
        if (ErrorResponseHelper.handleError(this, response)) {
            return;
        }
        // Replaces the intent copy, so later getDispatch() calls and header actions see the server
        // state.
        dispatch = response.body();
        ((TextView) findViewById(R.id.vh_label)).setText("#");
        ((TextView) findViewById(R.id.vh_label)).append(dispatch.getConfirmationNumber());

        // Tells local receivers registered for "dispatch_updated" that getDispatch() now returns
        // fresh data.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("dispatch_updated"));

        showPotentialRecallDialog();
    }

    @Override
    public void onFailure(@NonNull Call<Dispatch> call, @NonNull Throwable t) {
        ErrorResponseHelper.handleFailure(this, t);
    }

    public Dispatch getDispatch() {
        return dispatch;
    }

    public Estimate getEstimate() {
        return estimate;
    }

    public List<PurchaseOrder> getPurchaseOrders() {
        return purchaseOrders;
    }

    /**
     * Shows the label only when reminder, estimate and appointment are all loaded and the servicer
     * status is neither PROCUREMENT_REVIEW nor ORDER_PLACED. For example, if all three are present
     * and the status is ORDER_PLACED, the label stays as it was. This method only ever makes the
     * label visible and never hides it.
     */
    private void showReminderLabel() {
        if (reminder != null && estimate != null && dispatchAppointment != null) {
            if (dispatch.getServicerStatus() != ServicerStatus.PROCUREMENT_REVIEW
                    && dispatch.getServicerStatus() != ServicerStatus.ORDER_PLACED) {
                tvRequiresStatusUpdate.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unlike GetEstimateCallback, this does not hand the estimate to the pager adapter or reload
     * the purchase orders; it only re-evaluates the label.
     */
    public void setEstimate(Estimate estimate) {
        this.estimate = estimate;
        showReminderLabel();
    }

    /**
     * When the uploader reports that all images have finished, the estimate is reloaded. That
     * reload in turn refreshes the purchase orders and the photo button visibility.
     */
    private final ImageUploaderSingleton.ImageEventCallback imageEventCallback = ((event, result) -> {
        if (event == ImageUploaderSingleton.ImageEvent.ALL_IMAGES_UPLOADED) {
            fetchEstimate();
        }
    });

    public void fetchDispatch() {
        getDispatchCall = ServiceBuilder.getDispatchWS().getDispatch(dispatch.getConfirmationNumber());
        getDispatchCall.enqueue(this);
    }

    private void fetchEstimate() {
        getEstimateCall = ServiceBuilder.getEstimateWS().getEstimate(dispatch.getConfirmationNumber());
        getEstimateCall.enqueue(new GetEstimateCallback());
    }

    public void fetchPurchaseOrders() {
        if (estimate != null) {
            getPurchaseOrdersCall =
                    ServiceBuilder.getEstimateWS().getPurchaseOrders(getEstimate().getId());
            getPurchaseOrdersCall.enqueue(new GetPurchaseOrdersCallback());
        }
    }

    /**
     * Reveals the tab layout whether the request succeeds or fails, so the tabs appear once the
     * estimate-then-orders chain has ended.
     */
    private class GetPurchaseOrdersCallback implements Callback<List<PurchaseOrder>> {
        @Override
        public void onResponse(@NonNull Call<List<PurchaseOrder>> call,
                @NonNull Response<List<PurchaseOrder>> response) {
            tabLayout.setVisibility(View.VISIBLE);
            if (ErrorResponseHelper.handleError(DispatchOverviewActivity.this, response,
                    false)) {
                return;
            }

            // The list is both kept here for getPurchaseOrders() and handed to the pager adapter.
            purchaseOrders = response.body();
            pagerAdapter.setPurchaseOrders(response.body());
        }

        @Override
        public void onFailure(@NonNull Call<List<PurchaseOrder>> call,
                @NonNull Throwable t) {
            tabLayout.setVisibility(View.VISIBLE);
            ErrorResponseHelper.handleFailure(DispatchOverviewActivity.this, t);
        }
    }

    private class GetEstimateCallback implements Callback<Estimate> {
        @Override
        public void onResponse(@NonNull Call<Estimate> call, @NonNull Response<Estimate> response) {
            // If the estimate fails, no purchase-order request follows, so the tabs are revealed
            // here instead of in GetPurchaseOrdersCallback.
            if (ErrorResponseHelper.handleError(DispatchOverviewActivity.this, response,
                    false)) {
                tabLayout.setVisibility(View.VISIBLE);
                return;
            }

            estimate = response.body();
            pagerAdapter.setEstimate(estimate);
            // On success, the tabs become visible only when this purchase-order request returns.
            fetchPurchaseOrders();
            // The photo button is shown or hidden from the newly loaded estimate, replacing
            // whatever state the layout started with.
            findViewById(R.id.vh_take_photo).setVisibility(
                    DispatchUtil.shouldEnableEstimateUpload(getDispatch(), estimate)
                            ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onFailure(@NonNull Call<Estimate> call, @NonNull Throwable t) {
            ErrorResponseHelper.handleFailure(DispatchOverviewActivity.this, t);
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    private class DispatchRemindersCallback implements Callback<DispatchReminder[]> {
        @Override
        public void onResponse(@NonNull Call<DispatchReminder[]> call,
                @NonNull Response<DispatchReminder[]> response) {
            if (ErrorResponseHelper.handleError(DispatchOverviewActivity.this, response)) {
                return;
            }

            // An empty or null array leaves any earlier reminder in place, but the label check
            // still runs.
            if (!Util.isArrayEmpty(response.body())) {
                reminder = response.body()[0];
            }

            showReminderLabel();
        }

        @Override
        public void onFailure(@NonNull Call<DispatchReminder[]> call, @NonNull Throwable t) {
            ErrorResponseHelper.handleFailure(DispatchOverviewActivity.this, t);
        }
    }

    private class DispatchAppointmentsCallback implements Callback<DispatchAppointment[]> {
        @Override
        public void onResponse(@NonNull Call<DispatchAppointment[]> call,
                @NonNull Response<DispatchAppointment[]> response) {
            if (ErrorResponseHelper.handleError(DispatchOverviewActivity.this, response)) {
                return;
            }
            // As with reminders, an empty result keeps the previous appointment.
            if (!Util.isArrayEmpty(response.body())) {
                dispatchAppointment = response.body()[0];
            }
            showReminderLabel();
        }

        @Override
        public void onFailure(@NonNull Call<DispatchAppointment[]> call, @NonNull Throwable t) {
            ErrorResponseHelper.handleFailure(DispatchOverviewActivity.this, t);
        }
    }

    private class CoveredItemsTocCallback implements Callback<List<CoveredItemTOC>> {
        @Override
        public void onResponse(@NonNull Call<List<CoveredItemTOC>> call,
                @NonNull Response<List<CoveredItemTOC>> response) {
            // An error or an empty list returns before the list is created, so coveredItemTOCList
            // stays null in those cases.
            if (ErrorResponseHelper.handleError(DispatchOverviewActivity.this, response, false)
                    || Util.isListEmpty(response.body())) {
                return;
            }

            if (coveredItemTOCList == null) {
                coveredItemTOCList = new ArrayList<>();
            }
            for (CoveredItemTOC coveredItem : response.body()) {
                // Keeps an item only if it has covered text, has not-covered text, or its name
                // matches that exact string.
                if (!TextUtils.isEmpty(coveredItem.getCovered())
                        || !TextUtils.isEmpty(coveredItem.getNotCovered())
                        || "It's Covered upgrade".equals(coveredItem.getName())) {
                    coveredItemTOCList.add(coveredItem);
                }
            }
        }

        @Override
        public void onFailure(@NonNull Call<List<CoveredItemTOC>> call, @NonNull Throwable t) {
            ErrorResponseHelper.handleFailure(DispatchOverviewActivity.this, t);
        }
    }

    /**
     * Handles the completion request from onCompleteClicked. On success it shows a toast and
     * finishes with RESULT_CODE_REFRESH so the caller reloads its jobs.
     */
    private class CompleteDispatchCallback implements Callback<Dispatch> {
        @Override
        public void onResponse(@NonNull Call<Dispatch> call,
                @NonNull Response<Dispatch> response) {
            if (ErrorResponseHelper.handleError(DispatchOverviewActivity.this, response)) {
                return;
            }

            SuperToast.show(DispatchOverviewActivity.this, R.string.job_completed,
                    R.style.ToastSuccess);
            setResult(Codes.RESULT_CODE_REFRESH);
            finish();
        }

        @Override
        public void onFailure(@NonNull Call<Dispatch> call, @NonNull Throwable t) {
            // On failure, the screen stays open and the error is only reported.
            ErrorResponseHelper.handleFailure(DispatchOverviewActivity.this, t);
        }
    }

}
