/*
 * Fetches the device's Firebase push token and registers it with the server, keeping it locally
 * only if registration succeeds. The service listens both to the token task and to the Retrofit
 * call, so the flow runs onStartCommand, then onSuccess, then onResponse or one of the two
 * onFailure methods, each of which ends with stopSelf.
 */
package com.lorrenix.proapp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorrenix.proapp.entities.requests.RegisterPushTokenRequest;
import com.lorrenix.proapp.entities.responses.ResponseMessage;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Registers the device's push notification token.
 */
public class RegisterPushTokenService extends Service implements OnSuccessListener<String>,
        OnFailureListener, Callback<ResponseMessage> {
    /* Member Variables */
    private String token;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fetch push notification token
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(this)
                .addOnFailureListener(this);
        // The service keeps running after this returns; it ends only through stopSelf in the
        // callbacks.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the token in the field so onResponse can save it once the server accepts it.
     */
    @Override
    public void onSuccess(String token) {
        // Pass token to PushNotificationWS to register with server
        this.token = token;
        ServiceBuilder.getPushNotificationWS()
                .registerPushToken(new RegisterPushTokenRequest(token))
                .enqueue(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onResponse(Call<ResponseMessage> call, Response<ResponseMessage> response) {
        if(response.isSuccessful()) {
            Timber.d("Push token registered");
            ProPrefs.putPushToken(token);
        } else {
            // A rejected registration clears the stored token, as do both failure paths.
            ProPrefs.putPushToken(null);
        }

        // Finally, stop service
        stopSelf();
    }

    @Override
    public void onFailure(Call<ResponseMessage> call, Throwable t) {
        Timber.e(t);
        ProPrefs.putPushToken(null);

        // Finally, stop service
        stopSelf();
    }

    /**
     * Called when Firebase cannot supply a token; no server call is made.
     */
    @Override
    public void onFailure(@NonNull Exception e) {
        Timber.e(e);
        ProPrefs.putPushToken(null);

        // Finally, stop service
        stopSelf();
    }
}
