/*
 * Renders one job request card. populate reads everything from the wrapped dispatch: the
 * dispatch-type header with its icon, the product title, up to three preferred time slots, the
 * address without unit and the confirmation number. Views are looked up once in the constructor.
 * Because holders are recycled, the optional third slot is explicitly hidden or shown on every
 * bind. The job request is kept as the row tag for click handling.
 */
package com.lorrenix.proapp.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.JobRequest;
import com.lorrenix.proapp.utils.DispatchUtil;
import com.lorrenix.proapp.utils.Util;

/**
 * Used to show job request view.
 */
public class JobRequestViewHolder extends CustomViewHolder<JobRequest> {

    private TextView tvHeader;
    private TextView tvTitle;
    private TextView tvPreferredTimeSlot1;
    private TextView tvPreferredTimeSlot2;
    private TextView tvPreferredTimeSlot3;
    private TextView tvLocation;
    private TextView tvConfirmationNumber;

    public JobRequestViewHolder(@NonNull View itemView) {
        super(itemView);
        tvHeader = itemView.findViewById(R.id.ijr_header);
        tvTitle = itemView.findViewById(R.id.ijr_title);
        tvPreferredTimeSlot1 = itemView.findViewById(R.id.ijr_preferred_time_slot_1);
        tvPreferredTimeSlot2 = itemView.findViewById(R.id.ijr_preferred_time_slot_2);
        tvPreferredTimeSlot3 = itemView.findViewById(R.id.ijr_preferred_time_slot_3);
        tvLocation = itemView.findViewById(R.id.ijr_location);
        Util.alignDrawable(tvLocation, R.dimen.id_label_height);
        tvConfirmationNumber = itemView.findViewById(R.id.ijr_confirmation_number);
    }

    @Override
    public void populate(@NonNull JobRequest jobRequest) {
        itemView.setTag(jobRequest);
        Dispatch dispatch = jobRequest.getDispatch();
        // The header text and its left icon both come from the dispatch type, set in that order.
        // Whether the banner appears at all is decided separately by
        // DispatchUtil.shouldShowDispatchTypeBanner.
        tvHeader.setText(dispatch.getDispatchType().resValue);
        tvHeader.setCompoundDrawablesWithIntrinsicBounds(dispatch.getDispatchType().drawableValue, 0, 0, 0);
        tvHeader.setVisibility(DispatchUtil.shouldShowDispatchTypeBanner(dispatch) ? View.VISIBLE : View.GONE);
        tvTitle.setText(dispatch.getProductWithMiddleDot());

        // Slots 1 and 2 are dereferenced without a check, so the dispatch must supply both of
        // them.
        tvPreferredTimeSlot1.setText(dispatch.getPreferredTimeSlot1().getFullDisplayTimes());
        tvPreferredTimeSlot2.setText(dispatch.getPreferredTimeSlot2().getFullDisplayTimes());
        // The third slot is optional: when it is null or isInvalid, its row is GONE. Otherwise its
        // text is set and it is made VISIBLE again, in case a recycled row had hidden it.
        if (dispatch.getPreferredTimeSlot3() == null || dispatch.getPreferredTimeSlot3().isInvalid()) {
            tvPreferredTimeSlot3.setVisibility(View.GONE);
        } else {
            tvPreferredTimeSlot3.setText(dispatch.getPreferredTimeSlot3().getFullDisplayTimes());
            tvPreferredTimeSlot3.setVisibility(View.VISIBLE);
        }

        // Uses the address without the unit, unlike the dispatch card, which shows the full
        // address.
        tvLocation.setText(dispatch.getProperty().getAddress().getAddressWithoutUnit());
        tvConfirmationNumber.setText(dispatch.getConfirmationNumber());
    }
}
