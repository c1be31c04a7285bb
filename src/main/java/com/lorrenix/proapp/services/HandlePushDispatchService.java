/*
 * Turns a push payload into a system notification whose kind depends on which server list holds
 * the pushed confirmation number. onHandleWork checks current dispatches, then job requests, then
 * past dispatches, and the first match posts a notification that opens that dispatch or job
 * request; with no match a plain info notification is shown. Each show method first calls
 * initNotificationBuilder, which resets the shared notificationManager and notificationBuilder
 * fields that the rest of that method fills and posts. The network calls run synchronously on the
 * JobIntentService worker thread.
 */
package com.lorrenix.proapp.services;

import android.app.ActivityOptions;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.activities.DispatchOverviewActivity;
import com.lorrenix.proapp.activities.JobRequestOverviewActivity;
import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.JobRequest;
import com.lorrenix.proapp.entities.ServicerStatus;
import com.lorrenix.proapp.helpers.NotificationHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;
import com.lorrenix.proapp.utils.PushNotificationUtil;
import com.lorrenix.proapp.utils.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Handles the {@link android.content.Intent} from {@link SuperFirebaseMessagingService}.
 */
public class HandlePushDispatchService extends JobIntentService {

    /**
     * Messages longer than this many characters get the expandable big-text style: an 80-character
     * message gets it, a 65-character one does not.
     */
    private static final int MAX_CONTENT_LENGTH = 65;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(final Context context, final Intent work) {
        enqueueWork(context, HandlePushDispatchService.class, Codes.JOB_ID_HANDLE_PUSH_DISPATCH, work);
    }

