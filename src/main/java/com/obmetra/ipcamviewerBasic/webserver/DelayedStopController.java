package com.obmetra.ipcamviewerBasic.webserver;

import android.content.Context;

import com.obmetra.ipcamviewerBasic.Settings;

/**
 * SKELETON placeholder of the web server's start/stop controller (owned by the web-server step).
 */
public class DelayedStopController {

	/**
	 * Starts the web server with the settings' address; does nothing in this placeholder.
	 */
	public static void initialize(Context ctx, Settings settings) {
	}
}
