package com.obmetra.webcamdrivers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The last good frame of each camera (keyed by URL root) with its time, the shared placeholder
 * frames (compared by identity), and the image URLs that traffic-camera drivers resolved.
 */
public class LastBitmapCache {
	/** Frames older than this are dropped by the prunes. */
	static final long MAX_AGE_MILLIS = 10 * 60 * 1000;
	static final long PRUNE_INTERVAL_MILLIS = 60 * 1000;

	static class Entry {
		final Bitmap _bitmap;
		final long _lTime;

		Entry(Bitmap bitmap, long lTime) {
			_bitmap = bitmap;
			_lTime = lTime;
		}
	}

	static final HashMap<String, Entry> g_bitmaps = new HashMap<String, Entry>();
	static final HashMap<String, String> g_realUrls = new HashMap<String, String>();
	static Bitmap g_bitmapLoading;
	static Bitmap g_bitmapNotAvailable;
	static boolean g_bOutOfMemory;
	static long g_lLastPrune;

	public static synchronized void setBitmap(String strUrlRoot, Bitmap bitmap) {
		g_bitmaps.put(strUrlRoot, new Entry(bitmap, System.currentTimeMillis()));
	}

	public static synchronized Bitmap getLastBitmap(String strUrlRoot) {
		Entry entry = g_bitmaps.get(strUrlRoot);
		return entry != null ? entry._bitmap : null;
	}

	/** Millis of the last setBitmap, 0 when there is none. */
	public static synchronized long getLastBitmapTime(String strUrlRoot) {
		Entry entry = g_bitmaps.get(strUrlRoot);
		return entry != null ? entry._lTime : 0;
	}

	/** Drops the cached frames (the placeholders stay). */
	public static synchronized void clearCache() {
		g_bitmaps.clear();
	}

	public static synchronized void pruneOnActivityStart() {
		prune(System.currentTimeMillis());
	}

	/** Drops old frames, at most once a minute when bThrottled. */
	public static synchronized void prunePeriodically(boolean bThrottled) {
		long lNow = System.currentTimeMillis();
		if (!bThrottled || lNow - g_lLastPrune >= PRUNE_INTERVAL_MILLIS) {
			prune(lNow);
		}
	}

	static void prune(long lNow) {
		g_lLastPrune = lNow;
		for (Iterator<Entry> it = g_bitmaps.values().iterator(); it.hasNext(); ) {
			if (lNow - it.next()._lTime > MAX_AGE_MILLIS) {
				it.remove();
			}
		}
	}

	public static synchronized void setOutOfMemory() {
		g_bOutOfMemory = true;
	}

	/** True once after setOutOfMemory, so that the user is told once. */
	public static synchronized boolean shouldNotifyOutOfMemory() {
		boolean bNotify = g_bOutOfMemory;
		g_bOutOfMemory = false;
		return bNotify;
	}

	/** The frame shown while a camera loads; null resources hand back what is already made. */
	public static synchronized Bitmap getBitmapLoading(Resources resources) {
		if (g_bitmapLoading == null && resources != null) {
			g_bitmapLoading = BitmapFactory.decodeResource(resources, R.drawable.loading);
		}
		return g_bitmapLoading;
	}

	/** The frame shown when a camera gives none. */
	public static synchronized Bitmap getBitmapNotAvailable(Resources resources) {
		if (g_bitmapNotAvailable == null && resources != null) {
			g_bitmapNotAvailable = BitmapFactory.decodeResource(resources, R.drawable.not_available);
		}
		return g_bitmapNotAvailable;
	}

	public static synchronized String getRealUrl(String strUrl) {
		return g_realUrls.get(strUrl);
	}

	public static synchronized void putRealUrl(String strUrl, String strRealUrl) {
		g_realUrls.put(strUrl, strRealUrl);
	}
}
