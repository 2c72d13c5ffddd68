/*
 * Builds the token request behind a login. It picks the parameters and wraps the callback so that
 * a reply becomes a JoypleToken. Sending is left to requestAPI.
 */
package com.galvano.platform.account;

import com.galvano.platform.Galvano;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and sends Joyple's API requests.
 */
public class JoypleAPI {

    /**
     * A request that issues tokens for the account info, or, without account info, for the stored
     * refresh token.
     */
    public static Request getAuthorizationRequest(String uri, Map<String, Object> accountInfo,
                                                  final ObjectCallback<JoypleToken> callback) {
        // Without account info, the only parameter is the stored refresh token, read when the
        // request is built; the singleton map cannot be changed afterwards.
        Map<String, Object> parameters = accountInfo != null ? accountInfo : Collections.<String, Object>singletonMap(
                "refresh_token", JoypleSharedPreferenceManager.getRefreshToken(Galvano.getStaticContext()));
        return new Request(uri, parameters, new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject json, Response response) throws JSONException {
                // Both tokens must be in the reply; if either is missing, getString throws
                // JSONException before the callback is reached.
                callback.onComplete(new JoypleToken(json.getString("access_token"), json.getString("refresh_token")), response);
            }

            @Override
            public void onError(Response response) {
                callback.onError(response);
            }
        });
    }

    public static void requestAPI(Request request) {
        request.send();
    }
}
