package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.Galvano;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Response;

import java.util.Map;

import org.json.JSONObject;

/**
 * One way to log in to Joyple. authorize sends the account info for tokens; a third-party client
 * first signs in with its service in thirdPartyLogin (service type 1 logs in with it, 2 links it to
 * the open account).
 */
public abstract class AuthClient {

    /**
     * Hears how linking a service account ended.
     */
    public interface ThirdConnectServiceCallback {
        void success(JSONObject json);

        void failed(int errorCode, String errorType);
    }

    /** The context of the last authorization. */
    Context context;
    final Joyple joyple = Joyple.getInstance();
    /** Hears the session states of this client's logins. */
    JoypleSession.JoypleStatusCallback joypleStatusCallback;
    /** Hears how the last link ended. */
    ThirdConnectServiceCallback callback;

    abstract void authorize(Context context, Map<String, Object> accountInfo, TokenManager.TokenListener tokenListener);

    abstract AuthType getAuthType();

    /**
     * Reports the session's state to joypleStatusCallback.
     */
    abstract void notifySessionStatus();

    public abstract void thirdPartyLogin(Activity activity, int serviceType, JoypleSession.JoypleStatusCallback joypleStatusCallback);

    /** The service's token, for clients that have one. */
    public abstract String getToken();

    public abstract boolean isLogin();

    /**
     * Lets the client restore its service's login when Joyple starts.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState, JoypleSession.JoypleStatusCallback joypleStatusCallback) {
    }

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void doTokenRestore(JoypleToken tokens, TokenManager.TokenListener tokenListener) {
        JoypleSharedPreferenceManager.setTokens(Galvano.getStaticContext(), tokens.getAccessToken(), tokens.getRefreshToken());
        JoypleSession.restoreSessionByTokenInfo(tokens.getAccessToken(), tokens.getRefreshToken());
        tokenListener.onTokenRestored(tokens);
        notifySessionStatus();
    }

    synchronized void handleException(Response response) {
        JoypleSession.setState(JoypleSession.State.ACCESS_FAILED);
        joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED,
                new JoypleException(response.getAPIError()));
    }

    /**
     * Forgets the stored tokens and closes the session.
     */
    void doExpiresSession() {
        JoypleSharedPreferenceManager.setTokens(Galvano.getStaticContext(), null, null);
        JoypleSession.setState(JoypleSession.State.CLOSED);
    }

    void disconnect(JoypleSession.JoypleStatusCallback joypleStatusCallback) {
        doExpiresSession();
        joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.CLOSED, null);
    }
}
