package com.lorrenix.proapp.adapters.viewholders;

import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * ViewHolder used to show an "add image" button in a list of images.
 */
public class ImageAddViewHolder extends CustomViewHolder<Uri> {

    public ImageAddViewHolder(@NonNull View itemView, View.OnClickListener l) {
        super(itemView);
        itemView.setOnClickListener(l);
    }

    /**
     * Nothing to bind. The item is a fixed button, and clicks go to the listener given at
     * construction.
     */
    @Override
    public void populate(Uri data) {
    }
}
