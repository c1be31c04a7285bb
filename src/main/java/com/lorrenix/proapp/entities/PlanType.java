package com.lorrenix.proapp.entities;

/**
 * Plan of a dispatch, derived from Dispatch.externalSource. type is the externalSource value.
 */
public enum PlanType {

    SUPER("super"),
    HOME_SERVE("home_serve"),
    PLATINUM("platinum");

    public final String type;

    PlanType(String type) {
        this.type = type;
    }
}
