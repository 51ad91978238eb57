package com.obmetra.ipcamviewerBasic;

import android.content.Context;

import com.obmetra.inappbilling.OneTimeUpgradeTracker;

/**
 * SKELETON (placeholder of the licence helper): upgraded only when the in-app purchase says so.
 */
public class UpgradeUtils {
	public static boolean isUpgraded(Context ctx) {
		return OneTimeUpgradeTracker.getSingleton(ctx).isUpgraded();
	}
}
