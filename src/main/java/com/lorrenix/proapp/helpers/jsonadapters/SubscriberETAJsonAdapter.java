/*
 * Moshi adapter that reads a SubscriberEta from its raw JSON string through the enum lookup and
 * writes rawValue back.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import com.lorrenix.proapp.entities.SubscriberEta;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class SubscriberETAJsonAdapter {

    @FromJson
    SubscriberEta deserialize(String subscriberEta) {
        return SubscriberEta.getStatusByRawValue(subscriberEta);
    }

    @ToJson
    String serialize(SubscriberEta subscriberEta) {
        return subscriberEta.rawValue;
    }

}
