/*
 * Lists every image in shared external MediaStore storage as content URIs, newest modified first,
 * querying only the ID and modification-date columns and building each URI from the row ID.
 */
package com.lorrenix.proapp.helpers;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MediaHelper {

    public static List<Uri> getAllShownImagesPath(Activity activity) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        List<Uri> listOfAllImages = new ArrayList<>();
        String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_MODIFIED};
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");

        // A null cursor, which query returns when the provider is unavailable, yields an empty
        // list.
        if (cursor != null) {
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
            while (cursor.moveToNext()) {
                long imageId = cursor.getLong(idColumn);
                // Each URI is the collection URI with the row ID appended, so ID 42 gives
                // EXTERNAL_CONTENT_URI followed by /42.
                Uri imageUri = Uri.withAppendedPath(uri, String.valueOf(imageId));
                listOfAllImages.add(imageUri);
            }
            cursor.close();
        }

        return listOfAllImages;
    }
}
