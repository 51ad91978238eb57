/*
 * Runs record mode as a foreground service. Every start command shows the ongoing notification and
 * drops any recorder already running. It then either stops the service, when the stored settings
 * have record mode off, or starts a fresh BackgroundRecord with the record settings singleton.
 * Callers restart the service to apply changed cameras or settings. Stopping the service stops the
 * recorder threads through onDestroy.
 */
package com.obmetra.ipcamviewerBasic.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.obmetra.ipcamviewerBasic.R;
import com.obmetra.ipcamviewerBasic.RecordSettings;
import com.obmetra.ipcamviewerBasic.RecordViewActivity;
import com.obmetra.ipcamviewerBasic.Settings;

/**
 * Record mode in the background: a foreground service that runs a BackgroundRecord while the
 * settings' record mode is on.
 */
public class RecordService extends Service {
	static final String NOTIFICATION_CHANNEL_ID = "record";
	static final int NOTIFICATION_ID = 1;

	BackgroundRecord _backgroundRecord;

	/**
	 * Starts recording, or starts it again with the current cameras and record settings.
	 */
	public static void actionRestartService(Context ctx) {
		Intent i = new Intent(ctx, RecordService.class);
		// From Android O a background app may start a service only with startForegroundService,
		// and the service must then call startForeground soon; onStartCommand does that first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			ctx.startForegroundService(i);
		else
			ctx.startService(i);
	}

	public static void actionStopService(Context ctx) {
		ctx.stopService(new Intent(ctx, RecordService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the early return, so even the path that stops the service keeps the
		// foreground promise made by startForegroundService.
		startForegroundWithNotification();
		// Stopping the old recorder first keeps each camera to a single recorder thread when the
		// service is restarted.
		stopRecording();
		Settings settings = BackgroundService.loadSettings(this);
		if (!settings.getRecordMode()) {
			stopSelf();
			return START_NOT_STICKY;
		}
		_backgroundRecord = new BackgroundRecord(this, RecordSettings.getSingleton(getApplicationContext()));
		_backgroundRecord.start();
		// START_STICKY lets the system recreate the service after killing it; the intent is never
		// read, so a null intent on recreation changes nothing.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopRecording();
		super.onDestroy();
	}

	void stopRecording() {
		if (_backgroundRecord != null) {
			_backgroundRecord.stop();
			_backgroundRecord = null;
		}
	}

	void startForegroundWithNotification() {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.record_notification_title), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
		}
		else {
			builder = new Notification.Builder(this);
		}
		PendingIntent pi = PendingIntent.getActivity(this, 0, RecordViewActivity.createIntent(this), PendingIntent.FLAG_IMMUTABLE);
		Notification notification = builder
			.setSmallIcon(android.R.drawable.presence_video_online)
			.setContentTitle(getString(R.string.record_notification_title))
			.setContentText(getString(R.string.record_notification_text))
			.setContentIntent(pi)
			.setOngoing(true)
			.build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		else
			startForeground(NOTIFICATION_ID, notification);
	}
}
