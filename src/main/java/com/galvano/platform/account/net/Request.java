package com.galvano.platform.account.net;

import com.galvano.android.http.AbstractRequest;
import com.galvano.android.http.HttpMethod;
import com.galvano.android.http.JSONRequestRunner;
import com.galvano.android.http.RequestRunner;
import com.galvano.android.http.ResponseHandler;
import com.galvano.platform.Galvano;
import com.galvano.platform.account.core.Joyple;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to Joyple's API. Besides its own parameters it carries the game's client secret and
 * code, the game language and, while the session is open, the session's access token.
 */
public class Request {

    private final AbstractRequest.Builder builder;
    private final JoypleAppResponse response;

    public Request(String uri, Map<String, Object> parameters, JoypleAppResponse response) {
        Joyple joyple = Joyple.getInstance();
        this.response = response;
        builder = new AbstractRequest.Builder(uri).method(HttpMethod.POST)
                .addParameters("client_secret", Galvano.getClientSecret())
                .addParameters("game_code", Galvano.getGameCode())
                .addParameters("lang", joyple.getGameLanguage())
                .addParameters("access_token", joyple.isAlreadyLogin() ? joyple.getAccessToken() : null);
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            builder.addParameters(parameter.getKey(), parameter.getValue());
        }
    }

    /**
     * A reply the response cannot read counts as no reply.
     */
    public void send() {
        new JSONRequestRunner(builder).call(new ResponseHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    response.onComplete(json, new Response(null));
                } catch (JSONException e) {
                    onFailure(RequestRunner.NO_REPLY, String.valueOf(e));
                }
            }

            @Override
            public void onFailure(int code, String type) {
                response.onError(new Response(new Response.APIError(code, type)));
            }
        });
    }
}
