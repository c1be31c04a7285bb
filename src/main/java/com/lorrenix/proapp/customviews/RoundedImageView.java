/*
 * Draws an image view with rounded corners by rendering it offscreen and then erasing the corners
 * with a mask. Each draw renders the normal content into a new ARGB bitmap, clears the mask's
 * opaque pixels (everything outside a rounded rectangle) with CLEAR mode, and copies the result to
 * the real canvas. The corner radius is fixed at 3 dp.
 */
package com.lorrenix.proapp.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {

    private static final float DEFAULT_CORNER_RADIUS = 3.0f;

    private Paint paint;

    private Paint maskPaint;

    private float cornerRadius;

    private Bitmap maskBitmap;


    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {

        // The 3 dp radius is converted to pixels using the display density, e.g. 3 × 2.0 = 6 px at
        // density 2.
        cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_CORNER_RADIUS, getResources().getDisplayMetrics());

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // This keeps the view's drawing path running, so the draw override below is called.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // A new full-size bitmap is created on every draw; Bitmap.createBitmap throws
        // IllegalArgumentException if the width or height is 0, such as before layout.
        Bitmap offscreenBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas offscreenCanvas = new Canvas(offscreenBitmap);
        super.draw(offscreenCanvas);
        // The mask is built from the size at the first draw and reused until the size changes.
        if (maskBitmap == null || maskBitmap.getWidth() != getWidth() || maskBitmap.getHeight() != getHeight()) {
            maskBitmap = createMask(getWidth(), getHeight());
        }
        // Draw the mask
        offscreenCanvas.drawBitmap(maskBitmap, 0f, 0f, maskPaint);
        // Draw the masked image
        canvas.drawBitmap(offscreenBitmap, 0, 0, paint);
    }

    /**
     * The mask is filled opaque, then the rounded rectangle is cleared to transparent, leaving
     * only the four corners opaque. When the mask is drawn with CLEAR, those corners erase the
     * image beneath them. ALPHA_8 is enough because only alpha counts.
     */
    private Bitmap createMask(int width, int height) {
        final Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        final Canvas canvas = new Canvas(mask);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);

        canvas.drawRect(0, 0, width, height, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        RectF rectF = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        return mask;
    }
}
