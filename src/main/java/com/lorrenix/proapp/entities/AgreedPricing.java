package com.lorrenix.proapp.entities;

import java.io.Serializable;

/**
 * Agreed prices of a taxonomy repair item: one for a single repair, one for an estimate with
 * several repair items. Either may be null.
 */
public class AgreedPricing implements Serializable {

    private RepairPrice singleRepairPrice;
    private RepairPrice multipleRepairPrice;

    public AgreedPricing() {
    }

    public RepairPrice getSingleRepairPrice() {
        return singleRepairPrice;
    }

    public RepairPrice getMultipleRepairPrice() {
        return multipleRepairPrice;
    }
}
