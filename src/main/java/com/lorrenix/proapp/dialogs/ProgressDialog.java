/*
 * Shows a non-cancellable, untitled dialog with a single message line for blocking work. The
 * message can come from a string resource or a plain string, and it can be set alone or together
 * with showing the dialog.
 */
package com.lorrenix.proapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.lorrenix.proapp.R;

public class ProgressDialog extends Dialog {
    private TextView tvMessage;

    public ProgressDialog(@NonNull Context context) {
        super(context, R.style.DialogTheme);
        init();
    }

    /**
     * Inits components in dialog
     */
    protected void init() {
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.dialog_progress);
        setCancelable(false);
        tvMessage = findViewById(R.id.dp_message);
    }


    public void setMessage(@StringRes int message) {
        tvMessage.setText(message);
    }

    public void setMessage(String message) {
        tvMessage.setText(message);
    }

    public void show(@StringRes int message) {
        tvMessage.setText(message);
        show();
    }

    public void show(String message) {
        tvMessage.setText(message);
        show();
    }
}
