package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraOnvifTest {
	/**
	 * With a user, the SOAP calls carry a WS-Security password digest and the snapshot HTTP digest
	 * authentication; a wrong password gets no frame.
	 */
	@Test
	public void aSnapshotComesThroughTheOnvifCallsOnlyWithTheRightPassword() throws Exception {
		StandInCamera standIn = new StandInCamera(0, "admin", "secret", StandInCamera.AuthMode.DIGEST);
		standIn.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			String strUrl = "http://127.0.0.1:" + standIn.getPort();
			CameraInterface camera = CameraFactory.getSingleton().createCamera(context, CameraOnvif.CAMERA_ONVIF_CAMERA2, strUrl, "admin", "secret", "");
			Bitmap bitmap = camera.getBitmap(320, 240, false);
			assertNotNull(bitmap);
			assertEquals(320, bitmap.getWidth());

			camera = CameraFactory.getSingleton().createCamera(context, CameraOnvif.CAMERA_ONVIF_CAMERA2, strUrl, "admin", "wrong", "");
			assertNull(camera.getBitmap(320, 240, false));
		} finally {
			standIn.stop();
		}
	}
}
