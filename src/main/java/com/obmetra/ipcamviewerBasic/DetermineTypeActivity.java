package com.obmetra.ipcamviewerBasic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.obmetra.WebCamViewerCommon.BaseActivity;

/**
 * "Scan for cameras" of the camera list (add dialog and menu), which finishes itself to open it: finds
 * the cameras of the local network through the ONVIF scan. Back returns to the camera list.
 */
public class DetermineTypeActivity extends BaseActivity {

	public static Intent createIntent(Context context) {
		return new Intent(context, DetermineTypeActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.determine_type);

		ImageButton btnBack = (ImageButton)findViewById(R.id.back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doBack();
			}
		});

		findViewById(R.id.btnScanOnvif).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(ScanOnvifActivity.createIntent(DetermineTypeActivity.this));
				finish();
			}
		});
	}

	@Override
	protected boolean doBack() {
		startActivity(CamerasActivity.getActivityIntent(this));
		finish();
		return true;
	}
}
