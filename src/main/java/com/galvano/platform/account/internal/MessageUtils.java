package com.galvano.platform.account.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Messages to the user.
 */
public class MessageUtils {

    /**
     * Shows the message with one OK button, which runs the listener. Back does not dismiss it.
     */
    public static void alert(Activity activity, int messageId, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity).setMessage(messageId).setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener).show();
    }
}
