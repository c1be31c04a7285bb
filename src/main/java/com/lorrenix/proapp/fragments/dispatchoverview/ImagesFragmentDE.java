/*
 * Shows a grid of image Uris with add, view and remove actions, and switches to an empty-state
 * view when there are no images. New images come back from ChooseMediaHelper through
 * onImagesSelected and onImageTaken and go into the adapter. Adding, setting or removing single
 * images then calls updateImagesContainerVisibility. The adapter is built in onCreateView, so
 * setParams, getImages, hideLabel and the other public calls need the view to exist first. While
 * started, the fragment listens to the shared uploader and closes its progress dialog once all
 * images are uploaded.
 */
package com.lorrenix.proapp.fragments.dispatchoverview;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.activities.GalleryActivity;
import com.lorrenix.proapp.adapters.EstimateImagesAdapter;
import com.lorrenix.proapp.constants.Constants;
import com.lorrenix.proapp.dialogs.ImageProcessingDialog;
import com.lorrenix.proapp.fragments.estimate.MediaEstimateFragment;
import com.lorrenix.proapp.helpers.ChooseMediaHelper;
import com.lorrenix.proapp.helpers.ImageUploaderSingleton;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class ImagesFragmentDE extends Fragment implements ChooseMediaHelper.Callback {
  private TextView tvLabel;
  private TextView vgMainEmptyContainer;
  private ViewGroup vgMainContainer;
  private ViewGroup vgEmptyContainer;
  private RecyclerView recyclerView;
  protected EstimateImagesAdapter adapter;
  protected ChooseMediaHelper chooseMediaHelper;

  protected boolean canUpload = true;
  protected boolean canRemove = true;

  private ImageProcessingDialog uploadDialog;
  /**
   * Runs for every uploader event while subscribed, but only the all-uploaded event is handled.
   * The success toast appears only if the dialog is still open, so a dialog already closed with
   * Cancel gets no toast. The dismiss does nothing when no dialog is showing.
   */
  private final ImageUploaderSingleton.ImageEventCallback imageEventCallback = (event, imageResult) -> {
    if (event == ImageUploaderSingleton.ImageEvent.ALL_IMAGES_UPLOADED) {
      if (isShowingUploadDialog()) {
        SuperToast.show(getContext(), R.string.media_uploaded_success_message, R.style.ToastSuccess);
      }
      hideImageUploadDialog();
    }
  };

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_de_images, container, false);
    initViews(v);
    // Built after initViews; the helper reports picks back through this fragment's Callback
    // methods.
    chooseMediaHelper = new ChooseMediaHelper(this, this);
    return v;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Paired with the unsubscribe in onStop, so the callback runs only while the fragment is
    // started and does not stay registered after it stops.
    ImageUploaderSingleton.getInstance().subscribe(imageEventCallback);
  }

  @Override
  public void onStop() {
    ImageUploaderSingleton.getInstance().unsubscribe(imageEventCallback);
    super.onStop();
  }

  private void initViews(View v) {
    v.findViewById(R.id.upload_btn).setOnClickListener(view -> onAddImagesClicked());

    tvLabel = v.findViewById(R.id.fde_images_label);

    vgMainEmptyContainer = v.findViewById(R.id.fde_main_empty_container);
    vgMainEmptyContainer.setOnClickListener(view -> onAddImagesClicked());
    vgMainContainer = v.findViewById(R.id.fde_main_container);
    vgEmptyContainer = v.findViewById(R.id.fde_empty_container);

    recyclerView = v.findViewById(R.id.fde_images_recycler_view);
    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), Constants.NUMBER_OF_IMAGE_COLUMNS));
    // canUpload and canRemove are read once here; later changes reach the adapter only through
    // setParams.
    adapter = new EstimateImagesAdapter(
        view -> onAddImagesClicked(),
        view -> onImageClicked((Uri) view.getTag()),
        view -> onRemoveImageClicked((Uri) view.getTag()),
        canUpload,
        canRemove
    );
    recyclerView.setAdapter(adapter);
  }

  protected void onAddImagesClicked() {
    chooseMediaHelper.showImageOptions(getAvailableImageCount());
  }

  public void addSubmittedImages(List<Uri> images) {
    // A null or empty list is ignored, leaving the current images and visibility unchanged.
    if (Util.isListEmpty(images)) return;
    adapter.setImages(images);
    updateImagesContainerVisibility();
  }

  /**
   * With images, both empty views are hidden. Without images, only vgEmptyContainer is shown, and
   * vgMainEmptyContainer keeps whatever visibility hideLabel gave it.
   */
  protected void updateImagesContainerVisibility() {
    boolean hasImages = adapter.getItemCount() > 0;
    if (hasImages) {
      vgMainContainer.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.VISIBLE);
      vgEmptyContainer.setVisibility(View.GONE);
      vgMainEmptyContainer.setVisibility(View.GONE);
    } else {
      vgMainContainer.setVisibility(View.GONE);
      recyclerView.setVisibility(View.GONE);
      vgEmptyContainer.setVisibility(View.VISIBLE);
    }
  }

  protected void onRemoveImageClicked(Uri uri) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(R.string.delete_image);
    builder.setMessage(R.string.delete_image_message);
    builder.setNegativeButton(R.string.close, (dialog, id) -> dialog.dismiss());
    // The image is removed only on Yes; Close leaves the list unchanged.
    builder.setPositiveButton(R.string.yes, (dialog, id) -> {
      removeImage(uri);
      dialog.dismiss();
    });

    builder.show();
  }

  protected void removeImage(Uri uri) {
    adapter.removeImage(uri);
    updateImagesContainerVisibility();
  }

  private void onImageClicked(Uri uri) {
    // Opens the gallery at the clicked image's position in the adapter list; the cast requires
    // getImages to return an ArrayList.
    GalleryActivity.openGallery(getContext(), (ArrayList<Uri>) adapter.getImages(), adapter.getImages().indexOf(uri));
  }

  public List<Uri> getImages() {
    return adapter.getImages();
  }

  public void removeAllImages() {
    // Container visibility is not updated here, unlike removeImage.
    adapter.removeAllImages();
  }

  public void setParams(boolean canUpload, boolean canRemove) {
    this.canUpload = canUpload;
    this.canRemove = canRemove;
    adapter.setParams(canUpload, canRemove);
  }

  public void hideLabel() {
    tvLabel.setVisibility(View.GONE);
    // Inside a MediaEstimateFragment with no items, the tappable empty view takes the place of the
    // main container.
    if (getParentFragment() instanceof MediaEstimateFragment && adapter.getItemCount() == 0) {
      vgMainEmptyContainer.setVisibility(View.VISIBLE);
      vgMainContainer.setVisibility(View.GONE);
    }
  }

  protected void showImageUploadDialog() {
    // Returns while a dialog is already open, so repeated calls do not open a second one.
    if (uploadDialog != null && uploadDialog.isShowing()) return;

    uploadDialog = new ImageProcessingDialog(getContext());
    uploadDialog.setMessage(R.string.image_uploading_info);
    uploadDialog.hideActionButton();
    // Cancel calls cancelAllTasks on the shared uploader instance before closing the dialog.
    uploadDialog.setSecondaryButton(R.string.cancel, (dlg) -> {
      ImageUploaderSingleton.getInstance().cancelAllTasks();
      dlg.dismiss();
    });
    uploadDialog.show();
  }

  protected boolean isShowingUploadDialog() {
    if (uploadDialog == null) return false;
    return uploadDialog.isShowing();
  }

  protected void hideImageUploadDialog() {
    if (uploadDialog != null && uploadDialog.isShowing()) uploadDialog.dismiss();
  }

  @Override
  public int getAvailableImageCount() {
    // When nested in a MediaEstimateFragment, the parent decides the remaining count. Otherwise
    // the count is the maximum minus the current image count, floored at zero. For example, with a
    // limit of 20 and 23 images held, the result is 0 rather than -3.
    if (getParentFragment() instanceof MediaEstimateFragment) {
      return ((MediaEstimateFragment) getParentFragment()).getAvailableImageCount();
    }
    // At most 20 images per estimate
    return Math.max(0, Constants.MAX_NUMBER_OF_IMAGES - adapter.getImageCount());
  }

  @Override
  public void onImagesSelected(List<Uri> images) {
    // Gallery picks and camera shots both go into the adapter, then refresh which container is
    // shown.
    adapter.addImages(images);
    updateImagesContainerVisibility();
  }

  @Override
  public void onImageTaken(Uri image) {
    adapter.addImage(image);
    updateImagesContainerVisibility();
  }
}
