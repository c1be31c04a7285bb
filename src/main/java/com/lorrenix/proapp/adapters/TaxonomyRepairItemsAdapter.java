/*
 * Lists taxonomy repair items with one optional trailing row for adding a custom item,
 * highlighting the row equal to the item chosen at construction. Every row view gets the same
 * click listener when inflated, so the listener receives only the clicked view to tell rows apart.
 */
package com.lorrenix.proapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.viewholders.TaxonomyRepairItemViewHolder;
import com.lorrenix.proapp.entities.TaxonomyRepairItem;
import com.lorrenix.proapp.utils.Util;

import java.util.List;

public class TaxonomyRepairItemsAdapter extends RecyclerView.Adapter<TaxonomyRepairItemViewHolder> {

    private List<TaxonomyRepairItem> taxonomyRepairItems;
    /**
     * Fixed for the adapter's life; compared with equals in onBindViewHolder.
     */
    private final TaxonomyRepairItem selectedItem;
    private final boolean showAddCustom;
    private final View.OnClickListener onItemClicked;

    public TaxonomyRepairItemsAdapter(TaxonomyRepairItem selectedItem, boolean showAddCustom, View.OnClickListener onItemClicked) {
        this.selectedItem = selectedItem;
        this.onItemClicked = onItemClicked;
        this.showAddCustom = showAddCustom;
    }

    @NonNull
    @Override
    public TaxonomyRepairItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_taxonomy_repair_item, parent, false);
        view.setOnClickListener(onItemClicked);
        return new TaxonomyRepairItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TaxonomyRepairItemViewHolder holder, int position) {
        // The extra last row (add custom) is bound with a null item
        TaxonomyRepairItem item = null;
        // With three items and showAddCustom, positions 0 to 2 bind items and position 3, equal to
        // size, binds null.
        if (position != taxonomyRepairItems.size()) {
            item = taxonomyRepairItems.get(position);
        }

        holder.populate(item);
        // The null custom row is never shown as selected.
        holder.setSelected(item != null && item.equals(selectedItem));
    }

    @Override
    public int getItemCount() {
        // An empty or missing list shows nothing, not even the custom row; three items with
        // showAddCustom give four rows.
        if (!Util.isListEmpty(taxonomyRepairItems)) {
            return taxonomyRepairItems.size() + (showAddCustom ? 1 : 0);
        }
        return 0;
    }

    public void setTaxonomyRepairItems(List<TaxonomyRepairItem> taxonomyRepairItems) {
        // Takes the list by reference and redraws all rows.
        this.taxonomyRepairItems = taxonomyRepairItems;
        notifyDataSetChanged();
    }

    public List<TaxonomyRepairItem> getTaxonomyRepairItems() {
        return taxonomyRepairItems;
    }
}
