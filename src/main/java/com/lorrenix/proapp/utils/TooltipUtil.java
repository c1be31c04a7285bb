/*
 * Builds Balloon tooltips and shows them below a given anchor view, with the same white 15sp text,
 * dark rounded background and fade animation. The image-upload tooltip is saved under a preference
 * name with a show count of 1, so the library caps how often it appears, and it is posted with a
 * half-second delay. The discounted-price explanation takes its text from the caller and shows at
 * once, with no cap.
 */
package com.lorrenix.proapp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import com.lorrenix.proapp.R;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.ArrowPositionRules;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

public class TooltipUtil {
    public static void showImageInstructionTooltip(Context context, View view) {
        // Takes half the width; the text comes from a string resource and the arrow points up at
        // the anchor.
        final Balloon balloon = new Balloon.Builder(context)
            .setWidthRatio(0.50f)
            .setHeight(Integer.MIN_VALUE)
            .setTextResource(R.string.image_upload_tooltip_text)
            .setTextColorResource(R.color.white)
            .setTextSize(15f)
            .setArrowOrientation(ArrowOrientation.TOP)
            .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
            .setArrowSize(20)
            .setPadding(12)
            .setCornerRadius(5f)
            .setBackgroundColorResource(R.color.outer_space)
            .setBalloonAnimation(BalloonAnimation.FADE)
            .setPreferenceName("ImageInstructionTooltip")
            .setShowCounts(1)
            .build();

        // Posted to the main looper with a 500 ms delay, so the balloon is shown on the main
        // thread after this method has returned.
        new Handler(Looper.getMainLooper()).postDelayed(() -> balloon.showAlignBottom(view), 500);
    }

    public static void showDiscountedRepairPriceExplanation(Context context, View view, String text) {
        // Wider, at 70%, with start-aligned text for longer caller-supplied explanations and a
        // smaller arrow.
        final Balloon balloon = new Balloon.Builder(context)
            .setWidthRatio(0.70f)
            .setHeight(Integer.MIN_VALUE)
            .setText(text)
            .setTextColorResource(R.color.white)
            .setTextGravity(Gravity.START)
            .setTextSize(15f)
            .setArrowOrientation(ArrowOrientation.BOTTOM)
            .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
            .setArrowSize(10)
            .setPadding(12)
            .setCornerRadius(5f)
            .setBackgroundColorResource(R.color.outer_space)
            .setBalloonAnimation(BalloonAnimation.FADE)
            .build();

        // Shown right away; without a preference name the show count is not tracked, so it appears
        // on every call.
        balloon.showAlignBottom(view);
    }
}
