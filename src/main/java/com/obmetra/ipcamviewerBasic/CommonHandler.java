package com.obmetra.ipcamviewerBasic;

import android.os.Handler;

/**
 * SKELETON (placeholder of the screens' shared handler type): the members that the settings
 * screen calls.
 */
public interface CommonHandler {
	Handler getHandler();

	public static class CommonHandlerUtils {
		public static void removeMessages(Handler handler) {
		}
	}
}
