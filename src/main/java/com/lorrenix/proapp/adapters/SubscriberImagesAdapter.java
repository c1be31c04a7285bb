/*
 * Reuses ImagesDeAdapter but inflates item_image_subscriber and builds ImageSubscriberViewHolder
 * rows that receive only the image click listener; the parent gets null for its second listener.
 */
package com.lorrenix.proapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.viewholders.ImageDeViewHolder;
import com.lorrenix.proapp.adapters.viewholders.ImageSubscriberViewHolder;

public class SubscriberImagesAdapter extends ImagesDeAdapter {

    public SubscriberImagesAdapter(View.OnClickListener onImageClickedListener) {
        super(onImageClickedListener, null);
    }

    @NonNull
    @Override
    public ImageDeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_subscriber, parent, false);
        // onImageClickedListener is read from the inherited ImagesDeAdapter field, filled through
        // the super call.
        return new ImageSubscriberViewHolder(view, onImageClickedListener);
    }

}
