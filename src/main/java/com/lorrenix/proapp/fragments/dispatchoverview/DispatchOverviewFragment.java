/*
 * Shows the overview of one dispatch and lets the servicer act on it: the status label, the
 * on-the-way, arrived and cancel-en-route buttons, the complete button, job cancellation requests,
 * a map preview with the property pin, the subscriber's answers and images, and several banners.
 * onCreateView fills the views from getDispatch() and sends three requests at the same time, for
 * the property coordinates, the answers and any cancellation request. Their callbacks write into
 * shared fields such as propertyLatLng and cancellationRequest. The map is prepared on every
 * onStart, and the pin appears once both the map and the coordinates are ready, whichever comes
 * last. Status changes go through a confirm dialog, a progress state, a tracking call and then
 * TechTrackerService. Two local broadcast receivers keep the status and the complete button in
 * step with changes made on other screens.
 */
package com.lorrenix.proapp.fragments.dispatchoverview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lorrenix.proapp.ProApp;
import com.lorrenix.proapp.R;
import com.lorrenix.proapp.activities.AcceptJobRequestActivity;
import com.lorrenix.proapp.activities.DispatchOverviewActivity;
import com.lorrenix.proapp.activities.GalleryActivity;
import com.lorrenix.proapp.activities.InspectionProtectionActivity;
import com.lorrenix.proapp.activities.RequestJobCancellationActivity;
import com.lorrenix.proapp.adapters.SubscriberImagesAdapter;
import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.constants.SuperConfig;
import com.lorrenix.proapp.dialogs.SuperPopupDialog;
import com.lorrenix.proapp.dialogs.TrackingDialog;
import com.lorrenix.proapp.entities.CancellationRequest;
import com.lorrenix.proapp.entities.CertifiedTaxonomy;
import com.lorrenix.proapp.entities.CoveredItemTOC;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.DispatchStatus;
import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.EstimateDecision;
import com.lorrenix.proapp.entities.InitialContract;
import com.lorrenix.proapp.entities.JobRequest;
import com.lorrenix.proapp.entities.LocationUpdate;
import com.lorrenix.proapp.entities.PlanType;
import com.lorrenix.proapp.entities.PurchaseOrderItemStatus;
import com.lorrenix.proapp.entities.ServicerStatus;
import com.lorrenix.proapp.entities.TaxonomyAnswer;
import com.lorrenix.proapp.entities.TaxonomyCoverageStatus;
import com.lorrenix.proapp.entities.requests.CancellationRequestObject;
import com.lorrenix.proapp.entities.requests.EnRouteRequest;
import com.lorrenix.proapp.entities.responses.AnswersResponse;
import com.lorrenix.proapp.helpers.AndroidActions;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.RetrofitCallHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;
import com.lorrenix.proapp.services.TechTrackerService;
import com.lorrenix.proapp.utils.CalendarUtil;
import com.lorrenix.proapp.utils.DispatchUtil;
import com.lorrenix.proapp.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class DispatchOverviewFragment extends DispatchFragment
        implements OnMapReadyCallback, TrackingDialog.TrackingDialogCallback {


    /**
     * Request code passed to RequestJobCancellationActivity.start. onActivityResult matches it,
     * and with RESULT_OK the returned Intent carries the created request under
     * "cancellation_request".
     */
    private static final int RC_JOB_CANCELLATION = 201;

    /**
     * Request code for the location permission prompt raised by expandMap.
     * onRequestPermissionsResult matches it before fetching a location.
     */
    private static final int RC_LOCATION_PERMISSION = 200;

    /**
     * Street-level zoom used once the property pin is placed. onMapReady first shows
     * SuperConfig.DEFAULT_MAP_CENTER at zoom 4, and centerMap then animates in to this level.
     */
    private static final float DEFAULT_ZOOM = 14f;

    /**
     * populateStatusLabel shows at most one of tvStatus and tvStatusDescription: the description
     * when the status has a description resource, otherwise the short label.
     */
    private TextView tvStatus;
    private TextView tvStatusDescription;
    private TextView tvAdditionalOrderPlacedInfo;

    /**
     * Dispatch-type banner views, filled by populatePotentialRecall. The irh_ ids come from the
     * banner's own header layout.
     */
    private ViewGroup vgDispatchTypeBanner;
    private TextView tvDispatchTypeInfo;
    private TextView tvOriginalDispatchAction;
    private ImageView ivDispatchTypeIcon;

    private TextView tvTitle;
    private TextView tvTimeAndDate;
    private TextView tvEditTime;
    private TextView tvType;
    private TextView tvPolicyStartDate;
    private TextView tvProblemDetails;
    private TextView tvProblemDetailsLabel;
    private ViewGroup vgQuestionAnswerContainer;
    private TextView tvNoteFromSuper;
    private TextView tvNoteFromSuperLabel;
    private TextView tvNoteFromSubscriber;
    private TextView tvNoteFromSubscriberLabel;
    private TextView tvCustomerInfo;
    private View btnExpandMap;
    /**
     * Holds the on-the-way/arrived button, the cancel-en-route button and their progress spinner.
     * handleStatus hides the whole row for finished jobs and for most servicer review and payment
     * states.
     */
    private ViewGroup vgStatusButtonsContainer;
    private TextView btnStatusButton;
    private View btnCompleteButton;
    private View btnRequestJobCancellation;
    /**
     * Explains why Complete is disabled. disableComplete shows it with a reason and enableComplete
     * hides it, so the message is visible only while the button is disabled.
     */
    private TextView tvCompleteConditionMessage;
    private View btnCancelStatusButton;
    private View progressStatus;
    private View progressComplete;
    private TextView tvNewPropertyLabel;

    /**
     * Inspection protection panel, shown by populateInspectionProtection only for EXCLUDED or
     * LIMITED coverage.
     */
    private View vInspectionProtectionFlag;
    private TextView tvInspectionProtectionTitle;
    private TextView tvInspectionProtectionNote;
    private View btnInspectionProtectionReadMore;
    private ViewGroup vgInspectionProtection;
    private ViewGroup vgResolutionContainer;
    private TextView tvResolutionMessage;
    private TextView tvPlanTypeBanner;
    private TextView tvHvacCoolingWarning;

    /**
     * Subscriber photo strip. It is shown only when the answers response carries images.
     */
    private ViewGroup vgImagesContainer;
    private RecyclerView rvImages;

    /**
     * Shown while a cancellation request is pending, in place of btnRequestJobCancellation. Its
     * own cancel button withdraws the request held in cancellationRequest.
     */
    private ViewGroup vgCancelJobRequestContainer;

    /**
     * Recreated by initMap on every onStart and used by getLastLocation.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private GoogleMap googleMap;
    /**
     * Property position from GetDestinationCoordinatesCallback; null until that response arrives.
     * While it is null, centerMap and onGetDirectionsClicked do nothing, and the tracking dialog
     * receives null.
     */
    private LatLng propertyLatLng;
    /**
     * Pin currently on the map. It is kept so centerMap can remove it before adding a new one.
     */
    private Marker propertyMarker;
    /**
     * Device position from the last successful getLastLocation; null until a fix is returned.
     */
    private LatLng lastKnownLatLng;

    /**
     * The requests are kept in fields so onDestroy can cancel them. getOptionalCoverageCall stays
     * null unless onDispatchUpdated sends that request, and each new request overwrites the
     * previous reference.
     */
    private Call<LocationUpdate> getDestinationCoordinatesCall;
    private Call<AnswersResponse> getAnswersCall;
    private Call<CancellationRequest> getCancellationRequestCall;
    private Call<List<CoveredItemTOC>> getOptionalCoverageCall;

    /**
     * Built lazily by showNewPropertyDialog and reused for every later showing.
     */
    private SuperPopupDialog newPropertyDialog;
    /**
     * Created in onCreateView with this fragment as its callback. It is refreshed with new
     * locations and switched between its en-route and default states by the tracking callbacks.
     */
    private TrackingDialog trackingDialog;

    /**
     * Set from the server in onCancelRequestLoaded or from the activity result in
     * onCancellationRequestCreated. Withdrawing a request and marking a decision as seen both send
     * it back wrapped in a CancellationRequestObject.
     */
    private CancellationRequest cancellationRequest;

    /**
     * Owns the image list, which onImageClicked reads to open the gallery at the tapped position.
     */
    private SubscriberImagesAdapter imagesAdapter;

    /**
     * Views must be bound by initViews before populateData writes to them. The three requests
     * start every time the view is created, and their callbacks write into the fresh views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass result is not used; this fragment inflates and returns its own layout.
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_dispatch_overview, container, false);
        initViews(v);
        populateData();

        trackingDialog = new TrackingDialog(getContext(), this);

        // The coordinates and answers are looked up by confirmation number, the cancellation
        // request by dispatch id.
        getDestinationCoordinatesCall = ServiceBuilder.getDispatchWS().getDestinationCoordinates(getDispatch().getConfirmationNumber());
        getDestinationCoordinatesCall.enqueue(new GetDestinationCoordinatesCallback());

        getAnswersCall = ServiceBuilder.getDispatchWS().getAnswers(getDispatch().getConfirmationNumber());
        getAnswersCall.enqueue(new GetAnswersCallback());

        getCancellationRequestCall = ServiceBuilder.getCancellationRequestWS().getCancellationRequest(getDispatch().getId());
        getCancellationRequestCall.enqueue(new GetCancellationRequestCallback());

        // These receivers are unregistered in onDestroy, and before registering again when the
        // view is created again.
        LocalBroadcastManager.getInstance(inflater.getContext()).unregisterReceiver(estimateUpdateReceiver);
        // Unregistering first keeps a recreated view from leaving the same receiver registered
        // twice, which would handle each broadcast twice.
        LocalBroadcastManager.getInstance(inflater.getContext()).unregisterReceiver(statusUpdatedReceiver);
        // The action strings only select the broadcast type. Each receiver also checks the
        // confirmation number, because other dispatches send the same actions.
        LocalBroadcastManager.getInstance(inflater.getContext()).registerReceiver(estimateUpdateReceiver, new IntentFilter("estimate_updated"));
        LocalBroadcastManager.getInstance(inflater.getContext()).registerReceiver(statusUpdatedReceiver, new IntentFilter("dispatch_status_updated"));

        return v;
    }

    /**
     * The map is prepared on every start, so onMapReady, and with it centerMap and
     * getLastLocation, can run more than once in this fragment's life.
     */
    @Override
    public void onStart() {
        super.onStart();
        initMap();
    }

    /**
     * Outstanding requests are cancelled and both receivers removed before the fragment goes.
     * LocalBroadcastManager is a process-wide instance, so the activity context here reaches the
     * same manager that the inflater context registered with.
     */
    @Override
    public void onDestroy() {
        RetrofitCallHelper.cancelCalls(getDestinationCoordinatesCall, getAnswersCall, getCancellationRequestCall, getOptionalCoverageCall);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(estimateUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusUpdatedReceiver);
        super.onDestroy();
    }

    /**
     * Binds every view and wires the click listeners. populateData and the network callbacks rely
     * on all fields assigned here being non-null.
     */
    private void initViews(View v) {
        tvNewPropertyLabel = v.findViewById(R.id.fdo_new_property_label);
        // A tap reopens the new-property dialog at any time. showNewPropertyIfNeeded shows it by
        // itself only once per confirmation number.
        tvNewPropertyLabel.setOnClickListener(view -> showNewPropertyDialog());

        tvStatus = v.findViewById(R.id.fdo_status);
        tvStatusDescription = v.findViewById(R.id.fdo_status_description);
        tvAdditionalOrderPlacedInfo = v.findViewById(R.id.fdo_additional_order_placed_info);

        setupInspectionProtectionViews(v);

        tvHvacCoolingWarning = v.findViewById(R.id.fdo_hvac_warning);

        ivDispatchTypeIcon = v.findViewById(R.id.irh_header_icon);
        tvDispatchTypeInfo = v.findViewById(R.id.irh_header_info);
        tvOriginalDispatchAction = v.findViewById(R.id.irh_header_action);
        vgDispatchTypeBanner = v.findViewById(R.id.fdo_dispatch_type_banner);

        tvTitle = v.findViewById(R.id.fdo_title);
        tvTimeAndDate = v.findViewById(R.id.fdo_time_and_date);
        tvEditTime = v.findViewById(R.id.fdo_edit_time);
        tvType = v.findViewById(R.id.fdo_dispatch_type);
        tvPolicyStartDate = v.findViewById(R.id.fdo_policy_start_date);
        tvProblemDetailsLabel = v.findViewById(R.id.fdo_problem_details_label);
        tvProblemDetails = v.findViewById(R.id.fdo_problem_details);

        vgQuestionAnswerContainer = v.findViewById(R.id.fdo_question_answer_container);
        tvNoteFromSuperLabel = v.findViewById(R.id.fdo_note_from_super_label);
        tvNoteFromSuper = v.findViewById(R.id.fdo_note_from_super);
        tvNoteFromSubscriberLabel = v.findViewById(R.id.fdo_note_from_subscriber_label);
        tvNoteFromSubscriber = v.findViewById(R.id.fdo_note_from_subscriber);

        setupImagesViews(v);

        tvCustomerInfo = v.findViewById(R.id.fdo_customer_info);

        btnExpandMap = v.findViewById(R.id.fdo_expand_map);
        btnExpandMap.setOnClickListener(view -> expandMap());

        View btnCallCustomer = v.findViewById(R.id.fdo_call_customer);
        btnCallCustomer.setOnClickListener(view -> callCustomer());

        View btnGetDirections = v.findViewById(R.id.fdo_get_directions);
        btnGetDirections.setOnClickListener(view -> onGetDirectionsClicked());

        vgStatusButtonsContainer = v.findViewById(R.id.fdo_status_buttons_container);

        btnStatusButton = v.findViewById(R.id.fdo_status_button);
        btnStatusButton.setOnClickListener(view -> onStatusButtonClicked());

        btnCancelStatusButton = v.findViewById(R.id.fdo_cancel_status);
        btnCancelStatusButton.setOnClickListener(view -> onCancelStatusClicked());

        progressStatus = v.findViewById(R.id.fdo_status_progress);

        tvCompleteConditionMessage = v.findViewById(R.id.fdo_complete_condition_message);

        btnCompleteButton = v.findViewById(R.id.fdo_complete_button);
        btnCompleteButton.setOnClickListener(view -> onCompleteClicked());

        progressComplete = v.findViewById(R.id.fdo_complete_progress);

        btnRequestJobCancellation = v.findViewById(R.id.fdo_request_job_cancellation_button);
        btnRequestJobCancellation.setOnClickListener(view -> onRequestJobCancellationClicked());

        vgCancelJobRequestContainer = v.findViewById(R.id.fdo_cancel_request_container);
        // The withdraw button lives inside the pending-request container, so it is looked up
        // through that container.
        vgCancelJobRequestContainer.findViewById(R.id.fdo_cancel_cancel_request).setOnClickListener(view -> onCancelCancellationJobRequestClicked());

        tvPlanTypeBanner = v.findViewById(R.id.fdo_plan_type_banner);

        setupResolutionViews(v);
    }

    /**
     * Binds the inspection protection panel. "Read more" opens the full text in
     * InspectionProtectionActivity.
     */
    private void setupInspectionProtectionViews(View v) {
        vgInspectionProtection = v.findViewById(R.id.fdo_ip_container);
        vInspectionProtectionFlag = v.findViewById(R.id.fdo_ip_flag);

        tvInspectionProtectionTitle = v.findViewById(R.id.fdo_ip_title);
        tvInspectionProtectionNote = v.findViewById(R.id.fdo_ip_note);
        btnInspectionProtectionReadMore = v.findViewById(R.id.fdo_ip_read_more);
        btnInspectionProtectionReadMore.setOnClickListener(view -> openFullInspectionProtection());
    }

    /**
     * The resolution panel's details link switches to the estimate tab through openEstimateTab.
     */
    private void setupResolutionViews(View v) {
        vgResolutionContainer = v.findViewById(R.id.fdo_resolution_container);
        vgResolutionContainer.findViewById(R.id.fdo_resolution_view_details).setOnClickListener(view -> openEstimateTab());
        tvResolutionMessage = v.findViewById(R.id.fdo_resolution_message);
    }

    /**
     * The adapter's click listener receives the tapped item view, whose tag must hold that image's
     * Uri for onImageClicked.
     */
    private void setupImagesViews(View v) {
        vgImagesContainer = v.findViewById(R.id.fdo_images_container);
        rvImages = v.findViewById(R.id.fdo_images_recycler_view);
        imagesAdapter = new SubscriberImagesAdapter(view -> onImageClicked((Uri) view.getTag()));
        // Horizontal list, not reversed, so images run left to right in adapter order.
        rvImages.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvImages.setAdapter(imagesAdapter);
    }

    /**
     * Opens the gallery with the whole image list, starting at the tapped image. indexOf returns
     * the first match, so with duplicate Uris the gallery opens at the earliest copy.
     */
    private void onImageClicked(Uri uri) {
        GalleryActivity.openGallery(getContext(), (ArrayList<Uri>) imagesAdapter.getImages(), imagesAdapter.getImages().indexOf(uri));
    }

    /**
     * Pairs with disableComplete: the reason message is hidden exactly when the button is enabled.
     */
    private void enableComplete() {
        tvCompleteConditionMessage.setVisibility(View.GONE);
        btnCompleteButton.setEnabled(true);
    }

    /**
     * messageRes is a string resource that explains what still blocks completion.
     */
    private void disableComplete(int messageRes) {
        tvCompleteConditionMessage.setText(messageRes);
        tvCompleteConditionMessage.setVisibility(View.VISIBLE);
        btnCompleteButton.setEnabled(false);
    }

    /**
     * The map is a child fragment of this layout. getMapAsync calls onMapReady on this fragment
     * once the GoogleMap is ready.
     */
    private void initMap() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fdo_map_fragment);
        mapFragment.getMapAsync(this);
    }

    /**
     * Only the job cancellation result is handled here. Any other request code, or a cancelled
     * activity, falls through with no effect.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RC_JOB_CANCELLATION:
                if (resultCode == Activity.RESULT_OK) {
                    onCancellationRequestCreated(data);
                }
                break;
        }
    }

    /**
     * Switches the screen into the pending-request state right away, without reloading from the
     * server, and confirms the submission with a popup. The stored request is what
     * cancelCancellationRequest will send if the servicer withdraws it.
     */
    private void onCancellationRequestCreated(Intent data) {
        cancellationRequest = (CancellationRequest) data.getSerializableExtra("cancellation_request");
        vgCancelJobRequestContainer.setVisibility(View.VISIBLE);
        btnRequestJobCancellation.setVisibility(View.GONE);

        SuperPopupDialog dialog = new SuperPopupDialog(getContext());
        dialog.setIcon(R.drawable.ic_dialog_submit_estimate);
        dialog.setTitle(R.string.fdo_cancellation_request_dialog_title);
        dialog.setMessage(R.string.fdo_cancellation_request_dialog_message);
        dialog.setActionButton(R.string.ok_got_it, popup -> popup.dismiss());
        dialog.show();
    }

    /**
     * Runs when the base fragment reports a changed dispatch. Optional coverage is fetched only
     * when DispatchUtil says the HVAC cooling warning depends on it, and CoveredItemsTocCallback
     * then shows or hides the warning.
     */
    @Override
    protected void onDispatchUpdated() {
        if (DispatchUtil.shouldCallOptionalCoverage(getDispatch())) {
            getOptionalCoverageCall = ServiceBuilder.getSubscriptionWS().getOptionalCoveredItems(getDispatch().getSubscription().getId());
            getOptionalCoverageCall.enqueue(new CoveredItemsTocCallback());
        }
    }

    /**
     * Fills the static parts of the screen from the current dispatch. handleStatus runs first so
     * the status label and buttons match the dispatch before the rest is drawn.
     */
    @Override
    protected void populateData() {
        Dispatch dispatch = getDispatch();
        handleStatus();

        tvTitle.setText(dispatch.getProductWithMiddleDot());
        tvTimeAndDate.setText(dispatch.getDisplayTimes());
        tvEditTime.setOnClickListener(v -> editAppointmentTime());
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not editing is
        // allowed.
        tvEditTime.setVisibility(DispatchUtil.shouldShowEditAppointmentBtn(dispatch) ? View.VISIBLE : View.INVISIBLE);
        tvType.setText(dispatch.getDispatchType().resValue);
        // With no period start, the policy date view keeps whatever text it already had.
        if (dispatch.getSubscription().getPeriodStart() != null) {
            tvPolicyStartDate.setText(CalendarUtil.getFormattedDate(dispatch.getSubscription().getPeriodStart()));
        }

        // TextUtils.isEmpty is true for null and for "", so a missing value hides both the label
        // and the text, not only the text.
        if (!TextUtils.isEmpty(dispatch.getProblem())) {
            tvProblemDetails.setText(dispatch.getProblem());
            tvProblemDetailsLabel.setVisibility(View.VISIBLE);
            tvProblemDetails.setVisibility(View.VISIBLE);
        } else {
            tvProblemDetailsLabel.setVisibility(View.GONE);
            tvProblemDetails.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(dispatch.getDetails())) {
            tvNoteFromSuper.setText(dispatch.getDetails());
            tvNoteFromSuperLabel.setVisibility(View.VISIBLE);
            tvNoteFromSuper.setVisibility(View.VISIBLE);
        } else {
            tvNoteFromSuperLabel.setVisibility(View.GONE);
            tvNoteFromSuper.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(dispatch.getSubscriberNotes())) {
            tvNoteFromSubscriber.setText(dispatch.getSubscriberNotes());
            tvNoteFromSubscriberLabel.setVisibility(View.VISIBLE);
            tvNoteFromSubscriber.setVisibility(View.VISIBLE);
        } else {
            tvNoteFromSubscriberLabel.setVisibility(View.GONE);
            tvNoteFromSubscriber.setVisibility(View.GONE);
        }

        // The appointment contact takes priority. The dispatch's general contact is used only when
        // no appointment contact is set.
        if (dispatch.getAppointmentContact() != null) {
            tvCustomerInfo.setText(dispatch.getAppointmentContact().getName());
        } else {
            tvCustomerInfo.setText(dispatch.getContact().getName());
        }

        // The customer box ends up with two lines: the contact's name, then the full property
        // address.
        tvCustomerInfo.append("\n");
        tvCustomerInfo.append(dispatch.getProperty().getAddress().getFullAddress(true));

        populateInspectionProtection(dispatch);
        populatePotentialRecall(dispatch);
        populatePlanTypeBanner(dispatch.getPlanType());
    }

    /**
     * Opens the appointment picker with a JobRequest built from this dispatch, so the current
     * times start prefilled.
     */
    private void editAppointmentTime() {
        AcceptJobRequestActivity.startForResult(getActivity(), Codes.RC_SET_APPOINTMENT_REQUEST, new JobRequest(getDispatch()));
    }

    /**
     * Three cases: SUPER hides the banner; HOME_SERVE shows the home serve label on its own
     * background; any other value, null included, shows the platinum label and background. For
     * example, HOME_SERVE gives VISIBLE plus fdo_home_serve_label and bg_dispatch_home_serve.
     */
    private void populatePlanTypeBanner(PlanType planType) {
        tvPlanTypeBanner.setVisibility(planType == PlanType.SUPER ? View.GONE : View.VISIBLE);
        tvPlanTypeBanner.setText(planType == PlanType.HOME_SERVE ? R.string.fdo_home_serve_label : R.string.fdo_platinum_label);
        tvPlanTypeBanner.setBackgroundResource(planType == PlanType.HOME_SERVE ? R.drawable.bg_dispatch_home_serve : R.drawable.bg_dispatch_platinum);
    }

    /**
     * Shows the dispatch-type banner when DispatchUtil allows it. The text is either the plain
     * type label or a sentence naming the original confirmation number, and the original dispatch
     * can be opened only when DispatchUtil also allows that action.
     */
    private void populatePotentialRecall(Dispatch dispatch) {
        if (DispatchUtil.shouldShowDispatchTypeBanner(dispatch)) {
            if (DispatchUtil.shouldShowOriginalDispatchConfirmationNumber(dispatch)) {
                final String originalConfirmationNumber = DispatchUtil.getOriginalConfirmationNumber(dispatch);
                SpannableString span = new SpannableString(getString(R.string.ajro_header_info_placeholder,
                        getString(dispatch.getDispatchType().resValue),
                        originalConfirmationNumber));
                // The bold span runs from 0 to the type label's length, so it covers the label
                // when the placeholder text starts with it. A 6-character label, for example,
                // bolds characters 0 to 5.
                span.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(dispatch.getDispatchType().resValue).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvDispatchTypeInfo.setText(span);

                if (DispatchUtil.shouldShowOriginalDispatchAction(dispatch)) {
                    tvOriginalDispatchAction.setVisibility(View.VISIBLE);
                    // Each tap sends a new fetch of the original dispatch, and
                    // ShowOriginalDispatchCallback opens it in another DispatchOverviewActivity.
                    tvOriginalDispatchAction.setOnClickListener(v -> ServiceBuilder.getDispatchWS().getDispatch(originalConfirmationNumber).enqueue(new ShowOriginalDispatchCallback()));
                } else {
                    tvOriginalDispatchAction.setVisibility(View.GONE);
                }
            } else {
                tvDispatchTypeInfo.setText(getString(dispatch.getDispatchType().resValue));
            }

            // The icon comes from the dispatch type, whichever text variant was chosen above.
            ivDispatchTypeIcon.setImageResource(dispatch.getDispatchType().drawableValue);

            vgDispatchTypeBanner.setVisibility(View.VISIBLE);
        } else {
            vgDispatchTypeBanner.setVisibility(View.GONE);
        }
    }

    /**
     * The panel appears only when the certified taxonomy exists and is EXCLUDED or LIMITED. In
     * both cases EXCLUDED picks the excluded flag and title, and otherwise the limited ones are
     * used.
     */
    private void populateInspectionProtection(Dispatch dispatch) {
        CertifiedTaxonomy certifiedTaxonomy = dispatch.getCertifiedTaxonomy();
        if (certifiedTaxonomy != null && (certifiedTaxonomy.getCoverageStatus() == TaxonomyCoverageStatus.EXCLUDED || certifiedTaxonomy.getCoverageStatus() == TaxonomyCoverageStatus.LIMITED)) {
            vgInspectionProtection.setVisibility(View.VISIBLE);
            vInspectionProtectionFlag.setBackgroundResource(certifiedTaxonomy.getCoverageStatus() == TaxonomyCoverageStatus.EXCLUDED ? R.drawable.bg_ip_excluded_flag : R.drawable.bg_ip_limited_flag);
            tvInspectionProtectionTitle.setText(certifiedTaxonomy.getCoverageStatus() == TaxonomyCoverageStatus.EXCLUDED ? R.string.fdo_inspection_protection_excluded_title : R.string.fdo_inspection_protection_limited_title);
            tvInspectionProtectionNote.setText(certifiedTaxonomy.getNote());
            // Show "read more" only when the laid-out note is shorter than the full note
            tvInspectionProtectionNote.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                // The layout is null before the first layout pass. The listener is never removed,
                // so the check runs again on every later global layout and keeps the button in
                // step with the view's width.
                if (tvInspectionProtectionNote.getLayout() != null) {
                    // The comparison ignores case and compares against the untruncated note.
                    boolean textFitsInside = tvInspectionProtectionNote.getLayout().getText().toString().equalsIgnoreCase(certifiedTaxonomy.getNote());
                    btnInspectionProtectionReadMore.setVisibility(textFitsInside ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            vgInspectionProtection.setVisibility(View.GONE);
        }

    }

    /**
     * Clears the rows first, so a repeated response never duplicates questions. Each answer gets
     * one inflated question/answer row.
     */
    private void populateAnswers(AnswersResponse answersResponse) {
        vgQuestionAnswerContainer.removeAllViews();
        if (!Util.isListEmpty(answersResponse.getAnswers())) {
            for (TaxonomyAnswer answer : answersResponse.getAnswers()) {
                // attachToRoot is false so the container's layout params apply while the row is
                // added by the explicit addView below.
                ViewGroup vg = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.layout_question_answer, vgQuestionAnswerContainer, false);

                TextView tvQuestion = vg.findViewById(R.id.lqa_question);
                tvQuestion.setText(answer.getQuestionText());
                TextView tvAnswer = vg.findViewById(R.id.lqa_answer);
                tvAnswer.setText(answer.getAnswerText());
                vgQuestionAnswerContainer.addView(vg);
            }
        }

        // An empty or missing image list only hides the strip; the adapter keeps whatever images
        // it already held.
        if (!Util.isListEmpty(answersResponse.getImages())) {
            imagesAdapter.setImages(answersResponse.getImages());
            vgImagesContainer.setVisibility(View.VISIBLE);
        } else {
            vgImagesContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Two passes. The first switch uses the job's DispatchStatus to set the base state of the
     * buttons. The second switch uses the servicer status and runs afterwards, so its hides win.
     * For example, SERVICER_ON_THE_WAY with PAID first shows the arrived button, then hides the
     * whole row. Servicer statuses not listed keep the first pass's result, and the complete
     * button keeps its previous visibility in the first pass's default branch.
     */
    private void handleStatus() {
        populateStatusLabel();
        Dispatch dispatch = getDispatch();
        switch (dispatch.getStatus()) {
            // Finished jobs lose every action, including the map expand button.
            case COMPLETED:
            case CANCELED:
            case DECLINED:
                vgStatusButtonsContainer.setVisibility(View.GONE);
                btnCompleteButton.setVisibility(View.GONE);
                tvCompleteConditionMessage.setVisibility(View.GONE);
                btnExpandMap.setVisibility(View.GONE);
                btnRequestJobCancellation.setVisibility(View.GONE);
                break;
            // While the servicer is en route, the status button reads as arrived and the
            // cancel-en-route button shows.
            case SERVICER_ON_THE_WAY:
                setEnRouteUI();
                vgStatusButtonsContainer.setVisibility(View.VISIBLE);
                btnExpandMap.setVisibility(View.VISIBLE);
                break;
            default:
                setDefaultStatusUI();
                vgStatusButtonsContainer.setVisibility(View.VISIBLE);
                btnExpandMap.setVisibility(View.VISIBLE);
        }

        ServicerStatus status = dispatch.getServicerStatus();

        switch (status) {
            case WORK_COMPLETED:
            case PENDING_WITHDRAWAL:
            case PAYMENT_REVIEW:
            case PAYMENT_PENDING:
            case PAID:
                btnCompleteButton.setVisibility(View.GONE);
                btnRequestJobCancellation.setVisibility(View.GONE);
                vgStatusButtonsContainer.setVisibility(View.GONE);
                tvCompleteConditionMessage.setVisibility(View.GONE);
                btnExpandMap.setVisibility(View.GONE);
                break;
            // Completion can be confirmed now, so Complete is shown and enabled and the status row
            // is hidden.
            case AWAITING_COMPLETION_CONFIRMATION:
                btnCompleteButton.setVisibility(View.VISIBLE);
                vgStatusButtonsContainer.setVisibility(View.GONE);
                tvCompleteConditionMessage.setVisibility(View.GONE);
                btnExpandMap.setVisibility(View.GONE);
                enableComplete();
                break;
            // The message is hidden first, but disableComplete shows it again. The end state is a
            // visible, disabled Complete with the estimate condition message.
            case CANCELLATION_REVIEW:
                btnCompleteButton.setVisibility(View.VISIBLE);
                vgStatusButtonsContainer.setVisibility(View.GONE);
                tvCompleteConditionMessage.setVisibility(View.GONE);
                btnExpandMap.setVisibility(View.GONE);
                disableComplete(R.string.fdo_complete_estimate_condition_message);
                break;
            // Only the status row and map button are hidden; Complete keeps whatever state the
            // first switch left.
            case APPROVALS_REVIEW:
                vgStatusButtonsContainer.setVisibility(View.GONE);
                btnExpandMap.setVisibility(View.GONE);
                break;
            case PROCUREMENT_REVIEW:
                vgStatusButtonsContainer.setVisibility(View.GONE);
                btnExpandMap.setVisibility(View.GONE);
                btnCompleteButton.setVisibility(View.VISIBLE);
                disableComplete(R.string.fdo_complete_procurement_condition_message);
                break;
            // The last case needs no break. Complete is visible but blocked until the order is
            // confirmed.
            case ORDER_PLACED:
                vgStatusButtonsContainer.setVisibility(View.GONE);
                btnExpandMap.setVisibility(View.GONE);
                btnCompleteButton.setVisibility(View.VISIBLE);
                disableComplete(R.string.fdo_complete_confirm_condition_message);
        }
    }

    /**
     * Reacts to estimate changes made elsewhere for this dispatch. A broadcast with no
     * confirmation number fails the equals check and is ignored.
     */
    private BroadcastReceiver estimateUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String confirmationNumber = intent.getStringExtra("confirmation_number");
            if (!getDispatch().getConfirmationNumber().equals(confirmationNumber)) {
                return;
            }

            // A missing "estimate_accepted" extra counts as false, so such a broadcast disables
            // Complete with the estimate message.
            boolean approved = intent.getBooleanExtra("estimate_accepted", false);
            if (approved) {
                enableComplete();
            } else {
                disableComplete(R.string.fdo_complete_estimate_condition_message);
            }

            if (intent.hasExtra("estimate_decision")) {
                showEstimateDecision((EstimateDecision) intent.getSerializableExtra("estimate_decision"));
            }

            // Without an initial contract, the new-property label is hidden rather than left as it
            // was.
            if (intent.hasExtra("initial_contract")) {
                showNewPropertyIfNeeded((InitialContract) intent.getSerializableExtra("initial_contract"));
            } else {
                tvNewPropertyLabel.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Applies a job status changed elsewhere. Both a matching confirmation number and a non-null
     * status are required.
     */
    private BroadcastReceiver statusUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String confirmationNumber = intent.getStringExtra("confirmation_number");

            DispatchStatus status = (DispatchStatus) intent.getSerializableExtra("dispatch_status");

            if (getDispatch().getConfirmationNumber().equals(confirmationNumber) && status != null) {
                // Only the DispatchStatus is replaced; the servicer status stays as it was when
                // handleStatus reads it again.
                getDispatch().setStatus(status);
                handleStatus();
            }
        }
    };

    /**
     * Sets the status label from the servicer status. PROCUREMENT_REVIEW and ORDER_PLACED also
     * show the estimate decision and still get a label. CANCELLATION_REVIEW and
     * AWAITING_COMPLETION_CONFIRMATION hide both labels and show only the decision. Every other
     * status gets a label with a colour picked below.
     */
    private void populateStatusLabel() {
        ServicerStatus status = getDispatch().getServicerStatus();
        if (status == ServicerStatus.PROCUREMENT_REVIEW || status == ServicerStatus.ORDER_PLACED) {
            showEstimateDecision(getEstimate() != null ? getEstimate().getDispatchEstimateDecision() : null);
        }

        if (status == ServicerStatus.CANCELLATION_REVIEW || status == ServicerStatus.AWAITING_COMPLETION_CONFIRMATION) {
            tvStatus.setVisibility(View.GONE);
            tvStatusDescription.setVisibility(View.GONE);
            showEstimateDecision(getEstimate() != null ? getEstimate().getDispatchEstimateDecision() : null);
        } else {
            // A resource id of 0 means the status has no description, so the short label is used.
            // A positive id switches to the longer description view.
            boolean displayDescription = status.resDescription > 0;
            TextView tv;
            if (displayDescription) {
                tv = tvStatusDescription;
                tvStatus.setVisibility(View.GONE);
                tvStatusDescription.setVisibility(View.VISIBLE);
                tvStatusDescription.setText(status.resDescription);
            } else {
                tv = tvStatus;
                tvStatus.setVisibility(View.VISIBLE);
                tvStatusDescription.setVisibility(View.GONE);
                tvStatus.setText(status.resValue);
            }
            // Each colour has two drawables, one for the description view and one for the short
            // label. Statuses not listed keep the background the view already had.
            switch (status) {
                case ON_THE_WAY:
                    tv.setBackgroundResource(displayDescription ? R.drawable.bg_dispatch_status_description_dodger_blue
                            : R.drawable.bg_dispatch_status_dodger_blue);
                    break;
                case UPCOMING_APPOINTMENT:
                    tv.setBackgroundResource(displayDescription ? R.drawable.bg_dispatch_status_description_dodger_blue
                            : R.drawable.bg_dispatch_status_dodger_blue);
                    break;
                case WORK_COMPLETED:
                    tv.setBackgroundResource(displayDescription ? R.drawable.bg_dispatch_status_description_lynch
                            : R.drawable.bg_dispatch_status_lynch);
                    break;
                case PAYMENT_REVIEW:
                case APPROVALS_REVIEW:
                    tv.setBackgroundResource(displayDescription ? R.drawable.bg_dispatch_status_description_selective_yellow
                            : R.drawable.bg_dispatch_status_selective_yellow);
                    break;
                case PAYMENT_PENDING:
                    tv.setBackgroundResource(displayDescription ? R.drawable.bg_dispatch_status_description_selective_yellow
                            : R.drawable.bg_dispatch_status_selective_yellow);
                    break;
                case PAID:
                    tv.setBackgroundResource(displayDescription ? R.drawable.bg_dispatch_status_description_green
                            : R.drawable.bg_dispatch_status_green);
                    break;
                case CANCELED:
                    tv.setBackgroundResource(displayDescription ? R.drawable.bg_dispatch_status_description_red
                            : R.drawable.bg_dispatch_status_red);
                    break;
                case PENDING_WITHDRAWAL:
                    tv.setBackgroundResource(displayDescription ? R.drawable.bg_dispatch_status_description_green
                            : R.drawable.bg_dispatch_status_green);
                    break;
                case PROCUREMENT_REVIEW:
                    tv.setBackgroundResource(displayDescription ? R.drawable.bg_dispatch_status_description_selective_yellow
                            : R.drawable.bg_dispatch_status_selective_yellow);
                    break;
                case ORDER_PLACED:
                    tv.setBackgroundResource(displayDescription ? R.drawable.bg_dispatch_status_description_dodger_blue
                            : R.drawable.bg_dispatch_status_dodger_blue);
                    break;
                case ESTIMATE_NEEDED:
                case MORE_INFO_NEEDED:
                    tv.setBackgroundResource(displayDescription ? R.drawable.bg_dispatch_status_description_red
                            : R.drawable.bg_dispatch_status_red);
                    break;
                case AWAITING_COMPLETION_CONFIRMATION:
                    tv.setBackgroundResource(displayDescription ? R.drawable.bg_dispatch_status_description_green
                            : R.drawable.bg_dispatch_status_green);
                    break;
                case NOT_ASSIGNED:
                    tv.setBackgroundResource(displayDescription ? R.drawable.bg_dispatch_status_description_gray
                            : R.drawable.bg_dispatch_status_gray);
                    break;
            }

            // Called only for statuses that show a label, so the two review states handled above
            // never update the extra order line here.
            populateAdditionalOrderPlacedInfo();
        }
    }

    /**
     * The extra line appears only in PROCUREMENT_REVIEW while some purchase order item is
     * PENDING_SERVICER_CONFIRMATION; in every other case it is hidden.
     */
    public void populateAdditionalOrderPlacedInfo() {
        tvAdditionalOrderPlacedInfo.setVisibility(getDispatch().getServicerStatus() == ServicerStatus.PROCUREMENT_REVIEW && hasPurchaseOrderItemStatus(PurchaseOrderItemStatus.PENDING_SERVICER_CONFIRMATION) ? View.VISIBLE : View.GONE);
    }

    /**
     * After the base class stores the estimate, any decision it carries is shown at once. A
     * decision-less estimate leaves the resolution panel as it was.
     */
    @Override
    protected void setEstimate(Estimate estimate) {
        super.setEstimate(estimate);
        if (estimate.getDispatchEstimateDecision() != null) {
            showEstimateDecision(estimate.getDispatchEstimateDecision());
        }
    }

    /**
     * Only an approved decision fills the resolution panel. A null or unapproved decision leaves
     * the panel untouched, because nothing here ever hides it. The message is a string resource
     * parsed as HTML in legacy mode.
     */
    private void showEstimateDecision(EstimateDecision dispatchEstimateDecision) {

        if (dispatchEstimateDecision != null && dispatchEstimateDecision.isApproved()) {
            vgResolutionContainer.setVisibility(View.VISIBLE);
            tvResolutionMessage.setText(HtmlCompat.fromHtml(getString(dispatchEstimateDecision.getDecisionOption().resOverviewMessage), HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
    }

    /**
     * Gestures are turned off, so the small map is a static preview and the full map lives in the
     * tracking dialog. The camera starts on the default centre at zoom 4. centerMap places the pin
     * only if the coordinates have already arrived, and a location fetch follows.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(SuperConfig.DEFAULT_MAP_CENTER, 4));
        centerMap();
        getLastLocation();
    }


    /**
     * The lint warning is suppressed because no permission check happens here. The call is reached
     * from onMapReady and, after a grant, from onRequestPermissionsResult. The listener is tied to
     * the activity, so it is dropped when the activity stops.
     */
    @SuppressLint("MissingPermission")
    private void getLastLocation() {
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // A null location means no fix is cached; lastKnownLatLng then keeps its
                        // earlier value. The tracking dialog is refreshed only while it is on
                        // screen.
                        if (location != null) {
                            lastKnownLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                            if (trackingDialog != null && trackingDialog.isShowing()) {
                                trackingDialog.updateView(getDispatch(), propertyLatLng, lastKnownLatLng);
                            }
                        }
                    }
                });
    }

    /**
     * Needs both the map and the coordinates. It is called from onMapReady and from the
     * coordinates callback, so whichever happens last places the pin.
     */
    private void centerMap() {
        if (propertyLatLng != null && googleMap != null) {
            // The pin of an earlier call (onMapReady runs on every start) is taken off first.
            if (propertyMarker != null) propertyMarker.remove();
            propertyMarker = googleMap.addMarker(new MarkerOptions()
                    .position(propertyLatLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_property)));
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(propertyLatLng, DEFAULT_ZOOM));
        }
    }

    /**
     * The permission prompt is raised when either location permission is missing, but the tracking
     * dialog opens at once either way, possibly with a null device position. A later grant leads
     * to getLastLocation, which refreshes the dialog while it is showing.
     */
    private void expandMap() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, RC_LOCATION_PERMISSION);
        }

        trackingDialog.show(getDispatch(), propertyLatLng, lastKnownLatLng);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, which is fine location because it comes first in the
        // requested array.
        if (requestCode == RC_LOCATION_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getLastLocation();
        }
    }

    /**
     * The label shows when the contract began within the last 45 days and the dispatch is not
     * under inspection protection. The cutoff is now minus 45 days, time of day included. For
     * example, a start 10 days ago is after the cutoff and shows the label, while 60 days ago
     * hides it.
     */
    private void showNewPropertyIfNeeded(InitialContract initialContract) {
        CertifiedTaxonomy certifiedTaxonomy = getDispatch().getCertifiedTaxonomy();
        if (initialContract != null && initialContract.getPeriodStart() != null && (certifiedTaxonomy == null || !certifiedTaxonomy.isInspectionProtection())) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -45);
            if (initialContract.getPeriodStart().after(c)) {
                tvNewPropertyLabel.setVisibility(View.VISIBLE);

                // ProPrefs records that the dialog appeared for this confirmation number, so the
                // automatic popup happens at most once per dispatch.
                if (!ProPrefs.isNewPropertyStored(getDispatch().getConfirmationNumber())) {
                    showNewPropertyDialog();
                    ProPrefs.storeNewProperty(getDispatch().getConfirmationNumber());
                }
            } else {
                tvNewPropertyLabel.setVisibility(View.GONE);
            }
        } else {
            tvNewPropertyLabel.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog is built on first use and reused afterwards. Its action dials the line matching
     * the dispatch's plan type, then closes.
     */
    private void showNewPropertyDialog() {
        if (newPropertyDialog == null) {
            newPropertyDialog = new SuperPopupDialog(getContext());
            newPropertyDialog.setIcon(R.drawable.ic_dialog_new_property);
            newPropertyDialog.setTitle(R.string.fdo_new_property_dialog_title);
            newPropertyDialog.setMessage(R.string.fdo_new_property_dialog_message);
            newPropertyDialog.setActionButton(R.string.call_super, dialog -> {
                AndroidActions.dialSuper(getContext(), getDispatch().getPlanType());
                dialog.dismiss();
            });
        }

        newPropertyDialog.show();
    }

    /**
     * Dials the phone of the dispatch's default contact.
     */
    private void callCustomer() {
        AndroidActions.dialNumber(getActivity(), getDispatch().getDefaultContact().getPhone());
    }

    /**
     * Does nothing until the property coordinates have loaded.
     */
    private void onGetDirectionsClicked() {
        if (propertyLatLng == null) {
            return;
        }

        AndroidActions.openNavigationApp(getActivity(), propertyLatLng.latitude, propertyLatLng.longitude);
    }

    /**
     * One button serves both steps, and its label is set by setEnRouteUI or setDefaultStatusUI.
     * While the job is SERVICER_ON_THE_WAY a tap means arrived; otherwise it means on the way.
     */
    private void onStatusButtonClicked() {
        if (getDispatch().getStatus() == DispatchStatus.SERVICER_ON_THE_WAY) {
            onArrivedClicked();
        } else {
            onTheWayClicked();
        }
    }

    /**
     * En-route state: the button offers arrived, cancel-en-route is available, and the spinner is
     * hidden.
     */
    public void setEnRouteUI() {
        btnStatusButton.setText(R.string.i_v_arrived);
        btnStatusButton.setVisibility(View.VISIBLE);
        btnCancelStatusButton.setVisibility(View.VISIBLE);
        progressStatus.setVisibility(View.GONE);
    }

    /**
     * Default state: the button offers on the way and cancel-en-route is hidden.
     */
    public void setDefaultStatusUI() {
        btnStatusButton.setText(R.string.i_m_on_the_way);
        btnStatusButton.setVisibility(View.VISIBLE);
        btnCancelStatusButton.setVisibility(View.GONE);
        progressStatus.setVisibility(View.GONE);
    }

    /**
     * Request-in-flight state: both buttons are replaced by the spinner until a callback restores
     * one of the other states.
     */
    public void showStatusProgress() {
        btnStatusButton.setVisibility(View.GONE);
        btnCancelStatusButton.setVisibility(View.GONE);
        progressStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for confirmation before anything is sent; only the confirm action dismisses the popup
     * and calls setEnRoute.
     */
    @Override
    public void onTheWayClicked() {
        SuperPopupDialog dialog = new SuperPopupDialog(getContext());
        dialog.setIcon(R.drawable.ic_dialog_im_on_the_way);
        dialog.setTitle(R.string.fdo_en_route_popup_title);
        dialog.setMessage(R.string.fdo_en_route_popup_message);
        dialog.setActionButton(R.string.confirm, popup -> {
            popup.dismiss();
            setEnRoute();
        });
        dialog.show();
    }

    /**
     * The spinner shows first. A network failure falls back to the default state, because the job
     * was not marked en route.
     */
    private void setEnRoute() {
        showStatusProgress();

        EnRouteRequest request = new EnRouteRequest(false, 0);
        ServiceBuilder.getTrackingWS().setEnRoute(getDispatch().getConfirmationNumber(), request).enqueue(new Callback<Dispatch>() {
            @Override
            public void onResponse(Call<Dispatch> call, Response<Dispatch> response) {
                onEnRouteCallFinished(response);
            }

            @Override
            public void onFailure(Call<Dispatch> call, Throwable t) {
                ErrorResponseHelper.handleFailure(getActivity(), t);
                setDefaultStatusUI();
            }
        });
    }

    /**
     * handleError returning true means the response was an error, so the default state comes back.
     * On success, with a body and an attached activity, the tracking dialog and status row switch
     * to en route. Both statuses are copied from the server's dispatch and the label is refreshed
     * before tracking starts through the activity's tracker.
     */
    private void onEnRouteCallFinished(Response<Dispatch> response) {
        if (ErrorResponseHelper.handleError(getActivity(), response)) {
            setDefaultStatusUI();
            return;
        }

        Dispatch updatedDispatch = response.body();
        if (updatedDispatch != null && getActivity() != null) {
            trackingDialog.setEnRouteUI();
            setEnRouteUI();
            getDispatch().setStatus(updatedDispatch.getStatus());
            getDispatch().setServicerStatus(updatedDispatch.getServicerStatus());
            populateStatusLabel();
            ((DispatchOverviewActivity) getActivity()).getTechTrackerUtil().startTrackingForDispatch(getDispatch());
        }
    }

    /**
     * Confirm dialog for cancelling en route; only the positive button calls cancelEnRoute.
     */
    @Override
    public void onCancelStatusClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.cancel_en_route);
        builder.setMessage(R.string.are_you_sure);
        builder.setNegativeButton(R.string.close, (di, which) -> di.dismiss());
        builder.setPositiveButton(R.string.yes, (di, which) -> {
            di.dismiss();
            cancelEnRoute();
        });

        builder.show();
    }

    /**
     * Confirm dialog for withdrawing the pending cancellation request.
     */
    private void onCancelCancellationJobRequestClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.fdo_cancel_cancellation_request_dialog_title);
        builder.setMessage(R.string.fdo_cancel_cancellation_request_dialog_message);
        builder.setNegativeButton(R.string.close, (di, which) -> di.dismiss());
        builder.setPositiveButton(R.string.yes, (di, which) -> {
            di.dismiss();
            cancelCancellationRequest();
        });

        builder.show();
    }

    /**
     * Sends the stored cancellationRequest. This is reachable only from the pending container,
     * which is shown only after that field has been set.
     */
    private void cancelCancellationRequest() {
        ServiceBuilder.getCancellationRequestWS().cancelCancellationRequest(new CancellationRequestObject(cancellationRequest)).enqueue(new CancelCancellationRequestCallback());
    }

    /**
     * The result comes back through onActivityResult with RC_JOB_CANCELLATION.
     */
    private void onRequestJobCancellationClicked() {
        RequestJobCancellationActivity.start(this, RC_JOB_CANCELLATION, getDispatch());
    }

    /**
     * On failure the en-route state is restored, since tracking was not cancelled.
     */
    private void cancelEnRoute() {
        showStatusProgress();
        ServiceBuilder.getTrackingWS().cancelTracking(getDispatch().getConfirmationNumber()).enqueue(new Callback<Dispatch>() {
            @Override
            public void onResponse(Call<Dispatch> call, Response<Dispatch> response) {
                onCancelEnRouteCallFinished(response);
            }

            @Override
            public void onFailure(Call<Dispatch> call, Throwable t) {
                ErrorResponseHelper.handleFailure(getActivity(), t);
                setEnRouteUI();
            }
        });
    }

    /**
     * On success, TechTrackerService receives CANCEL_TRACKING with "update_super" false. The
     * intent goes through the application context so it is sent even if the fragment has been
     * detached. The screen changes only while an activity is attached.
     */
    private void onCancelEnRouteCallFinished(Response<Dispatch> response) {
        if (ErrorResponseHelper.handleError(getActivity(), response)) {
            setEnRouteUI();
            return;
        }

        Dispatch updatedDispatch = response.body();
        if (updatedDispatch != null) {
            Intent intent = new Intent("com.lorrenix.proapp.CANCEL_TRACKING", null, ProApp.getContext(), TechTrackerService.class);
            intent.putExtra("confirmation_number", updatedDispatch.getConfirmationNumber());
            intent.putExtra("update_super", false);
            ProApp.getContext().startService(intent);

            if (getActivity() != null) {
                trackingDialog.setDefaultUI();
                setDefaultStatusUI();
                getDispatch().setStatus(updatedDispatch.getStatus());
                getDispatch().setServicerStatus(updatedDispatch.getServicerStatus());
                populateStatusLabel();
            }
        }
    }

    @Override
    public void onArrivedClicked() {
        SuperPopupDialog dialog = new SuperPopupDialog(getContext());
        dialog.setIcon(R.drawable.ic_dialog_arrived_on_site);
        dialog.setTitle(R.string.fdo_arrived_popup_title);
        dialog.setMessage(R.string.fdo_arrived_popup_message);
        dialog.setActionButton(R.string.confirm, popup -> {
            popup.dismiss();
            setArrived();
        });
        dialog.show();
    }

    private void setArrived() {
        showStatusProgress();
        ServiceBuilder.getTrackingWS().setArrived(getDispatch().getConfirmationNumber()).enqueue(new Callback<Dispatch>() {
            @Override
            public void onResponse(Call<Dispatch> call, Response<Dispatch> response) {
                onArrivedCallFinished(response);
            }

            @Override
            public void onFailure(Call<Dispatch> call, Throwable t) {
                ErrorResponseHelper.handleFailure(getActivity(), t);
                setEnRouteUI();
            }
        });
    }

    /**
     * Mirrors onCancelEnRouteCallFinished but sends ARRIVED. An error response restores the
     * en-route state. After a successful arrival, the status row goes back to its default state
     * and the label is taken from the server's statuses.
     */
    private void onArrivedCallFinished(Response<Dispatch> response) {
        if (ErrorResponseHelper.handleError(getActivity(), response)) {
            setEnRouteUI();
            return;
        }

        Dispatch updatedDispatch = response.body();
        if (updatedDispatch != null) {
            Intent intent = new Intent("com.lorrenix.proapp.ARRIVED", null, ProApp.getContext(), TechTrackerService.class);
            intent.putExtra("confirmation_number", updatedDispatch.getConfirmationNumber());
            intent.putExtra("update_super", false);
            ProApp.getContext().startService(intent);

            if (getActivity() != null) {
                trackingDialog.setDefaultUI();
                setDefaultStatusUI();
                getDispatch().setStatus(updatedDispatch.getStatus());
                getDispatch().setServicerStatus(updatedDispatch.getServicerStatus());
                populateStatusLabel();
            }
        }
    }

    /**
     * Opens the full inspection protection text for this dispatch.
     */
    private void openFullInspectionProtection() {
        InspectionProtectionActivity.open(getContext(), getDispatch());
    }

    /**
     * A null body hides the pending container. An active request with no decision yet (approved is
     * null) shows the pending state. A decided request whose decisionSeen is explicitly false
     * shows the decision popup; a null decisionSeen shows nothing.
     */
    private void onCancelRequestLoaded(Response<CancellationRequest> response) {
        cancellationRequest = response.body();
        if (cancellationRequest == null) {
            vgCancelJobRequestContainer.setVisibility(View.GONE);
        } else {
            if (cancellationRequest.isActive() && cancellationRequest.getApproved() == null) {
                btnRequestJobCancellation.setVisibility(View.GONE);
                vgCancelJobRequestContainer.setVisibility(View.VISIBLE);
            }
            if (cancellationRequest.getApproved() != null && cancellationRequest.getDecisionSeen() != null && !cancellationRequest.getDecisionSeen()) {
                onCancellationRequestDecided();
            }
        }
    }

    /**
     * getApproved is unboxed here, which the caller guarantees is safe by calling only when it is
     * non-null. The request is marked as seen after the popup shows, so the same decision does not
     * pop up on the next load.
     */
    private void onCancellationRequestDecided() {
        SuperPopupDialog dialog = new SuperPopupDialog(getContext());
        dialog.setIcon(cancellationRequest.getApproved() ? R.drawable.ic_dialog_cancel_accepted : R.drawable.ic_dialog_cancel_rejected);
        dialog.setTitle(cancellationRequest.getApproved() ? R.string.fdo_cancel_request_approved_dialog_title : R.string.fdo_cancel_request_rejected_dialog_title);
        if (!cancellationRequest.getApproved()) {
            dialog.setMessage(getString(R.string.fdo_cancel_request_rejected_dialog_message, cancellationRequest.getDecisionDetails()));
        } else {
            dialog.setMessage(R.string.fdo_cancel_request_approved_dialog_message);
        }
        dialog.setActionButton(R.string.ok_got_it, popup -> popup.dismiss());
        dialog.show();
        ServiceBuilder.getCancellationRequestWS().markCancellationRequestSeen(new CancellationRequestObject(cancellationRequest)).enqueue(new MarkCancellationRequestSeenCallback());
    }

    /**
     * The response is only checked for errors; nothing on screen changes either way.
     */
    private class MarkCancellationRequestSeenCallback implements Callback<CancellationRequest> {
        @Override
        public void onResponse(Call<CancellationRequest> call, Response<CancellationRequest> response) {
            ErrorResponseHelper.handleError(getContext(), response, false);
        }

        @Override
        public void onFailure(Call<CancellationRequest> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getContext(), t);
        }
    }

    /**
     * Opens the original dispatch in a new overview screen; an error response stops before that.
     */
    private class ShowOriginalDispatchCallback implements Callback<Dispatch> {
        @Override
        public void onResponse(Call<Dispatch> call, Response<Dispatch> response) {
            if (ErrorResponseHelper.handleError(getActivity(), response, true)) {
                return;
            }
            DispatchOverviewActivity.start(getActivity(), response.body());
        }

        @Override
        public void onFailure(Call<Dispatch> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }

    /**
     * Stores the property coordinates and tries to place the pin. The body is read only after the
     * error check passes.
     */
    private class GetDestinationCoordinatesCallback implements Callback<LocationUpdate> {
        @Override
        public void onResponse(Call<LocationUpdate> call, Response<LocationUpdate> response) {
            if (ErrorResponseHelper.handleError(getActivity(), response)) {
                return;
            }

            propertyLatLng = response.body().getLatLng();

            centerMap();
        }

        @Override
        public void onFailure(Call<LocationUpdate> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getActivity(), t);

        }
    }

    /**
     * A successful load goes to onCancelRequestLoaded, which chooses between the pending state and
     * the decision popup.
     */
    private class GetCancellationRequestCallback implements Callback<CancellationRequest> {
        @Override
        public void onResponse(Call<CancellationRequest> call, Response<CancellationRequest> response) {
            if (ErrorResponseHelper.handleError(getContext(), response, false)) {
                return;
            }

            onCancelRequestLoaded(response);
        }

        @Override
        public void onFailure(Call<CancellationRequest> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getContext(), t);
        }
    }

    /**
     * After a successful withdrawal, the request button comes back in place of the pending
     * container.
     */
    private class CancelCancellationRequestCallback implements Callback<CancellationRequest> {
        @Override
        public void onResponse(Call<CancellationRequest> call, Response<CancellationRequest> response) {
            if (ErrorResponseHelper.handleError(getContext(), response, false)) {
                return;
            }

            vgCancelJobRequestContainer.setVisibility(View.GONE);
            btnRequestJobCancellation.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFailure(Call<CancellationRequest> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getContext(), t);
        }
    }

    /**
     * DispatchUtil builds the warning from the dispatch and the covered items; a null text hides
     * the warning.
     */
    private class CoveredItemsTocCallback implements Callback<List<CoveredItemTOC>> {
        @Override
        public void onResponse(Call<List<CoveredItemTOC>> call, Response<List<CoveredItemTOC>> response) {
            if (ErrorResponseHelper.handleError(getContext(), response, false)) {
                return;
            }

            String hvacCoolingWarningText = DispatchUtil.getHvacCoolingWarningText(getContext(), getDispatch(), response.body());
            tvHvacCoolingWarning.setText(hvacCoolingWarningText);
            tvHvacCoolingWarning.setVisibility(hvacCoolingWarningText == null ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onFailure(Call<List<CoveredItemTOC>> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getContext(), t);
        }
    }

    /**
     * The rows are cleared before the error check, so a failed response also leaves no stale rows.
     * A network failure is only logged and clears the rows too.
     */
    private class GetAnswersCallback implements Callback<AnswersResponse> {
        @Override
        public void onResponse(Call<AnswersResponse> call, Response<AnswersResponse> response) {
            vgQuestionAnswerContainer.removeAllViews();
            if (ErrorResponseHelper.handleError(getActivity(), response, false)) {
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
}
