/*
 * Extends the Unity player activity and relays its onStart and onStop to VPUnityBinder.gInstance,
 * the same hooks the other wrapper activities relay.
 */
package com.elbelor.sdk.unity.android;

import com.unity3d.player.UnityPlayerActivity;
import com.elbelor.sdk.VPExceptionHandler;
import com.elbelor.sdk.util.VPLog;

public class VPUnityPlayerActivity extends UnityPlayerActivity
{

	private static final String TAG = "VPUnityPlayerActivity";

	@Override
    protected void onStart() {
        super.onStart();
        VPLog.cp(TAG, "onStart from " + TAG);
        // A failure in the binder is caught and passed to VPExceptionHandler.report, so it cannot
        // escape the lifecycle callback and crash the app.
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
