package com.lorrenix.proapp.entities;

import java.io.Serializable;

/**
 * A plan coverage item with what it covers and does not cover (HTML text with line breaks).
 */
public class CoveredItemTOC implements Serializable {

    private String name;
    private String covered;
    private String notCovered;

    public CoveredItemTOC() {
    }

    public String getName() {
        return name;
    }

    public String getCovered() {
        return covered;
    }

    public String getNotCovered() {
        return notCovered;
    }
}
