/*
 * Adds a camera button and an AI message label to the edit-text question view. The overridden
 * initViews finds both views and sends camera clicks to the callback given in the first
 * constructor. setQuestion shows the camera for questions that DispatchUtil.isOcrCandidateQuestion
 * accepts. setAiMessage prefills the field and keeps the label shown until the field's text
 * differs from the prefilled message.
 */
package com.lorrenix.proapp.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.EstimateQuestion;
import com.lorrenix.proapp.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.proapp.utils.DispatchUtil;
import com.lorrenix.proapp.utils.Util;

public class EditTextQuestionWithCameraView extends EditTextQuestionView {

    private View cameraView;
    private TextView tvAiLabel;

    private UploadImageActionCallback imageActionCallback;
    private OnTextChangedWatcher aiMessageWatcher;

    public EditTextQuestionWithCameraView(Context context,
                                          UploadImageActionCallback imageActionCallback) {
        super(context, null);
        // The click lambda reads this field when the click happens, not when the listener is
        // created, so assigning it after super(...) still takes effect.
        this.imageActionCallback = imageActionCallback;
    }

    public EditTextQuestionWithCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextQuestionWithCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextQuestionWithCameraView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    @Override
    protected void initViews() {
        super.initViews();
        cameraView = findViewById(R.id.iqet_camera);
        // The click is forwarded to imageActionCallback, which the attribute-set constructors
        // leave null.
        cameraView.setOnClickListener(view -> {
            if (imageActionCallback != null) imageActionCallback.onUploadImageAction();
        });
        tvAiLabel = findViewById(R.id.iqet_message_text);
    }

    @Override
    public void setQuestion(EstimateQuestion question) {
        super.setQuestion(question);
        // The camera is only ever made visible here; for other questions its visibility stays as
        // the layout or an earlier call left it.
        if (DispatchUtil.isOcrCandidateQuestion(question)) {
            cameraView.setVisibility(VISIBLE);
        }
    }

    /**
     * The label shows the string resource infoMessageId, while message is what goes into the
     * field.
     */
    public void setAiMessage(final String message, int infoMessageId) {
        tvAiLabel.setVisibility(VISIBLE);
        tvAiLabel.setText(getContext().getString(infoMessageId));
        Util.applyAiGradient(tvAiLabel);
        // The watcher of an earlier message is removed, and the text is set before the new one is
        // added, so this initial fill is passed to neither.
        if (aiMessageWatcher != null) editText.removeTextChangedListener(aiMessageWatcher);
        editText.setText(message);
        editText.addTextChangedListener(aiMessageWatcher = (s, start, before, count) -> {
            // The label hides on the first edit that makes the text differ from message, e.g.
            // typing one extra character; restoring the exact text does not show it again, because
            // nothing here sets it back to VISIBLE.
            if (!message.equals(s.toString())) {
                tvAiLabel.setVisibility(GONE);
            }
        });
    }

    public interface UploadImageActionCallback {
        void onUploadImageAction();
    }
}
