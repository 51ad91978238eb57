package com.obmetra.ipcamviewerBasic;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbCache;
import com.obmetra.webcamdrivers.LastBitmapCache;

/**
 * What the start, camera list and viewer tests share: the process as a new start finds it,
 * stored settings and cameras, and waiting on the screens' threads.
 */
public class AppTestSupport {
	public static final String GENERIC_URL = " Generic URL (e.g. http://x.com/image.jpg)";
	public static final String GENERIC_URL_LABEL = "Generic URL (e.g. http://x.com/image.jpg)";
	public static final String AXIS = "Axis 2400 Server Series";

	/** Forgets what earlier tests left in the process: cached settings, snapshot folder, rows, frames, list position, unlock. */
	public static void reset() {
		Settings.g_lastSettings = null;
		Settings._strDefaultSnapshotDir = null;
		WebCamCamerasDbCache.invalidate();
		LastBitmapCache.clearCache();
		CamerasActivity._lastPosition = -1;
		CamerasActivity._lastPositionSelected = -1;
		MatrixViewActivity._iLastScrollTop = -1;
		WebCamViewerActivity.g_lLastLockCode = 0;
	}

	public static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(Settings.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static Settings settings(Context ctx) {
		return Settings.createFromSharedPreferences(prefs(ctx));
	}

	/** Stores settings for viewer tests: the start opens startActivity, and the web server stays off. */
	public static Settings saveViewerSettings(Context ctx, Settings.START_ACTIVITY startActivity) {
		Settings settings = settings(ctx);
		settings.setStartActivity(startActivity);
		settings.setEnableWebServer(false);
		settings.saveToSharedPreferences(prefs(ctx));
		return settings;
	}

	public static CameraRow addCamera(Context ctx, String strName, String strType, String strUrl, String strCamInstance, boolean bEnabled) {
		CameraRow row = new CameraRow();
		row.name = strName;
		row.type = strType;
		row.url = strUrl;
		row.camInstance = strCamInstance;
		row.enabled = Boolean.toString(bEnabled);
		WebCamCamerasDb db = new WebCamCamerasDb(ctx).open();
		row.ordinal = db.getMaxOrdinal() + 1;
		db.createRow(row);
		db.close();
		return row;
	}

	public static CameraRow fetchRow(Context ctx, String strName) {
		WebCamCamerasDb db = new WebCamCamerasDb(ctx).open();
		try {
			return db.fetchRowByCameraName(strName);
		}
		finally {
			db.close();
		}
	}

	public interface Condition {
		boolean isMet() throws Exception;
	}

	/** Lets the screens run until the condition holds; fails after 15 s. */
	public static void waitUntil(Screens screens, String strWhat, Condition condition) throws Exception {
		for (long lEnd = System.currentTimeMillis() + 15000; !condition.isMet(); ) {
			if (System.currentTimeMillis() > lEnd) {
				throw new AssertionError("timed out waiting for " + strWhat);
			}
			screens.waitFor(100);
		}
	}
}
