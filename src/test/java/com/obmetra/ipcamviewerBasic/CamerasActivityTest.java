package com.obmetra.ipcamviewerBasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The camera list and the screens it opens, driven through their real views from the program's
 * start, against the stand-in camera on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CamerasActivityTest extends AppScreensBase {
	static final String MAX_CAMERAS_MESSAGE = "The free version holds at most 6 cameras. Upgrade to add more.";

	int listCount() {
		return _screens.top(CamerasActivity.class).getListView().getCount();
	}

	@Test
	public void aCameraIsAddedEditedAndDeletedThroughTheScreens() throws Exception {
		_standIn = RecordTestSupport.startCamera();
		_screens.launch();
		_screens.click("Add camera");
		_screens.click("IP camera or DVR");
		_screens.type("Name", "Porch");
		_screens.pick(AppTestSupport.GENERIC_URL_LABEL);
		_screens.type("URL or address", RecordTestSupport.getImageUrl(_standIn));
		_screens.click("Save");
		assertEquals(1, listCount());
		CameraRow row = AppTestSupport.fetchRow(_app, "Porch");
		assertEquals(AppTestSupport.GENERIC_URL, row.type);
		assertEquals(RecordTestSupport.getImageUrl(_standIn), row.url);

		// the list's camera is the stand-in: leaving the list shows its picture
		_screens.click("Done");
		final GalleryViewActivity gallery = _screens.top(GalleryViewActivity.class);
		AppTestSupport.waitUntil(_screens, "the camera's picture", () -> gallery._live._lastFrame != null);
		_screens.click("Options");
		_screens.click("Manage cameras");

		_screens.click("Porch");
		_screens.click("Edit camera");
		_screens.type("Name", "Front porch");
		_screens.click("Save");
		assertTrue(_screens.texts().contains("Front porch\n"));
		assertNull(AppTestSupport.fetchRow(_app, "Porch"));

		_screens.click("Front porch");
		_screens.click("Delete camera");
		_screens.click("OK");
		assertEquals(0, listCount());
	}

	@Test
	public void aSeventhCameraIsRefusedUnpaid() throws Exception {
		for (int i = 1; i <= CamerasActivity.MAX_CAMERAS; i++) {
			AppTestSupport.addCamera(_app, "Camera " + i, AppTestSupport.GENERIC_URL, "http://127.0.0.1:1/image.jpg", "", false);
		}
		_screens.launch();
		_screens.toasts();
		_screens.click("Add camera");
		assertEquals(Arrays.asList(MAX_CAMERAS_MESSAGE), _screens.toasts());
		assertNull(_screens.dialog());
	}

	@Test
	public void leavingTheListWithNoEnabledCameraWarnsInsteadOfOpeningTheViewer() throws Exception {
		AppTestSupport.addCamera(_app, "Porch", AppTestSupport.GENERIC_URL, "http://127.0.0.1:1/image.jpg", "", false);
		_screens.launch();
		_screens.toasts();
		_screens.click("Done");
		assertEquals(Arrays.asList("Enable at least one camera to view."), _screens.toasts());
		assertFalse(_screens.top(CamerasActivity.class).isFinishing());
	}

	/** The limit holds for cameras that come in by a link, and for a clone. */
	@Test
	public void importsAndClonesStopAtTheUnpaidLimit() throws Exception {
		for (int i = 1; i < CamerasActivity.MAX_CAMERAS; i++) {
			AppTestSupport.addCamera(_app, "Camera " + i, AppTestSupport.GENERIC_URL, "http://127.0.0.1:1/image.jpg", "", true);
		}
		String strXml = "<cameras>"
				+ "<camera name=\"Gate\" type=\"" + AppTestSupport.GENERIC_URL + "\" url=\"http://127.0.0.1:1/gate.jpg\"/>"
				+ "<camera name=\"Shed\" type=\"" + AppTestSupport.GENERIC_URL + "\" url=\"http://127.0.0.1:1/shed.jpg\"/>"
				+ "</cameras>";
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ipcam://import?xml=" + Uri.encode(strXml)));
		_screens.start(link.setClass(_app, ImportActivity.class));
		assertEquals(Arrays.asList(MAX_CAMERAS_MESSAGE), _screens.toasts());
		assertEquals(CamerasActivity.MAX_CAMERAS, listCount());
		assertTrue(_screens.texts().contains("Gate\n"));
		assertFalse(_screens.texts().contains("Shed\n"));

		ListView list = _screens.top(CamerasActivity.class).getListView();
		list.showContextMenuForChild(list.getChildAt(0));
		_screens.click("Clone camera");
		assertEquals(Arrays.asList(MAX_CAMERAS_MESSAGE), _screens.toasts());
		assertEquals(CamerasActivity.MAX_CAMERAS, listCount());
	}

	/** A set saved from the list holds the enabled cameras; loading it enables them again. */
	@Test
	public void aCameraSetSavedFromTheListIsLoadedBack() throws Exception {
		AppTestSupport.addCamera(_app, "Porch", AppTestSupport.GENERIC_URL, "http://127.0.0.1:1/porch.jpg", "", true);
		AppTestSupport.addCamera(_app, "Yard", AppTestSupport.GENERIC_URL, "http://127.0.0.1:1/yard.jpg", "", true);
		_screens.start(CamerasActivity.getActivityIntent(_app));
		_screens.click("Options");
		_screens.click("Save camera set");
		_screens.type("", "Home");
		_screens.click("OK");
		assertEquals(Collections.nCopies(2, "[Home]"), setsShown());

		CameraRowView yard = (CameraRowView) _screens.find("Yard").getParent();
		yard.getCheckBox().performClick();
		assertEquals("false", AppTestSupport.fetchRow(_app, "Yard").enabled);

		_screens.click("Options");
		_screens.click("Load camera set");
		_screens.click("Home");
		assertEquals("true", AppTestSupport.fetchRow(_app, "Yard").enabled);
		assertTrue(((CameraRowView) _screens.find("Yard").getParent()).getCheckBox().isChecked());
		WebCamCamerasDb db = new WebCamCamerasDb(_app).open();
		assertEquals(Arrays.asList("Home"), WebCamCamerasDbUtils.getSelectionNames(db));
		db.close();
	}

	List<String> setsShown() {
		List<String> sets = new ArrayList<String>();
		ListView list = _screens.top(CamerasActivity.class).getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			sets.add(((CameraRowView) list.getChildAt(i)).getGroupTextView().getText().toString());
		}
		return sets;
	}
}
