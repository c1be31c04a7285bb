/*
 * Shows a question's image URIs in a grid, with an "add images" prompt that is swapped for the
 * grid when an image is added. The adapter's three listeners route clicks: add and remove go to
 * the owner's callback, and tapping an image opens the gallery at that image's index. Add and
 * remove clicks do nothing until setCallback has been called. A remove click tells the callback
 * first and then drops the image from the adapter. The info icon opens a popup with a fixed title
 * and a dismiss button.
 */
package com.lorrenix.proapp.customviews;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.activities.GalleryActivity;
import com.lorrenix.proapp.adapters.EstimateImagesAdapter;
import com.lorrenix.proapp.constants.Constants;
import com.lorrenix.proapp.dialogs.SuperPopupDialog;

import java.util.ArrayList;
import java.util.List;

public class QuestionImagesView extends LinearLayout {

    private TextView tvAddImages;
    private ImageView ivAddImageInfo;
    private ViewGroup vgAddImageContainer;
    private ViewGroup vgImagesContainer;
    private EstimateImagesAdapter imagesAdapter;
    private QuestionImagesViewCallback callback;

    public QuestionImagesView(Context context) {
        this(context, null);
    }

    public QuestionImagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QuestionImagesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The layout is inflated into this view itself, so initViews must run after the inflate or its
     * findViewById calls would return null.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_question_spinner_images, this, true);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setClipToPadding(false);

        initViews();
    }

    protected void initViews() {
        tvAddImages = findViewById(R.id.iqsi_add_image);
        ivAddImageInfo = findViewById(R.id.iqsi_info);
        vgAddImageContainer = findViewById(R.id.iqsi_add_images_container);
        vgImagesContainer = findViewById(R.id.iqsi_images_container);

        tvAddImages.setOnClickListener(v -> onAddImageClicked());
        ivAddImageInfo.setOnClickListener(v -> {
            SuperPopupDialog dialog = new SuperPopupDialog(getContext());
            dialog.setTitle(R.string.upload_media_info_title);
            dialog.setActionButton(R.string.ok_got_it, popupDialog -> popupDialog.dismiss());
            dialog.show();
        });

        RecyclerView imagesRecyclerView = findViewById(R.id.iqsi_images_recycler_view);
        imagesRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), Constants.NUMBER_OF_IMAGE_COLUMNS));
        // The image and remove listeners cast the clicked view's tag to Uri, so the adapter's item
        // views must carry their Uri as the tag.
        imagesRecyclerView.setAdapter(imagesAdapter = new EstimateImagesAdapter(
                v -> onAddImageClicked(),
                v -> onImageClicked((Uri) v.getTag()),
                v -> onRemoveImageClicked((Uri) v.getTag()))
        );
    }

    private void onAddImageClicked() {
        if (callback != null) {
            callback.onAddImageClicked();
        }
    }

    /**
     * The cast needs getImages to return an ArrayList, or it throws ClassCastException; the start
     * index comes from indexOf, which gives the first equal Uri, or -1 if it is absent.
     */
    private void onImageClicked(Uri uri) {
        GalleryActivity.openGallery(
                getContext(),
                (ArrayList<Uri>) imagesAdapter.getImages(),
                imagesAdapter.getImages().indexOf(uri)
        );
    }

    /**
     * With no callback set the image stays in the adapter; with one, the owner is notified before
     * the adapter removes the Uri.
     */
    private void onRemoveImageClicked(Uri uri) {
        if (callback != null) {
            callback.onRemoveImageClicked(uri);
            imagesAdapter.removeImage(uri);
        }
    }

    /**
     * Every call hides the prompt, shows the grid and refreshes the whole list, so addImages with
     * three Uris makes three full refreshes.
     */
    public void addImage(Uri uri) {
        vgAddImageContainer.setVisibility(GONE);
        vgImagesContainer.setVisibility(VISIBLE);
        imagesAdapter.addImage(uri);
        imagesAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike the media view, there is no null check here: a null list throws NullPointerException
     * in the for-each.
     */
    public void addImages(List<Uri> imagesUris) {
        for (Uri imagesUri : imagesUris) {
            addImage(imagesUri);
        }
    }

    public void setCallback(QuestionImagesViewCallback callback) {
        this.callback = callback;
    }

    public interface QuestionImagesViewCallback {
        void onAddImageClicked();

        void onRemoveImageClicked(Uri uri);
    }
}
