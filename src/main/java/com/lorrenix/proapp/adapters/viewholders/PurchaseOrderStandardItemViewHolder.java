/*
 * Binds one purchase order item into an expandable list row and keeps every optional section's
 * visibility in step with that item's data. populate runs the superclass binding first and then a
 * fixed sequence of helpers: model name, core label, returnable notice, selection checkbox,
 * quantity, and the logistics sections (ETA, pickup or tracking, confirmation, shipping label).
 * Each helper sets visibility on both of its branches, so a recycled row never keeps a section
 * from an earlier item. The expand toggle and the checkbox report changes through the callback,
 * which must be set with setCallback before the user can tap either control.
 */
package com.lorrenix.proapp.adapters.viewholders;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorrenix.proapp.ProApp;
import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.PurchaseOrdersAdapter;
import com.lorrenix.proapp.entities.DeliveryMethod;
import com.lorrenix.proapp.entities.PurchaseOrderItem;
import com.lorrenix.proapp.entities.PurchaseOrderItemStatus;
import com.lorrenix.proapp.entities.PurchaseOrderItemType;
import com.lorrenix.proapp.entities.PurchaseOrderLogistic;
import com.lorrenix.proapp.entities.PurchaseOrderPayment;
import com.lorrenix.proapp.entities.ShippingLabel;
import com.lorrenix.proapp.entities.SubscriberEta;
import com.lorrenix.proapp.utils.CalendarUtil;
import com.lorrenix.proapp.utils.FileDownloader;
import com.lorrenix.proapp.utils.StringUtil;

import java.util.Calendar;

public class PurchaseOrderStandardItemViewHolder extends PurchaseOrderItemViewHolder {

    /**
     * Selection box; populateCheckedButton rewires it on every bind and enables it only for two
     * item statuses.
     */
    private final CheckBox checkedBtn;

    private final TextView tvQuantity;
    private final TextView tvDelivery;
    private final TextView tvETALabel;
    private final TextView tvETA;

    private final TextView tvSubscriberETA;

    private final TextView tvPickupNumber;
    private final TextView tvPickupDeadline;
    private final TextView tvPickupLocation;

    private final TextView tvTrackingNumberLabel;
    private final TextView tvTrackingNumber;

    private final TextView tvTrackingLinkLabel;
    private final TextView tvTrackingLink;

    private final TextView tvDeliveryAddressLabel;
    private final TextView tvDeliveryAddress;

    private final TextView tvDateObtained;
    private final TextView tvItemCondition;
    private final TextView tvDateConfirmed;

    private final TextView tvAdditionalNoteLabel;
    private final TextView tvAdditionalNote;

    private final TextView tvReturnableStatus;

    private final TextView tvShippingLabelDocument;
    private final ImageView ivShippingLabelDownload;

    private final ViewGroup vgDetailsContainer;
    private final ViewGroup vgCoreLabelContainer;
    private final ViewGroup vgEtaContainer;
    private final ViewGroup vgSubEtaContainer;
    private final ViewGroup vgPickupContainer;
    private final ViewGroup vgTrackingContainer;
    private final ViewGroup vgShippingContainer;
    private final ViewGroup vgConfirmationContainer;

    /**
     * Both listeners call this without a null check, so a tap before setCallback has run throws a
     * NullPointerException.
     */
    private PurchaseOrdersAdapter.PurchaseItemCallback callback;

