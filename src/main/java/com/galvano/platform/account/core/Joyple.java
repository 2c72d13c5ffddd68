package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;

import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Joyple's entry point: the logins and the session they open, the requests that end a session,
 * and the Joyple screens.
 */
public class Joyple {

    private static final String WITHDRAW_URI = "/joyple/auth/withdraw";
    private static final String MERGE_URI = "/joyple/account/merge";

    private static final class JoypleHolder {
        public static final Joyple instance = new Joyple();
    }

    public static Joyple getInstance() {
        return JoypleHolder.instance;
    }

    /** The game's activity, given to initialize. */
    public Activity joypleActivity;
    /** The client of the last login; logout ends through it. */
    private AuthClient loginClient;
    /** The callback of the last login; logout, withdraw and the login page report to it. */
    JoypleSession.JoypleStatusCallback statusCallback = new JoypleSession.JoypleStatusCallback() {
        @Override
        public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
            Logger.d("[Joyple] session %s", state);
        }
    };
    /** A finished login closes the login page. */
    private final TokenManager.TokenListener tokenListener = new TokenManager.TokenListener() {
        @Override
        public void onTokenRestored(JoypleToken tokens) {
            hideJoypleStart();
        }
    };
    /** The open login page. */
    Activity loginPage;
    GalvanoViewEventListener clickWrapListener;
    private GameLanguageType gameLanguage;
    private boolean useFacebook;
    private boolean useGooglePlus;
    private boolean welcomeUIStatus;
    private boolean thirdPartyPause;

    /**
     * Logout goes through the client of the stored auth type until a login picks another.
     */
    public void initialize(Activity activity) {
        joypleActivity = activity;
        loginClient = client(getAuthType());
        AuthClientFacebook.getInstance().onCreate(activity, null, statusCallback);
        AuthClientGoogle.getInstance().onCreate(activity, null, statusCallback);
    }

    /**
     * A stored refresh token reissues the tokens; without one the login page opens.
     */
    public void login(Activity activity, JoypleSession.JoypleStatusCallback callback) {
        if (hasPreferencesToken()) {
            begin(AuthClientRefreshToken.getInstance(), callback).authorize(activity, null, tokenListener);
        } else {
            loginByUI(activity, callback);
        }
    }

    public void loginByUI(Activity activity, JoypleSession.JoypleStatusCallback callback) {
        begin(AuthClientJoyple.getInstance(), callback);
        JoypleWebActivity.open(activity, "login", null, JoypleActivityHelper.UI_LOGIN_REQUEST_CODE);
    }

    /**
     * Facebook and Google sign in with their service first; any other type opens the login page.
     */
    public void loginWithType(Activity activity, AuthType authType, JoypleSession.JoypleStatusCallback callback) {
        if (authType == AuthType.FACEBOOK || authType == AuthType.GOOGLE) {
            begin(client(authType), callback);
            startService(activity, authType, 1, callback);
        } else {
            loginByUI(activity, callback);
        }
    }

    /**
     * Signs in with the service and links its account to the open one.
     */
    public void linkServiceWithAuthType(AuthType authType, AuthClient.ThirdConnectServiceCallback callback) {
        client(authType).callback = callback;
        startService(joypleActivity, authType, 2, statusCallback);
    }

    private void startService(Activity activity, AuthType authType, int serviceType, JoypleSession.JoypleStatusCallback callback) {
        useFacebook |= authType == AuthType.FACEBOOK;
        useGooglePlus |= authType == AuthType.GOOGLE;
        client(authType).thirdPartyLogin(activity, serviceType, callback);
    }

    /**
     * Sends the account info (userData, plus the service's token for a third-party type) through
     * the type's client.
     */
    public void authorize(AuthType authType, String token, Map<String, Object> userData, JoypleSession.JoypleStatusCallback callback) {
        Map<String, Object> accountInfo = userData != null ? userData : new HashMap<String, Object>();
        accountInfo.put("login_type", authType.getLoginType());
        accountInfo.put("service_token", token);
        begin(client(authType), callback).authorize(joypleActivity, accountInfo, tokenListener);
    }

    private AuthClient begin(AuthClient client, JoypleSession.JoypleStatusCallback callback) {
        client.joypleStatusCallback = callback;
        statusCallback = callback;
        loginClient = client;
        JoypleSession.setState(JoypleSession.State.ACCESS);
        return client;
    }

    /**
     * The user closed the login page.
     */
    void cancelLogin() {
        JoypleSession.setState(JoypleSession.State.ACCESS_FAILED);
        statusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED,
                JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.USER_LOGIN_CANCELED));
    }

    public void logout() {
        loginClient.disconnect(statusCallback);
    }

    /**
     * The server removes the user first; a refusal is reported with the session's state.
     */
    public void withdraw() {
        new JoypleAppRequest(WITHDRAW_URI).post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject json, Response response) {
                logout();
            }

            @Override
            public void onError(Response response) {
                statusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.getState(),
                        new JoypleException(response.getAPIError()));
            }
        });
    }

    /**
     * Merges the account of that user key into the open one.
     */
    public void requestMergeAccount(String userkey, final GalvanoEventReceiver receiver) {
        new JoypleAppRequest(MERGE_URI).addParameter("userkey", userkey).post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject json, Response response) {
                receiver.onSuccessEvent(GalvanoEvent.MERGE_ACCOUNT, json);
            }

            @Override
            public void onError(Response response) {
                receiver.onFailedEvent(GalvanoEvent.MERGE_ACCOUNT_FAILED, response.getAPIError().getErrorCode(),
                        response.getAPIError().getErrorType());
            }
        });
    }

    public void showClickWrap(Activity activity, GalvanoViewEventListener listener) {
        clickWrapListener = listener;
        JoypleWebActivity.open(activity, "clickwrap", null, -1);
    }

    public void showEULA(Activity activity) {
        JoypleWebActivity.open(activity, "eula", null, -1);
    }

    public void showProfile(Activity activity, JoypleProfileViewType viewType) {
        JoypleWebActivity.open(activity, "profile", viewType, JoypleActivityHelper.UI_MAIN_REQUEST_CODE);
    }

    public void hideJoypleStart() {
        if (loginPage != null) {
            loginPage.finish();
        }
    }

    /**
     * Third-party logins show no progress indicator here, so there is none to hide.
     */
    public void hideProgress() {
    }

    public void setGameLanguage(GameLanguageType gameLanguage) {
        this.gameLanguage = gameLanguage;
    }

    /**
     * Null until the game sets one.
     */
    public GameLanguageType getGameLanguage() {
        return gameLanguage;
    }

    public void setAllowedEULA(boolean allowed) {
        JoypleSharedPreferenceManager.setAllowedEULA(Galvano.getStaticContext(), allowed);
    }

    public boolean isAllowedEULA() {
        return JoypleSharedPreferenceManager.isAllowedEULA(Galvano.getStaticContext());
    }

    public boolean isAlreadyLogin() {
        return JoypleSession.getState() == JoypleSession.State.OPEN;
    }

    public boolean hasPreferencesToken() {
        return !ObjectUtils.isEmpty(JoypleSharedPreferenceManager.getRefreshToken(Galvano.getStaticContext()));
    }

    /**
     * The open session's tokens.
     */
    public String getAccessToken() {
        return JoypleSession.getActiveSession().getAccessToken();
    }

    public String getRefreshToken() {
        return JoypleSession.getActiveSession().getRefreshToken();
    }

    public void setAuthType(AuthType authType) {
        JoypleSharedPreferenceManager.setAuthType(Galvano.getStaticContext(), authType.getLoginType());
    }

    /**
     * The type of the last login, kept across runs; null before the first.
     */
    public AuthType getAuthType() {
        return AuthType.valueOf(JoypleSharedPreferenceManager.getAuthType(Galvano.getStaticContext()));
    }

    public void setWelcomeUIStatus(boolean welcomeUIStatus) {
        this.welcomeUIStatus = welcomeUIStatus;
    }

    public boolean getWelcomeUIStatus() {
        return welcomeUIStatus;
    }

    public void set3rdPartyPause(boolean thirdPartyPause) {
        this.thirdPartyPause = thirdPartyPause;
    }

    public boolean is3rdPartyPause() {
        return thirdPartyPause;
    }

    /**
     * Whether a Facebook login or link was started in this run.
     */
    public boolean getUseFacebook() {
        return useFacebook;
    }

    /**
     * Also true once JoypleGPGHelper has a client built, so Play Games results reach it.
     */
    public boolean getUseGooglePlus() {
        return useGooglePlus || JoypleGPGHelper.getInstance().mGoogleApiClient != null;
    }

    /**
     * There is no Naver client.
     */
    public boolean getUseNaver() {
        return false;
    }

    /**
     * There is no Twitter client.
     */
    public boolean getUseTwitter() {
        return false;
    }

    public void onActivityResult(Activity activity, AuthType authType, int requestCode, int resultCode, Intent data) {
        client(authType).onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, AuthType authType, int requestCode, String[] permissions, int[] grantResults) {
        client(authType).onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    /**
     * Joyple's own client for JOYPLE and for a type without a client of its own.
     */
    private static AuthClient client(AuthType authType) {
        if (authType == AuthType.FACEBOOK) {
            return AuthClientFacebook.getInstance();
        } else if (authType == AuthType.GOOGLE) {
            return AuthClientGoogle.getInstance();
        } else if (authType == AuthType.REFRESH_TOKEN) {
            return AuthClientRefreshToken.getInstance();
        }
        return AuthClientJoyple.getInstance();
    }
}
