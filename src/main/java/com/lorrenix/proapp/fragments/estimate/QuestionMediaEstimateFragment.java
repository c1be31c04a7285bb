/*
 * Shows one QuestionMediaEstimateView per question that needs media and keeps questionMedia, a map
 * from question id to image URIs. Each view is tagged with its question, and its callbacks carry
 * that question. Add stores the question in currentQuestionForUpload before opening the picker.
 * Each upload sends that question along, and the result's question is used to find the matching
 * view by tag. Removal looks up the file name in the parent's uploaded-image map, so the parent
 * must be a MediaEstimateFragment. The parent's populate must run before any add or remove.
 */
package com.lorrenix.proapp.fragments.estimate;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.customviews.QuestionMediaEstimateView;
import com.lorrenix.proapp.entities.EstimateAnswer;
import com.lorrenix.proapp.entities.EstimateQuestion;
import com.lorrenix.proapp.fragments.dispatchoverview.ImagesFragmentDE;
import com.lorrenix.proapp.helpers.ChooseMediaHelper;
import com.lorrenix.proapp.helpers.ImageUploaderSingleton;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.utils.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionMediaEstimateFragment extends ImagesFragmentDE {

    private LinearLayout container;
    private String confirmationNumber;
    private List<EstimateQuestion> mediaEstimateQuestions;
    private List<EstimateAnswer> mediaEstimateAnswers;
    private Map<Integer, List<Uri>> questionMedia;
    /**
     * Holds only the last question whose add button was pressed; every image from the next pick is
     * uploaded for that question.
     */
    private EstimateQuestion currentQuestionForUpload;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Replaces the inherited view creation with its own layout, then creates the
        // ChooseMediaHelper that the inherited picker uses.
        View rootView = inflater.inflate(R.layout.fragment_estimate_questions_media, container, false);
        initViews(rootView);

        chooseMediaHelper = new ChooseMediaHelper(this, this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initViews(View rootView) {
        container = rootView.findViewById(R.id.feqm_container);
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }

    private String getAnswerForQuestion(EstimateQuestion question) {
        for (EstimateAnswer item : mediaEstimateAnswers) {
            // The first answer whose question id matches gives the label of its chosen option;
            // with no match the title gets a null answer.
            if (question.getId() == item.getQuestionId()) {
                return question.getOptionById(item.getAnswerId()).getLabel();
            }
        }

        return null;
    }

    protected void onAddImageClicked(EstimateQuestion question) {
        this.currentQuestionForUpload = question;
        onAddImagesClicked();
    }

    protected void onRemoveImageClicked(Uri uri, EstimateQuestion question) {
        // The file name comes from the parent's uploaded-image map; a URI not in that map gives a
        // null name.
        String imageName = ((MediaEstimateFragment) getParentFragment()).getAllUploadedImages().get(uri);

        ImageUploaderSingleton.getInstance().deleteImage(confirmationNumber, uri, imageName, question, new ImageUploaderSingleton.ImageActionCallback() {
            @Override
            public void onTaskFinished(ImageUploaderSingleton.ImageResult result) {
                // The view and map change only after the delete succeeds; on failure nothing
                // changes.
                removeImageFromQuestion(result.getQuestion(), result.getUri());
            }

            @Override
            public void onTaskFailed() {
            }
        });
    }

    @Override
    public void onImagesSelected(List<Uri> imageUris) {
        for (Uri imageUri : imageUris) {
            uploadImage(imageUri);
        }
    }

    @Override
    public void onImageTaken(Uri imageUri) {
        uploadImage(imageUri);
    }

    @Override
    public int getAvailableImageCount() {
        // Uses the parent's count, so general and question images draw on one shared limit.
        return ((MediaEstimateFragment) getParentFragment()).getAvailableImageCount();
    }

    private void uploadImage(Uri imageUri) {
        showImageUploadDialog();

        // currentQuestionForUpload is read now, when the upload starts, not when the result
        // arrives.
        ImageUploaderSingleton.getInstance().uploadQuestionImage(imageUri, confirmationNumber, currentQuestionForUpload, new ImageUploaderSingleton.ImageActionCallback() {
            @Override
            public void onTaskFinished(ImageUploaderSingleton.ImageResult result) {
                addImageToQuestion(result.getQuestion(), result.getUri(), result.getImageFileName());
            }

            @Override
            public void onTaskFailed() {
                SuperToast.show(getContext(), R.string.error_image_upload, R.style.ToastError);
                hideImageUploadDialog();
            }
        });
    }

    private void addImageToQuestion(EstimateQuestion question, Uri imageUri, @Nullable String imageFileName) {
        // The map is updated even when no view carries a matching tag.
        addImageToMedia(question.getId(), imageUri);

        for (int i = 0; i < container.getChildCount(); i++) {
            QuestionMediaEstimateView view = (QuestionMediaEstimateView) container.getChildAt(i);

            // Tags are compared with equals, and the search stops at the first matching view.
            if (question.equals(view.getTag())) {
                view.addImage(imageUri);
                break;
            }
        }
    }

    private void removeImageFromQuestion(EstimateQuestion question, Uri imageUri) {
        removeImageFromMedia(question.getId(), imageUri);

        for (int i = 0; i < container.getChildCount(); i++) {
            QuestionMediaEstimateView view = (QuestionMediaEstimateView) container.getChildAt(i);

            if (question.equals(view.getTag())) {
                view.removeImage(imageUri);
                break;
            }
        }
    }

    private void addImageToMedia(Integer questionId, Uri imageUri) {
        // The map is created on first use, and a list is created for a question id with no entry.
        // For example, id 7 with no entry ends as {7: [uri]}.
        if (questionMedia == null) {
            questionMedia = new HashMap<>();
        }

        List<Uri> imageUris = questionMedia.get(questionId);

        if (imageUris == null) {
            imageUris = new ArrayList<>();
        }

        imageUris.add(imageUri);
        questionMedia.put(questionId, imageUris);
    }

    private void removeImageFromMedia(Integer questionId, Uri imageUri) {
        List<Uri> imageUris = questionMedia.get(questionId);

        // A missing list is skipped, but the put below still stores it under that id.
        if (imageUris != null) {
            imageUris.remove(imageUri);
        }

        questionMedia.put(questionId, imageUris);
    }

    public void populate(List<EstimateQuestion> mediaEstimateQuestions, List<EstimateAnswer> mediaEstimateAnswers, Map<Integer, List<Uri>> questionMedia, Map<Integer, List<Uri>> uploadedQuestionMedia) {
        this.mediaEstimateQuestions = mediaEstimateQuestions;
        this.mediaEstimateAnswers = mediaEstimateAnswers;
        this.questionMedia = questionMedia;

        // Earlier uploads are merged in before the views are built, so each view shows both sets.
        // For example, {3: [a]} with uploaded {3: [b]} becomes {3: [a, b]}.
        if (!Util.isMapEmpty(uploadedQuestionMedia)) {
            for (Integer questionId : uploadedQuestionMedia.keySet()) {
                if (uploadedQuestionMedia.get(questionId) != null) {
                    for (Uri uri : uploadedQuestionMedia.get(questionId)) {
                        addImageToMedia(questionId, uri);
                    }
                }
            }
        }

        for (EstimateQuestion question : this.mediaEstimateQuestions) {
            QuestionMediaEstimateView view = new QuestionMediaEstimateView(getContext());
            // Each callback captures its own question, so clicks on a row act only on that row's
            // question.
            view.setCallback(new QuestionMediaEstimateView.QuestionImagesViewCallback() {
                @Override
                public void onAddImageClicked() {
                    QuestionMediaEstimateFragment.this.onAddImageClicked(question);
                }

                @Override
                public void onRemoveImageClicked(Uri uri) {
                    QuestionMediaEstimateFragment.this.onRemoveImageClicked(uri, question);
                }
            });
            // The tag lets addImageToQuestion and removeImageFromQuestion find this view later.
            view.setTag(question);
            view.addImages(questionMedia.get(question.getId()));
            view.setTitle(question.getLabel(), getAnswerForQuestion(question));
            container.addView(view);
        }
    }

    public boolean hasQuestionMedia() {
        // Returns true as soon as any question has a non-empty list. For example, {3: [], 5: [x]}
        // gives true and {3: []} gives false.
        if (questionMedia == null) {
            return false;
        } else {
            Collection<List<Uri>> imageUris = questionMedia.values();
            boolean result = false;

            for (List<Uri> uris : imageUris) {
                if (!Util.isListEmpty(uris)) {
                    result = true;
                    break;
                }
            }

            return result;
        }
    }
}
