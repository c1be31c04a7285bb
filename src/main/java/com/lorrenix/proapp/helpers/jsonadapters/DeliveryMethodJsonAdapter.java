/*
 * Moshi adapter that reads a DeliveryMethod from its raw JSON string through the enum lookup and
 * writes rawValue back.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import com.lorrenix.proapp.entities.DeliveryMethod;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class DeliveryMethodJsonAdapter {

    @FromJson
    DeliveryMethod deserialize(String deliveryMethod) {
        return DeliveryMethod.getStatusByRawValue(deliveryMethod);
    }

    @ToJson
    String serialize(DeliveryMethod deliveryMethod) {
        return deliveryMethod.rawValue;
    }

}
