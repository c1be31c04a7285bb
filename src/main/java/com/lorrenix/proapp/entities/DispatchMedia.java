/*
 * Pairs a media URL with its media info; Moshi maps the capitalised JSON keys URL and
 * DispatchMedia onto these fields.
 */
package com.lorrenix.proapp.entities;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class DispatchMedia implements Serializable {

    @Json(name = "URL")
    private String url;

    @Json(name = "DispatchMedia")
    private DispatchMediaInfo dispatchMedia;

    public String getUrl() {
        return url;
    }

    public DispatchMediaInfo getDispatchMedia() {
        return dispatchMedia;
    }

    public static class DispatchMediaInfo implements Serializable {

        /**
         * Boxed, so it stays null when absent from the data.
         */
        private Integer taxonomyDispatchEstimateQuestionId;

        public Integer getTaxonomyDispatchEstimateQuestionId() {
            return taxonomyDispatchEstimateQuestionId;
        }

    }
}
