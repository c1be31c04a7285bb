/*
 * Variant of ImageDeViewHolder with only a row click listener; its populate loads the image
 * center-cropped rather than capped at the dimension size and never touches the remove view.
 */
package com.lorrenix.proapp.adapters.viewholders;

import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

public class ImageSubscriberViewHolder extends ImageDeViewHolder{

    public ImageSubscriberViewHolder(@NonNull View itemView, View.OnClickListener click) {
        super(itemView, click, null);
    }

    @Override
    public void populate(Uri data) {
        itemView.setTag(data);
        Glide.with(itemView)
                .load(data)
                .centerCrop()
                .into(imageView);
    }
}
