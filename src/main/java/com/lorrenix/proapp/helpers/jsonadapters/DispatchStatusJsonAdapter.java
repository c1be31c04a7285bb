/*
 * Moshi adapter that reads a DispatchStatus from its raw JSON string through the enum lookup and
 * writes rawValue back.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import com.lorrenix.proapp.entities.DispatchStatus;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class DispatchStatusJsonAdapter {

    @FromJson
    DispatchStatus deserialize(String dispatchStatus) {
        return DispatchStatus.getStatusByRawValue(dispatchStatus);
    }

    @ToJson
    String serialize(DispatchStatus dispatchStatus) {
        return dispatchStatus.rawValue;
    }
}
