/*
 * Runs the app-wide settings screen. onCreate loads a Settings object from the "SharedPrefs"
 * preferences and fills the checkboxes, spinners and text fields from it. saveSettings reads the
 * widgets back, writes them to preferences and to the sdcard copy, and pushes several values
 * straight into static globals of the network, H.264 and SSL helpers. The web server fields lock
 * while its checkbox is on; turning it on first validates and saves, and the BackgroundService
 * registration is kept balanced by _bIncrementedWebServerUsage across the toggle, onStart and
 * onStop. doBack validates with isDataValid, saves, applies process-wide setup and then opens the
 * camera list or the next viewer.
 */
package com.obmetra.ipcamviewerBasic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.ForceFinishActivity;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.WebCamViewerCommon.SpinnerUtils.Option;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.androidutils.SystemFeatureUtils;
import com.obmetra.common.NicUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.ipcamviewerBasic.background.BackgroundService;
import com.obmetra.ipcamviewerBasic.background.WidgetCameraProvider;
import com.obmetra.ipcamviewerBasic.webserver.DelayedStopController;
import com.obmetra.ipcamviewerBasic.webserver.IpCamWebServerSingleton;
import com.obmetra.jsputils.SslUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements CommonHandler by exposing m_handler through getHandler, so shared code can reach this
 * screen's handler.
 */
public class SettingsActivity extends ForceFinishActivity implements CommonHandler
{
	/**
	 * Only setupUsingSystemDefaults touches this flag, and it only sets it to true, so that
	 * method's body runs at most once per process.
	 */
	static boolean g_bSetupUsingSystemDefaults = false;
	/**
	 * One-shot flag read and cleared by doBack. When set, the next valid back opens the camera
	 * list (which finished when it opened this screen) instead of the next viewer activity.
	 */
	static boolean _bReturnToManageCameras;
	/**
	 * Arms the one-shot flag. It is static, so it survives until some instance's doBack passes
	 * validation and clears it.
	 */
	public static void setReturnToManageCameras()
	{
		_bReturnToManageCameras = true;
	}
	
	/**
	 * Request codes passed to startActivityForResult by the two sound pickers; onActivityResult
	 * switches on them to know which field to update.
	 */
	static final int RESULT_CONN_LOSS_SOUND = 1;
	static final int RESULT_MOTION_DETECTION_SOUND = 2;
	
    EditText				_txtServerViewerName;
    EditText				_txtServerViewerPwd;
    EditText				_txtServerAdminName;
    EditText				_txtServerAdminPwd;
    EditText				_textAppPassword;
    EditText				_textAppPasswordVerify;
    CheckBox				_cbAppPasswordTimeout;
    EditText				_textConnLossSound;
    EditText				_textMotionDetectionSound;
    CheckBox				_cbEnableWebServer;
    EditText				_txtServerIp;
    TextView				_txtServerIpAvailable;
    TextView				_txtServerPortName;
    EditText				_txtServerPort;
    CheckBox				_cbWebServerUseSsl;
    Button					_btnServerShowUrl;
    /**
     * True while this activity holds one startAppActivity registration with BackgroundService
     * under APP_SETTINGS. Each stop call is guarded by it and clears it, so starts and stops stay
     * paired even when the checkbox toggles several times.
     */
    boolean					_bIncrementedWebServerUsage;
    CheckBox				cbEnableRotation;
    CheckBox				cbHidePtzMessages;
    CheckBox				cbAutoHideControls;
    CheckBox				cbAutoHideCameraInfo;
    CheckBox				cbForceFullBrightness;
    CheckBox				cbMatrixViewIgnoreAspectRatio;
    CheckBox				cbShowStatusBarGallery;
    CheckBox				cbShowStatusBarMatrix;
    CheckBox				cbShowStatusBarDetail;
    CheckBox				cbWidgetRoaming;
    CheckBox				cbDisableNetworkCheck;
    CheckBox				cbDisablePtzGestures;
    CheckBox				cbUseNewerQseeCode;
    CheckBox				cbAutostartGui;
    CheckBox				cbShowWidgetTimestamp;
    CheckBox				cbShowWidgetCameraName;
    CheckBox				cbForceResetConnection;
    Spinner					selectWidgetFrequency;
    Spinner					selectWidgetCellularFrequency;
    Spinner					selectWidgetNameLocation;
    Spinner					selectDimDisplayPercent;
    Spinner					selectUserAgent;
    Spinner					selectConnectTimeoutSec;
    Spinner					selectAutoSequenceRate;
    Spinner					selectMatrixViewColumns;
    Spinner					selectMatrixNameFontSize;
    Spinner					selectSslTlsOptions;
    /**
     * Replaced by a fresh load from preferences in onCreate and again at the start of each
     * saveSettings; doBack hands this latest copy to the setup and navigation calls.
     */
    Settings				settings;
    
    
    /**
     * Opens the system picker limited to notification sounds, with the "default" entry hidden.
     * When a sound is stored it is passed as the existing URI so the picker opens on it. The
     * result arrives in onActivityResult under RESULT_CONN_LOSS_SOUND.
     */
    void selectConnLossSound()
    {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		if (StringUtils.isEmpty(settings.getConnLossSound(getApplicationContext())) == false)
		{
            Uri uri = Uri.parse(settings.getConnLossSound(getApplicationContext()));
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
		}
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
		startActivityForResult(intent, RESULT_CONN_LOSS_SOUND);
    }
    /**
     * Same flow as selectConnLossSound, but it reads the stored motion detection sound and returns
     * under RESULT_MOTION_DETECTION_SOUND.
     */
    void selectMotionDetectionSound()
    {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		if (StringUtils.isEmpty(settings.getMotionDetectionSound(getApplicationContext())) == false)
		{
            Uri uri = Uri.parse(settings.getMotionDetectionSound(getApplicationContext()));
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
		}
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
		startActivityForResult(intent, RESULT_MOTION_DETECTION_SOUND);
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings);
        final SharedPreferences sharedPrefs = getSharedPreferences("SharedPrefs", Activity.MODE_PRIVATE);
        settings = Settings.createFromSharedPreferences(sharedPrefs);

