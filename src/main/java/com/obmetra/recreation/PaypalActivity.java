/*
 * Shows a payment and registration page in a WebView and turns its links and loaded pages into app
 * actions. startActivity stores the listener and optional return intent in the IntentExtraUtils
 * singleton and the title and URL in the Intent, and onCreate reads all of them back. The
 * WebViewClient handles command URLs by suffix or scheme, and checks thank-you pages to report
 * payments to the RecreationListener. Typed registration keys are checked on a worker thread, and
 * the result is shown on the UI thread. The outcome goes back through setResult, either into the
 * return intent or as the activity result.
 */
package com.obmetra.recreation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.androidutils.DialogUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.androidutils.ViewUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.inappbilling.OneTimeUpgradeTracker;
import com.obmetra.ipcamviewerBasic.IntentExtraUtils;
import com.obmetra.ipcamviewerBasic.R;
import com.obmetra.ipcamviewerBasic.Settings;
import com.obmetra.ipcamviewerBasic.UpgradeUtils;
import com.obmetra.ipcamviewerBasic.WebCamViewerActivity;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.lang.reflect.Method;

public class PaypalActivity extends Activity {
	static final String REG_KEY_U_E = "_EncodedFxsXGBoT";
	static final String REG_KEY_P_E = "_EncodedFxsXGBoTUwMQ";
	public static final String TAG = PaypalActivity.class.getSimpleName();
	/**
	 * Endpoint constants are kept encoded and decoded by EncodingUtils.decodeVar once, when the
	 * class is initialized. REG_KEY_ACK_URL is the one notifyRegCode calls after a key is
	 * accepted.
	 */
	public static final String REG_KEY_ACK_URL = EncodingUtils.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwMFBQIcF1wCAgkeEQovBg0e");
	public static final String REG_KEY_NEG_URL = EncodingUtils.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwMFBQIcF1wCAgkeEQovCQsS");
	public static final String APP_CRACKED_URL = EncodingUtils.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwMFBQIcF1wRFx4qFwEb");
	public static final String REG_KEY_EXT_URL = EncodingUtils.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwMFBQIcF1wCAgkeEQovAhYB");

	public static final String REG_KEY_CHECKSUM = EncodingUtils.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwMFBQIcF1wTDwsWHwAFCg==");
	public static final String REG_KEY_UP_URL = EncodingUtils.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwYASRoNAA==");
	public static final String EXTRA_KEY_URL = "url";
	public static final String EXTRA_KEY_TITLE = "title";
	public static final String EXTRA_KEY_REG_LISTENER = "registrationListener";
	public static final String EXTRA_KEY_RETURN_INTENT = "returnIntent";
	public static final String RESULT_KEY_REG_CHANGED = "regChanged";
	/**
	 * DIALOG_LOADING and DIALOG_CHECKING are managed-dialog ids for onCreateDialog. HANDLER_FINISH
	 * is the message what that m_handler acts on, and RESULT_BITCOIN_INTENT is the request code
	 * for the wallet app.
	 */
	static final int DIALOG_LOADING = 1;
	final static int DIALOG_CHECKING = 2;
	public static final int HANDLER_FINISH = 1;
	static final int RESULT_BITCOIN_INTENT = 1;

	private Handler m_handler;

