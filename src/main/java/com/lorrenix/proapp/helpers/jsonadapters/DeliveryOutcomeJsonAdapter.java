/*
 * Moshi adapter that reads a DeliveryOutcome from its raw JSON string through the enum lookup and
 * writes the same rawValue back.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import com.lorrenix.proapp.entities.DeliveryOutcome;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class DeliveryOutcomeJsonAdapter {

    @FromJson
    DeliveryOutcome deserialize(String deliveryOutcome) {
        return DeliveryOutcome.getStatusByRawValue(deliveryOutcome);
    }

    @ToJson
    String serialize(DeliveryOutcome deliveryOutcome) {
        return deliveryOutcome.rawValue;
    }
}
