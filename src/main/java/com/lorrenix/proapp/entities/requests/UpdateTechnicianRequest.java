package com.lorrenix.proapp.entities.requests;

/**
 * Body of the profile update: the technician's name and normalized phone number.
 */
public class UpdateTechnicianRequest {

    private String name;
    private String phone;

    public UpdateTechnicianRequest() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
