package com.obmetra.ipcamviewerBasic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Help screen shown before record mode. Both Close and Back save the "show on start" checkbox,
 * then open the record view.
 */
public class RecordHelpActivity extends BaseActivity {

	CheckBox _cbShowHelpOnStart;
	RecordSettings _recordSettings;

	/**
	 * Handy factory for creating record mode intents based off the current
	 * record settings.
	 * 
	 * @param bSkipIfNotNeeded
	 *        If false, the resulting intent will always take the user
	 *        to the help screen regardless of
	 *        {@link RecordSettings#isShowHelpOnStart() show on start}.  If
	 *        true, the resulting intent take the user to the
	 *        actual record screen if <i>show on start</i>
	 *        is false, or {@link RecordHelpActivity help activity}
	 *        if true.
	 */
	public static Intent createIntent(Context context, boolean bSkipIfNotNeeded) {
		Intent i;

		if (bSkipIfNotNeeded && !RecordSettings.getSingleton(context).isShowHelpOnStart())
			i = new Intent(context, RecordViewActivity.class);
		else
			i = new Intent(context, RecordHelpActivity.class);
		
		return i;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView; Android refuses window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.record_help);
		
		ImageButton btnBack = (ImageButton)findViewById(R.id.back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doBack();
			}
		});
		
		TextView tvTitle = (TextView)findViewById(R.id.activityTitle);
		tvTitle.setText(tvTitle.getText() + " (v" + Settings.getVersionNumber(this) + ")");
		
		// Uses the application context because the settings singleton outlives this activity.
		_recordSettings = RecordSettings.getSingleton(getApplicationContext());

		TextView viewContent = (TextView)findViewById(R.id.help_content);
		String strContent = getHelpContent();
		viewContent.setText(strContent);
		Linkify.addLinks(viewContent, Linkify.WEB_URLS);
		
		_cbShowHelpOnStart = (CheckBox)findViewById(R.id.show_help_on_start);
		_cbShowHelpOnStart.setChecked(_recordSettings.isShowHelpOnStart());

		Button btnClose = (Button)findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startRecordMode();
				finish();
			}
		});
	}

	/**
	 * Returns the raw help text, or a short message if reading fails; the stream is closed either
	 * way.
	 */
	String getHelpContent() {
		String strContent;
		InputStream is = null;
		
		try {
			is = getResources().openRawResource(R.raw.record_help);
			strContent = ResourceUtils.readAsStringFromInputStream(is);
		}
		catch (IOException e) {
			return "\ncould not load help";
		}
		finally {
			CloseUtils.close(is);
		}
		
		return strContent;
	}
	
	@Override
	protected boolean doBack() {
		startRecordMode();
		finish();
		// Back behaves exactly like the Close button.
		return true;
	}
	
	/**
	 * The checkbox is saved before launching, so the next createIntent(ctx, true) call sees the
	 * choice. It updates both the shared singleton and the preferences file.
	 */
	void startRecordMode() {
		
		boolean bShowHelpOnStart = _cbShowHelpOnStart.isChecked();
		_recordSettings.setShowHelpOnStart(bShowHelpOnStart);
		_recordSettings.saveToSharedPreferences(this);
		
		Intent i = RecordViewActivity.createIntent(this);
		startActivity(i);
		finish();
	}
}