        selectWidgetFrequency = (Spinner)findViewById(R.id.widgetFreq);
        // loadSpinnerOptions pairs the display entries with the Integer values. selectSpinnerValue
        // then selects the option whose value equals the stored setting.
        List<Option<Integer>> widgetFreqTypes = SpinnerUtils.loadSpinnerOptions(this, R.array.widget_frequency_entries, R.array.widget_frequency_values, Integer.class);
        ArrayAdapter<Option<Integer>> adapter = new ArrayAdapter<Option<Integer>>(this,
                android.R.layout.simple_spinner_item, widgetFreqTypes);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectWidgetFrequency.setAdapter(adapter);
        SpinnerUtils.selectSpinnerValue(selectWidgetFrequency, settings.getWidgetFreq());
        
        selectWidgetCellularFrequency = (Spinner)findViewById(R.id.widgetCellularFreq);
        // The cellular spinner reuses the same adapter, so both frequency spinners offer the
        // identical option list.
        selectWidgetCellularFrequency.setAdapter(adapter);
        SpinnerUtils.selectSpinnerValue(selectWidgetCellularFrequency, settings.getWidgetCellularFreq());
        
        selectWidgetNameLocation = (Spinner)findViewById(R.id.widgetNameLocation);
        List<Option<Integer>> widgetNameLocationTypes = SpinnerUtils.loadSpinnerOptions(this, R.array.widget_name_location_entries, R.array.widget_name_location_values, Integer.class);
        ArrayAdapter<Option<Integer>> adapter1 = new ArrayAdapter<Option<Integer>>(this,
                android.R.layout.simple_spinner_item, widgetNameLocationTypes);
        adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectWidgetNameLocation.setAdapter(adapter1);
        SpinnerUtils.selectSpinnerValue(selectWidgetNameLocation, settings.getWidgetNameLocation());
        
        cbEnableRotation = (CheckBox)findViewById(R.id.enableRotation);
        cbEnableRotation.setChecked(settings.getEnableAutoScreenOrientation());
        
        cbHidePtzMessages = (CheckBox)findViewById(R.id.hidePtzMessages);
        cbHidePtzMessages.setChecked(settings.getHidePtzMessages());
        
        cbAutoHideControls = (CheckBox)findViewById(R.id.autoHideControls);
        cbAutoHideControls.setChecked(settings.getAutoHideControls());
        
        cbAutoHideCameraInfo = (CheckBox)findViewById(R.id.autoHideCameraInfo);
        cbAutoHideCameraInfo.setChecked(settings.getAutoHideCameraInfo());
        
        cbForceFullBrightness = (CheckBox)findViewById(R.id.forceFullBrightness);
        cbForceFullBrightness.setChecked(settings.getForceFullBrightness());
        
        selectDimDisplayPercent = (Spinner)findViewById(R.id.widgetDimDisplayPercent);
        List<Option<Integer>> widgetDimDisplayPercent = SpinnerUtils.loadSpinnerOptions(this, R.array.dim_display_percent_entries, R.array.dim_display_percent_values, Integer.class);
        ArrayAdapter<Option<Integer>> adapter2 = new ArrayAdapter<Option<Integer>>(this,
                android.R.layout.simple_spinner_item, widgetDimDisplayPercent);
        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectDimDisplayPercent.setAdapter(adapter2);
        SpinnerUtils.selectSpinnerValue(selectDimDisplayPercent, settings.getDimDisplayPercent());
        
        selectUserAgent = (Spinner)findViewById(R.id.widgetUserAgent);
        List<Option<Integer>> widgetUserAgent = SpinnerUtils.loadSpinnerOptions(this, R.array.user_agent_entries, R.array.user_agent_values, Integer.class);
        ArrayAdapter<Option<Integer>> adapter3 = new ArrayAdapter<Option<Integer>>(this,
                android.R.layout.simple_spinner_item, widgetUserAgent);
        adapter3.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectUserAgent.setAdapter(adapter3);
        SpinnerUtils.selectSpinnerValue(selectUserAgent, settings.getUserAgent());
        
        selectConnectTimeoutSec = (Spinner)findViewById(R.id.widgetConnectTimeoutSec);
        List<Option<Integer>> widgetConnectTimeoutSec = SpinnerUtils.loadSpinnerOptions(this, R.array.connect_timeout_sec_entries, R.array.connect_timeout_sec_values, Integer.class);
        ArrayAdapter<Option<Integer>> adapter4 = new ArrayAdapter<Option<Integer>>(this,
                android.R.layout.simple_spinner_item, widgetConnectTimeoutSec);
        adapter4.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectConnectTimeoutSec.setAdapter(adapter4);
        SpinnerUtils.selectSpinnerValue(selectConnectTimeoutSec, settings.getConnectTimeoutSec());
        
        _textAppPassword = (EditText)findViewById(R.id.app_password);
        // Both password fields get the stored password, so leaving them untouched passes the match
        // check in isDataValid.
        _textAppPassword.setText(settings.getAppPassword());
        _textAppPasswordVerify = (EditText)findViewById(R.id.app_password_verify);
        _textAppPasswordVerify.setText(settings.getAppPassword());
        _cbAppPasswordTimeout = (CheckBox)findViewById(R.id.appPasswordTimeout);
        // The checkbox only reflects whether any timeout is stored. Saving writes back either 5
        // minutes or 0, so any other stored timeout becomes 5 minutes once it is saved with the
        // box checked.
        _cbAppPasswordTimeout.setChecked(settings.getAppPasswordTimeoutMillis() > 0);

