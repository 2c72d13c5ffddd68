package com.elbelor.sdk.util;

import android.util.Log;

public class VPLog {

    /**
     * Logs a checkpoint: a step of the game's life that was reached.
     */
    public static void cp(String tag, String message) {
        Log.i(tag, "checkpoint: " + message);
    }
}
