/*
 * Proxy-activity variant that, like the other Unity wrappers, notifies VPUnityBinder.gInstance
 * whenever the activity starts or stops, reporting any Exception from it instead of letting it
 * propagate.
 */
package com.elbelor.sdk.unity.android;

import com.unity3d.player.UnityPlayerProxyActivity;
import com.elbelor.sdk.VPExceptionHandler;
import com.elbelor.sdk.util.VPLog;

public class VPUnityPlayerProxyActivity extends UnityPlayerProxyActivity
{
	private static final String TAG = "VPUnityPlayerProxyActivity";
	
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
        // Calling super.onStop() first meets Android's requirement and keeps Unity's stop handling
        // ahead of the binder's.
        super.onStop();
        VPLog.cp(TAG, "onStop from " + TAG);
        try {
			VPUnityBinder.gInstance.onStop();
        } catch (Exception e) {
        	VPExceptionHandler.report(e);
        }
    }
}
