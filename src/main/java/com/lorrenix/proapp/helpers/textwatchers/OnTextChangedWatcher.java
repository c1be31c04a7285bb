/*
 * Lets a text watcher implement only onTextChanged, since the before and after callbacks default
 * to doing nothing.
 */
package com.lorrenix.proapp.helpers.textwatchers;

import android.text.Editable;
import android.text.TextWatcher;

public interface OnTextChangedWatcher extends TextWatcher {

    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    default void afterTextChanged(Editable s) {

    }

}
