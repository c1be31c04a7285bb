// Stand-in for PubNub 4.25's PNConfiguration (PubNub is a realtime network service that can't
// be had; the stand-in is an in-process publish/subscribe).
package com.pubnub.api;

import java.util.UUID;

public class PNConfiguration {
    private String publishKey;
    private String subscribeKey;
    private String uuid = "pn-" + UUID.randomUUID();
    private int presenceTimeout;
    private int heartbeatInterval;

    public PNConfiguration setPublishKey(String publishKey) {
        this.publishKey = publishKey;
        return this;
    }

    public PNConfiguration setSubscribeKey(String subscribeKey) {
        this.subscribeKey = subscribeKey;
        return this;
    }

    public PNConfiguration setPresenceTimeoutWithCustomInterval(int timeout, int interval) {
        presenceTimeout = timeout;
        heartbeatInterval = interval;
        return this;
    }

    public PNConfiguration setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getPublishKey() {
        return publishKey;
    }

    public String getUuid() {
        return uuid;
    }
}
