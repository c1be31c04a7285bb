/*
 * Spinner adapter that treats its first entry as a hint and draws it in a lighter color, both in
 * the closed spinner and in the drop-down.
 */
package com.lorrenix.proapp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorrenix.proapp.R;

public class HintSpinnerAdapter<T> extends ArrayAdapter<T> {
    public HintSpinnerAdapter(Context context) {
        super(context, R.layout.item_spinner_rounded);

        setDropDownViewResource(R.layout.item_spinner_dropdown);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // Position 0 is the hint, so it gets the hint color; all other rows get the normal color.
        int colorId = position == 0 ? R.color.outer_space_hint : R.color.outer_space;
        ((TextView) view).setTextColor(ContextCompat.getColor(view.getContext(), colorId));

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);

        int colorId = position == 0 ? R.color.outer_space_hint : R.color.outer_space;
        ((TextView) view).setTextColor(ContextCompat.getColor(view.getContext(), colorId));

        // The hint row gets a plain white background with no press feedback, while real rows use
        // the selector.
        int backgroundId = position == 0 ? R.color.white : R.drawable.selector_white_to_dark;
        view.setBackgroundResource(backgroundId);

        // Only the hint row is marked clickable, so it consumes its own taps instead of letting
        // the drop-down select it.
        view.setClickable(position == 0);

        return view;
    }
}
