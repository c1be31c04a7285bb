/*
 * Extends the dispatch voice-note fragment so each recorded note is also uploaded under the
 * confirmation number, and each removed note is also deleted from the server. Both setters must be
 * called before any recording or removal, since the upload and delete calls read these fields
 * without null checks.
 */
package com.lorrenix.proapp.fragments.estimate;

import com.lorrenix.proapp.entities.VoiceNote;
import com.lorrenix.proapp.fragments.dispatchoverview.VoiceNotesFragmentDE;
import com.lorrenix.proapp.services.DeleteMediaService;
import com.lorrenix.proapp.services.UploadVoiceNoteService;

import java.util.Map;

public class VoiceNoteEstimateFragment extends VoiceNotesFragmentDE {
    private String confirmationNumber;
    private Map<String, String> uploadedVoiceNotes;

    @Override
    public void onAudioRecorded(VoiceNote voiceNote) {
        super.onAudioRecorded(voiceNote);
        UploadVoiceNoteService.uploadVoiceNote(getContext(), confirmationNumber, voiceNote);
    }

    @Override
    protected void removeVoiceNote(VoiceNote voiceNote) {
        super.removeVoiceNote(voiceNote);
        // The server name is looked up by the note's local path before the next line drops the
        // entry; a path with no entry passes null as the name to the delete call.
        DeleteMediaService.deleteMedia(getContext(), confirmationNumber, uploadedVoiceNotes.get(voiceNote.getPath()));
        uploadedVoiceNotes.remove(voiceNote.getPath());
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }

    public void setUploadedVoiceNotes(Map<String, String> uploadedVoiceNotes) {
        this.uploadedVoiceNotes = uploadedVoiceNotes;
    }
}
