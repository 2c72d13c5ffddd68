package com.google.android.gms.games.event;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' events: how often each event happened for the player.
 */
public final class Events {

    public final Map<String, Integer> counts = new HashMap<String, Integer>();

    public void increment(GoogleApiClient client, String eventId, int steps) {
        counts.merge(eventId, steps, Integer::sum);
    }
}
