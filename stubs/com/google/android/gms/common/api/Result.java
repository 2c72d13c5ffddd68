package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Result: what a call ends with, and its status.
 */
public class Result {

    private final Status status;

    public Result(int statusCode) {
        status = new Status(statusCode);
    }

    public Status getStatus() {
        return status;
    }
}
