/*
 * Checks that two EDSR cameras pointed at two different fake devices each show their own device's
 * frames. startDeviceAndCreateCamera opens a control socket and a data socket on loopback and
 * builds a frame from a one-colour JPEG. A background task then answers the driver's login, start
 * and camera-select lines in that order, and after that sends one frame on the data socket for
 * each further control line. The test masks the top-left pixel of each camera's frame and compares
 * it with its device's colour.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraEverfocusEdsrSeriesTest {
	/** Keeps the top two bits of each colour channel, enough to tell red from blue after JPEG. */
	static final int COLOUR_MASK = 0xFFC0C0C0;

	/**
	 * Both server sockets of every fake device go here so that stop() closes them; closing them
	 * also ends the background tasks that are blocked on them.
	 */
	List<ServerSocket> _servers = new ArrayList<ServerSocket>();

	@After
	public void stop() throws Exception {
		for (ServerSocket server : _servers)
			server.close();
	}

	/** The static session of one device is not reused for a camera of another device. */
	@Test
	public void eachDevicesCameraShowsItsOwnDevicesFrames() throws Exception {
		CameraInterface camA = startDeviceAndCreateCamera(Color.RED);
		CameraInterface camB = startDeviceAndCreateCamera(Color.BLUE);
		try {
			// Worked example: Color.RED is 0xFFFF0000, and masking it gives 0xFFC00000; a decoded
			// pixel such as 0xFFFE0301 masks to the same value, so small JPEG drift still passes.
			assertEquals(Color.RED & COLOUR_MASK, camA.getBitmap(320, 240, true).getPixel(0, 0) & COLOUR_MASK);
			assertEquals(Color.BLUE & COLOUR_MASK, camB.getBitmap(320, 240, true).getPixel(0, 0) & COLOUR_MASK);
		} finally {
			((CameraEverfocusEdsrSeries) camB).closeConnections();
		}
	}

	/** A fake device on its own control port: it logs in anyone and sends a frame of iColor after each POLL. */
	CameraInterface startDeviceAndCreateCamera(int iColor) throws Exception {
		// Backlog 1 and port 0: one pending connection on a free loopback port, later read back
		// through getLocalPort.
		ServerSocket control = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ServerSocket data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		_servers.add(control);
		_servers.add(data);
		// A 16x16 bitmap of the single colour, so any pixel of the decoded frame, including (0,
		// 0), carries that colour.
		Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(iColor);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// Every frame sent on the data connection is these three bytes followed by the JPEG data.
		frame.write(new byte[] { 0x12, '4', 0 });
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, frame);
		// Runs the device on a pool thread while the camera is created and used on the test
		// thread; any exception, such as a socket closed by stop(), ends the task silently.
		CompletableFuture.runAsync(() -> {
			try (Socket s = control.accept()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
				OutputStream os = s.getOutputStream();
				// Each readLine waits for one command line from the driver before the matching
				// reply is written; the replies carry no line ending, and ACKSTART gives the data
				// socket's port.
				reader.readLine();
				os.write("ACKPASSWD 1".getBytes(StandardCharsets.US_ASCII));
				reader.readLine();
				os.write(("ACKSTART 1 " + data.getLocalPort()).getBytes(StandardCharsets.US_ASCII));
				reader.readLine();
				os.write("ACKXSETCAM 1".getBytes(StandardCharsets.US_ASCII));
				// The data connection is accepted only after ACKXSETCAM, so the driver has to
				// connect to the port it learned from ACKSTART.
				try (Socket d = data.accept()) {
					// One ACKPOLL and one frame per line received, until the driver closes the
					// control connection and readLine returns null.
					while (reader.readLine() != null) {
						os.write("ACKPOLL 1".getBytes(StandardCharsets.US_ASCII));
						d.getOutputStream().write(frame.toByteArray());
					}
				}
			} catch (Exception e) {
			}
		});
		// The fake accepts any login, so "user" and "pass" only need to be non-empty to be sent.
		return CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(), CameraEverfocusEdsrSeries.CAMERA_EDSR,
				"http://127.0.0.1:" + control.getLocalPort(), "user", "pass", "1");
	}
}