    /**
     * The cast is unchecked because getSerializableExtra returns a plain Serializable;
     * SuperFirebaseMessagingService puts a HashMap copy of the message data under this key. The
     * checks stop at the first list holding the confirmation number, so a dispatch found in both
     * the current and past lists is notified once, as current.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        // Exit early if push data is unavailable
        if(intent.getSerializableExtra("push_data") == null) {
            return;
        }

        // Parse push data
        HashMap<String, String> data = (HashMap<String, String>) intent.getSerializableExtra("push_data");

        // Check if dispatch exists in current dispatches
        if(fetchDispatches(data, true)) {
            return;
        }

        // Check if push job request exists in job requests endpoint
        if(fetchJobRequests(data)) {
            return;
        }

        // Check if push dispatch exists in past dispatches
        if(fetchDispatches(data, false)) {
            return;
        }

        // Show info notification
        showInfoNotification(data);
    }

    /**
     * Returns true only when a matching dispatch was found and its notification posted; a failed
     * response, an empty body, no match or an IOException all return false, so onHandleWork moves
     * on to its next check. isCurrent picks the current or past endpoint for the stored technician
     * id.
     */
    private boolean fetchDispatches(final HashMap<String, String> data, final boolean isCurrent) {
        String confirmationNumber = data.get("confirmationNumber");
        try {
            Response<List<Dispatch>> response;
            if (isCurrent) {
                // Fetch current dispatches for technician
                response = ServiceBuilder.getDispatchWS()
                        .getDispatches(ProPrefs.getTechnicianId()).execute();
            } else {
                // Fetch past dispatches for technician
                response = ServiceBuilder.getDispatchWS()
                        .getPastDispatches(ProPrefs.getTechnicianId()).execute();
            }

            // Parse dispatches for match
            if (response.isSuccessful() && !Util.isListEmpty(response.body())) {
                for (Dispatch dispatch : response.body()) {
                    // If the payload has no confirmationNumber key, the value is null and equals
                    // never matches, so the push ends as an info notification.
                    if (dispatch.getConfirmationNumber().equals(confirmationNumber)) {
                        // Dispatch found
                        showDispatchNotification(data, dispatch);
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            Timber.e(e);
        }
        return false;
    }

    /**
     * Same contract as fetchDispatches: true only after a match is notified. Job requests are
     * matched through the confirmation number of their dispatch.
     */
    private boolean fetchJobRequests(final HashMap<String, String> data) {
        String confirmationNumber = data.get("confirmationNumber");
        try {
            Response<List<JobRequest>> response =
                    ServiceBuilder.getJobRequestWS().getJobRequests().execute();

            // Parse job requests for match
            if (response.isSuccessful() && !Util.isListEmpty(response.body())) {
                for (JobRequest jobRequest : response.body()) {
                    if (jobRequest.getDispatch().getConfirmationNumber().equals(confirmationNumber)) {
                        // Job request found
                        showJobRequestNotification(data, jobRequest);
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            Timber.e(e);
        }
        return false;
    }

    private void showDispatchNotification(final HashMap<String, String> data,
                                          final Dispatch dispatch) {
        // Must run first, since it creates the builder and manager used further down.
        initNotificationBuilder("dispatch_channel_id", data);

        Intent intent;

        // Configure intent to present
        if (dispatch.getServicerStatus() == ServicerStatus.NEEDS_APPOINTMENT) {
            // A dispatch that still needs an appointment opens the job request screen, wrapped in
            // a new JobRequest under the same job_request extra that showJobRequestNotification
            // uses.
            intent = new Intent(this, JobRequestOverviewActivity.class);
            intent.putExtra("job_request", new JobRequest(dispatch));
        } else {
            intent = new Intent(this, DispatchOverviewActivity.class);
            intent.putExtra("dispatch", dispatch);
        }

        // Create TaskStackBuilder for intent
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        // Adds the parent activities declared for the target, so back navigation from the opened
        // screen passes through them; only the branch for versions below API 34 builds its
        // PendingIntent from this stack.
        taskStackBuilder.addNextIntentWithParentStack(intent);

        // Determine PendingIntent based on SDK version. The request code is the job's, because
        // intents that differ only in extras share one PendingIntent: each tap opens its own job.
        PendingIntent pendingIntent;

        // On API 34 and up the PendingIntent is built straight from the intent, so ActivityOptions
        // can be attached.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions opts = ActivityOptions.makeBasic();
            // Allows starting the activity from the background
            opts.setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            pendingIntent = PendingIntent.getActivity(
                    this, dispatch.getConfirmationNumber().hashCode(),
                    intent,
                    PushNotificationUtil.getPendingIntentFlags(),
                    opts.toBundle());
        } else {
            pendingIntent = taskStackBuilder.getPendingIntent(dispatch.getConfirmationNumber().hashCode(), PushNotificationUtil.getPendingIntentFlags());
        }

        // Build and present notification with PendingIntent
        notificationBuilder.setContentIntent(pendingIntent);
        // The tag plus the fixed id identifies the notification: each confirmation number gets its
        // own, and a second push for the same dispatch replaces the first instead of stacking.
        notificationManager.notify(dispatch.getConfirmationNumber(), NotificationHelper.DISPATCH_NOTIFICATION_ID,
                notificationBuilder.build());
    }

    private void showJobRequestNotification(final HashMap<String, String> data,
                                            final JobRequest jobRequest) {
        initNotificationBuilder("job_request_channel_id", data);

        // Create intent for JobRequestOverviewActivity
        Intent intent = new Intent(this, JobRequestOverviewActivity.class);
        intent.putExtra("job_request", jobRequest);

        // Create TaskStackBuilder for intent
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addNextIntentWithParentStack(intent);

        // Determine PendingIntent based on SDK version, with the job request's id as request code
        PendingIntent pendingIntent;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions opts = ActivityOptions.makeBasic();
            // Allows starting the activity from the background
            opts.setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            // Using the job request id keeps two job requests from sharing one PendingIntent, so
            // each tap opens its own job request.
            pendingIntent = PendingIntent.getActivity(
                    this, jobRequest.getId(),
                    intent,
                    PushNotificationUtil.getPendingIntentFlags(),
                    opts.toBundle());
        } else {
            pendingIntent = taskStackBuilder.getPendingIntent(jobRequest.getId(), PushNotificationUtil.getPendingIntentFlags());
        }

        // Build and present notification with PendingIntent
        notificationBuilder.setContentIntent(pendingIntent);
        // Tagged with the job request id, so each job request keeps its own notification and a
        // repeat push replaces it.
        notificationManager.notify(String.valueOf(jobRequest.getId()), NotificationHelper.JOB_REQUEST_NOTIFICATION_ID,
                notificationBuilder.build());
    }

    /**
     * Reached when no list holds the confirmation number; the notification only shows the text.
     */
    private void showInfoNotification(final HashMap<String, String> data) {
        // Note: no intent is ever presented from info push notifications
        initNotificationBuilder("info_channel_id", data);

        // The id is the last digit of the current milliseconds, 0 to 9: a time ending in 1237
        // gives 7. A later info notification landing on the same digit replaces the earlier one.
        int id = (int) (System.currentTimeMillis() % 10);
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Replaces both shared fields on every call, so each notification starts from a fresh builder
     * with no leftover style or content intent.
     */
    @SuppressWarnings("ConstantConditions")
    private void initNotificationBuilder(final String channelId,
                                         final HashMap<String, String> data) {
        // Initialize NotificationCompat.Builder
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this, channelId);

        // Configure NotificationCompat.Builder
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        notificationBuilder.setOngoing(false);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND |
                NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        // PRIORITY_MAX and the defaults take effect below Android 8; from Android 8 on, the
        // channel's settings decide how the notification alerts.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        // Falls back to this title when the payload's title is missing or empty.
        String title = "Super";
        if(data.containsKey("title") && !TextUtils.isEmpty(data.get("title"))) {
            title = data.get("title");
        }

        // Set title and content
        notificationBuilder.setContentTitle(title);
        // The message serves as both the collapsed text and the ticker.
        String content = data.get("message");
        notificationBuilder.setContentText(content);
        notificationBuilder.setTicker(content);

        // Check if big style should be applied
        if (content.length() > MAX_CONTENT_LENGTH) {
            // Big-text style shows the whole message when expanded, since the collapsed line cuts
            // long text.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(content);
            notificationBuilder.setStyle(bigTextStyle);
        }
    }
}
