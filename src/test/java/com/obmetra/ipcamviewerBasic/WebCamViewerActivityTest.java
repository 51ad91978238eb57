package com.obmetra.ipcamviewerBasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start: where it goes, the app password and the change log.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCamViewerActivityTest extends AppScreensBase {
	@Test
	public void aFreshInstallStartsOnTheEmptyCameraList() throws Exception {
		_screens.launch();
		assertEquals(0, _screens.top(CamerasActivity.class).getListView().getCount());
		assertNull(_screens.dialog());
	}

	/** With an enabled camera the start opens the gallery, the matrix or record mode, as the settings say. */
	@Test
	public void theStartOpensTheViewerTheSettingsChoose() throws Exception {
		AppTestSupport.addCamera(_app, "Porch", AppTestSupport.GENERIC_URL, "http://127.0.0.1:1/image.jpg", "", true);
		Settings settings = AppTestSupport.saveViewerSettings(_app, Settings.START_ACTIVITY.GALLERY_VIEW);
		_screens.launch();
		_screens.top(GalleryViewActivity.class);
		_screens.closeAll();

		AppTestSupport.saveViewerSettings(_app, Settings.START_ACTIVITY.MATRIX_VIEW);
		_screens.launch();
		_screens.top(MatrixViewActivity.class);
		_screens.closeAll();

		settings = AppTestSupport.settings(_app);
		settings.setRecordMode(true);
		settings.saveToSharedPreferences(AppTestSupport.prefs(_app));
		_screens.launch();
		_screens.top(RecordViewActivity.class);
	}

	/**
	 * The start asks for the password until it is right. Back from the background after the
	 * timeout, any screen gives way to the start, which asks again; within it nothing is asked.
	 */
	@Test
	public void theAppPasswordIsAskedAtTheStartAndAgainAfterItsTimeout() throws Exception {
		Settings settings = AppTestSupport.settings(_app);
		settings.setAppPassword("1234");
		settings.setAppPasswordTimeoutMillis(60000);
		settings.saveToSharedPreferences(AppTestSupport.prefs(_app));

		_screens.launch();
		_screens.toasts();
		_screens.type("", "1111");
		_screens.click("OK");
		assertEquals(Arrays.asList("Wrong password"), _screens.toasts());
		_screens.type("", "1234");
		_screens.click("OK");
		_screens.top(CamerasActivity.class);

		_screens.closeAll();
		_screens.start(CamerasActivity.getActivityIntent(_app));
		_screens.top(CamerasActivity.class);
		assertNull(_screens.dialog());

		_screens.closeAll();
		WebCamViewerActivity.g_lLastLockCode = System.currentTimeMillis() - 61000;
		_screens.start(CamerasActivity.getActivityIntent(_app));
		assertTrue(_screens.top(WebCamViewerActivity.class).getIntent().getBooleanExtra(WebCamViewerActivity.EXTRA_KEY_FORCE_APP_PASSWORD, false));
		assertTrue(_screens.texts().contains("Enter the app password"));
	}

	/** The help's change log is shown by the start once, then the start goes on. */
	@Test
	public void theChangeLogAskedForByTheHelpIsShownOnce() throws Exception {
		Settings settings = AppTestSupport.settings(_app);
		settings.setLastChangeLogSeen(Settings.LAST_CHANGE_LOG_SEEN_OVERRIDE);
		settings.saveToSharedPreferences(AppTestSupport.prefs(_app));

		_screens.launch();
		assertNotNull(_screens.find("What's new"));
		_screens.click("OK");
		_screens.top(CamerasActivity.class);

		_screens.closeAll();
		_screens.launch();
		assertNull(_screens.dialog());
	}
}
