/*
 * Keeps location reporting going as a foreground service with a notification. onCreate creates the
 * notification channel and gets the SetLocationService instance. An ACTION_FOREGROUND intent
 * starts that service and posts the notification through startForeground. ACTION_BACKGROUND drops
 * foreground state, and onDestroy cancels the notification and stops SetLocationService. Binding
 * is not supported.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.R;

public class SetLocationForegroundService extends Service {

	private static final String LOG_TAG = SetLocationForegroundService.class.getSimpleName();

	/**
	 * The same id is used to post and to cancel the notification.
	 */
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Serves as both the channel id and the builder's channel.
	 */
	public static final String CHANNEL_ID = "Report Location";

	public static final String ACTION_FOREGROUND = "ACTION_FOREGROUND";
	public static final String ACTION_BACKGROUND = "ACTION_BACKGROUND";

	/**
	 * Extras key for the notification text; when it is absent, the default text is used.
	 */
	public static final String CONTENT_TEXT = "contentText";

	/**
	 * Set only on API 26 and above, so onDestroy skips cancel on older versions.
	 */
	private NotificationManager mNotificationManager = null;
	private Context mAppContext = null;

	private SetLocationService mSetLocationService = null;

	@Override
	public void onCreate() {
		super.onCreate();

		createNotificationChannel();

		mAppContext = getApplicationContext();
		mSetLocationService = (SetLocationService) SetLocationService.getInstance(mAppContext);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(LOG_TAG, "Stopping SetLocation foreground servce");

		if (mNotificationManager != null) {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}

		mSetLocationService.stopService();

		// stop yourself
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String contentText = "Reporting location to server.";
			PendingIntent pendingIntent = null;

			// Fetched again on each command, not only in onCreate.
			mSetLocationService = (SetLocationService) SetLocationService.getInstance(mAppContext);

			String action = intent.getAction();
			if (ACTION_FOREGROUND.equals(action)) {

				//start the service
				mSetLocationService.startService();

				Bundle extras = intent.getExtras();
				if (extras != null) {
					String aContentText = extras.getString(CONTENT_TEXT);
					if (aContentText != null) {
						contentText = extras.getString(CONTENT_TEXT);
					}

					// Read under the key "PendingIntent"; when present, tapping the notification
					// fires it.
					pendingIntent = extras.getParcelable("PendingIntent");
				}

				if (pendingIntent != null) {
					Notification notification =
							new NotificationCompat.Builder(this, CHANNEL_ID)
									.setContentTitle("GXP OnScene")
									.setContentText(contentText)
									.setContentIntent(pendingIntent)
									.setSmallIcon(R.drawable.ic_launcher)
									.setStyle(new NotificationCompat.BigTextStyle())
									.build();
					startForeground(NOTIFICATION_ID, notification);
				} else {
					//just put up a noification with nothing to do
					Notification notification =
							new NotificationCompat.Builder(this, CHANNEL_ID)
									.setContentTitle("GXP OnScene")
									.setContentText(contentText)
									.setSmallIcon(R.drawable.ic_launcher)
									.setStyle(new NotificationCompat.BigTextStyle())
									.build();
					startForeground(NOTIFICATION_ID, notification);
				}
			} else if (ACTION_BACKGROUND.equals(action)) {
				// The true argument also removes the notification. The service keeps running, and
				// SetLocationService is not stopped.
				stopForeground(true);
			}
		} else {
			Log.w(LOG_TAG, "Service intent is null");
		}

		// START_NOT_STICKY: if the process is killed, the system does not recreate this service on
		// its own.
		return START_NOT_STICKY;
	}

	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// High importance, with launcher badges turned off.
			int importance = NotificationManager.IMPORTANCE_HIGH;
			final String name = "Location Reporting";
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setShowBadge(false);
			// Register the channel with the system
			mNotificationManager = getSystemService(NotificationManager.class);
			mNotificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null because the service is started with intents and cannot be bound.
		return null;
	}
}
