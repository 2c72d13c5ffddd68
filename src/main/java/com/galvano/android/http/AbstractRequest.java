/*
 * Holds one form-encoded request for RequestRunner to send. The Builder gathers an address, a
 * method that defaults to GET, and parameters kept in insertion order. build freezes them into a
 * request whose address is already resolved against the server property. Resolution happens once,
 * at build time, so changing the property affects only requests built afterwards.
 * encodedParameters later turns the parameters into the form text that goes in the query string or
 * the body.
 */
package com.galvano.android.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One form-encoded request. An address that starts with '/' lies on the game's server, whose base
 * address the system property galvano.server names when the request is sent.
 */
public class AbstractRequest {

    public static final String SERVER_PROPERTY = "galvano.server";
    private static final String DEFAULT_SERVER = "https://game-api.example";

    final String url;
    final HttpMethod method;
    final Map<String, Object> parameters;

    private AbstractRequest(Builder builder) {
        url = resolve(builder.url);
        method = builder.method;
        // A copy, so parameters added to the Builder after build do not reach this request.
        parameters = new LinkedHashMap<String, Object>(builder.parameters);
    }

    /** The address, on the game's server when it starts with '/'. */
    public static String resolve(String url) {
        // A leading '/' gets the property's value, or the default server when the property is
        // unset, put in front of it; any other address is used as given.
        return url.startsWith("/") ? System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + url : url;
    }

    String encodedParameters() throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            // A null value drops the whole pair, name included.
            if (parameter.getValue() == null) {
                continue;
            }
            // The separator is written before every pair except the first one written, so skipped
            // nulls leave no stray '&'.
            if (form.length() > 0) {
                form.append('&');
            }
            // Key and value are each URL-encoded as UTF-8, so game_code 7 and market_code 1 give
            // game_code=7&market_code=1.
            form.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
        }
        return form.toString();
    }

    public static class Builder {
        private final String url;
        private HttpMethod method = HttpMethod.GET;
        private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

        public Builder(String url) {
            this.url = url;
        }

        public Builder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder addParameters(String key, Object value) {
            // A repeated key replaces the earlier value but keeps its first position in the
            // encoded form.
            parameters.put(key, value);
            return this;
        }

        AbstractRequest build() {
            return new AbstractRequest(this);
        }
    }
}
