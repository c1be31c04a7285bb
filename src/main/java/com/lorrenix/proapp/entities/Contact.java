/*
 * Serializable name, email and phone of a contact, read through getters only; each field is null
 * when unset.
 */
package com.lorrenix.proapp.entities;

import java.io.Serializable;

public class Contact implements Serializable {

    private String name;
    private String email;
    private String phone;

    public Contact() {
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
