/*
 * Checks PlaybackTracker over frames saved for two cameras in a temporary record folder. Each test
 * first calls doSearch to place the tracker on a camera and a time, then steps through frames or
 * switches camera and reads the result from getCurrentImageFile. The step and switch calls are
 * expected to return false where no move is possible.
 */
package com.obmetra.ipcamviewerBasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import com.obmetra.ipcamviewerBasic.background.BackgroundRecord;
import com.obmetra.webcamdatabase.CameraRow;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTrackerTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	RecordSettings _rs;
	CameraRow _porch, _yard;
	String _strPorch, _strYard;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		_rs = RecordTestSupport.useRecordPath(app, _folder.newFolder("Record"));
		_porch = RecordTestSupport.addCamera(app, "Porch", "http://127.0.0.1:1/a.jpg");
		_yard = RecordTestSupport.addCamera(app, "Yard", "http://127.0.0.1:1/b.jpg");
		// The directory names are what doSearch uses to pick a camera's recordings.
		_strPorch = BackgroundRecord.createDirNameForCameraRow(_porch);
		_strYard = BackgroundRecord.createDirNameForCameraRow(_yard);
	}

	File frame(CameraRow row, String strDateTime) throws Exception {
		// Every frame has the same colour; only the time in the file name matters to the tracker.
		return RecordTestSupport.saveFrame(_rs, row, strDateTime, Color.GRAY);
	}

	@Test
	public void steppingCrossesMinutesAndDaysOfOneCameraAndStopsAtBothEnds() throws Exception {
		File first = frame(_porch, "2024-05-01 23:58:58");
		File second = frame(_porch, "2024-05-01 23:59:59");
		// Yard's frame at the same second must not be visited while stepping through Porch.
		frame(_yard, "2024-05-01 23:59:59");
		File last = frame(_porch, "2024-05-02 00:00:01");
		PlaybackTracker tracker = new PlaybackTracker(_rs);
		// Nothing lies between 23:50 and 23:58:58, so the search lands on the first frame.
		tracker.doSearch(_strPorch, 0, 23, 50, null);
		assertEquals(first, tracker.getCurrentImageFile());

		assertFalse(tracker.imageStepBackward(1));
		assertEquals(first, tracker.getCurrentImageFile());
		assertTrue(tracker.imageStepForward(1));
		assertEquals(second, tracker.getCurrentImageFile());
		// more than are left: stops at the last
		assertTrue(tracker.imageStepForward(5));
		assertEquals(last, tracker.getCurrentImageFile());
		// At the last frame a step returns false and leaves the position unchanged.
		assertFalse(tracker.imageStepForward(1));
		assertEquals(last, tracker.getCurrentImageFile());
		// Two steps back from the next day's frame cross midnight to 23:58:58.
		assertTrue(tracker.imageStepBackward(2));
		assertEquals(first, tracker.getCurrentImageFile());
	}

	@Test
	public void searchGoesToTheFirstFrameAtOrAfterTheTimeElseToTheLastBefore() throws Exception {
		frame(_porch, "2024-05-01 09:05:00");
		File f1437 = frame(_porch, "2024-05-01 14:37:00");
		File f1437b = frame(_porch, "2024-05-01 14:37:01");
		PlaybackTracker tracker = new PlaybackTracker(_rs);

		// No frame exists at 14:30 itself, so the search takes the first one at or after it,
		// 14:37:00, passing over 09:05.
		tracker.doSearch(_strPorch, 0, 14, 30, null);
		assertEquals(f1437, tracker.getCurrentImageFile());
		// With a file name given, the search lands on that file within the minute instead of on
		// the minute's first frame.
		tracker.doSearch(_strPorch, 0, 14, 37, f1437b.getName());
		assertEquals(f1437b, tracker.getCurrentImageFile());
		// Nothing exists at or after 20:00, so the search falls back to the latest earlier frame,
		// 14:37:01.
		tracker.doSearch(_strPorch, 0, 20, 0, null);
		assertEquals(f1437b, tracker.getCurrentImageFile());
		// Yard has no frames at all, and the search reports this with an exception.
		assertThrows(IllegalStateException.class, () -> tracker.doSearch(_strYard, 0, 14, 30, null));
	}

	@Test
	public void switchingCameraWrapsAroundAtTheNearestTime() throws Exception {
		frame(_porch, "2024-05-01 14:37:00");
		File porch30 = frame(_porch, "2024-05-01 14:37:30");
		frame(_yard, "2024-05-01 14:37:10");
		File yard40 = frame(_yard, "2024-05-01 14:37:40");
		PlaybackTracker tracker = new PlaybackTracker(_rs);
		tracker.doSearch(_strPorch, 0, 14, 37, porch30.getName());

		// From Porch at 14:37:30, Yard's 14:37:40 is 10 s away against 20 s for 14:37:10, so the
		// later frame wins.
		assertTrue(tracker.switchCamera(1));
		assertEquals(yard40, tracker.getCurrentImageFile());
		// Past the last camera the switch wraps to the first; from 14:37:40 the nearest Porch
		// frame is 14:37:30.
		assertTrue(tracker.switchCamera(1));
		assertEquals(porch30, tracker.getCurrentImageFile());
		assertTrue(tracker.switchCamera(-1));
		assertEquals(yard40, tracker.getCurrentImageFile());

		frame(_porch, "2024-05-01 15:00:00");
		tracker.doSearch(_strPorch, 0, 15, 0, null);
		// Yard's nearest frame is more than twenty minutes before 15:00, and the switch returns
		// false.
		assertFalse(tracker.switchCamera(1));
	}
}
