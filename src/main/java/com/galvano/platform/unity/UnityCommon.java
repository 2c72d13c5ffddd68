/*
 * Shared base for the Unity-facing plugins that turns native results into JSON strings and
 * delivers them with UnitySendMessage. sendMessage always targets the JoypleManager object with a
 * {"result":{"eventKey":...}} payload. eventReceiver answers Joyple SDK callbacks on whatever
 * object getCallbackObjectName returns, using asyncCallSucceeded or asyncCallFailed. Subclasses
 * set callbackObjectName and may override receiveUnityMessage, and runOnUiThread lets them move
 * work onto the main looper.
 */
package com.galvano.platform.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.internal.Logger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

abstract class UnityCommon {

    private static final String TAG = "UnityCommon";
    private static final String UNITY_TARGET_OBJECT = "JoypleManager";

    private static final String EVENT_TYPE_KEY = "eventType";
    static final String EVENT_KEY = "event";
    static final String DATA_KEY = "data";
    static final String RESULT_KEY = "result";
    static final String ERROR_KEY = "error";
    static final String SESSION_KEY = "state";
    static final String API_RESPONSE_ERROR_CODE_KEY = "error_code";
    static final String API_RESPONSE_ERROR_MESSAGE_KEY = "error_message";
    static final String ASYNC_CALL_SUCCEEDED = "asyncCallSucceeded";
    static final String ASYNC_CALL_FAILED = "asyncCallFailed";

    /**
     * Does nothing by default; subclasses override it to handle events routed to them.
     */
    public void receiveUnityMessage(JoypleEvent event, JSONObject eventData) {}

    /**
     * Read at the moment each callback fires, so a subclass must set it before starting the call
     * whose result it expects.
     */
    protected String callbackObjectName = "";

    /**
     * For example, eventType HandleNativeEvent with key OnWithdraw sends
     * {"result":{"eventKey":"OnWithdraw"}} to the HandleNativeEvent method of JoypleManager.
     */
    final void sendMessage(String eventType, String eventKey) {

        JSONObject eventObj = new JSONObject();
        JSONObject result = new JSONObject();

        try {

            result.put("eventKey", eventKey);
            eventObj.put("result", result);

        } catch (JSONException ex) {
            Logger.d("UnityCommonJSONException = %s", ex.getMessage());
        }

        UnityPlayer.UnitySendMessage(UNITY_TARGET_OBJECT, eventType, eventObj.toString());
        Logger.d("UnityCommon = sendMessage() To Unity = %s %s", eventType, eventKey);
    }

    /**
     * One receiver per plugin instance. Success yields result.eventType, result.event and
     * result.data; failure replaces data with an error object holding error_code and
     * error_message.
     */
    final JoypleEventReceiver eventReceiver = new JoypleEventReceiver() {
        @Override
        public void onSuccessEvent(final JoypleEvent joypleEvent, final JSONObject result) {
            // Unity 로 전달할 Response 생성
            JSONObject responseObj = new JSONObject();
            JSONObject eventObj = new JSONObject();

            try {

                eventObj.put(EVENT_TYPE_KEY, joypleEvent.getType().name());
                eventObj.put(EVENT_KEY, joypleEvent.name());
                eventObj.put(DATA_KEY, result);
                responseObj.put(RESULT_KEY, eventObj);

            } catch (JSONException e) {
                Logger.d(TAG + "JSONException = %s", e.getMessage());
            }

            // The message is still sent if JSON building failed, carrying whatever fields were
            // added before the error.
            UnityPlayer.UnitySendMessage(getCallbackObjectName(), ASYNC_CALL_SUCCEEDED,
                    responseObj.toString());
        }

        @Override
        public void onFailedEvent(final JoypleEvent joypleEvent, int errorCode, String errorType, int errorMessage) {
            // Unity 로 전달할 Response 생성
            JSONObject responseObj = new JSONObject();
            JSONObject eventObj = new JSONObject();
            JSONObject errorObj = new JSONObject();

            try {

                eventObj.put(EVENT_TYPE_KEY, joypleEvent.getType().name());
                eventObj.put(EVENT_KEY, joypleEvent.name());

                errorObj.put(API_RESPONSE_ERROR_CODE_KEY, errorCode);
                errorObj.put(API_RESPONSE_ERROR_MESSAGE_KEY, errorMessage);
                eventObj.put(ERROR_KEY, errorObj);

                responseObj.put(RESULT_KEY, eventObj);
            } catch (JSONException e) {
                Logger.d(TAG + "JSONException = %s", e.getMessage());
            }

            UnityPlayer.UnitySendMessage(getCallbackObjectName(), ASYNC_CALL_FAILED,
                    responseObj.toString());
        }
    };

    final Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * On the main thread the action runs at once, before this method returns. From any other
     * thread it is posted to the main looper and runs later, so callers cannot rely on it having
     * finished.
     */
    final void runOnUiThread(Runnable action) {
        Looper looper = Looper.getMainLooper();
        if (looper.getThread() == Thread.currentThread()) {
            action.run();
        } else {
            final Handler handler = new Handler(looper);
            handler.post(action);
        }
    }

    final String getCallbackObjectName() {
        return callbackObjectName;
    }
}
