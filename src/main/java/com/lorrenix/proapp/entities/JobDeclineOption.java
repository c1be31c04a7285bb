/*
 * A selectable reason for declining a job: an id, a display label, an optional reason and a flag
 * that says whether extra information is required.
 */
package com.lorrenix.proapp.entities;

import java.io.Serializable;

public class JobDeclineOption implements Serializable {

    private int id;

    private String option;

    private String reason;

    private boolean additionalInfoMandatory;

    /**
     * This constructor leaves reason null.
     */
    public JobDeclineOption(int id, String option, boolean additionalInfoMandatory) {
        this.id = id;
        this.option = option;
        this.additionalInfoMandatory = additionalInfoMandatory;
    }

    public JobDeclineOption(int id, String option, String reason, boolean additionalInfoMandatory) {
        this.id = id;
        this.option = option;
        this.reason = reason;
        this.additionalInfoMandatory = additionalInfoMandatory;
    }

    public int getId() {
        return id;
    }

    public String getReason() {
        return reason;
    }

    public boolean isAdditionalInfoMandatory() {
        return additionalInfoMandatory;
    }

    /**
     * Returns the option label, so anything that renders this object through toString shows that
     * label. The result is null if option is null.
     */
    @Override
    public String toString() {
        return option;
    }
}
