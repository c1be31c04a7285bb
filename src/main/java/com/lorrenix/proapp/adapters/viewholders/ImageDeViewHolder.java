/*
 * Shows one image thumbnail in an image list, with an optional remove control. The constructor
 * wires the row click and the remove click and reads the maximum thumbnail size from dimension
 * resources. populate stores the Uri as the tag on both the row and the remove view, so each
 * listener can tell which image was hit. It then decides whether removal is offered and loads the
 * image with Glide at the capped size.
 */
package com.lorrenix.proapp.adapters.viewholders;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrenix.proapp.R;
import com.lorrenix.proapp.utils.ResourcesUtil;

/**
 * ViewHolder used to show a single image in a list of images.
 */
public class ImageDeViewHolder extends CustomViewHolder<Uri> {

    /**
     * Protected so subclasses can load into the same ImageView with their own Glide options.
     */
    protected ImageView imageView;
    private View vRemove;
    private final int maxImageWidth;
    private final int maxImageHeight;
    /**
     * Starts as true; setCanRemove or the four-argument constructor changes it, and the new value
     * takes effect at the next populate.
     */
    private boolean canRemove = true;

    public ImageDeViewHolder(@NonNull View itemView, View.OnClickListener click, View.OnClickListener removeClick) {
        super(itemView);
        itemView.setOnClickListener(click);
        imageView = itemView.findViewById(R.id.iide_image_view);
        vRemove = itemView.findViewById(R.id.iide_remove);
        // Layouts without an iide_remove view are allowed; every use of vRemove is guarded by this
        // null check.
        if (vRemove != null) {
            vRemove.setOnClickListener(removeClick);
        }

        maxImageWidth = ResourcesUtil.getDimensionPixelSize(itemView.getContext(),R.dimen.iide_image_width);
        maxImageHeight = ResourcesUtil.getDimensionPixelSize(itemView.getContext(),R.dimen.iide_image_height);
    }


    public ImageDeViewHolder(@NonNull View itemView, View.OnClickListener click, View.OnClickListener removeClick, boolean canRemove) {
        this(itemView,click,removeClick);
        this.canRemove = canRemove;
    }

    public void setCanRemove(boolean canRemove) {
        this.canRemove = canRemove;
    }

    @Override
    public void populate(Uri data) {
        itemView.setTag(data);
        if (vRemove != null) {
            vRemove.setTag(data);

            // Remote images cannot be removed
            if(data.toString().startsWith("http")) {
                vRemove.setVisibility(View.GONE);
            } else {
                vRemove.setVisibility(canRemove ? View.VISIBLE : View.GONE);
            }
        }
        Glide.with(itemView)
                .load(data)
                .apply(new RequestOptions().override(maxImageWidth, maxImageHeight))
                .into(imageView);
    }
}
