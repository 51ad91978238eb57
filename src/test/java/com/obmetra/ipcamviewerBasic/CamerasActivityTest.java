package com.obmetra.ipcamviewerBasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.ipcamviewerBasic.background.WidgetCameraProvider;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The camera list and the screens it opens, driven through their real views from the program's
 * start, against the stand-in camera on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CamerasActivityTest extends AppScreensBase {
	/**
	 * Shown as a toast, or as a dialog message, when a camera is added beyond the free limit; it
	 * must match the app's text exactly.
	 */
	static final String MAX_CAMERAS_MESSAGE = "The free version holds at most 6 cameras. Upgrade to add more.";

	/**
	 * Entries of the top screen's list; throws AssertionError when the top screen is not
	 * CamerasActivity.
	 */
	int listCount() {
		return _screens.top(CamerasActivity.class).getListView().getCount();
	}

	@Test
	public void aCameraIsAddedEditedAndDeletedThroughTheScreens() throws Exception {
		// Started before the launch so that the URL typed below names its port.
		_standIn = RecordTestSupport.startCamera();
		_screens.launch();
		_screens.click("Add camera");
		_screens.click("IP camera or DVR");
		_screens.type("Name", "Porch");
		// The spinner offers the type without the leading space that the stored type, GENERIC_URL,
		// keeps, as checked just below.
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
		// texts() gives one view a line, so the trailing newline makes this match the whole entry;
		// the row under the old name is gone.
		assertTrue(_screens.texts().contains("Front porch\n"));
		assertNull(AppTestSupport.fetchRow(_app, "Porch"));

		_screens.click("Front porch");
		_screens.click("Delete camera");
		_screens.click("OK");
		assertEquals(0, listCount());
	}

	@Test
	public void aSeventhCameraIsRefusedUnpaid() throws Exception {
		// Exactly MAX_CAMERAS disabled rows, filling the free limit before the launch.
		for (int i = 1; i <= CamerasActivity.MAX_CAMERAS; i++) {
			AppTestSupport.addCamera(_app, "Camera " + i, AppTestSupport.GENERIC_URL, "http://127.0.0.1:1/image.jpg", "", false);
		}
		_screens.launch();
		// Drops the toasts shown while launching, so that the next call returns only those of the
		// click.
		_screens.toasts();
		_screens.click("Add camera");
		assertEquals(Arrays.asList(MAX_CAMERAS_MESSAGE), _screens.toasts());
		// The refusal is a toast alone: no dialog opens.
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

	static String camerasXml(String... names) {
		StringBuilder sb = new StringBuilder("<cameras>");
		for (String strName : names) {
			sb.append("<camera name=\"").append(strName).append("\" type=\"").append(AppTestSupport.GENERIC_URL)
				.append("\" url=\"http://127.0.0.1:1/").append(strName).append(".jpg\"/>");
		}
		return sb.append("</cameras>").toString();
	}

	/**
	 * Cameras come in by a link and from a file of the list's menu, until the limit; beyond it
	 * the import, like a clone, is refused.
	 */
	@Test
	public void importsAndClonesStopAtTheUnpaidLimit() throws Exception {
		// MAX_CAMERAS - 2 rows: Gate, from the link, makes MAX_CAMERAS - 1, Shed, from the file,
		// reaches the limit, and Barn is refused.
		for (int i = 1; i < CamerasActivity.MAX_CAMERAS - 1; i++) {
			AppTestSupport.addCamera(_app, "Camera " + i, AppTestSupport.GENERIC_URL, "http://127.0.0.1:1/image.jpg", "", true);
		}
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ipcam://import?xml=" + Uri.encode(camerasXml("Gate"))));
		_screens.start(link.setClass(_app, ImportActivity.class));
		assertEquals(Arrays.asList("The cameras were imported."), _screens.toasts());
		assertTrue(_screens.texts().contains("Gate\n"));

		File file = new File(_app.getFilesDir(), "cameras.xml");
		SdCardUtils.writeToFile(file.getAbsolutePath(), camerasXml("Shed", "Barn"));
		_screens.click("Options");
		_screens.click("Import cameras");
		// An empty name types into the first field of the dialog, here the file path.
		_screens.type("", file.getAbsolutePath());
		_screens.click("OK");
		// Fails unless the limit message is shown; the next OK dismisses it.
		_screens.find(MAX_CAMERAS_MESSAGE);
		_screens.click("OK");
		assertEquals(CamerasActivity.MAX_CAMERAS, listCount());
		assertTrue(_screens.texts().contains("Shed\n"));
		assertFalse(_screens.texts().contains("Barn\n"));

		ListView list = _screens.top(CamerasActivity.class).getListView();
		// Opens the first row's context menu as a long press on it would.
		list.showContextMenuForChild(list.getChildAt(0));
		_screens.click("Clone camera");
		assertEquals(Arrays.asList(MAX_CAMERAS_MESSAGE), _screens.toasts());
		assertEquals(CamerasActivity.MAX_CAMERAS, listCount());
	}

	/** A set saved from the list holds the enabled cameras; loading it enables them again. */
	@Test
	public void aCameraSetSavedFromTheListIsLoadedBack() throws Exception {
		addPorchAndYard();
		_screens.start(CamerasActivity.getActivityIntent(_app));
		_screens.click("Options");
		_screens.click("Save camera set");
		_screens.type("", "Home");
		_screens.click("OK");
		// Both rows show the set's name in their group text after saving.
		assertEquals(Collections.nCopies(2, "[Home]"), setsShown());

		CameraRowView yard = (CameraRowView) _screens.find("Yard").getParent();
		// Unchecking a row's box stores the change at once.
		yard.getCheckBox().performClick();
		assertEquals("false", AppTestSupport.fetchRow(_app, "Yard").enabled);

		_screens.click("Options");
		_screens.click("Load camera set");
		_screens.click("Home");
		assertEquals("true", AppTestSupport.fetchRow(_app, "Yard").enabled);
		assertTrue(((CameraRowView) _screens.find("Yard").getParent()).getCheckBox().isChecked());
		WebCamCamerasDb db = new WebCamCamerasDb(_app).open();
		// Loading the set stores no second set: only Home is listed.
		assertEquals(Arrays.asList("Home"), WebCamCamerasDbUtils.getSelectionNames(db));
		db.close();
	}

	/** The list's order, changed on the reorder screen, is the order the viewer shows. */
	@Test
	public void aCameraMovedUpComesFirst() throws Exception {
		addPorchAndYard();
		_screens.start(CamerasActivity.getActivityIntent(_app));
		_screens.click("Reorder cameras");
		_screens.click("Yard");
		_screens.click("Up");
		_screens.click("Done");
		// Yard's row, its checked box with no label, then Porch, in the layout order that texts()
		// follows.
		assertTrue(_screens.texts().contains("Yard\n[x] \nPorch\n"));
		WebCamCamerasDb db = new WebCamCamerasDb(_app).open();
		// The new order is stored as well as shown.
		assertEquals("Yard", db.fetchAllRows(true).get(0).name);
		db.close();
	}

	/** A new home-screen widget shows the camera chosen for it. */
	@Test
	public void aWidgetIsSetUpWithTheChosenCamera() throws Exception {
		CameraRow yard = addPorchAndYard();
		int iWidgetId = Shadows.shadowOf(AppWidgetManager.getInstance(_app)).createWidget(WidgetCameraProvider.class, R.layout.widget_camera);
		Intent setUp = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(_app, SelectCameraActivity.class);
		// The configure intent goes straight to SelectCameraActivity with the widget id from
		// Robolectric's widget manager.
		_screens.start(setUp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iWidgetId));
		SelectCameraActivity select = _screens.top(SelectCameraActivity.class);
		_screens.click("Yard");
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(select).getResultCode());
		// Picking Yard returns RESULT_OK and stores Yard's row id for that widget.
		assertEquals(Long.valueOf(yard._id), WidgetUtils.getCameraRowIdForWidgetId(_app, iWidgetId));
	}

	/** A camera whose type is no longer offered is cloned into a copy to edit. */
	@Test
	public void aCameraOfAnUnknownTypeIsCloned() throws Exception {
		AppTestSupport.addCamera(_app, "Porch", "Retired Cam", "http://127.0.0.1:1/porch.jpg", "", true);
		_screens.start(CamerasActivity.getActivityIntent(_app));
		_screens.longClick("Porch");
		_screens.click("Clone camera");
		_screens.click("Save");
		// The clone is saved as "Porch 2" and keeps the unknown type.
		assertEquals("Retired Cam", AppTestSupport.fetchRow(_app, "Porch 2").type);
	}

	/** Saving an edited camera keeps its type, also one that another type lists as a compatible model. */
	@Test
	public void anEditedCameraKeepsItsType() throws Exception {
		AppTestSupport.addCamera(_app, "Porch", "Intellinet NSC18", "http://127.0.0.1:1/porch.jpg", "", true);
		_screens.start(CamerasActivity.getActivityIntent(_app));
		_screens.click("Porch");
		_screens.click("Edit camera");
		_screens.click("Save");
		// Saving without changes keeps the stored type rather than the type that lists it as
		// compatible.
		assertEquals("Intellinet NSC18", AppTestSupport.fetchRow(_app, "Porch").type);
	}

	/** Two enabled cameras, Porch then Yard; returns Yard. */
	CameraRow addPorchAndYard() {
		AppTestSupport.addCamera(_app, "Porch", AppTestSupport.GENERIC_URL, "http://127.0.0.1:1/porch.jpg", "", true);
		return AppTestSupport.addCamera(_app, "Yard", AppTestSupport.GENERIC_URL, "http://127.0.0.1:1/yard.jpg", "", true);
	}

	/**
	 * Reads the group text of the rows laid out now (getChildCount), so rows off screen are not
	 * counted; each child must be a CameraRowView.
	 */
	List<String> setsShown() {
		List<String> sets = new ArrayList<String>();
		ListView list = _screens.top(CamerasActivity.class).getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			sets.add(((CameraRowView) list.getChildAt(i)).getGroupTextView().getText().toString());
		}
		return sets;
	}
}
