/*
 * Dialog with a bottom sheet holding one labelled text field and a save button. Showing it expands
 * the sheet, and collapsing it, by the close view or a drag, dismisses the dialog. Save passes the
 * raw text, its parsed number and the tag from the last show call to the callback.
 */
package com.lorrenix.proapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lorrenix.proapp.R;
import com.lorrenix.proapp.utils.StringUtil;

import timber.log.Timber;

public class InputDialog extends Dialog {

    protected EditText etValue;
    private TextView tvLabel;
    private View vMask;
    /**
     * Drives both expand on show and dismiss on collapse.
     */
    private BottomSheetBehavior sheetBehavior;

    /**
     * Passed back unchanged so one callback can tell which field was edited.
     */
    private String tag;
    protected InputDialogCallback valueInsertedCallback;
    protected LinearLayout llExtraContainer;

    public InputDialog(Context context, InputDialogCallback valueInsertedCallback) {
        super(context, R.style.DialogTheme);
        this.valueInsertedCallback = valueInsertedCallback;
        init();
    }

    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.dialog_input);
        setupViews();
        setOnShowListener(this::onShowEvent);
    }

    private void onShowEvent(DialogInterface dialog) {
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void setupViews() {
        vMask = findViewById(R.id.di_mask);
        findViewById(R.id.di_close).setOnClickListener(view ->
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED));
        sheetBehavior = BottomSheetBehavior.from(findViewById(R.id.di_bottom_sheet));
        sheetBehavior.setBottomSheetCallback(new BottomSheetCallbackImpl());
        tvLabel = findViewById(R.id.di_label);
        etValue = findViewById(R.id.di_value_edit_text);
        llExtraContainer = findViewById(R.id.di_extra_content_container);
        findViewById(R.id.di_save).setOnClickListener(view -> onSaveClicked());
    }

    protected void onSaveClicked() {
        if (valueInsertedCallback != null) {
            double value;
            try {
                // Any text that does not parse, such as an empty field or "12,5", throws, and 0 is
                // reported instead while the raw text still goes through.
                value = Double.valueOf(etValue.getText().toString());
            } catch (Exception e) {
                Timber.e(e);
                value = 0;
            }
            valueInsertedCallback.onValueInserted(etValue.getText().toString(), value, tag);
        }
        // Closes even without a callback, in which case nothing is reported.
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        // Focus is requested after showing so the field receives input.
        etValue.requestFocus();
    }

    public void show(int labelResId, String tag) {
        tvLabel.setText(labelResId);
        // Clears text left over from an earlier use of this instance.
        etValue.setText(null);
        this.tag = tag;
        show();
    }

    public void show(int labelResId, String tag, int initValue) {
        tvLabel.setText(labelResId);
        // Zero or a negative value leaves the field empty rather than showing a formatted zero.
        if (initValue > 0) {
            etValue.setText(StringUtil.formatDollarValue(initValue, false));
        } else {
            etValue.setText(null);
        }
        // Puts the cursor after any prefilled text.
        etValue.setSelection(etValue.length());
        this.tag = tag;
        show();
    }

    public void showTextInput(int labelResId, int hintResId) {
        tvLabel.setText(labelResId);
        etValue.setHint(hintResId);
        // The input type change stays for this instance, and the earlier text and tag are kept.
        etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        show();
    }

    public interface InputDialogCallback {
        void onValueInserted(String stringValue, double doubleValue, String tag);
    }

    private class BottomSheetCallbackImpl extends BottomSheetBehavior.BottomSheetCallback {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int state) {
            if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            // The mask fades with the sheet's slide offset, fully opaque when the sheet is
            // expanded.
            vMask.setAlpha(slideOffset);
        }
    }
}
