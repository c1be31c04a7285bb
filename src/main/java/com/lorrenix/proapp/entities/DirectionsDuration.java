package com.lorrenix.proapp.entities;

public class DirectionsDuration {
    private int value = -1; // time in seconds
    private String text; // time in human readable format

    public int getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
