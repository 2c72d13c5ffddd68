/*
 * Connects Unity game scripts to the Galvano and Joyple SDKs and reports results back to Unity as
 * messages. Unity first calls configureWithGameInfo, which sets up Galvano, initializes Joyple and
 * registers a one-time broadcast receiver whose events reach Unity through BillingPlugin.
 * requestGlobalServerInfo then answers a named game object with asyncCallSucceeded or
 * asyncCallFailed. The singleton's instance methods relay the activity's lifecycle callbacks and
 * results to JoypleActivityHelper, and turn main-UI results into Unity events through
 * AuthorizationPlugin. The static gBroadcastReceiver and gInitialized fields link the registration
 * in configureWithGameInfo to its removal in onDestroy.
 */
package com.galvano.platform.unity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galvano.android.utils.Logger;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.LogLevel;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between Unity scripts and the Galvano SDK. The static methods are called from Unity, and
 * the instance methods pass on the Unity activity's lifecycle callbacks.
 */
public class JoypleUnityPlugin {

    private static final String TAG = "[JoypleUnityPlugin]";
    /**
     * Method names invoked on the Unity game object passed to requestGlobalServerInfo, so the
     * Unity side must define methods with exactly these names.
     */
    private static final String ASYNC_CALL_SUCCEEDED = "asyncCallSucceeded";
    private static final String ASYNC_CALL_FAILED = "asyncCallFailed";

    /**
     * The nested holder class is loaded only on the first getInstance call. JVM class
     * initialization then creates exactly one instance, even under concurrent first calls, without
     * explicit locking.
     */
    private static final class JoypleUnityPluginHolder {
        /**
         * For Singleton (initialize on demand holder pattern)
         */
        public static final JoypleUnityPlugin instance = new JoypleUnityPlugin();
    }

    public static JoypleUnityPlugin getInstance() {
        return JoypleUnityPluginHolder.instance;
    }

    /**
     * Broadcast action the promotion receiver listens for; every broadcast with this action
     * triggers OnPromotionEvent in Unity.
     */
    private static final String PROMOTION_INTENT_FILTER = "com.android.vending.billing.PURCHASES_UPDATED";

    /**
     * For Store Promotion
     */
    static BroadcastReceiver gBroadcastReceiver;
    /**
     * True while the promotion receiver is registered. configureWithGameInfo sets it and onDestroy
     * clears it, so the receiver is registered at most once between those calls.
     */
    static boolean gInitialized = false;


    /**
     * Passes every received broadcast to its listener without reading the intent's action or
     * extras.
     */
    static class IabPromotionBroadcastReceiver extends BroadcastReceiver {
        private final IabPromotionListener mListener;

        public IabPromotionBroadcastReceiver(IabPromotionListener listener) {
            mListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("onReceive !!!");
            mListener.onPromotionEvent();
        }
    }

    public interface IabPromotionListener {
        void onPromotionEvent();
    }

    /**
     * The steps run in a fixed order: reject an empty secret with JoypleRuntimeException before
     * touching any SDK, configure Galvano with the current Unity activity, initialize Joyple, then
     * register the promotion receiver if it is not already registered. UnityPlayer.currentActivity
     * must already be set, since every step uses it.
     */
    public static void configureWithGameInfo(String clientSecretKey, int gameCode,
            int marketCode, int logLevel) {
        if (ObjectUtils.isEmpty(clientSecretKey)) {
            throw new JoypleRuntimeException(
                    "Joyple Init Error! Confirm Galvano SDK client secret.");
        }

        Galvano.configureWithGlobalGameInfo(UnityPlayer.currentActivity, clientSecretKey, gameCode,
                GameInfoManager.Market.valueOf(marketCode), LogLevel.valueOf(logLevel));

        Logger.d("[JoypleUnityPlugin]key = %s, code = %d, market = %d, log = %d", clientSecretKey,
                gameCode, marketCode, logLevel);

        // Init Joyple Manager
        Joyple.getInstance().initialize(UnityPlayer.currentActivity);
        // Repeated configuration calls skip this block, so a second receiver is not registered on
        // top of the first.
        if (!gInitialized) {
            // Create an IntentFilter which will be used to be notified
            // about a BROADCAST_ACTION
            // message being sent to the our app
            IntentFilter filter = new IntentFilter(PROMOTION_INTENT_FILTER);
            // Create an instance of the broadcast receiver

            gBroadcastReceiver = new IabPromotionBroadcastReceiver(
                    new IabPromotionListener() {
                        @Override
                        public void onPromotionEvent() {
                            Logger.d("Promotioncall HandleNativeEvent!!!");
                            // Promotion broadcasts reach Unity as a HandleNativeEvent message with
                            // the event key OnPromotionEvent.
                            BillingPlugin.getInstance()
                                    .sendMessage("HandleNativeEvent", "OnPromotionEvent");
                        }
                    });
            // Registered on the activity that is current at this moment. onDestroy unregisters
            // through UnityPlayer.currentActivity, so both must refer to the same activity.
            UnityPlayer.currentActivity.registerReceiver(gBroadcastReceiver, filter);
            gInitialized = true;
        }
    }

