/*
 * Touch listener that turns a tap on one compound drawable of an EditText into an onDrawableClick
 * call. On ACTION_DOWN it records whether the touch fell in the chosen drawable's region, and on
 * ACTION_UP it fires only if both the down and the up landed there, so a press that starts
 * elsewhere or slides off is ignored. Subclasses supply onDrawableClick, and because the listener
 * returns false the EditText still handles every touch itself.
 */
package com.lorrenix.proapp.helpers;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.IntDef;

import com.lorrenix.proapp.utils.Util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class DrawableClickListener implements View.OnTouchListener {
    public static final int DRAWABLE_LEFT = 0;
    public static final int DRAWABLE_TOP = 1;
    public static final int DRAWABLE_RIGHT = 2;
    public static final int DRAWABLE_BOTTOM = 3;
    private final int drawablePosition;
    /**
     * Ten density-independent pixels of slack on each side of the hit region, converted to pixels
     * once when the listener is created.
     */
    private final int allowedOffset = Util.dpToPx(10);
    /**
     * Carries the down result to the following up event; a down off the drawable resets it to
     * false.
     */
    private boolean actionDownOnDrawable = false;

    public DrawableClickListener(@DrawablePosition int drawablePosition) {
        this.drawablePosition = drawablePosition;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The cast means this listener may only be attached to an EditText; any other view throws
        // ClassCastException.
        EditText editText = (EditText) view;

        Drawable[] compoundDrawables = editText.getCompoundDrawables();
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!Util.isArrayEmpty(compoundDrawables)) {
                // getCompoundDrawables returns left, top, right and bottom in that order, which
                // matches the position constants 0 to 3 used as the index.
                Drawable drawable = compoundDrawables[drawablePosition];
                if (drawable != null) {
                    Rect bounds = drawable.getBounds();
                    int leftMargin = 0;
                    int topMargin = 0;
                    // Margins are added only for LinearLayout layout params; with any other params
                    // the raw touch coordinates are used.
                    if (editText.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                        leftMargin = ((LinearLayout.LayoutParams) editText.getLayoutParams()).leftMargin;
                        topMargin = ((LinearLayout.LayoutParams) editText.getLayoutParams()).topMargin;
                    }

                    // Event coordinates are relative to the view; the margins are added before
                    // they are compared with getLeft and getRight below.
                    int x = (int) event.getX() + leftMargin;
                    int y = (int) event.getY() + topMargin;

                    // The touch area is measured from the chosen drawable's edge of the view, widened
                    // by allowedOffset
                    boolean isOnDrawable;
                    switch (drawablePosition) {
                        case DRAWABLE_LEFT:
                            isOnDrawable = x >= editText.getLeft() + editText.getPaddingLeft() - allowedOffset &&
                                    x <= editText.getLeft() + editText.getPaddingLeft() + bounds.width() + allowedOffset
                                    && y >= editText.getPaddingTop() - allowedOffset &&
                                    y <= editText.getHeight() - editText.getPaddingBottom() + allowedOffset;
                            break;
                        case DRAWABLE_TOP:
                            isOnDrawable = x >= editText.getLeft() + editText.getPaddingLeft() - allowedOffset &&
                                    x <= editText.getRight() - editText.getPaddingRight() + allowedOffset
                                    && y >= editText.getPaddingTop() - allowedOffset &&
                                    y <= editText.getPaddingTop() + bounds.height() + allowedOffset;
                            break;
                        case DRAWABLE_BOTTOM:
                            isOnDrawable = x >= editText.getLeft() + editText.getPaddingLeft() - allowedOffset &&
                                    x <= editText.getRight() - editText.getPaddingRight() + allowedOffset
                                    && y >= editText.getHeight() - editText.getPaddingBottom() - bounds.height() - allowedOffset &&
                                    y <= editText.getHeight() - editText.getPaddingBottom() + allowedOffset;
                            break;
                        // The right position, and any other value, tests a strip ending at the
                        // right padding: with right 500, drawable width 48, right padding 16 and
                        // an offset of 30 px, x must lie between 422 and 514.
                        default:
                            isOnDrawable = x >= editText.getRight() - bounds.width() - allowedOffset &&
                                    x <= editText.getRight() - editText.getPaddingRight() + allowedOffset
                                    && y >= editText.getPaddingTop() - allowedOffset &&
                                    y <= editText.getHeight() - editText.getPaddingBottom() + allowedOffset;
                            break;
                    }

                    // Only down and up reach here: down stores the hit test, and up fires only
                    // when both it and the stored down hit, so an up without a matching down does
                    // nothing.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        actionDownOnDrawable = isOnDrawable;
                    } else if (isOnDrawable && actionDownOnDrawable) {
                        onDrawableClick();
                    }
                }
            }
        }
        // Returning false leaves the event unconsumed, so the EditText keeps its normal focus and
        // cursor handling.
        return false;
    }

    public abstract void onDrawableClick();

    /**
     * Limits the constructor argument to the four position constants for lint checks; SOURCE
     * retention keeps the annotation out of the compiled class.
     */
    @IntDef(value = {DRAWABLE_LEFT, DRAWABLE_RIGHT, DRAWABLE_TOP, DRAWABLE_BOTTOM})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DrawablePosition {
    }
}
