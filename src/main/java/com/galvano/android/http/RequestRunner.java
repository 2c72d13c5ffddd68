/*
 * Sends a built request on a shared thread pool, reads the status and the whole body, then posts
 * one outcome Runnable to the main looper, so the ResponseHandler is called on the main thread.
 * call builds the request and hands it to a worker. On the worker, send does the blocking HTTP
 * work. deliver then chooses success or failure from the status and body, and failure wraps the
 * handler's onFailure. Parsing also happens on the worker thread, so only the finished result
 * crosses to the main thread.
 */
package com.galvano.android.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends its request off the main thread and hands the outcome to the handler on the main thread.
 * A good reply is HTTP 200; a refused one carries {"error":{"code":N,"type":"TEXT"}}.
 */
public abstract class RequestRunner<T> {

    /**
     * Code given to onFailure when no usable reply came, either because of an I/O error or because
     * the body could not be parsed.
     */
    public static final int NO_REPLY = -1;
    /**
     * A cached pool shared by every runner: idle threads are reused and new ones are made without
     * limit.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final AbstractRequest.Builder builder;

    protected RequestRunner(AbstractRequest.Builder builder) {
        this.builder = builder;
    }

    protected abstract T parse(String body) throws JSONException;

    public void call(final ResponseHandler<T> handler) {
        // The request is built here on the calling thread, so the server property is read now and
        // later Builder changes do not reach it.
        final AbstractRequest request = builder.build();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Runnable outcome;
                try {
                    outcome = deliver(send(request), handler);
                } catch (IOException e) {
                    // An I/O error, such as a timeout, is reported as NO_REPLY with the
                    // exception's text as the message.
                    outcome = failure(handler, NO_REPLY, String.valueOf(e));
                }
                mainHandler.post(outcome);
            }
        });
    }

    private Runnable deliver(Object[] reply, final ResponseHandler<T> handler) {
        // send packs the status as an Integer at index 0 and the body text at index 1.
        int status = (Integer) reply[0];
        String body = (String) reply[1];
        try {
            if (status == HttpURLConnection.HTTP_OK) {
                // Parsed on the worker thread; a parse error falls through to the catch below.
                final T result = parse(body);
                return new Runnable() {
                    @Override
                    public void run() {
                        handler.onSuccess(result);
                    }
                };
            }
            // Any status other than 200 must carry an error object. A missing object or code
            // throws and becomes a NO_REPLY failure, while a missing type gives an empty text.
            JSONObject error = new JSONObject(body).getJSONObject("error");
            return failure(handler, error.getInt("code"), error.optString("type"));
        } catch (JSONException e) {
            // For example, a 502 with an HTML body yields NO_REPLY and "HTTP 502: " followed by
            // the parser's message.
            return failure(handler, NO_REPLY, "HTTP " + status + ": " + e.getMessage());
        }
    }

    private Runnable failure(final ResponseHandler<T> handler, final int code, final String message) {
        return new Runnable() {
            @Override
            public void run() {
                handler.onFailure(code, message);
            }
        };
    }

    private static Object[] send(AbstractRequest request) throws IOException {
        String form = request.encodedParameters();
        boolean post = request.method == HttpMethod.POST;
        // GET parameters go in the query string, with no '?' added when there are none; a POST
        // keeps the bare address.
        String address = post || form.isEmpty() ? request.url : request.url + "?" + form;
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Ten seconds each to connect and to read; going over either throws
        // SocketTimeoutException, an IOException that call reports as NO_REPLY.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod(request.method.name());
        if (post) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        int status = connection.getResponseCode();
        // Statuses of 400 and up have their body on the error stream, which may be null and then
        // leaves the body empty.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            // With a non-empty buffer, read returns at least one byte or -1, so the loop ends only
            // at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        connection.disconnect();
        // The body is decoded as UTF-8 whatever charset the server named.
        return new Object[]{status, body.toString("UTF-8")};
    }
}
