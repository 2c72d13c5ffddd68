package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's player: the activity Unity runs in, and the message channel to its scripts.
 * Each message is logged and kept, as {object, method, text}, for whoever plays Unity's part.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
        messages.add(new String[]{gameObject, method, message});
    }
}
