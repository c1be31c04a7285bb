/*
 * Extends the image list with an optional add tile after the last image and two switches:
 * canUpload decides whether the tile can appear, and canRemove is passed to each image holder.
 * Item count, view type and binding all agree that positions below the image count are images and
 * the one right after them is the tile. setParams changes both switches later and redraws.
 */
package com.lorrenix.proapp.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.viewholders.CustomViewHolder;
import com.lorrenix.proapp.adapters.viewholders.ImageAddViewHolder;
import com.lorrenix.proapp.adapters.viewholders.ImageDeViewHolder;
import com.lorrenix.proapp.constants.Constants;

import java.util.List;

public class EstimateImagesAdapter extends ImagesDeAdapter {

    /**
     * Type values used only inside this adapter, to pick between the image layout and the add
     * tile.
     */
    private final int VIEW_TYPE_IMAGE = 1;
    private final int VIEW_TYPE_ADD_BTN = 2;

    private boolean canUpload = true;
    private boolean canRemove = true;

    private final View.OnClickListener onAddImageClickedListener;

    public EstimateImagesAdapter(View.OnClickListener onAddImageClickedListener,
                                 View.OnClickListener onImageClickedListener,
                                 View.OnClickListener onRemoveClickedListener) {
        super(onImageClickedListener, onRemoveClickedListener);
        this.onAddImageClickedListener = onAddImageClickedListener;
    }

    /**
     * The defaults of true for both switches apply only with the shorter constructor.
     */
    public EstimateImagesAdapter(View.OnClickListener onAddImageClickedListener,
                                 View.OnClickListener onImageClickedListener,
                                 View.OnClickListener onRemoveClickedListener,
                                 boolean canUpload,
                                 boolean canRemove) {
        super(onImageClickedListener, onRemoveClickedListener);
        this.onAddImageClickedListener = onAddImageClickedListener;
        this.canUpload = canUpload;
        this.canRemove = canRemove;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ADD_BTN) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_add, parent, false);
            // The tile holder gets only the add listener and never binds an image.
            return new ImageAddViewHolder(view, onAddImageClickedListener);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
        // Uses the plain image layout rather than the parent's, with the current removal setting.
        return new ImageDeViewHolder(view, onImageClickedListener, onRemoveClickedListener, canRemove);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        // The add tile sits past the last image, so it gets no data. canRemove is handed over
        // again on each bind, so holders created before setParams follow it.
        if (images != null && position < images.size()) {
            ((ImageDeViewHolder) holder).setCanRemove(canRemove);
            holder.populate(images.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // With two images, uploading allowed and a cap above two, the count is three; at the cap
        // or with uploading off, no tile is counted. A null list counts as zero, tile included.
        return images != null ? images.size() + (canUpload && images.size() < Constants.MAX_NUMBER_OF_IMAGES ? 1 : 0) : 0;
    }

    public int getImageCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The tile is reported only at the position right after the last image, while under the
        // cap.
        if (position == images.size() && images.size() < Constants.MAX_NUMBER_OF_IMAGES) {
            return VIEW_TYPE_ADD_BTN;
        }
        return VIEW_TYPE_IMAGE;
    }

    public void setParams(boolean canUpload, boolean canRemove) {
        this.canUpload = canUpload;
        this.canRemove = canRemove;

        notifyDataSetChanged();
    }
}
