/*
 * Holds the overview polyline points as one string, empty until set.
 */
package com.lorrenix.proapp.entities;

public class DirectionsOverviewPolyline {
    private String points = "";

    public String getPoints() {
        return points;
    }
}
