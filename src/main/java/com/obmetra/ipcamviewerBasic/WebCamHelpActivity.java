/*
 * Shows the app's help text with the version in the header, optionally followed by installer,
 * device id and signature hash details, and offers buttons to email that text or open the change
 * log. The screen to return to is handed over by showHelpContent through the IntentExtraUtils
 * singleton under EXTRA_KEY_RETURN_INTENT and read back in onCreate, not carried in the launching
 * Intent. getHelpContent loads the raw help resource and is used both for display and for the
 * email body. Back starts the saved return intent, if there is one, and closes this screen.
 */
package com.obmetra.ipcamviewerBasic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.common.CloseUtils;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.recreation.RecreationSettings;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;

public class WebCamHelpActivity extends BaseActivity {
	public static final String EXTRA_KEY_RETURN_INTENT = "returnIntent";
	
	public static void showHelpContent(Context ctx, Intent returnIntent) {
		Intent i = new Intent(ctx, WebCamHelpActivity.class);
		// The intent is stored under a key the new activity reads back in onCreate, so
		// showHelpContent has to run before that activity is created.
		IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_RETURN_INTENT, returnIntent);
		ctx.startActivity(i);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FEATURE_NO_TITLE must be requested before setContentView; the layout supplies its own
        // title view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_help);
        
		ImageButton btnBack = (ImageButton)findViewById(R.id.back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doBack();
			}
		});
        
		_returnIntent = (Intent)IntentExtraUtils.getSingleton().getExtra(EXTRA_KEY_RETURN_INTENT);
		
        TextView tvTitle = (TextView)findViewById(R.id.activityTitle);
        // The version number is appended to the layout's title text, for example the title
        // followed by " (v" plus the version and ")".
        tvTitle.setText(tvTitle.getText() + " (v" + Settings.getVersionNumber(this) + ")");
        
        TextView viewContent = (TextView)findViewById(R.id.help_content);
        String strContent = getHelpContent();
        // When this check passes, the installer package name, device instance id and the hashCode
        // of each package signature are appended, each item ended by ", " and the block ended by
        // CRLF.
        if (RecreationSettings.ll(this)) {
        	strContent += RecreationManager.getInstallerPackageName(this)+"\r\n";
        	strContent += RecreationManager.getDeviceInstanceId(this)+"\r\n";
        	strContent += "sigs: ";
        	Context c = getApplicationContext();
        	try
        	{
        		Signature[] sigs = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        		if (sigs != null && sigs.length > 0)
        		{
        			for (Signature sig : sigs) {
        				strContent += sig.hashCode()+", ";
        			}
        		}
        	}
        	catch (Exception e)
        	{        		
        	}
         	strContent += "\r\n";
       }
       viewContent.setText(strContent);
       // Linkify runs after setText so web addresses in the final text become tappable.
       Linkify.addLinks(viewContent, Linkify.WEB_URLS);
      
        Button btnEmailResources = (Button)findViewById(R.id.btnEmailResources);
        btnEmailResources.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				emailResources();
			}
        });
        
        Button btnChangeLog = (Button)findViewById(R.id.btnChangeLog);
        btnChangeLog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeLog();
			}
        });
		
	}

    /**
     * Reads the raw main_help resource into a string and, when Settings.isAm fails, puts the
     * 3rd-party string and a blank line before it. An IOException yields a short fallback message,
     * and the stream is closed in every case, including that early return.
     */
    String getHelpContent() {
    	String strContent;
    	InputStream is = null;
    	try {
	        is = getResources().openRawResource(R.raw.main_help);
	        strContent = ResourceUtils.readAsStringFromInputStream(is);
	        if (!Settings.isAm(this)) {
	        	String strFrom3rd = getString(R.string.app_help_3rd_party_intalled);
	        	strContent = strFrom3rd + "\n\n" + strContent;
	        }
    	} catch (IOException e) {
    		return "\ncould not load help";
    	} finally {
    		CloseUtils.close(is);
    	}
    	return strContent;
    }
    
    /**
     * Sends the same text getHelpContent gives the screen as a plain-text ACTION_SEND with a fixed
     * subject.
     */
    void emailResources() {
    	final String strSubject = "IP Cam Viewer Resources";
    	final String strBody = getHelpContent();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, strBody);        
        startActivity(sendIntent);
    }
    
    /**
     * Writes "override" as the last change log seen and saves it to "SharedPrefs" before starting
     * WebCamViewerActivity and closing this screen.
     */
    void changeLog() {
        SharedPreferences prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
        Settings settings = Settings.createFromSharedPreferences(prefs);
        settings.setLastChangeLogSeen("override");
        settings.saveToSharedPreferences(prefs);
        Intent i = new Intent(this, WebCamViewerActivity.class);
        startActivity(i);
        finish();
    }
    
    @Override
    protected boolean doBack() {
    	boolean output;
    	// With no return intent, false is returned and this method does nothing else.
    	if (_returnIntent != null) {
    		startActivity(_returnIntent);
    		finish();
    		output = true;
    	}
    	else
    		output = false;
		return output;
	}
    
    /**
     * Null when no return intent was stored for this launch.
     */
    Intent _returnIntent;
}
