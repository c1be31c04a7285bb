/*
 * Media step of the estimate flow. It combines three child fragments: general estimate images,
 * per-question images and voice notes. initViews finds each child and gives it the dispatch's
 * confirmation number and any earlier uploads. onCreateViewFinished then fills them from the
 * estimate wrapper and picks which buttons to show. Moving on writes uploaded images and voice
 * notes back into the wrapper before opening ReviewEstimateFragment. The per-question child also
 * reads this fragment's image limit through getAvailableImageCount.
 */
package com.lorrenix.proapp.fragments.estimate;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.constants.Constants;
import com.lorrenix.proapp.dialogs.SuperPopupDialog;
import com.lorrenix.proapp.entities.EstimateQuestion;
import com.lorrenix.proapp.helpers.ImageUploaderSingleton;
import com.lorrenix.proapp.utils.Util;

import java.util.List;

public class MediaEstimateFragment extends EstimateFragment {

    private ImagesEstimateFragment estimateImagesFragment;
    private QuestionMediaEstimateFragment questionImagesFragment;
    private VoiceNoteEstimateFragment voiceNotesFragment;
    private TextView btnNext;
    private TextView btnSkip;
    private View questionImagesFragmentView;
    private List<EstimateQuestion> questionsRequiringMedia;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_estimate_media;
    }

    @Override
    protected void initViews(View rootView) {
        btnNext = rootView.findViewById(R.id.fem_next_button);
        btnSkip = rootView.findViewById(R.id.fem_skip_button);
        questionImagesFragmentView = rootView.findViewById(R.id.fem_question_images_fragment);

        btnNext.setOnClickListener(v -> onNextClicked());
        btnSkip.setOnClickListener(v -> showSkipDialog());
        rootView.findViewById(R.id.fem_coverage_button).setOnClickListener(v -> openClientsPlanCoverage());

        // The children are declared in the layout, so they already exist here. The casts require
        // those exact fragment types. Their setup has to finish before onCreateViewFinished fills
        // them.
        estimateImagesFragment = (ImagesEstimateFragment) getChildFragmentManager().findFragmentById(R.id.fem_images_fragment);
        estimateImagesFragment.setConfirmationNumber(getDispatch().getConfirmationNumber());
        estimateImagesFragment.setUploadedImages(getAllUploadedImages());

        questionImagesFragment = (QuestionMediaEstimateFragment) getChildFragmentManager().findFragmentById(R.id.fem_question_images_fragment);
        questionImagesFragment.setConfirmationNumber(getDispatch().getConfirmationNumber());

        voiceNotesFragment = (VoiceNoteEstimateFragment) getChildFragmentManager().findFragmentById(R.id.fem_voice_notes_fragment);
        voiceNotesFragment.setConfirmationNumber(getDispatch().getConfirmationNumber());
        voiceNotesFragment.setUploadedVoiceNotes(getUploadedVoiceNotes());
    }

    @Override
    protected void onCreateViewFinished() {
        super.onCreateViewFinished();

        // The wrapper's images plus any the activity reports as uploaded make up the list of
        // images already shown.
        List<Uri> mediaUris = getEstimateWrapper().getEstimateImages();
        if (getUploadedEstimateImages() != null) {
            mediaUris.addAll(getUploadedEstimateImages());
        }

        estimateImagesFragment.addSubmittedImages(mediaUris);
        estimateImagesFragment.hideLabel();

        this.questionsRequiringMedia = getEstimateWrapper().getQuestionsRequiringMedia();

        voiceNotesFragment.addVoiceNotes(getEstimateWrapper().getVoiceNotes());

        // Without questions needing media, the question section is hidden and the buttons depend
        // on images. With one or more images, Next shows; with none, only Skip shows until the
        // uploader reports ALL_IMAGES_UPLOADED.
        if (Util.isListEmpty(questionsRequiringMedia)) {
            questionImagesFragmentView.setVisibility(View.GONE);
            showNextButton(!Util.isListEmpty(mediaUris));
        } else {
            questionImagesFragmentView.setVisibility(View.VISIBLE);
            // Answers are passed along so each question row can show the option the user chose.
            questionImagesFragment.populate(questionsRequiringMedia, getEstimateWrapper().getEstimateAnswers(), getEstimateWrapper().getQuestionImages(), getUploadedQuestionImages());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribing in onStart and unsubscribing in onStop keeps uploader events from reaching
        // the buttons while the fragment is stopped.
        ImageUploaderSingleton.getInstance().subscribe(imageEventCallback);
    }

    @Override
    public void onStop() {
        ImageUploaderSingleton.getInstance().unsubscribe(imageEventCallback);
        super.onStop();
    }

    private void onNextClicked() {
        // With questions needing media, Next requires at least one question image, otherwise it
        // shows a notice and stays. Without such questions, Next continues only if general images
        // exist, otherwise it offers to skip.
        if (!Util.isListEmpty(questionsRequiringMedia)) {
            if (!questionImagesFragment.hasQuestionMedia()) {
                showHeadsUpDialog();
            } else {
                openNextScreen();
            }
        } else {
            if (!Util.isListEmpty(estimateImagesFragment.getImages())) {
                openNextScreen();
            } else {
                showSkipDialog();
            }
        }
    }

    private void openNextScreen() {
        // Uploaded state is copied into the wrapper first, so the review screen sees it, then
        // navigation runs.
        getEstimateWrapper().setUploadedEstimateImages(getUploadedEstimateImages());
        getEstimateWrapper().setUploadedQuestionImages(getUploadedQuestionImages());
        getEstimateWrapper().setVoiceNotes(voiceNotesFragment.getVoiceNotes());
        openNextScreen(ReviewEstimateFragment.class, null);
    }

    private void showHeadsUpDialog() {
        SuperPopupDialog dialog = new SuperPopupDialog(getContext());
        dialog.setTitle(R.string.heads_up);
        dialog.setMessage(R.string.question_images_dialog_message);
        dialog.setActionButton(R.string.ok_got_it, d -> d.dismiss());
        dialog.show();
    }

    private void showSkipDialog() {
        SuperPopupDialog dialog = new SuperPopupDialog(getContext());
        dialog.setTitle(R.string.skip_images_dialog_title);
        dialog.setMessage(R.string.skip_images_dialog_message);
        dialog.setActionButton(R.string.go_back, d -> d.dismiss());
        // Skip continues through the same openNextScreen path as Next, so the wrapper is updated
        // either way.
        dialog.setSecondaryButton(R.string.skip, d -> {
            openNextScreen();
            d.dismiss();
        });
        dialog.show();
    }

    private void showNextButton(boolean isVisible) {
        // Next and Skip are shown one at a time, never both.
        btnNext.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        btnSkip.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    private final ImageUploaderSingleton.ImageEventCallback imageEventCallback = (imageEvent, imageResult) -> {
        if (imageEvent == ImageUploaderSingleton.ImageEvent.ALL_IMAGES_UPLOADED) {
            showNextButton(true);
        }
    };

    // At most 20 images per estimate, counting existing and newly uploaded ones.
    public int getAvailableImageCount() {
        int existingImageCount = getEstimateWrapper().getExistingMedia().size();
        int uploadedImagesCount = getAllUploadedImages().size();
        // The result is clamped at zero. For example, a limit of 20 with 5 existing and 18
        // uploaded images gives 20 - 5 - 18 = -3, which becomes 0.
        return Math.max(0, Constants.MAX_NUMBER_OF_IMAGES - existingImageCount - uploadedImagesCount);
    }
}
