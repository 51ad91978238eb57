package com.obmetra.ipcamviewerBasic.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obmetra.common.Ptr;
import com.obmetra.ipcamviewerBasic.RecordSettings;
import com.obmetra.ipcamviewerBasic.Settings;
import com.obmetra.ipcamviewerBasic.webserver.DelayedStopController;

import java.util.EnumMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's work apart from its screens: which screens are in use (the web server stays up while
 * any is), the process-wide set-up, and the home-screen widgets' refresh. Widget updates run on one
 * worker thread of the process; the periodic refresh is an alarm that sends the widgets' update
 * broadcast (a broadcast, unlike a service start, is allowed while the app is in the background).
 */
public class BackgroundService {

	/**
	 * The screens that count as the app being in use.
	 */
	public enum ACTIVE_MODE {
		MATRIX_VIEW,
		GALLERY_VIEW,
		APP_SETTINGS,
		RECORD_VIEW,
	}

	static final EnumMap<ACTIVE_MODE, Integer> g_activeCounts = new EnumMap<ACTIVE_MODE, Integer>(ACTIVE_MODE.class);
	static boolean g_bOneTimeInitDone;
	static final ExecutorService g_worker = Executors.newSingleThreadExecutor();

	/**
	 * A screen comes into use; each call is paired with one stopAppActivity.
	 */
	public static synchronized void startAppActivity(ACTIVE_MODE mode, Context ctx) {
		Integer iCount = g_activeCounts.get(mode);
		g_activeCounts.put(mode, iCount == null ? 1 : iCount + 1);
		DelayedStopController.setAppActive(true);
	}

	public static synchronized void stopAppActivity(ACTIVE_MODE mode, Context ctx) {
		Integer iCount = g_activeCounts.get(mode);
		if (iCount != null && iCount > 1)
			g_activeCounts.put(mode, iCount - 1);
		else
			g_activeCounts.remove(mode);
		DelayedStopController.setAppActive(isAppActive());
	}

	/**
	 * Whether any screen is in use (for the web server's delayed stop).
	 */
	public static synchronized boolean isAppActive() {
		return !g_activeCounts.isEmpty();
	}

	/**
	 * The set-up that runs once a process: the settings stored as loaded (so that the web
	 * server's generated port and passwords are the same on every later load), record settings,
	 * the widgets' refresh when there are widgets, the web server when it is enabled. pDidInit
	 * tells whether this call did it.
	 */
	public static synchronized void runOneTimeInit(Context ctx, Ptr<Boolean> pDidInit) {
		pDidInit.set(!g_bOneTimeInitDone);
		if (g_bOneTimeInitDone)
			return;
		g_bOneTimeInitDone = true;
		Context appCtx = ctx.getApplicationContext();
		Settings settings = loadSettings(appCtx);
		settings.saveToSharedPreferences(appCtx.getSharedPreferences(Settings.SHARED_PREFS_NAME, Context.MODE_PRIVATE));
		RecordSettings.getSingleton(appCtx);
		setWidgetServicesEnabled(appCtx, WidgetCameraProvider.getProviderInstances(appCtx) > 0, settings);
		if (settings.getEnableWebServer())
			DelayedStopController.initialize(appCtx, settings);
	}

	/**
	 * The settings as stored.
	 */
	public static Settings loadSettings(Context ctx) {
		return Settings.createFromSharedPreferences(ctx.getSharedPreferences(Settings.SHARED_PREFS_NAME, Context.MODE_PRIVATE));
	}

	/**
	 * Refreshes the widget iAppWidgetId (-1: every widget) now, on the worker thread.
	 *
	 * @param bCachedOnly shows the cameras' last frames in memory instead of fetching new ones
	 */
	public static void actionUpdateNow(Context ctx, int iAppWidgetId, boolean bCachedOnly) {
		Context appCtx = ctx.getApplicationContext();
		int[] ids = iAppWidgetId >= 0 ? new int[] { iAppWidgetId } : getWidgetIds(appCtx);
		updateWidgets(appCtx, ids, bCachedOnly, null);
	}

	static int[] getWidgetIds(Context ctx) {
		return AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, WidgetCameraProvider.class));
	}

	/**
	 * Queues the update of the widgets on the worker thread, then runs onDone (may be null).
	 */
	static void updateWidgets(final Context appCtx, final int[] ids, final boolean bCachedOnly, final Runnable onDone) {
		g_worker.execute(new Runnable() {
			public void run() {
				try {
					WidgetCameraProvider.updateWidgets(appCtx, ids, bCachedOnly);
					if (ids.length > 0)
						scheduleNextRefresh(appCtx, loadSettings(appCtx));
				}
				finally {
					if (onDone != null)
						onDone.run();
				}
			}
		});
	}

	/**
	 * Starts (or stops) the widgets' periodic refresh.
	 *
	 * @param settings the settings to use, or null to load them
	 */
	public static void setWidgetServicesEnabled(Context ctx, boolean bEnabled, Settings settings) {
		Context appCtx = ctx.getApplicationContext();
		if (bEnabled)
			scheduleNextRefresh(appCtx, settings != null ? settings : loadSettings(appCtx));
		else
			getAlarmManager(appCtx).cancel(createRefreshIntent(appCtx));
	}

	static AlarmManager getAlarmManager(Context ctx) {
		return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	}

	static PendingIntent createRefreshIntent(Context ctx) {
		Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(ctx, WidgetCameraProvider.class));
		return PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Sets the alarm of the next refresh, after the widget frequency of the network in use (wifi
	 * or cellular, in seconds); none when that frequency is 0 or less.
	 */
	static void scheduleNextRefresh(Context ctx, Settings settings) {
		NetworkInfo info = getActiveNetworkInfo(ctx);
		boolean bWifi = info == null || info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET;
		int iSeconds = bWifi ? settings.getWidgetFreq() : settings.getWidgetCellularFreq();
		AlarmManager am = getAlarmManager(ctx);
		PendingIntent pi = createRefreshIntent(ctx);
		am.cancel(pi);
		if (iSeconds > 0)
			am.set(AlarmManager.RTC, System.currentTimeMillis() + iSeconds * 1000L, pi);
	}

	static NetworkInfo getActiveNetworkInfo(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}

	/**
	 * Whether the widgets may fetch frames now: not while roaming unless the settings allow it.
	 */
	static boolean isWidgetNetworkAllowed(Context ctx, Settings settings) {
		NetworkInfo info = getActiveNetworkInfo(ctx);
		return settings.getWidgetRoaming() || info == null || !info.isRoaming();
	}
}
