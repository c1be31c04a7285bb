/*
 * Moshi adapter that reads an EstimateStatus from its raw JSON string through the enum lookup and
 * writes rawValue back.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import com.lorrenix.proapp.entities.EstimateStatus;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class EstimateStatusJsonAdapter {

    @FromJson
    EstimateStatus deserialize(String estimateStatus) {
        return EstimateStatus.getStatusByRawValue(estimateStatus);
    }

    @ToJson
    String serialize(EstimateStatus estimateStatus) {
        return estimateStatus.rawValue;
    }
}
