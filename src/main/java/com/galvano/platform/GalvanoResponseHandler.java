/*
 * Adapts RequestRunner's handler calls to GalvanoEventReceiver, on the main thread where
 * RequestRunner delivers them.
 */
package com.galvano.platform;

import com.galvano.android.http.ResponseHandler;

import org.json.JSONObject;

/**
 * Turns a request's outcome into the receiver's events: events[0] on success, events[1] on
 * failure.
 */
public class GalvanoResponseHandler implements ResponseHandler<JSONObject> {

    /**
     * Needs at least two entries; a shorter array throws when the outcome that reads a missing
     * index arrives.
     */
    private final GalvanoEvent[] events;
    private final GalvanoEventReceiver receiver;

    public GalvanoResponseHandler(GalvanoEvent[] events, GalvanoEventReceiver receiver) {
        this.events = events;
        this.receiver = receiver;
    }

    @Override
    public void onSuccess(JSONObject result) {
        receiver.onSuccessEvent(events[0], result);
    }

    @Override
    public void onFailure(int code, String message) {
        receiver.onFailedEvent(events[1], code, message);
    }
}
