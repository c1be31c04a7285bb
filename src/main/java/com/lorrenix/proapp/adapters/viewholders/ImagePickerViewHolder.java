/*
 * Shows one image in the picker grid, with an overlay marking whether it is selected. Both
 * thumbnail sizes are read once from dimension resources and passed to Glide's override.
 * populate(Uri) only tags the row and loads the image. populate(Uri, boolean) also sets the
 * selection overlay, so callers that track selection need that overload.
 */
package com.lorrenix.proapp.adapters.viewholders;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrenix.proapp.R;
import com.lorrenix.proapp.utils.ResourcesUtil;

/**
 * ViewHolder used to show an image in the picker list.
 */
public class ImagePickerViewHolder extends CustomViewHolder<Uri> {

    private ImageView imageView;
    private ViewGroup vgSelected;
    private final int maxImageWidth;
    private final int maxImageHeight;

    public ImagePickerViewHolder(@NonNull View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.iip_image_view);
        vgSelected = itemView.findViewById(R.id.iip_selected);
        maxImageWidth = ResourcesUtil.getDimensionPixelSize(itemView.getContext(),R.dimen.dip_image_width);
        maxImageHeight = ResourcesUtil.getDimensionPixelSize(itemView.getContext(),R.dimen.dip_image_height);
    }

    /**
     * Calling populate(Uri) alone leaves vgSelected as the last binding set it, which on a
     * recycled row may be another image's selection state.
     */
    public void populate(Uri data, boolean isSelected) {
        populate(data);
        vgSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
    }

    @Override
    public void populate(Uri data) {
        itemView.setTag(data);
        Glide.with(itemView)
                .load(data)
                .apply(new RequestOptions().override(maxImageWidth, maxImageHeight))
                .into(imageView);
    }
}