    /**
     * Results go back asynchronously to the Unity object named gameObjectName: success forwards
     * the server's JSON unchanged, and failure builds an error envelope.
     */
    public static void requestGlobalServerInfo(String branchUrl,
            final String gameObjectName) {

        Galvano.requestGlobalServerInfo(branchUrl, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(final GalvanoEvent galvanoEvent, final JSONObject response) {
                Logger.d("[JoypleUnityPlugin]onSuccessEvent =%s, response = %s",
                        galvanoEvent.name(), response.toString());
                UnityPlayer.UnitySendMessage(gameObjectName, ASYNC_CALL_SUCCEEDED,
                        response.toString());
            }

            @Override
            public void onFailedEvent(final GalvanoEvent galvanoEvent, final int code,
                    final String response) {
                Logger.d("[JoypleUnityPlugin]onFailedEvent =%s, code = %d, response = %s",
                        galvanoEvent.name(), code, response);

                // The failure envelope nests as result.error; for example, code 500 with response
                // "timeout" yields
                // {"result":{"error":{"error_code":500,"error_message":"timeout"}}}.
                JSONObject responseObj = new JSONObject();
                JSONObject result = new JSONObject();
                JSONObject error = new JSONObject();
                try {
                    error.put("error_code", code);
                    error.put("error_message", response);
                    result.put("error", error);
                    responseObj.put("result", result);

                } catch (JSONException ex) {
                    // On a JSON error the partly built object is still sent below, so Unity
                    // receives an asyncCallFailed message either way.
                    Logger.d("[JoypleUnityPlugin]JSONException = %s", ex.getMessage());
                }

                UnityPlayer
                        .UnitySendMessage(gameObjectName, ASYNC_CALL_FAILED, responseObj.toString());
            }
        });
    }

    /**
     * Each lifecycle method forwards to the JoypleActivityHelper singleton, so the Unity activity
     * must call them from its matching callbacks.
     */
    public void onResume(Activity activity) {
        JoypleActivityHelper.getInstance().onResume(activity);
    }

    /**
     * The helper always sees the result first. Only UI_MAIN_REQUEST_CODE is then turned into Unity
     * events, and any other request code is left to the helper alone.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        JoypleActivityHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        Logger.d("[JoypleUnityPlugin]onActivityResult request = %d, resultCode = %d", requestCode,
                resultCode);
        // Result codes from other requests stop here, after the helper has handled them.
        if (requestCode == JoypleActivityHelper.UI_MAIN_REQUEST_CODE) {
            if (resultCode == JoypleActivityHelper.QUIT_COMPLETE_CODE) {
                AuthorizationPlugin.getInstance().sendMessage("HandleNativeEvent", "OnWithdraw");
            } else if (resultCode == JoypleActivityHelper.PROFILE_IMG_CHANGE_CODE) {
                AuthorizationPlugin.getInstance()
                        .sendMessage("HandleNativeEvent", "OnChangedProfileImage");
            } else if (resultCode == JoypleActivityHelper.JOYPLE_PROFILE_EMAIL_PASSWORD_CHANGED) {
                AuthorizationPlugin.getInstance()
                        .sendMessage("HandleNativeEvent", "OnChangedEmailPassword");
            } else if (resultCode == JoypleActivityHelper.JOYPLE_DUPLICATION_ACCOUNT) {
                // Duplicate-account results carry their own payload and go straight to the
                // JoypleManager object. A missing status extra reads as 0 and so takes the error
                // branch.
                int status = data.getIntExtra("status", 0);
                JSONObject result_state = new JSONObject();
                JSONObject event_json = new JSONObject();
                JSONObject result_json = new JSONObject();
                try {
                    event_json.put("status", status);
                    event_json.put("eventKey", "OnDuplicateAccount");
                    // Status 1 puts userkey and account_id under data, giving
                    // {"result":{"status":1,"eventKey":"OnDuplicateAccount","data":{"userkey":...,"account_id":...}}}.
                    // Any other status puts errorCode and errorType under error instead.
                    if (status == 1) {
                        String user_key = data.getStringExtra("userkey");
                        String account_id = data.getStringExtra("account_id");
                        result_state.put("userkey", user_key);
                        result_state.put("account_id", account_id);
                        event_json.put("data", result_state);
                    } else {
                        int error_code = data.getIntExtra("errorCode", 0);
                        String error_message = data.getStringExtra("errorType");
                        result_state.put("error_code", error_code);
                        result_state.put("error_message", error_message);
                        event_json.put("error", result_state);
                    }
                    result_json.put("result", event_json);
                } catch (JSONException e) {
                    Logger.d("[JoypleUnityPlugin]JSONException = %s", e.getMessage());
                }
                UnityPlayer.UnitySendMessage("JoypleManager", "HandleNativeEvent",
                        result_json.toString());
            } else {
                // Any other result code from the main UI, including a plain close, is reported as
                // OnClosedMain.
                AuthorizationPlugin.getInstance().sendMessage("HandleNativeEvent", "OnClosedMain");
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        JoypleActivityHelper.getInstance()
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onPause() {
        JoypleActivityHelper.getInstance().onPause();
    }

    /**
     * Unregisters only when a receiver exists and is still marked registered. It clears the flag
     * so a later configureWithGameInfo registers a fresh receiver; the old receiver object stays
     * referenced until then.
     */
    public void onDestroy() {
        if (gBroadcastReceiver != null) {
            if (gInitialized) {
                UnityPlayer.currentActivity.unregisterReceiver(gBroadcastReceiver);
                gInitialized = false;
            }
        }
    }
}
