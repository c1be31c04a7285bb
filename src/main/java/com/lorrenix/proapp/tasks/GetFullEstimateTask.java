/*
 * Fetches the estimate for one dispatch on a background thread, adds its parts, submitted images
 * and voice notes, and broadcasts the result inside the app. doInBackground fills the three fields
 * and onPostExecute reads them afterwards, so one task instance carries state from the worker
 * thread to the main thread. The initial subscription contract is fetched when the estimate is
 * missing or not accepted and the dispatch has a subscription. The broadcast is sent even on
 * failure, carrying at least the confirmation number.
 */
package com.lorrenix.proapp.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrenix.proapp.ProApp;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.EstimateStatus;
import com.lorrenix.proapp.entities.InitialContract;
import com.lorrenix.proapp.entities.Part;
import com.lorrenix.proapp.entities.VoiceNote;
import com.lorrenix.proapp.network.EstimateWS;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import timber.log.Timber;

public class GetFullEstimateTask extends AsyncTask<Dispatch, Void, Estimate> {

    /**
     * Put into the broadcast even when no estimate was loaded, so receivers can tell which
     * dispatch the update is for.
     */
    private String confirmationNumber;

    /**
     * Stays 0 when the dispatch has no subscription, and 0 makes getInitialContract skip its
     * request.
     */
    private int subscriptionId;

    /**
     * Remains null unless the subscription request returned a body.
     */
    private InitialContract initialContract;

    @Override
    protected Estimate doInBackground(Dispatch... dispatches) {
        // Only the first dispatch is used; calling execute() with no dispatch throws
        // ArrayIndexOutOfBoundsException here.
        confirmationNumber = dispatches[0].getConfirmationNumber();
        if (dispatches[0].getSubscription() != null) {
            subscriptionId = dispatches[0].getSubscription().getId();
        }

        Estimate estimate = null;
        EstimateWS estimateWS = ServiceBuilder.getEstimateWS();
        // The finally block also runs on both return-null paths below, so the contract is fetched
        // before a failed estimate request returns null.
        try {
            Response<Estimate> response = estimateWS.getEstimate(confirmationNumber).execute();
            if (!response.isSuccessful()) {
                return null;
            }
            estimate = response.body();
        } catch (IOException e) {
            Timber.e(e);
            return null;
        } finally {
            //fetch the initial contract if the estimate is not accepted
            // or there is an error fetching the estimate details
            if (estimate == null || estimate.getStatus() != EstimateStatus.ACCEPTED) {
                getInitialContract();
            }
        }

        // Reached with a null estimate when the request succeeded but had no body.
        if (estimate == null) {
            return null;
        }

        if (estimate.getStatus() == EstimateStatus.NEW || estimate.getStatus() == EstimateStatus.UNKNOWN) {
            //the next calls are skipped while the estimate is still new or unknown
            return estimate;
        }

        // Each of the three follow-up requests has its own try, so an IOException in one only logs
        // and leaves the estimate without that data.
        try {
            Response<List<Part>> response = estimateWS.getParts(confirmationNumber, estimate.getId()).execute();
            if (response.isSuccessful()) {
                estimate.setParts(response.body());
            }
        } catch (IOException e) {
            Timber.e(e);
        }

        try {
            Response<List<String>> response = estimateWS.getSubmittedImages(confirmationNumber).execute();
            // A null or empty list is not set, so the estimate keeps whatever it already held.
            if (response.isSuccessful() && !Util.isListEmpty(response.body())) {
                estimate.setSubmittedImages(response.body());
            }
        } catch (IOException e) {
            Timber.e(e);
        }

        try {
            Response<List<String>> response = estimateWS.getSubmittedVoiceNotes(confirmationNumber).execute();
            if (response.isSuccessful() && !Util.isListEmpty(response.body())) {
                List<VoiceNote> voiceNotes = new ArrayList<>();
                // Each returned string becomes one VoiceNote, in response order.
                for (String voiceNote : response.body()) {
                    voiceNotes.add(new VoiceNote(voiceNote));
                }
                estimate.setSubmittedVoiceNotes(voiceNotes);
            }
        } catch (IOException e) {
            Timber.e(e);
        }
        return estimate;
    }

    /**
     * Runs on the worker thread, from the finally block in doInBackground; a non-successful
     * response gives a null body, so initialContract stays null.
     */
    private void getInitialContract() {
        if (subscriptionId != 0) {
            try {
                initialContract = ServiceBuilder.getSubscriptionWS().getInitialSubscription(subscriptionId).execute().body();
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    @Override
    protected void onPostExecute(Estimate estimate) {
        super.onPostExecute(estimate);
        // Runs on the main thread after doInBackground; receivers must listen for this exact
        // action string.
        Intent intent = new Intent("estimate_updated");
        intent.putExtra("confirmation_number", confirmationNumber);

        // The estimate extras are added only when loading succeeded, so on failure receivers get
        // the confirmation number and possibly the contract.
        if (estimate != null) {
            intent.putExtra("estimate", estimate);
            intent.putExtra("estimate_accepted", estimate.isAccepted());
            if (estimate.getDispatchEstimateDecision() != null) {
                intent.putExtra("estimate_decision", estimate.getDispatchEstimateDecision());
            }
        }
        if (initialContract != null) {
            intent.putExtra("initial_contract", initialContract);
        }

        LocalBroadcastManager.getInstance(ProApp.getContext()).sendBroadcast(intent);
    }
}
