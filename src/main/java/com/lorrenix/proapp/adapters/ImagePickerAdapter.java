/*
 * Lists images to pick from and tracks which are selected, up to maxImages. Row taps go to the
 * host's shared listener; onItemClicked toggles a Uri's selection and rebinds only that row, and
 * onBindViewHolder shows the selected state by checking membership in selectedImages.
 */
package com.lorrenix.proapp.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.viewholders.ImagePickerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerAdapter extends RecyclerView.Adapter<ImagePickerViewHolder> {

    private final int maxImages;
    private final View.OnClickListener onImageClickedListener;
    private List<Uri> images;
    private List<Uri> selectedImages;

    public ImagePickerAdapter(int maxImages, View.OnClickListener onImageClickedListener) {
        this.maxImages = maxImages;
        this.onImageClickedListener = onImageClickedListener;
        this.selectedImages = new ArrayList<>();
    }

    @Override
    public ImagePickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_picker, parent, false);
        view.setOnClickListener(onImageClickedListener);
        return new ImagePickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImagePickerViewHolder holder, int position) {
        Uri uri = images.get(position);
        // Selection is looked up by Uri equality, so it survives setImages with a new list that
        // holds equal Uris.
        holder.populate(images.get(position), selectedImages.contains(uri));
    }

    @Override
    public int getItemCount() {
        return images != null ? images.size() : 0;
    }

    public void setImages(List<Uri> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    public List<Uri> getSelectedImages() {
        return selectedImages;
    }

    /**
     * Deselecting is always allowed, but selecting returns false without change once maxImages are
     * chosen: with maxImages 3 and three picked, a fourth Uri returns false, while tapping one of
     * the three removes it and returns true.
     */
    public boolean onItemClicked(Uri uri) {
        int position = images.indexOf(uri);
        if (selectedImages.contains(uri)) {
            selectedImages.remove(uri);
        } else {
            if (selectedImages.size() >= maxImages) {
                return false;
            }

            selectedImages.add(uri);
        }
        notifyItemChanged(position);
        return true;
    }
}
