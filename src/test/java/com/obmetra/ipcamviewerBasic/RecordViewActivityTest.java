/*
 * Tests the way into record mode and back out. The record help is opened as it is for record mode
 * and closed with "show help on start" unchecked. The record view it leads to must start the
 * record service and save itself as the start screen. Saving edited settings must start the
 * service again and store the new values. Leaving must stop the service and clear record mode.
 */
package com.obmetra.ipcamviewerBasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.ipcamviewerBasic.background.RecordService;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class RecordViewActivityTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * Reads the settings afresh from the app's shared preferences, so the assertions see what the
	 * screens stored and not an object held in memory.
	 */
	static Settings loadSettings(Context ctx) {
		return Settings.createFromSharedPreferences(ctx.getSharedPreferences(Settings.SHARED_PREFS_NAME, Context.MODE_PRIVATE));
	}

	@Test
	public void recordModeFromItsHelpTurnsOnRecordingTakesItsSettingsAndLeaves() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// useRecordPath clears the record settings singleton and points the new one at the test's
		// temporary folder.
		RecordTestSupport.useRecordPath(app, _folder.newFolder("Record"));
		// While the help is still to be shown, createIntent resolves to the help screen itself.
		RecordHelpActivity help = Robolectric.buildActivity(RecordHelpActivity.class, RecordHelpActivity.createIntent(app, true)).setup().get();
		assertTrue(((TextView) help.findViewById(R.id.help_content)).getText().toString().startsWith("Record mode saves"));
		((CheckBox) help.findViewById(R.id.show_help_on_start)).setChecked(false);
		help.findViewById(R.id.btn_close).performClick();
		// Robolectric only records the started activity, so the test builds the record view itself
		// from this captured intent.
		Intent next = Shadows.shadowOf(help).getNextStartedActivity();
		assertEquals(RecordViewActivity.class.getName(), next.getComponent().getClassName());
		// the help is skipped from now on
		assertEquals(RecordViewActivity.class.getName(), RecordHelpActivity.createIntent(app, true).getComponent().getClassName());

		// setup runs create, start and resume, during which the record view must start the record
		// service and save itself as the start activity.
		RecordViewActivity view = Robolectric.buildActivity(RecordViewActivity.class, next).setup().get();
		ShadowApplication shadowApp = Shadows.shadowOf(app);
		// getNextStartedService takes the intent off the queue, so the later check sees only the
		// start made by Save.
		assertEquals(RecordService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertEquals(Settings.START_ACTIVITY.RECORD_VIEW, loadSettings(app).getStartActivity());

		File newPath = new File(_folder.getRoot(), "Elsewhere");
		((EditText) view.findViewById(R.id.record_path)).setText(newPath.getAbsolutePath());
		// Quality and the IP camera rate are picked by value, so the loaded numbers can be
		// compared directly below.
		SpinnerUtils.selectSpinnerValue((Spinner) view.findViewById(R.id.record_quality), 50);
		SpinnerUtils.selectSpinnerValue((Spinner) view.findViewById(R.id.record_rate_ipcam), 5);
		view.findViewById(R.id.btnRecordSave).performClick();
		assertEquals(RecordService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		// Clearing the singleton makes getSingleton load the settings again, so the checks prove
		// the values were stored and not merely kept in memory.
		RecordSettings.g_singleton = null;
		RecordSettings saved = RecordSettings.getSingleton(app);
		assertEquals(newPath.getAbsolutePath(), saved.getRecordPath());
		assertEquals(50, saved.getRecordQuality());
		assertEquals(5, saved.getRateIpCamSeconds());

		view.findViewById(R.id.btnExitRecordMode).performClick();
		// Exit must stop the service, clear record mode in the preferences and finish the
		// activity.
		assertEquals(RecordService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		assertFalse(loadSettings(app).getRecordMode());
		assertTrue(view.isFinishing());
	}
}
