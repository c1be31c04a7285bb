/*
 * Shows an OCR guideline with a "do not show again" option. If the option is checked when the
 * action button is pressed, the preference is saved before the listener runs and the dialog
 * closes.
 */
package com.lorrenix.proapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.prefs.ProPrefs;

public class OcrGuidelineDialog extends Dialog {

    private RadioButton rbDoNotShowAgain;
    private TextView btnAction;

    public OcrGuidelineDialog(Context context) {
        super(context, R.style.DialogTheme);
        init();
    }

    protected void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ocr_guideline);
        rbDoNotShowAgain = findViewById(R.id.dog_do_not_show);
        btnAction = findViewById(R.id.dog_action_button);
        // A lone RadioButton checks itself on every tap and cannot be unchecked, so the selected
        // flag tracks the intended state and each tap flips both.
        rbDoNotShowAgain.setOnClickListener(v -> {
            if (!rbDoNotShowAgain.isSelected()) {
                rbDoNotShowAgain.setChecked(true);
                rbDoNotShowAgain.setSelected(true);
            } else {
                rbDoNotShowAgain.setChecked(false);
                rbDoNotShowAgain.setSelected(false);
            }
        });
    }

    public void setActionButton(OcrGuidelineDialog.OnClickListener onClickListener) {
        // Until this is called, the action button has no click handler.
        btnAction.setOnClickListener(v -> {
            if (rbDoNotShowAgain.isChecked()) {
                ProPrefs.doNotShowOcrGuideline();
            }
            if (onClickListener != null) {
                onClickListener.onActionButtonClicked(this);
            }
            dismiss();
        });
    }

    public interface OnClickListener {
        void onActionButtonClicked(OcrGuidelineDialog dialog);
    }
}
