/*
 * Builds a notification from a push data map and supplies the flags used for its pending intents.
 * The notification targets the "job_request_channel_id" channel, which on Android 8 and later must
 * already be registered for it to appear. It auto-cancels on tap, uses maximum priority and
 * default light, sound and vibration.
 */
package com.lorrenix.proapp.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lorrenix.proapp.R;

import java.util.Map;

public class PushNotificationUtil {
    public static Notification getNotification(final Context context, final Map<String, String> data) {
        // Without a message key no notification is built; a missing title falls back to the fixed
        // default title.
        if (!data.containsKey("message")) {
            return null;
        }
        String message = data.get("message");
        String title = "Acme Home";
        if (data.containsKey("title")) {
            title = data.get("title");
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "job_request_channel_id");

        builder.setOngoing(false)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentText(message)
                .setContentTitle(title)
                .setLocalOnly(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker(message)
                .setDefaults(Notification.DEFAULT_LIGHTS |
                        Notification.DEFAULT_SOUND |
                        Notification.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        return builder.build();
    }

    public static int getPendingIntentFlags() {
        // Android 12 and later require an explicit mutability flag, so the immutable flag is
        // combined with updating any existing matching intent.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
