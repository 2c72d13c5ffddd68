/*
 * Forwards this Unity activity's start and stop callbacks to the static VPUnityBinder.gInstance,
 * so the binder follows the activity's visible lifetime.
 */
package com.elbelor.sdk.unity.android;

import com.unity3d.player.UnityPlayerActivity;
import com.elbelor.sdk.VPExceptionHandler;
import com.elbelor.sdk.util.VPLog;

public class VPUnityActivity extends UnityPlayerActivity
{
	private static final String TAG = "VPUnityActivity";

	@Override
    protected void onStart() {
        // Android requires the superclass call, and making it first lets Unity finish its own
        // start before the binder runs.
        super.onStart();
        VPLog.cp(TAG, "onStart from " + TAG);
        try {
			VPUnityBinder.gInstance.onStart();
        } catch (Exception e) {
        	VPExceptionHandler.report(e);
        }
    }

	@Override
    protected void onStop() {
        super.onStop();
        VPLog.cp(TAG, "onStop from " + TAG);
        try {
			VPUnityBinder.gInstance.onStop();
        } catch (Exception e) {
        	VPExceptionHandler.report(e);
        }
    }

}
