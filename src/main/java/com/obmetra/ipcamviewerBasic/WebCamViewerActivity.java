package com.obmetra.ipcamviewerBasic;

import android.app.Activity;
import android.content.Context;

/**
 * SKELETON of the main activity (next round), only with what other screens name: the activity
 * they return to, its upgrade page URL (null: PaypalActivity's own page), the last unlock time,
 * and startNextActivity (starts nothing yet).
 */
public class WebCamViewerActivity extends Activity
{
	public static final String UPGRADE_URL = null;
	public static boolean _bRec;
	public static long g_lLastLockCode;

	public static void startNextActivity(Context ctx, Settings settings, long lCameraRowId) {
	}
}
