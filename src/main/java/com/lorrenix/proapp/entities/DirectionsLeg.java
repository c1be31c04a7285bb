/*
 * Pairs a leg's duration and distance; duration starts as an empty object, while distance stays
 * null when absent.
 */
package com.lorrenix.proapp.entities;

public class DirectionsLeg {
    private DirectionsDuration duration = new DirectionsDuration();
    private DirectionsDistance distance;

    public DirectionsDuration getDuration() {
        return duration;
    }

    public DirectionsDistance getDistance() {
        return distance;
    }
}
