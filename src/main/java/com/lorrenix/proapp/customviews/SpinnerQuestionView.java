/*
 * Renders a single-choice question as a spinner whose first entry is a placeholder, plus an image
 * picker and an extra input that appear depending on the chosen option. setQuestion fills the
 * label and options and stores the question as the view's tag, which the callbacks and isRequired
 * read back. Each selection clears the required marker and passes the option to the callback, or
 * null for the placeholder. It also hides the AI hint when the choice moves off the OCR-suggested
 * position and toggles the picker and extra input from the option's flags.
 */
package com.lorrenix.proapp.customviews;

import android.animation.LayoutTransition;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.SpinnerAdapter;
import com.lorrenix.proapp.entities.EstimateQuestion;
import com.lorrenix.proapp.entities.EstimateQuestionOption;
import com.lorrenix.proapp.entities.TaxonomyQuestionType;
import com.lorrenix.proapp.helpers.SimpleOnItemSelectedListener;
import com.lorrenix.proapp.utils.Util;

import java.util.List;

public class SpinnerQuestionView extends QuestionView implements SimpleOnItemSelectedListener {

    private TextView tvLabel;
    private TextView tvAiLabel;
    private Spinner spinner;
    private QuestionImagesView questionImagesView;
    private EditTextQuestionView additionalInputView;
    private SpinnerAdapter<EstimateQuestionOption> adapter;
    /**
     * The placeholder entry; setQuestion overwrites its label, and setOptions always puts this
     * same object at position 0.
     */
    private EstimateQuestionOption selectOption;
    private SpinnerQuestionViewCallback callback;
    private View requiredView;
    /**
     * -1 means there is no OCR suggestion; setAiMessage stores the suggested position here, so a
     * later, different selection can hide the AI label.
     */
    private int ocrAnswerPosition = -1;

    public SpinnerQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public SpinnerQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    public SpinnerQuestionView(Context context) {
        this(context, null);
    }

