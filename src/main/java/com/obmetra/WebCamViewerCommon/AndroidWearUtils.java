package com.obmetra.WebCamViewerCommon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * The watch app is pushed through a separate proxy app on the phone; this finds, installs and
 * starts that proxy.
 */
public class AndroidWearUtils {
	public static final String WEAR_PROXY_PACKAGE = "com.obmetra.wearproxy";

	static public boolean isProxyInstalled(Context ctx) {
		try {
			ctx.getPackageManager().getPackageInfo(WEAR_PROXY_PACKAGE, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the store page of the proxy, or its web page when no store app is there.
	 */
	static public void launchBrowserPageToInstallProxy(Activity activity) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + WEAR_PROXY_PACKAGE)));
		}
		catch (ActivityNotFoundException e) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + WEAR_PROXY_PACKAGE)));
			}
			catch (ActivityNotFoundException e2) {
			}
		}
	}

	/**
	 * Starts the proxy, which pushes the watch app; runs onLaunched when it started and
	 * onProxyNotRunning when it could not be started.
	 */
	static public void launchWearApp(Activity activity, Runnable onLaunched, Runnable onProxyNotRunning) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(WEAR_PROXY_PACKAGE);
		boolean bStarted = false;
		if (intent != null) {
			try {
				activity.startActivity(intent);
				bStarted = true;
			}
			catch (ActivityNotFoundException e) {
			}
		}
		Runnable r = bStarted ? onLaunched : onProxyNotRunning;
		if (r != null) {
			r.run();
		}
	}
}
