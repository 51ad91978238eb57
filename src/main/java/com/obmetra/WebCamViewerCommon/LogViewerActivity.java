/*
 * Shows a log supplied by a GetLogInterface and lets the user clear the view or email the log as
 * an attached file. The provider is handed over through a static field set by createIntent, which
 * must be called before the activity starts because onCreate, onStart and onStop use it without a
 * null check. onStart fills the view with the whole log and then calls setupAppend, so the
 * provider can push new lines through appendText or appendTextLine until closeAppend runs in
 * onStop.
 */
package com.obmetra.WebCamViewerCommon;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.StringUtils;

import java.io.File;

public class LogViewerActivity extends BaseActivity {

	public interface GetLogInterface {
		String getLogTitle();
		String getLogContent();
		String getAppInfo();
		void setupAppend(LogViewerActivity lva);
		void closeAppend(LogViewerActivity lva);
	}

	/**
	 * Static because the Intent carries no provider; only one provider is held at a time, so a
	 * later createIntent replaces it.
	 */
	static GetLogInterface _nextGetLogInterface = null;
	public static Intent createIntent(Context context, GetLogInterface nextGetLogInterface) {
		_nextGetLogInterface = nextGetLogInterface;
		Intent intent = new Intent(context, LogViewerActivity.class);
		return intent;
	}		
	
	TextView _viewContent;
	ScrollView _scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.log_viewer);
		
		_txtTitle = (TextView) findViewById(R.id.activityTitle);
		String strTitle = _nextGetLogInterface.getLogTitle();
		if (strTitle != null) {
			_txtTitle.setText(strTitle);
		}
		
		_scrollView = (ScrollView) findViewById(R.id.scrollView);
		_viewContent = (TextView) findViewById(R.id.log_content);

        final ImageButton btnBack = (ImageButton) findViewById(R.id.back);
        btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}        	
        });
        
        Button btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Clears only the on-screen text; the provider's log is untouched and is reloaded
				// on the next onStart.
				_viewContent.setText("");
			}
		});
        

		Button btnEmailLog = (Button) findViewById(R.id.btnEmailLog);
    	btnEmailLog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strSubject = _txtTitle.getText().toString();
				String strBody = _viewContent.getText().toString();
				if (!StringUtils.isEmpty(strBody)) {
					// The previous export is deleted and the body is written again, then shared
					// through a FileProvider URI as the stream, with the title as subject and the
					// provider's app info as text; nothing is sent if the body is empty or the
					// write fails.
					File fTemp = new File(getEmailFilepath(getApplicationContext()));
					if (fTemp.exists())
						fTemp.delete();
					if (SdCardUtils.writeToFileNoEx(getEmailFilepath(getApplicationContext()), strBody)) {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
						sendIntent.putExtra(Intent.EXTRA_TEXT, _nextGetLogInterface.getAppInfo());
						Uri uri = SdCardUtils.getFileUriViaFileProvider(getApplicationContext(), getEmailFilepath(getApplicationContext()));  
						sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
						startActivity(sendIntent);
					}
				}
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		String strContent = _nextGetLogInterface.getLogContent();
		_viewContent.setText(strContent);
		_nextGetLogInterface.setupAppend(this);
	}
	@Override
	protected void onStop() {
		_nextGetLogInterface.closeAppend(this);
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// Kept when the activity is only recreated, e.g. on rotation, for the next instance.
		if (isFinishing())
			_nextGetLogInterface = null;
		super.onDestroy();
	}

	TextView _txtTitle;
	Button _btnEmailLog;
	/**
	 * Can be called from any thread because the work is posted to the UI thread. It scrolls to the
	 * end only if the view was already at the bottom before appending, so a user reading older
	 * lines stays in place; the scroll is posted so it runs after the new text is laid out.
	 */
	public void appendText(String strText) {
		runOnUiThread(new Runnable() {
			public void run() {
				boolean bScrollToBottom = _scrollView.getScrollY() + _scrollView.getHeight() >= _viewContent.getBottom();
				_viewContent.append(strText);
				if (bScrollToBottom) {
					_scrollView.post(new Runnable() {
						public void run() {
							_scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
			}
		});
	}
	static String _lineSeparator = null;
	public void appendTextLine(String strTextLine) {
		if (strTextLine != null) {
			if (_lineSeparator == null) {
				_lineSeparator = System.getProperty("line.separator");
			}
			appendText(strTextLine + _lineSeparator);
		}
	}
	static String _strEmailFilepath = null;
	/**
	 * Cached after the first non-null result; returns null while the internal files directory is
	 * unavailable.
	 */
	static String getEmailFilepath(Context ctx) {
		if (_strEmailFilepath != null) { 
			return _strEmailFilepath;
		}
		File path = FragmentationUtils.getInternalFilesDir(ctx);
		if (path != null) {
			_strEmailFilepath = path.getAbsolutePath() + "/IpCamViewer/tempEmailLog.txt";
		}
		return _strEmailFilepath;
	}
}
