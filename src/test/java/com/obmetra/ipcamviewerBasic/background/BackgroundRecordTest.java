/*
 * Checks how the background recorder looks after the record folder. Frames are laid out as date,
 * minute and camera folders. Once a size limit is passed the oldest minutes are removed, old days
 * are removed when recording starts, and an IP camera is saved at most once per rate. The tests
 * also check that motion markers convert to frame paths and back. Each test records into its own
 * temporary folder, set up in setUp.
 */
package com.obmetra.ipcamviewerBasic.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obmetra.common.Ptr;
import com.obmetra.ipcamviewerBasic.RecordSettings;
import com.obmetra.ipcamviewerBasic.RecordTestSupport;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRecordTest {
	static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	Application _app;
	RecordSettings _rs;

	@Before
	public void setUp() throws Exception {
		_app = RuntimeEnvironment.getApplication();
		_rs = RecordTestSupport.useRecordPath(_app, _folder.newFolder("Record"));
	}

	/** A frame file of the given size, as the recorder lays it out. */
	File frame(long lMillis, int iBytes) throws Exception {
		// The path follows the recorder's own layout, date/minute/camera/file, so a frame's second
		// and third parents are its minute and date folders.
		File f = BackgroundRecord.getFrameFile(_rs.getRecordPath(), "Porch_1", lMillis);
		f.getParentFile().mkdirs();
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		// setLength gives the file the wanted size without writing any frame data.
		raf.setLength(iBytes);
		raf.close();
		return f;
	}

	@Test
	public void pastTheRecycleSizeTheOldestMinutesGoButNeverTheNewestAndTheirMarkersWithThem() throws Exception {
		// The expected result fits a 1 MB limit: four 400 KB frames make 1600 KB, dropping minute
		// 0 leaves 1200 KB, still over, and dropping minute 1 leaves 800 KB.
		RecordTestSupport.setLimits(_rs, 1, 0);
		long lStart = RecordTestSupport.millis("2024-05-01 10:00:00");
		File[] frames = new File[4];
		for (int i = 0; i < 3; i++)
			frames[i] = frame(lStart + i * 60000, 400 * 1024);
		// The marker on the oldest frame must be removed along with its minute.
		MotionEventMarkers.addMotionEventMarker(_rs.getRecordPath(), frames[0].getAbsolutePath());
		BackgroundRecord record = new BackgroundRecord(_app, _rs);
		record.start();

		frames[3] = frame(lStart + 3 * 60000, 400 * 1024);
		record.frameSaved(frames[3]);
		// Two parents up is the minute folder, so the whole minute is gone, not just the file.
		assertFalse(frames[0].getParentFile().getParentFile().exists());
		assertFalse(frames[1].exists());
		assertTrue(frames[2].exists());
		assertTrue(frames[3].exists());
		assertEquals(0, MotionEventMarkers.getMotionEventMarkers(_rs.getRecordPath()).length);

		// still past the size: the older minute goes, the newest stays however large
		File big = frame(lStart + 3 * 60000 + 1000, 2 * 1024 * 1024);
		// Now 400 + 400 + 2048 = 2848 KB; dropping minute 2 leaves 2448 KB, all in the newest
		// minute, which stays though still over the limit.
		record.frameSaved(big);
		assertFalse(frames[2].exists());
		assertTrue(frames[3].exists());
		assertTrue(big.exists());
	}

	@Test
	public void daysOlderThanTheDiscardAgeAreDeletedWhenRecordingStarts() throws Exception {
		// Here 30 is the discard age in days: a frame 31 days old is past it, and one 29 days old
		// is not.
		RecordTestSupport.setLimits(_rs, 0, 30);
		long lNow = System.currentTimeMillis();
		File old = frame(lNow - 31 * DAY_MILLIS, 10);
		File kept = frame(lNow - 29 * DAY_MILLIS, 10);
		new BackgroundRecord(_app, _rs).start();
		// Three parents up is the date folder, so the whole day is removed.
		assertFalse(old.getParentFile().getParentFile().getParentFile().exists());
		assertTrue(kept.exists());
	}

	@Test
	public void anIpCameraIsSavedOnlyOnceEachRateSeconds() throws Exception {
		StandInCamera camera = RecordTestSupport.startCamera();
		RecordTestSupport.addCamera(_app, "Porch", RecordTestSupport.getImageUrl(camera));
		RecordTestSupport.setRates(_rs, 60, 60);
		// The saved-frame count is static and shared between tests, so the test measures the rise
		// from this value.
		int iSavedBefore = BackgroundRecord.getFramesSaved();
		BackgroundRecord record = new BackgroundRecord(_app, _rs);
		record.start();
		long lDeadline = System.currentTimeMillis() + 10000;
		while (BackgroundRecord.getFramesSaved() == iSavedBefore && System.currentTimeMillis() < lDeadline)
			Thread.sleep(50);
		// The extra 1.5 s gives a second save the chance to happen; with a 60 s rate none should.
		Thread.sleep(1500);
		record.stop();
		camera.stop();
		assertEquals(1, BackgroundRecord.getFramesSaved() - iSavedBefore);
	}

	@Test
	public void markersAndFramePathsConvertBothWays() throws Exception {
		File f = frame(RecordTestSupport.millis("2024-05-01 14:37:01"), 10);
		String strMarker = MotionEventMarkers.getMotionEventMarkerFromFramePath(_rs.getRecordPath(), f.getAbsolutePath());
		// The marker is the frame's path relative to the record path.
		assertEquals("2024-05-01/14-37/Porch_1/2024-05-01_14-37-01-000.jpg", strMarker);
		assertEquals(f.getAbsolutePath(), MotionEventMarkers.getFramePathFromMotionEventMarker(_rs.getRecordPath(), strMarker));
		// A path outside the record path has no marker.
		assertNull(MotionEventMarkers.getMotionEventMarkerFromFramePath(_rs.getRecordPath(), _folder.getRoot().getAbsolutePath() + "/x.jpg"));

		Ptr<String> pDate = new Ptr<String>(), pCam = new Ptr<String>(), pImage = new Ptr<String>();
		Ptr<Integer> pHour = new Ptr<Integer>(), pMinute = new Ptr<Integer>();
		assertTrue(MotionEventMarkers.getMotionEventMarkerInfo(strMarker, pDate, pCam, pHour, pMinute, pImage));
		assertEquals("2024-05-01|Porch_1|14|37|" + f.getName(),
				pDate.get() + "|" + pCam.get() + "|" + pHour.get() + "|" + pMinute.get() + "|" + pImage.get());
		// A marker without minute and camera folders does not parse, so the call gives false.
		assertFalse(MotionEventMarkers.getMotionEventMarkerInfo("2024-05-01/" + f.getName(), pDate, pCam, pHour, pMinute, pImage));

		StringBuilder bufDateTime = new StringBuilder(), bufName = new StringBuilder();
		MotionEventMarkers.getEventParts(strMarker, bufDateTime, bufName);
		// 14:37:01 on 2024-05-01 shows as 05/01/2024 02:37:01PM, month first with a 12-hour clock.
		assertEquals("05/01/2024 02:37:01PM|Porch_1", bufDateTime + "|" + bufName);
	}
}
