package com.obmetra.androidutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class ApplicationUtils {
	/**
	 * True for a debuggable (debug) build.
	 */
	static public boolean isDebuggable(Context ctx) {
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
