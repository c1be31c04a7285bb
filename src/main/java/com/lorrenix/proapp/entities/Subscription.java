package com.lorrenix.proapp.entities;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The subscriber's plan. An id of 0 means there is no subscription.
 */
public class Subscription implements Serializable {

    private int id;
    private Calendar startDate;
    private Calendar periodStart;

    public Subscription() {
    }

    public int getId() {
        return id;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public Calendar getPeriodStart() {
        return periodStart;
    }
}
