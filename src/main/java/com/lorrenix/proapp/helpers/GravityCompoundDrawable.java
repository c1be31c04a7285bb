/*
 * Wraps a drawable so that, used as a compound drawable, it is drawn toward the top of the canvas
 * rather than its vertical center. Size, alpha, color filter and opacity are forwarded to the
 * wrapped drawable; only draw differs, by shifting the canvas up before drawing.
 */
package com.lorrenix.proapp.helpers;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public class GravityCompoundDrawable extends Drawable {

    private final Drawable innerDrawable;
    private final int halfDrawable;

    public GravityCompoundDrawable(Drawable innerDrawable) {
        this(innerDrawable, 0);
    }

    public GravityCompoundDrawable(Drawable innerDrawable, int minHeight) {
        this.innerDrawable = innerDrawable;
        // Half of the drawable's height (at least minHeight); after translating to the top
        // the drawable is shifted down by this amount.
        halfDrawable = Math.max(innerDrawable.getIntrinsicHeight(), minHeight) / 2;

    }

    @Override
    public int getIntrinsicWidth() {
        return innerDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return innerDrawable.getIntrinsicHeight();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        int viewHeight = canvas.getHeight();
        // Example: a 100 px tall canvas and a 24 px drawable give centerY 50 and halfDrawable 12,
        // so the canvas is shifted by -50 + 12 = -38 px.
        int centerY = viewHeight / 2;
        // The save and the later restore keep the translation from affecting anything drawn on
        // this canvas afterwards.
        canvas.save();
        // translate the canvas.
        canvas.translate(0, -centerY + halfDrawable);
        innerDrawable.draw(canvas);
        // Translate the canvas back.
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        innerDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        innerDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return innerDrawable.getOpacity();
    }
}
