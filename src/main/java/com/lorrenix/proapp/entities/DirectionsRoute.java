/*
 * Holds a route's legs and its overview polyline, read from the "overview_polyline" key. Both
 * start non-null, so when the data lacks them callers get an empty list or an empty polyline.
 */
package com.lorrenix.proapp.entities;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

public class DirectionsRoute {
    private List<DirectionsLeg> legs = new ArrayList<>();

    @Json(name = "overview_polyline")
    private DirectionsOverviewPolyline overviewPolyline = new DirectionsOverviewPolyline();

    public List<DirectionsLeg> getLegs() {
        return legs;
    }

    public DirectionsOverviewPolyline getOverviewPolyline() {
        return overviewPolyline;
    }
}
