/*
 * Draws a small clock face: a ring with notches at the top and bottom, two hands for a start and
 * an end time, and a filled wedge sweeping between them. setTimes turns the times into angles and
 * hand offsets. onSizeChanged scales the notches, hands and ring to the view height, and onDraw
 * paints from those cached values. setLightTheme and setAvailable pick the colours by rebuilding
 * both paints.
 */
package com.lorrenix.proapp.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.utils.Util;

import java.util.Calendar;

@Deprecated
public class ClockIconView extends View {

    private static final float NOTCH_HEIGHT_RATIO = 0.08f;
    private static final float CLOCK_HANDS_HEIGHT_RATIO = 0.33f;
    private int notchHeight;
    private float startTimeX;
    private float startTimeY;
    private float endTimeX;
    private float endTimeY;
    private int clockHandsLength;
    private float ringRadius;
    private Paint strokePaint;
    private Paint timeSlotPaint;
    private int strokeWidth = Util.dpToPx(1);
    /**
     * Built lazily in onDraw from the ring radius and cleared in onSizeChanged, so a new size
     * rebuilds it.
     */
    private RectF timeSlotRect = null;

    /**
     * Canvas angles run clockwise from three o'clock, so -90 points straight up. The sweep starts
     * at zero, so no wedge shows until setTimes runs.
     */
    private float startTimeDegrees = -90;
    private float endTimeDegrees = 0;
    private float durationTimeDegrees = 0;

    private boolean isLightTheme = false;
    private boolean isAvailable = true;

    public ClockIconView(Context context) {
        this(context, null);
    }

    public ClockIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClockIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public ClockIconView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setupPaints();
    }

    /**
     * Reads isAvailable and isLightTheme, so it must rerun whenever either changes. The
     * constructor call uses their defaults, giving the available, non-light colours.
     */
    private void setupPaints() {
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        int colorStroke;
        if (isAvailable) {
            colorStroke = isLightTheme ? R.color.white : R.color.outer_space;
        } else {
            colorStroke = R.color.tower_gray;
        }
        strokePaint.setColor(ContextCompat.getColor(getContext(), colorStroke));

        timeSlotPaint = new Paint();
        timeSlotPaint.setStyle(Paint.Style.FILL);
        timeSlotPaint.setAntiAlias(true);
        int timeColor;
        if (isAvailable) {
            timeColor = isLightTheme ? R.color.white_56 : R.color.outer_space_50;
        } else {
            timeColor = R.color.tower_gray_40;
        }
        timeSlotPaint.setColor(ContextCompat.getColor(getContext(), timeColor));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passes the height spec as both dimensions, so the width is measured like the height and
        // the view comes out square.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        notchHeight = (int) (h * NOTCH_HEIGHT_RATIO);
        clockHandsLength = (int) (h * CLOCK_HANDS_HEIGHT_RATIO);
        // Insets the radius by half the stroke so the ring's line stays inside the view. With h =
        // 48 and a 3 px stroke, integer division gives 24 - 1 = 23.
        ringRadius = (h / 2) - (strokeWidth / 2);
        timeSlotRect = null;
        // Hand length depends on the height, so the offsets are recomputed here as well as in
        // setTimes.
        updateClockHandsCoordinates();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = canvas.getWidth() / 2;
        float centerY = canvas.getHeight() / 2;

        if (timeSlotRect == null) {
            timeSlotRect = new RectF(centerX - ringRadius, centerY - ringRadius, centerX + ringRadius, centerY + ringRadius);
        }

        canvas.drawArc(timeSlotRect, startTimeDegrees, durationTimeDegrees, true, timeSlotPaint);
        canvas.drawCircle(centerX, centerY, ringRadius, strokePaint);
        // Each notch runs from one stroke width inside the top or bottom edge inward to
        // notchHeight.
        canvas.drawLine(centerX, strokeWidth, centerX, notchHeight, strokePaint);
        canvas.drawLine(centerX, canvas.getHeight() - strokeWidth, centerX, canvas.getHeight() - notchHeight, strokePaint);
        canvas.drawLine(centerX, centerY, centerX + startTimeX, centerY + startTimeY, strokePaint);
        canvas.drawLine(centerX, centerY, centerX + endTimeX, centerY + endTimeY, strokePaint);
    }

    /**
     * Maps the start and end times onto a 12-hour dial.
     */
    public void setTimes(Calendar start, Calendar end) {
        // Minutes since midnight, so 9:30 gives 570; the date part of each Calendar is ignored.
        float startTime = start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE);
        float endTime = end.get(Calendar.HOUR_OF_DAY) * 60 + end.get(Calendar.MINUTE);

        // Example for 9:30 to 14:00. The start is 570 min, giving 570*360/720 - 90 = 195°. The end
        // is 840 % 720 = 120, giving 60 - 90 = -30°. The sweep is (270 + 1440) % 720 = 270, giving
        // 135°; the day added first keeps a slot past midnight from sweeping backwards. A span of
        // exactly 12 hours sweeps 0°, so no wedge is drawn.
        startTimeDegrees = (startTime % (12 * 60)) * 360 / (12 * 60) - 90;
        endTimeDegrees = (endTime % (12 * 60)) * 360 / (12 * 60) - 90;
        durationTimeDegrees = ((endTime - startTime + 24 * 60) % (12 * 60)) * 360 / (12 * 60);

        updateClockHandsCoordinates();
        invalidate();
    }

    private void updateClockHandsCoordinates() {
        // Offsets are relative to the centre, and canvas y grows downward. For 195°, cos ≈ -0.97
        // and sin ≈ -0.26, which puts the hand to the left and slightly up.
        startTimeX = (float) (Math.cos(Math.toRadians(startTimeDegrees)) * clockHandsLength);
        startTimeY = (float) (Math.sin(Math.toRadians(startTimeDegrees)) * clockHandsLength);
        endTimeX = (float) (Math.cos(Math.toRadians(endTimeDegrees)) * clockHandsLength);
        endTimeY = (float) (Math.sin(Math.toRadians(endTimeDegrees)) * clockHandsLength);
    }

    public void setLightTheme(boolean lightTheme) {
        // Skips rebuilding the paints and redrawing when the value is unchanged.
        if (isLightTheme == lightTheme) return;

        isLightTheme = lightTheme;
        setupPaints();
        invalidate();
    }

    public void setAvailable(boolean available) {
        if (isAvailable == available) return;

        isAvailable = available;
        setupPaints();
        invalidate();
    }
}
