package com.obmetra.ipcamviewerBasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdrivers.cameras.CameraFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInCamera;

/**
 * The ONVIF scan as the camera list reaches it ("Scan for cameras"), its WS-Discovery probe
 * pointed at the stand-in camera on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanOnvifActivityTest extends AppScreensBase {
	@Before
	public void startStandIn() throws Exception {
		_standIn = new StandInCamera(0, "admin", "secret", StandInCamera.AuthMode.DIGEST);
		_standIn.start();
		System.setProperty("onvif.discovery.address", "127.0.0.1");
		System.setProperty("onvif.discovery.port", Integer.toString(_standIn.getDiscoveryPort()));
	}

	@After
	public void clearProbeTarget() {
		System.clearProperty("onvif.discovery.address");
		System.clearProperty("onvif.discovery.port");
	}

	/** From the camera list's menu (or, with "Add camera", its add dialog) to a scan run to its end. */
	void scan(String strFrom) throws Exception {
		_screens.click(strFrom);
		_screens.click("Scan for cameras");
		_screens.click("Search the network (ONVIF)");
		_screens.click("Start");
		// waitUntil keeps letting time pass until the scan's _pd is null, which is taken as the
		// end of the scan.
		final ScanOnvifActivity scan = _screens.top(ScanOnvifActivity.class);
		AppTestSupport.waitUntil(_screens, "the end of the scan", () -> scan._pd == null);
	}

	@Test
	public void theScanFindsTheStandInAddsItAndTheViewerShowsItsFrame() throws Exception {
		_screens.launch();
		// Starting from "Add camera" reaches the scan through the add dialog, not through the
		// menu.
		scan("Add camera");
		_screens.click("Stand-in Camera (127.0.0.1)");
		_screens.click("Add");
		_screens.type("User", "admin");
		_screens.type("Password", "secret");
		_screens.click("Save");
		CameraRow row = AppTestSupport.fetchRow(_app, "Stand-in Camera (127.0.0.1)");
		// The stored type string begins with a space.
		assertEquals(" ONVIF Camera", row.type);
		assertEquals("http://127.0.0.1:" + _standIn.getPort(), row.url);

		// Cancel and Done back out to the gallery, which must then show the new camera's frame.
		_screens.click("Cancel");
		_screens.click("Done");
		final GalleryViewActivity gallery = _screens.top(GalleryViewActivity.class);
		AppTestSupport.waitUntil(_screens, "the camera's picture", () -> gallery._live._lastFrame != null);
		assertEquals(320, gallery._live._lastFrame.getWidth());
	}

	/** A Ch.# past the camera's one profile still gets the snapshot of a camera not shown large. */
	@Test
	public void aChannelPastTheProfilesStillGivesTheSnapshotInTheBackground() throws Exception {
		// Channel "2" lies past the camera's single profile, yet getBitmap must still return a
		// bitmap and not null.
		assertNotNull(CameraFactory.getSingleton().createCamera(_app, " ONVIF Camera", "http://127.0.0.1:" + _standIn.getPort(),
				"admin", "secret", "2").getBitmap(320, 240, false));
	}

	@Test
	public void aScanWithNoAnswerSaysThatNoCameraWasFound() throws Exception {
		_standIn.stop();
		_screens.start(CamerasActivity.getActivityIntent(_app));
		scan("Options");
		assertEquals(0, _screens.top(ScanOnvifActivity.class).getListView().getCount());
		assertTrue(_screens.texts().contains(_app.getString(R.string.scan_onvif_no_cameras_found)));
	}

	/** The probe carries its own message id, without which devices may not answer. */
	@Test
	public void theProbeCarriesAMessageId() throws Exception {
		// A plain socket on a free loopback port plays the device, so the test can read the
		// probe's raw bytes instead of answering it.
		DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try {
			// Overrides only the port set in startStandIn; the address stays 127.0.0.1.
			System.setProperty("onvif.discovery.port", Integer.toString(device.getLocalPort()));
			_screens.start(CamerasActivity.getActivityIntent(_app));
			scan("Options");
			DatagramPacket probe = new DatagramPacket(new byte[8192], 8192);
			// The probe sent during the scan waits in the socket's buffer, so receive returns it
			// even though the scan has already ended.
			device.receive(probe);
			// urn:uuid: must be followed by 36 hex digits and hyphens, the length of a textual
			// UUID; (?s) lets .* run across the XML's line breaks.
			assertTrue(new String(probe.getData(), 0, probe.getLength(), "UTF-8").matches("(?s).*<wsa:MessageID>urn:uuid:[-0-9a-f]{36}</wsa:MessageID>.*"));
		} finally {
			// Closed in finally, so the port is freed even when the assertion fails.
			device.close();
		}
	}

	@Test
	public void withoutANetworkTheScanSaysSo() throws Exception {
		_screens.start(CamerasActivity.getActivityIntent(_app));
		ConnectivityManager cm = (ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the connectivity manager reports no network before the scan
		// starts.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		scan("Options");
		assertTrue(_screens.texts().contains(_app.getString(R.string.scan_onvif_alert_no_network)));
	}

	/** The camera list's menu reaches the scan past the unpaid limit; the scan's Add keeps it. */
	@Test
	public void unpaidWithSixCamerasTheFoundCameraIsNotAdded() throws Exception {
		// Adds MAX_CAMERAS rows, which the expected message below gives as 6, so the list is at
		// the limit.
		for (int i = 1; i <= CamerasActivity.MAX_CAMERAS; i++) {
			AppTestSupport.addCamera(_app, "Camera " + i, AppTestSupport.GENERIC_URL, "http://127.0.0.1:1/image.jpg", "", false);
		}
		_screens.start(CamerasActivity.getActivityIntent(_app));
		scan("Options");
		_screens.click("Stand-in Camera (127.0.0.1)");
		// Takes the toasts shown so far, so the assertion below sees only the toast that Add
		// shows.
		_screens.toasts();
		_screens.click("Add");
		// Exactly one toast, the limit message formatted with 6.
		assertEquals(Arrays.asList(_app.getString(R.string.max_cameras_reached, 6)), _screens.toasts());
		// top throws unless the scan screen is still on top, so Add must not have left it.
		_screens.top(ScanOnvifActivity.class);
	}
}
