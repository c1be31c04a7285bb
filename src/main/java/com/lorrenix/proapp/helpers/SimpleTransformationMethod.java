/*
 * Returns the source text unchanged and ignores focus changes. Setting it on a text view replaces
 * any other transformation, such as password masking, with one that shows the text as typed.
 */
package com.lorrenix.proapp.helpers;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

/**
 * Transformation method that shows the text unchanged.
 */
public class SimpleTransformationMethod implements TransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return source;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        // not used
    }
}
