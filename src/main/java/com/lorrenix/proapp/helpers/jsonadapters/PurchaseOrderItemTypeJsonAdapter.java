/*
 * Moshi adapter that reads a PurchaseOrderItemType from its raw JSON string through the enum
 * lookup and writes rawValue back.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import com.lorrenix.proapp.entities.PurchaseOrderItemType;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class PurchaseOrderItemTypeJsonAdapter {

    @FromJson
    PurchaseOrderItemType deserialize(String type) {
        return PurchaseOrderItemType.getStatusByRawValue(type);
    }

    @ToJson
    String serialize(PurchaseOrderItemType type) {
        return type.rawValue;
    }
}
