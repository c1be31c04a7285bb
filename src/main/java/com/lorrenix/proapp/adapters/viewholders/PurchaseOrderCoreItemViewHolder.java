/*
 * Purchase-order row for a core item: it reuses the parent holder's status and type binding, then
 * labels the model name as a core for its parent part.
 */
package com.lorrenix.proapp.adapters.viewholders;

import android.view.View;

import androidx.annotation.NonNull;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.PurchaseOrderItem;

/**
 * Used to show a purchase order core item, on purchase order list
 */
public class PurchaseOrderCoreItemViewHolder extends PurchaseOrderItemViewHolder {

    public PurchaseOrderCoreItemViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    public void populate(@NonNull PurchaseOrderItem purchaseOrderItem) {
        super.populate(purchaseOrderItem);

        // Fills core_for_placeholder with the parent item's part number and description; the item
        // must have a parent.
        String coreLabel = tvModelName.getResources().getString(R.string.core_for_placeholder,
                purchaseOrderItem.getParent().getPartNumber(),
                purchaseOrderItem.getParent().getItemDescription());
        tvModelName.setText(coreLabel);
    }
}
