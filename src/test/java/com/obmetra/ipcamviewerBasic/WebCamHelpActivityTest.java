/*
 * Opens the help screen the way a user does, from the start through the camera list's Options
 * menu. The tests then check its title, its text, the email button, going back, and the change log
 * button.
 */
package com.obmetra.ipcamviewerBasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The help screen, opened from the program's start through the camera list's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCamHelpActivityTest extends AppScreensBase {
	WebCamHelpActivity openHelp() throws Exception {
		_screens.launch();
		_screens.click("Options");
		// scrolled down to the menu's last entry
		ListView menu = ((AlertDialog) _screens.dialog()).getListView();
		// Only list rows that are laid out can be found by their text, so the list moves to its
		// last entry, where Help sits, and is given a moment to lay out.
		menu.setSelection(menu.getCount() - 1);
		_screens.waitFor(50);
		_screens.click("Help");
		return _screens.top(WebCamHelpActivity.class);
	}

	@Test
	public void showsTheHelpTextEmailsItAndGoesBackToTheCameraList() throws Exception {
		WebCamHelpActivity help = openHelp();
		String strTitle = ((TextView) help.findViewById(R.id.activityTitle)).getText().toString();
		// The title joins the help title string with the app version, in parentheses after a v.
		assertEquals(_app.getString(R.string.app_help_title) + " (v" + Settings.getVersionNumber(help) + ")", strTitle);
		String strContent = ((TextView) help.findViewById(R.id.help_content)).getText().toString();
		// not installed from the app store here
		assertTrue(strContent.startsWith(_app.getString(R.string.app_help_3rd_party_intalled) + "\n\n"));
		assertTrue(strContent.contains("Scan for cameras searches the local network for ONVIF cameras"));

		help.findViewById(R.id.btnEmailResources).performClick();
		Intent sent = Shadows.shadowOf(_app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text must be the whole help text shown on screen.
		assertEquals(strContent, sent.getStringExtra(Intent.EXTRA_TEXT));

		_screens.back();
		// Back from help is expected to land on the camera list.
		_screens.top(CamerasActivity.class);
	}

	@Test
	public void theChangeLogButtonHasTheStartShowTheChangeLog() throws Exception {
		openHelp();
		_screens.click("Change log");
		assertNotNull(_screens.find("What's new"));
	}
}
