/*
 * ArrayAdapter for spinners that treats the item at position 0 as a hint: the closed spinner
 * colors it red after setRequired(true) and a muted color otherwise, while real choices get the
 * normal text color. The one-argument constructor uses a rounded item layout; both constructors
 * share one dropdown layout.
 */
package com.lorrenix.proapp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lorrenix.proapp.R;

public class SpinnerAdapter<T> extends ArrayAdapter<T> {

    private boolean required;

    public SpinnerAdapter(@NonNull Context context) {
        super(context, R.layout.item_spinner_rounded);
        setDropDownViewResource(R.layout.item_spinner_dropdown);
    }

    /**
     * resourceId must inflate to a TextView, since getView casts the row to one.
     */
    public SpinnerAdapter(Context context, int resourceId) {
        super(context, resourceId);
        setDropDownViewResource(R.layout.item_spinner_dropdown);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // The first entry acts as the hint
        int color;
        if (position == 0) {
            color = required ? R.color.red : R.color.lynch;
        } else {
            color = R.color.outer_space;
        }

        ((TextView) view).setTextColor(ContextCompat.getColor(view.getContext(), color));
        return view;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);

        int textColor = R.color.outer_space;
        ((TextView) view).setTextColor(ContextCompat.getColor(view.getContext(), textColor));

        // The hint row in the dropdown gets a plain white background instead of the pressed-state
        // selector used by other rows.
        int backgroundColor = position != 0 ? R.drawable.selector_white_to_dark : R.color.white;
        view.setBackgroundResource(backgroundColor);

        return view;
    }

    public void setRequired(boolean required) {
        this.required = required;
        // Redraws so the hint picks up its new color at once.
        notifyDataSetChanged();
    }

}
