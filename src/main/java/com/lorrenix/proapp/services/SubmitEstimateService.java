package com.lorrenix.proapp.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.Part;
import com.lorrenix.proapp.entities.VoiceNote;
import com.lorrenix.proapp.entities.requests.ConfirmationNumberRequest;
import com.lorrenix.proapp.entities.requests.UpdateEstimateRequest;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.EstimateWS;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.utils.FileUtil;
import com.lorrenix.proapp.utils.ImageUtil;
import com.lorrenix.proapp.utils.S3Util;
import com.lorrenix.proapp.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import timber.log.Timber;

/**
 * A service for submitting estimate input from the technician.
 */
public class SubmitEstimateService extends IntentService implements TransferListener {

    /* Member Variables */
    private EstimateWS estimateWS;
    private String confirmationNumber;
    private Estimate estimate;

    // Transfers
    private int uploadCount;
    /**
     * uploadCount counts the transfers to start and uploadedCount counts finished or failed ones.
     * The result broadcast goes out when the two are equal.
     */
    private int uploadedCount;
    /**
     * Set when a transfer fails, so the result is "dispatch_submit_failed" instead of the
     * submitted broadcast.
     */
    private boolean uploadFailed;
    private TransferUtility transferUtility;
    /**
     * Maps each transfer id to its local file path, so the file can be deleted once that transfer
     * ends.
     */
    private SparseArray uploadFilesSparseArray;

    /**
     * images and voiceNotes must really be ArrayLists, or the casts throw ClassCastException. The
     * estimate is read back with getSerializableExtra.
     */
    public static void submitEstimate(final Context context, final String confirmationNumber,
                                      final Estimate estimate, final List<Uri> images,
                                      final List<VoiceNote> voiceNotes) {
        Intent intent = new Intent(context, SubmitEstimateService.class);
        intent.putExtra("confirmation_number", confirmationNumber);
        intent.putExtra("estimate", estimate);
        intent.putParcelableArrayListExtra("images", (ArrayList<? extends Parcelable>) images);
        intent.putParcelableArrayListExtra("voice_notes", (ArrayList<? extends Parcelable>) voiceNotes);
        context.startService(intent);
    }

    public SubmitEstimateService() {
        super("SubmitEstimateService");
        estimateWS = ServiceBuilder.getEstimateWS();
    }

    /**
     * Order matters. The estimate is created first if needed, because every part call needs its
     * id. Then parts are synced, the estimate is updated, and media is uploaded. Only a failed
     * creation or a failed upload broadcasts "dispatch_submit_failed".
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        confirmationNumber = intent.getStringExtra("confirmation_number");
        estimate = (Estimate) intent.getSerializableExtra("estimate");

        // An id of 0 means the estimate does not exist on the server yet.
        if(estimate.getId() == 0) {
            // Create new estimate on endpoint
            int estimateId = createNewEstimate();
            // createNewEstimate returns 0 on any failure.
            if (estimateId == 0) {
                // Failed to create new estimate
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent("dispatch_submit_failed"));
                return;
            } else {
                estimate.setId(estimateId);
            }
        }

        // Update parts
        updateParts();

        // Update estimate
        updateEstimate();

        // Get data to upload
        List<Uri> images = getImages(intent);
        List<VoiceNote> voiceNotes = getVoiceNotes(intent);

        // With nothing left to upload, the submitted broadcast goes out at once. Otherwise it
        // waits for the transfer callbacks, which arrive after this method has returned.
        if(Util.isListEmpty(images) && Util.isListEmpty(voiceNotes)) {
            publishDispatchSubmitted();
            return;
        }

        // Prepare transfer utility
        transferUtility = S3Util.getTransferUtility(getApplicationContext());

        // Initialize upload file sparse array
        uploadFilesSparseArray = new SparseArray();

        // Every transfer is counted before the first one starts, so an early callback cannot
        // find the counts equal.
        uploadCount += (images != null ? images.size() : 0) + (voiceNotes != null ? voiceNotes.size() : 0);

        // Prepare images
        uploadImages(images);

        // Prepare voice notes
        uploadVoiceNotes(voiceNotes);
    }

    private void publishDispatchSubmitted() {
        Intent intent = new Intent("dispatch_submitted");
        intent.putExtra("confirmation_number", confirmationNumber);
        if(estimate != null) {
            intent.putExtra("estimate", estimate);
            intent.putExtra("estimate_accepted", estimate.isAccepted());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns null when there are no images. Otherwise it removes URIs starting with "http", which
     * are already uploaded, from the extracted list itself.
     */
    @SuppressWarnings("unchecked")
    private List<Uri> getImages(Intent intent) {
        List<Uri> images = intent.getParcelableArrayListExtra("images");
        if(Util.isListEmpty(images)) {
            return null;
        }

        // Only return unuploaded images by filtering
        for (int i = 0; i < images.size(); i++) {
            Uri uri = images.get(i);
            // Filter uploaded URIs
            if (uri.toString().startsWith("http")) {
                images.remove(i);
                // Steps back after a removal so the element shifted into slot i is checked too.
                // For example [http a, http b, file c] becomes [file c].
                i--;
            }
        }

        return images;
    }

