/*
 * Moshi adapter that reads a PurchaseOrderItemStatus from its raw JSON string through the enum
 * lookup and writes the same rawValue back.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import com.lorrenix.proapp.entities.PurchaseOrderItemStatus;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class PurchaseOrderItemStatusJsonAdapter {

    @FromJson
    PurchaseOrderItemStatus deserialize(String status) {
        return PurchaseOrderItemStatus.getStatusByRawValue(status);
    }

    @ToJson
    String serialize(PurchaseOrderItemStatus status) {
        return status.rawValue;
    }
}