        cbShowStatusBarGallery = (CheckBox)findViewById(R.id.showStatusBarGallery);
        cbShowStatusBarGallery.setChecked(settings.getShowStatusBarGallery());
        
        cbShowStatusBarMatrix = (CheckBox)findViewById(R.id.showStatusBarMatrix);
        cbShowStatusBarMatrix.setChecked(settings.getShowStatusBarMatrix());
        
        cbShowStatusBarDetail = (CheckBox)findViewById(R.id.showStatusBarDetail);
        cbShowStatusBarDetail.setChecked(settings.getShowStatusBarDetail());
        
        cbWidgetRoaming = (CheckBox)findViewById(R.id.widgetRoaming);
        cbWidgetRoaming.setChecked(settings.getWidgetRoaming());
        
        cbDisableNetworkCheck = (CheckBox)findViewById(R.id.disableNetworkCheck);
        cbDisableNetworkCheck.setChecked(settings.getDisableNetworkCheck());
        
        selectAutoSequenceRate = (Spinner)findViewById(R.id.autoSequenceFreq);
        List<Option<Integer>> autoSequenceRate = SpinnerUtils.loadSpinnerOptions(this, R.array.auto_sequence_rate_entries, R.array.auto_sequence_rate_values, Integer.class);
        ArrayAdapter<Option<Integer>> adapter5 = new ArrayAdapter<Option<Integer>>(this,
                android.R.layout.simple_spinner_item, autoSequenceRate);
        adapter5.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectAutoSequenceRate.setAdapter(adapter5);
        SpinnerUtils.selectSpinnerValue(selectAutoSequenceRate, settings.getAutoSequenceSec());

        cbMatrixViewIgnoreAspectRatio = (CheckBox)findViewById(R.id.matrixIgnoreAspectRatio);
        cbMatrixViewIgnoreAspectRatio.setChecked(settings.getMatrixViewIgnoreAspectRatio());
        
        selectMatrixNameFontSize = (Spinner)findViewById(R.id.matrixFontSize);
        List<Option<Integer>> fontSizes = SpinnerUtils.loadSpinnerOptions(this, R.array.font_size_entries, R.array.font_size_values, Integer.class);
        ArrayAdapter<Option<Integer>> adapter6 = new ArrayAdapter<Option<Integer>>(this,
                android.R.layout.simple_spinner_item, fontSizes);
        adapter6.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectMatrixNameFontSize.setAdapter(adapter6);
        SpinnerUtils.selectSpinnerValue(selectMatrixNameFontSize, settings.getMatrixNameFontSize());
        
        selectMatrixViewColumns = (Spinner)findViewById(R.id.matrixViewColumns);
        List<Option<Integer>> columnCounts = SpinnerUtils.loadSpinnerOptions(this, R.array.column_count_entries, R.array.column_count_values, Integer.class);
        ArrayAdapter<Option<Integer>> adapter7 = new ArrayAdapter<Option<Integer>>(this,
                android.R.layout.simple_spinner_item, columnCounts);
        adapter7.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectMatrixViewColumns.setAdapter(adapter7);
        SpinnerUtils.selectSpinnerValue(selectMatrixViewColumns, settings.getMatrixViewColumns());
        
