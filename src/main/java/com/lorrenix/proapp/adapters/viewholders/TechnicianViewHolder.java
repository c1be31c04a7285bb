/*
 * Shows a technician's initials and name. The click listener is attached to the content container,
 * and populate stores the technician as that container's tag so one shared listener can tell which
 * technician was tapped.
 */
package com.lorrenix.proapp.adapters.viewholders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.Technician;

public class TechnicianViewHolder extends CustomViewHolder<Technician> {

    private ViewGroup vgContent;

    private TextView tvInitials;
    private TextView tvName;

    public TechnicianViewHolder(View itemView, View.OnClickListener clickListener) {
        super(itemView);

        vgContent = itemView.findViewById(R.id.ict_content_container);
        vgContent.setOnClickListener(clickListener);

        tvInitials = itemView.findViewById(R.id.ict_initials);
        tvName = itemView.findViewById(R.id.ict_name);
    }

    @Override
    public void populate(Technician technician) {
        vgContent.setTag(technician);

        tvInitials.setText(technician.getInitials());
        // Turns the first space into a line break, so "First Middle Last" becomes "First" over
        // "Middle Last"; a null name throws here.
        tvName.setText(technician.getName().replaceFirst(" ", "\n"));
    }

}
