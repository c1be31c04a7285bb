/*
 * Holds the cost figures of one estimate as whole-number int values that Moshi maps to and from
 * JSON, with plain getters and setters for each. Most JSON keys differ from the Java field names
 * through @Json, so code and wire format use different names for the same value.
 */
package com.lorrenix.proapp.entities;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class EstimateCosts implements Serializable {
    private int estimateId;

    @Json(name = "totalCost")
    private int totalJobCost;

    @Json(name = "servicerCost")
    private int totalServicerCost;

    @Json(name = "totalCoveredCost")
    private int totalCoveredCost;

    @Json(name = "oopCost")
    private int outOfPocketCost;

    @Json(name = "poCost")
    private int partsOrderedCosts;

    public int getEstimateId() {
        return estimateId;
    }

    public void setEstimateId(int estimateId) {
        this.estimateId = estimateId;
    }

    public int getTotalJobCost() {
        return totalJobCost;
    }

    public void setTotalJobCost(int totalJobCost) {
        this.totalJobCost = totalJobCost;
    }

    public int getTotalServicerCost() {
        return totalServicerCost;
    }

    public void setTotalServicerCost(int totalServicerCost) {
        this.totalServicerCost = totalServicerCost;
    }

    public int getTotalCoveredCost() {
        return totalCoveredCost;
    }

    public void setTotalCoveredCost(int totalCoveredCost) {
        this.totalCoveredCost = totalCoveredCost;
    }

    public int getOutOfPocketCost() {
        return outOfPocketCost;
    }

    public void setOutOfPocketCost(int outOfPocketCost) {
        this.outOfPocketCost = outOfPocketCost;
    }

    public int getPartsOrderedCosts() {
        return partsOrderedCosts;
    }

    public void setPartsOrderedCosts(int partsOrderedCosts) {
        this.partsOrderedCosts = partsOrderedCosts;
    }
}
