package com.obmetra.ipcamviewerBasic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.ipcamviewerBasic.background.BackgroundRecord;
import com.obmetra.ipcamviewerBasic.background.BackgroundService;
import com.obmetra.ipcamviewerBasic.background.MotionEventMarkers;
import com.obmetra.ipcamviewerBasic.background.RecordService;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.File;

/**
 * Record mode: turns it on (the app then starts here) and keeps the record service running, edits
 * the record settings, shows what was recorded, and leads to playback or out of record mode.
 */
public class RecordViewActivity extends BaseActivity {
	static final long STATUS_REFRESH_MILLIS = 1000;

	RecordSettings _recordSettings;
	Settings _settings;
	SharedPreferences _prefs;
	EditText _txtRecordPath;
	Spinner _spinnerRateIpCam;
	Spinner _spinnerRateWebCam;
	Spinner _spinnerQuality;
	Spinner _spinnerRecycleMb;
	Spinner _spinnerDiscardDays;
	Spinner _spinnerStayInMd;
	TextView _txtStatus;
	final Handler _handler = new Handler();
	final Runnable _refreshStatus = new Runnable() {
		public void run() {
			updateStatus();
			_handler.postDelayed(this, STATUS_REFRESH_MILLIS);
		}
	};

	public static Intent createIntent(Context context) {
		return new Intent(context, RecordViewActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.record_view);

		_recordSettings = RecordSettings.getSingleton(getApplicationContext());
		_prefs = getSharedPreferences(Settings.SHARED_PREFS_NAME, MODE_PRIVATE);
		_settings = Settings.createFromSharedPreferences(_prefs);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		_txtStatus = (TextView) findViewById(R.id.record_status);
		_txtRecordPath = (EditText) findViewById(R.id.record_path);
		_txtRecordPath.setText(_recordSettings.getRecordPath());
		_spinnerRateIpCam = setupSpinner(R.id.record_rate_ipcam, R.array.record_rate_entries, R.array.record_rate_values, _recordSettings.getRateIpCamSeconds());
		_spinnerRateWebCam = setupSpinner(R.id.record_rate_webcam, R.array.record_rate_entries, R.array.record_rate_values, _recordSettings.getRateWebCamSeconds());
		_spinnerQuality = setupSpinner(R.id.record_quality, R.array.record_quality_entries, R.array.record_quality_values, _recordSettings.getRecordQuality());
		_spinnerRecycleMb = setupSpinner(R.id.record_recycle_mb, R.array.record_recycle_mb_entries, R.array.record_recycle_mb_values, (int) _recordSettings.getRecycleAtMb());
		_spinnerDiscardDays = setupSpinner(R.id.record_discard_days, R.array.record_discard_days_entries, R.array.record_discard_days_values, _recordSettings.getDiscardAfterDays());
		_spinnerStayInMd = setupSpinner(R.id.record_stay_in_md, R.array.record_stay_in_md_entries, R.array.record_stay_in_md_values, _recordSettings.getStayInMdSeconds());

		findViewById(R.id.btnRecordSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveRecordSettings();
			}
		});
		findViewById(R.id.btnPlayback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(PlaybackViewActivity.createIntent(RecordViewActivity.this));
			}
		});
		findViewById(R.id.btnExitRecordMode).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitRecordMode();
			}
		});

		_settings.setRecordMode(true);
		_settings.saveToSharedPreferences(_prefs);
		RecordService.actionRestartService(this);
	}

	Spinner setupSpinner(int idSpinner, int idEntries, int idValues, int iValue) {
		return setupSpinner(this, idSpinner, idEntries, idValues, iValue);
	}

	/**
	 * Fills the spinner with the Integer options of the array pair and selects iValue.
	 */
	static Spinner setupSpinner(Activity activity, int idSpinner, int idEntries, int idValues, int iValue) {
		Spinner spinner = (Spinner) activity.findViewById(idSpinner);
		ArrayAdapter<SpinnerUtils.Option<Integer>> adapter = new ArrayAdapter<SpinnerUtils.Option<Integer>>(activity,
				android.R.layout.simple_spinner_item, SpinnerUtils.loadSpinnerOptions(activity, idEntries, idValues, Integer.class));
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(adapter);
		SpinnerUtils.selectSpinnerValue(spinner, iValue);
		return spinner;
	}

	static int getValue(Spinner spinner) {
		return (Integer) SpinnerUtils.getSpinnerValue(spinner);
	}

	@Override
	protected void onStart() {
		super.onStart();
		BackgroundService.startAppActivity(BackgroundService.ACTIVE_MODE.RECORD_VIEW, this);
		_handler.post(_refreshStatus);
	}

	@Override
	protected void onStop() {
		super.onStop();
		_handler.removeCallbacks(_refreshStatus);
		BackgroundService.stopAppActivity(BackgroundService.ACTIVE_MODE.RECORD_VIEW, this);
	}

	void updateStatus() {
		File fLast = BackgroundRecord.getLastFrameFile();
		String strLast = fLast != null
				? MotionEventMarkers.prettyPrintEventTitle(fLast.getParentFile().getName() + "/" + fLast.getName(), false, true)
				: "-";
		_txtStatus.setText(getString(R.string.record_status, BackgroundRecord.getFramesSaved(), strLast));
	}

	/**
	 * Writes the fields into the record settings (a new record path must be writable) and restarts
	 * the recording with them.
	 */
	void saveRecordSettings() {
		String strPath = _txtRecordPath.getText().toString().trim();
		File fPath = new File(strPath);
		fPath.mkdirs();
		if (strPath.length() == 0 || !ResourceUtils.canWriteReally(fPath)) {
			showToast(getString(R.string.record_path_invalid));
			return;
		}
		_recordSettings._strRecordPath = fPath.getAbsolutePath();
		_recordSettings._iRateIpcamSeconds = getValue(_spinnerRateIpCam);
		_recordSettings._iRateWebcamSeconds = getValue(_spinnerRateWebCam);
		_recordSettings._iRecordQuality = getValue(_spinnerQuality);
		_recordSettings._iRecycleAtMb = getValue(_spinnerRecycleMb);
		_recordSettings._iDiscardAfterDays = getValue(_spinnerDiscardDays);
		_recordSettings._iStayInMdSeconds = getValue(_spinnerStayInMd);
		_recordSettings.saveToSharedPreferences(this);
		RecordService.actionRestartService(this);
		showToast(getString(R.string.record_settings_saved));
	}

	void exitRecordMode() {
		_settings.setRecordMode(false);
		_settings.saveToSharedPreferences(_prefs);
		RecordService.actionStopService(this);
		WebCamViewerActivity.startNextActivity(this, _settings, -1L);
		finish();
	}

	void showToast(String strText) {
		Toast t = Toast.makeText(this, strText, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
}
