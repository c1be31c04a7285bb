/*
 * Serializable property record whose only content is its Address, which may be null.
 */
package com.lorrenix.proapp.entities;

import java.io.Serializable;

public class Property implements Serializable {

    private Address address;

    public Property() {
    }

    public Address getAddress() {
        return address;
    }
}
