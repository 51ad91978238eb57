/*
 * Shows either the bundled help page or a caller-supplied URL in a WebView, started through
 * showAboutActivity or showUrlActivity, which pack the title, URL, credentials and SSL flag into
 * Intent extras. onCreate reads those extras, shows a loading dialog and installs a WebViewClient
 * that answers HTTP auth with the passed credentials, decides on certificate errors from the SSL
 * flag, and dismisses the dialog when a page finishes or fails. Zoom uses
 * WebSettings.setBuiltInZoomControls when reflection finds it, and otherwise zoom controls from
 * ViewUtils placed in a separate container. The reflected method is looked up once and cached in
 * static fields shared by every instance.
 */
package com.obmetra.ipcamviewerBasic;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.androidutils.ViewUtils;

import java.lang.reflect.Method;

public class WebActivity extends BaseActivity {
	public static final String TAG = WebActivity.class.getSimpleName();
	public static final String EXTRA_KEY_TITLE = "title";
	public static final String EXTRA_KEY_URL = "url";
	public static final String EXTRA_KEY_USERNAME = "username";
	public static final String EXTRA_KEY_PASSWORD = "password";
	public static final String EXTRA_KEY_IGNORE_SSL_FOR_CAMERAS = "bIgnoreSslForCameras";
	
	/**
	 * Read from the Intent in onCreate; decides whether the listed certificate errors are let
	 * through.
	 */
	boolean _bIgnoreSslForCameras;
	
	/**
	 * Puts no extras, so onCreate finds no URL and falls back to the bundled help asset with the
	 * version in the title.
	 */
	public static void showAboutActivity(Context context) {
		Intent i = new Intent(context, WebActivity.class);
		context.startActivity(i);
	}
	
	public static void showUrlActivity(Context context, String strTitle, String strUrl, String strUsername, String strPassword, boolean bIgnoreSslForCameras) {
		Intent i = new Intent(context, WebActivity.class);
		i.putExtra(EXTRA_KEY_TITLE, strTitle);
		i.putExtra(EXTRA_KEY_URL, strUrl);
		i.putExtra(EXTRA_KEY_USERNAME, strUsername);
		i.putExtra(EXTRA_KEY_PASSWORD, strPassword);
		i.putExtra(EXTRA_KEY_IGNORE_SSL_FOR_CAMERAS, bIgnoreSslForCameras);
		context.startActivity(i);
	}
	
	/**
	 * Set on the first lookup even when it fails, so a missing method is cached as null and never
	 * looked up again.
	 */
	static boolean g_checkedSetBuiltInZoomControls;
	static Method g_methodSetBuiltInZoomControls;
	/**
	 * Finds setBuiltInZoomControls(boolean) on WebSettings by reflection, or yields null when the
	 * platform lacks it.
	 */
	static Method getMethodSetBuiltInZoomControls() {
		if (!g_checkedSetBuiltInZoomControls) {
			g_checkedSetBuiltInZoomControls = true;
			try {
				g_methodSetBuiltInZoomControls = WebSettings.class.getMethod("setBuiltInZoomControls", new Class[] {boolean.class});
			} catch (Exception e) {
			}
		}
		return g_methodSetBuiltInZoomControls;
	}
	
	/**
	 * True only when the reflective lookup found the method; the rest of the class uses this to
	 * choose built-in zoom over the separate zoom controls view.
	 */
	public static boolean useBuiltinZoom() {
		boolean output = false;
		try {
			Method m = getMethodSetBuiltInZoomControls();
			if (m != null)
				output = true;
			else
				output = false;
		} catch (Exception e) {
		}
		return output;
	}
	
