/*
 * Bridges Unity script calls to the account SDK. Public static methods are the entry points: each
 * converts integer codes to SDK enums where needed and hands off to the single instance. Instance
 * methods store the name of the Unity object that should hear the outcome in the inherited
 * callbackObjectName field, then start the SDK request. Replies come back through the session
 * callback, the link callback or per-call receivers, which build a JSON string and deliver it with
 * UnitySendMessage to asyncCallSucceeded or asyncCallFailed on that object. The callbacks read the
 * target through getCallbackObjectName when they fire; they do not capture it at request time.
 */
package com.galvano.platform.unity;

import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.Application;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.GameLanguageType;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleProfileViewType;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationPlugin extends UnityCommon {

    private static final String TAG = "[AuthorizePlugin]";

    /**
     * Shared by plain, typed and UI login, so every login path reports to Unity in one JSON shape:
     * {"result":{"state":NAME}}.
     */
    private final JoypleSession.JoypleStatusCallback joypleStatusCallback = new JoypleSession.JoypleStatusCallback() {
        @Override
        public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
            try {
                Logger.d("[AuthorizePlugin], Sesstion callck To Unity = %s", state.name());
                // ACCESS and TOKEN_REISSUED are dropped entirely, even when an exception
                // accompanies them, so Unity hears nothing for those states.
                if (state != JoypleSession.State.ACCESS && state != JoypleSession.State.TOKEN_REISSUED) {
                    JSONObject response = new JSONObject();
                    JSONObject session_response = new JSONObject();
                    JSONObject error_response = new JSONObject();
                    session_response.put("state", state.name());

                    String callMethodName;
                    // With an exception, an "error" object holding the SDK's code and type is
                    // added and the target method switches to asyncCallFailed. Without one, the
                    // same state goes to asyncCallSucceeded.
                    if(exception != null){
                        error_response.put("error_code", exception.getAPIError().getErrorCode());
                        error_response.put("error_message", exception.getAPIError().getErrorType());
                        session_response.put("error", error_response);
                        callMethodName = "asyncCallFailed";
                    }else{
                        callMethodName = "asyncCallSucceeded";
                    }

                    response.put("result", session_response);
                    UnityPlayer.UnitySendMessage(getCallbackObjectName(), callMethodName, response.toString());
                }
            } catch (JSONException e) {
                Logger.d("[AuthorizePlugin], %s", "callback(), JSON Exception.");
            }
        }
    };

    /**
     * Used only for account linking. On success the SDK's JSON is ignored and Unity gets a fixed
     * state of OPEN. A failure reports ACCESS_FAILED with the SDK's code and type, in the same
     * result/error layout as the session callback, so Unity can parse both alike.
     */
    private final AuthClient.ThirdConnectServiceCallback thirdConnectServiceCallback = new AuthClient.ThirdConnectServiceCallback() {
        @Override
        public void success(JSONObject json) {
            try {
                JSONObject response = new JSONObject();
                JSONObject session_response = new JSONObject();
                session_response.put("state", "OPEN");
                response.put("result", session_response);
                UnityPlayer.UnitySendMessage(getCallbackObjectName(), "asyncCallSucceeded", response.toString());
            } catch (JSONException e) {
                Logger.d("[AuthorizePlugin], %s", "callback(), JSON Exception.");
            }
        }

        @Override
        public void failed(int errorCode, String errorType) {
            try {
                JSONObject response = new JSONObject();
                JSONObject session_response = new JSONObject();
                JSONObject error_response = new JSONObject();
                error_response.put("error_code", errorCode);
                error_response.put("error_message", errorType);
                session_response.put("error", error_response);
                session_response.put("state", "ACCESS_FAILED");

                response.put("result", session_response);

                UnityPlayer.UnitySendMessage(getCallbackObjectName(), "asyncCallFailed", response.toString());
            } catch (JSONException e) {
                Logger.d("[AuthorizePlugin], %s", "callback(), JSON Exception.");
            }
        }
    };

    /**
     * Holder class: the JVM initializes it on the first getInstance call, which creates the one
     * instance lazily and without explicit locking.
     */
    private static final class AuthorizationPluginHolder {
        public static final AuthorizationPlugin instance = new AuthorizationPlugin();
    }

    public static AuthorizationPlugin getInstance() {
        return AuthorizationPluginHolder.instance;
    }

    public static boolean hasToken() {
        return Joyple.getInstance().hasPreferencesToken();
    }

    public static void setAllowedEULA(boolean isAllowed) {
        Joyple.getInstance().setAllowedEULA(isAllowed);
    }

    /**
     * Checks the active session for null first, so with no session this reports false instead of
     * throwing.
     */
    public static boolean isOpened() {
        return JoypleSession.getActiveSession() != null ? JoypleSession.getActiveSession().isOpened() : false;
    }

    public static boolean isAllowedEULA() {
        return Joyple.getInstance().isAllowedEULA();
    }

    public static boolean isAlreadyLogin() {
        return Joyple.getInstance().isAlreadyLogin();
    }

    public static String getAccessToken() {
        // Returns an empty string, not a stored token, while no session is open; getRefreshToken
        // below follows the same rule.
        return isOpened() ? Joyple.getInstance().getAccessToken() : "";
    }

    public static String getRefreshToken() {
        return isOpened() ? Joyple.getInstance().getRefreshToken() : "";
    }

    public static void Login(String gameObjectName) {
        getInstance().loginWithCallback(gameObjectName);
    }

    public static void LoginWithType(int authType, String gameObjectName) {
        // The integer comes from Unity and is mapped by the SDK enum's own valueOf, so Unity must
        // use the same numbering as the SDK.
        AuthType type = AuthType.valueOf(authType);
        getInstance().loginWithCallback(type, gameObjectName);
    }

    public static void LoginByUI(String gameObjectName) {
        getInstance().loginByUI(gameObjectName);
    }

    public static void LinkServiceWithAuthType(int authType, String gameObjectName) {
        AuthType type = AuthType.valueOf(authType);

        getInstance().linkServiceWithCallback(type, gameObjectName);
    }

    public static void Logout(String gameObjectName) {
        getInstance().logoutWithCallback(gameObjectName);
    }

    public static void Withdraw(String gameObjectName) {
        getInstance().withdrawWithCallback(gameObjectName);
    }

    public static void RequestProfile(String gameObjectName) {
        getInstance().requestProfileWithCallback(gameObjectName);
    }

    public static void ShowJoypleMain() {
        getInstance().showMain();
    }

    public static void ShowClickWrap(String gameObjectName) {
        getInstance().showClickWrap(gameObjectName);
    }

    public static void HideJoypleStart() {
        Joyple.getInstance().hideJoypleStart();
    }

    public static void ShowEULA() {
        getInstance().showEULA();
    }

    /**
     * Same integer-to-enum mapping as the login types, here for profile view types;
     * setGameLanguage below does the same for languages.
     */
    public static void ShowViewByType(int viewType) {
        JoypleProfileViewType type = JoypleProfileViewType.valueOf(viewType);
        getInstance().showProfile(type);
    }

    public static void setGameLanguage(int languageType) {
        GameLanguageType type = GameLanguageType.valueOf(languageType);
        Joyple.getInstance().setGameLanguage(type);
    }

    public static void RequestMergeAccount(String userkey, String gameObjectName) {
        getInstance().requestMergeAccountWithCallback(userkey, gameObjectName);
    }


    /**
     * Stores the reply target before the login starts, so the name is in place by the time the
     * session callback fires.
     */
    private void loginWithCallback(String callbackObjectName) {
        this.callbackObjectName = callbackObjectName;

        Joyple.getInstance().login(UnityPlayer.currentActivity, joypleStatusCallback);
    }

    private void loginWithCallback(AuthType authType, String callbackObjectName) {
        this.callbackObjectName = callbackObjectName;

        Joyple.getInstance().loginWithType(UnityPlayer.currentActivity, authType, joypleStatusCallback);
    }

    private void linkServiceWithCallback(AuthType authType, String callbackObjectName) {
        this.callbackObjectName = callbackObjectName;

        // Uses the link callback instead of the session callback and passes no activity to the
        // SDK.
        Joyple.getInstance().linkServiceWithAuthType(authType, thirdConnectServiceCallback);
    }

    private void loginByUI(String callbackObjectName) {
        this.callbackObjectName = callbackObjectName;

        Joyple.getInstance().loginByUI(UnityPlayer.currentActivity, joypleStatusCallback);
    }

    /**
     * Records the target name, but passes no callback to the SDK call itself; withdraw below works
     * the same way.
     */
    private void logoutWithCallback(String callbackObjectName) {
        this.callbackObjectName = callbackObjectName;

        Joyple.getInstance().logout();
    }

    private void withdrawWithCallback(String callbackObjectName) {
        this.callbackObjectName = callbackObjectName;

        Joyple.getInstance().withdraw();
    }

    private void requestProfileWithCallback(String callbackObjectName) {
        this.callbackObjectName = callbackObjectName;

        // Replies go through the shared eventReceiver inherited from UnityCommon.
        Profile.requestProfile(eventReceiver);
    }

    private void requestMergeAccountWithCallback(String userkey, String callbackObjectName) {
        this.callbackObjectName = callbackObjectName;

        // A receiver is created for each call, and its replies use a different shape:
        // {"result":{"status":1 or 0,"eventKey":"OnDuplicateAccountFinished",...}}, with the SDK's
        // JSON under "data" on success and an "error" object on failure.
        Joyple.getInstance().requestMergeAccount(userkey, new GalvanoEventReceiver(){

            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject json) {
                Logger.d(TAG + "requestMergeAccount onSuccessEvent event = %s, json = %s", event, json);

                JSONObject response = new JSONObject();
                JSONObject result_response = new JSONObject();

                try {
                    response.put("status", 1);
                    response.put("eventKey", "OnDuplicateAccountFinished");
                    response.put("data", json);

                    result_response.put("result", response);
                } catch (JSONException e) {
                    Logger.d(TAG + "JSONException = %s", e.getMessage());
                }

                // This send sits outside the try, so Unity still gets a message after a
                // JSONException, possibly an empty or partial object; the failure branch below
                // behaves the same.
                UnityPlayer.UnitySendMessage(getCallbackObjectName(), "asyncCallSucceeded", result_response.toString());

            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                Logger.d(TAG + "requestMergeAccount onFailedEvent event = %s, errorCode = %d, errorMessage = %s", event, errorCode, errorMessage);

                JSONObject error_response = new JSONObject();
                JSONObject response = new JSONObject();
                JSONObject result_response = new JSONObject();

                try {
                    response.put("status", 0);
                    response.put("eventKey", "OnDuplicateAccountFinished");

                    error_response.put("error_code", errorCode);
                    error_response.put("error_message", errorMessage);
                    response.put("error", error_response);

                    result_response.put("result", response);
                } catch (JSONException e) {
                    Logger.d(TAG + "JSONException = %s", e.getMessage());
                }

                UnityPlayer.UnitySendMessage(getCallbackObjectName(), "asyncCallFailed", result_response.toString());

            }
        });
    }

    /**
     * Opens the main UI on the activity returned by the inherited getActivity, whereas the login
     * calls pass UnityPlayer.currentActivity directly.
     */
    private void showMain() {
        Application.main(getActivity());
    }

    private void showClickWrap(String callbackObjectName) {
        this.callbackObjectName = callbackObjectName;

        Joyple.getInstance().showClickWrap(UnityPlayer.currentActivity, new GalvanoViewEventListener() {
            @Override
            public void onReceiveEvent(GalvanoViewEvent event) {
                // Only the agreement-success event is forwarded; any other view event produces no
                // message to Unity.
                if (event.equals(GalvanoViewEvent.SUCCESS_AGREEMENT)) {
                    Logger.d(TAG + ", showClickWrap event = %s", event);

                    JSONObject eventResult = new JSONObject();

                    try {
                        // The enum itself is stored and turned into text when the object is
                        // serialized.
                        eventResult.put("event", GalvanoViewEvent.SUCCESS_AGREEMENT);
                    } catch (JSONException e) {
                        Logger.d(TAG + "JSONException = %s", e.getMessage());
                    }
                    UnityPlayer.UnitySendMessage(getCallbackObjectName(), "asyncCallSucceeded", eventResult.toString());
                }
            }
        });
    }

    private void showEULA() {
        Joyple.getInstance().showEULA(getActivity());
    }

    private void showProfile(JoypleProfileViewType aViewType) {
        Joyple.getInstance().showProfile(getActivity(), aViewType);
    }
}
