/*
 * Opens the upgrade, PayPal, record help, settings and zoom screens from a launch, through the
 * menus a user would tap. _screens and _app come from AppScreensBase. Settings.g_isAm and the
 * upgrade tracker's singleton are static, so both are cleared after each test to keep one test's
 * installer choice out of the next. One test records a frame into a temporary folder and follows
 * it from playback to the zoom.
 */
package com.obmetra.ipcamviewerBasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.webkit.WebView;
import android.widget.TextView;

import com.obmetra.inappbilling.OneTimeUpgradeActivity;
import com.obmetra.inappbilling.OneTimeUpgradeTracker;
import com.obmetra.recreation.PaypalActivity;
import com.obmetra.webcamdatabase.CameraRow;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/**
 * The upgrade, PayPal, record help, settings and web screens, each opened from the program's start
 * through the menus that lead to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensFromMenusTest extends AppScreensBase {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@After
	public void forgetTheInstaller() {
		// Null is the state the other tests rely on, and it leads them to the PayPal path.
		Settings.g_isAm = null;
		ReflectionHelpers.setStaticField(OneTimeUpgradeTracker.class, "g_singleton", null);
	}

	@Test
	public void installedFromTheStoreTheUpgradeMenuReportsBillingUnavailable() throws Exception {
		Settings.g_isAm = true;
		// The tracker's singleton is cleared so that no instance made before g_isAm was set is
		// used.
		ReflectionHelpers.setStaticField(OneTimeUpgradeTracker.class, "g_singleton", null);
		_screens.launch();
		_screens.click("Options");
		_screens.click("Upgrade");
		OneTimeUpgradeActivity upgrade = _screens.top(OneTimeUpgradeActivity.class);
		// The upgrade screen must show the billing-not-supported message and must leave the app
		// not upgraded.
		assertTrue(_screens.texts().contains(_app.getString(R.string.billing_not_supported_message)));
		assertFalse(UpgradeUtils.isUpgraded(upgrade));
	}

	@Test
	public void installedElsewhereTheUpgradeMenuOpensThePaypalPage() throws Exception {
		// With g_isAm left null, the same menu leads to PayPal, whose page loads from the app's
		// assets.
		_screens.launch();
		_screens.click("Options");
		_screens.click("Upgrade");
		WebView page = _screens.top(PaypalActivity.class).findViewById(R.id.web_content);
		assertEquals("file:///android_asset/paypal.html", Shadows.shadowOf(page).getLastLoadedUrl());
	}

	/** Starts the program on the matrix view, with one camera. */
	void launchTheMatrixWithACamera() throws Exception {
		// One enabled camera (the final true), with the matrix view saved as the start screen, so
		// the launch opens the viewer.
		AppTestSupport.addCamera(_app, "Porch", AppTestSupport.GENERIC_URL, "http://127.0.0.1:1/image.jpg", "", true);
		AppTestSupport.saveViewerSettings(_app, Settings.START_ACTIVITY.MATRIX_VIEW);
		_screens.launch();
	}

	@Test
	public void recordModeFromTheViewerMenuShowsItsHelp() throws Exception {
		launchTheMatrixWithACamera();
		_screens.click("Options");
		_screens.click("Actions");
		_screens.click("Record mode");
		TextView content = _screens.top(RecordHelpActivity.class).findViewById(R.id.help_content);
		assertTrue(content.getText().toString().startsWith("Record mode saves"));
	}

	/** OK on the settings returns to the camera list or the viewer whose menu opened them; back twice then leaves the viewer. */
	@Test
	public void okOnTheSettingsReturnsToTheScreenWhoseMenuOpenedThem() throws Exception {
		_screens.launch();
		// The menu item is selected directly rather than clicked, so follow must be called here to
		// open the settings, as click would otherwise do.
		_screens.top(CamerasActivity.class).onOptionsItemSelected(new RoboMenuItem(R.id.app_settings));
		_screens.follow();
		_screens.click("OK");
		_screens.top(CamerasActivity.class);
		// closeAll pops every screen and stops the services, so the second half launches from
		// nothing.
		_screens.closeAll();

		launchTheMatrixWithACamera();
		_screens.click("Options");
		_screens.click("Settings");
		_screens.click("OK");
		_screens.top(MatrixViewActivity.class);
		_screens.back();
		_screens.back();
		// top returns null only once the stack is empty, so the two back presses must have closed
		// every screen.
		assertNull(_screens.top());
	}

	@Test
	public void theZoomOfPlaybackShowsTheFrameInTheWebView() throws Exception {
		// useRecordPath also clears the record settings singleton, so this object is the one the
		// recorder will use.
		RecordSettings recordSettings = RecordTestSupport.useRecordPath(_app, _folder.newFolder("Record"));
		// the record screen starts the recorder, which would delete a recording this old
		recordSettings._iDiscardAfterDays = 0;
		CameraRow row = RecordTestSupport.addCamera(_app, "Porch", "http://127.0.0.1:1/image.jpg");
		// The recorder's own saveFrame writes a 64x48 red JPEG at quality 90 into the camera's
		// folder and returns its file.
		File frame = RecordTestSupport.saveFrame(recordSettings, row, "2024-05-01 09:05:00", Color.RED);
		Settings settings = AppTestSupport.saveViewerSettings(_app, Settings.START_ACTIVITY.MATRIX_VIEW);
		// Record mode is saved on, so the launched viewer offers Playback.
		settings.setRecordMode(true);
		settings.saveToSharedPreferences(AppTestSupport.prefs(_app));
		_screens.launch();
		_screens.click("Playback");
		final PlaybackViewActivity playback = _screens.top(PlaybackViewActivity.class);
		// waitUntil lets time pass until the playback tracker's current image is the saved frame.
		AppTestSupport.waitUntil(_screens, "the recorded frame", () -> frame.equals(playback._playbackTracker.getCurrentImageFile()));
		_screens.click("Options");
		_screens.click("Zoom");
		WebView web = _screens.top(WebActivity.class).findViewById(R.id.help_content);
		assertEquals("file://" + frame.getAbsolutePath(), Shadows.shadowOf(web).getLastLoadedUrl());
	}
}
