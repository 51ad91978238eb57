/*
 * Runs PlaybackViewActivity over a temporary recording with four Porch frames and one Yard frame,
 * each a distinct colour, and checks which frame is shown after each control is used. waitForFrame
 * is the shared sync point: it runs the main looper until the tracker, the search thread, the
 * playback speed and the date-time text all agree on one frame. The tests step with the back and
 * play buttons and the time pickers, replay a motion event from the recent list, and copy the
 * shown frame as a snapshot.
 */
package com.obmetra.ipcamviewerBasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obmetra.ipcamviewerBasic.background.BackgroundRecord;
import com.obmetra.ipcamviewerBasic.background.MotionEventMarkers;
import com.obmetra.webcamdatabase.CameraRow;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** In the start's graphics mode, where the frames are decoded from their files by native code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackViewActivityTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	Application _app;
	RecordSettings _recordSettings;
	CameraRow _porch;
	File _f0905, _f1437, _f1437b, _f1438;
	ActivityController<PlaybackViewActivity> _controller;

	@Before
	public void setUp() throws Exception {
		_app = RuntimeEnvironment.getApplication();
		_recordSettings = RecordTestSupport.useRecordPath(_app, _folder.newFolder("Record"));
		_porch = RecordTestSupport.addCamera(_app, "Porch", "http://127.0.0.1:1/image.jpg");
		// Yard gives the camera spinner a second entry; only Porch is played back.
		CameraRow yard = RecordTestSupport.addCamera(_app, "Yard", "http://127.0.0.1:1/image.jpg");
		_f0905 = RecordTestSupport.saveFrame(_recordSettings, _porch, "2024-05-01 09:05:00", Color.RED);
		_f1437 = RecordTestSupport.saveFrame(_recordSettings, _porch, "2024-05-01 14:37:00", Color.GREEN);
		_f1437b = RecordTestSupport.saveFrame(_recordSettings, _porch, "2024-05-01 14:37:01", Color.BLUE);
		_f1438 = RecordTestSupport.saveFrame(_recordSettings, _porch, "2024-05-01 14:38:00", Color.YELLOW);
		RecordTestSupport.saveFrame(_recordSettings, yard, "2024-05-01 14:37:00", Color.CYAN);
	}

	@After
	public void tearDown() {
		if (_controller != null)
			_controller.pause().stop().destroy();
	}

	/** Runs the UI thread until the screen shows the frame, playback stopped. */
	static void waitForFrame(PlaybackViewActivity activity, File frame) throws Exception {
		// All four conditions must hold: the tracker is on the frame, playback has stopped, no
		// search thread is running and the text shows that frame's title. Any one of them alone
		// can be true before the screen catches up.
		Callable<Boolean> shown = () -> frame.equals(activity._playbackTracker.getCurrentImageFile())
				&& activity._playbackTracker.getFramesPerSecond() == 0 && activity._threadSearch == null
				&& MotionEventMarkers.prettyPrintEventTitle(frame.getName(), false, true).equals(activity._txtDatetime.getText().toString());
		long lDeadline = System.currentTimeMillis() + 10000;
		// Idling runs what the search and playback threads post, and the 10 s limit keeps a screen
		// that never shows the frame from hanging the test.
		while (!shown.call() && System.currentTimeMillis() < lDeadline) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// On failure the message shows the text on screen against the wanted file name.
		assertTrue("shows " + activity._txtDatetime.getText() + ", wanted " + frame.getName(), shown.call());
	}

	@Test
	public void listsTheRecordingAndStepsThroughItsFramesByButtonsAndTimePickers() throws Exception {
		_controller = Robolectric.buildActivity(PlaybackViewActivity.class).setup();
		PlaybackViewActivity activity = _controller.get();
		// starts at the newest minute recorded
		waitForFrame(activity, _f1438);
		// The newest recorded day and the Porch camera are preselected.
		assertEquals("2024-05-01", activity._spinnerDate.getSelectedItem());
		assertEquals(BackgroundRecord.createDirNameForCameraRow(_porch), activity._spinnerCameraNames.getSelectedItem());

		activity.findViewById(R.id.btnBack).performClick();
		// From 14:38 the back button lands on 09:05, the earliest frame recorded.
		waitForFrame(activity, _f0905);
		activity.findViewById(R.id.btnPlay).performClick();
		// Play runs to the last frame, where waitForFrame also sees the speed back at 0.
		waitForFrame(activity, _f1438);

		activity._spinnerHour.setSelection(14);
		// Picks hour index 14 and minute index 3 before searching, and the expected frame is
		// 14:37:00.
		activity._spinnerMinute.setSelection(3);
		activity.findViewById(R.id.btnSearch).performClick();
		waitForFrame(activity, _f1437);
		// After a search the speed reads x 0, which means playback has stopped.
		assertEquals("x 0", ((TextView) activity.findViewById(R.id.speed)).getText().toString());
	}

	@Test
	public void aMotionEventMarkedWhileRecordingIsListedAndPlaysBack() throws Exception {
		// Marking 14:37:01 as a motion event makes it the starting frame instead of the newest
		// minute.
		MotionEventMarkers.addMotionEventMarker(_recordSettings.getRecordPath(), _f1437b.getAbsolutePath());
		_controller = Robolectric.buildActivity(PlaybackViewActivity.class).setup();
		PlaybackViewActivity activity = _controller.get();
		// starts at the newest motion event
		waitForFrame(activity, _f1437b);
		activity.findViewById(R.id.btnPlay).performClick();
		waitForFrame(activity, _f1438);

		activity.findViewById(R.id.btnRecent).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.findViewById(android.R.id.list);
		// The single marker is the only entry in the recent list.
		assertEquals(1, list.getAdapter().getCount());
		String strMarker = MotionEventMarkers.getMotionEventMarkerFromFramePath(_recordSettings.getRecordPath(), _f1437b.getAbsolutePath());
		assertEquals(MotionEventMarkers.prettyPrintEventTitle(strMarker, false, false),
				((RecentListDialogUtils.IconTextItem) list.getAdapter().getItem(0))._strText1);
		// Clicking the entry goes back from 14:38 to the marked frame.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitForFrame(activity, _f1437b);
	}

	@Test
	public void snapshotFromTheMenuCopiesTheFrameShown() throws Exception {
		_controller = Robolectric.buildActivity(PlaybackViewActivity.class).setup();
		PlaybackViewActivity activity = _controller.get();
		waitForFrame(activity, _f1438);
		activity.findViewById(R.id.menu).performClick();
		// The first item of the menu dialog takes the snapshot.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Idles the main looper so work posted by the click finishes before the file is checked.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		File snapshot = new File(activity._settings.getSnapshotDir(activity), _f1438.getName());
		assertTrue(snapshot.exists());
		// The snapshot keeps the frame's file name in the snapshot directory, and its equal size
		// shows the whole frame file was copied.
		assertEquals(_f1438.length(), snapshot.length());
	}
}
