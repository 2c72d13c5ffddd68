package com.elbelor.sdk.unity.android;

import com.elbelor.sdk.util.VPLog;

/**
 * Created by Unity's scripts; the newest binder is gInstance and hears the activities' start and
 * stop.
 */
public class VPUnityBinder {

    private static final String TAG = "VPUnityBinder";

    public static VPUnityBinder gInstance;

    public VPUnityBinder() {
        gInstance = this;
    }

    public void onStart() {
        VPLog.cp(TAG, "game started");
    }

    public void onStop() {
        VPLog.cp(TAG, "game stopped");
    }
}
