/*
 * Offers the user a camera shot or a gallery pick, and hands the resulting image URIs to a
 * Callback. The constructor registers four activity-result launchers on the fragment, so it must
 * run before the fragment is started, as the AndroidX result API requires. showImageOptions
 * records how many images may still be added, then either shows a three-item dialog or, on devices
 * without a camera, opens the gallery directly. The camera path asks for permission, creates a
 * temporary JPEG in app-specific picture storage, and captures into a FileProvider URI kept in
 * cameraImageUri until the result arrives.
 */
package com.lorrenix.proapp.helpers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.utils.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class ChooseMediaHelper {
    private final Context context;
    private final ActivityResultLauncher<String> requestCameraPermissionLauncher;
    private final ActivityResultLauncher<Uri> takePictureLauncher;
    private final ActivityResultLauncher<PickVisualMediaRequest> pickSingleImageLauncher;
    private final ActivityResultLauncher<PickVisualMediaRequest> pickMultipleImagesLauncher;
    /**
     * Set just before the camera launch and read when the capture result arrives; only a true
     * result with a non-null URI reaches onImageTaken.
     */
    private Uri cameraImageUri;
    /**
     * Overwritten by each showImageOptions call, so the latest count decides both which picker
     * openGallery uses and how the multi-pick result is trimmed.
     */
    private int availableImageCount;

    public ChooseMediaHelper(Fragment fragment, Callback callback) {
        this.context = fragment.requireContext();

        requestCameraPermissionLauncher = fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                takePhoto();
            } else {
                SuperToast.show(context, R.string.error_image_camera_permission_not_granted, R.style.ToastError);
            }
        });

        takePictureLauncher = fragment.registerForActivityResult(new ActivityResultContracts.TakePicture(), isImageTaken -> {
            if (isImageTaken && cameraImageUri != null) {
                callback.onImageTaken(cameraImageUri);
            }
        });

        pickSingleImageLauncher = fragment.registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            if (uri != null) {
                callback.onImagesSelected(Collections.singletonList(uri));
            }
        });

        // The limit argument is evaluated here, while availableImageCount still holds its default
        // 0, so this picker is built with a limit of 10; the count set later is applied only by
        // trimming in the result handler.
        pickMultipleImagesLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(availableImageCount > 1 ? availableImageCount : 10),
                uris -> {
                    if (uris == null || uris.isEmpty()) {
                        return;
                    }
                    // Picks beyond the current count are dropped: with a count of 3 and 5 images
                    // picked, subList(0, 3) keeps the first three and an info toast is shown.
                    List<Uri> selectedUris = uris.size() > availableImageCount ?
                            uris.subList(0, availableImageCount) :
                            uris;

                    if (uris.size() > availableImageCount) {
                        SuperToast.show(context, context.getString(R.string.image_upload_limit_placeholder), R.style.ToastInfo);
                    }

                    callback.onImagesSelected(selectedUris);
                }
        );
    }

    public void showImageOptions(int availableImageCount) {
        this.availableImageCount = availableImageCount;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            CharSequence[] options = new CharSequence[]{
                    context.getString(R.string.take_photo),
                    context.getString(R.string.choose_from_library),
                    context.getString(R.string.cancel)
            };
            new AlertDialog.Builder(context)
                    .setTitle(R.string.add_a_photo)
                    .setItems(options, (dialog, which) -> {
                        // Index 0 is take photo and 1 is choose from library; index 2, cancel,
                        // only dismisses the dialog.
                        if (which == 0) {
                            requestCameraPermission();
                        } else if (which == 1) {
                            openGallery();
                        }
                        dialog.dismiss();
                    })
                    .show();
        } else {
            openGallery();
        }
    }

    private void requestCameraPermission() {
        requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
    }

    private void takePhoto() {
        try {
            File imageFile = createImageFile();
            // The authority string must match a FileProvider declared for the app, or
            // getUriForFile throws.
            cameraImageUri = FileProvider.getUriForFile(context, "com.lorrenix.proapp.fileprovider", imageFile);

            takePictureLauncher.launch(cameraImageUri);
        } catch (IOException ex) {
            // If the file cannot be created, only a log entry is written and no capture is
            // launched, so the callback is not invoked.
            Timber.e(ex, "Error creating image file");
        }
    }

    private void openGallery() {
        // A count above 1 uses the multi-image picker; 1 or less, including 0 or a negative count,
        // uses the single picker, whose result is passed on untrimmed.
        if (availableImageCount > 1) {
            pickMultipleImagesLauncher.launch(
                    new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build()
            );
        } else {
            pickSingleImageLauncher.launch(
                    new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build()
            );
        }
    }

    private File createImageFile() throws IOException {
        String name = ImageUtil.createImageFileName();
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds random characters between the generated name and .jpg, so each
        // capture gets a new file; a null storage directory makes it fall back to the system temp
        // directory.
        return File.createTempFile(name, ".jpg", storageDir);
    }

    public interface Callback {
        void onImageTaken(Uri image);

        void onImagesSelected(List<Uri> images);

        int getAvailableImageCount();
    }
}
