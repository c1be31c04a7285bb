/*
 * Shows one estimate question as a labelled text field with an optional voice-input mode.
 * setQuestion sets the label, hint, input type and microphone button from the question, and stores
 * the question for isFilled. The microphone button's tag holds the recording state. The mic,
 * cancel and end buttons flip that state through showRecordingInProgress, swapping the input row
 * for the listening row, and only then notify the VoiceActionCallback. showRequired marks the
 * field, and the next text change clears the mark.
 */
package com.lorrenix.proapp.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.constants.SuperConfig;
import com.lorrenix.proapp.entities.EstimateQuestion;
import com.lorrenix.proapp.entities.TaxonomyQuestionType;
import com.lorrenix.proapp.helpers.DecimalDigitsInputFilter;
import com.lorrenix.proapp.helpers.FirebaseRemoteConfigHelper;
import com.lorrenix.proapp.helpers.SpeechToTextHelper;
import com.lorrenix.proapp.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.proapp.helpers.textwatchers.PhoneTextWatcher;
import com.lorrenix.proapp.utils.DispatchUtil;
import com.lorrenix.proapp.utils.ResourcesUtil;

import timber.log.Timber;

public class EditTextQuestionView extends QuestionView {

    protected EditText editText;
    private View requiredView;
    private TextView tvLabel;
    private ViewGroup vgInputContainer;
    private ViewGroup vgListeningContainer;
    private ImageView voiceView;
    private ImageView btnCancelRecording;
    private TextView btnEndRecording;
    /**
     * Null until setQuestion runs; until then isFilled uses only the non-empty check.
     */
    private EstimateQuestion question;
    private VoiceActionCallback voiceActionCallback;

    public EditTextQuestionView(Context context) {
        this(context, null);
    }

    public EditTextQuestionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditTextQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public EditTextQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Order matters: the layout must be inflated before initViews looks up its children, and
     * extractAttributes uses the label that initViews found.
     */
    protected void init(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.item_question_edit_text, this, true);

        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setClipToPadding(false);

