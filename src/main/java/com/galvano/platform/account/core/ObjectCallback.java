package com.galvano.platform.account.core;

import com.galvano.platform.account.net.Response;

/**
 * Hears the outcome of a request whose reply is read as a T.
 */
public interface ObjectCallback<T> {

    void onComplete(T result, Response response);

    void onError(Response response);
}
