package com.lorrenix.proapp.utils;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

/**
 * Colours the spanned text with a horizontal gradient from startColor to endColor.
 */
public class GradientSpan extends CharacterStyle implements UpdateAppearance {

    private final int startColor;
    private final int endColor;

    public GradientSpan(Context context, @ColorRes int startColor, @ColorRes int endColor) {
        this.startColor = ContextCompat.getColor(context, startColor);
        this.endColor = ContextCompat.getColor(context, endColor);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // The span's position and width are not known here, so the gradient runs over about a
        // dozen characters and repeats mirrored.
        tp.setShader(new LinearGradient(0, 0, tp.getTextSize() * 6, 0, startColor, endColor, Shader.TileMode.MIRROR));
    }
}
