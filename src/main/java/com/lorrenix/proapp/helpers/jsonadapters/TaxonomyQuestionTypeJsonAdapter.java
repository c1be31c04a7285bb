/*
 * Moshi adapter that reads a TaxonomyQuestionType from its raw JSON string through the enum lookup
 * and writes rawValue back.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import com.lorrenix.proapp.entities.TaxonomyQuestionType;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class TaxonomyQuestionTypeJsonAdapter {

    @FromJson
    TaxonomyQuestionType deserialize(String type) {
        return TaxonomyQuestionType.getTypeByRawValue(type);
    }

    @ToJson
    String serialize(TaxonomyQuestionType type) {
        return type.rawValue;
    }
}
