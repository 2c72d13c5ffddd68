package com.galvano.platform.account.api;

import com.galvano.android.http.RequestRunner;
import com.galvano.platform.JR;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;

import org.json.JSONObject;

/**
 * What Joyple's requests and screens report, each of one type.
 */
public enum JoypleEvent {
    MAIN_CLOSED(Type.UI),
    REQUEST_FRIENDS(Type.FRIENDS),
    REQUEST_ADD_FRIENDS(Type.FRIENDS),
    REQUEST_UPDATE_FRIENDS_STATUS(Type.FRIENDS),
    REQUEST_SEARCHED_USERS(Type.FRIENDS),
    REQUEST_PROFILE(Type.PROFILE);

    public enum Type {
        UI, FRIENDS, PROFILE
    }

    private final Type type;

    JoypleEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * Posts the request and reports its outcome as this event. A failure's message is the network
     * alert's string id when no reply came, else 0.
     */
    void post(JoypleAppRequest request, final JoypleEventReceiver receiver) {
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject json, Response response) {
                receiver.onSuccessEvent(JoypleEvent.this, json);
            }

            @Override
            public void onError(Response response) {
                int code = response.getAPIError().getErrorCode();
                receiver.onFailedEvent(JoypleEvent.this, code, response.getAPIError().getErrorType(),
                        code == RequestRunner.NO_REPLY ? JR.string("joyple_alert_network_status") : 0);
            }
        });
    }
}
