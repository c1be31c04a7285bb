/*
 * Lets the user pick up to three appointment time slots as the reason for declining a job. Tapping
 * the add link opens AppointmentTimeDialog, and each chosen slot is numbered and appended to the
 * adapter. The adapter reports its item count back through a callback, which updates the add link
 * and the list label and tells the listener whether the decline button can be used.
 * getDeclineReason copies the first three slots in list order into the first, second and third
 * appointment of a DeclineReason.
 */
package com.lorrenix.proapp.fragments.declinejobrequest;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.AppointmentDatesAdapter;
import com.lorrenix.proapp.dialogs.AppointmentTimeDialog;
import com.lorrenix.proapp.entities.DeclineReason;
import com.lorrenix.proapp.entities.TimeSlot;

import java.util.List;

public class AvailableAppointmentsDjrFragment extends DeclineJobRequestFragment {

    private TextView tvAddAppointment;
    private TextView tvSelectedDatesLabel;
    private RecyclerView rvAppointments;
    private AppointmentDatesAdapter adapter;

    @Override
    protected void initViews(View view) {
        tvAddAppointment = view.findViewById(R.id.faa_djr_add_appointment);
        tvSelectedDatesLabel = view.findViewById(R.id.faa_djr_list_label);
        rvAppointments = view.findViewById(R.id.faa_djr_appointment_list);

        tvAddAppointment.setOnClickListener(v -> showAppointmentDialog());

        // The callback gets the adapter's item count. For example, a count of 3 disables the add
        // link, enables decline and shows the label, while a count of 0 re-enables the add link,
        // disables decline and hides the label. The listener is called with no null check, so
        // setDeclineRequestListener must have run before the first count arrives.
        adapter = new AppointmentDatesAdapter((count) -> {
            // Disable add appointment button once three dates are chosen
            tvAddAppointment.setEnabled(count < 3);
            // Enable decline button
            listener.onDeclineReasonAvailable(count > 0);

            if (count > 0) {
                tvSelectedDatesLabel.setVisibility(View.VISIBLE);

            } else {
                tvSelectedDatesLabel.setVisibility(View.GONE);
            }
        });

        rvAppointments.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rvAppointments.setAdapter(adapter);
    }

    @Override
    public DeclineReason getDeclineReason() {
        List<TimeSlot> slots = adapter.getItems();

        // declineOption is filled in by the base class from the arguments or the saved state and
        // must be non-null here.
        DeclineReason reason = new DeclineReason(declineOption.getReason());

        // Each appointment is set only if its index exists, so two slots fill the first and second
        // appointments and leave the third unset. Any items past index 2 are not copied.
        if(slots.size() > 0) {
            reason.setFirstAppointment(slots.get(0).getStartTime(), slots.get(0).getEndTime());
        }
        if(slots.size() > 1) {
            reason.setSecondAppointment(slots.get(1).getStartTime(), slots.get(1).getEndTime());
        }
        if(slots.size() > 2) {
            reason.setThirdAppointment(slots.get(2).getStartTime(), slots.get(2).getEndTime());
        }

        return reason;
    }

    @Override
    protected void onCreateViewFinished() {
        super.onCreateViewFinished();
    }

    private void showAppointmentDialog() {
        AppointmentTimeDialog dialog = new AppointmentTimeDialog(getContext());
        dialog.setCallback((TimeSlot data) -> {
            // The id is the count before adding plus one, so slots added in order get ids 1, 2, 3.
            data.setId(adapter.getItemCount() + 1);
            adapter.addItem(data);
            // The dialog is dismissed only after the slot is in the adapter, so the count callback
            // has already seen the new item.
            dialog.dismiss();
        });
        dialog.show();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_djr_available_appointments;
    }
}
