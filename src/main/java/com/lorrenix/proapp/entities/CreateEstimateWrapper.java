/*
 * Gathers the data of one estimate being built (questions, answers, repair items, images,
 * per-question media and voice notes) and turns it into request objects. The constructor copies
 * the lists out of an existing Estimate. The getters then split its media into general images and
 * images keyed by question id, while the setters keep media uploaded during the session in
 * transient fields. generateEstimateRequest swaps local Uris and voice note paths for uploaded
 * URLs through the caller's maps, and generateAiAnalyticsRequest serializes the voice answers,
 * transcriptions and AI repair data gathered by the add methods to JSON. Transient fields,
 * including the answer cache, are not kept through Java serialization and come back null.
 */
package com.lorrenix.proapp.entities;

import android.net.Uri;
import android.text.TextUtils;

import com.lorrenix.proapp.entities.requests.EstimateAiSpeechAnalyticsRequest;
import com.lorrenix.proapp.entities.requests.EstimateAiSpeechTextInput;
import com.lorrenix.proapp.entities.requests.EstimateSpeechVertexData;
import com.lorrenix.proapp.entities.requests.EstimateSubmittedData;
import com.lorrenix.proapp.entities.requests.ProblemReportPhotoData;
import com.lorrenix.proapp.entities.requests.SubmitEstimateRequest;
import com.lorrenix.proapp.helpers.FirebaseRemoteConfigHelper;
import com.lorrenix.proapp.utils.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class CreateEstimateWrapper implements Serializable {
    private Dispatch dispatch;

    private List<EstimateQuestion> estimateQuestions;
    private List<EstimateAnswer> estimateAnswers;
    private List<RepairItem> repairItems;
    private List<String> imagesString;
    private List<DispatchMedia> dispatchMediaList;
    private List<VoiceNote> voiceNotes;
    /**
     * Voice answers, transcriptions and AI repair data start empty and grow only through the add
     * methods; generateAiAnalyticsRequest turns each list into JSON.
     */
    private List<EstimateAiSpeechTextInput> voiceAnswers = new ArrayList<>();
    private List<String> transcriptions = new ArrayList<>();
    private List<EstimateSpeechVertexData> aiRepairItemData = new ArrayList<>();

    private Estimate estimate;
    private List<EstimateQuestion> mappedEstimateQuestions;
    /**
     * Media picked in this session rather than loaded from the estimate; being transient, it is
     * null after deserialization, and the bulk getters then return only stored media.
     */
    private transient List<Uri> uploadedEstimateImages;
    private transient Map<Integer, List<Uri>> uploadedQuestionImages;

    public CreateEstimateWrapper(Dispatch dispatch,
                                 Estimate estimate,
                                 List<EstimateQuestion> estimateQuestions,
                                 List<EstimateQuestion> mappedEstimateQuestions) {
        this.dispatch = dispatch;
        this.estimate = estimate;
        this.estimateQuestions = estimateQuestions;
        this.mappedEstimateQuestions = mappedEstimateQuestions;
        // With a null estimate, the answer, repair item, image, media and voice note lists stay
        // null.
        if (this.estimate != null) {
            this.estimateAnswers = estimate.getEstimateAnswers();
            this.repairItems = estimate.getRepairItems();
            this.imagesString = estimate.getImages();
            this.dispatchMediaList = estimate.getDispatchMedia();

            // Each stored memo string becomes a VoiceNote; voiceNotes stays null when there are no
            // memos.
            if (!Util.isListEmpty(estimate.getVoiceMemos())) {
                this.voiceNotes = new ArrayList<>();
                for (String voiceMemo : estimate.getVoiceMemos()) {
                    this.voiceNotes.add(new VoiceNote(voiceMemo));
                }
            }
        }
    }

    /**
     * Replaces local Uris with uploaded URLs from mapUrlLinks and voice note paths with URLs from
     * mapUrlVoiceMemos, dropping media with no URL in the map. mapUrlLinks must be non-null when
     * any image is passed, and mapUrlVoiceMemos must be non-null when voice notes exist.
     */
    public SubmitEstimateRequest generateEstimateRequest(Map<Uri, String> mapUrlLinks, List<Uri> imagesUris, Map<Integer, List<Uri>> questionImages, Map<String, String> mapUrlVoiceMemos) {
        SubmitEstimateRequest request = new SubmitEstimateRequest();
        request.setEstimateQuestions(estimateAnswers);
        request.setRepairItems(repairItems);

        List<String> listImagesStringUrls = new ArrayList<>();
        if (!Util.isListEmpty(imagesUris)) {
            // match uploaded image urls
            String url;
            for (Uri imageUri : imagesUris) {
                url = mapUrlLinks.get(imageUri);
                if (url != null) {
                    listImagesStringUrls.add(url);
                }
            }
        }

        // Question photos go into the general image list after the estimate photos and also into
        // per-question photo data. Example: imagesUris [a, b] with only a mapped to u1, and
        // questionImages {5: [c]} with c mapped to u3, give images [u1, u3] and photo data [(5,
        // u3)].
        if (questionImages != null && questionImages.size() > 0) {
            // match uploaded uris to proper url
            List<ProblemReportPhotoData> problemReportPhotoDataList = new ArrayList<>();
            for (Integer questionId : questionImages.keySet()) {
                List<Uri> imageUris = questionImages.get(questionId);
                if (imageUris != null) {
                    for (Uri uri : imageUris) {
                        if (!TextUtils.isEmpty(mapUrlLinks.get(uri))) {
                            listImagesStringUrls.add(mapUrlLinks.get(uri)); // Add this questions photo to the general "images" list.
                            problemReportPhotoDataList.add(new ProblemReportPhotoData(questionId, mapUrlLinks.get(uri)));
                        }
                    }
                }
            }
            // Set even when no question photo had a URL, leaving an empty list; not set when
            // questionImages is null or empty.
            request.setProblemReportPhotoData(problemReportPhotoDataList);
        }

        request.setImages(listImagesStringUrls);

        // When there are no voice notes, setVoiceMemos is not called.
        if (!Util.isListEmpty(voiceNotes)) {
            List<String> listVoiceNotesStrings = new ArrayList<>();
            String uri;
            for (VoiceNote voiceNote : voiceNotes) {
                uri = mapUrlVoiceMemos.get(voiceNote.getPath());
                if (uri != null) {
                    listVoiceNotesStrings.add(uri);
                }
            }
            request.setVoiceMemos(listVoiceNotesStrings);
        }

        return request;
    }


    /**
     * Returns null when neither voice answers nor transcriptions were recorded, even if AI repair
     * data exists. Also returns null, after logging, when the prompt lookup or any JSON conversion
     * throws.
     */
    public EstimateAiSpeechAnalyticsRequest generateAiAnalyticsRequest(int quoteId) {
        String promptVersion = "local";
        if (voiceAnswers.isEmpty() && transcriptions.isEmpty()) {
            return null;
        } else {
            try {
                AiPrompt prompt = FirebaseRemoteConfigHelper.INSTANCE.getAiPromptByName("mainRepairItemsPrompt");
                // The version stays "local" when remote config has no prompt by that name.
                if (prompt != null) {
                    promptVersion = prompt.getVersion();
                }
                return new EstimateAiSpeechAnalyticsRequest(quoteId,
                        "android",
                        promptVersion,
                        Util.listToJson(voiceAnswers, EstimateAiSpeechTextInput.class),
                        Util.listToJson(transcriptions, String.class),
                        Util.listToJson(aiRepairItemData, EstimateSpeechVertexData.class),
                        Util.objectToJson(new EstimateSubmittedData(repairItems, estimateAnswers), EstimateSubmittedData.class));
            } catch (Exception e) {
                Timber.e(e);
                return null;
            }
        }
    }

    /**
     * Returns null for a null or empty answer list before the map is built, and also when no
     * answer has this question id.
     */
    public EstimateAnswer getEstimateAnswerForQuestion(int questionId) {
        if (Util.isListEmpty(estimateAnswers)) {
            return null;
        }
        return getMapQuestionAnswer().get(questionId);
    }

    public EstimateQuestion getEstimateQuestion(int questionId) {
        // TODO index map could improve this
        if (!Util.isListEmpty(estimateQuestions)) {
            // Linear scan: the first question with the id wins, and null entries are skipped.
            for (EstimateQuestion estimateQuestion : estimateQuestions) {
                if (estimateQuestion != null && estimateQuestion.getId() == questionId) {
                    return estimateQuestion;
                }
            }
        }
        return null;
    }

    /**
     * temporary variable to avoid constantly looping through the lists
     */
    private transient Map<Integer, EstimateAnswer> mapQuestionAnswer;

    /**
     * Built on first call from estimateAnswers, which must then be non-null; when two answers
     * share a question id, the later one wins. Only setEstimateAnswers clears it, so changes made
     * to the list in place are not seen.
     */
    public Map<Integer, EstimateAnswer> getMapQuestionAnswer() {
        if (mapQuestionAnswer == null) {
            mapQuestionAnswer = new HashMap<>();
            for (EstimateAnswer answer : estimateAnswers) {
                mapQuestionAnswer.put(answer.getQuestionId(), answer);
            }
        }
        return mapQuestionAnswer;
    }

    public Dispatch getDispatch() {
        return dispatch;
    }

    public void setDispatch(Dispatch dispatch) {
        this.dispatch = dispatch;
    }

    public List<EstimateQuestion> getEstimateQuestions() {
        return estimateQuestions;
    }

    public void setEstimateQuestions(List<EstimateQuestion> estimateQuestions) {
        this.estimateQuestions = estimateQuestions;
    }

    public List<EstimateAnswer> getEstimateAnswers() {
        return estimateAnswers;
    }

    public void setEstimateAnswers(List<EstimateAnswer> estimateAnswers) {
        this.estimateAnswers = estimateAnswers;
        // Drops the cached map so the next lookup rebuilds it from the new list.
        mapQuestionAnswer = null;
    }

    public List<RepairItem> getRepairItems() {
        return repairItems;
    }

    public void setRepairItems(List<RepairItem> repairItems) {
        this.repairItems = repairItems;
    }

    /**
     * Returns a new list each time, empty when there are no image strings.
     */
    public List<Uri> getImages() {
        List<Uri> images = new ArrayList<>();
        if (!Util.isListEmpty(imagesString)) {
            for (String image : imagesString) {
                images.add(Uri.parse(image));
            }
        }
        return images;
    }

    /**
     * Uses only dispatch media URLs whenever that list is non-null, even if it is empty; the
     * string images are used only when it is null. The set removes duplicate URLs, so order is not
     * kept.
     */
    public List<Uri> getExistingMedia() {
        Set<Uri> existingMedia = new HashSet<>();
        if (dispatchMediaList != null) {
            for (DispatchMedia dispatchMedia : dispatchMediaList) {
                existingMedia.add(Uri.parse(dispatchMedia.getUrl()));
            }
        } else if (getImages() != null) {
            existingMedia.addAll(getImages());
        }
        return new ArrayList<>(existingMedia);
    }

    /**
     * Stored general images come first, then uploaded ones, with no duplicate check between them.
     * The base list is built fresh, so appending to it leaves stored data unchanged.
     */
    public List<Uri> getBulkEstimateImages() {
        List<Uri> uris = getEstimateImages();
        if (uploadedEstimateImages != null) {
            uris.addAll(uploadedEstimateImages);
        }
        return uris;
    }

    /**
     * Keeps media with no question id and a non-empty URL, without duplicates. Unlike
     * getExistingMedia, it falls back to the string images when the media list is empty as well as
     * when it is null.
     */
    public List<Uri> getEstimateImages() {
        if (!Util.isListEmpty(dispatchMediaList)) {
            Set<Uri> uris = new HashSet<>();
            for (DispatchMedia media : dispatchMediaList) {
                if (media.getDispatchMedia().getTaxonomyDispatchEstimateQuestionId() == null &&
                        !TextUtils.isEmpty(media.getUrl())) {
                    uris.add(Uri.parse(media.getUrl()));
                }
            }
            return new ArrayList<>(uris);
        } else {
            return getImages();
        }
    }

    /**
     * Groups media URLs by question id in media order, skipping items with no question or no URL
     * and keeping duplicates. Example: media (3, u1), (none, u2), (3, u3) give {3: [u1, u3]}.
     */
    public Map<Integer, List<Uri>> getQuestionImages() {
        List<Uri> uris;
        Map<Integer, List<Uri>> map = new HashMap<>();

        if (!Util.isListEmpty(dispatchMediaList)) {
            for (DispatchMedia media : dispatchMediaList) {
                Integer questionId = media.getDispatchMedia().getTaxonomyDispatchEstimateQuestionId();
                if (questionId == null || TextUtils.isEmpty(media.getUrl())) {
                    continue;
                }
                uris = map.get(questionId);
                if (uris == null) {
                    uris = new ArrayList<>();
                }
                uris.add(Uri.parse(media.getUrl()));
                map.put(questionId, uris);
            }
        }
        return map;
    }

    public Map<Integer, List<Uri>> getUploadedQuestionImages() {
        return uploadedQuestionImages;
    }

    public void setUploadedQuestionImages(Map<Integer, List<Uri>> uploadedQuestionImages) {
        this.uploadedQuestionImages = uploadedQuestionImages;
    }

    /**
     * Returns null when no media belongs to any question or none belongs to this id.
     */
    public List<Uri> getImageAnswersForQuestion(int id) {
        Map<Integer, List<Uri>> map = getQuestionImages();
        if (Util.isMapEmpty(map)) {
            return null;
        } else {
            return map.get(id);
        }
    }

    /**
     * Never returns null: the question's stored images come first, then those uploaded this
     * session.
     */
    public List<Uri> getBulkImageAnswersForQuestion(int id) {
        List<Uri> images = new ArrayList<>();
        Map<Integer, List<Uri>> questionImages = getQuestionImages();
        if (!Util.isMapEmpty(questionImages)) {
            List<Uri> uris = questionImages.get(id);
            if (uris != null) {
                images.addAll(uris);
            }
        }

        Map<Integer, List<Uri>> uploadedQuestionImages = getUploadedQuestionImages();
        if (!Util.isMapEmpty(uploadedQuestionImages)) {
            List<Uri> uris = uploadedQuestionImages.get(id);
            if (uris != null) {
                images.addAll(uris);
            }
        }

        return images;
    }

    public void setUploadedEstimateImages(List<Uri> uploadedEstimateImages) {
        this.uploadedEstimateImages = uploadedEstimateImages;
    }

    public List<VoiceNote> getVoiceNotes() {
        return voiceNotes;
    }

    public void setVoiceNotes(List<VoiceNote> voiceNotes) {
        this.voiceNotes = voiceNotes;
    }

    public Estimate getEstimate() {
        return estimate;
    }

    public void setEstimate(Estimate estimate) {
        this.estimate = estimate;
    }

    public List<EstimateQuestion> getMappedEstimateQuestions() {
        return mappedEstimateQuestions;
    }

    public void setMappedEstimateQuestions(List<EstimateQuestion> mappedEstimateQuestions) {
        this.mappedEstimateQuestions = mappedEstimateQuestions;
    }

    /**
     * Lists a question when some answer's id equals the id of one of its photo-upload options.
     * estimateQuestions and estimateAnswers must be non-null here, and questions with a null
     * option list are skipped.
     */
    public List<EstimateQuestion> getQuestionsRequiringMedia() {
        List<EstimateQuestion> questionList = new ArrayList<>();
        for (EstimateQuestion question : estimateQuestions) {
            if (question.getAnswers() != null) {
                for (EstimateQuestionOption option : question.getAnswers()) {
                    if (option.isUploadPhotos()) {
                        // Check if our estimate answers contain this requirement.
                        for (EstimateAnswer estimateAnswer : estimateAnswers) {
                            // The null check comes before unboxing, so answers with no option id
                            // are ignored.
                            if (estimateAnswer.getAnswerId() != null
                                    && estimateAnswer.getAnswerId().intValue() == option.getId()) {
                                questionList.add(question);
                            }
                        }
                        // Any photo option picked counts, not only the first; the question is added once.
                        if (questionList.contains(question)) {
                            break;
                        }
                    }
                }
            }
        }

        return questionList;
    }

    public void addVoiceAnswer(EstimateAiSpeechTextInput estimateAiSpeechTextInput) {
        voiceAnswers.add(estimateAiSpeechTextInput);
    }

    public void addSpeechTranscription(String transcription) {
        transcriptions.add(transcription);
    }

    public void addAiRepairItemData(EstimateSpeechVertexData data) {
        aiRepairItemData.add(data);
    }
}
