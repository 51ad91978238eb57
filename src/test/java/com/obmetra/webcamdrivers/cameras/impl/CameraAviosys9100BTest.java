package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInCamera;

/**
 * The video server driver against stand-in cameras.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraAviosys9100BTest {
	List<StandInCamera> _standIns = new ArrayList<StandInCamera>();

	@After
	public void stop() {
		for (StandInCamera standIn : _standIns) {
			standIn.stop();
		}
	}

	@Test
	public void eachVideoServerIsSwitchedToTheChannelOfItsCamera() throws Exception {
		for (int i = 0; i < 2; i++) {
			StandInCamera standIn = new StandInCamera(0, null, null, StandInCamera.AuthMode.NONE);
			// Added to the list before it starts, so teardown reaches it.
			_standIns.add(standIn);
			standIn.start();
			CameraInterface cam = CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(),
					CameraAviosys9100B.CAMERA_AVIOSYS_9100B, "http://127.0.0.1:" + standIn.getPort(), "", "", "1");
			// The request log is checked only after a frame has been fetched.
			assertNotNull(cam.getBitmap(320, 240, true));
			assertTrue(standIn.getRequestLog().contains("GET /SetChannel.cgi?Channel=0"));
		}
	}
}
