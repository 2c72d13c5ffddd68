package com.galvano.android.http;

/**
 * Hears the outcome of a request on the main thread.
 */
public interface ResponseHandler<T> {

    void onSuccess(T result);

    /**
     * code and message are the server's error code and type, or NO_REPLY and the cause when no
     * usable reply came.
     */
    void onFailure(int code, String message);
}
