/*
 * Holds one location update: coordinates, a timestamp, an optional message, status, ETA and
 * points. Moshi maps the fields from JSON using the keys "lat" and "lng". For output, the object
 * builds a Gson JsonObject with those same keys. Coordinates equal to Constants.INVALID_COORDINATE
 * and missing or negative ETAs are left out of that JSON, and status and points are never written
 * to it.
 */
package com.lorrenix.proapp.entities;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.lorrenix.proapp.constants.Constants;
import com.squareup.moshi.Json;

import java.io.Serializable;

public class LocationUpdate implements Serializable {

    private String message;
    private String status;
    @Json(name = "lat")
    private double latitude;
    @Json(name = "lng")
    private double longitude;
    /**
     * Boxed types here allow a null timestamp and a null ETA.
     */
    private Long timestamp;
    private Integer eta;
    private String points;

    public LocationUpdate() {

    }

    /**
     * The time is stored as given, without any conversion.
     */
    public LocationUpdate(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = time;
    }

    /**
     * Location.getTime() is milliseconds since the epoch in UTC, so the timestamp uses that unit.
     */
    public LocationUpdate(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.timestamp = location.getTime();
    }

    /**
     * Only the message and the current time in milliseconds are set. Latitude and longitude keep
     * their default of 0.0.
     */
    public LocationUpdate(String message) {
        this.message = message;
        timestamp = System.currentTimeMillis();
    }

    /**
     * Always writes "message" and "timestamp". Each coordinate is written only if it is not
     * Constants.INVALID_COORDINATE. The ETA is written only when it is non-null and at least 0, so
     * -1 is dropped while 0 is kept.
     */
    public JsonObject getJsonObject() {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);

        if (latitude != Constants.INVALID_COORDINATE) {
            json.addProperty("lat", latitude);
        }

        if (longitude != Constants.INVALID_COORDINATE) {
            json.addProperty("lng", longitude);
        }

        json.addProperty("timestamp", timestamp);

        if (eta != null && eta >= 0) {
            json.addProperty("eta", eta);
        }

        return json;
    }

    /**
     * Builds a fresh JsonObject on every call, so the text always reflects the current field
     * values.
     */
    @Override
    public String toString() {
        return getJsonObject().toString();
    }

    /**
     * Creates a new LatLng on each call. LatLng clamps latitude to the range -90 to 90 and wraps
     * longitude, so out-of-range stored values come back adjusted.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getEta() {
        return eta;
    }

    public void setEta(Integer eta) {
        this.eta = eta;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

}
