package com.obmetra.ipcamviewerBasic.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obmetra.ipcamviewerBasic.PlaybackTracker;
import com.obmetra.ipcamviewerBasic.RecordSettings;
import com.obmetra.ipcamviewerBasic.RecordTestSupport;
import com.obmetra.ipcamviewerBasic.Settings;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	Application _app;
	StandInCamera _camera;
	RecordSettings _recordSettings;

	@Before
	public void setUp() throws Exception {
		_app = RuntimeEnvironment.getApplication();
		_camera = RecordTestSupport.startCamera();
		_recordSettings = RecordTestSupport.useRecordPath(_app, _folder.newFolder("Record"));
	}

	@After
	public void tearDown() {
		_camera.stop();
	}

	/**
	 * Walks date folders, then minute folders, then this camera's folder in each minute; a minute
	 * without that folder gives null from listFiles and is skipped.
	 */
	static List<File> framesOf(RecordSettings rs, CameraRow row) {
		List<File> frames = new ArrayList<File>();
		String strCamDir = BackgroundRecord.createDirNameForCameraRow(row);
		for (File fDate : PlaybackTracker.getRecordDirFiles(new File(rs.getRecordPath()), false)) {
			for (File fMinute : PlaybackTracker.getRecordDirFiles(fDate, false)) {
				File[] files = new File(fMinute, strCamDir).listFiles();
				for (int i = 0; files != null && i < files.length; i++)
					frames.add(files[i]);
			}
		}
		return frames;
	}

	/** Turns record mode on and starts the record service as the camera list does. */
	ServiceController<RecordService> startRecordService() {
		SharedPreferences prefs = _app.getSharedPreferences(Settings.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		settings.setRecordMode(true);
		settings.saveToSharedPreferences(prefs);

		// The intent is taken from what the app asked to start, so the test checks that the
		// service the app starts is RecordService, not a service it built itself.
		RecordService.actionRestartService(_app);
		Intent started = Shadows.shadowOf(_app).getNextStartedService();
		assertEquals(RecordService.class.getName(), started.getComponent().getClassName());
		// Flags 0 and start id 1 deliver the captured intent once, as a first start.
		return Robolectric.buildService(RecordService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void recordModeSavesTheCameraFramesOnceTheServiceIsStartedAsTheCameraListStartsIt() throws Exception {
		CameraRow row = RecordTestSupport.addCamera(_app, "Front door", RecordTestSupport.getImageUrl(_camera));
		ServiceController<RecordService> service = startRecordService();

		long lDeadline = System.currentTimeMillis() + 15000;
		// Polls every 100 ms for up to 15 s until three frames exist; on a timeout the assert
		// below reports the count.
		while (framesOf(_recordSettings, row).size() < 3 && System.currentTimeMillis() < lDeadline)
			Thread.sleep(100);
		service.destroy();

		List<File> frames = framesOf(_recordSettings, row);
		assertTrue("frames saved: " + frames.size(), frames.size() >= 3);
		// the oldest frame: the newest may still be being written
		File frame = Collections.min(frames);
		assertTrue(frame.getName(), BackgroundRecord.getFrameMillis(frame.getName()) > 0);
		byte[] jpeg = Files.readAllBytes(frame.toPath());
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(320, bitmap.getWidth());
		assertEquals(240, bitmap.getHeight());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void motionSeenWhileRecordingMarksAnEventOnASavedFrame() throws Exception {
		// the stand-in's frames change colour from one to the next
		CameraRow row = RecordTestSupport.addCamera(_app, "Yard", RecordTestSupport.getImageUrl(_camera));
		// Motion detection is a bit in the row's options, written back with updateRow before the
		// service is started.
		row.bitOptions |= PerCameraBitOptions.MOTION_DETECTION;
		WebCamCamerasDb db = new WebCamCamerasDb(_app).open();
		db.updateRow(row);
		db.close();
		ServiceController<RecordService> service = startRecordService();

		String strRecordPath = _recordSettings.getRecordPath();
		long lDeadline = System.currentTimeMillis() + 15000;
		// Waits up to 15 s for the first motion marker to appear.
		while (MotionEventMarkers.getMotionEventMarkers(strRecordPath).length == 0 && System.currentTimeMillis() < lDeadline)
			Thread.sleep(100);
		service.destroy();

		String[] markers = MotionEventMarkers.getMotionEventMarkers(strRecordPath);
		assertTrue("motion events: " + markers.length, markers.length > 0);
		// The marker must lead back to a frame that exists, inside this camera's folder.
		File frame = new File(MotionEventMarkers.getFramePathFromMotionEventMarker(strRecordPath, markers[0]));
		assertTrue(frame.getPath(), frame.exists());
		assertEquals(BackgroundRecord.createDirNameForCameraRow(row), frame.getParentFile().getName());
	}
}
