/*
 * Renders one dispatch card in the dispatch list. The constructor looks up every child view once.
 * populate then writes each field on every bind: the header label, status pill and banner, title,
 * date, contact, full address, confirmation number, the status-update reminder and the
 * purchase-order warning. Because a holder is recycled across dispatches, each helper sets
 * visibility, text or colour in every branch, or resets it first, so nothing from a previous
 * dispatch stays on screen. The dispatch itself is stored as the itemView tag.
 */
package com.lorrenix.proapp.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.ServicerStatus;
import com.lorrenix.proapp.utils.Util;

/**
 * Used to show dispatch details on dispatch list view.
 */
public class DispatchViewHolder extends CustomViewHolder<Dispatch> {
    private TextView tvHeaderLabel;
    private TextView tvStatusBanner;
    private TextView tvStatus;
    private TextView tvTitle;
    private TextView tvDate;
    private TextView tvContact;
    private TextView tvLocation;
    private TextView tvConfirmationNumber;
    private TextView tvRequiredUpdate;
    private TextView tvPurchaseOrderWarning;

    public DispatchViewHolder(@NonNull View itemView) {
        super(itemView);

        tvHeaderLabel = itemView.findViewById(R.id.id_header_label);
        tvStatusBanner = itemView.findViewById(R.id.id_status_banner);
        tvStatus = itemView.findViewById(R.id.id_status);
        tvTitle = itemView.findViewById(R.id.id_title);
        tvDate = itemView.findViewById(R.id.id_date);
        tvContact = itemView.findViewById(R.id.id_contact);
        tvLocation = itemView.findViewById(R.id.id_location);
        Util.alignDrawable(tvLocation, R.dimen.id_label_height);
        tvConfirmationNumber = itemView.findViewById(R.id.id_confirmation_number);
        tvRequiredUpdate = itemView.findViewById(R.id.id_requires_status_update);
        tvPurchaseOrderWarning = itemView.findViewById(R.id.id_po_warning);
    }

    @Override
    public void populate(@NonNull Dispatch dispatch) {
        // Stores the dispatch on the row so code holding the clicked view can read it back.
        itemView.setTag(dispatch);
        populateHeader(dispatch);
        populateStatus(dispatch);
        tvTitle.setText(dispatch.getProductWithMiddleDot());
        populateDate(dispatch);
        tvContact.setText(dispatch.getContactName());
        tvLocation.setText(dispatch.getProperty().getAddress().getFullAddress());
        tvConfirmationNumber.setText(dispatch.getConfirmationNumber());
        // The update reminder shows only when the dispatch has an active reminder and its status
        // is neither PROCUREMENT_REVIEW nor ORDER_PLACED; in every other case it is GONE.
        if (!dispatch.isHasActiveReminder() || dispatch.getServicerStatus() == ServicerStatus.PROCUREMENT_REVIEW
                || dispatch.getServicerStatus() == ServicerStatus.ORDER_PLACED) {
            tvRequiredUpdate.setVisibility(View.GONE);
        } else {
            tvRequiredUpdate.setVisibility(View.VISIBLE);
        }

        populatePurchaseOrderWarning(dispatch);
    }

