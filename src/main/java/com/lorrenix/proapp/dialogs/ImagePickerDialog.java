/*
 * Bottom sheet that lists the device's images in a horizontal row and lets the user select up to a
 * limit. The selected URIs go to a callback when attach is pressed. On each start it checks the
 * image-read permission that fits the API level and requests it if missing. Images are loaded
 * either right away or once the permission result arrives. A refused permission shows an error and
 * closes the sheet.
 */
package com.lorrenix.proapp.dialogs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.ImagePickerAdapter;
import com.lorrenix.proapp.helpers.MediaHelper;
import com.lorrenix.proapp.helpers.SuperToast;

import java.util.List;

public class ImagePickerDialog extends BottomSheetDialogFragment {

    /**
     * Tag a caller can use when showing the sheet.
     */
    public static final String TAG = "ImagePickerDialog";
    private static final String ARG_MAX_IMAGE_NUMBER = "max_image_number";

    public static ImagePickerDialog newInstance(ImagePickerCallback callback, int maxImageNumber) {
        return new ImagePickerDialog(callback, maxImageNumber);
    }

    private ImagePickerCallback callback;
    private int maxImageNumber;

    private RecyclerView recyclerView;
    private ImagePickerAdapter adapter;
    private TextView btnAttachImages;

    /**
     * Activity-result launchers must be registered while the fragment is being created, hence
     * field initializers. This one serves the single-permission request on older API levels.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::handlePermissionResult);
    /**
     * Used on API 33 and above, where several media permissions are requested together.
     */
    private final ActivityResultLauncher<String[]> requestPermissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                boolean isGranted;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // On API 34 and up, either full image access or access to user-picked images
                    // counts as granted.
                    isGranted = Boolean.TRUE.equals(result.get(Manifest.permission.READ_MEDIA_IMAGES))
                            || Boolean.TRUE.equals(result.get(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED));
                } else {
                    Boolean granted = result.get(Manifest.permission.READ_MEDIA_IMAGES);
                    // A permission missing from the result map counts as denied.
                    isGranted = granted == null ? false : granted;
                }
                handlePermissionResult(isGranted);
            });

    /**
     * The limit also goes into the arguments so that onCreate can read it back when the sheet is
     * re-created. The callback cannot be stored that way.
     */
    public ImagePickerDialog(ImagePickerCallback callback, int maxImageNumber) {
        this.callback = callback;
        this.maxImageNumber = maxImageNumber;
        Bundle args = new Bundle();
        args.putInt(ARG_MAX_IMAGE_NUMBER, maxImageNumber);
        setArguments(args);
    }

    /**
     * Used when the system re-creates the sheet. onCreate then takes the limit from the arguments
     * and the callback from the parent fragment or the activity.
     */
    public ImagePickerDialog() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        // The limit is always read from the arguments, so an instance without them makes
        // requireArguments throw.
        maxImageNumber = requireArguments().getInt(ARG_MAX_IMAGE_NUMBER);
        // Without a callback from the constructor, the parent fragment is tried first, then the
        // activity; if neither fits, attach only closes the sheet.
        if (callback == null && getParentFragment() instanceof ImagePickerCallback) {
            callback = (ImagePickerCallback) getParentFragment();
        } else if (callback == null && getActivity() instanceof ImagePickerCallback) {
            callback = (ImagePickerCallback) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_image_picker, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.dip_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        // Each item view carries its image URI as its tag.
        adapter = new ImagePickerAdapter(maxImageNumber, v -> onImageClicked((Uri) v.getTag()));
        recyclerView.setAdapter(adapter);
        btnAttachImages = view.findViewById(R.id.dip_attach);
        btnAttachImages.setOnClickListener(v -> onAttachClicked());
        view.findViewById(R.id.dip_cancel).setOnClickListener(v -> dismiss());
    }

    private void onAttachClicked() {
        if (callback != null) {
            callback.onImagesSelected(adapter.getSelectedImages());
        }
        dismiss();
    }

    private void onImageClicked(Uri uri) {
        // A false result from the adapter is taken as the limit being reached; the toast then
        // names the limit.
        if (adapter.onItemClicked(uri)) {
            int selectionsNumber = adapter.getSelectedImages().size();
            if (selectionsNumber > 0) {
                // For example, 3 selected images put 3 into the formatted attach label; with none
                // left, the plain label returns.
                btnAttachImages.setText(getString(R.string.attach_count_images, selectionsNumber));
            } else {
                btnAttachImages.setText(R.string.attach_images);
            }
        } else {
            //provide feedback for the user by showing a toast
            SuperToast.show(getContext(),
                    getString(R.string.error_max_images_reached, maxImageNumber),
                    R.style.ToastInfo);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each branch launches a request and returns, and loading then happens in
        // handlePermissionResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissionsLauncher.launch(new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED});
                return;
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_MEDIA_IMAGES) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissionsLauncher.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_MEDIA_IMAGES});
                return;
            }
        } else if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
            return;
        }
        //permission has been granted already, just read images
        if (adapter.getItemCount() == 0) {
            adapter.setImages(MediaHelper.getAllShownImagesPath(requireActivity()));
        }
    }

    /**
     * A grant reloads the images every time, without the empty check used in onStart.
     */
    private void handlePermissionResult(boolean granted) {
        if (granted) {
            adapter.setImages(MediaHelper.getAllShownImagesPath(requireActivity()));
        } else {
            SuperToast.show(getContext(), R.string.error_image_read_external_storage_permission_not_granted,
                    R.style.ToastError);
            dismiss();
        }
    }

    public interface ImagePickerCallback {
        void onImagesSelected(List<Uri> images);
    }

}
