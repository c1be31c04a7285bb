/*
 * A read-only reference to a dispatch: its id, its servicer id and its confirmation number.
 */
package com.lorrenix.proapp.entities;

import java.io.Serializable;

public class OriginalDispatch implements Serializable {

    private int id;

    private Integer servicerId;

    private String confirmationNumber;

    public int getId() {
        return id;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    /**
     * A null servicerId is returned as 0, so callers cannot tell a missing servicer from id 0.
     */
    public int getServicerId() {
        return servicerId == null ? 0 : servicerId;
    }

}
