/*
 * Collects a delivery date, a delivery outcome and an optional note for a set of purchase order
 * items, then sends them in one confirm request for the estimate. The constructor builds the
 * window and calls init, which binds the views, lists each selected item and fills the outcome
 * spinner. The confirm button is enabled only once both a day up to today and a real outcome are
 * picked. The request locks the dialog through showProgress until the callback either unlocks it
 * on error or notifies the listener and dismisses.
 */
package com.lorrenix.proapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.SpinnerAdapter;
import com.lorrenix.proapp.entities.DeliveryOutcome;
import com.lorrenix.proapp.entities.DeliveryOutcomeOption;
import com.lorrenix.proapp.entities.PurchaseOrderItem;
import com.lorrenix.proapp.entities.requests.ConfirmPurchaseOrderRequest;
import com.lorrenix.proapp.helpers.SimpleOnItemSelectedListener;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.utils.CalendarUtil;
import com.lorrenix.proapp.utils.DispatchUtil;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PurchaseOrderConfirmationDialog extends Dialog implements CalendarView.OnDateChangeListener {
    private ImageView ivClose;
    private TextView btnAction;
    /**
     * Items shown in the list and sent by id; the list must not be empty, as the request reads its
     * first element.
     */
    private List<PurchaseOrderItem> selectedItems;
    private TextView tvSelectDate;
    private CalendarView cvCalendar;
    private CircularProgressBar vProgress;
    private ViewGroup vgItemsContainer;
    private EditText tvNote;
    private Spinner spinnerDecision;
    private ViewGroup calendarContainer;
    private SpinnerAdapter<DeliveryOutcomeOption> adapter;
    /**
     * Placeholder at spinner position 0 with id -1; it is compared by reference to tell that
     * nothing was chosen.
     */
    private DeliveryOutcomeOption selectOption;
    private TextView tvMultiplePickup;
    private int estimateId;
    /**
     * Null until a day is picked in the calendar; updateConfirmButton relies on that.
     */
    private Calendar date;
    private PurchaseOrderConfirmationListener callback;

    public PurchaseOrderConfirmationDialog(Context context,
                                           List<PurchaseOrderItem> selectedItems, int estimateId) {
        super(context, R.style.DialogTheme);
        // Window setup comes before setContentView, which requestWindowFeature needs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.dialog_purchase_order_confirmation);
        setCancelable(true);
        this.selectedItems = selectedItems;
        this.estimateId = estimateId;
        // init runs after the fields are assigned, because populateFields iterates selectedItems.
        init();
    }


    private void init() {
        ivClose = findViewById(R.id.dpoc_close);

        tvMultiplePickup = findViewById(R.id.dpoc_multiple_pickup_info);

        tvSelectDate = findViewById(R.id.dpoc_select_date);
        tvSelectDate.setText(R.string.select_date);
        cvCalendar = findViewById(R.id.dpoc_calendar);
        calendarContainer = findViewById(R.id.dpoc_calendar_card);
        vgItemsContainer = findViewById(R.id.dpoc_item_container);
        spinnerDecision = findViewById(R.id.dpoc_spinner_decision);
        tvNote = findViewById(R.id.dpoc_note);
        btnAction = findViewById(R.id.dpoc_action_button);
        vProgress = findViewById(R.id.dpoc_progress);

        ivClose.setOnClickListener(view -> dismiss());
        btnAction.setOnClickListener(view -> confirmPurchaseOrderItems());
        // The calendar card is only revealed here; picking a day hides it again in
        // onSelectedDayChange.
        tvSelectDate.setOnClickListener(view -> calendarContainer.setVisibility(View.VISIBLE));

        populateFields();
        populateAdapter();
    }

    private void populateFields() {
        // Caps selection at the current moment, so no future delivery date can be chosen.
        cvCalendar.setMaxDate(Calendar.getInstance().getTimeInMillis());
        cvCalendar.setOnDateChangeListener(this);

        tvMultiplePickup.setVisibility(View.VISIBLE);
        // Each item gets its own inflated row, and the type view's background and text both follow
        // item.getType().
        for (final PurchaseOrderItem item : selectedItems) {
            View view = LayoutInflater
                    .from(vgItemsContainer.getContext())
                    .inflate(R.layout.item_purchase_order_item, vgItemsContainer, false);
            view.findViewById(R.id.ipoi_type)
                    .setBackground(ContextCompat.getDrawable(view.getContext(),
                            DispatchUtil.getDrawableResForPurchaseOrderType(item.getType())));
            ((TextView) view.findViewById(R.id.ipoi_type)).setText(item.getType().resValue);
            ((TextView) view.findViewById(R.id.ipoi_label)).setText(item.getItemDescription());
            vgItemsContainer.addView(view);
        }
    }

    private void populateAdapter() {
        adapter = new SpinnerAdapter<>(getContext());
        selectOption = new DeliveryOutcomeOption(-1, getContext().getString(R.string.select));
        adapter.add(selectOption);

        // Every outcome except UNKNOWN follows the placeholder, so with N enum values the spinner
        // holds N entries.
        for (DeliveryOutcome deliveryOutcome : DeliveryOutcome.values()) {
            if (deliveryOutcome != DeliveryOutcome.UNKNOWN) {
                adapter.add(new DeliveryOutcomeOption(deliveryOutcome, getContext()));
            }
        }
        spinnerDecision.setAdapter(adapter);
        spinnerDecision.setOnItemSelectedListener((SimpleOnItemSelectedListener) (parent, view, position, id) -> updateConfirmButton());
    }

    private void updateConfirmButton() {
        // Both conditions are checked because this runs from spinner selection and from day
        // selection, and either may come first.
        btnAction.setEnabled(spinnerDecision.getSelectedItem() != selectOption && date != null);
    }

    private void confirmPurchaseOrderItems() {
        // The date and the selected option are read without checks; the button is enabled only
        // when date is non-null and the placeholder is not selected.
        String deliveryDate = CalendarUtil.getServerDateFormatWithZone(date);
        String deliveryOutcome = ((DeliveryOutcomeOption) spinnerDecision.getSelectedItem()).deliveryOutcome.rawValue;
        String notes = tvNote.getText().toString();
        // Collects item ids in list order, e.g. items with ids 4 and 9 give [4, 9].
        final int[] ids = new int[selectedItems.size()];
        for (int i = 0; i < selectedItems.size(); i++) {
            ids[i] = selectedItems.get(i).getId();
        }

        showProgress(R.string.confirming);
        // Only the first item's purchase order id is sent, alongside the ids of all selected
        // items.
        ServiceBuilder.getEstimateWS().confirmPurchaseOrderItem(estimateId,
                selectedItems.get(0).getPurchaseOrderId(),
                new ConfirmPurchaseOrderRequest(deliveryDate, deliveryOutcome,
                        notes, ids)).enqueue(new ConfirmPurchaseOrderItemsCallback());

    }


    private class ConfirmPurchaseOrderItemsCallback implements Callback<List<PurchaseOrderItem>> {

        @Override
        public void onResponse(Call<List<PurchaseOrderItem>> call,
                               Response<List<PurchaseOrderItem>> response) {
            // When handleError returns true, the dialog stays open and leaves its progress state,
            // so the user can try again or close it.
            if (ErrorResponseHelper.handleError(getContext(), response, true)) {
                hideProgress();
                return;
            }

            // Uses callback without a null check, so setConfirmationCallback has to be called
            // before a confirm can succeed.
            callback.onPurchaseOrderItemsConfirmed();
            dismiss();
        }

        @Override
        public void onFailure(Call<List<PurchaseOrderItem>> call, Throwable t) {
            // A network failure unlocks the dialog and keeps the chosen values, so the user can
            // retry.
            ErrorResponseHelper.handleFailure(getContext(), t);
            hideProgress();
        }
    }


    /**
     * setClickable(false) rather than setEnabled blocks taps while keeping the button's look; the
     * dialog also cannot be cancelled until hideProgress.
     */
    public void showProgress(@StringRes int progressMessage) {
        // Disable button, show progress bar, and change text.
        btnAction.setClickable(false);
        btnAction.setText(progressMessage);
        vProgress.setVisibility(View.VISIBLE);

        // Disable cancel
        ivClose.setVisibility(View.INVISIBLE);
        ivClose.setClickable(false);
        setCancelable(false);
    }

    /**
     * Undoes showProgress after a failed request.
     */
    private void hideProgress() {
        // Sets the label to R.string.confirm rather than restoring whatever text was shown before.
        btnAction.setClickable(true);
        btnAction.setText(R.string.confirm);
        vProgress.setVisibility(View.GONE);

        ivClose.setVisibility(View.VISIBLE);
        ivClose.setClickable(true);
        setCancelable(true);
    }

    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
        // CalendarView months are zero-based like Calendar.MONTH, so March 5 arrives as month 2
        // and is set as is. The time is fixed to 12:00:00.000 instead of the current time.
        date = Calendar.getInstance(Locale.US);
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DATE, dayOfMonth);
        date.set(Calendar.HOUR_OF_DAY, 12);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        // Picking a day also closes the calendar card and rechecks the button.
        tvSelectDate.setText(CalendarUtil.getFormattedDateWithDayOfTheWeek(date));
        calendarContainer.setVisibility(View.GONE);
        updateConfirmButton();
    }

    public void setConfirmationCallback(PurchaseOrderConfirmationListener callback) {
        this.callback = callback;
    }

    public interface PurchaseOrderConfirmationListener {
        void onPurchaseOrderItemsConfirmed();
    }
}
