/*
 * Asks the server to delete one temporary media item of an estimate, identified by a confirmation
 * number and a media id. deleteMedia packs both into an intent and starts the service;
 * onHandleIntent reads them back on the worker thread and makes one blocking delete call.
 */
package com.lorrenix.proapp.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.ServiceBuilder;

import java.io.IOException;

import retrofit2.Response;

import timber.log.Timber;

/**
 * A service for deleting uploaded media from a resource.
 */
public class DeleteMediaService extends IntentService {

    public static void deleteMedia(final Context context, final String confirmationNumber,
                                   final String id) {

        // An empty or null id returns before any service starts, so no request goes out.
        if(TextUtils.isEmpty(id)) {
            return;
        }

        Intent intent = new Intent(context, DeleteMediaService.class);
        intent.putExtra("confirmation_number", confirmationNumber);
        intent.putExtra("file_name", id);
        context.startService(intent);
    }

    public DeleteMediaService() {
        super("DeleteMediaService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        String confirmationNumber = intent.getStringExtra("confirmation_number");
        String id = intent.getStringExtra("file_name");

        try {
            Response<?> response =
                    ServiceBuilder.getEstimateWS().deleteTempMedia(confirmationNumber, id).execute();

            // The result of handleError is ignored, so nothing is reported back to the caller.
            ErrorResponseHelper.handleError(this, response);
        } catch (IOException e) {
            Timber.e(e);
        }
    }
}
