/*
 * Lets the user build the list of repair items for an estimate, as the wizard step before the
 * media step. Items arrive three ways: loaded from the estimate wrapper, returned from
 * RepairItemActivity after an add or edit, or generated from a voice transcription by
 * VertexHelper. Each of these paths ends in the same add, replace or remove methods. The list
 * repairItems and the item rows in vgItemsContainer are kept in the same order, so a list index is
 * also a child index, and each row's tag holds a RepairItemHolder that draws one item. After every
 * change all rows are redrawn and the total is summed again, because whether any row shows a
 * multi-repair discount depends on the whole list.
 */
package com.lorrenix.proapp.fragments.estimate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.activities.RepairItemActivity;
import com.lorrenix.proapp.constants.Constants;
import com.lorrenix.proapp.dialogs.SmartVoiceDialog;
import com.lorrenix.proapp.dialogs.SuperPopupDialog;
import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.RepairItem;
import com.lorrenix.proapp.entities.RepairItemAi;
import com.lorrenix.proapp.entities.TaxonomyRepairItem;
import com.lorrenix.proapp.entities.requests.EstimateSpeechVertexData;
import com.lorrenix.proapp.helpers.FirebaseRemoteConfigHelper;
import com.lorrenix.proapp.helpers.SpeechToTextHelper;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.helpers.VertexHelper;
import com.lorrenix.proapp.utils.DispatchUtil;
import com.lorrenix.proapp.utils.GradientSpan;
import com.lorrenix.proapp.utils.StringUtil;
import com.lorrenix.proapp.utils.TooltipUtil;
import com.lorrenix.proapp.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class RepairItemsEstimateFragment extends EstimateFragment {

    /**
     * The two request codes tell add results from edit results in onActivityResult; both read the
     * item from the "repair_item" extra.
     */
    private static final int RC_ADD_NEW_REPAIR_ITEM = 1000;
    private static final int RC_EDIT_REPAIR_ITEM = 1001;

    /**
     * A total below this value makes Next show a low-estimate warning instead of moving on, and
     * the user can still proceed from that dialog.
     */
    private static final int MINIMAL_TOTAL_COST = 10000;

    //true if calculated from the repair items loaded with the estimate
    private boolean multipleItemPricingLocked = false;
    /**
     * Set once in initViews. It is true only if the device has a speech recognizer and remote
     * config enables speech AI; it shows the voice button and chooses the no-items text.
     */
    private boolean isSpeechEnabled = false;

    private ViewGroup vgItemsContainer;
    private TextView tvTotalCosts;
    private ViewGroup vgTotalCosts;
    private TextView tvNoItems;
    private TextView tvAddingWithAiLabel;

    /**
     * Set once in initViews from the estimate's charge. When true, the add buttons and every row's
     * edit and delete buttons are hidden.
     */
    private boolean disableEdit;

    /**
     * Sum of item totals, rebuilt by recalculateTotalPrice; onNextClicked and the low-cost dialog
     * read it.
     */
    private int totalCosts;

    /**
     * Kept in the same order as the item rows in vgItemsContainer; every index-based view lookup
     * below depends on that.
     */
    private List<RepairItem> repairItems = new ArrayList<>();

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_estimate_repair_items;
    }

    @Override
    protected void initViews(View view) {
        // Read before any listener is set, since it decides whether the add buttons get listeners
        // or are hidden.
        disableEdit = shouldDisableEdit();
        isSpeechEnabled = SpeechToTextHelper.Companion.isSpeechRecognizerAvailable(getContext())
                && FirebaseRemoteConfigHelper.INSTANCE.isSpeechAiEnabled();
        if (!disableEdit) {
            view.findViewById(R.id.feris_add_item).setOnClickListener(v -> openAddNewItem());
            view.findViewById(R.id.feris_add_voice_item).setOnClickListener(v -> openVoiceAddDialog());
            view.findViewById(R.id.feris_add_voice_item).setVisibility(isSpeechEnabled ? View.VISIBLE : View.GONE);
        } else {
            view.findViewById(R.id.feris_add_item).setVisibility(View.GONE);
            view.findViewById(R.id.feris_add_voice_item).setVisibility(View.GONE);
        }

        view.findViewById(R.id.feris_next_button).setOnClickListener(v -> onNextClicked());
        view.findViewById(R.id.feris_coverage_button).setOnClickListener(v -> openClientsPlanCoverage());

        tvNoItems = view.findViewById(R.id.feris_no_items_message);

        tvAddingWithAiLabel = view.findViewById(R.id.feris_items_adding_label);
        Util.applyFullGradient(tvAddingWithAiLabel, R.color.light_silver, R.color.nickel);

        // Needs isSpeechEnabled and tvNoItems, both assigned above, so this call cannot move
        // earlier.
        setupNoItems();

        vgItemsContainer = view.findViewById(R.id.feris_items_container);

        vgTotalCosts = view.findViewById(R.id.feris_total_cost);
        tvTotalCosts = vgTotalCosts.findViewById(R.id.feris_total_cost_value);
    }

    /**
     * With speech on, the part of the message that matches the smart-voice entry string is bolded
     * and drawn with a violet-to-blue gradient; otherwise the plain message is shown.
     */
    private void setupNoItems() {
        if (isSpeechEnabled) {
            String noItemsText = getString(R.string.feris_no_repair_items_with_smart_voice);
            String smartVoiceEntry = getString(R.string.feris_no_repair_items_smart_voice_entry);
            SpannableString noItemsSpannable = new SpannableString(noItemsText);
            int start = noItemsText.indexOf(smartVoiceEntry);
            int end = start + smartVoiceEntry.length();
            noItemsSpannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            noItemsSpannable.setSpan(new GradientSpan(tvNoItems.getContext(), R.color.african_violet, R.color.medium_sky_blue), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvNoItems.setText(noItemsSpannable);
        } else {
            tvNoItems.setText(R.string.feris_no_repair_items);
        }
    }

    /**
     * Editing is locked once the estimate's total charge records an out-of-pocket charge or used
     * account credits. A missing estimate or missing charge leaves editing on.
     */
    private boolean shouldDisableEdit() {
        Estimate estimate = getEstimateWrapper().getEstimate();
        return estimate != null && estimate.getTotalCharge() != null && (estimate.getTotalCharge().isOutOfPocketCharged() || estimate.getTotalCharge().isAccountCreditsUsed());
    }

    @Override
    protected void onCreateViewFinished() {
        super.onCreateViewFinished();
        // Runs only when the wrapper already has items; with an empty list the no-items message
        // stays as the layout shows it.
        if (!Util.isListEmpty(getEstimateWrapper().getRepairItems())) {
            repairItems = getEstimateWrapper().getRepairItems();
            totalCosts = 0;
            // Taken while repairItems holds only the loaded items. If two or more of them qualify
            // for multi-repair pricing, the flag stays true and keeps that pricing even after
            // items are deleted.
            multipleItemPricingLocked = isMultipleItemPricing();
            for (RepairItem item : getEstimateWrapper().getRepairItems()) {
                // All views are added first and refreshItems then redraws them, since each row's
                // discount display depends on the full list.
                addRepairItemView(item);
            }
            refreshItems();
            recalculateTotalPrice();
        }
    }

    private void openAddNewItem() {
        // The cast needs getTaxonomyRepairItems to return an ArrayList.
        ArrayList<TaxonomyRepairItem> repairsList = (ArrayList<TaxonomyRepairItem>) getTaxonomyRepairItems();
        // A new item gets multi-repair pricing when the list already uses it, or when exactly one
        // eligible item exists, since the new one would make two.
        RepairItemActivity.addRepairItem(this, RC_ADD_NEW_REPAIR_ITEM, repairsList, shouldUseMultipleItemPricing(null));
    }

    private void openVoiceAddDialog() {
        SmartVoiceDialog
                .Companion
                .newInstance(this::generateAiRepairItems)
                .show(getChildFragmentManager(), "SmartVoiceDialog");
    }

    /**
     * Shows the adding label, records the transcription on the wrapper, then asks VertexHelper for
     * items. The label is hidden again in handleAddingAiRepairItems or in onError.
     */
    private void generateAiRepairItems(String transcription) {
        tvAddingWithAiLabel.setVisibility(View.VISIBLE);
        getEstimateWrapper()
                .addSpeechTranscription(transcription);
        VertexHelper.generateRepairItems(transcription, getTaxonomyRepairItems(), new VertexHelper.RepairItemProcessingCallback() {

            @Override
            public void onResult(List<RepairItemAi> result) {
                // The result is handled on the main looper after a one-second delay, because it
                // touches views. It is dropped once the step has left the wizard.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (isAdded()) handleAddingAiRepairItems(transcription, result);
                }, 1000);
            }

            @Override
            public void onError() {
                // Errors are handled on the main looper without delay and are skipped if the
                // fragment is no longer added.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!isAdded()) return;
                    SuperToast.show(getContext(), R.string.error_estimate_ai_repair_items, R.style.ToastError);
                    tvAddingWithAiLabel.setVisibility(View.GONE);
                });
            }
        });
    }

    /**
     * Stores the transcription with the raw AI result on the wrapper, then turns each AI item into
     * a RepairItem. An AI item whose taxonomy id is missing, or is not found among the taxonomy
     * items, gets a custom taxonomy entry named after the AI item, so every result becomes a row.
     */
    private void handleAddingAiRepairItems(String transcription, List<RepairItemAi> result) {
        getEstimateWrapper()
                .addAiRepairItemData(new EstimateSpeechVertexData(transcription, result));
        for (RepairItemAi ai : result) {
            if (ai.getTaxonomyRepairItemId() != null) {
                TaxonomyRepairItem taxonomyRepairItem = DispatchUtil.getTaxonomyRepairItem(getTaxonomyRepairItems(), ai.getTaxonomyRepairItemId());
                if (taxonomyRepairItem != null) {
                    addNewItem(new RepairItem(ai, taxonomyRepairItem));
                } else {
                    addNewItem(new RepairItem(ai, new TaxonomyRepairItem(Constants.CUSTOM_TAXONOMY_REPAIR_ITEM, ai.getName(), true)));
                }
            } else {
                addNewItem(new RepairItem(ai, new TaxonomyRepairItem(Constants.CUSTOM_TAXONOMY_REPAIR_ITEM, ai.getName(), true)));
            }
        }
        tvAddingWithAiLabel.setVisibility(View.GONE);
    }

    /**
     * Appends to the list and to the container at the matching position, keeping indexes aligned.
     * It then redraws every row, because one more eligible item can switch all rows to discounted
     * pricing.
     */
    private void addNewItem(RepairItem item) {
        repairItems.add(item);
        addRepairItemView(item);
        refreshItems();
        recalculateTotalPrice();
    }

    private void addRepairItemView(RepairItem item) {
        // Inflated without attaching so it can be inserted at a chosen position.
        ViewGroup itemView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.item_repair_item, vgItemsContainer, false);
        itemView.setTag(new RepairItemHolder(item, itemView));
        // insert before the last child of the container
        vgItemsContainer.addView(itemView, vgItemsContainer.getChildCount() - 1);
        vgTotalCosts.setVisibility(View.VISIBLE);
        tvNoItems.setVisibility(View.GONE);
    }

    /**
     * An item that is not in the list is ignored. The list entry and the child view at the same
     * index are removed together.
     */
    private void removeItem(RepairItem item) {
        int index = repairItems.indexOf(item);
        if (index < 0) return;
        repairItems.remove(index);
        vgItemsContainer.removeViewAt(index);
        // This subtraction is overwritten by recalculateTotalPrice below, which sums the remaining
        // items from scratch.
        totalCosts -= item.getTotal();
        if (repairItems.isEmpty()) {
            vgTotalCosts.setVisibility(View.GONE);
            tvNoItems.setVisibility(View.VISIBLE);
        }
        refreshItems();
        recalculateTotalPrice();
    }

    /**
     * The edited item comes back through an Intent extra, so its position is found with indexOf,
     * which relies on RepairItem equality to match it to the stored entry. The row at that index
     * is then rebound to the new object.
     */
    private void replaceItem(RepairItem item) {
        int index = repairItems.indexOf(item);
        repairItems.remove(index);
        repairItems.add(index, item);
        ViewGroup itemView = (ViewGroup) vgItemsContainer.getChildAt(index);
        ((RepairItemHolder) itemView.getTag()).setItem(item);
        refreshItems();
        recalculateTotalPrice();
    }

    /**
     * Rebuilds the sum from scratch on every call. For example, items with totals 4500 and 6000
     * give 10500, which is not below MINIMAL_TOTAL_COST.
     */
    private void recalculateTotalPrice() {
        totalCosts = 0;
        for (RepairItem item : repairItems) {
            totalCosts += item.getTotal();
        }
        tvTotalCosts.setText(StringUtil.formatDollarValue(totalCosts));
    }

    /**
     * Rebinds every row, not just the changed one, because each row's discount eligibility depends
     * on how many eligible items the list holds.
     */
    private void refreshItems() {
        for (RepairItem item : repairItems) {
            refreshRepairItemData(item);
        }
    }

    /**
     * Decides the pricing mode passed to RepairItemActivity. With exactly one eligible item during
     * an edit, it returns true only when the edited item is not eligible: the lone eligible item
     * is then another row, and the edit could make a second one. Example: row A is eligible and
     * row B ignores multiple repair; editing B gives true, while editing A gives false.
     */
    private boolean shouldUseMultipleItemPricing(@Nullable RepairItem editingItem) {
        if (isMultipleItemPricing()) {
            return true;
        }
        if (getEligibleMultipleItemCount() == 1) {
            if (editingItem == null) {
                return true;
            }

            // Since the count is 1 and an ineligible edited item cannot be that one, another row
            // must exist, so this loop returns true whenever the edited item is ineligible.
            for (RepairItem item : repairItems) {
                if (item != editingItem) {
                    if (editingItem.getTaxonomyRepairItem() == null || editingItem.getTaxonomyRepairItem().isIgnoreMultipleRepair()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Multi-repair pricing applies with two or more eligible items, or when it was locked at load.
     */
    private boolean isMultipleItemPricing() {
        return getEligibleMultipleItemCount() >= 2 || multipleItemPricingLocked;
    }

    /**
     * An item counts unless its taxonomy item exists and opts out of multiple repair, so items
     * with no taxonomy item are counted.
     */
    private int getEligibleMultipleItemCount() {
        int count = 0;
        for (RepairItem item : repairItems) {
            if (item.getTaxonomyRepairItem() == null || !item.getTaxonomyRepairItem().isIgnoreMultipleRepair()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results fail the RESULT_OK check and change nothing.
        if (requestCode == RC_ADD_NEW_REPAIR_ITEM && resultCode == Activity.RESULT_OK) {
            RepairItem item = (RepairItem) data.getSerializableExtra("repair_item");
            addNewItem(item);
            SuperToast.show(getContext(), R.string.feris_repair_item_added, R.style.ToastSuccess);
        }
        if (requestCode == RC_EDIT_REPAIR_ITEM && resultCode == Activity.RESULT_OK) {
            RepairItem item = (RepairItem) data.getSerializableExtra("repair_item");
            replaceItem(item);
            SuperToast.show(getContext(), R.string.feris_repair_item_edited, R.style.ToastSuccess);
        }
    }

    /**
     * An empty list is blocked with an error toast. A total below MINIMAL_TOTAL_COST goes through
     * the warning dialog, whose proceed button also calls goToNextScreen.
     */
    private void onNextClicked() {
        if (Util.isListEmpty(repairItems)) {
            SuperToast.show(getContext(), R.string.feris_add_repair_item, R.style.ToastError);
            return;
        }
        if (totalCosts < MINIMAL_TOTAL_COST) {
            showLowCostWarning();
            return;
        }
        goToNextScreen();
    }

    private void showLowCostWarning() {
        SuperPopupDialog dialog = new SuperPopupDialog(getContext());
        dialog.setIcon(R.drawable.ic_estimate_warning);
        dialog.setTitle(getString(R.string.feris_low_estimate_title, StringUtil.formatDollarValue(totalCosts)));
        dialog.setMessage(R.string.feris_low_estimate_message);
        dialog.setActionButton(R.string.feris_low_estimate_proceed, d -> {
            goToNextScreen();
            d.dismiss();
        });
        dialog.setSecondaryButton(R.string.feris_low_estimate_go_back, d -> d.dismiss());
        dialog.show();
    }

    /**
     * The list is written back to the wrapper only here, so items are saved only when the user
     * moves forward from this step.
     */
    private void goToNextScreen() {
        getEstimateWrapper().setRepairItems(repairItems);
        openNextScreen(MediaEstimateFragment.class, null);
    }

    /**
     * A row shows the struck-through single price next to the multiple price only when all of
     * these hold: multi-repair pricing is on, its taxonomy item takes part, both agreed prices
     * exist, and the agreed price was not changed.
     */
    private boolean isDiscountEligible(RepairItem item) {
        return isMultipleItemPricing() &&
                item.getTaxonomyRepairItem() != null &&
                !item.getTaxonomyRepairItem().isIgnoreMultipleRepair() &&
                item.getTaxonomyRepairItem().getAgreedPricing() != null &&
                item.getTaxonomyRepairItem().getAgreedPricing().getSingleRepairPrice() != null &&
                item.getTaxonomyRepairItem().getAgreedPricing().getMultipleRepairPrice() != null &&
                !item.isAgreedPriceChanged();
    }

    /**
     * Finds the row by the item's list index, so it works only while list order and container
     * order match.
     */
    private void refreshRepairItemData(RepairItem item) {
        int index = repairItems.indexOf(item);
        ViewGroup itemView = (ViewGroup) vgItemsContainer.getChildAt(index);
        ((RepairItemHolder) itemView.getTag()).setItem(item);
    }

    /**
     * Binds one row. It is stored as the row view's tag, keeps the current item, and redraws the
     * collapsed price, the expanded details and the edit and delete actions.
     */
    private class RepairItemHolder {

        private final TextView tvCost;
        private final ImageView ivExpand;
        private final ViewGroup itemView;
        private final View vDetailsContainer;
        private RepairItem item;

        private RepairItemHolder(RepairItem item, ViewGroup itemView) {
            this.item = item;
            this.itemView = itemView;
            tvCost = itemView.findViewById(R.id.iri_cost);
            ivExpand = itemView.findViewById(R.id.iri_expand);
            vDetailsContainer = itemView.findViewById(R.id.iri_details_container);
            populateValues();
            itemView.findViewById(R.id.iri_expand_helper).setOnClickListener(v -> onExpandClicked());
            if (!disableEdit) {
                itemView.findViewById(R.id.iri_edit_button).setOnClickListener(v -> editItem());
                itemView.findViewById(R.id.iri_delete_button).setOnClickListener(v -> deleteItem());
            } else {
                itemView.findViewById(R.id.iri_edit_button).setVisibility(View.GONE);
                itemView.findViewById(R.id.iri_delete_button).setVisibility(View.GONE);
            }
        }

        private void populateValues() {
            ((TextView) itemView.findViewById(R.id.iri_name)).setText(item.toString());
            // The header price is shown only while the details are collapsed; when they are
            // expanded, the subtotal inside the details shows the price instead.
            if (vDetailsContainer.getVisibility() != View.VISIBLE) {
                tvCost.setText(StringUtil.formatDollarValue(item.getTotal()));
                // Clears any earlier info icon and its tooltip, so an item that is no longer
                // discounted loses them.
                tvCost.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tvCost.setOnClickListener(null);
                if (isDiscountEligible(item)) {
                    populateDiscountedSubtotal(tvCost);
                }
            }
            ((TextView) itemView.findViewById(R.id.iri_materials_value)).setText(StringUtil.formatDollarValue(item.getMaterials()));
            ((TextView) itemView.findViewById(R.id.iri_quantity_value)).setText(String.valueOf(item.getQuantity()));
            ((TextView) itemView.findViewById(R.id.iri_labor_value)).setText(StringUtil.formatDollarValue(item.getLabor()));
            ((TextView) itemView.findViewById(R.id.iri_taxes_value)).setText(StringUtil.formatDollarValue(item.getTaxes()));
            ((TextView) itemView.findViewById(R.id.iri_subtotal_value)).setText(StringUtil.formatDollarValue(item.getTotal()));
            ((TextView) itemView.findViewById(R.id.iri_subtotal_value)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            itemView.findViewById(R.id.iri_subtotal_value).setOnClickListener(null);
            if (isDiscountEligible(item)) {
                populateDiscountedSubtotal(itemView.findViewById(R.id.iri_subtotal_value));
            }
        }

        /**
         * Toggles the details. Collapsing restores the header price and its discount display;
         * expanding blanks the header price and drops its icon and click handler.
         */
        private void onExpandClicked() {
            if (vDetailsContainer.getVisibility() == View.VISIBLE) {
                vDetailsContainer.setVisibility(View.GONE);
                ivExpand.setImageResource(R.drawable.ic_expand);
                tvCost.setText(StringUtil.formatDollarValue(item.getTotal()));
                if (isDiscountEligible(item)) {
                    populateDiscountedSubtotal(tvCost);
                }
            } else {
                vDetailsContainer.setVisibility(View.VISIBLE);
                ivExpand.setImageResource(R.drawable.ic_collaps);
                tvCost.setText(null);
                tvCost.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tvCost.setOnClickListener(null);
            }
        }

        /**
         * Builds the text as the new price, a space, then the old single-repair price struck
         * through, with both summed for the item's quantity. It then adds a blue-tinted info icon
         * whose click shows a tooltip naming both prices. Callers must check isDiscountEligible
         * first, since every pricing object here is dereferenced without null checks.
         */
        private void populateDiscountedSubtotal(TextView tvSubtotal) {
            String newPrice = StringUtil.formatDollarValue(item.getTaxonomyRepairItem().getAgreedPricing().getMultipleRepairPrice().getSum(item.getQuantity()));
            String oldPrice = StringUtil.formatDollarValue(item.getTaxonomyRepairItem().getAgreedPricing().getSingleRepairPrice().getSum(item.getQuantity()));
            String text = newPrice.concat(" ").concat(oldPrice);

            SpannableStringBuilder pricesText = new SpannableStringBuilder(text);
            int oldPriceStart = pricesText.toString().indexOf(oldPrice);
            int oldPriceEnd = oldPriceStart + oldPrice.length();
            pricesText.setSpan(new StrikethroughSpan(), oldPriceStart, oldPriceEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvSubtotal.setText(pricesText);

            tvSubtotal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info, 0, 0, 0);
            Drawable startDrawable = DrawableCompat.wrap(tvSubtotal.getCompoundDrawables()[0]);
            DrawableCompat.setTint(startDrawable, getResources().getColor(R.color.super_blue, null));
            DrawableCompat.setTintMode(startDrawable, PorterDuff.Mode.SRC_IN);

            tvSubtotal.setOnClickListener(
                    v -> TooltipUtil.showDiscountedRepairPriceExplanation(
                            getContext(),
                            tvSubtotal,
                            getString(
                                    R.string.agreed_pricing_discount_placeholder,
                                    oldPrice,
                                    newPrice
                            )
                    )
            );
        }

        /**
         * Passes the current item and its pricing mode. The result returns under
         * RC_EDIT_REPAIR_ITEM and goes to replaceItem.
         */
        private void editItem() {
            ArrayList<TaxonomyRepairItem> repairsList = (ArrayList<TaxonomyRepairItem>) getTaxonomyRepairItems();
            RepairItemActivity.editRepairItem(RepairItemsEstimateFragment.this, RC_EDIT_REPAIR_ITEM, repairsList, item, shouldUseMultipleItemPricing(item));
        }

        /**
         * The confirmation cannot be cancelled by tapping outside it; only Delete removes the item
         * held by this row.
         */
        private void deleteItem() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(R.string.feris_delete_item_title);
            builder.setMessage(R.string.feris_delete_item_message);
            builder.setPositiveButton(R.string.delete, (dialog, which) -> removeItem(item));
            builder.setNegativeButton(R.string.close, (dialog, which) -> dialog.dismiss());
            builder.create().show();
        }

        /**
         * Called by replaceItem and refreshItems to rebind the row to an item and redraw it.
         */
        public void setItem(RepairItem item) {
            this.item = item;
            populateValues();
        }
    }
}
