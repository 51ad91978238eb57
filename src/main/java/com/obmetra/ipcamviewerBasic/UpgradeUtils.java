package com.obmetra.ipcamviewerBasic;

import android.content.Context;

/**
 * SKELETON (placeholder of the licence helper): never upgraded.
 */
public class UpgradeUtils {
	public static boolean isUpgraded(Context ctx) {
		return false;
	}
}