	/**
	 * When the lookup found nothing, the invoke call fails inside the try and is only logged.
	 */
	public static void setBuiltInZoomControls(WebView viewContent, boolean value) {
		try {
			Method m = getMethodSetBuiltInZoomControls();
			m.invoke(viewContent.getSettings(), value);
		} catch (Exception e) {
			Log.e(TAG, "setBuiltInZoomControls", e);
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, and the left icon drawable
        // can only be set after it.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.web_activity);
        
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.camera);
        
        String strTitle = getIntent().getStringExtra(EXTRA_KEY_TITLE);
        if (strTitle != null) {
        	setTitle(strTitle);
        }
        
        WebView viewContent = (WebView)findViewById(R.id.help_content);
        // Created through onCreateDialog and dismissed when the first page finishes or fails, or
        // before state is saved.
        showDialog(DIALOG_LOADING);
        
        final String strUsername = getIntent().getStringExtra(EXTRA_KEY_USERNAME);
        final String strPassword = getIntent().getStringExtra(EXTRA_KEY_PASSWORD);
        
        _bIgnoreSslForCameras = getIntent().getBooleanExtra(EXTRA_KEY_IGNORE_SSL_FOR_CAMERAS, false);
        
	viewContent.setWebViewClient(new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean output = true;
			if (url.startsWith("link://")) {
		    	String s = url.replace("link://", "http://");
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
		        startActivity(intent);
			}
			else if (url.endsWith("close")) {
				finish();
			}
			else
				output = false;
			return output;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			try {
				dismissDialogNoException(DIALOG_LOADING);
 		        // With built-in zoom the zoom picker is shown once loading stops, so the user sees
 		        // the controls straight away.
 		        if (useBuiltinZoom()) {
			        WebView viewContent = (WebView)findViewById(R.id.help_content);
					viewContent.invokeZoomPicker();
 		        }
			} catch (Exception e) {
			}
		}
		
		@Override
	   public void onPageFinished(WebView view, String url) {
 			try {
	 			dismissDialogNoException(DIALOG_LOADING);
 		        if (useBuiltinZoom()) {
			        WebView viewContent = (WebView)findViewById(R.id.help_content);
					viewContent.invokeZoomPicker();
 		        }
 			} catch (Exception e) {
 			}
			
			// Reaching this page closes the screen once it has loaded.
			if (url.contains("paypal_thankyou.html")) {
				finish();
			}
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// The credentials from the Intent are sent only when the handler says stored
			// credentials may be used; otherwise the request is cancelled.
			if (handler.useHttpAuthUsernamePassword())
				handler.proceed(strUsername, strPassword);
			else
				handler.cancel();
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			boolean ignoreCertErrors = false;
			
			// certificate errors are only ignored when the caller allowed it for cameras
			if (error != null) {
				switch (error.getPrimaryError()) {
					case SslError.SSL_IDMISMATCH:
					case SslError.SSL_NOTYETVALID:
					case SslError.SSL_EXPIRED:
					case SslError.SSL_DATE_INVALID:
					// These five errors pass only when the flag is set; for example an expired
					// certificate proceeds with the flag true and is cancelled with it false.
					case SslError.SSL_UNTRUSTED: 
						if (_bIgnoreSslForCameras)
							ignoreCertErrors = true;
						break;
					// Any other error, and a null error, leaves ignoreCertErrors false and so
					// cancels the load.
					default:
						ignoreCertErrors = false;
				}
			}
			
			if (ignoreCertErrors == true)
				handler.proceed();
			else {
				handler.cancel();
				// The toast is posted to the UI thread so it shows whichever thread the callback
				// runs on.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast t = Toast.makeText(WebActivity.this, R.string.app_help_ssl_cert_error, Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
				});
			}
		}
		
	});
        
        ViewGroup zoom = (ViewGroup)findViewById(R.id.zoom);
        // The separate zoom controls are added only when built-in zoom is missing, so the page
        // never gets two sets of controls.
        if (!useBuiltinZoom()) {
	        View viewZoomControls = ViewUtils.WebViewGetZoomControls(viewContent);
	        if (viewZoomControls != null)
	        	zoom.addView(viewZoomControls);
        }
        
        String strUrl = getIntent().getStringExtra(EXTRA_KEY_URL);
        // With no URL the bundled help asset is shown, and the zoom container is hidden when it
        // would stay empty.
        if (strUrl == null) { // probably the about page
	        setTitle(getTitle() + " (v" + Settings.getVersionNumber(this) + ")");
	        strUrl = "file:///android_asset/main_help.html";
	        if (!useBuiltinZoom())
	        	zoom.setVisibility(ViewGroup.GONE);
        }
        else {
        	// Pages from a URL get built-in zoom and start at 90 percent scale.
        	setBuiltInZoomControls(viewContent, true);
        	viewContent.setInitialScale(90);
        }
        
        viewContent.setWebChromeClient(new WebChromeClient());
        // The client, JavaScript and zoom setup all come before loadUrl so the first page is
        // handled by them.
        viewContent.getSettings().setJavaScriptEnabled(true);
        viewContent.loadUrl(strUrl);
	}

    
    @Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	// Only the loading dialog is built here; cancelling it with back brings up the zoom picker
    	// instead of waiting for the page.
    	if (id == DIALOG_LOADING) {
	    	ProgressDialog dialog2 = new ProgressDialog(this);
	    	dialog = dialog2;
	        dialog2.setMessage(getResources().getString(R.string.loading));
	        dialog2.setIndeterminate(true);
	        dialog2.setCancelable(true);
	        dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
			        WebView viewContent = (WebView)findViewById(R.id.help_content);
					viewContent.invokeZoomPicker();
				}
	        });
    	}
    	else
    		dialog = super.onCreateDialog(id);
        return dialog;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
        	// A dialog that is still showing would be restored along with the saved state, so it
        	// is dismissed first; the try absorbs the error when it was never shown.
        	dismissDialog(DIALOG_LOADING);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        WebView viewContent = (WebView)findViewById(R.id.help_content);
		// Passing true also clears the cache files on disk each time the screen is stopped.
		viewContent.clearCache(true);
    }
    
    @Override
	protected boolean doBack() {
		finish();
		return true;
	}
    
	/**
	 * Shared by showDialog, onCreateDialog and every dismiss call in this class.
	 */
	static final int DIALOG_LOADING = 1;
}
