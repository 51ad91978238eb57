package com.obmetra.ipcamviewerBasic;

import android.content.Context;

/**
 * SKELETON placeholder of the start activity (a later step), with the member that leaving record
 * mode calls.
 */
public class WebCamViewerActivity {

	/**
	 * Starts the screen that the settings name as the start screen; does nothing in this
	 * placeholder.
	 */
	public static void startNextActivity(Context ctx, Settings settings, long lCameraRowId) {
	}
}
