package de.brarato.youandme.commons;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import de.brarato.youandme.R;
import de.brarato.youandme.StartActivity;

/**
 * Receives the alarm intent to display a notification.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int notificationId = intent.getIntExtra("INTENT_NOTIFICATION_ID_INT", -1);
		String notificationText = intent.getStringExtra("INTENT_NOTIFICATION_TEXT_STRING");
		// An alarm missing either extra is dropped without a notification; -1 serves as the
		// sentinel, so -1 can't be used as a real id.
		if (notificationId == -1 || notificationText == null) {
			return;
		}
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setContentTitle(context.getString(R.string.app_name));
		mBuilder.setContentText(notificationText);
		// Creates an explicit intent
		Intent resultIntent = new Intent(
				context, StartActivity.class);
		// The stack builder object will contain an artificial back stack
		// for the started Activity. This ensures that navigating backward
		// from the Activity leads out of your application to the Home
		// screen.
		resultIntent.putExtra("INTENT_NOTIFICATION_ID_INT", notificationId);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(StartActivity.class);
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// The notification id serves as request code, so each notification keeps its own
		// pending intent and opens with its own id.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(notificationId, mBuilder.build());
	}
}
