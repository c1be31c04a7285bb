/*
 * Gives onNothingSelected an empty default, so implementers write only onItemSelected.
 */
package com.lorrenix.proapp.helpers;

import android.widget.AdapterView;

public interface SimpleOnItemSelectedListener extends AdapterView.OnItemSelectedListener {

    @Override
    default void onNothingSelected(AdapterView<?> parent) {
        // not used
    }
}
