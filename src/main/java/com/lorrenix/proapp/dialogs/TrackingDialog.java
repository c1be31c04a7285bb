/*
 * Shows one dispatch in a full-screen dialog: a map with a property pin, a technician pin and a
 * driving route, plus a bottom sheet with the address, ETA, distance and status buttons.
 * updateView may run before or after the map arrives asynchronously in onMapReady, so every map
 * step checks for a null googleMap. The ETA, distance and route come from a directions request
 * that updateView queues each time both positions are known. The MapView lifecycle is forwarded
 * from the dialog: onCreate, onResume on show, onPause on dismiss and onStop. Collapsing the
 * sheet, by dragging or with the close-map button, dismisses the dialog, and so does either status
 * button after it reports to the callback.
 */
package com.lorrenix.proapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.PolyUtil;
import com.lorrenix.proapp.R;
import com.lorrenix.proapp.constants.SuperConfig;
import com.lorrenix.proapp.entities.DirectionsDistance;
import com.lorrenix.proapp.entities.DirectionsDuration;
import com.lorrenix.proapp.entities.DirectionsLeg;
import com.lorrenix.proapp.entities.DirectionsRoute;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.requests.DirectionsRequest;
import com.lorrenix.proapp.entities.responses.DirectionsResultResponse;
import com.lorrenix.proapp.helpers.AndroidActions;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.utils.Util;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * DEFAULT_ZOOM is the zoom level used when centring on the property. It is a Google Maps zoom
 * level, where larger numbers are closer.
 */
public class TrackingDialog extends Dialog implements OnMapReadyCallback {
    private static final float DEFAULT_ZOOM = 14;

    public interface TrackingDialogCallback {
        void onTheWayClicked();
        void onArrivedClicked();
        void onCancelStatusClicked();
    }
    private MapView mapView;
    private GoogleMap googleMap;
    private BottomSheetBehavior sheetBehavior;
    private TextView tvAddress, tvDistance, tvETA;
    private ViewGroup vgStatusButtonsContainer;
    private TextView tvStatusButton;
    private View vCancelStatus;

    private TrackingDialogCallback callback;

    /**
     * Set by setEnRouteUI or setDefaultUI. It picks which callback the single status button calls.
     * A terminal status hides the buttons but leaves the last value.
     */
    private boolean isEnRoute;
    private Dispatch dispatch;
    private LatLng propertyLatLng;
    private Marker technicianMarker;
    private Marker propertyMarker;
    private Polyline roadPolyline;

