/*
 * Uploads one recorded voice note to the server as base64 data and broadcasts the server's name
 * for it. uploadVoiceNote packs the confirmation number and the note into an intent;
 * onHandleIntent reads the file, makes one blocking upload call, and on success sends a local
 * voice_note_uploaded broadcast pairing the local path with the uploaded name.
 */
package com.lorrenix.proapp.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrenix.proapp.ProApp;
import com.lorrenix.proapp.entities.MediaObject;
import com.lorrenix.proapp.entities.VoiceNote;
import com.lorrenix.proapp.entities.requests.UploadMediaRequest;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.EstimateWS;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.utils.FileUtil;

import java.io.IOException;

import retrofit2.Response;

/**
 * A service for uploading voice note input from the technician.
 */
public class UploadVoiceNoteService extends IntentService {

    public static void uploadVoiceNote(final Context context, final String confirmationNumber,
                                       final VoiceNote voiceNote) {
        Intent intent = new Intent(context, UploadVoiceNoteService.class);
        intent.putExtra("confirmation_number", confirmationNumber);
        // The cast picks the Parcelable overload of putExtra, which getParcelableExtra in
        // onHandleIntent needs to read the note back.
        intent.putExtra("local_voice_note", (Parcelable) voiceNote);
        context.startService(intent);
    }

    private String confirmationNumber;
    private VoiceNote voiceNote;

    public UploadVoiceNoteService() {
        super("UploadVoiceNoteService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        confirmationNumber = intent.getStringExtra("confirmation_number");
        voiceNote = intent.getParcelableExtra("local_voice_note");

        try {
            MediaObject data = new MediaObject();
            // The whole file is read into one base64 string, so memory use grows with the note's
            // length.
            data.setData(FileUtil.getBase64FromPath(voiceNote.getPath()));
            // The millisecond timestamp gives each upload a distinct name.
            data.setName("voice_note_" + System.currentTimeMillis() + ".mp3");

            EstimateWS estimateWS = ServiceBuilder.getEstimateWS();
            UploadMediaRequest params = new UploadMediaRequest(data);
            Response<String[]> response =
                    estimateWS.uploadTempMedia(confirmationNumber, params).execute();
            // handleError returns true when the response was an error it dealt with; then no
            // broadcast goes out.
            if(ErrorResponseHelper.handleError(UploadVoiceNoteService.this, response)) {
                return;
            }

            Intent voiceNoteUploadedIntent = new Intent("voice_note_uploaded");
            voiceNoteUploadedIntent.putExtra("confirmation_number", confirmationNumber);
            voiceNoteUploadedIntent.putExtra("local_voice_note", voiceNote.getPath());
            // Only the first name in the returned array is used.
            voiceNoteUploadedIntent.putExtra("uploaded_voice_note", response.body()[0]);
            // Receivers get both the local path and the uploaded name, so they can swap the local
            // note for the uploaded one.
            LocalBroadcastManager.getInstance(ProApp.getContext()).sendBroadcast(voiceNoteUploadedIntent);
        } catch (IOException e) {
            // Logs and tells the user. The toast goes to the main thread, as this worker's looper
            // quits with the service.
            new Handler(Looper.getMainLooper()).post(() -> ErrorResponseHelper.handleFailure(getApplicationContext(), e));
        }
    }
}
