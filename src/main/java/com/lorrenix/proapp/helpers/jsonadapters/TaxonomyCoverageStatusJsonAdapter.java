/*
 * Moshi adapter that reads a TaxonomyCoverageStatus from its raw JSON string through the enum
 * lookup and writes the same rawValue back.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import com.lorrenix.proapp.entities.TaxonomyCoverageStatus;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class TaxonomyCoverageStatusJsonAdapter {

    @FromJson
    TaxonomyCoverageStatus deserialize(String status) {
        return TaxonomyCoverageStatus.getTypeByRawValue(status);
    }

    @ToJson
    String serialize(TaxonomyCoverageStatus status) {
        return status.rawValue;
    }
}