        initViews();
        extractAttributes(attrs);
    }

    protected void initViews() {
        this.tvLabel = findViewById(R.id.iqet_label);
        this.editText = findViewById(R.id.iqet_edit_text);
        // Gives the field a fresh id so several of these views in one hierarchy don't share the
        // layout id, which would make their saved text clash on state restore.
        this.editText.setId(generateViewId());
        this.requiredView = findViewById(R.id.iqet_required);
        this.voiceView = findViewById(R.id.iqet_mic);
        this.btnCancelRecording = findViewById(R.id.iqet_cancel_recording);
        this.btnEndRecording = findViewById(R.id.iqet_end_recording);
        this.vgInputContainer = findViewById(R.id.iqet_input_container);
        this.vgListeningContainer = findViewById(R.id.iqet_listening_container);

        // Any edit undoes showRequired: the hint returns to its normal colour and the required
        // marker is hidden.
        editText.addTextChangedListener((OnTextChangedWatcher) (s, start, before, count) -> {
            editText.setHintTextColor(ResourcesUtil.getColor(getContext(), R.color.lynch));
            requiredView.setVisibility(GONE);
        });

        voiceView.setOnClickListener(v -> {
            // A null or FALSE tag means idle, so a tap starts recording; with no callback set, the
            // tap does nothing. The identity check works because showRecordingInProgress stores
            // only the Boolean.TRUE or Boolean.FALSE constants.
            if (voiceActionCallback != null && (voiceView.getTag() == null || voiceView.getTag() == Boolean.FALSE)) {
                showRecordingInProgress(true);
                voiceActionCallback.onStartVoiceInputAction();
            }
        });

        btnCancelRecording.setOnClickListener(v -> {
            // Acts only while recording, and switches the view back to the input row before
            // onCancelVoiceInputAction is called.
            if (voiceActionCallback != null && voiceView.getTag() != null && voiceView.getTag() == Boolean.TRUE) {
                showRecordingInProgress(false);
                voiceActionCallback.onCancelVoiceInputAction();
            }
        });

        btnEndRecording.setOnClickListener(v -> {
            if (voiceActionCallback != null && voiceView.getTag() != null && voiceView.getTag() == Boolean.TRUE) {
                showRecordingInProgress(false);
                voiceActionCallback.onStopVoiceInputAction();
            }
        });
    }

    private void extractAttributes(AttributeSet attrs) {
        // A view built in code passes null attrs, leaving the label visible as inflated.
        if (attrs != null) {
            TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.EditTextQuestionView, 0, 0);
            try {
                // First styleable attribute hides the label
                boolean isSpecial = arr.getBoolean(R.styleable.EditTextQuestionView_isSpecial, false);
                tvLabel.setVisibility(isSpecial ? GONE : VISIBLE);
            } catch (RuntimeException e) {
                Timber.e(e);
            } finally {
                arr.recycle();
            }
        }
    }

    public void showRecordingInProgress(boolean showListeningState) {
        if (showListeningState) {
            voiceView.setTag(Boolean.TRUE);
            vgListeningContainer.setVisibility(VISIBLE);
            vgInputContainer.setVisibility(GONE);
        } else {
            voiceView.setTag(Boolean.FALSE);
            vgListeningContainer.setVisibility(GONE);
            vgInputContainer.setVisibility(VISIBLE);
        }
    }

    public void setQuestion(EstimateQuestion question) {
        this.question = question;
        setLabel(question.getLabel());

        if (question.getPlaceholder() != null) {
            // Turns the two-character sequence backslash-n in the placeholder into a real line
            // break.
            setHint(question.getPlaceholder().replace("\\n", "\n"));
        } else {
            setHint(null);
        }

        // Runs after setLabel, so the optional suffix lands after the label text. Calling
        // setQuestion again replaces the label first, so the suffix is not doubled.
        if (!question.isRequired()) {
            appendLabel(" ");
            appendLabel(getContext().getString(R.string.optional_in_brackets));
        }

        // TextUtils.isEmpty covers both a null and an empty placeholder, so the default hint
        // replaces only a missing one.
        if (DispatchUtil.isModelNumberQuestion(question) && TextUtils.isEmpty(question.getPlaceholder())) {
            setHint(getResources().getString(R.string.enter_model_number));
        }

        if (DispatchUtil.isSerialNumberQuestion(question) && TextUtils.isEmpty(question.getPlaceholder())) {
            setHint(getResources().getString(R.string.enter_serial_number));
        }

        if (question.getInputType() == TaxonomyQuestionType.TEXT_AREA) {
            setupTextArea();
        }

        if (question.isPhoneType()) {
            new PhoneTextWatcher(editText);
        }

        if (question.isCurrencyType()) {
            // setFilters replaces any filters already on the field with the decimal-digit filter
            // alone.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter()});
        }

        // The microphone shows only when a speech recognizer is available and the remote flag is
        // on; otherwise voice input cannot be started.
        voiceView.setVisibility(
                SpeechToTextHelper.Companion.isSpeechRecognizerAvailable(voiceView.getContext()) && FirebaseRemoteConfigHelper.INSTANCE.isSpeechAiEnabled()
                ? VISIBLE : GONE
        );

        // Stores the question as the view's tag, so code holding only the view can recover it.
        setTag(question);
    }

    public void setupTextArea() {
        editText.setLines(4);
        int verticalPadding = ResourcesUtil.getDimensionPixelSize(getContext(), R.dimen.default_half_margin);
        editText.setPadding(0, verticalPadding, 0, verticalPadding);
    }

    @Override
    public void showRequired() {
        requiredView.setVisibility(VISIBLE);
        editText.setHintTextColor(ResourcesUtil.getColor(getContext(), R.color.red));
    }

    public void setLabel(int labelId) {
        tvLabel.setText(labelId);
    }

    public void setLabel(String label) {
        tvLabel.setText(label);
    }

    public void appendLabel(String label) {
        tvLabel.append(label);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void addOnTextChangeListener(OnTextChangedWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public void setVoiceActionCallback(VoiceActionCallback voiceActionCallback) {
        this.voiceActionCallback = voiceActionCallback;
    }

    @Override
    public boolean isFilled() {
        if (question != null && question.isPhoneType()) {
            // Counts characters, not digits, so any separators in the text count toward the
            // minimum of 7. A bare 555010 has 6 characters and is not filled.
            return editText.getText().length() >= SuperConfig.PHONE_NUMBER_MIN_DIGITS;
        }
        // Any character, including a space, counts as filled.
        return editText.getText().length() > 0;
    }

    /**
     * Each method is called after the view has already switched between the input and listening
     * rows.
     */
    public interface VoiceActionCallback {
        void onStartVoiceInputAction();

        void onStopVoiceInputAction();

        void onCancelVoiceInputAction();
    }
}
