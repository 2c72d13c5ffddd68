/*
 * Lifecycle and result hooks for the native Unity player that pass events to JoypleUnityPlugin,
 * with Google payment results sent to BillingPlugin instead.
 */
package com.galvano.platform.unity;

import android.content.Intent;

import com.galvano.android.utils.Logger;
import com.unity3d.player.UnityPlayerNativeActivity;

/**
 * Native Unity host. It forwards pause, resume, destruction, activity results and permission
 * replies, but sets no screen flags.
 */
public class JoypleUnityNativeActivity extends UnityPlayerNativeActivity {

    private static final String TAG = "[JoypleUnityNativeActivity]";
	
	@Override
	public void onPause() {
        super.onPause();
        JoypleUnityPlugin.getInstance().onPause();
        Logger.d(TAG + ", %s", "onPause()");
	}

    @Override
	public void onResume(){
		super.onResume();
        JoypleUnityPlugin.getInstance().onResume(this);
        Logger.d(TAG + ", %s", "onResume()");
	}
	
	@Override
	public void onDestroy() {
		// The plugin is told before super.onDestroy, while the activity is still intact.
		JoypleUnityPlugin.getInstance().onDestroy();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// Only the Google payment code goes to billing here, and billing's boolean reply is not
		// read, so that result never reaches the general plugin.
		if(requestCode == BillingPlugin.getInstance().getGooglePaymentCode()){
            BillingPlugin.getInstance().onActivityResult(requestCode, resultCode, data);
            Logger.d(TAG + "Billing onActivityResult!!!");
		} else {
            JoypleUnityPlugin.getInstance().onActivityResult(requestCode, resultCode, data);
            Logger.d(TAG + ", %s", "onActivityResult()");
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // This class requests no permissions itself, so every reply, whatever its code, goes
        // straight to the plugin.
        JoypleUnityPlugin.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
