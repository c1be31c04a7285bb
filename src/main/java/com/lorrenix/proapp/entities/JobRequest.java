/*
 * Serializable pairing of a request id with its dispatch. The id has no setter, while the dispatch
 * can be swapped after construction.
 */
package com.lorrenix.proapp.entities;

import java.io.Serializable;

public class JobRequest implements Serializable {

    private int id;
    private Dispatch dispatch;

    public JobRequest() {
    }

    /**
     * Wraps a bare dispatch; the id stays 0.
     */
    public JobRequest(Dispatch dispatch) {
        this.dispatch = dispatch;
    }

    public int getId() {
        return id;
    }

    public Dispatch getDispatch() {
        return dispatch;
    }

    public void setDispatch(Dispatch dispatch) {
        this.dispatch = dispatch;
    }
}
