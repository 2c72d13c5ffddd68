/*
 * Reissues tokens from the stored refresh token by posting to the reissue endpoint without user
 * data. On success it rebuilds the session from the new access and refresh tokens, reports
 * TOKEN_REISSUED and passes the tokens to the listener. On error it expires the session, unless no
 * reply arrived, and then runs the base exception handling. The third-party hooks are empty, and
 * unlike the other clients, authorize checks neither of its arguments.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvano.android.http.RequestRunner;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.util.Map;

class AuthClientRefreshToken extends AuthClient {

    public static AuthClientRefreshToken getInstance() {
        return AuthClientHolder.instance;
    }

    private static final class AuthClientHolder {
        public static final AuthClientRefreshToken instance = new AuthClientRefreshToken();
    }

    @Override
    void authorize(Context context, Map<String, Object> innerUserData, final TokenManager.TokenListener tokenListener) {

        this.context = context;
        // [START] make request
        Request request = JoypleAPI.getAuthorizationRequest(GalvanoAccounts.REISSUED_URI, null, new ObjectCallback<JoypleToken>() {

            @Override
            public void onComplete(JoypleToken tokens, Response response) {
                // The session is restored first, so the TOKEN_REISSUED callback sees the reissued
                // session from getActiveSession; the listener is called last.
                JoypleSession.restoreSessionByTokenInfo(tokens.getAccessToken(), tokens.getRefreshToken());
                joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.TOKEN_REISSUED, null);
                doTokenRestore(tokens, tokenListener);
            }

            @Override
            public void onError(Response response) {
                // A refresh token the server refused is forgotten, so the next login opens the
                // login page; without a reply it is kept.
                if (response.getAPIError().getErrorCode() != RequestRunner.NO_REPLY) {
                    doExpiresSession();
                }
                // Runs in both cases; when the server did reply, it runs after the session has
                // been expired.
                handleException(response);
            }
        });
        JoypleAPI.requestAPI(request);
    }

    @Override
    void disconnect(JoypleSession.JoypleStatusCallback joypleStatusCallback) {

        super.disconnect(joypleStatusCallback);
        // Reads the auth type only after the base disconnect has run.
        Logger.d("AuthClientdisconnect(), refreshType Local AuthType:%s", joyple.getAuthType().name());
    }

    @Override
    public void thirdPartyLogin(Activity activity, int requestCode,
                                JoypleSession.JoypleStatusCallback joypleStatusCallback) {
    }

    @Override
    AuthType getAuthType() {
        return AuthType.REFRESH_TOKEN;
    }

    @Override
    void notifySessionStatus() {
        // Unlike the other clients, this one does not call setAuthType, so whatever auth type was
        // already set stays active.
        joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.getState(), null);
    }


    @Override
    public boolean isLogin() {
        // Always false; a token reissue does not count as a login for this client.
        return false;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                           int[] grantResults) {

    }

    @Override
    public String getToken() {
        return null;
    }
}
