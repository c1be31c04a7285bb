/*
 * Prepares photos for sending. Both output paths shrink the bitmap so its longer side is at most
 * SuperConfig.MAX_IMAGE_SIZE_PX and compress it as JPEG at quality 85. encodeImage returns those
 * bytes as Base64 text. prepareImageForUpload instead reads a content Uri, turns the image upright
 * from its EXIF rotation and writes it to a uniquely named file in the app cache.
 * createImageFileName supplies the timestamped prefix for that file.
 */
package com.lorrenix.proapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.lorrenix.proapp.constants.Constants;
import com.lorrenix.proapp.constants.SuperConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import timber.log.Timber;

public class ImageUtil {

    private static final int JPEG_QUALITY = 85;

    public static String createImageFileName() {
        // Locale.US keeps the timestamp digits ASCII whatever the device language; the trailing
        // underscore separates it from the UUID that prepareImageForUpload appends.
        return "JPEG_" + new SimpleDateFormat(Constants.DATE_TIME_FORMAT_IMAGE, Locale.US).format(new Date()) + "_";
    }

    /**
     * Scaled down to MAX_IMAGE_SIZE_PX, JPEG, Base64.
     */
    public static String encodeImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scale(bitmap).compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        // Base64.DEFAULT wraps the output in lines of 76 characters, so the result contains
        // newlines.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Writes a scaled, upright JPEG copy of the image to the cache and returns its path. The
     * caller deletes it after upload. If the image can't be read the file stays missing or empty,
     * so the upload fails instead of the caller.
     */
    public static String prepareImageForUpload(Context context, Uri uri) {
        // The random UUID keeps two calls within the same timestamp from overwriting each other's
        // file.
        File file = new File(context.getCacheDir(), createImageFileName() + UUID.randomUUID() + ".jpg");
        try {
            int rotation;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                rotation = new ExifInterface(in).getRotationDegrees();
            }
            Bitmap bitmap;
            // The Uri is opened a second time because ExifInterface has already consumed the first
            // stream.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = scale(BitmapFactory.decodeStream(in));
            }
            // Rotation is applied after scaling, so the matrix works on the smaller bitmap; a 90
            // degree turn swaps width and height.
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return file.getPath();
    }

    private static Bitmap scale(Bitmap bitmap) {
        // The ratio scales the longer side to the limit. If MAX_IMAGE_SIZE_PX were 1600, a
        // 4000x3000 image gives 0.4 and becomes 1600x1200.
        float ratio = (float) SuperConfig.MAX_IMAGE_SIZE_PX / Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Images already within the limit are returned as they are, so they are never enlarged.
        if (ratio >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
                Math.round(bitmap.getHeight() * ratio), true);
    }
}