    public SpinnerQuestionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.item_question_spinner, this, true);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setClipToPadding(false);
        // Animates the picker and extra input as onItemSelected shows or hides them.
        setLayoutTransition(new LayoutTransition());

        initViews();
    }

    private void initViews() {
        tvLabel = findViewById(R.id.iqs_label);
        tvAiLabel = findViewById(R.id.iqs_ai_text);
        spinner = findViewById(R.id.iqs_spinner);

        questionImagesView = findViewById(R.id.iqs_images);
        questionImagesView.setCallback(new QuestionImagesView.QuestionImagesViewCallback() {
            @Override
            public void onAddImageClicked() {
                if (callback != null) {
                    callback.onAddImageClicked((EstimateQuestion) getTag());
                }
            }

            @Override
            public void onRemoveImageClicked(Uri uri) {
                if (callback != null) {
                    callback.onRemoveImageClicked((EstimateQuestion) getTag(), uri);
                }
            }
        });
        adapter = new SpinnerAdapter<>(getContext());
        selectOption = new EstimateQuestionOption(-1, getContext().getString(R.string.select));

        spinner.setAdapter(adapter);
        additionalInputView = findViewById(R.id.iqs_additional_input);
        // A generated id keeps this nested view's id distinct from the same layout id in other
        // instances on one screen, since Android saves and restores view state by id.
        additionalInputView.setId(View.generateViewId());
        requiredView = findViewById(R.id.iqs_required);
    }

    /**
     * The placeholder's label is changed in place before setOptions puts the same object back at
     * position 0; a question that isn't required gets the "optional" suffix on its label.
     */
    public void setQuestion(EstimateQuestion question) {
        selectOption.setLabel(question.getPlaceholder());
        setLabel(question.getLabel());
        if (!question.isRequired()) {
            appendLabel(" ");
            appendLabel(getContext().getString(R.string.optional_in_brackets));
        }
        setOptions(question.getAnswers());
        setOnItemSelectedListener(this);
        setTag(question);
    }

    public void setLabel(int resId) {
        tvLabel.setText(resId);
    }

    public void setLabel(String string) {
        tvLabel.setText(string);
    }

    /**
     * Positions include the placeholder at 0, so the first real answer is at 1.
     */
    public void setAiMessage(int ocrAnswerPosition, String message) {
        tvAiLabel.setVisibility(VISIBLE);
        tvAiLabel.setText(message);
        Util.applyAiGradient(tvAiLabel);
        spinner.setSelection(ocrAnswerPosition);
        this.ocrAnswerPosition = ocrAnswerPosition;
    }

    public void appendLabel(String string) {
        tvLabel.append(string);
    }

    /**
     * Option i of the list ends up at spinner position i + 1, after the placeholder.
     */
    public void setOptions(List<EstimateQuestionOption> options) {
        adapter.clear();
        adapter.add(selectOption);
        adapter.addAll(options);
    }

    /**
     * onItemSelected later clears the marker and the adapter flag, but not the extra input's
     * required state.
     */
    public void showRequired() {
        requiredView.setVisibility(VISIBLE);
        additionalInputView.showRequired();
        adapter.setRequired(true);
    }

    /**
     * E.g. a chosen option whose extra input is hidden counts as filled; the same option with the
     * input visible is filled only if additionalInputView.isFilled() returns true.
     */
    public boolean isFilled() {
        return getSelectedOption() != null && (additionalInputView.getVisibility() != VISIBLE || additionalInputView.isFilled());
    }

    public void setSelectedOption(EstimateQuestionOption option) {
        int position = adapter.getPosition(option);
        // -1 means the option isn't in the adapter, and the current selection is kept.
        if (position == -1) return;
        spinner.setSelection(position);
    }

    public void setAdditionalInput(String value) {
        additionalInputView.setText(value);
    }

    /**
     * Returns null for an out-of-range position or for the placeholder, so callers never get the
     * placeholder back.
     */
    public EstimateQuestionOption getSelectedOption() {
        if (spinner.getSelectedItemPosition() < 0 || spinner.getSelectedItemPosition() >= adapter.getCount()) {
            return null;
        }
        EstimateQuestionOption selectedOption = adapter.getItem(spinner.getSelectedItemPosition());
        if (selectOption.equals(selectedOption)) {
            selectedOption = null;
        }
        return selectedOption;
    }

    public String getAdditionalInput() {
        return additionalInputView.getText();
    }

    private void setOnItemSelectedListener(SimpleOnItemSelectedListener onItemSelectedListener) {
        spinner.setOnItemSelectedListener(onItemSelectedListener);
    }

    public void addImages(List<Uri> uris) {
        if (uris != null) {
            questionImagesView.addImages(uris);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        EstimateQuestionOption selectedOption = getSelectedOption();
        requiredView.setVisibility(GONE);
        adapter.setRequired(false);
        if (callback != null) {
            callback.onOptionSelected((EstimateQuestion) getTag(), selectedOption);
        }
        // Only when a suggestion exists and a different position is chosen; choosing the
        // suggestion again does not show the label again.
        if (ocrAnswerPosition != -1 && ocrAnswerPosition != position) {
            tvAiLabel.setVisibility(GONE);
        }
        // Picking the placeholder gives null here, so the picker keeps whatever visibility it had
        // before.
        if (selectedOption != null && !selectOption.equals(selectedOption)) {
            questionImagesView.setVisibility(selectedOption.isUploadPhotos() ? VISIBLE : GONE);
        }
        // A null or UNKNOWN input type hides the extra input; any other type sets the hint and
        // shows it, switching to text-area mode only for TEXT_AREA.
        if (selectedOption != null &&
                selectedOption.getAdditionalInputType() != null &&
                selectedOption.getAdditionalInputType() != TaxonomyQuestionType.UNKNOWN) {
            additionalInputView.setHint(selectedOption.getAdditionalInputPlaceholder());
            if (selectedOption.getAdditionalInputType() == TaxonomyQuestionType.TEXT_AREA) {
                additionalInputView.setupTextArea();
            }
            additionalInputView.setVisibility(VISIBLE);
        } else {
            additionalInputView.setVisibility(GONE);
        }
    }

    public void setCallback(SpinnerQuestionViewCallback callback) {
        this.callback = callback;
    }

    public interface SpinnerQuestionViewCallback {
        void onOptionSelected(EstimateQuestion question, EstimateQuestionOption option);

        void onAddImageClicked(EstimateQuestion question);

        void onRemoveImageClicked(EstimateQuestion question, Uri uri);
    }
}
