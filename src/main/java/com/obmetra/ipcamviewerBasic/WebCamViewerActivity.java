package com.obmetra.ipcamviewerBasic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.androidutils.DialogUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewerBasic.background.BackgroundService;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;

/**
 * The program's start (the launcher's main activity). It sets up the app-wide hooks and defaults
 * once, asks for the app password when one is set, shows the change log when it is due, then
 * opens the camera list while no camera is enabled, else the screen the settings choose. Screens
 * come back here after an upgrade, from the help's change log and when the app password locks
 * the app again (extra forceAppPassword).
 */
public class WebCamViewerActivity extends BaseActivity
{
	/** The upgrade page's address; null is PaypalActivity's own page. */
	public static final String UPGRADE_URL = null;
	public static final String EXTRA_KEY_FORCE_APP_PASSWORD = "forceAppPassword";
	/** Set by each start; the matrix view then runs the copy check (RecreationManager.rec) once. */
	public static boolean _bRec;
	/** When the app password was last entered (ms); AppWideActivityUtils locks again after its timeout. */
	public static long g_lLastLockCode;

	SharedPreferences _prefs;
	Settings _settings;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Context appCtx = getApplicationContext();
		BackgroundService.runOneTimeInit(appCtx, new Ptr<Boolean>());
		_prefs = getSharedPreferences(Settings.SHARED_PREFS_NAME, MODE_PRIVATE);
		_settings = Settings.createFromSharedPreferences(_prefs);
		BaseActivity.setBaseActivityHooks(AppWideActivityUtils.getSingletonActivityHooks(appCtx, _settings));
		SettingsActivity.setupUsingSystemDefaults(appCtx, _settings);
		if (!UpgradeUtils.isUpgraded(this))
			AdUtils.initializedMoPubOnStartup(appCtx);
		_bRec = true;

		checkAppPassword();
	}

	/**
	 * Asks until the password is right (then goes on) or the question is cancelled (the app
	 * closes). Within the timeout of the last unlock no password is asked unless forced.
	 */
	void checkAppPassword()
	{
		int iTimeoutMillis = _settings.getAppPasswordTimeoutMillis();
		boolean bLocked = !StringUtils.isEmpty(_settings.getAppPassword())
				&& (getIntent().getBooleanExtra(EXTRA_KEY_FORCE_APP_PASSWORD, false) || iTimeoutMillis == 0
						|| System.currentTimeMillis() - g_lLastLockCode > iTimeoutMillis);
		if (!bLocked)
		{
			showChangeLog();
			return;
		}
		DialogUtils.askSimpleQuestionDialog(this, getString(R.string.app_password_title), getString(R.string.app_password_question),
				true, null, null, null, new DialogUtils.Stub()
		{
			@Override
			public void notifyOk(String strAnswer)
			{
				if (_settings.getAppPassword().equals(strAnswer.trim()))
				{
					g_lLastLockCode = System.currentTimeMillis();
					showChangeLog();
				}
				else
				{
					Toast t = Toast.makeText(WebCamViewerActivity.this, R.string.app_password_wrong, Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					checkAppPassword();
				}
			}

			@Override
			public void notifyCancel()
			{
				finish();
			}
		});
	}

	/**
	 * Shown when the help asked for it (LAST_CHANGE_LOG_SEEN_OVERRIDE) or, if the setting allows,
	 * once after an update. The version is then noted as seen and as the last one run.
	 */
	void showChangeLog()
	{
		String strVersion = Settings.getVersionNumber(this);
		String strSeen = _settings.getLastChangeLogSeen();
		boolean bShow = Settings.LAST_CHANGE_LOG_SEEN_OVERRIDE.equals(strSeen)
				|| (strSeen != null && _settings.getShowChangeLog() && !strSeen.equals(strVersion));
		_settings.setLastChangeLogSeen(strVersion);
		_settings.setLastRunVersion(strVersion);
		_settings.saveToSharedPreferences(_prefs);
		if (!bShow)
		{
			openNext();
			return;
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.change_log_title)
			.setMessage(R.string.change_log_text)
			.setPositiveButton(android.R.string.ok, null)
			.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					openNext();
				}
			})
			.show();
	}

	void openNext()
	{
		WebCamCamerasDb db = new WebCamCamerasDb(this).open();
		boolean bAnyEnabled = WebCamCamerasDbUtils.hasOneOrMoreEnabledCameras(db);
		db.close();
		if (bAnyEnabled)
			startNextActivity(this, _settings, -1L);
		else
			CamerasActivity.restartActivity(this);
		finish();
	}

	/**
	 * Opens the viewer the settings choose: record mode's screen, the matrix view, else the
	 * gallery (there is no background audio screen). lCameraRowId: the camera to show first;
	 * every caller passes -1, none.
	 */
	public static void startNextActivity(Context ctx, Settings settings, long lCameraRowId)
	{
		Intent i;
		switch (settings.getStartActivity())
		{
		case RECORD_VIEW:
			i = RecordViewActivity.createIntent(ctx);
			break;
		case MATRIX_VIEW:
			i = new Intent(ctx, MatrixViewActivity.class);
			break;
		default:
			i = new Intent(ctx, GalleryViewActivity.class);
			break;
		}
		if (!(ctx instanceof Activity))
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}
}
