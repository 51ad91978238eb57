package com.obmetra.ipcamviewerBasic;

import android.app.Activity;

/**
 * SKELETON of the main activity (next round), only with what the upgrade screens name: the
 * activity they return to, and its upgrade page URL (null: PaypalActivity's own page).
 */
public class WebCamViewerActivity extends Activity
{
	public static final String UPGRADE_URL = null;
	public static boolean _bRec;
}
