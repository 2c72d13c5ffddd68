/*
 * Hosts the Unity player and forwards lifecycle events, activity results and permission replies to
 * the plugin singleton. On its first start on Android M or later it requests READ_PHONE_STATE and
 * handles that reply itself: a refusal shows an alert that sends the user to the app's settings
 * page and closes the activity. Activity results for the billing request codes go to the billing
 * plugin first and reach the general plugin only when billing does not consume them. The screen is
 * kept on while the activity is resumed.
 */
package com.galvano.platform.unity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;

import com.galvano.android.utils.Logger;
import com.galvano.platform.account.internal.MessageUtils;
import com.unity3d.player.UnityPlayerActivity;

public class JoypleUnityActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code for the phone-state permission. onRequestPermissionsResult keeps replies with
     * this code and passes every other code on.
     */
    public static final int REQUEST_CODE_PERMISSION_READ_PHONE_STATE = 9200;

    private static final String TAG = "[JoypleUnityActivity]";

    /**
     * Per-instance flag, so the permission check runs on the first onStart of each activity
     * instance, not on every return from the background.
     */
    private boolean isInitialized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

        if (!isInitialized) {
            // Runtime permission requests exist only from M on; earlier versions grant at install,
            // so no check is made there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                checkPermission(Manifest.permission.READ_PHONE_STATE);
            }

            isInitialized = true;
        }
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
	public void onPause() {
        super.onPause();
        // Paired with onResume: the keep-screen-on flag is set only while the activity is in the
        // foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        JoypleUnityPlugin.getInstance().onPause();

        Logger.d(TAG + ", %s", "onPause()");
    }

    @Override
	public void onResume(){
		super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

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

		if(requestCode == BillingPlugin.getInstance().getGooglePaymentCode() || requestCode == BillingPlugin.getInstance().getMyCardPaymentCode()){
            boolean result = BillingPlugin.getInstance().onActivityResult(requestCode, resultCode, data);
            Logger.d(TAG + "Billing onActivityResult!!!");

            // A true result means billing consumed the reply; false lets the same result continue
            // on to the general plugin.
            if(result){
                return;
            }
		}

		JoypleUnityPlugin.getInstance().onActivityResult(requestCode, resultCode, data);

        Logger.d(TAG + ", %s", "onActivityResult()");
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION_READ_PHONE_STATE){
            // One permission is requested per call, so a single granted entry means success; an
            // empty array from a cancelled request counts as a refusal.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.d(TAG + "Permitted Get Account!!!");
            } else {
                Logger.d(TAG + "Permission request was denied.!!!");

                // Send the user to the app's settings screen, then close
                MessageUtils.alert(this, getResources().getIdentifier("alert_permission_phonestate_deny", "string", getPackageName()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);

                        // The activity closes as the settings page opens, so the game does not
                        // carry on without the permission.
                        finish();
                    }
                });
            }
        }else{
            JoypleUnityPlugin.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 앱 시작시 권한 체크후 권한요청
     * @param permission : 권한 종류
     */
    private void checkPermission(String permission) {
        // Asks only when the permission is not yet granted; the reply arrives in
        // onRequestPermissionsResult under REQUEST_CODE_PERMISSION_READ_PHONE_STATE.
        if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, new String[] { permission }, REQUEST_CODE_PERMISSION_READ_PHONE_STATE);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { permission }, REQUEST_CODE_PERMISSION_READ_PHONE_STATE);
            }
        }
    }
}
