/*
 * Moshi adapter that reads a Uri from a JSON string with Uri.parse and writes it back with
 * toString.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import android.net.Uri;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class UriJsonAdapter {

    @FromJson
    Uri deserialize(String uriString) {
        return Uri.parse(uriString);
    }

    @ToJson
    String serialize(Uri uri) {
        return uri.toString();
    }
}
