package com.obmetra.ipcamviewerBasic.webserver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obmetra.ipcamviewerBasic.Settings;

/**
 * Runs the web server while it is enabled in the settings and some part of the app is active,
 * and stops it STOP_DELAY_MILLIS after either ends, unless it is wanted again before.
 */
public class DelayedStopController {
	static final long STOP_DELAY_MILLIS = 60 * 1000;

	static Context g_context;
	static Settings g_settings;
	static boolean g_bEnabled;
	static boolean g_bAppActive;
	static Handler g_handler;
	static final Runnable g_stop = new Runnable() {
		public void run() {
			IpCamWebServerSingleton.stopServer();
		}
	};

	/**
	 * Takes the server's enabled state, address, port and SSL choice from the settings: a running
	 * server starts again on them.
	 */
	public static synchronized void initialize(Context ctx, Settings settings) {
		g_context = ctx.getApplicationContext();
		g_settings = settings;
		g_bEnabled = settings.getEnableWebServer();
		if (g_handler == null) {
			g_handler = new Handler(Looper.getMainLooper());
		}
		g_handler.removeCallbacks(g_stop);
		IpCamWebServerSingleton.stopServer();
		update();
	}

	/** As initialize (at the app's start). */
	public static synchronized void reinitialize(Context ctx, Settings settings) {
		initialize(ctx, settings);
	}

	public static synchronized void setEnableWebServer(boolean bEnabled) {
		g_bEnabled = bEnabled;
		update();
	}

	/** Told by BackgroundService whenever a screen of the app comes into use or goes out of it. */
	public static synchronized void setAppActive(boolean bActive) {
		g_bAppActive = bActive;
		update();
	}

	static void update() {
		if (g_handler == null) {
			return;
		}
		if (g_bEnabled && g_bAppActive) {
			g_handler.removeCallbacks(g_stop);
			if (IpCamWebServerSingleton.getSingleton() == null) {
				IpCamWebServerSingleton.startServer(g_context, g_settings);
			}
		} else if (IpCamWebServerSingleton.getSingleton() != null) {
			g_handler.removeCallbacks(g_stop);
			g_handler.postDelayed(g_stop, STOP_DELAY_MILLIS);
		}
	}
}
