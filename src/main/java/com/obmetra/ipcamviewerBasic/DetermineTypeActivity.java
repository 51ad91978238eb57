package com.obmetra.ipcamviewerBasic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * SKELETON of the camera scan screen (another task's), with what the camera list calls.
 */
public class DetermineTypeActivity extends Activity {
	public static Intent createIntent(Context ctx) {
		return new Intent(ctx, DetermineTypeActivity.class);
	}
}
