/*
 * Moshi adapter that reads a DecisionOption from its raw JSON string through the enum lookup and
 * writes rawValue back.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import com.lorrenix.proapp.entities.DecisionOption;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class DecisionOptionJsonAdapter {

    @FromJson
    DecisionOption deserialize(String decisionOption) {
        return DecisionOption.getOptionByRawValue(decisionOption);
    }

    @ToJson
    String serialize(DecisionOption decisionOption) {
        return decisionOption.rawValue;
    }

}
