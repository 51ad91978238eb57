package com.obmetra.common;

import android.os.Looper;

public class ThreadUtils {
	/**
	 * Sleeps; an interrupt ends the sleep and stays set on the thread.
	 */
	public static void sleep(long lMillis) {
		try {
			Thread.sleep(lMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static boolean isUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
