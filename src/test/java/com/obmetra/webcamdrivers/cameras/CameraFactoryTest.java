/*
 * Creates camera drivers from CameraRow values and from CameraFactory directly, and checks them
 * against a StandInCamera server on a loopback port that requires digest authentication as
 * admin:secret. Frames are judged by their width and by the brightness of the centre pixel, and
 * driver requests by the server's request log. Further tests cover unknown types, the map from
 * compatible model names to driver types, and long bit options reaching a driver's int override.
 * Native graphics mode gives decoded JPEG frames real pixels.
 */
package com.obmetra.webcamdrivers.cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.obmetra.webcamdatabase.CameraRow;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInCamera;

/**
 * Cameras created through the registry as the matrix view creates them, against the stand-in
 * camera on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraFactoryTest {
	static final String GENERIC_URL = " Generic URL (e.g. http://x.com/image.jpg)";
	static final String AXIS_2400 = "Axis 2400 Server Series";

	Context _context;
	StandInCamera _standIn;
	String _strUrlRoot;

	@Before
	public void setUp() throws Exception {
		_context = RuntimeEnvironment.getApplication();
		// Created with port 0; the URL root uses the port that getPort reports once the server has
		// started.
		_standIn = new StandInCamera(0, "admin", "secret", StandInCamera.AuthMode.DIGEST);
		_standIn.start();
		_strUrlRoot = "http://127.0.0.1:" + _standIn.getPort();
	}

	@After
	public void tearDown() {
		_standIn.stop();
	}

	/**
	 * Fills only the type, URL, account, instance and bit options; portOverrides is an empty
	 * string rather than null.
	 */
	static CameraRow row(String strType, String strUrl, String strPassword, String strCamInstance, long lBitOptions) {
		CameraRow row = new CameraRow();
		row.type = strType;
		row.url = strUrl;
		row.username = "admin";
		row.password = strPassword;
		row.camInstance = strCamInstance;
		row.bitOptions = lBitOptions;
		row.portOverrides = "";
		return row;
	}

	/**
	 * Passes only a 320-pixel-wide frame whose centre pixel (160, 120) has some channel above 150,
	 * which a black frame fails.
	 */
	static void assertStandInFrame(Bitmap bitmap) {
		assertNotNull(bitmap);
		assertEquals(320, bitmap.getWidth());
		int iPixel = bitmap.getPixel(160, 120);
		assertTrue(Math.max(Color.red(iPixel), Math.max(Color.green(iPixel), Color.blue(iPixel))) > 150);
	}

	@Test
	public void camerasShowTheStandInsFramesAndPanIt() {
		CameraInterface generic = row(GENERIC_URL, _strUrlRoot + "/image.jpg", "secret", null, 0).createCamera(_context);
		assertStandInFrame(generic.getBitmap(320, 240, true));

		// The first frame is a snapshot; once it has worked the shown camera streams MJPEG.
		CameraInterface axis = row(AXIS_2400, _strUrlRoot, "secret", "2", 0).createCamera(_context);
		assertStandInFrame(axis.getBitmap(320, 240, true));
		// The second call goes through the path the comment above describes, so both paths must
		// yield a frame.
		assertStandInFrame(axis.getBitmap(320, 240, true));
		axis.lostFocus();

		assertTrue(axis.panKeyDown(PanDirection.Left));
		// Instance "2" from the row appears as camera=2 in the PTZ request the pan sends.
		assertEquals(Arrays.asList("GET /axis-cgi/com/ptz.cgi?camera=2&move=left"), _standIn.getRequestLog());
	}

	@Test
	public void aWrongPasswordGivesNoFrame() {
		CameraInterface axis = row(AXIS_2400, _strUrlRoot, "wrong", "1", 0).createCamera(_context);
		// With a wrong password both calls return null, whichever value the third argument has.
		assertNull(axis.getBitmap(320, 240, true));
		assertNull(axis.getBitmap(320, 240, false));
	}

	@Test
	public void unknownTypesHaveNoProviderAndNoCamera() {
		CameraFactory factory = CameraFactory.getSingleton();
		assertNull(factory.getProvider("No Such Camera"));
		// getProvider accepts null and returns null for it.
		assertNull(factory.getProvider(null));
		assertNull(factory.createCamera(_context, "No Such Camera", _strUrlRoot, "admin", "secret", "1"));
	}

	@Test
	public void compatibleModelsMapToTheirDriversType() {
		CameraFactory factory = CameraFactory.getSingleton();
		// Called before the map is read; the list it returns is not checked here.
		factory.getSortedMakeModelsWithCompatibles();
		Map<String, String> map = factory.getMapTypeToCompatibleType();
		assertEquals("RPi Motion", map.get("Ardumower"));
		// listed for two drivers: the first registered one
		assertEquals("GOING GT-NMS-D2W H.264", map.get("GOING GT-NMS-DIR80W"));
		// a compatible model that is a type of its own keeps its own driver
		assertFalse(map.containsKey("Intellinet NSC18"));
		assertNotNull(factory.getProvider("Intellinet NSC18"));
	}

	/**
	 * Option 32 turns the ACTi stream off; the matrix view hands the options over as a long, and
	 * the driver reads them in setBitOptions(int).
	 */
	@Test
	public void bitOptionsReachTheDriversIntOverride() {
		CameraInterface acti = row("ACTi IP Camera", _strUrlRoot, "secret", null, 32L).createCamera(_context);
		acti.getBitmap(320, 240, true);
		// The log holds only the SNAPSHOT request, with the account sent as USER and PWD in the
		// query.
		assertEquals(Arrays.asList("GET /cgi-bin/encoder?USER=admin&PWD=secret&SNAPSHOT"), _standIn.getRequestLog());
	}
}
