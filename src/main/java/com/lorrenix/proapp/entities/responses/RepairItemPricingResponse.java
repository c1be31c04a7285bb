/*
 * Carries pricing for a multiple repair item request: agreed pricing keyed by integer id, and the
 * ids the request ignored.
 */
package com.lorrenix.proapp.entities.responses;

import com.lorrenix.proapp.entities.AgreedPricing;

import java.util.Map;

/**
 * Response object for multiple repair item request
 */
public class RepairItemPricingResponse {

    private Map<Integer, AgreedPricing> appliedPricingMap;
    private int[] multipleRepairIgnoredIds;

    public Map<Integer, AgreedPricing> getAppliedPricingMap() {
        return appliedPricingMap;
    }

    public int[] getMultipleRepairIgnoredIds() {
        return multipleRepairIgnoredIds;
    }
}