        _textConnLossSound = (EditText)findViewById(R.id.connection_loss_sound);
        // updateSound shows the sound title and keeps the URI in the field's tag, which is where
        // saveSettings later reads it.
        updateSound(_textConnLossSound, settings.getConnLossSound(getApplicationContext()));
        // Opens the picker when the finger lifts. Returning false lets the EditText still process
        // the touch itself.
        _textConnLossSound.setOnTouchListener(new OnTouchListener()
        {
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					selectConnLossSound();
				}
				return false;
			}
        });
        // Where hasSystemFeature reports no touchscreen, a click listener is added as well, so a
        // click that arrives without touch events can still open the picker.
        if (SystemFeatureUtils.hasSystemFeature(getApplicationContext(), PackageManager.FEATURE_TOUCHSCREEN, true) == false)
        {
    		_textConnLossSound.setOnClickListener(new OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				selectConnLossSound();
    			}
    		});
        }

        _textMotionDetectionSound = (EditText)findViewById(R.id.motion_detection_sound);
        updateSound(_textMotionDetectionSound, settings.getMotionDetectionSound(getApplicationContext()));
        // Same touch handling as the connection loss field, here opening the motion detection
        // picker.
        _textMotionDetectionSound.setOnTouchListener(new OnTouchListener()
        {
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					selectMotionDetectionSound();
				}
				return false;
			}
        });
        // Same non-touch fallback as the connection loss field.
        if (SystemFeatureUtils.hasSystemFeature(getApplicationContext(), PackageManager.FEATURE_TOUCHSCREEN, true) == false)
        {
    		_textMotionDetectionSound.setOnClickListener(new OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				selectMotionDetectionSound();
    			}
    		});
        }

        cbDisablePtzGestures = (CheckBox)findViewById(R.id.disablePtzGestures);
        cbDisablePtzGestures.setChecked(settings.getDisablePtzGestures());
        
        cbUseNewerQseeCode = (CheckBox)findViewById(R.id.useNewerQseeCode);
        cbUseNewerQseeCode.setChecked(settings.getUseNewerQseeCode());
        
        cbAutostartGui = (CheckBox)findViewById(R.id.autostartGui);
        cbAutostartGui.setChecked(settings.getAutostartGui());
        
        cbShowWidgetTimestamp = (CheckBox)findViewById(R.id.widgetShowTimestamp);
        cbShowWidgetTimestamp.setChecked(settings.getShowWidgetTimestamp());
        
        cbShowWidgetCameraName = (CheckBox)findViewById(R.id.widgetShowCameraName);
        cbShowWidgetCameraName.setChecked(settings.getShowWidgetCameraName());
        
        cbForceResetConnection = (CheckBox)findViewById(R.id.forceResetConnection);
        cbForceResetConnection.setChecked(settings.getForceResetConnection());

        selectSslTlsOptions = (Spinner)findViewById(R.id.sslTlsOptions);
        List<Option<Integer>> sslTlsOptions = SpinnerUtils.loadSpinnerOptions(this, R.array.ssl_tls_option_entries, R.array.ssl_tls_option_values, Integer.class);
        ArrayAdapter<Option<Integer>> adapter8 = new ArrayAdapter<Option<Integer>>(this,
                android.R.layout.simple_spinner_item, sslTlsOptions);
        adapter8.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectSslTlsOptions.setAdapter(adapter8);
        // This spinner is bound to the integer from getDisableNewerTls11Plus. saveSettings passes
        // the selected value to SslUtils.MySSLSocketFactory straight away.
        SpinnerUtils.selectSpinnerValue(selectSslTlsOptions, settings.getDisableNewerTls11Plus());
        // Below API 22 (LOLLIPOP_MR1) the whole TLS option row is hidden. Its spinner is still
        // read and saved with the stored selection.
        if (FragmentationUtils.getSdkInt() < Build.VERSION_CODES.LOLLIPOP_MR1)
        {
        	LinearLayout layout = (LinearLayout)findViewById(R.id.sslTlsOptionsLayout);
        	layout.setVisibility(View.GONE);
        }
        
        _cbEnableWebServer = (CheckBox)findViewById(R.id.webServerEnable);
        _txtServerIp = (EditText)findViewById(R.id.server_ip);
        _txtServerPortName = (TextView)findViewById(R.id.server_port_name);
        _txtServerPort = (EditText)findViewById(R.id.server_port);
        _txtServerIpAvailable = (TextView)findViewById(R.id.server_ip_available);
        _txtServerViewerName = (EditText)findViewById(R.id.server_viewer_name);
        _txtServerViewerPwd = (EditText)findViewById(R.id.server_viewer_pwd);
        _txtServerAdminName = (EditText)findViewById(R.id.server_admin_name);
        _txtServerAdminPwd = (EditText)findViewById(R.id.server_admin_pwd);
        _cbWebServerUseSsl = (CheckBox)findViewById(R.id.server_ssl);
        // This listener is attached before setChecked runs below, so a stored SSL setting of true
        // also switches the port label to its HTTPS text. With false and an unchecked layout
        // default, no change fires and the layout's label stays.
        _cbWebServerUseSsl.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				_txtServerPortName.setText(isChecked ? getString(R.string.settings_webserver_port_https) : getString(R.string.settings_webserver_port));
			}
        });

        // Checked before the enable listener is attached, so restoring the stored state does not
        // trigger validation, a save or a server start.
        _cbEnableWebServer.setChecked(settings.getEnableWebServer());
        _txtServerIp.setText(settings.getWebServerIp());
        _txtServerPort.setText(Integer.toString(settings.getWebServerPort()));
        String strIpAvailable = getString(R.string.settings_webserver_ip_available, getIpAvailable(true));
        _txtServerIpAvailable.setText(strIpAvailable);
        _txtServerViewerName.setText(settings.getWebServerViewerName());
        _txtServerViewerPwd.setText(settings.getWebServerViewerPwd());
        _txtServerAdminName.setText(settings.getWebServerAdminName());
        _txtServerAdminPwd.setText(settings.getWebServerAdminPwd());
        _btnServerShowUrl = (Button)findViewById(R.id.btnShowWebServer);
        _cbWebServerUseSsl.setChecked(settings.getWebServerUseSsl());
        
        // Locks or unlocks the web server fields to match the restored checkbox state.
        updateWebServerFields();
        
        _cbEnableWebServer.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Turning the server on requires every check in isDataValid to pass. On failure,
				// setChecked(false) re-enters this listener with false, which runs the off path
				// once (update fields, save, release any registration, disable the server) before
				// this call returns.
				if (isChecked &&
					isDataValid() == false)
				{
					_cbEnableWebServer.setChecked(false);
					return;
				}
				updateWebServerFields();
				saveSettings();
				// Reads the current checkbox state rather than isChecked. A nested revert may
				// already have unchecked the box.
				if (_cbEnableWebServer.isChecked())
				{
					DelayedStopController.setEnableWebServer(true);
					// Registers with BackgroundService only if this activity does not already hold
					// a registration, for example one made in onStart.
					if (!_bIncrementedWebServerUsage)
					{
						BackgroundService.startAppActivity(BackgroundService.ACTIVE_MODE.APP_SETTINGS, SettingsActivity.this);
						_bIncrementedWebServerUsage = true;
					}
				}
				else
				{
					if (_bIncrementedWebServerUsage)
					{
						BackgroundService.stopAppActivity(BackgroundService.ACTIVE_MODE.APP_SETTINGS, SettingsActivity.this);
						_bIncrementedWebServerUsage = false;
					}
					DelayedStopController.setEnableWebServer(false);
				}
			}
        });

        // Shows the URL reported by the web server singleton. If the singleton or its URL is null,
        // it shows the start-failure message instead.
        _btnServerShowUrl.setOnClickListener(new OnClickListener()
        {
			public void onClick(View v)
			{
				String strUrl = null;
				if (IpCamWebServerSingleton.getSingleton() != null)
				{
					strUrl = IpCamWebServerSingleton.getSingleton().getWebServerUrl();
				}
				String s = (strUrl != null ? getString(R.string.webserver_current_url, strUrl) : getString(R.string.webserver_failed_start));
				new AlertDialog.Builder(SettingsActivity.this).setMessage(s).setPositiveButton(android.R.string.ok, null).create().show();
			}
        });
        
        ImageButton btnBack = (ImageButton)findViewById(R.id.back);
        btnBack.setOnClickListener(new OnClickListener()
        {
			public void onClick(View v)
			{
				doBack();
			}
        });

        // Keeps the soft keyboard hidden when the screen opens, even though the first focusable
        // view is a text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // Handler returned by getHandler. onStop removes its pending messages through
        // CommonHandlerUtils.
        m_handler = new Handler()
        {
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case -1718026238:
						break;
				}
			}
        };
    }
    
    /**
     * Reloads settings from preferences first, so any value this screen does not show keeps its
     * stored value, and then overwrites the shown ones. bInitializeServer is set when the IP, port
     * or SSL choice changes; bEnableDisableServer is set when the enabled state changes.
     */
    void saveSettings()
    {
        final SharedPreferences sharedPrefs = getSharedPreferences("SharedPrefs", Activity.MODE_PRIVATE);
        settings = Settings.createFromSharedPreferences(sharedPrefs);

        boolean bInitializeServer = false, bEnableDisableServer = false;
        
        // Each spinner cast relies on the options having been loaded with Integer.class in
        // onCreate.
        int iWidgetFreq = (Integer)SpinnerUtils.getSpinnerValue(selectWidgetFrequency);
        settings.setWidgetFreq(iWidgetFreq);
        
        int iWidgetCellularFreq = (Integer)SpinnerUtils.getSpinnerValue(selectWidgetCellularFrequency);
        settings.setWidgetCellularFreq(iWidgetCellularFreq);
        
        int iWidgetNameLocation = (Integer)SpinnerUtils.getSpinnerValue(selectWidgetNameLocation);
        settings.setWidgetNameLocation(iWidgetNameLocation);
        
        settings.setEnableAutoScreenOrientation(cbEnableRotation.isChecked());

        settings.setHidePtzMessages(cbHidePtzMessages.isChecked());
        
        settings.setAutoHideControls(cbAutoHideControls.isChecked());
        
        settings.setAutoHideCameraInfo(cbAutoHideCameraInfo.isChecked());
        
        settings.setForceFullBrightness(cbForceFullBrightness.isChecked());
        
        int iDimDisplayPercent = (Integer)SpinnerUtils.getSpinnerValue(selectDimDisplayPercent);
        settings.setDimDisplayPercent(iDimDisplayPercent);
        
        int iUserAgent = (Integer)SpinnerUtils.getSpinnerValue(selectUserAgent);
        settings.setUserAgent(iUserAgent);
        // The user agent spinner's value is used directly as an index into BROWSER_USERAGENTS, and
        // the global default changes at once, not only at the next startup.
        WebCamUtils.BROWSER_USERAGENT_DEFAULT = WebCamUtils.BROWSER_USERAGENTS[iUserAgent];
        
        int iConnectTimeoutSec = (Integer)SpinnerUtils.getSpinnerValue(selectConnectTimeoutSec);
        settings.setConnectTimeoutSec(iConnectTimeoutSec);
        // Converts seconds to milliseconds for the shared timeout; a choice of 15 gives 15000.
        WebCamUtils.CONN_TIMEOUT = settings.getConnectTimeoutSec() * 1000;
        
        String pwd1 = _textAppPassword.getText().toString();
        String pwd2 = _textAppPasswordVerify.getText().toString();
        // The app password is only replaced when both fields match; otherwise the previously
        // stored password is kept.
        if (StringUtils.equals(pwd1, pwd2))
        {
        	settings.setAppPassword(pwd1);
        }
        
        // The timeout is 5 * 60 * 1000 = 300000 ms when checked, and 0 otherwise.
        settings.setAppPasswordTimeoutMillis(_cbAppPasswordTimeout.isChecked() ? 5 * 60 * 1000 : 0);
        
        settings.setShowStatusBarGallery(cbShowStatusBarGallery.isChecked());
        
        settings.setShowStatusBarMatrix(cbShowStatusBarMatrix.isChecked());
        
        settings.setShowStatusBarDetail(cbShowStatusBarDetail.isChecked());
        
        settings.setWidgetRoaming(cbWidgetRoaming.isChecked());
        
        settings.setDisableNetworkCheck(cbDisableNetworkCheck.isChecked());
        // The global network-check switch is updated immediately, alongside the stored value.
        NetworkUtils.g_bDisableNetworkCheck = settings.getDisableNetworkCheck();
        
        int iAutoSequenceRate = (Integer)SpinnerUtils.getSpinnerValue(selectAutoSequenceRate);
        settings.setAutoSequenceSec(iAutoSequenceRate);
        
        settings.setMatrixViewIgnoreAspectRatio(cbMatrixViewIgnoreAspectRatio.isChecked());
        
        int iMatrixNameFontSize = (Integer)SpinnerUtils.getSpinnerValue(selectMatrixNameFontSize);
        settings.setMatrixNameFontSize(iMatrixNameFontSize);
        
        int iMatrixViewColumns = (Integer)SpinnerUtils.getSpinnerValue(selectMatrixViewColumns);
        settings.setMatrixViewColumns(iMatrixViewColumns);
        
        // The tag holds the URI string written by updateSound; null stands for the silent choice.
        String strUri = (String)_textConnLossSound.getTag();
        settings.setConnLossSound(strUri);

        String strUri1 = (String)_textMotionDetectionSound.getTag();
        settings.setMotionDetectionSound(strUri1);
        
        settings.setDisablePtzGestures(cbDisablePtzGestures.isChecked());
        settings.setUseNewerQseeCode(cbUseNewerQseeCode.isChecked());
        // The H.264 helper's global flag follows the saved value at once.
        H264Utils.g_bUseNewerQseeCode = settings.getUseNewerQseeCode();
        
        settings.setAutostartGui(cbAutostartGui.isChecked());
        
        settings.setShowWidgetTimestamp(cbShowWidgetTimestamp.isChecked());
        
        settings.setShowWidgetCameraName(cbShowWidgetCameraName.isChecked());
        
        settings.setForceResetConnection(cbForceResetConnection.isChecked());
        // The connection-reset default in WebCamUtils follows the saved value at once.
        WebCamUtils.g_bDefaultLingerResetConnection = settings.getForceResetConnection();
        
        int iSslTlsOptions = (Integer)SpinnerUtils.getSpinnerValue(selectSslTlsOptions);
        settings.setDisableNewerTls11Plus(iSslTlsOptions);
    	SslUtils.MySSLSocketFactory.setDisableNewerTls11Plus(settings.getDisableNewerTls11Plus());

        String strServerViewerName = _txtServerViewerName.getText().toString();
    	// An empty viewer name leaves the stored name unchanged. The viewer password below is
    	// stored even when empty.
    	if (StringUtils.isEmpty(strServerViewerName) == false)
    	{
    		settings.setWebServerViewerName(strServerViewerName);
    	}
        String strServerViewerPwd = _txtServerViewerPwd.getText().toString();
		settings.setWebServerViewerPwd(strServerViewerPwd);

        String strServerAdminName = _txtServerAdminName.getText().toString();
        String strServerAdminPwd = _txtServerAdminPwd.getText().toString();
    	// The admin name and password are replaced only together, and only when both are
    	// non-empty.
    	if (StringUtils.isEmpty(strServerAdminName) == false &&
    		StringUtils.isEmpty(strServerAdminPwd) == false)
    	{
    		settings.setWebServerAdminName(strServerAdminName);
    		settings.setWebServerAdminPwd(strServerAdminPwd);
    	}

        // Passes the updated credentials to the web server before any restart decision below.
        IpCamWebServerSingleton.refreshLoginInfo(settings);

        String strWebServerIp = _txtServerIp.getText().toString();
		// Any change of IP text, including clearing it, is stored and marks the server for
		// reinitialization.
		if (StringUtils.equals(strWebServerIp, settings.getWebServerIp()) == false)
		{
			settings.setWebServerIp(strWebServerIp);
			bInitializeServer = true;
		}
		// An unparsable port becomes 0. Only 1025 through 65535 is accepted; otherwise the port,
		// the SSL choice and the enabled state all stay as stored. For example "80" updates none
		// of the three.
		int iWebServerPort = StringUtils.toint(_txtServerPort.getText().toString(), 0);
		if (iWebServerPort > 1024 && iWebServerPort <= 65535)
		{
			int iOldWebServerPort = settings.getWebServerPort();
			if (iOldWebServerPort != iWebServerPort)
			{
				settings.setWebServerPort(iWebServerPort);
				bInitializeServer = true;
			}
			
        	// The old SSL value is read before it is overwritten, so a flip in either direction
        	// marks the server for reinitialization.
        	boolean bSslOld = settings.getWebServerUseSsl();
        	boolean bSsl = _cbWebServerUseSsl.isChecked();
        	settings.setWebServerUseSsl(bSsl);
        	if (bSsl != bSslOld)
        	{
        		bInitializeServer = true;
        	}
        	
			boolean bOldEnableWebServer = settings.getEnableWebServer();
			boolean bEnableWebServer = _cbEnableWebServer.isChecked();
			if (bOldEnableWebServer != bEnableWebServer)
			{
				settings.setEnableWebServer(bEnableWebServer);
				bEnableDisableServer = true;
			}
		}
        
        // Both stores are written before the server calls below, so the persisted settings already
        // match what DelayedStopController is given.
        settings.saveToSharedPreferences(sharedPrefs);
        settings.saveTransferrableSettingsToSdcard(getApplicationContext());
    	// Reinitializes the server only when its address, port or SSL mode changed.
    	if (bInitializeServer)
    	{
    		DelayedStopController.initialize(getApplicationContext(), settings);
    	}
    	// Applies an enable or disable only when that state changed in this save.
    	if (bEnableDisableServer)
    	{
    		DelayedStopController.setEnableWebServer(settings.getEnableWebServer());
    	}
    }

    /**
     * Applies process-wide defaults from the device and the given settings. Later calls do nothing
     * because of g_bSetupUsingSystemDefaults, so saveSettings sets the same globals directly when
     * values change.
     */
    public static void setupUsingSystemDefaults(Context context, Settings settings)
    {
    	if (g_bSetupUsingSystemDefaults == false)
    	{
    		g_bSetupUsingSystemDefaults = true;
    		
			// The system date format is used only if it contains a four-digit year. Otherwise the
			// locale pattern is used, with single M and d padded: "M/d/yyyy" becomes "MM/d/yyyy"
			// and then "MM/dd/yyyy". A pattern without "yyyy", such as "M/d/yy", falls back to
			// "MM/dd/yyyy".
			String strDateFormat = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
			if (strDateFormat == null ||
				strDateFormat.contains("yyyy") == false)
			{
	    		java.text.SimpleDateFormat myformat = (java.text.SimpleDateFormat)DateFormat.getDateFormat(context);
				strDateFormat = myformat.toPattern();
				if (strDateFormat != null &&
					strDateFormat.contains("yyyy"))
				{
					if (strDateFormat.contains("MM") == false)
						strDateFormat = strDateFormat.replace("M", "MM");
					if (strDateFormat.contains("dd") == false)
						strDateFormat = strDateFormat.replace("d", "dd");
				}
				else
				{
					strDateFormat = "MM/dd/yyyy";
				}
			}
			boolean b24HourClock = DateFormat.is24HourFormat(context);
			StringUtils.useDateFormat(strDateFormat, b24HourClock);
			
			int iUserAgent = settings.getUserAgent();
			// Index 0 and out-of-range values leave the library's default user agent untouched.
			if (iUserAgent > 0 &&
				iUserAgent < WebCamUtils.BROWSER_USERAGENTS.length)
			{
				WebCamUtils.BROWSER_USERAGENT_DEFAULT = WebCamUtils.BROWSER_USERAGENTS[iUserAgent];
			}
			
			WebCamUtils.CONN_TIMEOUT = settings.getConnectTimeoutSec() * 1000;
	        NetworkUtils.g_bDisableNetworkCheck = settings.getDisableNetworkCheck();
	        
	        // This flag is set to true unconditionally, whatever the settings say.
	        WebCamUtils.g_bAvoidUrlConnection = true;
	        
	        H264Utils.g_bUseNewerQseeCode = settings.getUseNewerQseeCode();
	        WebCamUtils.g_bDefaultLingerResetConnection = settings.getForceResetConnection();
	        // The flag is the inverse of the setting: ignoring is on when public TL cameras are
	        // disabled.
	        CameraFactory.g_bIgnoreTL = !settings.getEnablePublicTlCams();
	        SslUtils.MySSLSocketFactory.setDisableNewerTls11Plus(settings.getDisableNewerTls11Plus());
			// A failure to start the web server is logged and swallowed, so the setup before it
			// stays applied and callers such as doBack continue.
			try
			{
				DelayedStopController.reinitialize(context, settings);
			}
			catch (Exception e)
			{
				Log.e(Settings.TAG, "Failed to initialize web server", e);
			}
    	}
    }
    
    
    
    private Handler m_handler;
    public Handler getHandler()
    {
    	return m_handler;
    }


	/**
	 * Leaving the screen releases this activity's BackgroundService registration, if it holds one,
	 * so it pairs with onStart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		CommonHandler.CommonHandlerUtils.removeMessages(m_handler);
		if (_bIncrementedWebServerUsage)
		{
			BackgroundService.stopAppActivity(BackgroundService.ACTIVE_MODE.APP_SETTINGS, SettingsActivity.this);
			_bIncrementedWebServerUsage = false;
		}
	}

	/**
	 * Runs after onCreate and after each return to the screen, so a registration exists whenever
	 * the server checkbox is checked while the screen is visible. The flag stops the enable
	 * listener from registering a second time.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		if (_cbEnableWebServer.isChecked())
		{
			BackgroundService.startAppActivity(BackgroundService.ACTIVE_MODE.APP_SETTINGS, SettingsActivity.this);
			_bIncrementedWebServerUsage = true;
		}
	}

	/**
	 * When validation fails, isDataValid has already shown a dialog, and the screen stays open.
	 * Either way true is returned, so the back press is treated as handled.
	 */
	@Override
	protected boolean doBack()
	{
		if (isDataValid())
		{
	        saveSettings();
	        // Widget background services are enabled only when at least one widget instance
	        // exists.
	        final int iWidgetProviderInstances = WidgetCameraProvider.getProviderInstances(SettingsActivity.this);
	        if (iWidgetProviderInstances > 0)
	        {
	        	BackgroundService.setWidgetServicesEnabled(getApplicationContext(), true, null);
	        }
	        SettingsActivity.setupUsingSystemDefaults(getApplicationContext(), settings);
			AppWideActivityUtils.getSingletonActivityHooks(getApplicationContext(), settings);
			
			// Reads and clears the one-shot flag, so only the first successful back after
			// setReturnToManageCameras opens the camera list.
			if (_bReturnToManageCameras)
			{
				_bReturnToManageCameras = false;
				startActivity(CamerasActivity.getActivityIntent(SettingsActivity.this));
			}
			else
			{
				WebCamViewerActivity.startNextActivity(SettingsActivity.this, settings, -1L);
			}
			// Finishes this screen after starting the next one, so back from the next screen does
			// not return here.
			SettingsActivity.this.finish();
		}
		return true;
	}

	/**
	 * Shows "Silent" for an empty URI, or the ringtone's title otherwise. Any exception while
	 * resolving it, including one from a null ringtone, sets the URI to null, so the tag then
	 * matches the "Silent" text and saveSettings stores no sound.
	 */
	void updateSound(EditText textSound, String strSoundUri)
	{
		String strTitle = "Silent";
		
		{
			if (StringUtils.isEmpty(strSoundUri) == false)
			{
				try
				{
					Uri uri = Uri.parse(strSoundUri);
					Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
					strTitle = ringtone.getTitle(this);
				}
				catch (Exception e)
				{
					strSoundUri = null;
				}
			}
		}
		textSound.setText(strTitle);
		textSound.setTag(strSoundUri);
	}
	
	/**
	 * A cancelled picker is ignored and leaves the field unchanged. A null picked URI, the
	 * picker's silent choice, reaches updateSound as null and shows "Silent".
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (resultCode != RESULT_OK)
		{
			return;
		}
		
		switch (requestCode)
		{
			case RESULT_CONN_LOSS_SOUND:
			{
		        String strSoundUri = null;
		        Uri uri = (Uri)intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		        if (uri != null)
		        {
		        	strSoundUri = uri.toString();
		        }
		        updateSound(_textConnLossSound, strSoundUri);
				break;
			}
			case RESULT_MOTION_DETECTION_SOUND:
			{
		        String strSoundUri = null;
		        Uri uri = (Uri)intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		        if (uri != null)
		        {
		        	strSoundUri = uri.toString();
		        }
		        updateSound(_textMotionDetectionSound, strSoundUri);
				break;
			}
		}
	}

    
    /**
     * Builds a comma-separated list of the first address of each non-local network interface,
     * skipping interfaces with none. With the marker, addresses A and B give "A(default), B". It
     * is static so it can be used without an instance.
     */
    static String getIpAvailable(boolean bIncludeDefaultMarker)
    {
    	StringBuilder bufIPs = new StringBuilder();
        ArrayList<NetworkInterface> list = NicUtils.getNonLocalNicList();
        for (NetworkInterface nic : list)
        {
        	InetAddress inet = NicUtils.getFirstInetAddress(nic, true);
        	if (inet != null)
        	{
        		// the first address found is treated as the default one
        		boolean bDefault = (bufIPs.length() == 0);
		        String strIp = inet.getHostAddress();
		        if (bDefault == false)
		        	bufIPs.append(", ");
		        bufIPs.append(strIp);
		        if (bDefault && bIncludeDefaultMarker)
			        bufIPs.append("(default)");
        	}
        }
        return bufIPs.toString();
    }
	
	/**
	 * Runs the checks in order: password match, server IP, port, viewer name, then admin name and
	 * password. It stops at the first failure, shows its dialog and focuses that field, so only
	 * one message appears. These server fields are required even when the web server is off.
	 */
	boolean isDataValid()
	{
		boolean output = true;
		
		if (output)
		{
	        String pwd1 = _textAppPassword.getText().toString();
	        String pwd2 = _textAppPasswordVerify.getText().toString();
	        if (pwd1.equals(pwd2) == false)
	        {
	        	output = false;
	    		new AlertDialog.Builder(SettingsActivity.this).setMessage(R.string.app_setting_password_mismatch).setPositiveButton(android.R.string.ok, null).create().show();
	    		_textAppPassword.requestFocus();
	        }
		}
		if (output)
		{
	        String strWebServerIp = _txtServerIp.getText().toString();
	        // An empty address is accepted. Otherwise it must equal, case-insensitively, one entry
	        // of the address list built without the "(default)" marker, so the marker text cannot
	        // satisfy the check.
	        if (StringUtils.isEmpty(strWebServerIp) == false)
	        {
	            strWebServerIp = strWebServerIp.toLowerCase();
	            String strIps = getIpAvailable(false).toLowerCase();
	            boolean bFound = (", " + strIps + ", ").contains(", " + strWebServerIp + ", ");
	            if (bFound == false)
	            {
		        	output = false;
		        	String strMsg = getString(R.string.settings_webserver_ip_invalid, getIpAvailable(false));
		    		new AlertDialog.Builder(SettingsActivity.this).setMessage(strMsg).setPositiveButton(android.R.string.ok, null).create().show();
		    		_txtServerIp.requestFocus();
	            }
	        }
		}
		if (output)
		{
			int iWebServerPort = StringUtils.toint(_txtServerPort.getText().toString(), 0);
			// Port 1024 is rejected and 1025 accepted; a non-numeric port parses to 0 and is
			// rejected.
			if (iWebServerPort <= 1024 || iWebServerPort > 65535)
			{
	        	output = false;
	    		new AlertDialog.Builder(SettingsActivity.this).setMessage(R.string.settings_webserver_port_invalid).setPositiveButton(android.R.string.ok, null).create().show();
	    		_txtServerPort.requestFocus();
			}
		}
		if (output)
		{
	        String strViewerName = _txtServerViewerName.getText().toString();
	    	if (StringUtils.isEmpty(strViewerName))
	    	{
	        	output = false;
	    		new AlertDialog.Builder(SettingsActivity.this).setMessage(R.string.settings_webserver_viewer_required).setPositiveButton(android.R.string.ok, null).create().show();
	    		_txtServerViewerName.requestFocus();
	    	}
		}
		if (output)
		{
	        String strAdminName = _txtServerAdminName.getText().toString();
	        String strAdminPwd = _txtServerAdminPwd.getText().toString();
	    	if (StringUtils.isEmpty(strAdminName) ||
	    		StringUtils.isEmpty(strAdminPwd))
	    	{
	        	output = false;
	    		new AlertDialog.Builder(SettingsActivity.this).setMessage(R.string.settings_webserver_admin_required).setPositiveButton(android.R.string.ok, null).create().show();
	    		_txtServerAdminName.requestFocus();
	    	}
		}
		return output;
	}
	
	/**
	 * While the server is on, its address, port, credentials and SSL box are disabled, so they
	 * cannot be edited under a running server. The show-URL button works only while the server is
	 * on.
	 */
	void updateWebServerFields()
	{
		boolean bEnabled = _cbEnableWebServer.isChecked();
		_txtServerIp.setEnabled(!bEnabled);
		_txtServerPort.setEnabled(!bEnabled);
		_txtServerViewerName.setEnabled(!bEnabled);
		_txtServerViewerPwd.setEnabled(!bEnabled);
		_txtServerAdminName.setEnabled(!bEnabled);
		_txtServerAdminPwd.setEnabled(!bEnabled);

		_btnServerShowUrl.setEnabled(bEnabled);
		_cbWebServerUseSsl.setEnabled(!bEnabled);
	}
}
