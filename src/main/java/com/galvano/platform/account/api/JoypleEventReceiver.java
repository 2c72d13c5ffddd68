package com.galvano.platform.account.api;

import org.json.JSONObject;

/**
 * Hears Joyple's events. A failure carries the error's code and type, and the id of a string
 * resource that tells the user about it (0 for none).
 */
public interface JoypleEventReceiver {

    void onSuccessEvent(JoypleEvent event, JSONObject json);

    void onFailedEvent(JoypleEvent event, int errorCode, String errorType, int errorMessage);
}
