/*
 * Asks, in a popup that cannot be cancelled, whether the user is at the dispatch's property, with
 * its address in the message. A yes/no radio group goes into the inherited custom container, and
 * the confirm button stays disabled until one of the two is checked. On confirm, Yes turns the
 * popup into a follow-up notice and No closes it; the callback gets the answer in both cases.
 */
package com.lorrenix.proapp.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.Dispatch;

public class OnLocationDialog extends SuperPopupDialog implements RadioGroup.OnCheckedChangeListener {

    /**
     * Receives true when Yes was checked at confirm time, false otherwise.
     */
    public interface OnLocationDialogCallback {
        void onLocationAnswered(boolean isOnLocation);
    }

    private Dispatch dispatch;
    private RadioButton rbYes;
    private RadioButton rbNo;
    private OnLocationDialogCallback callback;

    public OnLocationDialog(@NonNull Context context, Dispatch dispatch,
                            OnLocationDialogCallback callback) {
        super(context);
        this.dispatch = dispatch;
        setMessage(getContext().getString(R.string.fse_on_location_popup_message,
                dispatch.getProperty().getAddress()));
        this.callback = callback;
    }

    @Override
    protected void init() {
        super.init();
        // Back and outside taps are blocked and the close view is hidden below, so confirm is the
        // only way to answer.
        setCancelable(false);

        // Add the yes/no radio group to the custom container
        RadioGroup vgYesNoGroup = (RadioGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.layout_yes_no_radio_group, vgCustomContainer, false);
        vgYesNoGroup.setOnCheckedChangeListener(this::onCheckedChanged);
        vgCustomContainer.addView(vgYesNoGroup);

        // Get buttons
        rbYes = vgYesNoGroup.findViewById(R.id.lyn_yes_button);
        rbNo = vgYesNoGroup.findViewById(R.id.lyn_no_button);

        // Update icon, title, and button texts
        setIcon(R.drawable.ic_dialog_location);
        setTitle(R.string.fse_on_location_popup_title);
        vClose.setVisibility(View.GONE);
        // Stays disabled until onCheckedChanged fires, so confirm cannot run with neither radio
        // checked.
        btnAction.setEnabled(false);
        setActionButton(R.string.confirm, dialog -> onConfirmClicked());
    }

    private void onConfirmClicked() {
        if (rbYes.isChecked()) {
            setIcon(R.drawable.ic_dialog_calendar);
            setTitle(R.string.fse_on_location_popup_yes_title);
            setMessage(R.string.fse_on_location_popup_yes_message);
            // Yes keeps the dialog open with the radio group hidden and an action button that only
            // dismisses, so the callback fires once here and not again on OK.
            vgCustomContainer.setVisibility(View.GONE);
            setActionButton(R.string.ok_got_it, dialog -> dismiss());
        } else {
            dismiss();
        }
        if (null != callback) callback.onLocationAnswered(rbYes.isChecked());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        btnAction.setEnabled(true);
    }
}
