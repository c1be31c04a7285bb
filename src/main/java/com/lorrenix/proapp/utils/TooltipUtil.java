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
        // Half the screen width.
        final Balloon balloon = new Balloon.Builder(context)
            .setWidthRatio_2(0.50f)
            .setHeight_2(Integer.MIN_VALUE)
            .setTextResource(R.string.image_upload_tooltip_text)
            .setTextColorResource(R.color.white)
            .setTextSize_2(15f)
            .setArrowOrientation_2(ArrowOrientation.TOP)
            .setArrowPositionRules_2(ArrowPositionRules.ALIGN_ANCHOR)
            .setArrowSize_2(20)
            .setPadding(12)
            .setCornerRadius_2(5f)
            .setBackgroundColorResource(R.color.outer_space)
            .setBalloonAnimation_2(BalloonAnimation.FADE)
            .setPreferenceName_2("ImageInstructionTooltip")
            .setShowCounts(1)
            .build();

        // Shown after 500 ms on the main looper, whatever thread the caller is on.
        new Handler(Looper.getMainLooper()).postDelayed(() -> balloon.showAlignBottom(view), 500);
    }

    /**
     * This tooltip has no preference name, so it shows on every call, immediately, at 70% of the
     * screen width.
     */
    public static void showDiscountedRepairPriceExplanation(Context context, View view, String text) {
        final Balloon balloon = new Balloon.Builder(context)
            .setWidthRatio_2(0.70f)
            .setHeight_2(Integer.MIN_VALUE)
            .setText_2(text)
            .setTextColorResource(R.color.white)
            .setTextGravity_2(Gravity.START)
            .setTextSize_2(15f)
            .setArrowOrientation_2(ArrowOrientation.BOTTOM)
            .setArrowPositionRules_2(ArrowPositionRules.ALIGN_ANCHOR)
            .setArrowSize_2(10)
            .setPadding(12)
            .setCornerRadius_2(5f)
            .setBackgroundColorResource(R.color.outer_space)
            .setBalloonAnimation_2(BalloonAnimation.FADE)
            .build();

        balloon.showAlignBottom(view);
    }
}
