package com.lorrenix.proapp.entities;

import java.io.Serializable;

/**
 * Only its presence is read: the first reminder of a dispatch is kept as a flag.
 */
public class DispatchReminder implements Serializable {

    private int id;

    public DispatchReminder() {
    }
}
