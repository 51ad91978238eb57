/*
 * Tests the record_playback CGI keys and the playback_frame.jpg stream of the web server, in both
 * the unpaid and paid states. The paid test first marks the app upgraded through
 * OneTimeUpgradeTracker. It then saves one red frame with BackgroundRecord.saveFrame and adds a
 * motion marker for it in the record path. Next it lists recent motion as JSON and as HTML,
 * downloads the frame, and checks that request text is escaped in replies. The @After method
 * resets the upgrade flag, so the paid state does not carry into other tests.
 */
package com.obmetra.ipcamviewerBasic.webserver.cgiactions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.obmetra.inappbilling.OneTimeUpgradeTracker;
import com.obmetra.ipcamviewerBasic.R;
import com.obmetra.ipcamviewerBasic.RecordSettings;
import com.obmetra.ipcamviewerBasic.background.BackgroundRecord;
import com.obmetra.ipcamviewerBasic.background.MotionEventMarkers;
import com.obmetra.ipcamviewerBasic.webserver.WebServerTestUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GetSetRecordPlaybackTest {
	final Context _context = RuntimeEnvironment.getApplication();

	@After
	public void stopWebServerUnpaid() {
		WebServerTestUtils.stopServer();
		OneTimeUpgradeTracker.getSingleton(_context).setUpgraded(false);
	}

	/**
	 * Every request made through this helper carries the viewer:secret Basic header.
	 */
	String get(int iPort, String strPath) throws Exception {
		return WebServerTestUtils.readBody(WebServerTestUtils.get("http", iPort, strPath, "viewer:secret"));
	}

	@Test
	public void unpaidRecordPlaybackAndRecordedFramesAnswerTheUpgradeText() throws Exception {
		int iPort = WebServerTestUtils.startServer(_context).getWebServerPort();

		String strUpgrade = _context.getString(R.string.determine_type_upgrade);
		assertEquals(strUpgrade, get(iPort, "/v1/get?key=record_playback.list_recent_motion"));
		// The frame stream answers with the upgrade text too, here for an id that names no
		// recorded frame.
		assertEquals(strUpgrade, get(iPort, "/v1/stream/playback_frame.jpg?frameId=x"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void paidRecordPlaybackListsTheRecordedMotionEventsAndServesTheirFrames() throws Exception {
		OneTimeUpgradeTracker.getSingleton(_context).setUpgraded(true);
		String strRecordPath = RecordSettings.getSingleton(_context).getRecordPath();
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File frame = BackgroundRecord.saveFrame(strRecordPath, "Porch_1", System.currentTimeMillis(), bitmap, 80);
		MotionEventMarkers.addMotionEventMarker(strRecordPath, frame.getAbsolutePath());
		// The marker is what the server uses as frameId, so it is read back from the same frame
		// path.
		String strMarker = MotionEventMarkers.getMotionEventMarkerFromFramePath(strRecordPath, frame.getAbsolutePath());
		int iPort = WebServerTestUtils.startServer(_context).getWebServerPort();

		// Credentials go both as parameters and, through get, as the Basic header.
		String strJson = get(iPort, "/v1/get?key=record_playback.list_recent_motion&user=viewer&pass=secret");
		assertTrue(strJson, strJson.contains("frameId : \"" + strMarker + "\""));
		String strHtml = get(iPort, "/v1/get?key=record_playback.list_recent_motion&outputType=html");
		// Each HTML link to a frame carries the account as user and pass parameters, with &
		// escaped as &amp;, and uses the event's pretty title as its text.
		assertTrue(strHtml, strHtml.contains("/v1/stream/playback_frame.jpg?frameId=" + strMarker + "&amp;user=viewer&amp;pass=secret\">"
				+ MotionEventMarkers.prettyPrintEventTitle(strMarker, false, true) + "</a>"));
		byte[] jpeg = WebServerTestUtils.readAll(WebServerTestUtils.get("http", iPort, "/v1/stream/playback_frame.jpg?frameId=" + strMarker, "viewer:secret"));
		// The stream returns the saved file byte for byte.
		assertArrayEquals(Files.readAllBytes(frame.toPath()), jpeg);

		// request text comes back in the text/html replies as text, not as markup
		String strMarkup = "%3Cb%3E%22x";
		String strReply = get(iPort, "/v1/get?key=record_playback.get_motion_frame&motionFrameId=" + strMarkup);
		assertTrue(strReply, strReply.contains("\"frameId\" : \"\\u003cb\\u003e\\\"x\""));
		strReply = get(iPort, "/v1/get?key=record_playback.get_playback_frame&direction=0&playbackId=" + strMarkup);
		assertTrue(strReply, strReply.contains("\"playbackId\" : \"\\u003cb\\u003e\\\"x\""));
		// In the HTML search form the same text is written into an attribute value as entities.
		strReply = get(iPort, "/v1/get?key=record_playback.playback_search&outputType=html&playbackId=" + strMarkup);
		assertTrue(strReply, strReply.contains("name=\"playbackId\" value=\"&lt;b&gt;&quot;x\""));
	}
}
