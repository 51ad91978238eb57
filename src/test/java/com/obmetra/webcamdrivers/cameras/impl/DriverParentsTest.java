package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInCamera;

/**
 * Drivers of the parents written for them, against the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriverParentsTest {
	StandInCamera _standIn;

	@After
	public void stop() {
		_standIn.stop();
	}

	CameraInterface startAndCreate(StandInCamera.AuthMode authMode, String strType) throws Exception {
		if (_standIn == null) {
			_standIn = new StandInCamera(0, "admin", "secret", authMode);
			_standIn.start();
		}
		Context context = RuntimeEnvironment.getApplication();
		return CameraFactory.getSingleton().createCamera(context, strType, "http://127.0.0.1:" + _standIn.getPort(),
				"admin", "secret", "1");
	}

	/**
	 * CameraGrandtecWifiCam and CameraAviosys9000n9100Series (snapshots; Orite streams while
	 * shown large and falls back to them), CameraCip06Series, CameraDlinkDcs5610.
	 */
	@Test
	public void snapshotAndStreamDriversFetchAFrame() throws Exception {
		String[] types = { "Internet EYE MPEG4 Camera", "Orite PT-300", "Shixin IP-109", "Vivotek PT8133" };
		for (String strType : types) {
			Bitmap bitmap = startAndCreate(StandInCamera.AuthMode.BASIC, strType).getBitmap(320, 240, true);
			assertNotNull(strType, bitmap);
			assertEquals(strType, 320, bitmap.getWidth());
		}
	}

	@Test
	public void foscamHdSendsItsCommandWithTheCredentialsInTheQuery() throws Exception {
		CameraInterface cam = startAndCreate(StandInCamera.AuthMode.NONE, "Foscam C1");
		assertTrue(cam.panKeyDown(PanDirection.Left));
		assertTrue(_standIn.getRequestLog().contains("GET /cgi-bin/CGIProxy.fcgi?cmd=ptzMoveLeft&usr=admin&pwd=secret"));
	}

	/**
	 * CameraVstarcamH6837V2FoscamClone, the helper of CameraVstarcamH6837VcH264: the snapshot of
	 * a camera not shown large comes through it (option 32 keeps a small one rather than going on
	 * to the stream), and so does the zoom, which the ZiLink's lens starts with command 16.
	 */
	@Test
	public void vstarcamH264SnapshotAndZoomGoThroughItsFoscamCloneHelper() throws Exception {
		CameraInterface cam = startAndCreate(StandInCamera.AuthMode.BASIC, "ZiLink DH43S");
		cam.setBitOptions(32L);
		assertNotNull(cam.getBitmap(320, 240, false));
		assertTrue(cam.zoomKeyDown(CameraInterface.ZOOM.IN));
		assertEquals(Arrays.asList("GET /cgi-bin/decoder_control.cgi?onestep=0&command=16&user=admin&pwd=secret"),
				_standIn.getRequestLog());
	}

	/**
	 * CameraDahuaDvrRtsp on the web port: it logs in over RPC2 with the hashed password, learns
	 * the RTSP port there and sends PTZ on that session.
	 */
	@Test
	public void dahuaRtspOnTheWebPortPansOverRpc2() throws Exception {
		CameraInterface cam = startAndCreate(StandInCamera.AuthMode.BASIC, "Dahua Camera RTSP");
		assertTrue(cam.panKeyDown(PanDirection.Left));
		String strLast = _standIn.getRequestLog().get(_standIn.getRequestLog().size() - 1);
		assertTrue(strLast, strLast.startsWith("POST /RPC2 ") && strLast.contains("\"ptz.start\"") && strLast.contains("\"Left\""));
	}

	@Test
	public void blueIrisLogsInThroughItsJsonInterface() throws Exception {
		CameraInterface cam = startAndCreate(StandInCamera.AuthMode.NONE, "Blue Iris v3 H.264");
		// the stand-in answers no session, so there is no frame
		assertNull(cam.getBitmap(320, 240, false));
		assertTrue(_standIn.getRequestLog().contains("POST /json"));
		assertFalse(_standIn.getRequestLog().contains("GET /image/"));
	}
}