    public PurchaseOrderStandardItemViewHolder(final View itemView) {
        super(itemView);

        checkedBtn = itemView.findViewById(R.id.ipot_checked_btn);

        tvQuantity = itemView.findViewById(R.id.ipot_quantity);
        tvDelivery = itemView.findViewById(R.id.ipot_delivery);
        tvETALabel = itemView.findViewById(R.id.ipot_item_eta_label);
        tvETA = itemView.findViewById(R.id.ipot_item_eta);

        tvSubscriberETA = itemView.findViewById(R.id.ipot_item_sub_eta);

        tvPickupNumber = itemView.findViewById(R.id.ipot_pickup_number);
        tvPickupDeadline = itemView.findViewById(R.id.ipot_pickup_deadline);
        tvPickupLocation = itemView.findViewById(R.id.ipot_pickup_location);

        tvTrackingNumberLabel = itemView.findViewById(R.id.ipot_tracking_number_label);
        tvTrackingNumber = itemView.findViewById(R.id.ipot_tracking_number);

        tvTrackingLinkLabel = itemView.findViewById(R.id.ipot_tracking_link_label);
        tvTrackingLink = itemView.findViewById(R.id.ipot_tracking_link);

        tvDeliveryAddressLabel = itemView.findViewById(R.id.ipot_delivery_address_label);
        tvDeliveryAddress = itemView.findViewById(R.id.ipot_delivery_address);

        tvDateObtained = itemView.findViewById(R.id.ipot_obtained_on);
        tvItemCondition = itemView.findViewById(R.id.ipot_item_condition);
        tvDateConfirmed = itemView.findViewById(R.id.ipot_confirmation_date);

        tvAdditionalNoteLabel = itemView.findViewById(R.id.ipot_additional_note_label);
        tvAdditionalNote = itemView.findViewById(R.id.ipot_additional_note);

        tvReturnableStatus = itemView.findViewById(R.id.ipot_status_non_returnable);

        tvShippingLabelDocument = itemView.findViewById(R.id.ipot_shipping_label_value);
        ivShippingLabelDownload = itemView.findViewById(R.id.ipot_shipping_label_download);

        vgDetailsContainer = itemView.findViewById(R.id.ipot_details_container);
        vgCoreLabelContainer = itemView.findViewById(R.id.ipot_core_container);
        vgEtaContainer = itemView.findViewById(R.id.ipot_eta_container);
        vgSubEtaContainer = itemView.findViewById(R.id.ipot_sub_eta_container);
        vgPickupContainer = itemView.findViewById(R.id.ipot_pickup_container);
        vgTrackingContainer = itemView.findViewById(R.id.ipot_tracking_container);
        vgShippingContainer = itemView.findViewById(R.id.ipot_shipping_container);
        vgConfirmationContainer = itemView.findViewById(R.id.ipot_confirmation_container);

        itemView.findViewById(R.id.ipot_expand)
                .setOnClickListener(v -> {
                    // The item is read from the row's tag at click time rather than captured here,
                    // because this holder is rebound to different items while the listener set in
                    // the constructor stays the same.
                    PurchaseOrderItem item = (PurchaseOrderItem) itemView.getTag();
                    boolean isExpanded = !item.isExpanded();
                    item.setExpanded(isExpanded);

                    // Only the flag on the entity changes here; the details container's visibility
                    // is set from that flag by populate, not by this listener.
                    callback.onItemExpansionChange(item, isExpanded);
                });
    }

    @Override
    public void populate(PurchaseOrderItem purchaseOrderItem) {
        // Runs first because this class writes into tvModelName, a field it inherits.
        super.populate(purchaseOrderItem);

        populateModelName(purchaseOrderItem);
        populateCoreLabel(purchaseOrderItem.hasCoreItem());
        populateReturnableStatus(purchaseOrderItem);
        populateCheckedButton(purchaseOrderItem);
        populatePayment(purchaseOrderItem.getPayment());
        populateLogistics(purchaseOrderItem.getLogistic());

        // The activated state and the details container both come from the item's expanded flag,
        // so a recycled row shows each item's own expansion.
        itemView.setActivated(purchaseOrderItem.isExpanded());
        vgDetailsContainer.setVisibility(purchaseOrderItem.isExpanded() ? View.VISIBLE : View.GONE);
    }

    private void populateModelName(PurchaseOrderItem item) {
        // Items without repair levels pass null here instead of dereferencing getRepairItemLevels.
        String repairDescription = item.getRepairItemLevels() == null ? null : item.getRepairItemLevels().getFullDescription();
        // Joins part number, name and repair description with " · " between them.
        String modelName = StringUtil.stringAppender(
                " · ",
                null,
                item.getPartNumber(),
                item.getName(),
                repairDescription);

        tvModelName.setText(modelName);
    }

    private void populateCoreLabel(boolean hasCoreItem) {
        vgCoreLabelContainer.setVisibility(hasCoreItem ? View.VISIBLE : View.GONE);
    }

    private void populateReturnableStatus(PurchaseOrderItem item) {
        // The notice shows only for PART or REPLACEMENT items that are not returnable and have no
        // return requested. For example, a PART with isReturnable false shows it, but the same
        // PART with status RETURN_REQUESTED hides it.
        boolean returnableEligibleStatus = item.getType() == PurchaseOrderItemType.PART
                || item.getType() == PurchaseOrderItemType.REPLACEMENT;

        tvReturnableStatus.setVisibility(returnableEligibleStatus
                && !item.isReturnable() && item.getStatus() != PurchaseOrderItemStatus.RETURN_REQUESTED
                ? View.VISIBLE
                : View.GONE);
    }

