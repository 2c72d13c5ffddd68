package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Status: the status code of a finished call, 0 for success.
 */
public final class Status {

    private final int statusCode;

    Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
