/*
 * Checks that a regional traffic-camera provider resolves a camera name through its list of root
 * URLs. The test adds a list parsed from text to the provider's own map, then creates cameras and
 * checks getUrlRoot and one fetched frame. A root missing from the list, and a TrafficLand root
 * while the static g_bIgnoreTL flag is true, both give a null URL root. stop() sets the flag back
 * to true because the test leaves it false.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.StringReader;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTrafficCamsGenericTest {
	StandInCamera _standIn;

	@After
	public void stop() {
		// g_bIgnoreTL is static and shared by every test in the run; the test ends with it set to
		// false, so it is put back to true here.
		CameraFactory.g_bIgnoreTL = true;
		_standIn.stop();
	}

	@Test
	public void trafficCamFetchesThePictureItsListNames() throws Exception {
		_standIn = new StandInCamera(0, null, null, StandInCamera.AuthMode.NONE);
		_standIn.start();
		// The list text below is an IMAGE line naming this root, followed by a tab-indented entry
		// that maps "Main St" to main.jpg.
		String strRoot = "http://127.0.0.1:" + _standIn.getPort() + "/cams/";
		Context context = RuntimeEnvironment.getApplication();
		CameraFactory factory = CameraFactory.getSingleton();
		// a list pointing at this machine, added to the region's shipped one
		((CameraTrafficCamsGeneric.CameraProvider) factory.getProvider("Traffic Cams US,OH")).getRootUrls(context)
				.putAll(TrafficCamUtils.readRootUrls(new BufferedReader(new StringReader(
						"# test\nIMAGE\t" + strRoot + "\n\tMain St\tmain.jpg\n"))));

		CameraInterface cam = factory.createCamera(context, "Traffic Cams US,OH", strRoot, null, null, "Main St");
		assertEquals(strRoot + "main.jpg", cam.getUrlRoot());
		Bitmap bitmap = cam.getBitmap(320, 240, true);
		assertNotNull(bitmap);
		// The width equals the 320 asked for.
		assertEquals(320, bitmap.getWidth());

		// a root the list doesn't hold has no URL, so the camera counts as invalid
		assertNull(factory.createCamera(context, "Traffic Cams US,OH", "http://127.0.0.1:1/", null, null, "x").getUrlRoot());

		// so has a TrafficLand root while public TL cameras are off, as on a fresh install
		String strTlRoot = "http://127.0.0.1:1/tl/%s/";
		((CameraTrafficCamsGeneric.CameraProvider) factory.getProvider("Traffic Cams US,NY")).getRootUrls(context)
				.putAll(TrafficCamUtils.readRootUrls(new BufferedReader(new StringReader("TRAFFICLAND\t" + strTlRoot + "\n\t7\n"))));
		// With the flag true the TrafficLand root gives no URL root, so its cameras count as
		// invalid.
		CameraFactory.g_bIgnoreTL = true;
		assertNull(factory.createCamera(context, "Traffic Cams US,NY", strTlRoot, null, null, "7").getUrlRoot());
		CameraFactory.g_bIgnoreTL = false;
		assertEquals(strTlRoot + "7", factory.createCamera(context, "Traffic Cams US,NY", strTlRoot, null, null, "7").getUrlRoot());
	}
}