    public TrackingDialog(Context context, TrackingDialogCallback dialogCallback) {
        super(context, R.style.DialogTheme);
        this.callback = dialogCallback;
        init();
    }

    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.dialog_tracking);

        setupViews();

        setOnShowListener(this::onShowEvent);
        setOnDismissListener(this::onDismissEvent);
    }

    private void setupViews() {
        // The lambda reads sheetBehavior only when clicked, by which time the next statement has
        // assigned it. Collapsing the sheet triggers the dismiss in BottomSheetCallbackImpl.
        findViewById(R.id.dt_close_map).setOnClickListener(view ->
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED));

        sheetBehavior = BottomSheetBehavior.from(findViewById(R.id.dt_bottom_sheet));
        sheetBehavior.setBottomSheetCallback(new BottomSheetCallbackImpl());

        tvAddress = findViewById(R.id.dt_address);
        tvDistance = findViewById(R.id.dt_distance);
        tvETA = findViewById(R.id.dt_eta);
        findViewById(R.id.dt_call_customer).setOnClickListener(view -> callCustomer());
        findViewById(R.id.dt_get_directions).setOnClickListener(view -> onGetDirectionsClicked());

        vgStatusButtonsContainer = findViewById(R.id.dt_status_buttons_container);
        tvStatusButton = findViewById(R.id.dt_status_button);
        tvStatusButton.setOnClickListener(view -> onStatusButtonClicked());
        vCancelStatus = findViewById(R.id.dt_cancel_status);
        vCancelStatus.setOnClickListener(view -> onCancelStatusButtonClicked());

        setupMapView();
    }

    private void setupMapView() {
        mapView = findViewById(R.id.dt_map_view);
        // Initialising Maps before the map loads lets BitmapDescriptorFactory build the pin icons
        // in updateView and onMapReady.
        MapsInitializer.initialize(getContext());
        mapView.getMapAsync(this::onMapReady);
    }

    /**
     * A Dialog runs onCreate when it is first shown, so the MapView is created before the show
     * listener calls onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView.onCreate(savedInstanceState);
    }

    /**
     * Each show re-expands the sheet, which a collapse had closed along with the dialog on the
     * previous use.
     */
    private void onShowEvent(DialogInterface dialogInterface) {
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        mapView.onResume();
    }

    private void onDismissEvent(DialogInterface dialogInterface) {
        mapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    public void show(Dispatch dispatch, LatLng propertyLatLng, LatLng technicianLatLng) {
        updateView(dispatch, propertyLatLng, technicianLatLng);
        show();
    }

    /**
     * May be called again while the dialog is showing. Terminal statuses hide the status buttons,
     * SERVICER_ON_THE_WAY offers "arrived" and cancel, and any other status offers "on the way". A
     * null technicianLatLng skips the directions request and the marker, and a null propertyLatLng
     * the directions request, leaving the earlier ETA and distance text. A property position
     * that changes once the map is ready moves the property pin and the camera.
     */
    public void updateView(Dispatch dispatch, LatLng propertyLatLng, LatLng technicianLatLng) {
        // Objects.equals treats two nulls as equal, so null to null does not redraw. The field is
        // stored before onMapReady runs because onMapReady reads it to place the pin.
        boolean isNewProperty = !Objects.equals(this.propertyLatLng, propertyLatLng);
        this.dispatch = dispatch;
        this.propertyLatLng = propertyLatLng;
        if (isNewProperty && googleMap != null) {
            onMapReady(googleMap);
        }

        // dispatch must be non-null, since its status is read here without a check.
        switch (dispatch.getStatus()) {
            case COMPLETED:
            case CANCELED:
            case DECLINED:
                vgStatusButtonsContainer.setVisibility(View.GONE);
                break;
            case SERVICER_ON_THE_WAY:
                setEnRouteUI();
                vgStatusButtonsContainer.setVisibility(View.VISIBLE);
                break;
            default:
                setDefaultUI();
                vgStatusButtonsContainer.setVisibility(View.VISIBLE);
                break;
        }

        tvAddress.setText(dispatch.getProperty().getAddress().getFullAddress());

        if (technicianLatLng != null) {
            if (propertyLatLng != null) {
                ServiceBuilder.getDirectionsService().getDirections(new DirectionsRequest(technicianLatLng, propertyLatLng)).enqueue(new GetDirectionsCallback());
            }

            // The technician pin is only drawn if the map is already ready. onMapReady does not
            // add it, so it appears on the next updateView call.
            if (googleMap != null) {
                if (technicianMarker != null) {
                    technicianMarker.remove();
                }
                technicianMarker = googleMap.addMarker(new MarkerOptions().position(technicianLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_track)));
            }
        }
    }

    public void setEnRouteUI() {
        this.isEnRoute = true;
        tvStatusButton.setText(R.string.i_v_arrived);
        tvStatusButton.setVisibility(View.VISIBLE);
        vCancelStatus.setVisibility(View.VISIBLE);
    }

    public void setDefaultUI() {
        this.isEnRoute = false;
        tvStatusButton.setText(R.string.i_m_on_the_way);
        tvStatusButton.setVisibility(View.VISIBLE);
        vCancelStatus.setVisibility(View.GONE);
    }

    /**
     * dispatch must have been set through show or updateView before this button is pressed.
     */
    private void callCustomer() {
        AndroidActions.dialNumber(getContext(), dispatch.getDefaultContact().getPhone());
    }

    private void onGetDirectionsClicked() {
        if (propertyLatLng == null)
            return;
        AndroidActions.openNavigationApp(getContext(), propertyLatLng.latitude, propertyLatLng.longitude);
    }

    /**
     * Whichever callback runs, the dialog closes right after, so the caller decides the new status
     * and may show the dialog again with updateView.
     */
    private void onStatusButtonClicked() {
        if (isEnRoute) {
            callback.onArrivedClicked();
        } else {
            callback.onTheWayClicked();
        }
        dismiss();
    }

    private void onCancelStatusButtonClicked() {
        callback.onCancelStatusClicked();
        dismiss();
    }

    /**
     * Also called from updateView when the property changes. The camera first jumps to the default
     * centre at zoom 4, then animates to the property at DEFAULT_ZOOM if a property position is
     * known.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(SuperConfig.DEFAULT_MAP_CENTER, 4));
        centerMap();
        // Replaces the pin of an earlier property, when updateView calls this again.
        if (propertyMarker != null) {
            propertyMarker.remove();
        }
        // With no property position, the old pin has already been removed, so the map shows no
        // property pin.
        if (propertyLatLng == null) return;
        propertyMarker = googleMap.addMarker(new MarkerOptions().position(propertyLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_property)));
    }

    private void centerMap() {
        if (propertyLatLng == null || googleMap == null) return;
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(propertyLatLng, DEFAULT_ZOOM));
    }

    /**
     * onSlide is left empty because only the collapsed state matters here.
     */
    private class BottomSheetCallbackImpl extends BottomSheetBehavior.BottomSheetCallback {
        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Only STATE_COLLAPSED is handled. Expanded, dragging and settling states leave the
            // dialog open.
            switch (newState) {
                case BottomSheetBehavior.STATE_COLLAPSED:
                    dismiss();
                    break;
            }
        }
    }

    /**
     * Each response overwrites the ETA, the distance and the drawn route. Any response that
     * returns early leaves the previous values on screen.
     */
    private class GetDirectionsCallback implements Callback<DirectionsResultResponse> {
        @Override
        public void onResponse(Call<DirectionsResultResponse> call, Response<DirectionsResultResponse> response) {
            // When the helper reports the response as handled, nothing on screen changes.
            if (ErrorResponseHelper.handleError(getContext(), response, false)) {
                return;
            }
            DirectionsResultResponse directionsResultResponse = response.body();
            if (directionsResultResponse == null) return;
            // Only the first route and its first leg are used. A non-OK status, no routes, or a
            // first route with no legs skips the update, which avoids index errors on the get(0)
            // calls below.
            if (!directionsResultResponse.isOK() || directionsResultResponse.getRoutes().size() == 0 || directionsResultResponse.getRoutes().get(0).getLegs().size() == 0)
                return;

            DirectionsDuration duration = directionsResultResponse.getRoutes().get(0).getLegs().get(0).getDuration();
            tvETA.setText(duration.getText());
            DirectionsDistance distance = directionsResultResponse.getRoutes().get(0).getLegs().get(0).getDistance();
            tvDistance.setText(distance.getText());

            drawPath(directionsResultResponse.getRoutes().get(0).getOverviewPolyline().getPoints());
        }

        private void drawPath(String encodedPath) {
            // The directions response may arrive before the map is ready
            if (googleMap == null) return;
            // The overview polyline arrives as a Google encoded polyline string, and
            // PolyUtil.decode turns it into the list of LatLng points.
            PolylineOptions polyline = new PolylineOptions().addAll(PolyUtil.decode(encodedPath));
            // Only the latest route is kept on the map.
            if (roadPolyline != null) {
                roadPolyline.remove();
            }
            roadPolyline = googleMap.addPolyline(polyline);
            roadPolyline.setColor(ContextCompat.getColor(getContext(), R.color.dodger_blue));
            // 4 is in dp, converted to pixels so the line keeps the same visual width across
            // screen densities.
            roadPolyline.setWidth(Util.dpToPx(4));
            roadPolyline.setStartCap(new RoundCap());
            roadPolyline.setEndCap(new RoundCap());
            roadPolyline.setJointType(JointType.ROUND);
        }

        @Override
        public void onFailure(Call<DirectionsResultResponse> call, Throwable t) {
            Timber.e(t);
        }
    }
}
