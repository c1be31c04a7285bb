/*
 * Moshi adapter that reads a JobRequestStatus from its raw JSON string through the enum lookup and
 * writes rawValue back.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import com.lorrenix.proapp.entities.JobRequestStatus;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class JobRequestStatusJsonAdapter {

    @FromJson
    JobRequestStatus deserialize(String status) {
        return JobRequestStatus.getStatusByRawValue(status);
    }

    @ToJson
    String serialize(JobRequestStatus status) {
        return status.rawValue;
    }
}
