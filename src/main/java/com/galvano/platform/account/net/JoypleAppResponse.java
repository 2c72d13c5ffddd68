package com.galvano.platform.account.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hears the outcome of a Joyple request on the main thread. A JSONException thrown by onComplete
 * turns into onError.
 */
public interface JoypleAppResponse {

    void onComplete(JSONObject json, Response response) throws JSONException;

    void onError(Response response);
}
