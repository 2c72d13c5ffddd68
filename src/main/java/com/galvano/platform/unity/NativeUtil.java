/*
 * Static entry points that Unity calls to schedule and cancel local notification alarms and to
 * read or write the system screen brightness. SetNoti and RemoveNoti find the same alarm through
 * the alertIndex request code and an intent aimed at AlarmReceiver. Every method uses
 * UnityPlayer.currentActivity, so it must be set before any of them runs.
 */
package com.galvano.platform.unity;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.galvano.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

/**
 * Galvano utility for calling directly to native functions
 *
 */
public class NativeUtil {

    /**
     * Schedules a one-shot wake-up alarm alertTime seconds from now that broadcasts to
     * AlarmReceiver. For example, alertTime 3600 fires one hour later. alertIndex is the
     * PendingIntent request code, so an alarm set again with the same index replaces the earlier
     * one, title and text included.
     */
    public static void SetNoti(String title, String msg, int alertTime, int alertIndex) {

        Logger.d("SetNoti from Unity To Plugin");

        AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        // The intent targets AlarmReceiver explicitly; its extras are read when the alarm fires.
        Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), AlarmReceiver.class);
        intent.putExtra("title", title);
        intent.putExtra("message", msg);
        intent.putExtra("alertIndex", alertIndex);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, alertTime);
        // FLAG_UPDATE_CURRENT keeps any existing PendingIntent for this index but replaces its
        // extras with the new title and message.
        PendingIntent pIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), alertIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP uses wall-clock time and wakes the device. On newer Android versions the
        // system may defer alarms set this way.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);

        Logger.d("Done SetNoti from Unity To Plugin");
    }

    public static void RemoveNoti(int alertIndex) {

        Logger.d("RemoveNoti from Unity To Plugin");

        AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        // Intent matching ignores extras, so this bare intent with the same target and request
        // code finds the PendingIntent created by SetNoti.
        Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), AlarmReceiver.class);

        Log.i("Unity", "index -----------------------: " + alertIndex);

        PendingIntent pIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), alertIndex, intent, 0);
        if(pIntent  != null)
        {
            Log.i("Unity", "pIntent cancel -----------------------");

            // Cancelling through AlarmManager drops the scheduled alarm, and cancelling the
            // PendingIntent itself stops it from being reused.
            alarmManager.cancel(pIntent);
            pIntent.cancel();
        }
        else
        {
            Log.i("Unity", "pIntent null -----------------------");
        }

        NotificationManager nm = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

        if(nm != null)
        {
            Log.i("Unity", "nm null? -----------------------");
        }

        // cancelAll removes every notification this app has posted, not just the one for
        // alertIndex.
        nm.cancelAll();

        Logger.d("Done RemoveNoti from Unity To Plugin");
    }

    public static void SetBrightness(int level) {

        Logger.d("SetBrightness");

        // Clamps the level to the 0 to 255 range the brightness setting uses; for example, -5
        // becomes 0 and 300 becomes 255.
        if(level < 0)
            level = 0;
        else if(level > 255)
            level = 255;

        // Writing system settings requires the WRITE_SETTINGS permission; without it this call
        // throws a SecurityException.
        Settings.System.putInt(UnityPlayer.currentActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
    }

    /**
     * Throws SettingNotFoundException when the brightness setting has no value, instead of
     * returning a default.
     */
    public static int GetBrightness() throws Settings.SettingNotFoundException {
        return Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

}
