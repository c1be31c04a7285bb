/*
 * Shows a list of Part rows in a RecyclerView, inflating item_part and giving every PartViewHolder
 * both click listeners. The list is kept by reference, so addPart, replacePart and removePart edit
 * it in place and send a notice for just the affected position.
 */
package com.lorrenix.proapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.viewholders.PartViewHolder;
import com.lorrenix.proapp.entities.Part;

import java.util.ArrayList;
import java.util.List;

public class PartsAdapter extends RecyclerView.Adapter<PartViewHolder> {

    /**
     * Null until setParts or addPart runs; getItemCount counts null as zero rows.
     */
    private List<Part> parts;
    private View.OnClickListener onPartClickListener;
    private View.OnClickListener onDeleteClickListener;

    public PartsAdapter(View.OnClickListener onPartClickListener, View.OnClickListener onDeleteClickListener) {
        this.onPartClickListener = onPartClickListener;
        this.onDeleteClickListener = onDeleteClickListener;
    }

    @NonNull
    @Override
    public PartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_part, parent, false);
        return new PartViewHolder(view, onPartClickListener, onDeleteClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull PartViewHolder holder, int position) {
        holder.populate(parts.get(position));
    }

    @Override
    public int getItemCount() {
        return parts != null ? parts.size() : 0;
    }

    public List<Part> getParts() {
        return parts;
    }

    /**
     * Keeps the caller's list itself and redraws every row, since old and new contents are not
     * compared.
     */
    public void setParts(List<Part> parts) {
        this.parts = parts;
        notifyDataSetChanged();
    }

    public void addPart(Part part) {
        // Created lazily so addPart works before any setParts call.
        if (parts == null) {
            parts = new ArrayList<>();
        }

        parts.add(part);
        // The new part sits last, so a list that grows to four announces position 3.
        notifyItemInserted(parts.size() - 1);
    }

    public void replacePart(Part oldPart, Part newPart) {
        // indexOf matches by equals; with no match, newPart is appended as if added.
        int index = parts.indexOf(oldPart);

        if (index == -1) {
            addPart(newPart);
        } else {
            // Removing then inserting at the same index keeps the row's position, so a change
            // notice suffices.
            parts.remove(index);
            parts.add(index, newPart);
            notifyItemChanged(index);
        }
    }

    public void removePart(Part part) {
        int index = parts.indexOf(part);

        if (index == -1) {
            return;
        }

        parts.remove(index);
        notifyItemRemoved(index);
    }

}
