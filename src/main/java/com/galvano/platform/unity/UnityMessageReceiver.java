package com.galvano.platform.unity;

import com.galvano.platform.account.api.JoypleEvent;

import org.json.JSONObject;

/**
 * A plugin that Joyple events can be handed to for Unity.
 */
interface UnityMessageReceiver {

    void receiveUnityMessage(JoypleEvent event, JSONObject eventData);
}
