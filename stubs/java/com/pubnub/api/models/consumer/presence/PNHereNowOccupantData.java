// Stand-in for PubNub 4.25's PNHereNowOccupantData (PubNub can't be had; the stand-in is
// in-process).
package com.pubnub.api.models.consumer.presence;

public class PNHereNowOccupantData {
    private final String uuid;

    public PNHereNowOccupantData(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
