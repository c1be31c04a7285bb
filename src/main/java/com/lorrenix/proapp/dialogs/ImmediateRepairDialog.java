/*
 * Popup that asks a yes/no question about immediate repair and reports the answer through a
 * callback. It cannot be cancelled and has no close view. Confirm starts disabled and is enabled
 * once any radio button is checked.
 */
package com.lorrenix.proapp.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import com.lorrenix.proapp.R;

public class ImmediateRepairDialog extends SuperPopupDialog
        implements RadioGroup.OnCheckedChangeListener {

    private RadioButton rbYes, rbNo;

    private ImmediateRepairDialogCallback callback;

    public ImmediateRepairDialog(@NonNull Context context,
                                 ImmediateRepairDialogCallback callback) {
        super(context);
        this.callback = callback;
    }

    @SuppressLint("InflateParams")
    @Override
    protected void init() {
        super.init();
        // The user cannot back out, so an answer is required.
        setCancelable(false);
        RadioGroup rgYesNo = (RadioGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.layout_yes_no_radio_group, vgCustomContainer, false);
        rgYesNo.setOnCheckedChangeListener(this::onCheckedChanged);
        vgCustomContainer.addView(rgYesNo);
        rbYes = rgYesNo.findViewById(R.id.lyn_yes_button);
        rbNo = rgYesNo.findViewById(R.id.lyn_no_button);
        setIcon(R.drawable.ic_dialog_submit_estimate);
        setTitle(R.string.fse_immediate_repair_popup_title);
        setMessage(R.string.fse_immediate_repair_popup_message);
        vClose.setVisibility(View.GONE);
        btnAction.setEnabled(false);
        setActionButton(R.string.confirm, dialog -> onConfirmClicked());
    }

    private void onConfirmClicked() {
        // The dialog closes before the callback runs, even when there is no callback.
        dismiss();
        if (callback != null) {
            // Confirm is only reachable after a check, so an unchecked yes here means no was
            // chosen.
            callback.onImmediateRepairAnswered(rbYes.isChecked());
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A radio group cannot be cleared by tapping, so once enabled the button stays enabled.
        btnAction.setEnabled(true);
    }

    public interface ImmediateRepairDialogCallback {
        void onImmediateRepairAnswered(boolean isImmediateRepairNeeded);
    }
}
