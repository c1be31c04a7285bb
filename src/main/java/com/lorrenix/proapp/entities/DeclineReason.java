/*
 * Carries a decline reason with an optional note or trip fee and up to three proposed appointment
 * windows, stored as server-formatted date strings.
 */
package com.lorrenix.proapp.entities;

import com.lorrenix.proapp.utils.CalendarUtil;

import java.io.Serializable;
import java.util.Calendar;

public class DeclineReason implements Serializable {
    private String reason;
    private String appointment1Start, appointment1End;
    private String appointment2Start, appointment2End;
    private String appointment3Start, appointment3End;
    private String note;
    /**
     * Boxed, so it stays null unless the trip fee constructor is used.
     */
    private Integer tripFee;

    public DeclineReason(String reason) {
        this.reason = reason;
    }

    public DeclineReason(String reason, String note) {
        this.reason = reason;
        this.note = note;
    }

    public DeclineReason(String reason, int tripFee) {
        this.reason = reason;
        this.tripFee = tripFee;
    }

    /**
     * Converts both calendars through CalendarUtil; any window not set keeps null start and end
     * strings.
     */
    public void setFirstAppointment(Calendar calendarStart, Calendar calendarEnd) {
        this.appointment1Start = CalendarUtil.getServerDateFormat(calendarStart);
        this.appointment1End = CalendarUtil.getServerDateFormat(calendarEnd);
    }

    public void setSecondAppointment(Calendar calendarStart, Calendar calendarEnd) {
        this.appointment2Start = CalendarUtil.getServerDateFormat(calendarStart);
        this.appointment2End = CalendarUtil.getServerDateFormat(calendarEnd);
    }

    public void setThirdAppointment(Calendar calendarStart, Calendar calendarEnd) {
        this.appointment3Start = CalendarUtil.getServerDateFormat(calendarStart);
        this.appointment3End = CalendarUtil.getServerDateFormat(calendarEnd);
    }
}
