/*
 * Base adapter for a list of image Uris, with a tap listener and a remove listener handed to each
 * holder. The add and remove methods change the stored list in place and notify the RecyclerView,
 * so this adapter keeps changing the list passed to setImages afterwards.
 */
package com.lorrenix.proapp.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.viewholders.CustomViewHolder;
import com.lorrenix.proapp.adapters.viewholders.ImageDeViewHolder;
import com.lorrenix.proapp.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class ImagesDeAdapter extends RecyclerView.Adapter<CustomViewHolder> {

    protected List<Uri> images;

    protected View.OnClickListener onImageClickedListener;
    protected View.OnClickListener onRemoveClickedListener;

    public ImagesDeAdapter(View.OnClickListener onImageClickedListener,
                           View.OnClickListener onRemoveClickedListener) {

        this.onImageClickedListener = onImageClickedListener;
        this.onRemoveClickedListener = onRemoveClickedListener;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_de, parent, false);
        return new ImageDeViewHolder(view, onImageClickedListener, onRemoveClickedListener);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        holder.populate(images.get(position));
    }

    @Override
    public int getItemCount() {
        return images != null ? images.size() : 0;
    }

    public List<Uri> getImages() {
        return images;
    }

    public void setImages(List<Uri> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    public void addImages(List<Uri> images) {
        if (Util.isListEmpty(images)) return;

        // With nothing shown yet, the incoming list itself becomes the stored list, without
        // filtering.
        if (Util.isListEmpty(this.images)) {
            setImages(images);
            return;
        }

        // Only Uris not already shown are appended: shown [a, b] plus incoming [b, c] gives [a, b,
        // c].
        List<Uri> uriList = new ArrayList<>();
        for (Uri uri : images) {
            if (!this.images.contains(uri)) {
                uriList.add(uri);
            }
        }

        this.images.addAll(uriList);

        notifyDataSetChanged();
    }

    /**
     * Unlike addImages, this does not skip a Uri already in the list, and it creates the list when
     * none is stored.
     */
    public void addImage(Uri uri) {
        if (uri == null) return;

        if (images == null) {
            images = new ArrayList<>();
        }
        images.add(uri);
        notifyDataSetChanged();
    }

    public void removeImage(Uri uri) {
        // Removes only the first equal Uri and animates just that row; a Uri not in the list
        // changes nothing.
        int position = images.indexOf(uri);
        if (position == -1) return;
        images.remove(position);
        notifyItemRemoved(position);
    }

    public void removeAllImages() {
        // A null list is left null; otherwise the same list object is emptied.
        if(images == null) return;

        images.clear();
        notifyDataSetChanged();
    }
}
