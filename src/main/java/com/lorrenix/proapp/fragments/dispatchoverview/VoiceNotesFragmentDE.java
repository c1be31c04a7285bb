/*
 * Keeps the voice notes being attached, which are added with RecordAudioDialog and listed as rows
 * in one container, while submitted notes can be shown ahead of them. voiceNotes holds only the
 * notes added here, and getVoiceNotes returns it. Each row's holder decides from the path whether
 * the row gets a remove button and a duration: paths beginning with "http" get neither. Removal
 * asks for confirmation, then removes the row at the list index counted after the submitted rows.
 * The public methods use the container, so they need onCreateView to have run first.
 */
package com.lorrenix.proapp.fragments.dispatchoverview;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.dialogs.RecordAudioDialog;
import com.lorrenix.proapp.entities.VoiceNote;
import com.lorrenix.proapp.utils.StringUtil;
import com.lorrenix.proapp.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The dialog is given the method reference this::onAudioRecorded as its callback.
 */
public class VoiceNotesFragmentDE extends Fragment implements RecordAudioDialog.RecordAudioCallback {

    /**
     * For notes added through addVoiceNote, the list index matches the container's child index
     * counted after the submitted notes' views, which come first. removeVoiceNote relies on this.
     */
    private List<VoiceNote> voiceNotes = new ArrayList<>();

