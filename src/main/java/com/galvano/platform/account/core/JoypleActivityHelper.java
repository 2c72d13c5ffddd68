/*
 * Relays the host activity's lifecycle events to the login clients. onActivityResult first handles
 * the main UI closing and then forwards the result to each third-party client enabled in Joyple,
 * using joyple.joypleActivity. Permission results go to Google only. onPause clears the welcome UI
 * status and marks that a third-party pause happened. The request and result codes are public
 * constants that other code uses to start screens and to read their results.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.ui.Application;
import com.galvano.platform.account.internal.Logger;

/**
 * A singleton created on first getInstance by the holder class. The implicit public constructor
 * can still create more instances, but they hold no state of their own.
 */
public class JoypleActivityHelper {

    private static final String TAG = "JoypleActivityHelper";

    /**
     * Request codes
     */
    public static final int AUTHORIZATION_REQUEST_CODE = 15001;
    /**
     * Together with the code above, these take the consecutive values 15001 through 15009, one for
     * each screen or event.
     */
    public static final int UI_MAIN_REQUEST_CODE = 15002;
    public static final int UI_WEBVIEW_FILEUPLOAD_REQUEST_CODE = 15003;
    public static final int QUIT_COMPLETE_CODE = 15004;
    public static final int PROFILE_IMG_CHANGE_CODE = 15005;
    public static final int UI_LOGIN_REQUEST_CODE = 15006;
    public static final int UI_SIMPLE_LOGIN_REQUEST_CODE = 15007;
    public static final int JOYPLE_PROFILE_EMAIL_PASSWORD_CHANGED = 15008; //발신메일주소 또는 비밀번호 변경 시
    public static final int JOYPLE_DUPLICATION_ACCOUNT = 15009;

    /**
     * Result codes: 1 for success, 2 for a completed join and -1 for failure.
     */
    public static final int AUTHORIZATION_SUCCESS_CODE = 1;
    public static final int JOIN_COMPLETE_CODE = 2;

    public static final int AUTHORIZATION_FAILED_CODE = -1;

    /**
     * Singleton holder
     */
    private static final class JoypleActivityHelperHolder {
        public static JoypleActivityHelper instance = new JoypleActivityHelper();
    }

    public static JoypleActivityHelper getInstance() {
        return JoypleActivityHelperHolder.instance;
    }


    public void onResume(Activity activity) {
        Logger.d(TAG + ", %s", "onResume()");
    }
    
    public void onPause() {
        // Both flags are set on Joyple before the log line, on every pause.
        Joyple.getInstance().setWelcomeUIStatus(false);
        Joyple.getInstance().set3rdPartyPause(true);
        Logger.d(TAG + ", %s", "onPause()");
    }

    /**
     * Forwards an activity result to every enabled third-party login client.
     */
    public void onActivityResult(final int requestCode, final int responseCode,
                                 final Intent data) {
        // Runs the main-UI check first with a null receiver, so this overload resets mainFlag but
        // never delivers MAIN_CLOSED.
        onActivityResult(requestCode, responseCode, data, null);
        Joyple joyple = Joyple.getInstance();
        Logger.d(TAG + ", joyple.joypleActivity:::::" + joyple.joypleActivity);
        // Each client is checked on its own, so one result goes to every enabled client, and each
        // client decides whether the request code belongs to it.
        if (joyple.getUseFacebook()) {
            joyple.onActivityResult(joyple.joypleActivity, AuthType.FACEBOOK, requestCode, responseCode, data);
        }

        if (joyple.getUseGooglePlus() ) {
            joyple.onActivityResult(joyple.joypleActivity, AuthType.GOOGLE, requestCode, responseCode, data);
        }

        if (joyple.getUseNaver()) {
            joyple.onActivityResult(joyple.joypleActivity, AuthType.NAVER, requestCode, responseCode, data);
        }

        if (joyple.getUseTwitter()) {
            joyple.onActivityResult(joyple.joypleActivity, AuthType.TWITTER, requestCode, responseCode, data);
        }
    }

    /**
     * Notifies the receiver when the main UI was closed.
     */
    public void onActivityResult(final int requestCode, final int responseCode,
                                 final Intent data, final JoypleEventReceiver receiver) {
        if(requestCode == UI_MAIN_REQUEST_CODE) {
            // mainFlag is reset even when no receiver is given.
            Application.mainFlag = false;
            if (null != receiver) {
                receiver.onSuccessEvent(JoypleEvent.MAIN_CLOSED, null);
            }
        }

        Logger.d(TAG + ", onActivityResult() requestCode = %d resultCode = %d", requestCode, responseCode);
    }

    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        Joyple joyple = Joyple.getInstance();
        // Only the Google client receives permission results; the other clients never get them.
        if (joyple.getUseGooglePlus()) {
            joyple.onRequestPermissionsResult(joyple.joypleActivity, AuthType.GOOGLE, requestCode, permissions, grantResults);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.d(TAG + ", %s", "onWindowFocusChanged()");
    }

}
