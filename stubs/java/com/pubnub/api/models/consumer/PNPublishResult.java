// Stand-in for PubNub 4.25's PNPublishResult (PubNub can't be had; the stand-in is in-process).
package com.pubnub.api.models.consumer;

public class PNPublishResult {
    private final Long timetoken;

    public PNPublishResult(Long timetoken) {
        this.timetoken = timetoken;
    }

    public Long getTimetoken() {
        return timetoken;
    }
}