	/**
	 * Launches for a result with no return intent, so the caller gets the regChanged flag in
	 * onActivityResult. The null put clears any return intent left in the singleton by an earlier
	 * launch.
	 */
	public static void startActivity(Activity context, int requestCode, String strTitle, String strUrl, RecreationListener regListener) {
		Intent intent = new Intent(context, PaypalActivity.class);
		IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_RETURN_INTENT, null);
		intent.putExtra(EXTRA_KEY_TITLE, strTitle);
		intent.putExtra(EXTRA_KEY_URL, strUrl);
		IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_REG_LISTENER, regListener);
		context.startActivityForResult(intent, requestCode);
	}

	/**
	 * Launches without a result. When the page closes, this activity starts returnIntent and
	 * passes the regChanged flag in it, so the flag reaches the next screen instead of the caller.
	 */
	public static void startActivity(Activity context, Intent returnIntent, String strTitle, String strUrl, RecreationListener regListener) {
		Intent intent = new Intent(context, PaypalActivity.class);
		IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_RETURN_INTENT, returnIntent);
		intent.putExtra(EXTRA_KEY_TITLE, strTitle);
		intent.putExtra(EXTRA_KEY_URL, strUrl);
		IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_REG_LISTENER, regListener);
		context.startActivity(intent);
	}

	/**
	 * Reads the flag written by setResult(boolean). It is false when the extra is absent.
	 */
	public boolean getReturnIntentRegChanged(Intent intent) {
		boolean bChanged = intent.getBooleanExtra(RESULT_KEY_REG_CHANGED, false);
		return bChanged;
	}

	WebView _webView;
	Thread _threadChecking;
	Intent _returnIntent;
	RecreationListener _regListener;
	boolean _bShowingLoading;
	boolean _bCoinbaseWarned = false;

	/**
	 * The reflective lookup result is cached. The checked flag is set before the lookup, so a
	 * failed lookup leaves the method null and is never tried again.
	 */
	static Method g_methodSetBuiltInZoomControls;
	static boolean g_checkedSetBuiltInZoomControls;
	static Method getMethodSetBuiltInZoomControls() {
		if (!g_checkedSetBuiltInZoomControls) {
			g_checkedSetBuiltInZoomControls = true;
			try {
				g_methodSetBuiltInZoomControls = WebSettings.class.getMethod("setBuiltInZoomControls", boolean.class);
			} catch (Exception e) {}
		}
		return g_methodSetBuiltInZoomControls;
	}

	/**
	 * True only when WebSettings.setBuiltInZoomControls was found by reflection.
	 */
	public static boolean useBuiltinZoom() {
		boolean output = false;
		try {
			Method method = getMethodSetBuiltInZoomControls();
			output = method == null ? false : true;
		} catch (Exception e) {}
		return output;
	}

	/**
	 * If the method was not found, the invoke call fails and is only logged.
	 */
	public static void setBuiltInZoomControls(WebView viewContent, boolean value) {
		try {
			Method method = getMethodSetBuiltInZoomControls();
			method.invoke(viewContent.getSettings(), value);
		} catch (Exception e) {
			Log.e(TAG, "setBuiltInZoomControls", e);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.paypal);

		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.camera);
		// Both values come from the singleton written by startActivity, not from the Intent.
		// onCreate therefore sees whatever the most recent startActivity call stored.
		_returnIntent = (Intent)IntentExtraUtils.getSingleton().getExtra(EXTRA_KEY_RETURN_INTENT);
		if (_returnIntent != null) {
			// Writes false into the return intent now, so the next screen sees regChanged=false
			// unless a payment or key later sets it to true.
			setResult(false);
		}
		_regListener = (RecreationListener)IntentExtraUtils.getSingleton().getExtra(EXTRA_KEY_REG_LISTENER);
		String strTitle = getIntent().getStringExtra(EXTRA_KEY_TITLE);
		if (strTitle != null) {
			setTitle(strTitle);
		}

		_webView = (WebView)findViewById(R.id.web_content);
		// Kept in a static so the static clearCache can reach the WebView from onStop.
		_lastWebView = _webView;
		ViewGroup zoom = (ViewGroup)findViewById(R.id.zoom);
		// When built-in zoom is unavailable, the WebView's own zoom controls view, if ViewUtils
		// returns one, is placed in the zoom container instead.
		if (!useBuiltinZoom()) {
			View viewZoomControls = ViewUtils.WebViewGetZoomControls(_webView);
			if (viewZoomControls != null) {
				zoom.addView(viewZoomControls);
			}
		} else {
			setBuiltInZoomControls(_webView, true);
		}

		showDialog(DIALOG_LOADING);

		// Dialog visibility is tracked by _bShowingLoading. onCreateDialog sets it, and every
		// dismiss path clears it, so page events don't stack duplicate show calls.
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (!_bShowingLoading) {
					showDialog(DIALOG_LOADING);
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Command links are matched only by suffix or scheme. Any URL ending in one of
				// these words is taken over here, whatever its host, and is not loaded. Returning
				// false lets the WebView load the URL itself.
				boolean handled = true;
				if (url.endsWith("close")) {
					PaypalActivity.this.finish();
					if (_returnIntent != null) {
						PaypalActivity.this.startActivity(_returnIntent);
					}
				} else if (url.endsWith("enter_regkey")) {
					// A typed key is offered only while RecreationManager reports no failed check.
					if (!RecreationManager.getFailedCheck()) {
						enterRegKey();
					}
				} else if (url.endsWith("install_paid")) {
					// Before leaving for the paid install page, all cameras are exported as XML to
					// cameras4paid.xml in internal storage. Export errors are swallowed so
					// navigation still happens, and the database is closed in every case.
					WebCamCamerasDb dbHelper = new WebCamCamerasDb(PaypalActivity.this);
					try {
						dbHelper.open();
						String strFilepath = FragmentationUtils.getInternalFilesDir(PaypalActivity.this.getApplicationContext()) + "/cameras4paid.xml";
						String strXml = WebCamCamerasDbUtils.exportCamerasToXml(dbHelper, null);
						SdCardUtils.writeToFile(strFilepath, strXml);
					} catch (Exception e) {

					} finally {
						dbHelper.close();
					}
					Uri data = Uri.parse("https://vendor.example/install_paid.html");
					Intent intent = new Intent(Intent.ACTION_VIEW, data);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PaypalActivity.this.startActivity(intent);
					PaypalActivity.this.finish();
				} else if (url.endsWith("install_lite")) {
					Uri data = Uri.parse("https://vendor.example/forums/viewtopic.php?f=7&t=988");
					Intent intent = new Intent(Intent.ACTION_VIEW, data);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PaypalActivity.this.startActivity(intent);
					PaypalActivity.this.finish();
				} else if (url.startsWith("mailto:")) {
					// When RecreationSettings.ll is true, a mail link is replaced by the in-app
					// upgrade flow, which returns to WebCamViewerActivity. Otherwise the mail link
					// opens in an external app, and a failure there is only logged.
					if (RecreationSettings.ll(PaypalActivity.this)) {
						PaypalActivity.this.finish();
						Intent returnIntent = new Intent(PaypalActivity.this, WebCamViewerActivity.class);
						RecreationManager regMgr = RecreationManager.getSingleton(PaypalActivity.this);
						Intent intent = UpgradeUtils.createInAppIntent(PaypalActivity.this, returnIntent, null, WebCamViewerActivity.UPGRADE_URL, regMgr.getRegistrationListener());
						PaypalActivity.this.startActivity(intent);
					} else {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							PaypalActivity.this.startActivity(intent);
						} catch (Exception e) {
							Log.w(TAG, "mailto failed", e);
						}
					}
				} else if (url.startsWith("bitcoin:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					// The intent is resolved first so a device with no bitcoin handler gets a
					// toast instead of an exception from startActivityForResult.
					if (getPackageManager().resolveActivity(intent, 0) != null) {
						PaypalActivity.this.startActivityForResult(intent, RESULT_BITCOIN_INTENT);
					} else {
						Toast toast = Toast.makeText(PaypalActivity.this, com.obmetra.webcamdrivers.R.string.bitcoin_wallet_missing, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}

				} else {
					handled = false;
					if (!_bShowingLoading) {
						showDialog(DIALOG_LOADING);
					}
				}
				return handled;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				try {
					// dismissDialog throws if the dialog was never shown, so the call is wrapped
					// and failures are ignored.
					dismissDialog(DIALOG_LOADING);
					_bShowingLoading = false;
				} catch (Exception e) {}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				String strTitle = getResources().getString(com.obmetra.webcamdrivers.R.string.paypal_name);
				// Secure pages show their full URL as the title, and all other pages show the
				// payment name resource.
				if (url.startsWith("https:")) {
					strTitle = url;
				}
				setTitle(strTitle);
				try {
					dismissDialog(DIALOG_LOADING);
					_bShowingLoading = false;
				} catch (Exception e) {}
				// Only Completed or Pending states count. For example,
				// paypal_thankyou.html?st=Completed&item_number=2&tx=AB12 calls notifyPayment("2",
				// "AB12"). Any refusal or missing value loads the local failure page.
				if (url.contains("paypal_thankyou.html")) {
					boolean bOk = false;
					UrlQuerySanitizer params = new UrlQuerySanitizer(url);
					String strState = params.getValue("st");
					if ("Completed".equals(strState) || "Pending".equals(strState)) {
						String strItem = params.getValue("item_number");
						String strTx = params.getValue("tx");
						if (strItem != null && strTx != null) {
							bOk = _regListener.notifyPayment(strItem, strTx);
						}
					}
					if (bOk) {
						PaypalActivity.this.setResult(true);
					} else {
						_webView.loadUrl("file:///android_asset/paypal_failed.html");
					}
				} else if (url.contains("bitcoin_thankyou.html")) {
					boolean bOk = false;
					// These query keys are percent-encoded bracket names, so they are matched as
					// raw text in the URL rather than parsed. The status must be lowercase
					// "completed", and the transaction id is passed with a btc_ prefix.
					String strState = StringUtils.getValueBetween(url, "order%5Bstatus%5D=", "&");
					if ("completed".equals(strState)) {
						String strItem = StringUtils.getValueBetween(url, "order%5Bcustom%5D=", "&");
						String strTx = StringUtils.getValueBetween(url, "order%5Btransaction%5D%5Bid%5D=", null);
						if (strItem != null
								&& !StringUtils.isEmpty(strTx)) {
							bOk = _regListener.notifyPayment(strItem, "btc_" + strTx);
						}
					} else {
						// Without a completed status, the page is treated as a key delivery, and
						// its item and key parameters go to notifyPayment in place of a
						// transaction id.
						String strItem = StringUtils.getValueBetween(url, "&item=", "&");
						String strRegkey = StringUtils.getValueBetween(url, "&key=", null);
						if (strItem != null
								&& !StringUtils.isEmpty(strRegkey)) {
							bOk = _regListener.notifyPayment(strItem, strRegkey);
						}
					}
					if (bOk) {
						PaypalActivity.this.setResult(true);
					} else {
						_webView.loadUrl("file:///android_asset/paypal_failed.html");
					}
				} else if (url.startsWith("https://coinbase.com/checkouts/")) {
					// The warning toast is shown at most once per activity instance.
					if (!_bCoinbaseWarned){
						_bCoinbaseWarned = true;
						Toast toast = Toast.makeText(PaypalActivity.this, com.obmetra.webcamdrivers.R.string.coinbase_warn_click_return, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				} else if (url.contains("stripe_thankyou.html")) {
					boolean bOk = false;
					UrlQuerySanitizer params = new UrlQuerySanitizer(url);
					String strTx = params.getValue("session_id");
					if (strTx != null) {
						// The item number is fixed at 1 here, and the session_id value stands as
						// the transaction id.
						bOk = _regListener.notifyPayment(Integer.toString(1), strTx);
					}
					if (bOk) {
						PaypalActivity.this.setResult(true);
					} else {
						_webView.loadUrl("file:///android_asset/paypal_failed.html");
					}
				}
			}


		});

		String strUrl = getIntent().getStringExtra(EXTRA_KEY_URL);

		// With no URL given, a market install picks paypal_google.html, unless in-app billing has
		// failed or g_bForcePaypal is set. Either of those picks paypal.html.
		if (strUrl == null) {
			if (RecreationManager.isInstalledFromMarket(this)
					&& !OneTimeUpgradeTracker.getSingleton(this).isInappFailed()
					&& !RecreationManager.g_bForcePaypal) {
				strUrl = "file:///android_asset/paypal_google.html";
			} else {
				strUrl = "file:///android_asset/paypal.html";
			}
		}

		_webView.setWebChromeClient(new WebChromeClient());
		_webView.getSettings().setJavaScriptEnabled(true);
		// Third-party cookies are enabled only above API level 21.
		if (Build.VERSION.SDK_INT > 21) {
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager.getInstance().setAcceptThirdPartyCookies(_webView, true);
		}
		_webView.loadUrl(strUrl);

		// Finishing through the handler lets onKeyDown post a delayed close. Like the other close
		// paths, it then starts the return intent when there is one.
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == PaypalActivity.HANDLER_FINISH) {
					PaypalActivity.this.finish();
					if (_returnIntent != null) {
						PaypalActivity.this.startActivity(_returnIntent);
					}
				}
			}
		};
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DIALOG_LOADING) {
			// Cancelling the loading dialog leaves the page the same way the close link does.
			_bShowingLoading = true;
			ProgressDialog loadingDialog = new ProgressDialog(this);
			dialog = loadingDialog;
			loadingDialog.setMessage("Loading...");
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					PaypalActivity.this.finish();
					if (_returnIntent != null) {
						PaypalActivity.this.startActivity(_returnIntent);
					}
				}});
		} else if (id == DIALOG_CHECKING) {
			ProgressDialog checkingDialog = new ProgressDialog(this);
			checkingDialog.setMessage("Checking...");
			checkingDialog.setIndeterminate(true);
			// The checking dialog cannot be cancelled, so it stays up until processKeyResult
			// dismisses it.
			checkingDialog.setCancelable(false);
			dialog = checkingDialog;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both dialogs are dismissed and the key-check thread is interrupted before state is
		// saved. Dismiss errors for dialogs not showing are ignored.
		try {
			dismissDialog(DIALOG_LOADING);
			_bShowingLoading = false;
		} catch (Exception e) {}
		try {
			dismissDialog(DIALOG_CHECKING);
		} catch (Exception e) {}
		if (_threadChecking != null) {
			_threadChecking.interrupt();
			_threadChecking = null;
		}
		super.onSaveInstanceState(outState);
	}

	void enterRegKey() {
		DialogUtils.askSimpleQuestionDialog(PaypalActivity.this, com.obmetra.webcamdrivers.R.string.enter_regkey_title, com.obmetra.webcamdrivers.R.string.enter_regkey_question, "", new DialogUtils.Stub() {
			@Override
			public void notifyOk(final String strAnswerPre) {
				// Spaces are removed before checking, so "AB12 CD34" is checked as "AB12CD34".
				final String strAnswer = strAnswerPre.replace(" ", "");
				PaypalActivity.this.showDialog(DIALOG_CHECKING);
				// The key check runs off the UI thread, and its result is posted back with
				// runOnUiThread, because processKeyResult builds dialogs.
				_threadChecking = new Thread() {
					@Override
					public void run() {
						final RegKey.KEY_RESULT result = RecreationManager.getSingleton(PaypalActivity.this).enterRegKey(strAnswer);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								processKeyResult(strAnswer, result);
							}});
					}
				};
				_threadChecking.start();
			}
		});
	}

	void processKeyResult(String strAnswer, RegKey.KEY_RESULT result) {
		// Dismisses the dialog shown in enterRegKey's notifyOk before any result dialog appears.
		dismissDialog(DIALOG_CHECKING);
		switch (result) {
			case VALID:
				// On a valid key, the success dialog's OK button closes the page. The
				// acknowledgement and the regChanged=true result are set at once, not when OK is
				// pressed.
				new AlertDialog.Builder(this)
					.setMessage(com.obmetra.webcamdrivers.R.string.enter_regkey_successful)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									PaypalActivity.this.finish();
									if (_returnIntent != null) {
										PaypalActivity.this.startActivity(_returnIntent);
									}
								}
							}).create().show();

				notifyRegCode(strAnswer);
				PaypalActivity.this.setResult(true);
				break;

			// A server outage gets its own message, and every other result shows the generic
			// failure message.
			case KEY_SERVER_NOT_AVAILABLE:
				new AlertDialog.Builder(this)
				.setMessage(com.obmetra.webcamdrivers.R.string.enter_regkey_server_not_available)
				.setPositiveButton(android.R.string.ok,
						null).create().show();
				break;

			default:
				new AlertDialog.Builder(this)
					.setMessage(com.obmetra.webcamdrivers.R.string.enter_regkey_failed)
					.setPositiveButton(android.R.string.ok,
							null).create().show();
				break;
		}
	}

	void notifyRegCode(final String strRegKey) {
		// Runs as a daemon thread so it doesn't keep the process alive. The key, device instance
		// id and app version are URL-encoded into the k, z and v parameters.
		Thread thread = new Thread() {
			@Override
			public void run() {
				String strDeviceInstance = RecreationManager.getDeviceInstanceId(PaypalActivity.this);
				strDeviceInstance = EncodingUtils.urlEncode(strDeviceInstance);
				String strAppVersion = Settings.getVersionNumber(PaypalActivity.this);
				strAppVersion = EncodingUtils.urlEncode(strAppVersion);
				String strUrl = REG_KEY_ACK_URL + "?k=" + EncodingUtils.urlEncode(strRegKey) + "&z=" + strDeviceInstance + "&v=" + strAppVersion;
				// The request uses the stored registration credentials and a 15000 timeout
				// argument. Only an exact "FAIL" reply erases the registration and sets the
				// double-check flag; a null or other reply leaves it as it is.
				String strResult = WebCamUtils.loadWebCamTextManual(strUrl,  RecreationManager.getRegKeyU(),  RecreationManager.getRegKeyP(), 15000);
				if (strResult != null && strResult.equals("FAIL")) {
					RecreationManager regMgr = RecreationManager.getSingleton(PaypalActivity.this);
					regMgr.eraseRegistration();
					RecreationManager.setFailedDoubleCheck(true);
				}
			}};
			thread.setDaemon(true);
			thread.start();
	}

	/**
	 * With a return intent, the flag is stored in it and delivered when that intent is started on
	 * close. Otherwise it becomes the activity result with RESULT_OK.
	 */
	void setResult(boolean bRegChanged) {
		if (_returnIntent != null) {
			_returnIntent.putExtra(RESULT_KEY_REG_CHANGED, bRegChanged);
		} else {
			Intent intent = new Intent();
			intent.putExtra(RESULT_KEY_REG_CHANGED, bRegChanged);
			setResult(RESULT_OK, intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode ==  KeyEvent.KEYCODE_BACK) {
			// Back moves through the WebView history first. With no history left, a finish message
			// is posted after 100 milliseconds.
			if (_webView.canGoBack()) {
				_webView.goBack();
			} else {
				Message msg = m_handler.obtainMessage(HANDLER_FINISH, PaypalActivity.this);
				m_handler.sendMessageDelayed(msg, 100);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Only warns; the page still loads without a network.
		if (!NetworkUtils.hasNetwork(this, true)) {
			Toast toast = Toast.makeText(this, com.obmetra.webcamdrivers.R.string.alert_determine_type_no_network, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onStop() {
		// The WebView cache is cleared each time the activity stops.
		clearCache();
		super.onStop();
	}

	static WebView _lastWebView;
	/**
	 * Clears the cache of the most recently created WebView, including disk files. It does nothing
	 * if no WebView has been created yet, and errors are logged.
	 */
	public static void clearCache() {
		if (_lastWebView != null) {
			try {
				_lastWebView.clearCache(true);
			} catch (Exception e) {
				Log.e(TAG, "failed to clear webview cache", e);
			}
		}
	}

}
