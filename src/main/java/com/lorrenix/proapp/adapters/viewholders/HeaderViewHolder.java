/*
 * Binds a HeaderLabel to a section header row in a list by showing its title in the ih_label
 * TextView; the holder keeps no other state.
 */
package com.lorrenix.proapp.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.HeaderLabel;

/**
 * Header label in list
 */
public class HeaderViewHolder extends CustomViewHolder<HeaderLabel> {

    private TextView tvLabel;

    public HeaderViewHolder(@NonNull View itemView) {
        super(itemView);
        tvLabel = itemView.findViewById(R.id.ih_label);
    }

    @Override
    public void populate(@NonNull HeaderLabel data) {
        tvLabel.setText(data.getTitle());
    }
}
