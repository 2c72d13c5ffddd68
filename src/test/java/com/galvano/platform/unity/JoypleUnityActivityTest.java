/*
 * Checks JoypleUnityActivity's READ_PHONE_STATE request and its keep-screen-on flag under
 * Robolectric, with Game.startUnity supplying a started activity. The first start requests the
 * permission once; a denial shows a non-cancelable alert whose OK opens the app's details settings
 * and finishes the activity, while a grant shows no dialog.
 */
package com.galvano.platform.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.TextView;

import com.galvano.test.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JoypleUnityActivityTest {

    private static boolean keepsScreenOn(JoypleUnityActivity activity) {
        // The flag is read from the window attributes; it is set while resumed and cleared on
        // pause.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void firstStartAsksForPhoneStateOnceAndResumeKeepsTheScreenOn() {
        JoypleUnityActivity activity = Game.startUnity();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(JoypleUnityActivity.REQUEST_CODE_PERMISSION_READ_PHONE_STATE, request.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        assertTrue(keepsScreenOn(activity));

        activity.onPause();
        assertTrue(!keepsScreenOn(activity));
        activity.onStop();
        activity.onStart();
        // Stop and start again make no new request: the last recorded request is still the same
        // object.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void deniedPhoneStateShowsTheAlertWhoseOkOpensSettingsAndFinishes() {
        JoypleUnityActivity activity = Game.startUnity();
        // Empty arrays carry no grant, so they take the denial path and raise the alert.
        activity.onRequestPermissionsResult(JoypleUnityActivity.REQUEST_CODE_PERMISSION_READ_PHONE_STATE,
                new String[0], new int[0]);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.alert_permission_phonestate_deny), message.getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        // Drains any activity started earlier, so the next read sees only what OK starts.
        shadowOf(activity).getNextStartedActivity();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click handling is dispatched through a main-looper message, so the looper
        // is idled before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPhoneStateShowsNothing() {
        JoypleUnityActivity activity = Game.startUnity();
        // Clears the dialogs recorded during start, so any dialog found afterwards would come from
        // this result.
        ShadowAlertDialog.reset();
        activity.onRequestPermissionsResult(JoypleUnityActivity.REQUEST_CODE_PERMISSION_READ_PHONE_STATE,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
