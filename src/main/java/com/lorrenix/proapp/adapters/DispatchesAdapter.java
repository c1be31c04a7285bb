/*
 * Shows a list of dispatches in a RecyclerView with one shared click listener for every row;
 * setDispatches swaps in a new list and redraws everything.
 */
package com.lorrenix.proapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.viewholders.DispatchViewHolder;
import com.lorrenix.proapp.entities.Dispatch;

import java.util.List;

public class DispatchesAdapter extends RecyclerView.Adapter<DispatchViewHolder> {

    private View.OnClickListener onDispatchClickListener;

    private List<Dispatch> dispatches;

    public DispatchesAdapter(View.OnClickListener onDispatchClickListener) {
        this.onDispatchClickListener = onDispatchClickListener;
    }

    @Override
    public DispatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dispatch, parent, false);
        // The same listener instance goes on every row view, so the listener has to work out which
        // dispatch was tapped from the view itself.
        view.setOnClickListener(onDispatchClickListener);
        return new DispatchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DispatchViewHolder holder, int position) {
        holder.populate(dispatches.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list, as before the first setDispatches, counts as empty.
        return dispatches != null ? dispatches.size() : 0;
    }

    public void setDispatches(List<Dispatch> dispatches) {
        this.dispatches = dispatches;
        notifyDataSetChanged();
    }

    /**
     * Returns the stored list itself, which may be null.
     */
    public List<Dispatch> getDispatches() {
        return dispatches;
    }
}
