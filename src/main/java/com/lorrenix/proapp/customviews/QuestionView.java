/*
 * Base for question widgets in a form: each subclass reports whether it is filled and shows its
 * own required marker, and the required flag comes from the EstimateQuestion stored as the view's
 * tag.
 */
package com.lorrenix.proapp.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lorrenix.proapp.entities.EstimateQuestion;

public abstract class QuestionView extends LinearLayout {

    public QuestionView(Context context) {
        super(context);
    }

    public QuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract void showRequired();

    public abstract boolean isFilled();

    /**
     * Returns false until a question is set as the tag; a tag of any other type throws
     * ClassCastException.
     */
    public boolean isRequired() {
        EstimateQuestion tag = (EstimateQuestion) getTag();
        return tag != null && tag.isRequired();
    }
}
