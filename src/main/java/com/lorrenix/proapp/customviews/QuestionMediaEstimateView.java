/*
 * Lets a question collect media, showing an upload prompt while there are no images and a grid of
 * image URIs once there are. showImages is the single switch between the two. Adding an image
 * always turns the grid on, and a remove click turns it off again once the adapter's count drops
 * low enough. Tapping an image opens the gallery at its index, and add and remove clicks go to the
 * callback once it is set. The title can be set with its second part in bold.
 */
package com.lorrenix.proapp.customviews;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.activities.GalleryActivity;
import com.lorrenix.proapp.adapters.EstimateImagesAdapter;
import com.lorrenix.proapp.constants.Constants;

import java.util.ArrayList;
import java.util.List;

public class QuestionMediaEstimateView extends LinearLayout {

    private View tvAddImages;
    private RecyclerView recyclerView;
    private EstimateImagesAdapter imagesAdapter;
    private QuestionImagesViewCallback callback;
    private TextView tvTitle;

    public QuestionMediaEstimateView(Context context) {
        this(context, null);
    }

    public QuestionMediaEstimateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QuestionMediaEstimateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_estimate_question_media, this, true);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setClipToPadding(false);

        initViews();
    }

    protected void initViews() {
        tvAddImages = findViewById(R.id.eeqm_upload_view);
        tvAddImages.setOnClickListener(v -> onAddImageClicked());
        tvTitle = findViewById(R.id.ieqm_text);

        recyclerView = findViewById(R.id.ieqm_images_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), Constants.NUMBER_OF_IMAGE_COLUMNS));
        imagesAdapter = new EstimateImagesAdapter(
                v -> onAddImageClicked(),
                v -> onImageClicked((Uri) v.getTag()),
                v -> onRemoveImageClicked((Uri) v.getTag())
        );
        recyclerView.setAdapter(imagesAdapter);
    }

    private void onAddImageClicked() {
        if (callback != null) {
            callback.onAddImageClicked();
        }
    }

    private void onImageClicked(Uri uri) {
        GalleryActivity.openGallery(
                getContext(),
                (ArrayList<Uri>) imagesAdapter.getImages(),
                imagesAdapter.getImages().indexOf(uri)
        );
    }

    /**
     * After the owner is told and the adapter drops the Uri, the prompt returns once getItemCount
     * is 1 or less, e.g. when the count goes from 2 to 1; without a callback nothing is removed.
     */
    private void onRemoveImageClicked(Uri uri) {
        if (callback != null) {
            callback.onRemoveImageClicked(uri);
            imagesAdapter.removeImage(uri);
            if (imagesAdapter.getItemCount() <= 1) {
                showImages(false);
            }
        }
    }

    /**
     * This switches to the grid on every call, even when the grid is already showing.
     */
    public void addImage(Uri uri) {
        imagesAdapter.addImage(uri);
        showImages(true);
    }

    public void addImages(List<Uri> imagesUris) {
        if (imagesUris != null) {
            for (Uri imagesUri : imagesUris) {
                addImage(imagesUri);
            }
        }
    }

    /**
     * Removes the Uri without telling the callback and without checking the count, so the grid
     * stays visible even if it empties; callers wanting the prompt back call showImages(false).
     */
    public void removeImage(Uri uri) {
        imagesAdapter.removeImage(uri);
    }

    /**
     * The grid and the prompt are always in opposite states: true shows the grid and hides the
     * prompt, false does the reverse.
     */
    public void showImages(boolean show) {
        recyclerView.setVisibility(show ? VISIBLE : GONE);
        tvAddImages.setVisibility(show ? GONE : VISIBLE);
    }

    public void setCallback(QuestionImagesViewCallback callback) {
        this.callback = callback;
    }

    /**
     * The two parts are joined with a space, and the bold span runs from mainTitle's length to the
     * end, so the space is bold as well. E.g. "Upload" and "photos" give "Upload photos" with
     * characters 6 to 13 in bold. A null mainTitle throws at length(), and a null spannedTitle
     * becomes the text "null".
     */
    public void setTitle(String mainTitle, String spannedTitle) {
        SpannableStringBuilder sb = new SpannableStringBuilder(mainTitle + " " + spannedTitle);
        StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
        sb.setSpan(bss, mainTitle.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTitle.setText(sb);
    }

    public interface QuestionImagesViewCallback {
        void onAddImageClicked();

        void onRemoveImageClicked(Uri uri);
    }
}