    /**
     * A null payment clears tvQuantity, so a reused view shows no earlier quantity.
     */
    private void populatePayment(PurchaseOrderPayment payment) {
        if (payment != null) {

            tvQuantity.setText(String.valueOf(payment.getQuantity()));

        } else {

            tvQuantity.setText(null);

        }
    }

    private void populateLogistics(PurchaseOrderLogistic logistic) {

        // logistic and its delivery method are dereferenced without checks, so neither may be
        // null.
        tvDelivery.setText(logistic.getDeliveryMethod().resValue);

        // UNKNOWN hides the subscriber ETA row; any other value shows its string resource.
        if (logistic.getSubscriberETA() == SubscriberEta.UNKNOWN) {

            vgSubEtaContainer.setVisibility(View.GONE);

        } else {

            tvSubscriberETA.setText(logistic.getSubscriberETA().resValue);
            vgSubEtaContainer.setVisibility(View.VISIBLE);

        }


        // The servicer ETA wins over the replacement ETA. Both share one label and value pair, so
        // the label is switched along with the date. If both are set, the row reads as the item
        // ETA with the servicer date.
        if (logistic.getServicerETA() != null) {

            tvETALabel.setText(R.string.ipot_label_item_eta);
            tvETA.setText(CalendarUtil.getFormattedDateWithDayOfTheWeek(logistic.getServicerETA()));
            vgEtaContainer.setVisibility(View.VISIBLE);

        } else if (logistic.getReplacementETA() != null) {

            tvETALabel.setText(R.string.ipot_label_replacement_eta);
            tvETA.setText(CalendarUtil.getFormattedDateWithDayOfTheWeek(logistic.getReplacementETA()));
            vgEtaContainer.setVisibility(View.VISIBLE);

        } else {

            vgEtaContainer.setVisibility(View.GONE);

        }

        // The three branches decide between pickup and tracking. Each branch leaves exactly one of
        // the two containers visible or hides both, so nothing from a previous binding stays on
        // screen.
        if (logistic.getDeliveryMethod() == DeliveryMethod.SERVICER_PICK_UP) {

            tvPickupNumber.setText(logistic.getPickupNumber());
            // When the method is pickup, the deadline goes to the formatter unchecked.
            tvPickupDeadline.setText(CalendarUtil.getFormattedDateWithDayOfTheWeek(logistic.getPickupDeadline()));
            tvPickupLocation.setText(logistic.getPickupLocation());

            vgPickupContainer.setVisibility(View.VISIBLE);
            vgTrackingContainer.setVisibility(View.GONE);

        } else if (logistic.getDeliveryMethod() == DeliveryMethod.SHIP_TO_SERVICER) {

            // Shows the tracking container and hides pickup inside the helper.
            populateTrackingContainer(logistic);

        } else {

            vgTrackingContainer.setVisibility(View.GONE);
            vgPickupContainer.setVisibility(View.GONE);

        }

        // The confirmation block is shown only once the servicer has confirmed. A missing obtained
        // date shows "/" as a placeholder, while the outcome and confirmation date are used
        // without null checks.
        if (logistic.isServicerConfirmed()) {

            Calendar obtainedAt = logistic.getObtainedAt();
            if (obtainedAt != null) {

                tvDateObtained.setText(CalendarUtil.getFormattedDateWithDayOfTheWeek(obtainedAt));

            } else {

                tvDateObtained.setText("/");

            }
            tvItemCondition.setText(logistic.getDeliveryOutcome().resValue);
            tvDateConfirmed.setText(CalendarUtil.getFormattedDateWithDayOfTheWeek(logistic.getConfirmedAt()));

            // TextUtils.isEmpty covers both null and "", and the label is hidden together with the
            // note.
            if (TextUtils.isEmpty(logistic.getDeliveryOutcomeAdditionalComment())) {

                tvAdditionalNoteLabel.setVisibility(View.GONE);
                tvAdditionalNote.setVisibility(View.GONE);

            } else {

                tvAdditionalNote.setText(logistic.getDeliveryOutcomeAdditionalComment());

                tvAdditionalNoteLabel.setVisibility(View.VISIBLE);
                tvAdditionalNote.setVisibility(View.VISIBLE);

            }

            vgConfirmationContainer.setVisibility(View.VISIBLE);

        } else {

            vgConfirmationContainer.setVisibility(View.GONE);

        }

        // The shipping label is checked independently of the delivery method, so it can appear
        // alongside pickup or tracking.
        if (logistic.getShippingLabel() != null) {

            populateShippingContainer(logistic.getShippingLabel());

        } else {

            vgShippingContainer.setVisibility(View.GONE);

        }
    }

