// Stand-in for PubNub 4.25's PNHereNowResult (PubNub can't be had; the stand-in is in-process).
package com.pubnub.api.models.consumer.presence;

import java.util.Map;

public class PNHereNowResult {
    private final Map<String, PNHereNowChannelData> channels;

    public PNHereNowResult(Map<String, PNHereNowChannelData> channels) {
        this.channels = channels;
    }

    public Map<String, PNHereNowChannelData> getChannels() {
        return channels;
    }
}
