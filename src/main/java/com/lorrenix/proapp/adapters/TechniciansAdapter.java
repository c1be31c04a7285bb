/*
 * Shows a list of technicians in a RecyclerView, inflating item_choose_technician for each row and
 * passing one shared click listener to every TechnicianViewHolder.
 */
package com.lorrenix.proapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.viewholders.TechnicianViewHolder;
import com.lorrenix.proapp.entities.Technician;

import java.util.List;

public class TechniciansAdapter extends RecyclerView.Adapter<TechnicianViewHolder> {

    /**
     * Null until setTechnicians is called; getItemCount then reports zero rows, so
     * onBindViewHolder is not reached.
     */
    private List<Technician> technicians;
    private View.OnClickListener onTechnicianClickListener;

    public TechniciansAdapter(View.OnClickListener onTechnicianClickListener) {
        this.onTechnicianClickListener = onTechnicianClickListener;
    }

    @NonNull
    @Override
    public TechnicianViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_technician, parent, false);
        // The listener is handed over at creation, so recycled holders keep it without rebinding.
        return new TechnicianViewHolder(view, onTechnicianClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull TechnicianViewHolder holder, int position) {
        holder.populate(technicians.get(position));
    }

    @Override
    public int getItemCount() {
        return technicians != null ? technicians.size() : 0;
    }

    /**
     * Stores the caller's list itself and redraws every row, since old and new contents are not
     * compared.
     */
    public void setTechnicians(List<Technician> technicians) {
        this.technicians = technicians;
        notifyDataSetChanged();
    }

}
