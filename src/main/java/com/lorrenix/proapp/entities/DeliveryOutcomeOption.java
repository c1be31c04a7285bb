/*
 * Builds spinner entries either from a given id and label, with deliveryOutcome left null, or from
 * a DeliveryOutcome and a Context.
 */
package com.lorrenix.proapp.entities;

import android.content.Context;

/**
 * Spinner entry for a delivery outcome. The placeholder has no outcome.
 */
public class DeliveryOutcomeOption {

    private final int id;
    private final String label;
    public final DeliveryOutcome deliveryOutcome;

    public DeliveryOutcomeOption(int id, String label) {
        this.id = id;
        this.label = label;
        this.deliveryOutcome = null;
    }

    public DeliveryOutcomeOption(DeliveryOutcome deliveryOutcome, Context context) {
        // Ids follow the enum's declaration order, so reordering DeliveryOutcome changes them.
        this.id = deliveryOutcome.ordinal();
        this.label = context.getString(deliveryOutcome.resValue);
        this.deliveryOutcome = deliveryOutcome;
    }

    @Override
    public String toString() {
        return label;
    }
}
