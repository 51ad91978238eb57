package com.obmetra.androidutils;

import android.content.Context;

import java.util.HashMap;

/**
 * PackageManager.hasSystemFeature with the answers cached (they never change while the app runs).
 */
public class SystemFeatureUtils {
	static final HashMap<String, Boolean> g_features = new HashMap<String, Boolean>();
	static Context g_appContext;

	public static synchronized boolean hasSystemFeature(Context context, String strFeature, boolean bUseCache) {
		g_appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Boolean bHas = bUseCache ? g_features.get(strFeature) : null;
		if (bHas == null) {
			bHas = context.getPackageManager().hasSystemFeature(strFeature);
			g_features.put(strFeature, bHas);
		}
		return bHas;
	}

	/**
	 * For code without a Context: the application's context is the one seen last, else the
	 * running application's. False when neither is known.
	 */
	public static synchronized boolean hasSystemFeatureUsingCache(String strFeature) {
		Context context = g_appContext != null ? g_appContext : getCurrentApplication();
		return context != null && hasSystemFeature(context, strFeature, true);
	}

	static Context getCurrentApplication() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}
}
