/*
 * Opens the log viewer under Robolectric with the intent from LogViewerActivity.createIntent and a
 * fixed log source, then checks what it shows and what its buttons do. The first test follows the
 * email button to the send intent and its attachment file, then clears the log. The second
 * rebuilds the activity, as on a rotation, and checks that the log is still shown.
 */
package com.obmetra.WebCamViewerCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LogViewerActivityTest {
	/**
	 * Fixed log source: the viewer shows getLogContent, then the line that setupAppend appends
	 * while the viewer is set up.
	 */
	final LogViewerActivity.GetLogInterface _log = new LogViewerActivity.GetLogInterface() {
		public String getLogTitle() { return "Camera log"; }
		public String getLogContent() { return "connected\n"; }
		public String getAppInfo() { return "app info"; }
		public void setupAppend(LogViewerActivity lva) { lva.appendTextLine("frame received"); }
		public void closeAppend(LogViewerActivity lva) {}
	};

	@Test
	public void showsTheLogSendsItAsAnAttachmentAndClearsIt() throws Exception {
		Intent intent = LogViewerActivity.createIntent(RuntimeEnvironment.getApplication(), _log);
		LogViewerActivity activity = Robolectric.buildActivity(LogViewerActivity.class, intent).setup().get();

		TextView content = activity.findViewById(R.id.log_content);
		assertEquals("Camera log", ((TextView) activity.findViewById(R.id.activityTitle)).getText().toString());
		// The appended line ends with System.lineSeparator(), unlike the content's own "\n", so
		// the expected text is built the same way.
		assertEquals("connected\nframe received" + System.lineSeparator(), content.getText().toString());

		activity.findViewById(R.id.btnEmailLog).performClick();
		Intent sent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertTrue(uri.getPath().endsWith("/IpCamViewer/tempEmailLog.txt"));
		// The attachment file holds exactly the text the viewer shows.
		assertEquals(content.getText().toString(), SdCardUtils.readFromFileNoEx(LogViewerActivity.getEmailFilepath(activity)));

		activity.findViewById(R.id.btnClear).performClick();
		assertTrue(content.getText().toString().isEmpty());
	}

	@Test
	public void aRecreatedLogViewerShowsTheLogAgain() {
		Intent intent = LogViewerActivity.createIntent(RuntimeEnvironment.getApplication(), _log);
		// as on a rotation: the activity is destroyed and made again without a new createIntent
		LogViewerActivity activity = Robolectric.buildActivity(LogViewerActivity.class, intent).setup().recreate().get();
		// The rebuilt activity shows setupAppend's line once, as it did after the first setup.
		assertEquals("connected\nframe received" + System.lineSeparator(),
				((TextView) activity.findViewById(R.id.log_content)).getText().toString());
	}
}
