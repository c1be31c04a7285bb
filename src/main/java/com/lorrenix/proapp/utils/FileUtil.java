/*
 * Deletes a file by path and reads a file into a Base64 string; both log failures with Timber
 * instead of throwing, and the Base64 reader returns null on IOException.
 */
package com.lorrenix.proapp.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import timber.log.Timber;

public class FileUtil {
    public static void deleteFile(String path) {
        try {
            File file = new File(path);
            file.delete();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public static String getBase64FromPath(String path) {
        File file = new File(path);
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[(int) file.length() + 100];
            // A single read call fills the buffer, and only the byte count it reports is encoded.
            int length = inputStream.read(buffer);
            return Base64.encodeToString(buffer, 0, length, Base64.DEFAULT);
        } catch (IOException e) {
            Timber.e(e);
            return null;
        }
    }
}
