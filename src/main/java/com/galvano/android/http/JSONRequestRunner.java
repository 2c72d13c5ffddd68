/*
 * Runs a request whose 200 reply must be one JSON object; any other body becomes a NO_REPLY
 * failure through RequestRunner.
 */
package com.galvano.android.http;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONRequestRunner extends RequestRunner<JSONObject> {

    public JSONRequestRunner(AbstractRequest.Builder builder) {
        super(builder);
    }

    @Override
    protected JSONObject parse(String body) throws JSONException {
        return new JSONObject(body);
    }
}
