package com.lorrenix.proapp.services;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorrenix.proapp.prefs.ProPrefs;

import java.util.HashMap;

/**
 * A class for handling incoming notifications via Firebase Messaging.
 */
public class SuperFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull final RemoteMessage message) {
        super.onMessageReceived(message);
        // Check if user is logged in or not
        if (!ProPrefs.isLoggedIn()) {
            return;
        }

        // Handle incoming notification
        Intent intent = new Intent();
        // Copied into a HashMap so it travels as a Serializable extra. HandlePushDispatchService
        // casts it back to HashMap.
        intent.putExtra("push_data", new HashMap<>(message.getData()));
        HandlePushDispatchService.enqueueWork(this, intent);
    }


    @Override
    public void onNewToken(@NonNull final String token) {
        super.onNewToken(token);
        // Handle new token
        Intent intent = new Intent();
        intent.putExtra("token", token);
        // The server is only updated if a token is already stored (see UpdatePushTokenService).
        UpdatePushTokenService.enqueueWork(this, intent);
    }
}
