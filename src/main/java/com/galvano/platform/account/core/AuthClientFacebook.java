/*
 * Links the platform's account layer to the Facebook Android SDK session. It opens or restores a
 * Facebook session with three read permissions, and once the SDK reports an opened session it
 * hands the access token either to the platform login or to a two-step server check that links the
 * Facebook account. One shared instance keeps the service type, activity and status callback set
 * by thirdPartyLogin, and the session callback reads them later, so thirdPartyLogin must run
 * before that callback fires. Server authorization restores tokens on success; on failure it
 * closes the Facebook session and clears its cached token.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.galvano.platform.JR;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only reachable through getInstance, so every caller shares the same service type, activity and
 * callback fields.
 */
public class AuthClientFacebook extends AuthClient {

    private static final String PERMISSIONS_EMAIL = "email";
    private static final String PERMISSIONS_USER_FRIENDS = "user_friends";
    private static final String PERMISSIONS_PUBLIC_PROFILE = "public_profile";
    /**
     * Tries single sign-on through the installed Facebook app first and falls back to a web login
     * dialog.
     */
    protected static final SessionLoginBehavior LOGIN_BEHAVIOR = SessionLoginBehavior.SSO_WITH_FALLBACK;
    /**
     * Filled once by the static block below and passed to every open request, so any change here
     * changes what all logins ask for.
     */
    protected static List<String> PERMISSIONS = new ArrayList<String>();
    /**
     * Sent as the "on" parameter by connectFacebookAccounts to switch the Facebook link on.
     */
    private final static int ACCOUNT_ON = 1;
    /**
     * Written by facebookLogin and read when the session opens. 1 starts a platform login and 2
     * verifies and links the account; any other value only logs.
     */
    private int mServiceType;
    /**
     * Used only to show the error toast in facebookCallback, so that path depends on
     * thirdPartyLogin having run first.
     */
    private Activity mActivity;
    /**
     * Last access token taken from an opened session. It is overwritten on each OPENED state and
     * on each token update that carries all three permissions.
     */
    public static String facebookToken;

    static {
        // Order is public_profile, email, user_friends; facebookCallback checks for all three by
        // name.
        PERMISSIONS.add(PERMISSIONS_PUBLIC_PROFILE);
        PERMISSIONS.add(PERMISSIONS_EMAIL);
        PERMISSIONS.add(PERMISSIONS_USER_FRIENDS);
    }

    /**
     * The JVM's class-initialization rules create the instance once, on the first getInstance
     * call.
     */
    private static final class AuthClientHolder {
        public static final AuthClientFacebook instance = new AuthClientFacebook();
    }

    public static AuthClientFacebook getInstance() {
        return AuthClientHolder.instance;
    }

    /**
     * Checks both arguments, keeps the context, then builds a request against the authentication
     * URI. Success restores the returned tokens through the listener, and an error goes to
     * handleException, which also closes the Facebook session.
     */
    @Override
    public void authorize(Context context, Map<String, Object> accountInfo, final TokenManager.TokenListener tokenListener) {
        if (accountInfo == null) {
            throw new JoypleRuntimeException("Unable authorize: user account info is NULL.");
        }

        if (tokenListener == null) {
            throw new JoypleRuntimeException("Unable authorize: tokenListener is NULL.");
        }

        this.context = context;
        Request request = JoypleAPI.getAuthorizationRequest(GalvanoAccounts.AUTHENTICATION_URI, accountInfo, new ObjectCallback<JoypleToken>() {

            @Override
            public void onComplete(JoypleToken tokens, Response response) {
                doTokenRestore(tokens, tokenListener);
            }

            @Override
            public void onError(Response response) {
                handleException(response);
            }

        });

        // Nothing is sent until this call; the request built above only describes it.
        JoypleAPI.requestAPI(request);
    }

    @Override
    AuthType getAuthType() {
        return AuthType.FACEBOOK;
    }

