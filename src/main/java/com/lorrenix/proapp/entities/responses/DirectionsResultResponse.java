/*
 * Holds the routes and status string returned for a directions request.
 */
package com.lorrenix.proapp.entities.responses;

import com.lorrenix.proapp.entities.DirectionsRoute;

import java.util.ArrayList;
import java.util.List;

public class DirectionsResultResponse {
    private List<DirectionsRoute> routes = new ArrayList<>();
    private String status = "";

    public List<DirectionsRoute> getRoutes() {
        return routes;
    }

    public String getStatus() {
        return status;
    }

    public boolean isOK() {
        // The comparison is case-sensitive, and putting the constant first makes a null status
        // give false instead of throwing.
        return "OK".equals(getStatus());
    }
}
