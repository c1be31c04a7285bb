/*
 * Serializable holder for an appointment's id, which is 0 when unset.
 */
package com.lorrenix.proapp.entities;

import java.io.Serializable;

public class DispatchAppointment implements Serializable {

    private int id;

    public DispatchAppointment() {
    }

    public int getId() {
        return id;
    }
}
