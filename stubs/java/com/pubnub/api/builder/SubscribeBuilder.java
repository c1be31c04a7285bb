// Stand-in for PubNub 4.25's SubscribeBuilder (PubNub can't be had; the stand-in subscribes
// within the process).
package com.pubnub.api.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class SubscribeBuilder {
    private final BiConsumer<List<String>, Boolean> subscriber;
    private final List<String> channels = new ArrayList<>();
    private boolean withPresence;

    public SubscribeBuilder(BiConsumer<List<String>, Boolean> subscriber) {
        this.subscriber = subscriber;
    }

    public SubscribeBuilder channels(List<String> channels) {
        this.channels.addAll(channels);
        return this;
    }

    public SubscribeBuilder withPresence() {
        withPresence = true;
        return this;
    }

    public void execute() {
        // Runs the join at once on this thread, with no network round trip.
        subscriber.accept(channels, withPresence);
    }
}