    private ViewGroup vgNotesContainer;
    private MediaPlayer audioPlayer;
    private VoiceNoteHolder activeVoiceNoteHolder;
    private boolean skipIconRefresh;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_de_voice_notes, container, false);
        initViews(root);
        // The player is created once the views exist, before any row can be clicked.
        createAudioPlayer();
        return root;
    }

    private void initViews(View root) {
        root.findViewById(R.id.fde_add_voice_note).setOnClickListener(view -> onAddVoiceNoteClicked());
        vgNotesContainer = root.findViewById(R.id.fde_voice_notes_container);
    }

    private void createAudioPlayer() {
        audioPlayer = new MediaPlayer();
        audioPlayer.setOnCompletionListener(mp -> {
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

    private void updateContainerVisibility() {
        // Decided by the list alone, not by the child count. It is only called just after a note
        // is added, so the list is never empty then.
        vgNotesContainer.setVisibility(voiceNotes.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void onAddVoiceNoteClicked() {
        // The recorded note comes back through onAudioRecorded.
        RecordAudioDialog.newInstance(this::onAudioRecorded).show(getChildFragmentManager(), "RecordAudioDialog");
    }

    @Override
    public void onAudioRecorded(VoiceNote voiceNote) {
        addVoiceNote(voiceNote);
        updateContainerVisibility();
    }

    private void addVoiceNote(VoiceNote voiceNote) {
        // The note goes into the list, then its row is appended last, so list order and trailing
        // row order stay the same.
        voiceNotes.add(voiceNote);
        addVoiceNoteView(voiceNote);
        vgNotesContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces only the views, and puts the listed notes' views back after them. voiceNotes is not
     * changed, so these notes are not returned by getVoiceNotes. A null or empty list changes
     * nothing.
     */
    public void addSubmittedVoiceNotes(List<VoiceNote> voiceNotes) {
        if (Util.isListEmpty(voiceNotes)) return;

        // Clears earlier submitted rows too, then rebuilds with the submitted rows first and the
        // list's rows last, as removeVoiceNote's index arithmetic needs.
        vgNotesContainer.removeAllViews();
        for (VoiceNote voiceNote : voiceNotes) {
            addVoiceNoteView(voiceNote);
        }
        for (VoiceNote voiceNote : this.voiceNotes) {
            addVoiceNoteView(voiceNote);
        }
        vgNotesContainer.setVisibility(View.VISIBLE);
    }

    public void addVoiceNotes(List<VoiceNote> voiceNotes) {
        if (Util.isListEmpty(voiceNotes)) return;

        // A null or empty argument returned above, so the old notes survive that case; otherwise
        // the list and every row, submitted ones included, are replaced.
        this.voiceNotes = new ArrayList<>();
        vgNotesContainer.removeAllViews();
        for (VoiceNote voiceNote : voiceNotes) {
            addVoiceNote(voiceNote);
        }
        vgNotesContainer.setVisibility(View.VISIBLE);
    }

    private void addVoiceNoteView(VoiceNote voiceNote) {
        // Inflated with the container as parent for layout parameters, then added by hand at the
        // end.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.item_voice_note, vgNotesContainer, false);
        root.setTag(new VoiceNoteHolder(root, voiceNote));
        vgNotesContainer.addView(root);
    }

    private class VoiceNoteHolder {
        private VoiceNote voiceNote;
        private TextView tvDuration;
        private ImageView ivStartStop;
        private View vRemove;

        public VoiceNoteHolder(View root, VoiceNote voiceNote) {
            this.voiceNote = voiceNote;
            ivStartStop = root.findViewById(R.id.ivn_play_stop);
            ivStartStop.setOnClickListener(view -> onStartStopButtonClicked(VoiceNoteHolder.this));
            // A path starting with "http" gets neither a remove button nor a duration. A local
            // note gets a remove button tagged with itself, and a duration formatted from
            // getDuration().
            if (!voiceNote.getPath().startsWith("http")) {
                vRemove = root.findViewById(R.id.ivn_remove);
                vRemove.setTag(voiceNote);
                vRemove.setOnClickListener(view -> removeVoiceNoteClicked((VoiceNote) view.getTag()));
                tvDuration = root.findViewById(R.id.ivn_duration);
                tvDuration.setText(StringUtil.formatSeconds(voiceNote.getDuration(), false));
            } else {
                root.findViewById(R.id.ivn_remove).setVisibility(View.GONE);
                root.findViewById(R.id.ivn_duration).setVisibility(View.INVISIBLE);
            }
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
     * Same toggle as a shared-player row: another row loads and plays; the same row pauses and
     * rewinds, or replays from zero.
     */
    private void onStartStopButtonClicked(VoiceNoteHolder holder) {
        if(!holder.equals(activeVoiceNoteHolder)) {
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
                Timber.e(e);
                // prepare() fails before setPlaying, so this row still shows play, and the cleared
                // active holder sends the next click through loading again.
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
        activeVoiceNoteHolder = holder;
    }

    private void removeVoiceNoteClicked(VoiceNote voiceNote) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.delete_voice_note);
        builder.setMessage(R.string.delete_voice_note_message);
        // Close only dismisses; only the positive button removes the note.
        builder.setNegativeButton(R.string.close, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            removeVoiceNote(voiceNote);
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * The list index found here is also used as the view index, counted after the submitted notes'
     * views. A note not in the list is ignored.
     */
    protected void removeVoiceNote(VoiceNote voiceNote) {
        // indexOf uses VoiceNote.equals and finds the first match.
        int index = voiceNotes.indexOf(voiceNote);
        if (index == -1) return;

        // Example: two submitted rows and three listed notes make five children, and removing list
        // index 1 gives 5 - 3 + 1 = 3, the fourth child, which is that note's row.
        vgNotesContainer.removeViewAt(vgNotesContainer.getChildCount() - voiceNotes.size() + index);
        // Removed from the list only after the view index is computed, because the formula uses
        // the old size.
        voiceNotes.remove(index);
        // Uses the child count, so submitted rows left behind keep the container shown.
        vgNotesContainer.setVisibility(vgNotesContainer.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    public void removeAllVoiceNotes() {
        // Clears the list and every row, submitted ones included.
        voiceNotes.clear();
        vgNotesContainer.removeAllViews();
        vgNotesContainer.setVisibility(View.GONE);
    }

    private void releaseAudioPlayer() {
        if (audioPlayer != null) {
            try {
                // stop() throws IllegalStateException in states such as idle; it is only logged,
                // so reset and release still run, and the field is nulled afterwards.
                audioPlayer.stop();
            } catch (IllegalStateException e) {
                Timber.e(e);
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

    public List<VoiceNote> getVoiceNotes() {
        // Returns the fragment's own list, not a copy.
        return voiceNotes;
    }
}
