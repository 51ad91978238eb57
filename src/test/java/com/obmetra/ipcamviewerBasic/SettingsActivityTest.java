/*
 * Drives the settings screen under Robolectric and checks what its choices do. Values changed on
 * screen are read back from the shared preferences, as a new start would read them. Turning the
 * web server on makes it listen on the typed port and answer the typed viewer account, over HTTP,
 * or over HTTPS with a key kept in the app's files. enableWebServer is the common way into a
 * running server, and the @After hook stops that server so each test begins without one left over
 * from the last.
 */
package com.obmetra.ipcamviewerBasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.obmetra.ipcamviewerBasic.background.BackgroundService;
import com.obmetra.ipcamviewerBasic.webserver.WebServerTestUtils;
import com.obmetra.jsputils.SslUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@After
	public void stopWebServer() {
		WebServerTestUtils.stopServer();
	}

	@Test
	public void aChangedSettingIsSavedAndReadBackByTheNextStart() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The web server box is expected to start checked: one click leaves it off, which the last
		// assert checks.
		activity.findViewById(R.id.webServerEnable).performClick();
		((Spinner) activity.findViewById(R.id.widgetConnectTimeoutSec)).setSelection(4);
		activity.findViewById(R.id.hidePtzMessages).performClick();
		// The test relies on Back to store the changes; nothing here saves them directly.
		activity.findViewById(R.id.back).performClick();

		// Clearing the static last settings lets the read below stand for a fresh start, not for
		// values still held in memory.
		Settings.g_lastSettings = null;
		Settings settings = Settings.createFromSharedPreferences(activity.getSharedPreferences(Settings.SHARED_PREFS_NAME, Activity.MODE_PRIVATE));
		// The fifth entry of the timeout list, index 4, is expected to read back as 30 seconds.
		assertEquals(30, settings.getConnectTimeoutSec());
		assertTrue(settings.getHidePtzMessages());
		assertFalse(settings.getEnableWebServer());
	}

	/** Turns the server off, sets its port, SSL choice and viewer account, and turns it on. */
	static SettingsActivity enableWebServer(int iPort, boolean bSsl) {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBox enable = activity.findViewById(R.id.webServerEnable);
		// Unchecking first makes the final click always an off-to-on change, so the server is
		// turned on with the values typed in between.
		if (enable.isChecked()) {
			enable.performClick();
		}
		((EditText) activity.findViewById(R.id.server_port)).setText(Integer.toString(iPort));
		((CheckBox) activity.findViewById(R.id.server_ssl)).setChecked(bSsl);
		((EditText) activity.findViewById(R.id.server_viewer_name)).setText("viewer");
		((EditText) activity.findViewById(R.id.server_viewer_pwd)).setText("secret");
		enable.performClick();
		return activity;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theWebServerEnabledOnTheScreenGivesTheViewerACamerasCurrentFrame() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		StandInCamera standIn = new StandInCamera(0, null, null, StandInCamera.AuthMode.NONE);
		standIn.start();
		try {
			CameraRow row = new CameraRow();
			row.name = "Porch";
			row.type = CameraGenericUrlImage.CAMERA_GENERIC_URL_IMAGE;
			row.url = "http://127.0.0.1:" + standIn.getPort() + "/snapshot.jpg";
			WebCamCamerasDb db = new WebCamCamerasDb(context).open();
			db.createRow(row);
			db.close();
			// The frame is fetched once and put in the last-bitmap cache under the camera's URL
			// root; the served frame must then have this frame's width and height.
			CameraInterface cam = CameraFactory.getSingleton().createCamera(context, row.type, row.url, null, null, "");
			Bitmap cached = cam.getBitmap(320, 240, false);
			LastBitmapCache.setBitmap(cam.getUrlRoot(), cached);

			int iPort = WebServerTestUtils.getFreePort();
			SettingsActivity activity = enableWebServer(iPort, false);
			// The dialog's address must end with the port, e.g. ":8081/" for port 8081.
			activity.findViewById(R.id.btnShowWebServer).performClick();
			String strShown = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
			assertTrue(strShown, strShown.endsWith(":" + iPort + "/"));

			// row._id was filled in by createRow above, so the request names the camera just
			// stored.
			String strPath = "/v1/stream/camera_frame.jpg?cameraId=" + row._id;
			HttpURLConnection conn = WebServerTestUtils.get("http", iPort, strPath, "viewer:secret");
			assertEquals(200, conn.getResponseCode());
			Bitmap frame = BitmapFactory.decodeStream(conn.getInputStream());
			assertEquals(cached.getWidth(), frame.getWidth());
			assertEquals(cached.getHeight(), frame.getHeight());

			// Without an account the server must refuse with 401 and a Basic challenge.
			HttpURLConnection anonymous = WebServerTestUtils.get("http", iPort, strPath, null);
			assertEquals(401, anonymous.getResponseCode());
			assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic"));
		} finally {
			standIn.stop();
		}
	}

	/** The server of a fresh start listens on the port and takes the viewer account that the settings screen shows. */
	@Test
	public void aFreshStartsWebServerServesThePortAndAccountTheScreenShows() throws Exception {
		AppTestSupport.reset();
		// Clearing the private one-time-init flag by reflection lets the launch below run the
		// background start-up again, which this test relies on to start the server.
		Field oneTimeInitDone = BackgroundService.class.getDeclaredField("g_bOneTimeInitDone");
		oneTimeInitDone.setAccessible(true);
		oneTimeInitDone.set(null, false);
		Robolectric.buildActivity(WebCamViewerActivity.class).setup();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		// Port and password are read from the screen, so the test holds whatever defaults the
		// fresh start made.
		int iPort = Integer.parseInt(((EditText) activity.findViewById(R.id.server_port)).getText().toString());
		String strAccount = "viewer:" + ((EditText) activity.findViewById(R.id.server_viewer_pwd)).getText();
		String strPath = "/v1/stream/camera_frame.jpg?cameraId=1";
		// Any answer but 401 shows the account was accepted; camera 1 need not exist, so 200 is
		// not required.
		assertNotEquals(401, WebServerTestUtils.get("http", iPort, strPath, strAccount).getResponseCode());
		assertEquals(401, WebServerTestUtils.get("http", iPort, strPath, null).getResponseCode());
	}

	@Test
	public void withSslTheWebServerAnswersOverHttps() throws Exception {
		int iPort = WebServerTestUtils.getFreePort();
		SettingsActivity activity = enableWebServer(iPort, true);

		HttpsURLConnection conn = (HttpsURLConnection) WebServerTestUtils.get("https", iPort, "/v1/stream/camera_frame.jpg?cameraId=1", null);
		conn.setSSLSocketFactory(SslUtils.MySSLSocketFactory.getSingleton());
		// The host name check is turned off; the served certificate is instead compared with the
		// stored one below.
		conn.setHostnameVerifier((strHost, session) -> true);
		// A 401 without an account shows that the HTTPS server itself answered.
		assertEquals(401, conn.getResponseCode());
		// the key is this install's own, made in its files, not one that ships with the app
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(activity.getFilesDir(), "webserver.p12"))) {
			keyStore.load(in, "ipcamviewer".toCharArray());
		}
		// The first certificate of the served chain must be the one stored under the alias
		// webserver.
		assertEquals(keyStore.getCertificate("webserver"), conn.getServerCertificates()[0]);
	}
}
