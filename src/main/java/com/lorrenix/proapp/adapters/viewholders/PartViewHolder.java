/*
 * Shows one part row in a part list, with its model number, description, quantity and
 * dollar-formatted unit price. The row click and delete listeners are attached once in the
 * constructor. The Part is stored as the tag on both the row and the delete button, so each shared
 * listener can recover which part was tapped from the view it receives.
 */
package com.lorrenix.proapp.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.Part;
import com.lorrenix.proapp.utils.StringUtil;

/**
 * Used as item view, inside part list, to show part´s information.
 */
public class PartViewHolder extends CustomViewHolder<Part> {

    private TextView tvPartIdModel;
    private TextView tvDescription;
    private TextView tvUnitPrice;
    private TextView tvQuantity;
    private View btnDelete;

    public PartViewHolder(@NonNull View itemView, View.OnClickListener clickListener, View.OnClickListener deleteListener) {
        super(itemView);

        itemView.setOnClickListener(clickListener);
        btnDelete = itemView.findViewById(R.id.ip_delete);
        btnDelete.setOnClickListener(deleteListener);
        tvPartIdModel = itemView.findViewById(R.id.ip_part_id_model);
        tvDescription = itemView.findViewById(R.id.ip_description);
        tvQuantity = itemView.findViewById(R.id.ip_quantity);
        tvUnitPrice = itemView.findViewById(R.id.ip_unit_price);
    }

    @Override
    public void populate(@NonNull Part part) {
        itemView.setTag(part);
        btnDelete.setTag(part);
        tvPartIdModel.setText(part.getModelNumber());
        tvDescription.setText(part.getDescription());
        // Converted with String.valueOf, because setText with an int would be treated as a string
        // resource id.
        tvQuantity.setText(String.valueOf(part.getQuantity()));
        // The price is passed through StringUtil.formatDollarValue rather than shown raw.
        tvUnitPrice.setText(StringUtil.formatDollarValue(part.getPrice()));
    }
}
