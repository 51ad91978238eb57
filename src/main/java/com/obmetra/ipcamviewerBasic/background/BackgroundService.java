package com.obmetra.ipcamviewerBasic.background;

import android.content.Context;

/**
 * SKELETON (placeholder of Step 9's class): the members that the settings screen calls, doing
 * nothing.
 */
public class BackgroundService {
	public enum ACTIVE_MODE {
		MATRIX_VIEW,
		GALLERY_VIEW,
		APP_SETTINGS,
	}

	public static void startAppActivity(ACTIVE_MODE mode, Context ctx) {
	}

	public static void stopAppActivity(ACTIVE_MODE mode, Context ctx) {
	}

	public static void setWidgetServicesEnabled(Context ctx, boolean bEnabled, Object extra) {
	}
}
