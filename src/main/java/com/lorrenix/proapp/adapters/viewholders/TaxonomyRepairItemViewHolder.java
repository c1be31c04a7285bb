/*
 * Binds either a repair item or, for a null entry, an "add custom repair item" row, using a
 * different label, colour and hidden price for the null case; setSelected toggles a trailing check
 * icon.
 */
package com.lorrenix.proapp.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.TaxonomyRepairItem;

public class TaxonomyRepairItemViewHolder extends CustomViewHolder<TaxonomyRepairItem> {

    private TextView tvLabel;
    private TextView tvPriceLabel;

    public TaxonomyRepairItemViewHolder(View itemView) {
        super(itemView);

        tvLabel = itemView.findViewById(R.id.itri_label);
        tvPriceLabel = itemView.findViewById(R.id.itri_price_label);
    }

    @Override
    public void populate(TaxonomyRepairItem taxonomyRepairItem) {
        // The tag is set even for null, so code reading it sees null on the custom entry row.
        itemView.setTag(taxonomyRepairItem);

        if (taxonomyRepairItem != null) {
            tvLabel.setText(taxonomyRepairItem.getSearchName());
            tvLabel.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary));
            // Price label appears only when agreed pricing exists.
            tvPriceLabel.setVisibility(taxonomyRepairItem.getAgreedPricing() == null ? View.GONE : View.VISIBLE);
        } else {
            tvLabel.setText(R.string.atri_add_custom_repair_item);
            tvLabel.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.dodger_blue));
            tvPriceLabel.setVisibility(View.GONE);
        }
    }

    public void setSelected(boolean isSelected) {
        // Uses the relative end slot, which is the right side in left-to-right layouts; resource 0
        // removes the icon.
        tvLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                isSelected ? R.drawable.ic_selected_item : 0,
                0);
    }
}
