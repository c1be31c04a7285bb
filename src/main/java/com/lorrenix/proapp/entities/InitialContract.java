package com.lorrenix.proapp.entities;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The first contract of the subscription; its start tells whether the property is new.
 */
public class InitialContract implements Serializable {

    private Calendar periodStart;

    public InitialContract() {
    }

    public Calendar getPeriodStart() {
        return periodStart;
    }
}
