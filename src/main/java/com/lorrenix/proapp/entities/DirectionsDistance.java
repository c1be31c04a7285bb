/*
 * Holds a numeric distance value with readable text; the value stays -1 unless parsed data sets
 * it.
 */
package com.lorrenix.proapp.entities;

public class DirectionsDistance {
    private int value = -1;
    private String text; // distance in human readable format

    public int getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
