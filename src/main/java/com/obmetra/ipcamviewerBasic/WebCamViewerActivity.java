package com.obmetra.ipcamviewerBasic;

import android.app.Activity;
import android.content.Context;

/**
 * SKELETON (placeholder of the start activity, next round): the members that the settings screen,
 * AppWideActivityUtils and leaving record mode use; startNextActivity starts nothing.
 */
public class WebCamViewerActivity extends Activity {
	public static long g_lLastLockCode;

	public static void startNextActivity(Context ctx, Settings settings, long lCameraRowId) {
	}
}
