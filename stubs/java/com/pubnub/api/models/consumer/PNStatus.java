// Stand-in for PubNub 4.25's PNStatus (PubNub can't be had; the stand-in is in-process).
package com.pubnub.api.models.consumer;

public class PNStatus {
    private final boolean error;
    private final String operation;

    public PNStatus(boolean error, String operation) {
        this.error = error;
        this.operation = operation;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        return "PNStatus(error=" + error + ", operation=" + operation + ")";
    }
}
