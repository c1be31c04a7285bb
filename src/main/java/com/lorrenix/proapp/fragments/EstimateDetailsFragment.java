/*
 * Displays a read-only summary of an estimate: the decision or status banner, the repair items
 * with their total, the answered questions with their photos, the estimate images, any voice
 * notes, and a cost breakdown fetched over the network. Views are bound in onCreateView, so
 * populate must only be called after that. One populate overload takes a CreateEstimateWrapper;
 * the other takes a Dispatch, an Estimate and its question list, and stores the estimate that
 * populateStatus, populateDecision and populateCosts read. loadEstimateCosts only shows costs once
 * that estimate is set and approved. One MediaPlayer is shared by every voice-note row, and
 * activeVoiceNoteHolder marks which row currently owns it.
 */
package com.lorrenix.proapp.fragments;

import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.activities.GalleryActivity;
import com.lorrenix.proapp.adapters.EstimateImagesAdapter;
import com.lorrenix.proapp.constants.Constants;
import com.lorrenix.proapp.dialogs.SuperPopupDialog;
import com.lorrenix.proapp.entities.CreateEstimateWrapper;
import com.lorrenix.proapp.entities.DecisionOption;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.DispatchMedia;
import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.EstimateAnswer;
import com.lorrenix.proapp.entities.EstimateCosts;
import com.lorrenix.proapp.entities.EstimateDecision;
import com.lorrenix.proapp.entities.EstimateQuestion;
import com.lorrenix.proapp.entities.EstimateQuestionOption;
import com.lorrenix.proapp.entities.EstimateStatus;
import com.lorrenix.proapp.entities.RepairItem;
import com.lorrenix.proapp.entities.VoiceNote;
import com.lorrenix.proapp.fragments.dispatchoverview.FormBasedEstimateFragment;
import com.lorrenix.proapp.fragments.estimate.ImagesEstimateFragment;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.utils.DispatchUtil;
import com.lorrenix.proapp.utils.StringUtil;
import com.lorrenix.proapp.utils.Util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class EstimateDetailsFragment extends Fragment {

    private ViewGroup vgDecisionContainer;
    private TextView tvDecisionStatus;
    private TextView tvDecisionMessage;

    private ViewGroup vgStatusContainer;
    private TextView tvStatusMessage;
    private TextView tvAdminMessage;
    private TextView tvStatusDate;
    private ViewGroup vgRepairItems;
    private TextView tvTotalCost;

    private ImagesEstimateFragment imagesFragment;
    private View imagesFragmentView;
    private ViewGroup vgQuestions;

    private ViewGroup vgCostsContainer;
    private ViewGroup vgInfoContainer;

    /**
     * Set only by the four-argument populate. populateStatus and populateDecision dereference it
     * without a check, so it must be assigned before they run; populateCosts checks it for null
     * and hides the costs instead.
     */
    private Estimate estimate;

    private ViewGroup vgVoiceNotes;
    private MediaPlayer audioPlayer;
    /**
     * The row whose file is loaded in audioPlayer, or null before the first successful load.
     * onStartStopButtonClicked compares a tapped row against it to choose between loading a new
     * file and toggling the current one.
     */
    private VoiceNoteHolder activeVoiceNoteHolder;
    /**
     * When true, the next completion event consumes the flag and leaves the active row's icon
     * unchanged.
     */
    private boolean skipIconRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here because the Fragment attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_estimate_details, container, false);
        // Runs before the view is returned, so every view field and the media player exist before
        // any populate call.
        initViews(v);
        return v;
    }

    private void initViews(View root) {
        vgDecisionContainer = root.findViewById(R.id.fed_decision_container);
        tvDecisionStatus = root.findViewById(R.id.fed_decision_status);
        tvDecisionMessage = root.findViewById(R.id.fed_decision_message);
        vgStatusContainer = root.findViewById(R.id.fed_status_container);
        tvStatusMessage = root.findViewById(R.id.fed_status_message);
        tvAdminMessage = root.findViewById(R.id.fed_admin_message);
        tvStatusDate = root.findViewById(R.id.fed_status_date);
        vgRepairItems = root.findViewById(R.id.fed_repair_items_container);
        vgInfoContainer = root.findViewById(R.id.fed_vendor_info_container);
        tvTotalCost = root.findViewById(R.id.fed_total_cost_value);
        vgQuestions = root.findViewById(R.id.fed_questions_container);
        setupCostsViews(root);
        setupVoiceNotesViews(root);

        imagesFragmentView = root.findViewById(R.id.fed_images_fragment);
        // The same id serves two purposes: the container view is kept for hiding the section, and
        // the fragment found through the child manager receives the image data.
        imagesFragment = (ImagesEstimateFragment) getChildFragmentManager().findFragmentById(R.id.fed_images_fragment);
    }

    private void setupCostsViews(View root) {
        vgCostsContainer = root.findViewById(R.id.fed_cost_container);
        // A single dialog is shared by all four info buttons. Each click replaces the message
        // before showing it.
        SuperPopupDialog dialog = new SuperPopupDialog(getContext());
        dialog.setActionButton(R.string.done, shownDialog -> shownDialog.dismiss());
        vgCostsContainer.findViewById(R.id.fed_servicer_cost_info).setOnClickListener(view -> {
            dialog.setMessage(R.string.fed_servicer_cost_dialog);
            dialog.show();
        });
        vgCostsContainer.findViewById(R.id.fed_covered_by_super_info).setOnClickListener(view -> {
            dialog.setMessage(R.string.fed_covered_by_super_dialog);
            dialog.show();
        });
        vgCostsContainer.findViewById(R.id.fed_oop_info).setOnClickListener(view -> {
            dialog.setMessage(R.string.fed_oop_cost_dialog);
            dialog.show();
        });
        vgCostsContainer.findViewById(R.id.fed_job_cost_info).setOnClickListener(view -> {
            dialog.setMessage(R.string.fed_job_cost_dialog);
            dialog.show();
        });
    }

    /**
     * Fills the repair items, questions, images and voice notes from the wrapper. Unlike the other
     * overload, it does not set estimate and does not touch the status, decision or banner views.
     * It passes fromDispatchProcess as false, so populateImages never enables adding images and
     * hides the section whenever the list is empty.
     */
    public void populate(CreateEstimateWrapper estimateParameters) {
        populateRepairItems(estimateParameters.getRepairItems());
        populateQuestions(estimateParameters);
        populateImages(estimateParameters.getBulkEstimateImages(), false,
                DispatchUtil.shouldEnableEstimateUpload(estimateParameters.getDispatch(),
                                                        estimateParameters.getEstimate()));
        populateVoiceNotes(estimateParameters.getVoiceNotes());
    }

    /**
     * Order matters here: estimate is stored first because populateStatus and populateDecision
     * read that field rather than a parameter.
     */
    public void populate(Dispatch dispatch, Estimate estimate,
                         List<EstimateQuestion> estimateQuestions, boolean showBanner) {
        this.estimate = estimate;
        // The confirmation number reaches the images fragment before addSubmittedImages runs
        // inside populateImages.
        imagesFragment.setConfirmationNumber(dispatch.getConfirmationNumber());
        // These two calls are complementary. The status is shown when there is no decision or it
        // is not approved; the decision container is shown in the opposite case.
        populateStatus();
        populateDecision(dispatch);
        populateRepairItems(estimate.getRepairItems());
        populateQuestions(estimateQuestions, estimate.getEstimateAnswers(), estimate.getDispatchMedia());

        // Dispatch media URLs take priority; estimate.getImages is used only when there is no
        // dispatch media. Empty strings and repeats are dropped and the first-seen order is kept,
        // e.g. [a, "", a, b] becomes [a, b].
        List<String> filteredImages = new ArrayList<>();
        List<Uri> imageUris = new ArrayList<>();
        if (!Util.isListEmpty(estimate.getDispatchMedia())) {
            for (DispatchMedia dispatchMedia : estimate.getDispatchMedia()) {
                if (!TextUtils.isEmpty(dispatchMedia.getUrl()) && !filteredImages.contains(dispatchMedia.getUrl())) {
                    filteredImages.add(dispatchMedia.getUrl());
                }
            }
        } else if (!Util.isListEmpty(estimate.getImages())) {
            for (String image : estimate.getImages()) {
                if (!TextUtils.isEmpty(image) && !filteredImages.contains(image)) {
                    filteredImages.add(image);
                }
            }
        }

        for (String image : filteredImages) {
            imageUris.add(Uri.parse(image));
        }

        // fromDispatchProcess is true only when this fragment is nested in a
        // FormBasedEstimateFragment. Adding images additionally needs the upload check to pass.
        populateImages(imageUris, getParentFragment() instanceof FormBasedEstimateFragment,
                DispatchUtil.shouldEnableEstimateUpload(dispatch, estimate));

        // Each memo string becomes a VoiceNote. With no memos, populateVoiceNotes is not called
        // and the voice-note section keeps its current state.
        if (!Util.isListEmpty(estimate.getVoiceMemos())) {
            List<VoiceNote> voiceNotes = new ArrayList<>();
            for (String voiceNote : estimate.getVoiceMemos()) {
                voiceNotes.add(new VoiceNote(voiceNote));
            }
            populateVoiceNotes(voiceNotes);
        }
        showVendorBanner(showBanner);
    }

    /**
     * The decision block appears only for an approved decision. Its label prefers the
     * servicer-specific option text and otherwise falls back to the enum's rawValue. Any option
     * not listed in the switch leaves the label's previous background unchanged.
     */
    private void populateDecision(Dispatch dispatch) {
        EstimateDecision resolution = estimate.getDispatchEstimateDecision();
        if (resolution != null && resolution.isApproved()) {
            vgDecisionContainer.setVisibility(View.VISIBLE);
            String resolutionText;
            if (!TextUtils.isEmpty(resolution.getServicerDecisionOption())) {
                resolutionText = resolution.getServicerDecisionOption();
            } else {
                resolutionText = resolution.getDecisionOption().rawValue;
            }
            switch (resolution.getDecisionOption()) {
                case NOT_COVERED:
                case DENIAL:
                case SECOND_OPTION:
                    tvDecisionStatus.setBackgroundResource(R.drawable.bg_dispatch_status_red);
                    break;
                case COVERED_BY_SUPER:
                case PARTIALLY_COVERED_BY_SUPER:
                    tvDecisionStatus.setBackgroundResource(R.drawable.bg_dispatch_status_green);
                    break;
                case NO_FAILURE_FOUND:
                    tvDecisionStatus.setBackgroundResource(R.drawable.bg_dispatch_status_dodger_blue);
                    break;
            }
            tvDecisionStatus.setText(resolutionText);
            // setText resets the message so that repeated calls do not accumulate text. The
            // appends then build, in order: the prefix, the approval time, either the cash-out
            // text or the option's details, an optional reason, and the denial suffix.
            tvDecisionMessage.setText(R.string.fde_decision_message_prefix);
            // The letters yield an abbreviated month, a two-digit day, the year, a bullet, a
            // 12-hour time with its AM/PM marker, and then a literal ". ". SimpleDateFormat uses
            // the default locale.
            SimpleDateFormat sdfTime = new SimpleDateFormat("MMM dd, yyyy \u2022 h:mm a. ");
            tvDecisionMessage.append(sdfTime.format(resolution.getApprovedAt().getTime()));

            // A cash-out offer replaces the option-specific details with a fixed lead-in followed
            // by a bold phrase.
            if (dispatch.getCashOutOfferData().hasCashOutOffer()) {
                String text = getString(R.string.fdo_decision_cash_out_offer_complete_job);
                // The span is applied to a SpannableString so that the bold styling travels with
                // the CharSequence when it is appended.
                SpannableString spannable = new SpannableString(text);
                // The whole phrase is bolded.
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                tvDecisionMessage.append(getString(R.string.fdo_decision_cash_out_offer));
                tvDecisionMessage.append(spannable);
            } else {
                tvDecisionMessage.append(getString(resolution.getDecisionOption().resDetailsMessage));
            }

            // The reason is shown only when it is non-empty and not flagged hidden. It is rendered
            // as the prefix, then the reason, then a period.
            if (!TextUtils.isEmpty(resolution.getReasonOption()) && !resolution.isHideReason()) {
                tvDecisionMessage.append(getString(R.string.fde_decision_reason_prefix));
                tvDecisionMessage.append(resolution.getReasonOption());
                tvDecisionMessage.append(".");
            }

            if (resolution.getDecisionOption() == DecisionOption.DENIAL) {
                tvDecisionMessage.append(getString(R.string.fde_decision_sufix));
            }
        } else {
            vgDecisionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * When the decision is approved, this hides the status and returns early, so no status field
     * is touched. Otherwise the message text and color come from the EstimateStatus constant.
     */
    private void populateStatus() {
        if (estimate.getDispatchEstimateDecision() == null || !estimate.getDispatchEstimateDecision().isApproved()) {
            vgStatusContainer.setVisibility(View.VISIBLE);
        } else {
            vgStatusContainer.setVisibility(View.GONE);
            return;
        }
        EstimateStatus estimateStatus = estimate.getStatus();
        tvStatusMessage.setText(estimate.getStatus().message);
        tvStatusMessage.setTextColor(ContextCompat.getColor(getContext(), estimateStatus.color));
        // The admin note is wrapped in double quotes, e.g. note X displays as "X". It is hidden
        // for every other status, so a note from an earlier declined estimate does not linger.
        if (estimateStatus == EstimateStatus.DECLINED) {
            tvAdminMessage.setText(String.format("\"%s\"", estimate.getAdminNote()));
            tvAdminMessage.setVisibility(View.VISIBLE);
        } else {
            tvAdminMessage.setVisibility(View.GONE);
        }
        // Produces "on " followed by the full month name, the day and a 12-hour time. updatedAt is
        // preferred, and createdAt is used only when updatedAt is null.
        SimpleDateFormat sdfTime = new SimpleDateFormat("'on' MMMM dd, h:mm a");
        if (estimate.getUpdatedAt() != null) {
            tvStatusDate.setText(sdfTime.format(estimate.getUpdatedAt().getTime()));
        } else {
            tvStatusDate.setText(sdfTime.format(estimate.getCreatedAt().getTime()));
        }
    }

    /**
     * Clears the old rows first, so each call replaces the list. The total is the sum of the item
     * totals, e.g. 120 and 35 give 155; an empty list shows a total of 0.
     */
    private void populateRepairItems(List<RepairItem> repairItems) {
        vgRepairItems.removeAllViews();
        int totalCost = 0;

        for (RepairItem ri : repairItems) {
            totalCost += ri.getTotal();

            addRepairItemView(ri);
        }
        tvTotalCost.setText(StringUtil.formatDollarValue(totalCost));
    }

    private void addRepairItemView(RepairItem ri) {
        // Inflating against the container without attaching gives the row the parent's layout
        // params; addView then attaches it explicitly.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.item_review_repair_item, vgRepairItems, false);
        TextView tvName = v.findViewById(R.id.irri_name);
        tvName.setText(ri.toString());
        TextView tvValue = v.findViewById(R.id.irri_value);
        tvValue.setText(StringUtil.formatDollarValue(ri.getTotal()));

        vgRepairItems.addView(v);
    }

    /**
     * Reached only from the cost callback. The container stays hidden unless the costs arrived and
     * the stored estimate has an approved decision; otherwise it shows five formatted values.
     */
    private void populateCosts(EstimateCosts estimateCosts) {
        if (estimateCosts == null || estimate == null || estimate.getDispatchEstimateDecision() == null
                || !estimate.getDispatchEstimateDecision().isApproved()) {
            vgCostsContainer.setVisibility(View.GONE);
            return;
        } else {
            vgCostsContainer.setVisibility(View.VISIBLE);
        }
        ((TextView) vgCostsContainer.findViewById(R.id.fed_servicer_cost_value))
                .setText(StringUtil.formatDollarValue(estimateCosts.getTotalServicerCost()));
        ((TextView) vgCostsContainer.findViewById(R.id.fed_covered_by_super_value))
                .setText(StringUtil.formatDollarValue(estimateCosts.getTotalCoveredCost()));
        ((TextView) vgCostsContainer.findViewById(R.id.fed_oop_value))
                .setText(StringUtil.formatDollarValue(estimateCosts.getOutOfPocketCost()));
        ((TextView) vgCostsContainer.findViewById(R.id.fed_job_cost_value))
                .setText(StringUtil.formatDollarValue(estimateCosts.getTotalJobCost()));
        ((TextView) vgCostsContainer.findViewById(R.id.fed_parts_ordered_value))
                .setText(StringUtil.formatDollarValue(estimateCosts.getPartsOrderedCosts()));
    }

    /**
     * Adds one row per answer, looking up both the question and its images in the wrapper by the
     * answer's question id.
     */
    private void populateQuestions(CreateEstimateWrapper estimateParameters) {
        List<EstimateAnswer> answers = estimateParameters.getEstimateAnswers();
        vgQuestions.removeAllViews();
        for (EstimateAnswer answer : answers) {
            populateQuestionAndAnswer(estimateParameters.getEstimateQuestion(answer.getQuestionId()),
                    answer, estimateParameters.getBulkImageAnswersForQuestion(answer.getQuestionId()));
        }
    }

    /**
     * Builds a map from id to question so that each answer's lookup is direct; if two questions
     * share an id, the later one wins. Answers whose question id is absent from the map are
     * skipped. When either list is empty, the rows are cleared and nothing is added.
     */
    public void populateQuestions(List<EstimateQuestion> estimateQuestions,
                                   List<EstimateAnswer> estimateAnswers, List<DispatchMedia> dispatchMediaList) {
        vgQuestions.removeAllViews();
        if (Util.isListEmpty(estimateQuestions) || Util.isListEmpty(estimateAnswers)) {
            return;
        }
        Map<Integer, EstimateQuestion> questions = new HashMap<>();
        for (EstimateQuestion eq : estimateQuestions) {
            questions.put(eq.getId(), eq);
        }
        for (EstimateAnswer answer : estimateAnswers) {
            EstimateQuestion question = questions.get(answer.getQuestionId());
            if (question != null) {
                List<Uri> imageUris = new ArrayList<>();
                if (!Util.isListEmpty(dispatchMediaList)) {
                    for (DispatchMedia dispatchMedia : dispatchMediaList) {
                        // Calling intValue on a null boxed id would throw, so media without a
                        // question id is skipped. For example, for question 7, media tagged 7,
                        // null and 9 yields only the first, provided its URL is non-empty.
                        if (dispatchMedia.getDispatchMedia().getTaxonomyDispatchEstimateQuestionId() != null &&
                                dispatchMedia.getDispatchMedia().getTaxonomyDispatchEstimateQuestionId().intValue() ==
                                        question.getId() && !TextUtils.isEmpty(dispatchMedia.getUrl())) {
                            imageUris.add(Uri.parse(dispatchMedia.getUrl()));
                        }
                    }
                }
                populateQuestionAndAnswer(question, answer, imageUris);
            }
        }
    }

    /**
     * An answer with neither an id nor text produces no row. With an id, the option's text is
     * shown, and any free text is added on a new line only when it is non-empty and differs from
     * the chosen answer, so the same words are not shown twice. Without an id, only the free text
     * is shown.
     */
    private void populateQuestionAndAnswer(EstimateQuestion question, EstimateAnswer answer,
                                           List<Uri> bulkImageAnswersForQuestion) {
        if (answer.getAnswerId() == null && answer.getAnswerText() == null) {
            return;
        }
        View v = LayoutInflater.from(getContext()).inflate(R.layout.item_estimate_question_answer,
                vgQuestions, false);
        ((TextView) v.findViewById(R.id.ieqa_question)).setText(question.getLabel());

        if (answer.getAnswerId() != null) {
            EstimateQuestionOption option = question.getOptionById(answer.getAnswerId());

            TextView tvAnswer = v.findViewById(R.id.ieqa_answer);
            tvAnswer.setText(option.toString());

            if (!TextUtils.isEmpty(answer.getAnswerText()) &&
                    !answer.getAnswerText().equals(answer.getChosenAnswer())) {
                tvAnswer.append("\n");
                tvAnswer.append(answer.getAnswerText());
            }
            // The photo grid appears only when the option allows photos and there is at least one
            // image; otherwise the grid keeps its layout visibility.
            if (option.isUploadPhotos() && !Util.isListEmpty(bulkImageAnswersForQuestion)) {
                RecyclerView rvImages = v.findViewById(R.id.ieqa_images);
                rvImages.setLayoutManager(new GridLayoutManager(getContext(), Constants.NUMBER_OF_IMAGE_COLUMNS));
                rvImages.setVisibility(View.VISIBLE);

                // The click listener expects the clicked view's tag to be that image's Uri, which
                // it uses to open the gallery at that position.
                EstimateImagesAdapter adapter = new EstimateImagesAdapter(null,
                        view -> onQuestionImageClicked(bulkImageAnswersForQuestion, (Uri) view.getTag()),
                        null, false, false);
                adapter.setImages(bulkImageAnswersForQuestion);
                adapter.setParams(false, false);

                rvImages.setAdapter(adapter);
            }
        } else {
            ((TextView) v.findViewById(R.id.ieqa_answer)).setText(answer.getAnswerText());
        }
        vgQuestions.addView(v);
    }

    /**
     * Hides the section when there are no images and adding is impossible. Adding needs both flags
     * to be true, e.g. an empty list with both flags true stays visible and allows adding. This
     * method only ever hides the view and never makes it visible again.
     */
    private void populateImages(List<Uri> imageFiles, boolean fromDispatchProcess, boolean enableAddNewImage) {
        if (Util.isListEmpty(imageFiles) && (!fromDispatchProcess || !enableAddNewImage)) {
            imagesFragmentView.setVisibility(View.GONE);
        }
        imagesFragment.setDispatchUpload(fromDispatchProcess);
        imagesFragment.setParams(enableAddNewImage && fromDispatchProcess, false);
        imagesFragment.addSubmittedImages(imageFiles);
    }

    private void onQuestionImageClicked(List<Uri> images, Uri selectedUri) {
        // The cast requires an ArrayList; the lists built in the four-argument populateQuestions
        // are ArrayLists.
        GalleryActivity.openGallery(getContext(), (ArrayList<Uri>) images, images.indexOf(selectedUri));
    }

    /**
     * Fetches the costs asynchronously, and the callback hands them to populateCosts. It must be
     * called after the four-argument populate, or the costs stay hidden because estimate is null.
     */
    public void loadEstimateCosts(String estimateId) {
        ServiceBuilder.getEstimateWS().getEstimateCosts(estimateId).enqueue(new GetEstimateCostsCallback());
    }

    /**
     * Declared as an inner class so that it can reach the fragment's context and populateCosts.
     */
    private class GetEstimateCostsCallback implements Callback<EstimateCosts> {

        @Override
        public void onResponse(Call<EstimateCosts> call, Response<EstimateCosts> response) {
            // When the helper reports the response as an error, the costs section is left
            // untouched.
            if (ErrorResponseHelper.handleError(getContext(), response)) return;
            populateCosts(response.body());
        }

        @Override
        public void onFailure(Call<EstimateCosts> call, Throwable throwable) {
            ErrorResponseHelper.handleFailure(getContext(), throwable);
        }
    }

    private void setupVoiceNotesViews(View root) {
        vgVoiceNotes = root.findViewById(R.id.fed_voice_notes);
        createAudioPlayer();
    }

    private void showVendorBanner(boolean show) {
        vgInfoContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The completion listener rewinds the player so that the next start replays from the
     * beginning. It then resets the active row's icon to play unless skipIconRefresh is set.
     */
    private void createAudioPlayer() {
        audioPlayer = new MediaPlayer();
        audioPlayer.setOnCompletionListener(mediaPlayer -> {
            audioPlayer.seekTo(0);

            if (skipIconRefresh) {
                skipIconRefresh = false;
                return;
            }

            if (activeVoiceNoteHolder != null) {
                activeVoiceNoteHolder.stopPlaying();
            }
        });
    }

    /**
     * Does nothing if no row has been activated. It pauses rather than stops, so the loaded file
     * stays prepared and a later tap on the same row can restart it with just seekTo and start.
     */
    public void stopAudioPlayer() {
        if (activeVoiceNoteHolder == null) return;

        audioPlayer.pause();
        audioPlayer.seekTo(0);
        activeVoiceNoteHolder.stopPlaying();
    }

    /**
     * stop can throw IllegalStateException in states where stopping is not allowed. The exception
     * is logged so that reset and release still run, and the field is then cleared.
     */
    private void releaseAudioPlayer() {
        if (audioPlayer != null) {
            try {
                audioPlayer.stop();
            } catch (IllegalStateException ise) {
                Timber.e(ise);
            }

            audioPlayer.reset();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        releaseAudioPlayer();

        super.onDestroy();
    }

    /**
     * A tap on a different row resets the player to idle so that setDataSource is allowed, flips
     * the old row's icon back to play, then loads, prepares and starts the new file synchronously.
     * A tap on the same row uses the icon's selected state as the playing flag: if playing, it
     * pauses and rewinds; otherwise it rewinds and starts.
     */
    private void onStartStopButtonClicked(VoiceNoteHolder holder) {
        if (!holder.equals(activeVoiceNoteHolder)) {
            // new file was selected, stop old one
            audioPlayer.reset();
            if (activeVoiceNoteHolder != null) {
                activeVoiceNoteHolder.stopPlaying();
            }
            try {
                audioPlayer.setDataSource(holder.getVoiceNote().getPath());
                audioPlayer.prepare();
                holder.setPlaying();
                audioPlayer.start();
            } catch (IOException e) {
                // On failure, the player has already been reset and the old row already shows
                // play, so nothing is left playing.
                Timber.e(e);
                activeVoiceNoteHolder = null;
                return;
            }
        } else {
            if (holder.getIvStartStop().isSelected()) {
                audioPlayer.pause();
                audioPlayer.seekTo(0);
                holder.stopPlaying();
            } else {
                audioPlayer.seekTo(0);
                audioPlayer.start();
                holder.setPlaying();
            }
        }
        // When loading its file failed, no holder is active, so the next tap loads it again.
        activeVoiceNoteHolder = holder;
    }

    /**
     * A null or empty list leaves the section as it is. The first two children, which this code
     * never adds, are kept and every later child is removed, e.g. five children lead to
     * removeViews(2, 3). The new rows are then added and the section is shown.
     */
    public void populateVoiceNotes(List<VoiceNote> voiceNotes) {
        if (Util.isListEmpty(voiceNotes)) return;

        // remove previously added voiceNotes
        if (vgVoiceNotes.getChildCount() > 2) {
            vgVoiceNotes.removeViews(2, vgVoiceNotes.getChildCount() - 2);
        }

        for (VoiceNote voiceNote : voiceNotes) {
            addVoiceNoteView(voiceNote);
        }
        vgVoiceNotes.setVisibility(View.VISIBLE);
    }

    private void addVoiceNoteView(VoiceNote voiceNote) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.item_voice_note, vgVoiceNotes, false);

        VoiceNoteHolder holder = new VoiceNoteHolder(v, voiceNote);
        // Storing the holder as the view's tag keeps it reachable from the row, and the holder
        // itself wires the click.
        v.setTag(holder);

        vgVoiceNotes.addView(v);
    }

    /**
     * Binds one row to its note. Since equals is not overridden, comparing rows in
     * onStartStopButtonClicked is an identity check.
     */
    public class VoiceNoteHolder {

        private final VoiceNote voiceNote;
        private final ImageView ivStartStop;

        public VoiceNoteHolder(View v, VoiceNote voiceNote) {
            this.voiceNote = voiceNote;
            ivStartStop = v.findViewById(R.id.ivn_play_stop);
            ivStartStop.setOnClickListener(view -> onStartStopButtonClicked(VoiceNoteHolder.this));
            // GONE removes the remove control from the layout, while INVISIBLE keeps the
            // duration's space empty.
            v.findViewById(R.id.ivn_remove).setVisibility(View.GONE);
            v.findViewById(R.id.ivn_duration).setVisibility(View.INVISIBLE);
        }

        public VoiceNote getVoiceNote() {
            return voiceNote;
        }

        public ImageView getIvStartStop() {
            return ivStartStop;
        }

        /**
         * The selected state doubles as the playing flag that onStartStopButtonClicked reads, so
         * it must change together with the icon.
         */
        public void setPlaying() {
            ivStartStop.setSelected(true);
            ivStartStop.setImageResource(R.drawable.ic_stop);
        }

        /**
         * Clearing the selected state means the next tap on this row restarts playback from the
         * beginning.
         */
        public void stopPlaying() {
            ivStartStop.setSelected(false);
            ivStartStop.setImageResource(R.drawable.ic_play);
        }
    }
}
