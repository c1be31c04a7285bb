/*
 * Moshi adapter that reads a DispatchType from its raw JSON string through the enum lookup and
 * writes rawValue back.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import com.lorrenix.proapp.entities.DispatchType;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class DispatchTypeJsonAdapter {

    @FromJson
    DispatchType deserialize(String dispatchType) {
        return DispatchType.getTypeByRawValue(dispatchType);
    }

    @ToJson
    String serialize(DispatchType dispatchType) {
        return dispatchType.rawValue;
    }

}
