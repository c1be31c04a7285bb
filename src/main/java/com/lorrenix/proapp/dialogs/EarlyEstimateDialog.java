/*
 * Shows a popup with an icon, a title and a message, plus a block with the dispatch's time,
 * customer, address and confirmation number. Proceed goes to the given listener, and the link
 * button only closes the popup.
 */
package com.lorrenix.proapp.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.Dispatch;

public class EarlyEstimateDialog extends SuperPopupDialog {

    public EarlyEstimateDialog(@NonNull Context context, Dispatch dispatch,
                               SuperPopupDialog.OnClickListener onClickListener) {
        super(context);
        setCancelable(true);
        setIcon(R.drawable.ic_dialog_low_estimate);
        setTitle(R.string.ffbe_early_estimate_title);
        setMessage(R.string.ffbe_early_estimate_message);
        setActionButton(R.string.ffbe_early_estimate_btn_proceed, onClickListener);
        setLinkButton(R.string.ffbe_early_estimate_btn_no, dialog -> dismiss());
        setupDispatchInfoViews(dispatch);
    }

    /**
     * Inflating with the container as parent but attachToRoot false gives the block the
     * container's layout params, and it is then added by hand.
     */
    private void setupDispatchInfoViews(Dispatch dispatch) {
        @SuppressLint("InflateParams")
        ViewGroup vgDispatchInfo = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.layout_early_estimate_dialog, vgCustomContainer, false);
        vgCustomContainer.addView(vgDispatchInfo);
        TextView tvTimeAndDate = vgDispatchInfo.findViewById(R.id.dee_time_and_date);
        tvTimeAndDate.setText(dispatch.getDisplayTimes());
        TextView tvCustomerInfo = vgDispatchInfo.findViewById(R.id.dee_customer_info);
        // The appointment contact's name is preferred, falling back to the dispatch contact. The
        // address follows after a comma, as in "name, full address".
        if (dispatch.getAppointmentContact() != null) {
            tvCustomerInfo.setText(dispatch.getAppointmentContact().getName());
        } else {
            tvCustomerInfo.setText(dispatch.getContact().getName());
        }
        tvCustomerInfo.append(", ");
        //noinspection ConstantConditions
        tvCustomerInfo.append(dispatch.getProperty().getAddress().getFullAddress(true));
        TextView tvConfirmation = vgDispatchInfo.findViewById(R.id.dee_confirmation_number);
        tvConfirmation.setText(dispatch.getConfirmationNumber());
    }
}
