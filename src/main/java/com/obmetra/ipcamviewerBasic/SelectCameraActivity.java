package com.obmetra.ipcamviewerBasic;

import android.app.Activity;

/**
 * SKELETON (placeholder of a screen of the next round), named by AppWideActivityUtils.
 */
public class SelectCameraActivity extends Activity {
}
