// Stand-in for PubNub 4.25's Publish endpoint (PubNub can't be had; the stand-in publishes
// within the process).
package com.pubnub.api.endpoints.pubsub;

import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.endpoints.Endpoint;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

import java.util.function.BiFunction;

public class Publish extends Endpoint<PNPublishResult> {
    private final BiFunction<String, Object, PNPublishResult> sender;
    private Object message;
    private String channel;

    public Publish(BiFunction<String, Object, PNPublishResult> sender) {
        this.sender = sender;
    }

    public Publish message(Object message) {
        this.message = message;
        return this;
    }

    public Publish channel(String channel) {
        this.channel = channel;
        return this;
    }

    @Override
    public void async(PNCallback<PNPublishResult> callback) {
        PNPublishResult result = sender.apply(channel, message);
        // Answers synchronously inside async; unlike the real endpoint, a missing channel or
        // message is not checked.
        callback.onResponse(result, new PNStatus(result == null, "PNPublishOperation"));
    }
}
