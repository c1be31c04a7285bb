/*
 * Moshi adapter that reads a ServicerStatus from its raw JSON string through the enum lookup and
 * writes rawValue back.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import com.lorrenix.proapp.entities.ServicerStatus;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class ServicerStatusJsonAdapter {

    @FromJson
    ServicerStatus deserialize(String servicerStatus) {
        return ServicerStatus.getStatusByRawValue(servicerStatus);
    }

    @ToJson
    String serialize(ServicerStatus servicerStatus) {
        return servicerStatus.rawValue;
    }

}
