package com.elbelor.sdk;

import android.util.Log;

/**
 * Reports exceptions that the SDK catches so the game can go on.
 */
public class VPExceptionHandler {

    private static final String TAG = "VPExceptionHandler";

    public static void report(Exception e) {
        Log.e(TAG, "reported", e);
    }
}
