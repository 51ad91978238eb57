package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInCamera;

/** The extra buttons of the full-size view send their label's command, and stop it on release. */
@RunWith(RobolectricTestRunner.class)
public class ExtraButtonCommandsTest {
	StandInCamera _standIn;

	@After
	public void stop() {
		if (_standIn != null)
			_standIn.stop();
	}

	CameraInterface createOnStandIn(String strType) throws Exception {
		_standIn = new StandInCamera(0, "admin", "secret", StandInCamera.AuthMode.BASIC);
		_standIn.start();
		return CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(), strType,
				"http://127.0.0.1:" + _standIn.getPort(), "admin", "secret", "1");
	}

	@Test
	public void wisonIrisOpenSendsThePelcoIrisOpenCommand() throws Exception {
		createOnStandIn(CameraWisonA5P201.CAMERA_WISON_A5P201).extraButtonKeyDown(ExtraButtons.EXTRA_LABEL.IRIS_INCR);
		// The log has to hold exactly this one request, so any extra request, such as a status
		// read, would fail the test.
		assertEquals(Arrays.asList("GET /vb.htm?setptz=ff010200000003"), _standIn.getRequestLog());
	}

	/** The stand-in's params give no contrast, so the step starts in the 0-6 range. */
	@Test
	public void vstarcamContrastStepStaysInItsRangeWhenTheCameraGivesNone() throws Exception {
		assertTrue(createOnStandIn(CameraVstarcamH6837.CAMERA_VSTARCAM_H6837).extraButtonKeyDown(ExtraButtons.EXTRA_LABEL.CONTRAST_DECR));
		// The params read comes first, then one control request with param 2 set to 2.
		assertEquals(Arrays.asList("GET /get_params.cgi", "GET /cgi-bin/camera_control.cgi?param=2&value=2"), _standIn.getRequestLog());
	}

	@Test
	public void anxinFocusAndIrisMotorsStopOnRelease() throws Exception {
		// The handler thread adds to this list while the test thread reads it afterwards, so every
		// add is made under its lock.
		List<String> bodies = new ArrayList<String>();
		HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/", exchange -> {
			synchronized (bodies) {
				bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			// Every request gets result 0 under both a lower-case and a capitalised key, one reply
			// for both drivers, whose bodies use different key styles.
			byte[] reply = "{\"Result\":0,\"result\":0}".getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(reply);
			}
		});
		web.start();
		try {
			// Each driver sends a press and then a release, so the bodies come in the order press
			// and release of the first type, then press and release of the second.
			for (String strType : new String[] { CameraAnxinRtsp3.CAMERA_DAHUA_NVR5200, CameraAnxinRtsp4.CAMERA_SUNBA_405_D20X_ECO }) {
				CameraInterface cam = CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(), strType,
						"http://127.0.0.1:" + web.getAddress().getPort(), "admin", "secret", "1");
				assertTrue(strType, cam.extraButtonKeyDown(ExtraButtons.EXTRA_LABEL.FOCUS_INCR));
				assertTrue(strType, cam.extraButtonKeyUp(ExtraButtons.EXTRA_LABEL.FOCUS_INCR));
			}
		} finally {
			web.stop(0);
		}
		// Four bodies: the first driver's code 13 with start 0 on press and start 1 on release,
		// then the second's Cmd 13 with IsStop 0 and then IsStop 1.
		assertEquals(4, bodies.size());
		assertTrue(bodies.get(0), bodies.get(0).contains("{\"code\":13,\"start\":0,\"speed\":5}"));
		assertTrue(bodies.get(1), bodies.get(1).contains("{\"code\":13,\"start\":1,\"speed\":5}"));
		assertTrue(bodies.get(2), bodies.get(2).contains("{\"Cmd\":13,\"IsStop\":0,\"Speed\":1}"));
		assertTrue(bodies.get(3), bodies.get(3).contains("{\"Cmd\":13,\"IsStop\":1,\"Speed\":1}"));
	}
}
