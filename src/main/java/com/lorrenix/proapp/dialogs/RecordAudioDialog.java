/*
 * Records a voice note from the microphone in a bottom sheet and hands the file path and its
 * length in seconds to a callback. On start it checks external storage, picks a new file path
 * under the app's external files folder and asks for the record-audio permission. Once that is
 * granted, setupUI builds the recorder and a handler-driven timer. The main button toggles between
 * start and stop; stopping releases the recorder, reports the note and dismisses. Every error path
 * shows a toast and dismisses, and onDestroy releases a recorder that is still held.
 */
package com.lorrenix.proapp.dialogs;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lorrenix.proapp.R;
import com.lorrenix.proapp.constants.SuperConfig;
import com.lorrenix.proapp.entities.VoiceNote;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.utils.StringUtil;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class RecordAudioDialog extends BottomSheetDialogFragment {

    public static final String TAG = "RecordAudioDialog";
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int RC_PERMISSIONS = 200;
    /**
     * Milliseconds between refreshes of the time label while recording.
     */
    private static final long UPDATE_INTERVAL = 100;
    private RecordAudioCallback callback;
    private ImageView ivMainButton;
    private TextView tvRecordTime;
    private MediaRecorder audioRecorder;
    private String recordFilePath;
    private long recordStartTime;
    private Handler handler;
    private Runnable timeIndicatorRunnable;
    /**
     * Set only after start succeeds; the timer runnable stops re-posting itself once this is
     * false.
     */
    private boolean isRecording = false;
    private TextView tvActionMessage;
    /**
     * Last time shown by setTimeIndicator, used to keep the label from going backwards.
     */
    private long previousTime;

    public RecordAudioDialog(RecordAudioCallback callback) {
        this.callback = callback;
    }

    /**
     * Used when the system re-creates the sheet. The callback then comes from the parent fragment
     * in onCreate.
     */
    public RecordAudioDialog() {
    }

    public static RecordAudioDialog newInstance(RecordAudioCallback callback) {
        return new RecordAudioDialog(callback);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        // Takes the callback from a parent fragment that implements it; a callback passed to the
        // constructor takes precedence.
        if (callback == null && getParentFragment() instanceof RecordAudioCallback) {
            callback = (RecordAudioCallback) getParentFragment();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_record_audio, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.dra_cancel).setOnClickListener(v -> dismiss());
        tvRecordTime = view.findViewById(R.id.dra_record_time);
        ivMainButton = view.findViewById(R.id.dra_main_button);
        ivMainButton.setOnClickListener(v -> onMainButtonClicked());
        tvActionMessage = view.findViewById(R.id.dra_action_message);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A recorder from an earlier start, possibly recording, is kept with its file.
        if (audioRecorder != null) return;
        // The order matters here. makeNewMediaRecorder reads recordFilePath, so the path must
        // exist before setupUI can run from the permission step. A failed storage check stops
        // here, as there is then no external files directory to record into.
        if (!storageCheck()) return;
        createRecordFile();
        requestAllPermissions();
    }

    private boolean storageCheck() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes; read-only, shared and every other state each show their own
        // error and dismiss.
        if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            toastAndDismiss(R.string.error_sdcard_readonly);
        } else if (state.equals(Environment.MEDIA_SHARED)) {
            toastAndDismiss(R.string.error_sdcard_shared);
        } else if (!state.equals(Environment.MEDIA_MOUNTED)) {
            toastAndDismiss(R.string.error_no_sdcard);
        } else {
            return true;
        }
        return false;
    }

    private void createRecordFile() {
        // Builds a path like <external files dir>/<VOICE_NOTES_FOLDER_NAME>/Audio_<current
        // millis>.mp3, so each session gets its own file name.
        File outDir = new File(getActivity().getExternalFilesDir(null).getAbsolutePath(),
                SuperConfig.VOICE_NOTES_FOLDER_NAME);
        if (!outDir.exists()) {
            if (!outDir.mkdirs()) {
                toastAndDismiss(R.string.error_unable_to_record_voice_note);
            }
        }
        recordFilePath = outDir.getPath() + File.separator
                + "Audio_" + System.currentTimeMillis() + ".mp3";
    }

    private void requestAllPermissions() {
        // When the permission is already held, setupUI runs at once; otherwise it runs later from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.RECORD_AUDIO
        ) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{
                            Manifest.permission.RECORD_AUDIO
                    },
                    RC_PERMISSIONS
            );
        } else {
            setupUI();
        }
    }

    private void setupUI() {
        audioRecorder = makeNewMediaRecorder();
        // new Handler() binds to the looper of the calling thread, here the one running onStart
        // and the permission result.
        handler = new Handler();
        // Refreshes the label and re-posts itself every UPDATE_INTERVAL ms, looping until
        // isRecording turns false or its callbacks are removed.
        timeIndicatorRunnable = () -> {
            if (!isRecording) return;
            setTimeIndicator(System.currentTimeMillis() - recordStartTime, true);
            handler.postDelayed(timeIndicatorRunnable, UPDATE_INTERVAL);
        };
    }

    private void setTimeIndicator(long milliseconds, boolean increaseOnly) {
        // With increaseOnly, a value not greater than the last one shown is skipped.
        if (increaseOnly && previousTime >= milliseconds) return;
        previousTime = milliseconds;
        // Shows whole seconds only: 2350 ms shows as 2 seconds.
        tvRecordTime.setText(StringUtil.formatSeconds((int) (milliseconds / 1000), false));
    }

    private MediaRecorder makeNewMediaRecorder() {
        MediaRecorder mediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: audio source, then output format, then encoder and
        // output file, all before prepare.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(recordFilePath);
        return mediaRecorder;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Other request codes, or a result without exactly one entry, are ignored, and the sheet
        // then stays open without a recorder.
        if (requestCode == RC_PERMISSIONS && grantResults.length == 1) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                toastAndDismiss(R.string.error_record_audio_permission_not_granted);
                return;
            }
            setupUI();
        }
    }

    @Override
    public void onDestroy() {
        // Covers a dismiss without a stop. A recording still running is stopped and released, but
        // no callback is made, and the time label stops updating.
        isRecording = false;
        if (handler != null) handler.removeCallbacks(timeIndicatorRunnable);
        releaseAudioRecorder();
        super.onDestroy();
    }

    private void onMainButtonClicked() {
        // The button's selected state marks a running recording: the first tap selects it and
        // starts, and the next tap stops and saves.
        if (ivMainButton.isSelected()) {
            stopAndSaveRecording();
        } else {
            ivMainButton.setSelected(true);
            startRecording();
        }
    }

    private void startRecording() {
        // Null when setupUI has not run yet, for instance while the permission request is still
        // open.
        if (audioRecorder == null) {
            toastAndDismiss(R.string.error_unable_to_record_voice_note);
            return;
        }
        tvActionMessage.setText(R.string.tap_to_stop_recording_and_save);
        ivMainButton.setImageResource(R.drawable.ic_stop_recording);
        try {
            audioRecorder.prepare();
            audioRecorder.start();
            // The timestamp is taken after start returns, so time spent in prepare and start is
            // not counted.
            recordStartTime = System.currentTimeMillis();
            isRecording = true;
            handler.postDelayed(timeIndicatorRunnable, UPDATE_INTERVAL);
        } catch (IOException | RuntimeException e) {
            // start throws when the microphone is busy or the recorder cannot start.
            Timber.e(e);
            releaseAudioRecorder();
            toastAndDismiss(R.string.error_unable_to_record_voice_note);
        }
    }

    private void stopAndSaveRecording() {
        if (handler != null) handler.removeCallbacks(timeIndicatorRunnable);
        // Taken before releaseAudioRecorder, so stop and release time is left out of the duration.
        long recordStopTime = System.currentTimeMillis();
        // Stopping inside the release finishes the file before its path goes to the callback.
        releaseAudioRecorder();
        if (callback != null) {
            // Truncates to whole seconds, e.g. 5999 ms gives 5.
            int duration = (int) ((recordStopTime - recordStartTime) / 1000);
            callback.onAudioRecorded(new VoiceNote(recordFilePath, duration));
        }
        dismiss();
    }

    private void releaseAudioRecorder() {
        if (audioRecorder != null) {
            try {
                // stop throws IllegalStateException if recording never started, and
                // RuntimeException if no audio data arrived yet. Catching it lets reset and
                // release still run.
                audioRecorder.stop();
            } catch (RuntimeException e) {
                Timber.e(e);
            }
            audioRecorder.reset();
            audioRecorder.release();
            // Nulling the field makes later calls do nothing, such as the one in onDestroy after a
            // save.
            audioRecorder = null;
        }
    }

    private void toastAndDismiss(@StringRes int errorRes) {
        // Used by every error path; the sheet closes right after the message is shown.
        SuperToast.show(getContext(), errorRes, R.style.ToastError);
        dismiss();
    }

    public interface RecordAudioCallback {
        void onAudioRecorded(VoiceNote audio);
    }
}
