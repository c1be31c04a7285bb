// Stand-in for PubNub 4.25's PNCallback (PubNub can't be had; the stand-in is in-process).
package com.pubnub.api.callbacks;

import com.pubnub.api.models.consumer.PNStatus;

public abstract class PNCallback<X> {
    public abstract void onResponse(X result, PNStatus status);
}
