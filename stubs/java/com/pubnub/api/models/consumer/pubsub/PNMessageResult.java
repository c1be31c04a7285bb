// Stand-in for PubNub 4.25's PNMessageResult (PubNub can't be had; the stand-in is in-process):
// a published message as its subscribers get it.
package com.pubnub.api.models.consumer.pubsub;

import com.google.gson.JsonElement;

public class PNMessageResult {
    private final String channel;
    private final JsonElement message;
    private final Long timetoken;
    private final String publisher;

    public PNMessageResult(String channel, JsonElement message, Long timetoken, String publisher) {
        this.channel = channel;
        this.message = message;
        this.timetoken = timetoken;
        this.publisher = publisher;
    }

    public String getChannel() {
        return channel;
    }

    public JsonElement getMessage() {
        return message;
    }

    public Long getTimetoken() {
        return timetoken;
    }

    public String getPublisher() {
        return publisher;
    }
}
