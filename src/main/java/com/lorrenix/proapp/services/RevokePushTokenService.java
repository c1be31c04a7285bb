/*
 * Asks the server to drop a push token, sending the cookie extra along with it, then clears the
 * locally stored token.
 */
package com.lorrenix.proapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;

import java.io.IOException;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Revokes the device's push notification token.
 */
public class RevokePushTokenService extends IntentService {

    public RevokePushTokenService() {
        super("RevokePushTokenService");
    }

    /**
     * Without a token there is nothing to revoke.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String token = intent.getStringExtra("token");
        if(TextUtils.isEmpty(token)) {
            return;
        }

        try {
            Response<?> response =
                    ServiceBuilder.getPushNotificationWS().revokePushToken(intent.getStringExtra("cookie"), token).execute();
            // The response is only logged; a failure is not retried.
            if(response.isSuccessful()) {
                Timber.d("Push token revoked");
            }
        } catch (IOException e) {
            Timber.e(e);
        }

        // Runs after success, a rejected response or an IOException alike, so the local token is
        // cleared whenever a token was given.
        ProPrefs.putPushToken(null);
    }
}
