package com.lorrenix.proapp.entities;

import java.io.Serializable;

/**
 * A technician's request to cancel a dispatch. approved stays null until a decision is made.
 */
public class CancellationRequest implements Serializable {

    private int id;
    private boolean active;
    private Boolean approved;
    private Boolean decisionSeen;
    private String decisionDetails;

    public CancellationRequest() {
    }

    public int getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public Boolean getApproved() {
        return approved;
    }

    public Boolean getDecisionSeen() {
        return decisionSeen;
    }

    public String getDecisionDetails() {
        return decisionDetails;
    }
}
