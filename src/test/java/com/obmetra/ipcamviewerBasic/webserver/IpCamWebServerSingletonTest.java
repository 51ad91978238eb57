package com.obmetra.ipcamviewerBasic.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.ipcamviewerBasic.R;
import com.obmetra.ipcamviewerBasic.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

import fi.iki.elonen.NanoHTTPD;

@RunWith(RobolectricTestRunner.class)
public class IpCamWebServerSingletonTest {
	final Context _context = RuntimeEnvironment.getApplication();

	Settings settingsOnFreePort() throws Exception {
		Settings settings = Settings.createFromSharedPreferences(_context.getSharedPreferences(Settings.SHARED_PREFS_NAME, Activity.MODE_PRIVATE));
		settings.setWebServerPort(WebServerTestUtils.getFreePort());
		settings.setWebServerViewerName("viewer");
		settings.setWebServerViewerPwd("secret");
		return settings;
	}

	@After
	public void stopWebServer() {
		WebServerTestUtils.stopServer();
		CgiAction.g_handlers = null;
	}

	@Test
	public void aDisabledServerStopsOnlyAfterTheDelayUnlessEnabledAgain() throws Exception {
		Settings settings = settingsOnFreePort();
		settings.setEnableWebServer(true);
		DelayedStopController.reinitialize(_context, settings);
		IpCamWebServerSingleton server = IpCamWebServerSingleton.getSingleton();
		assertNotNull(server.getWebServerUrl());

		DelayedStopController.setEnableWebServer(false);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DelayedStopController.STOP_DELAY_MILLIS / 2));
		DelayedStopController.setEnableWebServer(true);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DelayedStopController.STOP_DELAY_MILLIS));
		assertSame(server, IpCamWebServerSingleton.getSingleton());

		DelayedStopController.setAppActive(false);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DelayedStopController.STOP_DELAY_MILLIS));
		assertNull(IpCamWebServerSingleton.getSingleton());
		DelayedStopController.setAppActive(true);
		assertNotSame(server, IpCamWebServerSingleton.getSingleton());
	}

	@Test
	public void cgiRequestsReachTheHandlerOfTheirKeyOnlyWithAnAccount() throws Exception {
		CgiAction.g_handlers = new java.util.ArrayList<CgiAction.GetSetHandlerStub>();
		CgiAction.g_handlers.add(new CgiAction.GetSetHandlerStub() {
			public boolean isAuthRequired() { return true; }
			public boolean supports(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo) {
				return "section.echo".equals(strKey);
			}
			public NanoHTTPD.Response serve(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo) {
				return NanoHTTPD.newFixedLengthResponse(strAction + " " + requestInfo.authInfo + " " + requestInfo.parms.get("value"));
			}
		});
		Settings settings = settingsOnFreePort();
		IpCamWebServerSingleton.startServer(_context, settings);
		int iPort = settings.getWebServerPort();

		assertEquals("set VIEWER 7", WebServerTestUtils.readBody(WebServerTestUtils.get("http", iPort, "/v1/set?key=section.echo&value=7&user=viewer&pass=secret", null)));
		assertEquals(401, WebServerTestUtils.get("http", iPort, "/v1/get?key=section.echo", null).getResponseCode());
		assertEquals(404, WebServerTestUtils.get("http", iPort, "/v1/get?key=section.other", "viewer:secret").getResponseCode());
		assertEquals(404, WebServerTestUtils.get("http", iPort, "/v1/put?key=section.echo", "viewer:secret").getResponseCode());
	}

	@Test
	public void recordedFramesAnswerTheUpgradeTextWhileUnpaid() throws Exception {
		Settings settings = settingsOnFreePort();
		IpCamWebServerSingleton.startServer(_context, settings);

		String strBody = WebServerTestUtils.readBody(WebServerTestUtils.get("http", settings.getWebServerPort(),
				"/v1/stream/playback_frame.jpg?frameId=x", "viewer:secret"));
		assertEquals(_context.getString(R.string.determine_type_upgrade), strBody);
	}
}
