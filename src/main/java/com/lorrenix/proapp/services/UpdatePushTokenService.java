/*
 * Replaces the registered push token on the server with a new one from Firebase, sending the old
 * and new tokens together, and stores the new one only after the server accepts it.
 */
package com.lorrenix.proapp.services;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.entities.requests.UpdatePushTokenRequest;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;

import java.io.IOException;

import retrofit2.Response;

import timber.log.Timber;

public class UpdatePushTokenService extends JobIntentService {

    public static void enqueueWork(final Context context, final Intent work) {
        enqueueWork(context, UpdatePushTokenService.class, Codes.JOB_ID_UPDATE_PUSH_TOKEN, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent work) {
        String newToken = work.getStringExtra("token");
        String oldToken = ProPrefs.getPushToken();

        // A null or empty stored token means none was registered, so there is nothing to replace;
        // an unchanged token needs no call.
        if(TextUtils.isEmpty(oldToken) || oldToken.equals(newToken)) {
            return;
        }

        try {
            Response<?> response =
                    ServiceBuilder.getPushNotificationWS()
                            .updatePushToken(new UpdatePushTokenRequest(oldToken, newToken))
                            .execute();
            if(response.isSuccessful()) {
                Timber.d("Push token updated");
                // On a rejected response or an IOException the old token stays stored, so the next
                // new token is again sent against it.
                ProPrefs.putPushToken(newToken);
            }
        } catch (IOException e) {
            Timber.e(e);
        }
    }
}
