/*
 * Shows one submitted estimate for the current dispatch: its status and colour, the admin note
 * when declined, cost lines, phone, servicer notes, optional yes/no answers, images and voice
 * notes. populateData writes into views looked up by initViews, so it needs onCreateView to have
 * run and getDispatch() to return a dispatch. Images go into a horizontal list, and a click opens
 * the gallery at that image. Every voice note row shares one MediaPlayer: onStartStopButtonClicked
 * loads a row's path when a different row is clicked and toggles the same row otherwise.
 * activeVoiceNoteHolder records which row the player belongs to, and onDestroy releases the
 * player.
 */
package com.lorrenix.proapp.fragments.dispatchoverview;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.activities.GalleryActivity;
import com.lorrenix.proapp.adapters.ImagesDeAdapter;
import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.EstimateStatus;
import com.lorrenix.proapp.entities.ServicerStatus;
import com.lorrenix.proapp.entities.VoiceNote;
import com.lorrenix.proapp.utils.StringUtil;
import com.lorrenix.proapp.utils.Util;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Extends DispatchFragment only for getDispatch(), whose status, servicer status and technician
 * phone decide the button's visibility and the fallback phone.
 */
public class SubmittedEstimateFragment extends DispatchFragment {
    /**
     * When true, the completion listener uses it up once, resets it to false and leaves the active
     * row's icon as it is.
     */
    private boolean skipIconRefresh;

    private TextView tvStatusMessage;
    private TextView tvAdminMessage;
    private TextView tvStatusDate;
    private TextView tvLaborValue;
    private TextView tvPartsValue;
    private TextView tvTaxesValue;
    private TextView tvTotalValue;
    private TextView tvPhoneValue;
    private TextView tvServicerNotesValue;

    private TextView tvCanSolveLabel;
    private TextView tvCanSolveValue;
    private TextView tvCanSolveExplanationLabel;
    private TextView tvCanSolveExplanationValue;

    private TextView tvOopLabel;
    private TextView tvOopValue;

    private TextView btnAdjustEstimate;

    /**
     * One player for all rows; it is null once releaseAudioPlayer has run.
     */
    private MediaPlayer audioPlayer;
    /**
     * The holder clicked last, or null when its note failed to load. It stays null until a voice
     * note is first clicked, so stopAudioPlayer does nothing before then.
     */
    private VoiceNoteHolder activeVoiceNoteHolder;

    /**
     * addSubmittedVoiceNotes keeps this container's first two children and replaces only the rows
     * after them.
     */
    private ViewGroup vgVoiceNotes;

    private ViewGroup vgImagesContainer;
    private RecyclerView rvImages;
    private ImagesDeAdapter imagesAdapter;

