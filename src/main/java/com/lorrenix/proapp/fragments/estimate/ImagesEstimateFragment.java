/*
 * Image picker for the estimate's general images. Each selected or captured image is uploaded at
 * once through ImageUploaderSingleton. A successful upload shows the image and records its server
 * file name, keyed by URI. Removing an image sends a delete request using that recorded name. A
 * local broadcast named "upload_photo_action" opens the picker from outside. The three setters
 * must run before any upload, because uploads read the confirmation number and dispatch flag at
 * call time.
 */
package com.lorrenix.proapp.fragments.estimate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.fragments.dispatchoverview.ImagesFragmentDE;
import com.lorrenix.proapp.helpers.ImageUploaderSingleton;
import com.lorrenix.proapp.helpers.SuperToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImagesEstimateFragment extends ImagesFragmentDE {

    /**
     * Passed unchanged to every upload; stays false unless setDispatchUpload is called.
     */
    private boolean dispatchUpload = false;
    private String confirmationNumber;
    /**
     * URI to uploaded file name, filled on upload success and read by removeImage;
     * setUploadedImages can swap in a different map.
     */
    private Map<Uri, String> uploadedImages = new HashMap<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered on attach and unregistered on detach, so the broadcast only opens the picker
        // while the fragment is attached.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadActionReceiver,
                new IntentFilter("upload_photo_action"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadActionReceiver);
    }

    @Override
    public void onImagesSelected(List<Uri> imageUris) {
        for (Uri imageUri : imageUris) {
            // Each URI starts its own upload with its own callback, so results can arrive in any
            // order.
            uploadImage(imageUri);
        }
    }

    @Override
    public void onImageTaken(Uri imageUri) {
        uploadImage(imageUri);
    }

    private void uploadImage(Uri imageUri) {
        showImageUploadDialog();

        ImageUploaderSingleton.getInstance().uploadImage(imageUri, confirmationNumber, dispatchUpload, new ImageUploaderSingleton.ImageActionCallback() {
            @Override
            public void onTaskFinished(ImageUploaderSingleton.ImageResult result) {
                adapter.addImage(result.getUri());
                updateImagesContainerVisibility();
                // Storing the file name here is what lets a later removeImage ask the server to
                // delete the right file.
                uploadedImages.put(result.getUri(), result.getImageFileName());
            }

            @Override
            public void onTaskFailed() {
                SuperToast.show(getContext(), R.string.error_image_upload, R.style.ToastError);
                hideImageUploadDialog();
            }
        });

    }

    @Override
    protected void removeImage(Uri imageUri) {
        super.removeImage(imageUri);
        // The name is read before the entry is removed on the next line; in the other order the
        // lookup would return null. A null callback means the delete's result is not reported
        // back.
        ImageUploaderSingleton.getInstance().deleteImage(confirmationNumber, imageUri, uploadedImages.get(imageUri), null);
        uploadedImages.remove(imageUri);
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }

    public void setUploadedImages(Map<Uri, String> uploadedImages) {
        // Keeps the caller's map object itself, so later puts and removes change the map the
        // caller holds.
        this.uploadedImages = uploadedImages;
    }

    public void setDispatchUpload(boolean dispatchUpload) {
        this.dispatchUpload = dispatchUpload;
    }

    private final BroadcastReceiver uploadActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("upload_photo_action".equals(action)) {
                onAddImagesClicked();
            }
        }
    };

}
