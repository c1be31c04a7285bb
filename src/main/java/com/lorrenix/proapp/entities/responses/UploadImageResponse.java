/*
 * Holds the stored name and URL of an uploaded image.
 */
package com.lorrenix.proapp.entities.responses;

import com.squareup.moshi.Json;

public class UploadImageResponse {
    private String imageName;
    /**
     * Moshi reads this field from the JSON key "URL".
     */
    @Json(name = "URL")
    private String url;

    public String getImageName() {
        return imageName;
    }

    public String getUrl() {
        return url;
    }
}
