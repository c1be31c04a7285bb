package com.lorrenix.proapp.fragments.declinejobrequest;

import android.view.View;
import android.widget.EditText;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.DeclineReason;
import com.lorrenix.proapp.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.proapp.utils.Util;

public class TripFeeDjrFragment extends DeclineJobRequestFragment {

    private EditText etTripFee;

    @Override
    protected void initViews(View view) {
        etTripFee = view.findViewById(R.id.ftf_djr_et_fee);
        etTripFee.addTextChangedListener((OnTextChangedWatcher) (s, start, before, count) -> {
            // Enable decline button once the text reads as an amount (a lone "." does not)
            listener.onDeclineReasonAvailable(s.toString().matches("\\d+\\.?\\d*|\\.\\d+"));
        });
    }

    @Override
    public DeclineReason getDeclineReason() {
        // parseDouble throws NumberFormatException on empty or non-numeric text. This path relies
        // on the button only being enabled once the text reads as an amount.
        int tripFeeCents = Util.dollarsToCents(Double.parseDouble(etTripFee.getText().toString()));
        return new DeclineReason(declineOption.getReason(), tripFeeCents);
    }

    @Override
    protected void onCreateViewFinished() {
        super.onCreateViewFinished();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_djr_trip_fee;
    }
}
