package com.obmetra.ipcamviewerBasic;

import android.app.Activity;
import android.content.Context;

/**
 * SKELETON of the main activity (next round), only with what other screens name: the activity
 * they return to, its upgrade page URL (null: PaypalActivity's own page), and startNextActivity.
 */
public class WebCamViewerActivity extends Activity
{
	public static final String UPGRADE_URL = null;
	public static boolean _bRec;

	public static void startNextActivity(Context ctx, Settings settings, long lCameraRowId) {
	}
}
