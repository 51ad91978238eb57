package com.obmetra.ipcamviewerBasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import com.obmetra.webcamdrivers.cameras.impl.AudioDriversTest;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxis;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * One camera full size, reached from the matrix and the gallery: its controls reach the camera's
 * driver, its audio the player, and its snapshots the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewActivityTest extends AppScreensBase {
	@Test
	public void theArrowsPresetsAndExtraButtonsReachTheCamerasDriver() throws Exception {
		_standIn = RecordTestSupport.startCamera();
		// The "2" given here reappears as camera=2 in each expected request below.
		AppTestSupport.addCamera(_app, "Yard", AppTestSupport.AXIS, "http://127.0.0.1:" + _standIn.getPort(), "2", true);
		AppTestSupport.saveViewerSettings(_app, Settings.START_ACTIVITY.MATRIX_VIEW);
		_screens.launch();
		MatrixViewActivity matrix = _screens.top(MatrixViewActivity.class);
		Screens.draw(matrix.getWindow().getDecorView());
		// Two taps at a quarter of the width and half the height land on Yard's cell and open it
		// full size, as the name check on the next line confirms.
		_screens.tap(matrix._matrixView.getWidth() / 4, matrix._matrixView.getHeight() / 2, 2);
		assertEquals("Yard", ((TextView) _screens.top(ImageViewActivity.class).findViewById(R.id.cameraName)).getText().toString());

		_screens.click("Left");
		_screens.click("Presets");
		_screens.click("1");
		_screens.click("Out...");
		_screens.click("Turn the output on");
		// The commands are sent from other threads, so the test polls the request log instead of
		// checking it right after the clicks.
		AppTestSupport.waitUntil(_screens, "the camera's commands", () -> _standIn.getRequestLog().contains("GET /axis-cgi/com/ptz.cgi?camera=2&move=left")
				&& _standIn.getRequestLog().contains("GET /axis-cgi/com/ptz.cgi?camera=2&gotoserverpresetno=1")
				&& _standIn.getRequestLog().contains("GET /axis-cgi/io/virtualinput.cgi?action=6:/"));
	}

	@Test
	public void listenPlaysTheCamerasToneTalkSendsTheMicrophoneAndAPresetIsSet() throws Exception {
		final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		// Every AudioTrack write arrives here; the lock guards pcm because the player writes while
		// the test reads its size and bytes.
		ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> {
			synchronized (pcm) {
				pcm.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(player);
		try {
			// The microphone permission and feature let the Talk button start sending audio.
			shadowOf(_app).grantPermissions(Manifest.permission.RECORD_AUDIO);
			shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
			_standIn = RecordTestSupport.startCamera();
			AppTestSupport.addCamera(_app, "Yard", CameraAxis.CAMERA_AXIS_IP_CAM, "http://127.0.0.1:" + _standIn.getPort(), "", true);
			AppTestSupport.saveViewerSettings(_app, Settings.START_ACTIVITY.GALLERY_VIEW);
			_screens.launch();
			_screens.click("Full size");
			final ImageViewActivity view = _screens.top(ImageViewActivity.class);

			_screens.click("Listen");
			// 2 * 8000 bytes hold 8000 16-bit samples.
			AppTestSupport.waitUntil(_screens, "a second of the tone", () -> pcm.size() >= 2 * 8000);
			short[] samples;
			synchronized (pcm) {
				samples = new short[pcm.size() / 2];
				// Each sample is two bytes with the low byte first, so the buffer is read as
				// little-endian shorts.
				ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
			}
			// 8000 / √2 ≈ 5657 is the root mean square of a sine wave whose peak is 8000.
			AudioDriversTest.assertTone("played", samples, 8000 / Math.sqrt(2));
			_screens.click("Listen");
			// Waits out writes already under way before taking the size; if the size is unchanged
			// half a second later, the player has stopped.
			_screens.waitFor(300);
			int iPlayed = pcm.size();
			_screens.waitFor(500);
			assertEquals(iPlayed, pcm.size());

			_screens.click("Talk");
			_screens.click("Set preset");
			_screens.click("4");
			AppTestSupport.waitUntil(_screens, "the talk and the preset", () -> _standIn.getRequestLog().contains("POST /axis-cgi/audio/transmit.cgi")
					&& _standIn.getRequestLog().contains("GET /axis-cgi/com/ptzconfig.cgi?setserverpresetno=4"));
			// Talk stays checked while it sends, and the next click turns it off before the
			// unreachable-camera part.
			assertTrue(view._talk.isChecked());
			_screens.click("Talk");

			// a camera that can't be reached: its listener turns Listen back
			_standIn.stop();
			_screens.click("Listen");
			AppTestSupport.waitUntil(_screens, "Listen turned back", () -> !view._listen.isChecked());
		} finally {
			// The listener was added through a static method, so it is removed even when an assert
			// fails, which keeps it out of later tests.
			ShadowAudioTrack.removeAudioDataListener(player);
		}
	}

	@Test
	public void aSnapshotLandsInTheGalleryAndOpensFullSize() throws Exception {
		_standIn = RecordTestSupport.startCamera();
		AppTestSupport.addCamera(_app, "Porch", AppTestSupport.GENERIC_URL, RecordTestSupport.getImageUrl(_standIn), "", true);
		AppTestSupport.saveViewerSettings(_app, Settings.START_ACTIVITY.GALLERY_VIEW);
		_screens.launch();
		_screens.click("Full size");
		final ImageViewActivity live = _screens.top(ImageViewActivity.class);
		// Snapshot needs a received picture first, and _lastFrame stays null until one arrives.
		AppTestSupport.waitUntil(_screens, "the camera's picture", () -> live._live._lastFrame != null);
		_screens.click("Snapshot");
		File[] snapshots = new File(AppTestSupport.settings(_app).getSnapshotDir(_app)).listFiles();
		// Exactly one file is expected; the app chooses its name, so the test reads it back from
		// the directory rather than building it.
		assertEquals(1, snapshots.length);
		assertEquals("Snapshot saved to " + snapshots[0].getAbsolutePath(), _screens.toasts().get(0));

		_screens.back();
		// Back in the gallery, the snapshot is listed under its file name.
		_screens.click(snapshots[0].getName());
		ImageViewActivity still = _screens.top(ImageViewActivity.class);
		assertEquals(snapshots[0].getName(), ((TextView) still.findViewById(R.id.cameraName)).getText().toString());
		// Decoded from the saved file, the picture is 320 pixels wide.
		assertEquals(320, ((BitmapDrawable) still._image.getDrawable()).getBitmap().getWidth());
		// A file has no camera to drive, so the control bar is hidden.
		assertEquals(View.GONE, still.findViewById(R.id.layoutControls).getVisibility());
	}
}
