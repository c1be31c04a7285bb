/*
 * Lists purchase order items with two row layouts, chosen in getItemViewType by isCore: core items
 * bind to PurchaseOrderCoreItemViewHolder, others to PurchaseOrderStandardItemViewHolder. Only
 * standard rows get a PurchaseItemCallback, which keeps selectedItems in step with their selection
 * and notifies the fragment's listener, or redraws a row when it expands or collapses. The
 * getSelected methods read that shared selection, two of them filtered by item status.
 */
package com.lorrenix.proapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.viewholders.PurchaseOrderCoreItemViewHolder;
import com.lorrenix.proapp.adapters.viewholders.PurchaseOrderStandardItemViewHolder;
import com.lorrenix.proapp.entities.PurchaseOrderItem;
import com.lorrenix.proapp.entities.PurchaseOrderItemStatus;
import com.lorrenix.proapp.fragments.dispatchoverview.PurchaseOrderFragment;

import java.util.ArrayList;
import java.util.List;

public class PurchaseOrdersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Type codes returned by getItemViewType and read back in onCreateViewHolder.
     */
    private final int CORE_ITEM_TYPE = 1;
    private final int NON_CORE_ITEM_TYPE = 2;

    private List<PurchaseOrderItem> items;

    private PurchaseOrderFragment.PurchaseOrderSelectionListener callback;

    /**
     * Changed only by the standard rows' callback; it holds items, so removal matches by equals.
     */
    private List<PurchaseOrderItem> selectedItems = new ArrayList<>();

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any other type, including the -1 returned for an empty list, gets the standard layout.
        if (viewType == CORE_ITEM_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_purchase_order_core_item, parent, false);
            return new PurchaseOrderCoreItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_purchase_order_standard_item, parent, false);
            return new PurchaseOrderStandardItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PurchaseOrderCoreItemViewHolder) {
            PurchaseOrderCoreItemViewHolder coreItemViewHolder = (PurchaseOrderCoreItemViewHolder) holder;
            PurchaseOrderItem purchaseOrderItem = items.get(position);
            coreItemViewHolder.populate(purchaseOrderItem);
        } else if (holder instanceof PurchaseOrderStandardItemViewHolder) {
            PurchaseOrderStandardItemViewHolder standardItemViewHolder = (PurchaseOrderStandardItemViewHolder) holder;
            PurchaseOrderItem purchaseOrderItem = items.get(position);
            standardItemViewHolder.populate(purchaseOrderItem);

            // A new callback is attached on each bind; both methods act on the item the holder
            // passes back.
            standardItemViewHolder.setCallback(new PurchaseItemCallback() {

                @Override
                public void onItemSelectionChange(PurchaseOrderItem item, boolean isSelected) {
                    if (isSelected) {
                        // add does not check for duplicates; remove drops the first equal entry.
                        selectedItems.add(item);
                    } else {
                        selectedItems.remove(item);
                    }

                    // setCallback must have been called before any row is toggled.
                    callback.onItemSelectionChange();
                }

                @Override
                public void onItemExpansionChange(PurchaseOrderItem item, boolean shouldExpand) {
                    // Finds the row by item, not the bound position, since rows may have moved
                    // since binding; shouldExpand itself is not read here.
                    int position = items.indexOf(item);
                    notifyItemChanged(position);
                }

            });
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView asks for no types when getItemCount is zero, so the -1 branch is a guard.
        if (items != null && !items.isEmpty()) {
            PurchaseOrderItem item = items.get(position);

            if (item.isCore()) {
                return CORE_ITEM_TYPE;
            } else {
                return NON_CORE_ITEM_TYPE;
            }
        } else {
            return -1;
        }
    }

    public void setItems(List<PurchaseOrderItem> items) {
        this.items = items;
    }

    public List<PurchaseOrderItem> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Filters the selection, keeping its order, to items pending shipping for rebuild; a new list
     * is built each call.
     */
    public List<PurchaseOrderItem> getSelectedShippingItems() {
        List<PurchaseOrderItem> shippingItems = new ArrayList<>();

        for (PurchaseOrderItem item : selectedItems) {
            if (item.getStatus() == PurchaseOrderItemStatus.PENDING_SHIPPING_FOR_REBUILD) {
                shippingItems.add(item);
            }
        }

        return shippingItems;
    }

    /**
     * Same filter for items pending servicer confirmation.
     */
    public List<PurchaseOrderItem> getSelectedReceivedItems() {
        List<PurchaseOrderItem> receivedItems = new ArrayList<>();

        for (PurchaseOrderItem item : selectedItems) {
            if (item.getStatus() == PurchaseOrderItemStatus.PENDING_SERVICER_CONFIRMATION) {
                receivedItems.add(item);
            }
        }

        return receivedItems;
    }

    public void setCallback(PurchaseOrderFragment.PurchaseOrderSelectionListener callback) {
        this.callback = callback;
    }

    public interface PurchaseItemCallback {

        void onItemSelectionChange(PurchaseOrderItem item, boolean isSelected);

        void onItemExpansionChange(PurchaseOrderItem item, boolean shouldExpand);

    }

}