    /**
     * Stored before the id check in populateData, so it is kept even when nothing is shown.
     */
    private Estimate estimate;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View root = inflater.inflate(R.layout.fragment_submitted_estimate, container, false);
        initViews(root);
        return root;
    }

    private void initViews(View root) {
        tvStatusMessage = root.findViewById(R.id.fse_status_message);
        tvAdminMessage = root.findViewById(R.id.fse_admin_message);
        tvStatusDate = root.findViewById(R.id.fse_status_date);
        tvLaborValue = root.findViewById(R.id.fse_labor_value);
        tvPartsValue = root.findViewById(R.id.fse_parts_value);
        tvTaxesValue = root.findViewById(R.id.fse_taxes_value);
        tvTotalValue = root.findViewById(R.id.fse_total_value);
        tvPhoneValue = root.findViewById(R.id.fse_phone_value);
        tvServicerNotesValue = root.findViewById(R.id.fse_servicer_notes_value);
        tvCanSolveLabel = root.findViewById(R.id.fse_can_solve_label);
        tvCanSolveValue = root.findViewById(R.id.fse_can_solve_value);
        tvCanSolveExplanationLabel = root.findViewById(R.id.fse_can_solve_explanation_label);
        tvCanSolveExplanationValue = root.findViewById(R.id.fse_can_solve_explanation_value);
        tvOopLabel = root.findViewById(R.id.fse_oop_label);
        tvOopValue = root.findViewById(R.id.fse_oop_value);
        btnAdjustEstimate = root.findViewById(R.id.fse_adjust_estimate);
        setupImagesViews(root);
        setupVoiceNotesViews(root);
    }

    private void setupImagesViews(View root) {
        vgImagesContainer = root.findViewById(R.id.fse_images_container);
        rvImages = root.findViewById(R.id.fse_images_recycler_view);
        // The listener expects each clicked view's tag to be that image's Uri.
        imagesAdapter = new ImagesDeAdapter(view -> onImageClicked((Uri) view.getTag()), null);
        rvImages.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvImages.setAdapter(imagesAdapter);
    }

    private void onImageClicked(Uri uri) {
        // The cast needs getImages to return an ArrayList. indexOf finds the first equal Uri, so
        // if the list holds duplicates the gallery opens at the first copy.
        GalleryActivity.openGallery(getContext(), (ArrayList<Uri>) imagesAdapter.getImages(), imagesAdapter.getImages().indexOf(uri));
    }

    private void setupVoiceNotesViews(View root) {
        vgVoiceNotes = root.findViewById(R.id.fse_voice_notes);
        // The player is created along with the views, so one exists before any row can be clicked.
        createAudioPlayer();
    }

    private void createAudioPlayer() {
        audioPlayer = new MediaPlayer();
        audioPlayer.setOnCompletionListener(mp -> {
            // Rewinds after each completed play so that the next start of the same source begins
            // at zero.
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
     * Pauses rather than stops, so the prepared source stays loaded and the next click on the same
     * row can replay it with seekTo(0) and start().
     */
    public void stopAudioPlayer() {
        if (activeVoiceNoteHolder == null) return;

        audioPlayer.pause();
        audioPlayer.seekTo(0);

        activeVoiceNoteHolder.stopPlaying();
    }

    private void releaseAudioPlayer() {
        if (audioPlayer != null) {
            // stop() throws IllegalStateException when the player is in a state that cannot stop,
            // such as idle before any note was loaded; it is only logged, so reset and release
            // still run.
            try {
                audioPlayer.stop();
            } catch (IllegalStateException e) {
                Timber.e(e);
            }
            audioPlayer.reset();
            audioPlayer.release();
            // Nulled so that a second call does nothing.
            audioPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        releaseAudioPlayer();
        super.onDestroy();
    }

    public void populateData(Estimate estimate) {
        this.estimate = estimate;
        // An id of zero or below returns at once and leaves every view as it was.
        if (estimate.getId() <= 0) return;

        EstimateStatus status = estimate.getStatus();
        tvStatusMessage.setText(estimate.getStatus().message);
        tvStatusMessage.setTextColor(ContextCompat.getColor(getContext(), status.color));
        // Set on every call, so a complete_job label from an earlier accepted estimate does not
        // stay after the estimate changes.
        btnAdjustEstimate.setText(R.string.adjust_estimate);
        if (status == EstimateStatus.DECLINED) {
            // The admin note is shown inside double quotes.
            tvAdminMessage.setText(String.format("\"%s\"", estimate.getAdminNote()));
            tvAdminMessage.setVisibility(View.VISIBLE);
        } else {
            tvAdminMessage.setVisibility(View.GONE);
            if (estimate.isAccepted()) {
                btnAdjustEstimate.setText(R.string.complete_job);
            }
        }
        // Completed, canceled and declined dispatches always hide the button; otherwise it is
        // hidden once the servicer status is work completed or any of the payment or withdrawal
        // stages.
        switch (getDispatch().getStatus()) {
            case COMPLETED:
            case CANCELED:
            case DECLINED:
                btnAdjustEstimate.setVisibility(View.GONE);
                break;
            default:
                ServicerStatus servicerStatus = getDispatch().getServicerStatus();
                if (servicerStatus == ServicerStatus.WORK_COMPLETED || servicerStatus == ServicerStatus.PENDING_WITHDRAWAL
                        || servicerStatus == ServicerStatus.PAYMENT_REVIEW || servicerStatus == ServicerStatus.PAYMENT_PENDING
                    || servicerStatus == ServicerStatus.PAID) {
                    btnAdjustEstimate.setVisibility(View.GONE);
                } else {
                    btnAdjustEstimate.setVisibility(View.VISIBLE);
                }
                break;
        }
        // The quoted 'on' is literal text. With an English default locale, 5 March at 14:07
        // formats as "on March 05, 2:07 PM", because dd pads the day and h gives a 12-hour clock.
        DateFormat format = new SimpleDateFormat("'on' MMMM dd, h:mm a");
        // The update time wins; the creation time is used only when no update time is set, so it
        // must be present then.
        if (estimate.getUpdatedAt() != null) {
            tvStatusDate.setText(format.format(estimate.getUpdatedAt().getTime()));
        } else {
            tvStatusDate.setText(format.format(estimate.getCreatedAt().getTime()));
        }
        tvLaborValue.setText(StringUtil.formatDollarValue(estimate.getLabor()));
        tvPartsValue.setText(StringUtil.formatDollarValue(estimate.getPartsValue()));
        tvTaxesValue.setText(StringUtil.formatDollarValue(estimate.getTaxes()));
        tvTotalValue.setText(StringUtil.formatDollarValue(estimate.getTotal()));
        // TextUtils.isEmpty is true for both null and "", so either case falls back to the
        // technician's phone.
        if (!TextUtils.isEmpty(estimate.getPhoneNumber())) {
            tvPhoneValue.setText(StringUtil.formatPhoneNumber(estimate.getPhoneNumber()));
        } else {
            tvPhoneValue.setText(StringUtil.formatPhoneNumber(getDispatch().getTechnician().getPhone()));
        }
        tvServicerNotesValue.setText(estimate.getServicerNote());
        populateCanSolve(estimate);
        populateOutOfPocket(estimate);
        // With no submitted images the whole container, header included, is hidden.
        if (!Util.isListEmpty(estimate.getSubmittedImages())) {
            imagesAdapter.setImages(estimate.getSubmittedImages());
            vgImagesContainer.setVisibility(View.VISIBLE);
        } else {
            vgImagesContainer.setVisibility(View.GONE);
        }
        addSubmittedVoiceNotes(estimate.getSubmittedVoiceNotes());
    }

    private void populateCanSolve(Estimate estimate) {
        // canSolveIssue is a Boolean with three states: null hides all four views, while true or
        // false shows the answer. The explanation pair appears only when its notes are non-empty.
        if (estimate.getCanSolveIssue() != null) {
            tvCanSolveLabel.setVisibility(View.VISIBLE);
            tvCanSolveValue.setVisibility(View.VISIBLE);
            tvCanSolveValue.setText(estimate.getCanSolveIssue() ? R.string.yes_i_can : R.string.no_i_cant);
            if (!TextUtils.isEmpty(estimate.getCanSolveIssueNotes())) {
                tvCanSolveExplanationLabel.setVisibility(View.VISIBLE);
                tvCanSolveExplanationValue.setVisibility(View.VISIBLE);
                tvCanSolveExplanationValue.setText(estimate.getCanSolveIssueNotes());
            } else {
                tvCanSolveExplanationLabel.setVisibility(View.GONE);
                tvCanSolveExplanationValue.setVisibility(View.GONE);
            }
        } else {
            tvCanSolveLabel.setVisibility(View.GONE);
            tvCanSolveValue.setVisibility(View.GONE);
            tvCanSolveExplanationLabel.setVisibility(View.GONE);
            tvCanSolveExplanationValue.setVisibility(View.GONE);
        }
    }

    private void populateOutOfPocket(Estimate estimate) {
        // Same three states as can-solve: null hides both views, and true or false shows yes or
        // no.
        if (estimate.getOutOfPocketExist() != null) {
            tvOopLabel.setVisibility(View.VISIBLE);
            tvOopValue.setVisibility(View.VISIBLE);
            tvOopValue.setText(estimate.getOutOfPocketExist() ? R.string.yes : R.string.no);
        } else {
            tvOopLabel.setVisibility(View.GONE);
            tvOopValue.setVisibility(View.GONE);
        }
    }

    /**
     * Holds one row's state. The button's selected flag marks whether this row is playing, and
     * onStartStopButtonClicked reads it to choose between pause and replay.
     */
    public class VoiceNoteHolder {
        private VoiceNote voiceNote;
        private ImageView ivStartStop;

        public VoiceNoteHolder(View root, VoiceNote voiceNote) {
            this.voiceNote = voiceNote;
            ivStartStop = root.findViewById(R.id.ivn_play_stop);
            // Holders are compared with equals, which is not overridden, so each row matches only
            // itself.
            ivStartStop.setOnClickListener(view -> onStartStopButtonClicked(VoiceNoteHolder.this));
            root.findViewById(R.id.ivn_remove).setVisibility(View.GONE);
            // INVISIBLE keeps the duration's layout space, whereas GONE on the remove button takes
            // its space away.
            root.findViewById(R.id.ivn_duration).setVisibility(View.INVISIBLE);
        }

        public VoiceNote getVoiceNote() {
            return voiceNote;
        }

        public ImageView getIvStartStop() {
            return ivStartStop;
        }

        public void setPlaying() {
            ivStartStop.setSelected(true);
            ivStartStop.setImageResource(R.drawable.ic_stop);
        }

        public void stopPlaying() {
            ivStartStop.setSelected(false);
            ivStartStop.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * Trace: a click on A loads and plays A; a click on B resets A's icon, loads B and plays it; a
     * second click on B pauses and rewinds it; a third click on B replays it from zero without
     * loading it again.
     */
    private void onStartStopButtonClicked(VoiceNoteHolder holder) {
        if(!holder.equals(activeVoiceNoteHolder)) {
            // reset() returns the player to idle from any state, as setDataSource requires.
            audioPlayer.reset();
            if (activeVoiceNoteHolder != null) {
                activeVoiceNoteHolder.stopPlaying();
            }
            try {
                audioPlayer.setDataSource(holder.getVoiceNote().getPath());
                // prepare() is synchronous, and setPlaying comes after it, so a load that fails
                // never shows the stop icon.
                audioPlayer.prepare();
                holder.setPlaying();
                audioPlayer.start();
            } catch (IOException e) {
                Timber.e(e);
                activeVoiceNoteHolder = null;
                return;
            }
        } else {
            // The selected flag stands for playing; the completion listener clears it when
            // playback ends.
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
        // When loading its source failed, no holder is active, so the next click loads it again.
        activeVoiceNoteHolder = holder;
    }

    public void addSubmittedVoiceNotes(List<VoiceNote> voiceNotes) {
        // A null or empty list returns before touching the container, so earlier rows and the
        // visibility stay as they were.
        if (Util.isListEmpty(voiceNotes)) return;

        if (vgVoiceNotes.getChildCount() > 2) {
            // Example: with five children, removeViews(2, 3) leaves the first two, so calling
            // again does not pile up rows.
            vgVoiceNotes.removeViews(2, vgVoiceNotes.getChildCount() - 2);
        }

        for (VoiceNote voiceNote : voiceNotes) {
            addVoiceNoteView(voiceNote);
        }

        vgVoiceNotes.setVisibility(View.VISIBLE);
    }

    private void addVoiceNoteView(VoiceNote voiceNote) {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.item_voice_note, vgVoiceNotes, false);
        // The holder is kept as the row's tag; its constructor wires the play button.
        root.setTag(new VoiceNoteHolder(root, voiceNote));
        vgVoiceNotes.addView(root);
    }
}
