/*
 * Renders a dynamic estimate questionnaire for the current dispatch, restores and collects its
 * answers, and attaches photos, voice input and OCR results to questions. Questions come from the
 * estimate wrapper or, when it holds none, from a network call. They are laid out as a flat list
 * of views in one container, where a selected option's child questions are inserted right after
 * their parent and tagged with it. Image picks go to the shared uploader, whose events come back
 * through a callback registered from onStart to onStop; an OCR upload then triggers a second
 * request whose result prefills matching fields. The upload scenario field, set before the picker
 * opens, decides how picks, limits, dialogs and upload events are handled.
 */
package com.lorrenix.proapp.fragments.estimate;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.constants.Constants;
import com.lorrenix.proapp.customviews.EditTextQuestionView;
import com.lorrenix.proapp.customviews.EditTextQuestionWithCameraView;
import com.lorrenix.proapp.customviews.QuestionView;
import com.lorrenix.proapp.customviews.SpinnerQuestionView;
import com.lorrenix.proapp.dialogs.ImageProcessingDialog;
import com.lorrenix.proapp.dialogs.OcrGuidelineDialog;
import com.lorrenix.proapp.dialogs.SuperPopupDialog;
import com.lorrenix.proapp.entities.AiPrompt;
import com.lorrenix.proapp.entities.EstimateAnswer;
import com.lorrenix.proapp.entities.EstimateQuestion;
import com.lorrenix.proapp.entities.EstimateQuestionOption;
import com.lorrenix.proapp.entities.OcrMetadata;
import com.lorrenix.proapp.entities.TaxonomyQuestionType;
import com.lorrenix.proapp.entities.requests.EstimateAiSpeechTextInput;
import com.lorrenix.proapp.entities.requests.OcrRequest;
import com.lorrenix.proapp.entities.responses.EstimateQnResponse;
import com.lorrenix.proapp.helpers.ChooseMediaHelper;
import com.lorrenix.proapp.helpers.FirebaseRemoteConfigHelper;
import com.lorrenix.proapp.helpers.ImageUploaderSingleton;
import com.lorrenix.proapp.helpers.SpeechToTextHelper;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.helpers.VertexHelper;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.RetrofitCallHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;
import com.lorrenix.proapp.utils.AiUtil;
import com.lorrenix.proapp.utils.DispatchUtil;
import com.lorrenix.proapp.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QuestionsEstimateFragment extends EstimateFragment implements SpinnerQuestionView.SpinnerQuestionViewCallback, ChooseMediaHelper.Callback {

    private ViewGroup vgQuestions;

    /**
     * Kept so onDestroyView can cancel the questions request if the view goes away before it
     * returns.
     */
    private Call<EstimateQnResponse> getEstimateQuestionsCall;

    private ChooseMediaHelper chooseMediaHelper;
    private SpeechToTextHelper speechToTextHelper;

    /**
     * Question whose spinner view asked for images; it is passed with every regular upload so the
     * uploaded image is attached to that question. OCR uploads ignore it.
     */
    private EstimateQuestion uploadRelatedQuestion;

    /**
     * Latest OCR request; it is replaced on each OCR upload event and cancelled by the processing
     * dialog's Cancel button or by onDestroyView.
     */
    private Call<OcrMetadata> getOcrDataCall;

    /**
     * Starts as NONE and is set by onAddImagesClicked before the picker opens; later reads decide
     * between one OCR image and regular question uploads.
     */
    private UploadScenario uploadScenario = UploadScenario.NONE;

    /**
     * Holds the most recently shown processing dialog so upload and OCR callbacks can dismiss it.
     */
    private ImageProcessingDialog imageProcessingDialog;

    /**
     * Receives uploader events only while subscribed, from onStart to onStop.
     */
    private final ImageUploaderSingleton.ImageEventCallback imageEventCallback = (event, imageResult) -> {
        switch (event) {
            case IMAGE_UPLOADED:
                // Uploads with no question, such as OCR images, add nothing to the question views.
                if (imageResult.getQuestion() != null) {
                    addImageToQuestion(imageResult.getQuestion(), imageResult.getUri());
                }
                // The OCR request is sent only for OCR uploads of this fragment's dispatch,
                // matched by confirmation number, so events for other dispatches start no request.
                if (getDispatch().getConfirmationNumber().equals(imageResult.getConfirmationNumber()) && imageResult.isOcr()) {
                    getOcrDataCall = ServiceBuilder.getEstimateWS()
                            .getOcrInfo(new OcrRequest(getDispatch().getContactEmail(), getDispatch().getConfirmationNumber(), imageResult.getImageFileName()));
                    getOcrDataCall.enqueue(new GetOcrDataCallback());
                }
                break;
            case ALL_IMAGES_UPLOADED:
                // In the OCR scenario the dialog stays up until GetOcrDataCallback dismisses it,
                // so this success toast is only for regular uploads.
                if (!isOcrScenario() && imageProcessingDialog != null) {
                    imageProcessingDialog.dismiss();
                    SuperToast.show(getContext(), R.string.media_uploaded_success_message, R.style.ToastSuccess);
                }
                break;
        }
    };

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_estimate_questions;
    }

    @Override
    protected void initViews(View view) {
        view.findViewById(R.id.feq_coverage_button)
                .setOnClickListener(v -> openClientsPlanCoverage());
        view.findViewById(R.id.feq_next_button)
                .setOnClickListener(v -> onNextClicked());

        vgQuestions = view.findViewById(R.id.feq_questions_container);
    }

    @Override
    protected void onCreateViewFinished() {
        super.onCreateViewFinished();

        // Helpers are created before any question view is built because the views' camera and
        // voice callbacks use them.
        chooseMediaHelper = new ChooseMediaHelper(this, this);
        speechToTextHelper = new SpeechToTextHelper(getActivity());
        speechToTextHelper.setupSpeechRecognizer();

        // Questions are fetched only once; when the wrapper already holds them, for example after
        // returning to this screen, the views are rebuilt from the stored questions and answers.
        if (Util.isListEmpty(getEstimateWrapper().getEstimateQuestions())) {
            showProgress();

            getEstimateQuestionsCall = ServiceBuilder.getEstimateWS()
                    .getEstimateQuestions(getDispatch().getTaxonomyId());
            getEstimateQuestionsCall.enqueue(new GetEstimateQuestionsCallback());
        } else {
            populateQuestions();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        ImageUploaderSingleton.getInstance().subscribe(imageEventCallback);
    }

    @Override
    public void onStop() {
        // Unsubscribing here pairs with the subscription in onStart, so uploader events raised
        // while stopped are not delivered to this callback.
        ImageUploaderSingleton.getInstance().unsubscribe(imageEventCallback);

        super.onStop();
    }

    /**
     * Clears the container first so a rebuild never duplicates views, then lays out the mapped
     * top-level questions from index 0 with no parent.
     */
    private void populateQuestions() {
        vgQuestions.removeAllViews();
        addQuestionsAtPosition(getEstimateWrapper().getMappedEstimateQuestions(), 0, null);
    }

    /**
     * Inserts consecutive views starting at position, advancing only for rendered types; other
     * input types are skipped without taking a slot. For example, children [SELECT, unsupported,
     * TEXT_FIELD] under a parent at index 2 land at indices 3 and 4.
     */
    private void addQuestionsAtPosition(List<EstimateQuestion> questions, int position, EstimateQuestion parent) {
        for (EstimateQuestion question : questions) {
            switch (question.getInputType()) {
                case TEXT_FIELD:
                case TEXT_AREA:
                    addEditTextQuestion(question, position, parent);
                    position++;
                    break;
                case SELECT:
                    addSpinnerQuestion(question, position, parent);
                    position++;
                    break;
                default:
            }
        }
    }

    /**
     * Builds a text question view, restores its saved text and, when allowed, wires voice input;
     * OCR candidate questions get the camera variant.
     */
    private void addEditTextQuestion(EstimateQuestion question, Integer position, EstimateQuestion parent) {
        EditTextQuestionView etQuestion;

        if (DispatchUtil.isOcrCandidateQuestion(question)) {
            // The camera button starts an OCR pick, showing the guideline dialog first when the
            // preference asks for it; that dialog's action then starts the same pick.
            etQuestion = new EditTextQuestionWithCameraView(getContext(), () -> {
                if (ProPrefs.shouldShowOcrGuideline()) {
                    showGuideline();
                } else {
                    onAddImagesClicked(true);
                }
            });
        } else {
            etQuestion = new EditTextQuestionView(getContext());
        }

        etQuestion.setQuestion(question);
        // The parent tag is what removeSubQuestions matches on when the parent's option changes;
        // top-level questions carry null.
        etQuestion.setTag(R.id.parentQuestion, parent);

        if (position != null) {
            vgQuestions.addView(etQuestion, position);
        } else {
            vgQuestions.addView(etQuestion);
        }

        EstimateAnswer answer = getEstimateWrapper().getEstimateAnswerForQuestion(question.getId());

        if (answer != null) {
            etQuestion.setText(answer.getAnswerText());
        }

        final EditTextQuestionView etQuestionFinal = etQuestion;

        // Voice input is offered only when the device has a speech recognizer and the remote
        // config flag enables it.
        if (SpeechToTextHelper.Companion.isSpeechRecognizerAvailable(getContext()) && FirebaseRemoteConfigHelper.INSTANCE.isSpeechAiEnabled()) {
            etQuestion.setVoiceActionCallback(new EditTextQuestionView.VoiceActionCallback() {
                @Override
                public void onStartVoiceInputAction() {
                    // The speech helper is shared by all text questions, so each start replaces
                    // its callback; the result goes to whichever field started listening last.
                    speechToTextHelper.setSpeechCallback(new SpeechToTextHelper.SpeechCallback() {
                        @Override
                        public void onSpeechRecognized(String text) {
                            // The raw transcript is stored as a voice answer before any
                            // reformatting, whatever the question type.
                            getEstimateWrapper().addVoiceAnswer(new EstimateAiSpeechTextInput(question.getId(), text));
                            // Long text answers are sent to the AI with a punctuation prompt; the
                            // remote config prompt named punctuationPrompt overrides the built-in
                            // default when present.
                            if (question.getInputType() == TaxonomyQuestionType.TEXT_AREA) {
                                AiPrompt aiPrompt = FirebaseRemoteConfigHelper.INSTANCE.getAiPromptByName("punctuationPrompt");
                                String prompt = "Add punctuation and capitalization without quotation marks to this text {{placeholder}}. Do not explain anything.";
                                if (aiPrompt != null) {
                                    prompt = aiPrompt.getPrompt();
                                }
                                VertexHelper.generateText(text, prompt,
                                        generatedMessage -> new Handler(Looper.getMainLooper()).post(() -> {
                                            etQuestionFinal.setText(generatedMessage);
                                            etQuestionFinal.showRecordingInProgress(false);
                                        })
                                );
                            } else if (DispatchUtil.isOcrCandidateQuestion(question)) {
                                AiPrompt aiPrompt = FirebaseRemoteConfigHelper.INSTANCE.getAiPromptByName("serialModelNumberPrompt");
                                String prompt = "Format this string: {{placeholder}} by using only letters, numbers and special characters. Replace words representing numbers and special characters with numbers and special characters, all letters should be capitalized. If no formatting is needed print unchanged string without any additional explanations.";
                                if (aiPrompt != null) {
                                    prompt = aiPrompt.getPrompt();
                                }
                                VertexHelper.generateText(text, prompt,
                                        generatedMessage -> new Handler(Looper.getMainLooper()).post(() -> {
                                            etQuestionFinal.setText(generatedMessage);
                                            etQuestionFinal.showRecordingInProgress(false);
                                        })
                                );
                            } else if (question.isCurrencyType()) {
                                etQuestionFinal.setText(AiUtil.INSTANCE.filterNumbers(text));
                                etQuestionFinal.showRecordingInProgress(false);
                            } else {
                                etQuestionFinal.setText(text);
                                etQuestionFinal.showRecordingInProgress(false);
                            }
                        }

                        @Override
                        public void onError(int errorCode) {
                            // Every success branch above and this error path clear the recording
                            // indicator, so the field never stays in the recording state.
                            etQuestionFinal.showRecordingInProgress(false);
                            SuperToast.show(getContext(), R.string.error_estimate_speech, R.style.ToastWarning);
                        }
                    });
                    // Without audio permission the helper only requests it, and listening does not
                    // start on this tap.
                    if (speechToTextHelper.hasAudioPermission()) {
                        speechToTextHelper.startListening();
                    } else {
                        speechToTextHelper.requestAudioPermission();
                    }
                }

                @Override
                public void onStopVoiceInputAction() {
                    speechToTextHelper.stopListening();
                }

                @Override
                public void onCancelVoiceInputAction() {
                    speechToTextHelper.cancelListening();
                }
            });
        }
    }

    /**
     * Builds a spinner question, routing its option and image events to this fragment, then
     * restores its saved answer and images.
     */
    private void addSpinnerQuestion(EstimateQuestion question, Integer position, EstimateQuestion parent) {
        SpinnerQuestionView sqQuestion = new SpinnerQuestionView(getContext());
        sqQuestion.setQuestion(question);
        sqQuestion.setTag(R.id.parentQuestion, parent);
        sqQuestion.setCallback(this);

        if (position != null) {
            vgQuestions.addView(sqQuestion, position);
        } else {
            vgQuestions.addView(sqQuestion);
        }

        EstimateAnswer answer = getEstimateWrapper().getEstimateAnswerForQuestion(question.getId());

        // A saved answer restores the spinner only when it carries an option id; its text fills
        // the option's additional input.
        if (answer != null && answer.getAnswerId() != null) {
            sqQuestion.setSelectedOption(question.getOptionById(answer.getAnswerId()));
            sqQuestion.setAdditionalInput(answer.getAnswerText());
        }

        // Images come from two sources, those stored in the wrapper's image answers and those
        // uploaded for the question in this session; each list is added when present.
        if (getEstimateWrapper().getImageAnswersForQuestion(question.getId()) != null) {
            sqQuestion.addImages(getEstimateWrapper().getImageAnswersForQuestion(question.getId()));
        }

        if (!Util.isListEmpty(getUploadedImagesForQuestion(question.getId()))) {
            sqQuestion.addImages(getUploadedImagesForQuestion(question.getId()));
        }
    }

    /**
     * Returns null when no uploaded images are recorded at all or none for this question id.
     */
    public List<Uri> getUploadedImagesForQuestion(int qId) {
        Map<Integer, List<Uri>> map = getUploadedQuestionImages();

        if (Util.isMapEmpty(map)) {
            return null;
        }

        return map.get(qId);
    }

    @Override
    public void onDestroyView() {
        // Cancelling the pending calls keeps their callbacks from touching views that no longer
        // exist.
        RetrofitCallHelper.cancelCalls(getEstimateQuestionsCall, getOcrDataCall);
        speechToTextHelper.destroy();
        super.onDestroyView();
    }

    /**
     * Nothing is saved unless validation passes; answers are written to the wrapper before the
     * views are cleared because collectAnswers reads them from the views.
     */
    private void onNextClicked() {
        if (!validate()) {
            return;
        }

        collectAnswers();
        vgQuestions.removeAllViews();

        openNextScreen(RepairItemsEstimateFragment.class, null);
    }

    /**
     * Builds the answer list from the current views in container order and replaces the wrapper's
     * answers with it, so a question left empty or with no selection has no answer afterwards.
     */
    private void collectAnswers() {
        List<EstimateAnswer> answers = new ArrayList<>();

        for (int i = 0; i < vgQuestions.getChildCount(); i++) {
            View view = vgQuestions.getChildAt(i);
            // Each question view's untagged tag is read as its EstimateQuestion.
            EstimateQuestion question = (EstimateQuestion) view.getTag();

            if (view instanceof EditTextQuestionView) {
                EditTextQuestionView etQuestion = (EditTextQuestionView) view;

                if (!TextUtils.isEmpty(etQuestion.getText())) {
                    answers.add(new EstimateAnswer(question.getId(), etQuestion.getText()));
                }
            } else if (view instanceof SpinnerQuestionView) {
                SpinnerQuestionView sqQuestion = (SpinnerQuestionView) view;

                if (sqQuestion.getSelectedOption() != null) {
                    EstimateQuestionOption option = sqQuestion.getSelectedOption();
                    EstimateAnswer answer = new EstimateAnswer(question.getId(), Integer.valueOf(option.getId()));

                    // The additional input text is kept only when the chosen option defines an
                    // additional input type other than UNKNOWN.
                    if (option.getAdditionalInputType() != null && option.getAdditionalInputType() != TaxonomyQuestionType.UNKNOWN) {
                        answer.setAnswerText(sqQuestion.getAdditionalInput());
                    }

                    answers.add(answer);
                }
            }
        }

        getEstimateWrapper().setEstimateAnswers(answers);
    }

    /**
     * Every child is treated as a QuestionView, and all missing required answers are marked, not
     * just the first.
     */
    private boolean validate() {
        int len = vgQuestions.getChildCount();
        boolean valid = true;

        // Walking from the bottom up makes the last requestFocus call land on the topmost missing
        // question.
        for (int i = len - 1; i >= 0; i--) {
            QuestionView question = (QuestionView) vgQuestions.getChildAt(i);

            if (question.isRequired() && !question.isFilled()) {
                question.showRequired();
                question.requestFocus();
                valid = false;
            }
        }

        return valid;
    }

    @Override
    public void onOptionSelected(EstimateQuestion question, EstimateQuestionOption option) {
        // Old children go first, so the parent's index below is found in the trimmed list and the
        // new children replace, rather than add to, those of the previous option.
        removeSubQuestions(question);

        int pos = 0;

        // The insert point is just after the parent's view; if no view carries the question, pos
        // stays 0 and the children go to the top.
        for (int i = 0; i < vgQuestions.getChildCount(); i++) {
            if (question.equals(vgQuestions.getChildAt(i).getTag())) {
                pos = i + 1;
            }
        }

        // Choosing no option, or one without child questions, leaves the parent with no children.
        if (option != null && !Util.isListEmpty(option.getChildQuestions())) {
            addQuestionsAtPosition(option.getChildQuestions(), pos, question);
        }
    }

    @Override
    public void onAddImageClicked(EstimateQuestion question) {
        // Remembered so the regular upload started after the pick is tied to this question.
        this.uploadRelatedQuestion = question;
        onAddImagesClicked(false);
    }

    @Override
    public void onRemoveImageClicked(EstimateQuestion question, Uri uri) {
        // The uploader is given the URI together with the entry recorded for it in
        // getAllUploadedImages.
        ImageUploaderSingleton.getInstance().deleteImage(getDispatch().getConfirmationNumber(), uri, getAllUploadedImages().get(uri), question, null);
    }

    /**
     * Removes every descendant of question: each direct child's own children are removed first by
     * recursion, then the child itself.
     */
    private void removeSubQuestions(EstimateQuestion question) {
        for (int i = 0; i < vgQuestions.getChildCount(); i++) {
            View childAt = vgQuestions.getChildAt(i);
            if (question.equals(childAt.getTag(R.id.parentQuestion))) {
                removeSubQuestions((EstimateQuestion) childAt.getTag());
                vgQuestions.removeView(childAt);
                // the next child has shifted into this index
                i--;
            }
        }
    }

    private void showGuideline() {
        OcrGuidelineDialog dialog = new OcrGuidelineDialog(getContext());
        dialog.setActionButton(d -> onAddImagesClicked(true));
        dialog.show();
    }

    /**
     * The scenario must be set before showImageOptions, because getAvailableImageCount and the
     * later pick callbacks read it.
     */
    private void onAddImagesClicked(boolean isOcr) {
        uploadScenario = isOcr ? UploadScenario.OCR_UPLOAD : UploadScenario.REGULAR_UPLOAD;

        chooseMediaHelper.showImageOptions(getAvailableImageCount());
    }

    private boolean isOcrScenario() {
        return uploadScenario == UploadScenario.OCR_UPLOAD;
    }

    /**
     * A new dialog replaces the reference each time, with different text for OCR processing and
     * plain uploads. The action button is hidden, so Cancel is the only way out until a callback
     * dismisses it.
     */
    private void showImageProcessingDialog() {
        imageProcessingDialog = new ImageProcessingDialog(getContext());
        imageProcessingDialog.setMessage(isOcrScenario() ? R.string.image_processing_info : R.string.image_uploading_info);
        imageProcessingDialog.hideActionButton();
        // Cancel stops all pending image uploads and, in the OCR scenario, also the OCR request.
        imageProcessingDialog.setSecondaryButton(R.string.cancel, dialog -> {
            if (isOcrScenario()) {
                RetrofitCallHelper.cancelCalls(getOcrDataCall);
            }
            ImageUploaderSingleton.getInstance().cancelAllTasks();
            dialog.dismiss();
        });
        imageProcessingDialog.show();
    }

    /**
     * Shown when the OCR request fails or returns an error; only an OK button closes it.
     */
    private void showOcrFailedDialog() {
        SuperPopupDialog dialog = new SuperPopupDialog(getContext());
        dialog.setIcon(R.drawable.ic_upload_failed);
        dialog.setTitle(R.string.image_processing_failed_title);
        dialog.setMessage(R.string.image_processing_failed_message);
        dialog.setActionButton(R.string.ok_got_it, d -> d.dismiss());
        dialog.hideDismissButton();
        dialog.show();
    }

    // Fills OCR results into the model number, serial number and appliance age questions.
    private void populateOcrInAnswers(OcrMetadata response) {
        // Each view is checked against all three fields, and a field is filled only when the
        // response has a value and the view has the matching type.
        for (int i = 0; i < vgQuestions.getChildCount(); i++) {
            View v = vgQuestions.getChildAt(i);
            EstimateQuestion question = (EstimateQuestion) v.getTag();

            if (!TextUtils.isEmpty(response.getModelType()) && DispatchUtil.isModelNumberQuestion(question) && v instanceof EditTextQuestionWithCameraView) { // Model number OCR
                ((EditTextQuestionWithCameraView) v).setAiMessage(response.getModelType(), R.string.image_processing_success_model_number);
            }

            if (!TextUtils.isEmpty(response.getSerialId()) && DispatchUtil.isSerialNumberQuestion(question) && v instanceof EditTextQuestionWithCameraView) { // Serial number OCR
                ((EditTextQuestionWithCameraView) v).setAiMessage(response.getSerialId(), R.string.image_processing_success_serial_number);
            }

            // The age is mapped to a spinner answer through DispatchUtil, while the message shows
            // the raw age.
            if (response.getApplianceAge() != null && DispatchUtil.isEstimatedAgeQuestion(question) && v instanceof SpinnerQuestionView) { // Appliance age OCR
                ((SpinnerQuestionView) v).setAiMessage(DispatchUtil.mapApplianceAgeToAnswer(response.getApplianceAge()),
                        getString(R.string.image_processing_success_appliance_age, response.getApplianceAge()));
            }
        }
    }

    /**
     * Adds the uploaded image to the first spinner view of the question; if that view is no longer
     * shown, for example after its parent's option changed, nothing happens.
     */
    private void addImageToQuestion(EstimateQuestion question, Uri uri) {
        for (int i = 0; i < vgQuestions.getChildCount(); i++) {
            View v = vgQuestions.getChildAt(i);
            if (question.equals(v.getTag()) && v instanceof SpinnerQuestionView) {
                ((SpinnerQuestionView) v).addImages(Collections.singletonList(uri));
                break;
            }
        }
    }

    @Override
    public void onImageTaken(Uri uri) {
        // A camera photo goes to the OCR upload or, otherwise, to a regular upload tied to
        // uploadRelatedQuestion; either way the processing dialog opens.
        if (isOcrScenario()) {
            ImageUploaderSingleton.getInstance().uploadOcrImage(uri, getDispatch().getConfirmationNumber(), null);
        } else {
            ImageUploaderSingleton.getInstance().uploadQuestionImage(uri, getDispatch().getConfirmationNumber(), uploadRelatedQuestion, null);
        }

        showImageProcessingDialog();
    }

    @Override
    public void onImagesSelected(List<Uri> uris) {
        // A null or empty pick starts no upload and opens no dialog.
        if (uris == null || uris.size() == 0) {
            return;
        }

        if (isOcrScenario()) {
            // OCR uses only the first image, matching the limit of one from
            // getAvailableImageCount.
            ImageUploaderSingleton.getInstance().uploadOcrImage(uris.get(0), getDispatch().getConfirmationNumber(), null);
        } else {
            for (Uri uri : uris) {
                ImageUploaderSingleton.getInstance().uploadQuestionImage(uri, getDispatch().getConfirmationNumber(), uploadRelatedQuestion, null);
            }
        }
        showImageProcessingDialog();
    }

    /**
     * Regular uploads may use whatever room is left under the limit after existing media and this
     * session's uploads; for example 3 existing and 4 uploaded leave the limit minus 7, and any
     * negative result becomes 0.
     */
    @Override
    public int getAvailableImageCount() {
        if (isOcrScenario()) {
            return 1;
        }

        return Math.max(0, Constants.MAX_NUMBER_OF_IMAGES - getEstimateWrapper().getExistingMedia().size() - getAllUploadedImages().size());
    }

    /**
     * Handles the questions request; progress is hidden on every outcome.
     */
    private class GetEstimateQuestionsCallback implements Callback<EstimateQnResponse> {
        @Override
        public void onResponse(Call<EstimateQnResponse> call, Response<EstimateQnResponse> response) {
            hideProgress();

            // When the helper reports an error the questions stay unset, so the next view creation
            // fetches them again.
            if (ErrorResponseHelper.handleError(getContext(), response, false)) {
                return;
            }

            getEstimateWrapper().setEstimateQuestions(response.body().getQuestions());
            // The raw list is kept alongside, but the mapped list built with the dispatch is what
            // populateQuestions renders.
            getEstimateWrapper().setMappedEstimateQuestions(response.body().getMappedQuestions(getDispatch()));
            populateQuestions();
        }

        @Override
        public void onFailure(Call<EstimateQnResponse> call, Throwable t) {
            hideProgress();
            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }

    /**
     * Handles the OCR request started by an OCR upload event; the processing dialog is dismissed
     * whatever the outcome.
     */
    private class GetOcrDataCallback implements Callback<OcrMetadata> {
        @Override
        public void onResponse(Call<OcrMetadata> call, Response<OcrMetadata> response) {
            if (imageProcessingDialog != null) {
                imageProcessingDialog.dismiss();
            }

            if (ErrorResponseHelper.handleError(getContext(), response, false)) {
                showOcrFailedDialog();
                return;
            }

            OcrMetadata res = response.body();

            // A successful response with no body shows neither the success toast nor the failure
            // dialog.
            if (res != null) {
                SuperToast.show(getContext(), R.string.image_processing_success, R.style.ToastSuccess);
                populateOcrInAnswers(res);
            }
        }

        @Override
        public void onFailure(Call<OcrMetadata> call, Throwable t) {
            if (imageProcessingDialog != null) {
                imageProcessingDialog.dismiss();
            }

            // A failure whose message is "Canceled", as for a call cancelled from the dialog or
            // onDestroyView, closes the dialog without reporting a failure.
            if (!"Canceled".equalsIgnoreCase(t.getMessage())) {
                showOcrFailedDialog();
            }
        }
    }

    /**
     * Which kind of pick is in progress; NONE before any pick has started.
     */
    enum UploadScenario {
        REGULAR_UPLOAD, OCR_UPLOAD, NONE
    }
}
