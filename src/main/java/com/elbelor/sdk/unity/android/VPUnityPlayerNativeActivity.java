/*
 * Native-activity variant of the Unity wrappers: after Unity's own onStart or onStop runs, the
 * matching call on VPUnityBinder.gInstance follows, with any Exception reported instead of thrown.
 */
package com.elbelor.sdk.unity.android;

import com.unity3d.player.UnityPlayerNativeActivity;
import com.elbelor.sdk.VPExceptionHandler;
import com.elbelor.sdk.util.VPLog;

public class VPUnityPlayerNativeActivity extends UnityPlayerNativeActivity
{
	private static final String TAG = "VPUnityPlayerNativeActivity";

	@Override
    protected void onStart() {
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
        // Mirrors onStart: superclass first, then the binder, with errors reported.
        super.onStop();
        VPLog.cp(TAG, "onStop from " + TAG);
        try {
			VPUnityBinder.gInstance.onStop();
        } catch (Exception e) {
        	VPExceptionHandler.report(e);
        }
    }
}
