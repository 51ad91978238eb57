/*
 * Checks that a widget id mapped to a camera row finds that row's URL, and finds nothing once the
 * row is deleted.
 */
package com.obmetra.ipcamviewerBasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetUtilsTest {
	@Test
	public void widgetShowsItsCameraUntilTheCameraIsDeleted() {
		Context context = RuntimeEnvironment.getApplication();
		WebCamCamerasDb db = new WebCamCamerasDb(context).open();
		CameraRow other = new CameraRow();
		other.name = "Garage";
		// Another camera is stored first, so the widget's camera is not the only row and must be
		// found by its own id.
		db.createRow(other);
		CameraRow row = new CameraRow();
		row.name = "Porch";
		row.url = "http://127.0.0.1:8080/";
		db.createRow(row);

		WidgetUtils.addWidgetIdForCameraRowId(context, 7, Long.valueOf(row._id));
		assertEquals("http://127.0.0.1:8080/", WidgetUtils.getCameraRowForWidgetId(context, 7, db).url);

		db.deleteRow(row._id);
		// Once the row is gone the widget id maps to no row, and the lookup gives null.
		assertNull(WidgetUtils.getCameraRowForWidgetId(context, 7, db));
		db.close();
	}
}