    /**
     * Same filtering as getImages, applied to voice note paths.
     */
    @SuppressWarnings("unchecked")
    private List<VoiceNote> getVoiceNotes(Intent intent) {
        List<VoiceNote> voiceNotes = intent.getParcelableArrayListExtra("voice_notes");
        if(Util.isListEmpty(voiceNotes)) {
            return null;
        }

        // Only return unuploaded voice notes by filtering
        for(int i = 0; i < voiceNotes.size(); i++) {
            VoiceNote note = voiceNotes.get(i);
            // Filter uploaded paths
            if(note.getPath().startsWith("http")) {
                voiceNotes.remove(i);
                i--;
            }
        }

        return voiceNotes;
    }

    /**
     * Returns the new estimate's id, or 0 when handleError reports an error or the call throws.
     * The caller treats 0 as "not created".
     */
    private int createNewEstimate() {
        try {
            ConfirmationNumberRequest params = new ConfirmationNumberRequest(confirmationNumber);
            Response<Estimate> response = estimateWS.createEstimate(params).execute();
            if(!ErrorResponseHelper.handleError(SubmitEstimateService.this, response)) {
                return response.body().getId();
            }
        } catch (IOException e) {
            Timber.e(e);
        }
        return 0;
    }

    private boolean updateEstimate() {
        try {
            UpdateEstimateRequest request = new UpdateEstimateRequest(estimate);
            Response<Estimate> response = estimateWS.updateEstimate(confirmationNumber, request).execute();
            if (!ErrorResponseHelper.handleError(this, response)) {
                // this.estimate becomes the server's copy, and that copy is what
                // publishDispatchSubmitted broadcasts.
                estimate = response.body();
                return true;
            }
        } catch (IOException e) {
            Timber.e(e);
        }
        return false;
    }

    /**
     * Deletions run before updates and additions. A part with an id already exists on the server
     * and is updated; a part without one is added.
     */
    private void updateParts() {
        if(!Util.isListEmpty(estimate.getDeletedParts())) {
            for(Part part : estimate.getDeletedParts()) {
                deletePart(part);
            }
        }

        if(!Util.isListEmpty(estimate.getParts())) {
            for(Part part : estimate.getParts()) {
                if(part.getId() != null) {
                    updatePart(part);
                } else {
                    addPart(part);
                }
            }
        }
    }

    /**
     * The part calls ignore the response and only log IOExceptions, so one failed part does not
     * stop the rest.
     */
    private void deletePart(Part part) {
        try {
            estimateWS.deletePart(confirmationNumber, estimate.getId(),
                    part.getId()).execute();
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    private void updatePart(Part part) {
        try {
            estimateWS.updatePart(confirmationNumber, estimate.getId(), part.getId(),
                    part).execute();
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    private void addPart(Part part) {
        try {
            estimateWS.addPart(confirmationNumber, estimate.getId(), part).execute();
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    private void uploadImages(List<Uri> images) {
        if(Util.isListEmpty(images)) {
            return;
        }

        for(Uri uri : images) {
            // The prepared file's path is what gets uploaded and later deleted.
            String path = ImageUtil.prepareImageForUpload(this, uri);
            TransferObserver observer = transferUtility.upload("super-production",
                    S3Util.getImageKey(confirmationNumber), new File(path));
            // Keyed by the observer's transfer id, which is the id passed to onStateChanged and
            // onError. Stored before the listener is set, so a callback always finds it.
            uploadFilesSparseArray.append(observer.getId(), path);
            observer.setTransferListener(this);
        }
    }

    private void uploadVoiceNotes(List<VoiceNote> voiceNotes) {
        if(Util.isListEmpty(voiceNotes)) {
            return;
        }

        for(VoiceNote note : voiceNotes) {
            TransferObserver observer = transferUtility.upload("super-production",
                    S3Util.getVoiceNoteKey(confirmationNumber), new File(note.getPath()));
            uploadFilesSparseArray.append(observer.getId(), note.getPath());
            observer.setTransferListener(this);
        }
    }

    /**
     * Fires once every started transfer has completed or failed. With 3 uploads, it fires on the
     * third callback. If any upload failed, "dispatch_submit_failed" goes out instead.
     */
    private void onItemUploaded() {
        if(uploadCount - uploadedCount == 0) {
            if (uploadFailed) {
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent("dispatch_submit_failed"));
            } else {
                publishDispatchSubmitted();
            }
        }
    }

    @Override
    public void onStateChanged(int id, TransferState state) {
        // Only COMPLETED counts as done; other states are ignored here.
        if(state == TransferState.COMPLETED) {
            uploadedCount++;
            String path = (String) uploadFilesSparseArray.get(id);
            // The local file is removed after upload. For voice notes this is the recording
            // itself.
            FileUtil.deleteFile(path);
            onItemUploaded();
        }
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

    }

    @Override
    public void onError(int id, Exception ex) {
        // An error counts as finished. The local file is kept, so the media can be sent again
        // with the next submit.
        uploadedCount++;
        uploadFailed = true;
        onItemUploaded();
    }
}