    private void populateHeader(Dispatch dispatch) {
        // Hidden first so a recycled row doesn't keep the previous dispatch's header; it is shown
        // again only when hasHeaderFlag is true.
        tvHeaderLabel.setVisibility(View.GONE);
        if (dispatch.hasHeaderFlag()) {
            if (dispatch.getServicerStatus() == ServicerStatus.NEEDS_APPOINTMENT) {
                tvHeaderLabel.setText(R.string.needs_appointment);
            } else {
                tvHeaderLabel.setText(R.string.in_progress);
            }
            tvHeaderLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pill and the banner get the same status text. The switch picks the pill colour by status
     * group: blue for scheduled or ordered, yellow for review and payment states, green for done
     * or paid, red for states needing action, and lynch and gray for their single states.
     */
    private void populateStatus(Dispatch dispatch) {
        ServicerStatus status = dispatch.getServicerStatus();
        tvStatus.setText(status.resValue);
        tvStatusBanner.setText(status.resValue);
        switch (status) {
            case UPCOMING_APPOINTMENT:
            case ON_THE_WAY:
            case ORDER_PLACED:
                tvStatus.setBackgroundResource(R.drawable.bg_dispatch_card_status_dodger_blue);
                break;
            case APPROVALS_REVIEW:
            case PAYMENT_REVIEW:
            case PAYMENT_PENDING:
            case PROCUREMENT_REVIEW:
                tvStatus.setBackgroundResource(R.drawable.bg_dispatch_card_status_selective_yellow);
                break;
            case AWAITING_COMPLETION_CONFIRMATION:
            case PENDING_WITHDRAWAL:
            case PAID:
                tvStatus.setBackgroundResource(R.drawable.bg_dispatch_card_status_green);
                break;
            case NEEDS_APPOINTMENT:
            case ESTIMATE_NEEDED:
            case MORE_INFO_NEEDED:
            case CANCELED:
            case CANCELLATION_REVIEW:
                tvStatus.setBackgroundResource(R.drawable.bg_dispatch_card_status_red);
                break;
            case WORK_COMPLETED:
                tvStatus.setBackgroundResource(R.drawable.bg_dispatch_card_status_lynch);
                break;
            case NOT_ASSIGNED:
                tvStatus.setBackgroundResource(R.drawable.bg_dispatch_card_status_gray);
                break;
        }
        // UNKNOWN and NEEDS_APPOINTMENT hide the pill with INVISIBLE, so it keeps its space. For
        // NEEDS_APPOINTMENT the banner is shown in its place; for every other status the banner is
        // GONE.
        tvStatus.setVisibility(status != ServicerStatus.UNKNOWN && status != ServicerStatus.NEEDS_APPOINTMENT ? View.VISIBLE : View.INVISIBLE);
        tvStatusBanner.setVisibility(status == ServicerStatus.NEEDS_APPOINTMENT ? View.VISIBLE : View.GONE);
    }

    /**
     * Both branches set the text colour, so a red placeholder from a recycled row can't stay on a
     * row that has an appointment time.
     */
    private void populateDate(Dispatch dispatch) {
        if (dispatch.getServicerStatus() == ServicerStatus.NEEDS_APPOINTMENT) {
            tvDate.setText(R.string.no_appointment_yet);
            tvDate.setTextColor(ContextCompat.getColor(tvDate.getContext(), R.color.red));
        } else {
            tvDate.setText(dispatch.getDisplayTimes());
            tvDate.setTextColor(ContextCompat.getColor(tvDate.getContext(), R.color.outer_space));
        }
    }

    /**
     * The order of checks decides the text. When both flags are true, the confirmation text is
     * replaced by the return text and then by the combined text; when only one flag is true, its
     * own text remains.
     */
    private void populatePurchaseOrderWarning(Dispatch dispatch) {
        if (dispatch.isPendingPurchaseOrdersForConfirmation()) {
            tvPurchaseOrderWarning.setText(R.string.dispatch_purchase_order_warning_confirmation);
        }
        if (dispatch.isPendingPurchaseOrdersForReturn()) {
            tvPurchaseOrderWarning.setText(R.string.dispatch_purchase_order_warning_return);
        }
        if (dispatch.isPendingPurchaseOrdersForConfirmation() && dispatch.isPendingPurchaseOrdersForReturn()) {
            tvPurchaseOrderWarning.setText(R.string.dispatch_purchase_order_warning_both);
        }
        // Visibility comes from hasPurchaseOrderPending, not from the two flags used to pick the
        // text.
        tvPurchaseOrderWarning.setVisibility(dispatch.hasPurchaseOrderPending() ? View.VISIBLE : View.GONE);
    }
}
