package com.obmetra.ipcamviewerBasic.background;

import android.content.Context;

/**
 * SKELETON (placeholder of Step 9's widget provider): no widget instances.
 */
public class WidgetCameraProvider {
	public static int getProviderInstances(Context ctx) {
		return 0;
	}
}
