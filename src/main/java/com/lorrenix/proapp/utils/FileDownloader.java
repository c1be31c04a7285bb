/*
 * Hands a URL to the system DownloadManager, which saves the file under the given name in the
 * public Downloads folder.
 */
package com.lorrenix.proapp.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * Downloads a file into the public Downloads folder through the system DownloadManager.
 */
public class FileDownloader {
    public static void downloadFile(Context context, String url, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // The download runs in the system service after enqueue returns, and the notification
        // stays up once it has finished.
        context.getSystemService(DownloadManager.class).enqueue(request);
    }
}
