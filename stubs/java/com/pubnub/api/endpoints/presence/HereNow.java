// Stand-in for PubNub 4.25's HereNow endpoint (PubNub can't be had): reports the uuids
// subscribed within the process.
package com.pubnub.api.endpoints.presence;

import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.endpoints.Endpoint;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.presence.PNHereNowResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

public class HereNow extends Endpoint<PNHereNowResult> {
    private final BiFunction<List<String>, Boolean, PNHereNowResult> query;
    private final List<String> channels = new ArrayList<>();
    private boolean includeUuids = true;

    public HereNow(BiFunction<List<String>, Boolean, PNHereNowResult> query) {
        this.query = query;
    }

    public HereNow channels(List<String> channels) {
        this.channels.addAll(channels);
        return this;
    }

    public HereNow includeUUIDs(Boolean includeUuids) {
        this.includeUuids = includeUuids;
        return this;
    }

    @Override
    public void async(PNCallback<PNHereNowResult> callback) {
        // The callback runs on the calling thread before async returns, and this status never
        // reports an error.
        callback.onResponse(query.apply(channels, includeUuids), new PNStatus(false, "PNHereNowOperation"));
    }
}
