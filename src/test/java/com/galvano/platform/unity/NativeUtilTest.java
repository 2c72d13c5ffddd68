/*
 * Checks NativeUtil's alarms and brightness, and when AlarmReceiver posts notifications. SetNoti
 * schedules an RTC_WAKEUP alarm whose pending intent carries title, message and alertIndex to
 * AlarmReceiver, and a later call with the same index replaces the earlier alarm. RemoveNoti
 * cancels that alarm and clears posted notifications. AlarmReceiver posts only while the game
 * window lacks focus, and SetBrightness keeps values within 0 to 255.
 */
package com.galvano.platform.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galvano.test.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilTest {

    @Test
    public void setNotiSchedulesTheAlarmAndRemoveNotiCancelsItAndClearsNotifications() {
        // Launches the Unity activity first; the static NativeUtil calls below run with it in
        // place.
        JoypleUnityActivity activity = Game.startUnity();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Taken before scheduling, so the expected trigger time is about before plus 3600 s.
        long before = System.currentTimeMillis();

        NativeUtil.SetNoti("Old title", "old text", 600, 4);
        // Same alertIndex 4 with 3600 s instead of 600 s. The next alarm being this one shows the
        // first was replaced, since a 600 s alarm still left would come first.
        NativeUtil.SetNoti("Energy", "Your energy is full", 3600, 4);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The delay is in seconds: 3600 becomes 3,600,000 ms from now, with 5 s allowed for the
        // time the calls took.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 3600_000L) < 5000);
        // The alarm's PendingIntent keeps the intent it was made from, which names AlarmReceiver
        // and carries the extras.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Energy", intent.getStringExtra("title"));
        assertEquals("Your energy is full", intent.getStringExtra("message"));
        assertEquals(4, intent.getIntExtra("alertIndex", 0));

        // Posts a notification with id 4 by hand so RemoveNoti(4) has one to clear.
        notifications.notify(4, new Notification());
        NativeUtil.RemoveNoti(4);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void alarmReceiverNotifiesOnlyWhileTheGameIsNotInFront() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent alarm = new Intent(context, AlarmReceiver.class).putExtra("title", "Energy")
                .putExtra("message", "Your energy is full").putExtra("alertIndex", 4);
        // Launched so its window focus can be switched; the receiver must notify only while focus
        // is off.
        ActivityController<JoypleUnityActivity> game = Robolectric.buildActivity(JoypleUnityActivity.class).setup();

        game.windowFocusChanged(true);
        // Called directly, not through a broadcast; with the window focused, nothing is posted.
        new AlarmReceiver().onReceive(context, alarm);
        assertEquals(0, shadowOf(notifications).size());

        game.windowFocusChanged(false);
        new AlarmReceiver().onReceive(context, alarm);
        // Posted with the alertIndex (4) as its id, the extras as title and text, and push_icon as
        // the small icon.
        Notification posted = shadowOf(notifications).getNotification(4);
        assertEquals("Energy", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.push_icon, posted.getSmallIcon().getResId());
    }

    @Test
    public void brightnessIsClampedToTheSettingsRange() throws Exception {
        Game.startUnity();
        // 300 is above the settings range and is stored as 255; -5 becomes 0, and 120, inside the
        // range, is kept.
        NativeUtil.SetBrightness(300);
        assertEquals(255, NativeUtil.GetBrightness());
        NativeUtil.SetBrightness(-5);
        assertEquals(0, NativeUtil.GetBrightness());
        NativeUtil.SetBrightness(120);
        assertEquals(120, NativeUtil.GetBrightness());
    }
}
