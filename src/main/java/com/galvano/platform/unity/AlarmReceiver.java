/*
 * Turns a broadcast carrying a title, a message and an alert index into a status-bar notification
 * that reopens the app's launch activity when tapped. Nothing is posted while the Unity activity
 * exists and holds window focus, so the alert appears only when the game is not in front.
 */
package com.galvano.platform.unity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent){
		Log.i("unity", "onReceive");
		// A null current activity means no Unity activity is running; that case and an unfocused
		// window both lead to posting.
		if (UnityPlayer.currentActivity == null || !UnityPlayer.currentActivity.hasWindowFocus()) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			PackageManager packageManager = context.getPackageManager();
			Log.i("unity", context.getPackageName());
			Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
			// NEW_TASK is required to start an activity from a receiver context, and SINGLE_TOP
			// with CLEAR_TOP reuses an existing launch activity instead of stacking another one.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			String title = intent.getStringExtra("title");
			String message = intent.getStringExtra("message");
			// A missing index falls back to 0. The same value serves as the pending intent's
			// request code and as the notification id, so index 3 sent twice replaces one
			// notification, while 3 and 4 show side by side.
			int index = intent.getIntExtra("alertIndex",0);

			PendingIntent contentIntent = PendingIntent.getActivity(context, index, launchIntent,0);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setVibrate(new long[]{100, 200, 100, 200})
					.setSmallIcon(R.drawable.push_icon)
					.setTicker(title)
					.setContentTitle(title)
					.setContentText(message)
					.setAutoCancel(true);

			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			// The expanded view's summary line shows the app's own label.
			bigTextStyle.setSummaryText(packageManager.getApplicationLabel(context.getApplicationInfo()));
			bigTextStyle.setBigContentTitle(title);
			bigTextStyle.bigText(message);
			builder.setStyle(bigTextStyle);

			builder.setContentIntent(contentIntent);
			// No defaults: DEFAULT_VIBRATE would replace the vibrate pattern set above.
			builder.setDefaults(0);
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

			notificationManager.notify(index, builder.build());
		}
	}
}
