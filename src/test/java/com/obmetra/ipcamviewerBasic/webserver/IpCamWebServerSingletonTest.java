package com.obmetra.ipcamviewerBasic.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Looper;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;

import fi.iki.elonen.NanoHTTPD;

@RunWith(RobolectricTestRunner.class)
public class IpCamWebServerSingletonTest {
	final Context _context = RuntimeEnvironment.getApplication();

	@After
	public void stopWebServer() {
		WebServerTestUtils.stopServer();
		CgiAction.g_handlers = null;
	}

	static void waitMillis(long lMillis) {
		// idleFor advances the looper clock and runs whatever falls due by then, so delayed stops
		// fire without real waiting.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lMillis));
	}

	@Test
	public void aServerNoLongerWantedStopsOnlyAfterTheDelay() throws Exception {
		WebServerTestUtils.startServer(_context);
		IpCamWebServerSingleton server = IpCamWebServerSingleton.getSingleton();
		assertNotNull(server.getWebServerUrl());

		// Re-enabling within half the delay cancels the pending stop, so a full delay later the
		// same instance is still the singleton.
		DelayedStopController.setEnableWebServer(false);
		waitMillis(DelayedStopController.STOP_DELAY_MILLIS / 2);
		DelayedStopController.setEnableWebServer(true);
		waitMillis(DelayedStopController.STOP_DELAY_MILLIS);
		assertSame(server, IpCamWebServerSingleton.getSingleton());

		// Marking the app inactive stops the server once the delay has passed; marking it active
		// again creates a new instance.
		DelayedStopController.setAppActive(false);
		waitMillis(DelayedStopController.STOP_DELAY_MILLIS);
		assertNull(IpCamWebServerSingleton.getSingleton());
		DelayedStopController.setAppActive(true);
		assertNotSame(server, IpCamWebServerSingleton.getSingleton());
	}

	@Test
	public void cgiRequestsReachTheHandlerOfTheirKeyOnlyWithAnAccount() throws Exception {
		// A single handler requiring an account, supporting only key section.echo, and echoing the
		// action, the authInfo and the value parameter.
		CgiAction.g_handlers = new ArrayList<CgiAction.GetSetHandlerStub>();
		CgiAction.g_handlers.add(new CgiAction.GetSetHandlerStub() {
			public boolean isAuthRequired() { return true; }
			public boolean supports(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo) {
				return "section.echo".equals(strKey);
			}
			public NanoHTTPD.Response serve(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo) {
				return NanoHTTPD.newFixedLengthResponse(strAction + " " + requestInfo.authInfo + " " + requestInfo.parms.get("value"));
			}
		});
		int iPort = WebServerTestUtils.startServer(_context).getWebServerPort();

		// The user and pass parameters log in the viewer without a header, so authInfo prints as
		// VIEWER.
		assertEquals("set VIEWER 7", WebServerTestUtils.readBody(WebServerTestUtils.get("http", iPort, "/v1/set?key=section.echo&value=7&user=viewer&pass=secret", null)));
		// With no credentials for a handler that requires an account, the server answers 401.
		assertEquals(401, WebServerTestUtils.get("http", iPort, "/v1/get?key=section.echo", null).getResponseCode());
		// An unknown key and an unknown action (put) both give 404, even with valid credentials.
		assertEquals(404, WebServerTestUtils.get("http", iPort, "/v1/get?key=section.other", "viewer:secret").getResponseCode());
		assertEquals(404, WebServerTestUtils.get("http", iPort, "/v1/put?key=section.echo", "viewer:secret").getResponseCode());
	}
}
