// Stand-in for PubNub 4.25's PNHereNowChannelData (PubNub can't be had; the stand-in is
// in-process).
package com.pubnub.api.models.consumer.presence;

import java.util.List;

public class PNHereNowChannelData {
    private final String channelName;
    private final List<PNHereNowOccupantData> occupants;

    public PNHereNowChannelData(String channelName, List<PNHereNowOccupantData> occupants) {
        this.channelName = channelName;
        this.occupants = occupants;
    }

    public String getChannelName() {
        return channelName;
    }

    public List<PNHereNowOccupantData> getOccupants() {
        return occupants;
    }
}
