/*
 * Hears a Galvano request's outcome: the reply, or the error code and message.
 */
package com.galvano.platform;

import org.json.JSONObject;

public interface GalvanoEventReceiver {

    void onSuccessEvent(GalvanoEvent event, JSONObject response);

    void onFailedEvent(GalvanoEvent event, int code, String response);
}
