// Stand-in for Google Maps' Polyline (play-services-maps is not served): the points of a line
// on the map and how it is drawn, which can be taken off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final List<Polyline> map;
    private int color;
    private float width;
    private Cap startCap;
    private Cap endCap;
    private int jointType;

    public Polyline(List<LatLng> points, List<Polyline> map) {
        this.points = points;
        this.map = map;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setStartCap(Cap startCap) {
        this.startCap = startCap;
    }

    public void setEndCap(Cap endCap) {
        this.endCap = endCap;
    }

    public void setJointType(int jointType) {
        this.jointType = jointType;
    }

    public void remove() {
        map.remove(this);
    }
}
