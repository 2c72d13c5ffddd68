/*
 * Collects parameters in insertion order and, on post, hands them with the address and the
 * response to a new Request passed to JoypleAPI.requestAPI.
 */
package com.galvano.platform.account.net;

import com.galvano.platform.account.JoypleAPI;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Joyple request built parameter by parameter and posted once.
 */
public class JoypleAppRequest {

    private final String uri;
    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    public JoypleAppRequest(String uri) {
        this.uri = uri;
    }

    public JoypleAppRequest addParameter(String key, Object value) {
        // A repeated key keeps its first position but takes the last value; returning this lets
        // calls chain.
        parameters.put(key, value);
        return this;
    }

    public void post(JoypleAppResponse response) {
        JoypleAPI.requestAPI(new Request(uri, parameters, response));
    }
}
