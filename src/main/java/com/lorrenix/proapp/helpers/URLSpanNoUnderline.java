package com.lorrenix.proapp.helpers;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * Helper class to remove underline from link in html text
 */

public class URLSpanNoUnderline extends URLSpan {

    public URLSpanNoUnderline(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint drawState) {
        super.updateDrawState(drawState);
        // Must follow the super call, which turns the underline on. Called first, it would be
        // overwritten.
        drawState.setUnderlineText(false);
    }
}
