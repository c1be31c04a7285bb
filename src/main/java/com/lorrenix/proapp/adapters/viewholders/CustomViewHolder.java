/*
 * Base for these list view holders: each subclass binds one item of type T to its cached views
 * through populate.
 */
package com.lorrenix.proapp.adapters.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Define contract of custom view holder.
 */
public abstract class CustomViewHolder<T> extends RecyclerView.ViewHolder {

    public CustomViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public abstract void populate(T data);

}
