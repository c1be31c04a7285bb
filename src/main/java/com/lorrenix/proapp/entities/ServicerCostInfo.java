/*
 * Cost breakdown reported for a servicer in four integer parts (labor, miscellaneous, parts and
 * taxes), which getSum adds unweighted.
 */
package com.lorrenix.proapp.entities;

import java.io.Serializable;

public class ServicerCostInfo implements Serializable {

    private int labor;
    private int miscellaneous;
    private int parts;
    private int taxes;

    public int getLabor() {
        return labor;
    }

    public int getMiscellaneous() {
        return miscellaneous;
    }

    public int getParts() {
        return parts;
    }

    public int getTaxes() {
        return taxes;
    }

    public int getSum() {
        return labor + miscellaneous + parts + taxes;
    }
}
