// Stand-in for PubNub 4.25's Endpoint (PubNub can't be had): in-process requests answer at once.
package com.pubnub.api.endpoints;

import com.pubnub.api.callbacks.PNCallback;

public abstract class Endpoint<Output> {
    public abstract void async(PNCallback<Output> callback);
}
