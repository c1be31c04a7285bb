/*
 * Serializable technician record with contact details, servicer id and name, and a permissions
 * list. The three constructors fill none, two or all of the fields. getInitials derives its value
 * from name alone, and phone is the only field with a setter.
 */
package com.lorrenix.proapp.entities;

import java.io.Serializable;
import java.util.List;

public class Technician implements Serializable {

    private int id;
    private String name;
    private String phone;
    private String email;
    private int servicerId;
    private String servicerName;
    private List<Permission> permissions;

    public Technician() {
    }

    /**
     * Leaves phone, email, servicerName and permissions null and servicerId 0.
     */
    public Technician(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public Technician(int id, String name, String phone, String email, int servicerId,
                      String servicerName, List<Permission> permissions) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.servicerId = servicerId;
        this.servicerName = servicerName;
        // The caller's list is stored as the same reference, so the caller's later changes show
        // through getPermissions.
        this.permissions = permissions;
    }

    /**
     * Upper-cased first letters of the first and last words of the name, e.g. "John Ray Doe"
     * gives "JD" and "Ann" gives "A". Computed, because a technician rebuilt from prefs has only
     * its name.
     */
    public String getInitials() {
        if (name == null || name.trim().isEmpty()) {
            return "";
        }
        // Trimming first and splitting on whitespace runs leaves no empty word, so each
        // substring(0, 1) finds a character; "  ann   lee " splits into [ann, lee] and gives "AL".
        String[] words = name.trim().split("\\s+");
        String initials = words[0].substring(0, 1);
        if (words.length > 1) {
            initials += words[words.length - 1].substring(0, 1);
        }
        return initials.toUpperCase();
    }

    /**
     * The spinner shows the name.
     */
    @Override
    public String toString() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public int getServicerId() {
        return servicerId;
    }

    public String getServicerName() {
        return servicerName;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
