/*
 * Imports cameras from the intent's data URI, reading either an ipcam link's xml parameter or the
 * stream behind any other URI. It caps the count unless the app is upgraded, shows a toast with
 * the outcome, and reopens the camera list on the imported camera.
 */
package com.obmetra.ipcamviewerBasic;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.DemoCams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Opens a camera link (CameraRow.getIpcamSchemeUrl: ipcam://import?xml=...) or a cameras file
 * sent by email: imports its cameras, as many as the unpaid limit leaves room for, and shows
 * them in the camera list.
 */
public class ImportActivity extends BaseActivity {
	static final String TAG = ImportActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri uri = getIntent().getData();
		String strMsg;
		String strSelectName = null;
		WebCamCamerasDb db = new WebCamCamerasDb(this).open();
		InputStream is = null;
		try {
			// A missing xml parameter throws here and is reported as a failed import.
			if ("ipcam".equals(uri.getScheme())) {
				is = new ByteArrayInputStream(uri.getQueryParameter("xml").getBytes("UTF-8"));
			}
			else {
				is = getContentResolver().openInputStream(uri);
			}
			// Unlimited when upgraded, otherwise CamerasActivity.MAX_CAMERAS.
			int iMaxCameras = UpgradeUtils.isUpgraded(this) ? Integer.MAX_VALUE : CamerasActivity.MAX_CAMERAS;
			Ptr<Integer> importedId = new Ptr<Integer>();
			int iStatus = WebCamCamerasDbUtils.importXml(db, iMaxCameras, new Ptr<Boolean>(false), is, importedId);
			// The camera named here is the one selected in the reopened list; it stays null when
			// nothing was imported or the import failed.
			if (importedId.get() != null) {
				strSelectName = db.fetchRow(importedId.get()).name;
			}
			DemoCams.deleteInvalidCameras(this, db);
			// Status 2 means the camera limit stopped the import.
			strMsg = iStatus == 2 ? getString(R.string.max_cameras_reached, CamerasActivity.MAX_CAMERAS) : getString(R.string.alert_import_succeeded);
		}
		catch (Exception e) {
			Log.e(TAG, "failed to import " + uri, e);
			strMsg = getString(R.string.alert_import_failed);
		}
		finally {
			CloseUtils.close(is);
			db.close();
		}
		Toast t = Toast.makeText(this, strMsg, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();

		// Runs after failures too, with no camera selected.
		CamerasActivity.restartActivity(this, strSelectName);
		finish();
	}
}
