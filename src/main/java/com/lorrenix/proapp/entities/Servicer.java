package com.lorrenix.proapp.entities;

/**
 * Login response: the servicer company and the technician who logged in.
 */
public class Servicer {

    private Integer id;
    private String name;
    private Technician technician;

    public Servicer() {
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Technician getTechnician() {
        return technician;
    }
}
