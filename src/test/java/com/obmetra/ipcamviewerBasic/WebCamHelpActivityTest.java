package com.obmetra.ipcamviewerBasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The help screen as the menus open it, with the intent to return to.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCamHelpActivityTest {
	final Context _context = RuntimeEnvironment.getApplication();
	final Intent _returnIntent = new Intent(_context, SettingsActivity.class);

	WebCamHelpActivity startHelp() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		WebCamHelpActivity.showHelpContent(caller, _returnIntent);
		Intent intent = Shadows.shadowOf(caller).getNextStartedActivity();
		return Robolectric.buildActivity(WebCamHelpActivity.class, intent).setup().get();
	}

	@Test
	public void showsTheHelpTextEmailsItAndGoesBackToTheReturnIntent() {
		WebCamHelpActivity activity = startHelp();
		String strTitle = ((TextView) activity.findViewById(R.id.activityTitle)).getText().toString();
		assertEquals(_context.getString(R.string.app_help_title) + " (v" + Settings.getVersionNumber(activity) + ")", strTitle);
		String strContent = ((TextView) activity.findViewById(R.id.help_content)).getText().toString();
		// not installed from the app store here
		assertTrue(strContent.startsWith(_context.getString(R.string.app_help_3rd_party_intalled) + "\n\n"));
		assertTrue(strContent.contains("Scan camera searches the local network for ONVIF cameras"));

		activity.findViewById(R.id.btnEmailResources).performClick();
		Intent sent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(strContent, sent.getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.back).performClick();
		assertSame(_returnIntent, Shadows.shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theChangeLogButtonReopensTheStartToShowTheChangeLog() {
		WebCamHelpActivity activity = startHelp();
		activity.findViewById(R.id.btnChangeLog).performClick();

		assertEquals(WebCamViewerActivity.class.getName(),
				Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Settings.g_lastSettings = null;
		Settings settings = Settings.createFromSharedPreferences(activity.getSharedPreferences(Settings.SHARED_PREFS_NAME, Activity.MODE_PRIVATE));
		assertEquals("override", settings.getLastChangeLogSeen());
		assertTrue(activity.isFinishing());
	}
}
