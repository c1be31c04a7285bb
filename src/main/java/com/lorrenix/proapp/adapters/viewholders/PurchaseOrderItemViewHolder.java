/*
 * Renders one purchase-order item row with a status pill and a type pill. populate stores the item
 * as the row tag, then fills the status text and picks its background colour, then sets the type
 * text and background. tvModelName is looked up here but filled only by subclasses such as the
 * core-item holder. The fields and helpers are protected so those subclasses can reuse or override
 * each step.
 */
package com.lorrenix.proapp.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.PurchaseOrderItem;
import com.lorrenix.proapp.entities.PurchaseOrderItemType;
import com.lorrenix.proapp.utils.CalendarUtil;
import com.lorrenix.proapp.utils.DispatchUtil;

import java.util.Calendar;

/**
 * Used to show a purchase order item, on purchase order list
 */
public class PurchaseOrderItemViewHolder extends CustomViewHolder<PurchaseOrderItem> {

    protected TextView tvModelName;
    protected TextView tvStatus;
    protected TextView tvType;

    public PurchaseOrderItemViewHolder(@NonNull View itemView) {
        super(itemView);
        tvModelName = itemView.findViewById(R.id.ipot_model_name);
        tvStatus = itemView.findViewById(R.id.ipot_status);
        tvType = itemView.findViewById(R.id.ipot_type);
    }

    @Override
    public void populate(@NonNull PurchaseOrderItem purchaseOrderItem) {
        itemView.setTag(purchaseOrderItem);

        populateStatus(purchaseOrderItem);
        populateType(purchaseOrderItem.getType());
    }

    /**
     * The status text is set first from resValue. For RETURN_REQUESTED and RETURN_EXPIRED it is
     * set again, because their resource takes the formatted return deadline as an argument, or "/"
     * when the deadline is null. Both of these cases read getLogistic(), so it must be non-null
     * for them. Any status not listed falls to the yellow default.
     */
    protected void populateStatus(PurchaseOrderItem purchaseOrderItem) {
        tvStatus.setText(purchaseOrderItem.getStatus().resValue);
        switch (purchaseOrderItem.getStatus()) {
            case SERVICER_CONFIRMED:
            case RETURNED:
            case VENDOR_INSTALLATION:
                tvStatus.setBackgroundResource(R.drawable.bg_dispatch_status_green);
                break;
            case ORDERED:
                tvStatus.setBackgroundResource(R.drawable.bg_dispatch_status_dodger_blue);
                break;
            case RETURN_REQUESTED: {
                tvStatus.setBackgroundResource(R.drawable.bg_dispatch_status_red);
                Calendar returnDeadline = purchaseOrderItem.getLogistic().getReturnDeadline();
                String returnDate = returnDeadline != null ? CalendarUtil.getFormattedDateWithDayOfTheWeek(returnDeadline) : "/";
                tvStatus.setText(tvStatus.getContext().getString(purchaseOrderItem.getStatus().resValue, returnDate));
                break;
            }
            case RETURN_EXPIRED: {
                tvStatus.setBackgroundResource(R.drawable.bg_dispatch_status_gray);
                Calendar returnDeadline = purchaseOrderItem.getLogistic().getReturnDeadline();
                String returnDate = returnDeadline != null ? CalendarUtil.getFormattedDateWithDayOfTheWeek(returnDeadline) : "/";
                tvStatus.setText(tvStatus.getContext().getString(purchaseOrderItem.getStatus().resValue, returnDate));
                break;
            }
            case REVIEW:
                tvStatus.setBackgroundResource(R.drawable.bg_status_shuttle);
                break;
            case PENDING_SHIPPING_FOR_REBUILD:
                tvStatus.setBackgroundResource(R.drawable.bg_status_medium_slate_blue);
                break;
            default:
                tvStatus.setBackgroundResource(R.drawable.bg_dispatch_status_selective_yellow);
                break;
        }
    }

    /**
     * Sets the type label, then takes the background drawable from
     * DispatchUtil.getDrawableResForPurchaseOrderType for that type.
     */
    protected void populateType(PurchaseOrderItemType purchaseOrderType) {
        tvType.setText(purchaseOrderType.resValue);
        tvType.setBackground(ContextCompat.getDrawable(tvType.getContext(), DispatchUtil.getDrawableResForPurchaseOrderType(purchaseOrderType)));
    }

}
