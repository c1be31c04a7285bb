/*
 * Registers three notification channels for dispatch, job request and info notifications, and
 * clears this app's notifications. All three channels use the same settings: high importance and
 * lights in the primary colour. They differ only in their id and in the string resources used for
 * their name and description. createNotificationChannels is the public entry point, and it must
 * run before anything is posted with one of the channel id constants.
 */
package com.lorrenix.proapp.helpers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.lorrenix.proapp.R;

/**
 * Helper class for creating and clearing system notification channels
 */
public class NotificationHelper {

    /**
     * A notification id picks the slot that a posted notification fills, so posting again with the
     * same id replaces the one already shown.
     */
    public static final int DISPATCH_NOTIFICATION_ID = 101;
    public static final int JOB_REQUEST_NOTIFICATION_ID = 100;

    /**
     * Channel ids are the lasting keys of the channels on the device. Once a channel exists,
     * creating it again with the same id updates only its name and description, not its importance
     * or lights.
     */
    public static final String DISPATCH_CHANNEL_ID = "dispatch_channel_id";
    public static final String JOB_REQUEST_CHANNEL_ID = "job_request_channel_id";
    public static final String INFO_CHANNEL_ID = "info_channel_id";

    /**
     * Calling this again, for example at every start, registers the same three ids again, which
     * updates the existing channels rather than adding new ones.
     */
    public static void createNotificationChannels(@NonNull Context context) {
        createDispatchNotificationChannel(context);
        createJobRequestNotificationChannel(context);
        createInfoNotificationChannel(context);
    }

    private static void createDispatchNotificationChannel(@NonNull Context context) {
        CharSequence name = context.getString(R.string.sys_notif_dispatch_channel_name);
        String description = context.getString(R.string.sys_notif_dispatch_channel_description);

        // High importance lets these notifications make a sound and show as heads-up. The light
        // colour is read from the colour resource each time the channel is built.
        NotificationChannelCompat channel = new NotificationChannelCompat.Builder(DISPATCH_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(name)
                .setDescription(description)
                .setLightsEnabled(true)
                .setLightColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .build();

        // On platform versions without channels the compat manager ignores this call, so no
        // version check is needed here.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.createNotificationChannel(channel);
    }

    private static void createJobRequestNotificationChannel(@NonNull Context context) {
        CharSequence name = context.getString(R.string.sys_notif_job_request_channel_name);
        String description = context.getString(R.string.sys_notif_job_request_channel_description);

        NotificationChannelCompat channel = new NotificationChannelCompat.Builder(JOB_REQUEST_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(name)
                .setDescription(description)
                .setLightsEnabled(true)
                .setLightColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.createNotificationChannel(channel);
    }

    private static void createInfoNotificationChannel(@NonNull Context context) {
        CharSequence name = context.getString(R.string.sys_notif_info_channel_name);
        String description = context.getString(R.string.sys_notif_info_channel_description);

        NotificationChannelCompat channel = new NotificationChannelCompat.Builder(INFO_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(name)
                .setDescription(description)
                .setLightsEnabled(true)
                .setLightColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Cancels every notification this app has posted, whatever its channel or id; the channels
     * themselves stay registered.
     */
    public static void removeAllNotification(@NonNull Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancelAll();
    }
}
