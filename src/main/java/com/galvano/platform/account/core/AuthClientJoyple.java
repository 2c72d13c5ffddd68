/*
 * Logs in with the platform's own account by posting user data to the authentication endpoint. On
 * success the tokens reach the caller's listener through doTokenRestore, and errors go to the
 * inherited handleException. Its third-party hooks are empty, getToken returns null and isLogin
 * returns false, so the server request is its only path.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.util.Map;

/**
 * A package-private singleton that the holder class creates on first getInstance.
 */
class AuthClientJoyple extends AuthClient {

    public static AuthClientJoyple getInstance() {
        return AuthClientHolder.instance;
    }

    private static final class AuthClientHolder {
        public static final AuthClientJoyple instance = new AuthClientJoyple();
    }

    @Override
    void authorize(Context context, Map<String, Object> innerUserData,
                   final TokenManager.TokenListener tokenListener) {
        // Both arguments are checked before context is assigned, so a rejected call changes no
        // state.
        if (innerUserData == null) {
            throw new JoypleRuntimeException("Unable authorize! User account info is NULL.");
        }

        if (tokenListener == null) {
            throw new JoypleRuntimeException("Unable authorize! TokenListener is NULL.");
        }

        this.context = context;

        // [START] make request
        Request request = JoypleAPI.getAuthorizationRequest(GalvanoAccounts.AUTHENTICATION_URI,
                innerUserData, new ObjectCallback<JoypleToken>() {

                    @Override
                    public void onComplete(JoypleToken tokens, Response response) {
                        // doTokenRestore passes the new tokens on to tokenListener.
                        doTokenRestore(tokens, tokenListener);
                    }

                    @Override
                    public void onError(Response response) {
                        // Unlike the Google client, an error does not expire the session here
                        // beyond what the base handleException does.
                        handleException(response);
                    }
                });

        JoypleAPI.requestAPI(request);
    }

    @Override
    AuthType getAuthType() {
        return AuthType.JOYPLE;
    }

    @Override
    void notifySessionStatus() {
    	// The auth type is set before the status callback, so the receiver sees JOYPLE as the
    	// active type.
    	joyple.setAuthType(getAuthType());
        joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.getState(), null);
    }

    @Override
    public void thirdPartyLogin(Activity activity, int requestCode,
                                JoypleSession.JoypleStatusCallback joypleStatusCallback) {

    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public boolean isLogin() {
        // Always false; this client tracks no login state of its own.
        return false;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                           int[] grantResults) {

    }
}