    /**
     * Sets the auth type before the callback fires, so listeners read FACEBOOK when they query the
     * platform state.
     */
    @Override
    final void notifySessionStatus() {
        joyple.setAuthType(getAuthType());
        joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.getState(), null);
    }

    /**
     * Base handling runs first. doExpiresSession then calls expires, so a failed server call
     * leaves the Facebook session closed with its token cleared.
     */
    @Override
    final synchronized void handleException(Response response) {
        super.handleException(response);
        doExpiresSession();
        Logger.i("AuthClient, facebook session expires() called");
    }

    @Override
    final void doExpiresSession() {
        super.doExpiresSession();
        expires();
    }

    // FACEBOOK구현부
    @Override
    public void thirdPartyLogin(Activity activity, int serviceType, JoypleSession.JoypleStatusCallback joypleStatusCallback) {
        this.joypleStatusCallback = joypleStatusCallback;
        mActivity = activity;
        facebookLogin(activity, serviceType);
    }

    /**
     * Picks one of four ways to open a session from the current state, and each of them reports
     * back through facebookCallback.
     */
    public void facebookLogin(Activity activity, int serviceType) {
        mServiceType = serviceType;

        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        Session session = Session.getActiveSession();
        Logger.d("AuthClient Facebook facebookLogin session " + session);
        // A session that is neither opened nor closed, for example one just created or one holding
        // a cached token, is opened in place.
        if (session != null
                && !session.isOpened() && !session.isClosed()) {
            Logger.d("AuthClient Facebook not null session && session not opened && session not closed::::::");
            session.openForRead(new Session.OpenRequest(activity).setLoginBehavior(LOGIN_BEHAVIOR).setPermissions(PERMISSIONS)
                    .setCallback(facebookCallback));
        } else if (session != null && session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)) {
            Logger.d("AuthClient Facebook not null session &&  session state CLOSED_LOGIN_FAILED");
            Session newSession = new Session(activity);
            newSession.openForRead(new Session.OpenRequest(activity).setLoginBehavior(LOGIN_BEHAVIOR).setPermissions(PERMISSIONS)
                    .setCallback(facebookCallback));
            Session.setActiveSession(newSession);
        } else if (session != null && !session.getState().name().equals(SessionState.CLOSED.toString())) {
            Logger.d("AuthClient Facebook not null session openActiveSession");
            Session.openActiveSession(activity, true, facebookCallback);
        } else {
            Logger.d("AuthClient Facebook null session openForRead");
            Session newSession = new Session(activity);
            newSession.openForRead(new Session.OpenRequest(activity).setLoginBehavior(LOGIN_BEHAVIOR).setPermissions(PERMISSIONS)
                    .setCallback(facebookCallback));
            Session.setActiveSession(newSession);
        }
    }

    @Override
    public boolean isLogin() {
        return isFacebookLogin();
    }

    public boolean isFacebookLogin() {
        Session session = Session.getActiveSession();
        // A missing session counts as logged out.
        return session != null ? session.isOpened() : false;
    }

    /**
     * Does nothing if there is no session or it is already closed.
     */
    public void expires() {
        Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
            // The callback is detached before closing, so the close does not reach this class's
            // status handling.
            session.removeCallback(facebookCallback);
            // Clears the cached token as well, so a later onCreate does not find a loaded token
            // and reopen it silently.
            session.closeAndClearTokenInformation();
            // The closed session stays active; the next facebookLogin then takes the CLOSED branch
            // and starts a new session.
            Session.setActiveSession(session);
            Logger.i("AuthClient, expires() facebook session state:%s", session.getState().name());
        }
    }

    @Override
    public String getToken() {
        return Session.getActiveSession().getAccessToken();
    }

    /**
     * Acts only when no session is active yet. It restores one from the saved bundle if possible,
     * otherwise creates a new one, and opens it right away if a cached token was loaded.
     */
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState, JoypleSession.JoypleStatusCallback joypleStatusCallback) {
        // 페이스북 callback 받아오기
        this.joypleStatusCallback = joypleStatusCallback;
        // 페이스북 로그 기록 설정
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

        Session session = Session.getActiveSession();
        if (session == null) {
            Logger.d("AuthClient Facebook session null");
            if (savedInstanceState != null) {
                Logger.d("AuthClient Facebook session null savedInstanceState != null");
                session = Session.restoreSession(activity, null, facebookCallback, savedInstanceState);

            }
            if (session == null) {
                session = new Session(activity);
            }
            Session.setActiveSession(session);

            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                Logger.d("AuthClient Facebook session null SessionState.CREATED_TOKEN_LOADED");
                session.openForRead(new Session.OpenRequest(activity).setLoginBehavior(LOGIN_BEHAVIOR).setPermissions(PERMISSIONS)
                        .setCallback(facebookCallback));
            }
        }
    }

    /**
     * Login results from the Facebook app or dialog arrive here; passing them to the session is
     * what completes the open and triggers facebookCallback.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.d("AuthClient, request Code = %d, onActivityResult() activity :%s", requestCode, activity);

        Session session = Session.getActiveSession();
        if (session != null && activity != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Facebook 로그인은 처리하지 않습니다.
    }

    /**
     * Paired with onStop so the callback is attached only while the activity is started.
     */
    public void onStart() {
        Session.getActiveSession().addCallback(facebookCallback);
    }

    public void onStop() {
        Session.getActiveSession().removeCallback(facebookCallback);
    }

    /**
     * Writes session state into the bundle that onCreate later hands to restoreSession.
     */
    public void onSaveInstanceState(Bundle outState) {
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }

    /**
     * Routes SDK state changes to the platform. OPENED starts the step chosen by mServiceType, a
     * token update is accepted only with all three permissions, and errors become ACCESS_FAILED
     * callbacks.
     */
    private final Session.StatusCallback facebookCallback = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState sessionState, Exception exception) {

            if (exception == null) {

                Logger.d("AuthClient sessionState:::::::::" + sessionState);
                /* facebook session 상태 확인 */
                if (sessionState == SessionState.OPENING) {
                    Logger.d("AuthClientFacebook session OPENING... facebook applicationId:%s",
                            session.getApplicationId());
                }

                else if (sessionState == SessionState.OPENED) {
                    // Stored before dispatch so the login or the verify request uses the token
                    // just issued.
                    facebookToken = session.getAccessToken();

                    // 1: login, 2: account connection
                    if (mServiceType == 1) {
                        Joyple.getInstance().authorize(AuthType.FACEBOOK, facebookToken, null, joypleStatusCallback);
                    } else if (mServiceType == 2) {
                        verifyFacebookAccounts(facebookToken);
                    }

                    Logger.d("AuthClientFacebook session has been OPENED!");
                }

                else if (sessionState == SessionState.OPENED_TOKEN_UPDATED) {

                    // Counts only the three requested permission names; any other granted
                    // permission is ignored.
                    int cnt = 0;
                    List<String> permissionList = session.getPermissions();
                    for (String strType : permissionList) {
                        if (strType.equals(PERMISSIONS_EMAIL) || strType.equals(PERMISSIONS_USER_FRIENDS)
                                || strType.equals(PERMISSIONS_PUBLIC_PROFILE)) {
                            cnt++;
                        }

                    }

                    Session.setActiveSession(session);
                    Logger.d("AuthClient OPENED_TOKEN_UPDATED permission name size cnt:::" + cnt);

                    // For example, if the user grants public_profile and email but declines
                    // user_friends, cnt is 2 and the update is dropped without login or linking.
                    if (cnt != 3) {
                        Session.setActiveSession(session);
                        return;
                    } else {
                        facebookToken = session.getAccessToken();

                        if (mServiceType == 1) {
                            Logger.d("AuthClientCall AUTH_LOGIN_TYPE");
                            Joyple.getInstance().authorize(AuthType.FACEBOOK, facebookToken, null, joypleStatusCallback);
                        } else if (mServiceType == 2) {
                            verifyFacebookAccounts(facebookToken);
                        }
                    }
                }

                // Any other state, such as CLOSED, reaches only this log line.
                Logger.d("AuthClientFacebook status callback, current facebook session state:%s", sessionState.toString());

            } else {
                Logger.e(exception, "AuthClientFacebook error!!!!!!!!!!!!!!!!!!!:%s", exception.toString());
                // 에러 처리
                if(exception.toString().equals("com.facebook.FacebookOperationCanceledException: User canceled log in.") || exception.toString().equals("com.facebook.FacebookOperationCanceledException") || exception.toString().equals("com.facebook.FacebookOperationCanceledException: Operation canceled")) {
                    // The three cancel texts report USER_LOGIN_CANCELED with no toast.
                    joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.USER_LOGIN_CANCELED));
                } else {
                    // Any other error shows the network-status message as a long toast and then
                    // reports FACEBOOK_ERROR.
                    String errorMsg = mActivity.getResources().getString(JR.string("joyple_alert_network_status"));
                    Toast.makeText(mActivity, errorMsg, Toast.LENGTH_LONG).show();
                    joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.FACEBOOK_ERROR));
                    Logger.e(exception, "AuthClientFacebook error:%s", exception.getMessage());
                }
            }
        }
    };

    // 페이스북 계정 연결시 검증 로직
    private void verifyFacebookAccounts(String facebookToken) {
        // The server checks the token first; only a successful check goes on to
        // connectFacebookAccounts.
        JoypleAppRequest appRequest = new JoypleAppRequest(GalvanoAccounts.FACEBOOK_SERVICE_VERIFY_URI);
        appRequest.addParameter("fb_access_token", facebookToken);
        appRequest.post(new JoypleAppResponse() {

            @Override
            public void onComplete(JSONObject json, Response response) throws JSONException {
                Logger.i("AuthClient, facebook verifyFacebookAccounts onComplete called");

                connectFacebookAccounts(ACCOUNT_ON);
            }

            @Override
            public void onError(Response response) {
                // Failure is reported only if the inherited callback is set, but the error code is
                // logged in either case.
                if (callback != null)
                    callback.failed(response.getAPIError().getErrorCode(), response.getAPIError().getErrorType());
                Logger.i("AuthClientFBServiceCallback, errorCode:%s", "" + response.getAPIError().getErrorCode());
            }

        });
    }

    // 페이스북 연결 신호 서버통신
    private void connectFacebookAccounts(int on) {
        // Second linking step: it posts the on flag with the Facebook login type and hands the
        // server's JSON to the callback on success.
        JoypleAppRequest appRequest = new JoypleAppRequest(JoypleApp.SNS_SERVICE_ON_OFF_URI);
        appRequest.addParameter("on", on);
        appRequest.addParameter("login_type", AuthType.FACEBOOK.getLoginType());
        appRequest.post(new JoypleAppResponse() {

            @Override
            public void onComplete(JSONObject json, Response response) throws JSONException {
                if (callback != null)
                    callback.success(json);
            }

            @Override
            public void onError(Response response) {
                if (callback != null)
                    callback.failed(response.getAPIError().getErrorCode(), response.getAPIError().getErrorType());
            }

        });
    }


}
