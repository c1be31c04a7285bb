// Stand-in for PubNub 4.25's PubNub client (a realtime network service that can't be had): an
// in-process publish/subscribe. Publishing delivers to the clients subscribed to the channel in
// this process and keeps the message; presence and hereNow report the subscribed uuids.
package com.pubnub.api;

import com.google.gson.Gson;
import com.pubnub.api.builder.SubscribeBuilder;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.endpoints.presence.HereNow;
import com.pubnub.api.endpoints.pubsub.Publish;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.presence.PNHereNowChannelData;
import com.pubnub.api.models.consumer.presence.PNHereNowOccupantData;
import com.pubnub.api.models.consumer.presence.PNHereNowResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PubNub {
    /** The clients subscribed to each channel in this process. */
    private static final Map<String, Set<PubNub>> SUBSCRIBERS = new HashMap<>();
    private static final Map<String, List<PNMessageResult>> MESSAGES = new HashMap<>();

    private final PNConfiguration configuration;
    private final List<SubscribeCallback> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> presenceChannels = new HashSet<>();

    public PubNub(PNConfiguration configuration) {
        this.configuration = configuration;
    }

    public void addListener(SubscribeCallback listener) {
        listeners.add(listener);
    }

    public SubscribeBuilder subscribe() {
        // The join happens at once in execute() and no status callback ever fires, whereas the
        // real SDK connects over the network and reports a connected status to its listeners.
        return new SubscribeBuilder(this::join);
    }

    public Publish publish() {
        return new Publish(this::send);
    }

    public HereNow hereNow() {
        return new HereNow(PubNub::occupants);
    }

    public void unsubscribeAll() {
        List<String> left = new ArrayList<>();
        synchronized (SUBSCRIBERS) {
            for (Map.Entry<String, Set<PubNub>> entry : SUBSCRIBERS.entrySet()) {
                if (entry.getValue().remove(this)) {
                    left.add(entry.getKey());
                }
            }
            presenceChannels.clear();
        }
        for (String channel : left) {
            announce(channel, "leave");
        }
    }

    public void destroy() {
        unsubscribeAll();
        listeners.clear();
    }

    /** Stand-in only: the messages published to a channel in this process, oldest first. */
    public static List<PNMessageResult> getPublishedMessages(String channel) {
        synchronized (SUBSCRIBERS) {
            List<PNMessageResult> messages = MESSAGES.get(channel);
            return messages == null ? new ArrayList<>() : new ArrayList<>(messages);
        }
    }

    private void join(List<String> channels, boolean withPresence) {
        synchronized (SUBSCRIBERS) {
            for (String channel : channels) {
                SUBSCRIBERS.computeIfAbsent(channel, key -> new LinkedHashSet<>()).add(this);
                if (withPresence) {
                    presenceChannels.add(channel);
                }
            }
        }
        for (String channel : channels) {
            announce(channel, "join");
        }
    }

    /**
     * Without a publish key the publish fails (null result), as the real service refuses it.
     */
    private PNPublishResult send(String channel, Object message) {
        if (configuration.getPublishKey() == null) {
            return null;
        }
        // Timetokens count 100 ns steps, as PubNub's do.
        long timetoken = System.currentTimeMillis() * 10000L;
        PNMessageResult result = new PNMessageResult(channel, new Gson().toJsonTree(message),
                timetoken, configuration.getUuid());
        for (PubNub subscriber : subscribersOf(channel, result)) {
            for (SubscribeCallback listener : subscriber.listeners) {
                // Listeners run synchronously on the publishing thread, before the publish
                // callback; the real SDK delivers messages on its own threads.
                listener.message(subscriber, result);
            }
        }
        return new PNPublishResult(timetoken);
    }

    private void announce(String channel, String event) {
        PNPresenceEventResult result = new PNPresenceEventResult(event, configuration.getUuid(), channel);
        for (PubNub subscriber : subscribersOf(channel, null)) {
            if (subscriber.presenceChannels.contains(channel)) {
                for (SubscribeCallback listener : subscriber.listeners) {
                    listener.presence(subscriber, result);
                }
            }
        }
    }

    /** A snapshot of the channel's subscribers; a message given is kept for the channel. */
    private static List<PubNub> subscribersOf(String channel, PNMessageResult message) {
        synchronized (SUBSCRIBERS) {
            if (message != null) {
                MESSAGES.computeIfAbsent(channel, key -> new ArrayList<>()).add(message);
            }
            Set<PubNub> subscribers = SUBSCRIBERS.get(channel);
            return subscribers == null ? new ArrayList<>() : new ArrayList<>(subscribers);
        }
    }

    private static PNHereNowResult occupants(List<String> channels, boolean includeUuids) {
        Map<String, PNHereNowChannelData> result = new LinkedHashMap<>();
        for (String channel : channels) {
            List<PNHereNowOccupantData> occupants = new ArrayList<>();
            for (PubNub subscriber : subscribersOf(channel, null)) {
                if (includeUuids) {
                    occupants.add(new PNHereNowOccupantData(subscriber.configuration.getUuid()));
                }
            }
            // Only the occupant list is filled; the real channel data also carries an occupancy
            // count.
            result.put(channel, new PNHereNowChannelData(channel, occupants));
        }
        return new PNHereNowResult(result);
    }
}
