/*
 * Popup with no dismiss button that shows a circular progress indicator while images are
 * processed.
 */
package com.lorrenix.proapp.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

import com.lorrenix.proapp.R;

public class ImageProcessingDialog extends SuperPopupDialog {

    public ImageProcessingDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();
        hideDismissButton();
        @SuppressLint("InflateParams")
        View progressBar = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_circular_progress, llContentContainer, false);
        // Index 1 places the indicator after the first child of the content container.
        llContentContainer.addView(progressBar, 1);
    }
}