    /**
     * Each of the three rows (number, link, address) shows its label and value only when its text
     * is non-empty. The container is shown and pickup hidden even when all three rows are empty.
     */
    private void populateTrackingContainer(PurchaseOrderLogistic logistic) {

        if (!TextUtils.isEmpty(logistic.getTrackingNumber())) {

            tvTrackingNumber.setText(logistic.getTrackingNumber());

            tvTrackingNumberLabel.setVisibility(View.VISIBLE);
            tvTrackingNumber.setVisibility(View.VISIBLE);

        } else {

            tvTrackingNumberLabel.setVisibility(View.GONE);
            tvTrackingNumber.setVisibility(View.GONE);

        }

        if (!TextUtils.isEmpty(logistic.getTrackingLink())) {

            Spannable spannable = new SpannableString(logistic.getTrackingLink());

            // Adds clickable spans only for text that Linkify recognises as a web URL.
            Linkify.addLinks(spannable, Linkify.WEB_URLS);

            // colour the link text
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(tvTrackingLink.getContext(), R.color.super_blue)),
                    0,
                    logistic.getTrackingLink().length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tvTrackingLink.setText(spannable);
            // Without this movement method the URL spans would not react to taps.
            tvTrackingLink.setMovementMethod(LinkMovementMethod.getInstance());

            tvTrackingLinkLabel.setVisibility(View.VISIBLE);
            tvTrackingLink.setVisibility(View.VISIBLE);

        } else {

            tvTrackingLinkLabel.setVisibility(View.GONE);
            tvTrackingLink.setVisibility(View.GONE);

        }

        if (!TextUtils.isEmpty(logistic.getDeliveryAddress())) {

            tvDeliveryAddress.setText(logistic.getDeliveryAddress());

            tvDeliveryAddressLabel.setVisibility(View.VISIBLE);
            tvDeliveryAddress.setVisibility(View.VISIBLE);

        } else {

            tvDeliveryAddressLabel.setVisibility(View.GONE);
            tvDeliveryAddress.setVisibility(View.GONE);

        }

        vgTrackingContainer.setVisibility(View.VISIBLE);
        vgPickupContainer.setVisibility(View.GONE);
    }

    private void populateShippingContainer(ShippingLabel shippingLabel) {
        vgShippingContainer.setVisibility(View.VISIBLE);

        tvShippingLabelDocument.setText(shippingLabel.filename);

        // The listener is replaced on every bind and captures this label, so a recycled row
        // downloads the current item's file, using the application context from ProApp.
        ivShippingLabelDownload.setOnClickListener(v ->
                FileDownloader.downloadFile(ProApp.getContext(),

                        shippingLabel.documentURL,
                        shippingLabel.filename));
    }

    private void populateCheckedButton(PurchaseOrderItem purchaseOrderItem) {
        // The old listener is removed before setChecked, so restoring the stored state during
        // binding does not mark the item or fire onItemSelectionChange.
        checkedBtn.setOnCheckedChangeListener(null);
        checkedBtn.setChecked(purchaseOrderItem.isSelected());

        // Marks the item held in the tag as selected, then reports the item passed to this bind.
        checkedBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ((PurchaseOrderItem) itemView.getTag()).setSelected(isChecked);

            callback.onItemSelectionChange(purchaseOrderItem, isChecked);
        });

        // Only items pending servicer confirmation or pending shipping for rebuild can be
        // selected. Other items get a disabled box dimmed to 0.2 alpha, though it still shows the
        // stored selection.
        boolean isSelectable = purchaseOrderItem.getStatus() == PurchaseOrderItemStatus.PENDING_SERVICER_CONFIRMATION
                || purchaseOrderItem.getStatus() == PurchaseOrderItemStatus.PENDING_SHIPPING_FOR_REBUILD;

        checkedBtn.setEnabled(isSelectable);
        checkedBtn.setAlpha(isSelectable ? 1f : 0.2f);
    }

    public void setCallback(PurchaseOrdersAdapter.PurchaseItemCallback callback) {
        this.callback = callback;
    }
}
