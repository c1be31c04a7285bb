/*
 * Keeps up to three chosen time slots for a RecyclerView. addItem adds a slot and a tap on a row
 * removes one, and after each change the new count goes to the callback.
 */
package com.lorrenix.proapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.viewholders.AppointmentViewHolder;
import com.lorrenix.proapp.entities.TimeSlot;

import java.util.ArrayList;
import java.util.List;

public class AppointmentDatesAdapter extends RecyclerView.Adapter<AppointmentViewHolder> {

    public interface AppointmentDatesCallback {

        void onNumberOfElementsChange(int size);
    }

    private final List<TimeSlot> data;
    private final AppointmentDatesCallback callback;

    public AppointmentDatesAdapter(AppointmentDatesCallback callback) {
        this.callback = callback;
        data = new ArrayList<>();
    }

    @Override
    public AppointmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_appointment_date, parent, false);
        AppointmentViewHolder holder = new AppointmentViewHolder(view);
        // The listener is set once per holder, so it reads the slot from the view's tag at click
        // time instead of capturing a position; remove(Object) drops one element equal to that tag
        // and does nothing if none matches.
        holder.itemView.setOnClickListener(v -> {
            data.remove(v.getTag());
            notifyDataSetChanged();
            callback.onNumberOfElementsChange(data.size());
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(AppointmentViewHolder holder, int position) {
        TimeSlot timeSlot = data.get(position);
        holder.populate(timeSlot);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void addItem(TimeSlot item) {
        // Caps the list at three: a fourth call is ignored and fires no callback.
        if (data.size() == 3) return;
        data.add(item);
        notifyDataSetChanged();
        callback.onNumberOfElementsChange(data.size());
    }


    /**
     * Returns the live list rather than a copy, so changes made by the caller bypass the cap and
     * the notifications.
     */
    public List<TimeSlot> getItems() {
        return data;
    }
}
