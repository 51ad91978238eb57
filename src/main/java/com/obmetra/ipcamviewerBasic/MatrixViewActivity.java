/*
 * Shows every camera of the current selection in a scrollable grid and keeps each on-screen cell
 * refreshed by a fixed pool of background threads. onStart builds one CameraStruct per database
 * row, seeds each cell with a cached or placeholder picture, starts the motion thread and rebuilds
 * the pool if onStop shut it down. onCreate wires the grid listeners, the control buttons and a
 * Handler that takes delayed and external messages on the UI thread. Each pool task runs run(): it
 * picks the next camera round-robin, fetches a frame when its cell is visible, runs one queued
 * mass-action task, posts the picture to the grid and resubmits itself. onStop cancels messages,
 * shuts the pool, stops the motion thread and releases the locks and the database.
 */
package com.obmetra.ipcamviewerBasic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mopub.mobileads.MoPubView;
import com.obmetra.DriverCommonUi.MatrixView;
import com.obmetra.DriverCommonUi.VerticalOnlyScrollView;
import com.obmetra.WebCamViewerCommon.AndroidWearUtils;
import com.obmetra.WebCamViewerCommon.ForceFinishActivity;
import com.obmetra.WebCamViewerCommon.SoundUtils;
import com.obmetra.androidutils.DialogUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.androidutils.KeyboardUtils;
import com.obmetra.androidutils.KeyboardUtils.CustomOptionsMenu.CustomMenuItem;
import com.obmetra.androidutils.KeyboardUtils.CustomOptionsMenu.CustomMenus;
import com.obmetra.androidutils.SystemFeatureUtils;
import com.obmetra.androidutils.ViewUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.common.Tuple;
import com.obmetra.ipcamviewerBasic.background.BackgroundCameraTask;
import com.obmetra.ipcamviewerBasic.background.BackgroundCameraTaskExtra;
import com.obmetra.ipcamviewerBasic.background.BackgroundCameraTaskRecallPreset;
import com.obmetra.ipcamviewerBasic.background.BackgroundCameraTaskRelay;
import com.obmetra.ipcamviewerBasic.background.BackgroundService;
import com.obmetra.ipcamviewerBasic.background.BackgroundService.ACTIVE_MODE;
import com.obmetra.ipcamviewerBasic.webserver.IpCamWebServerSingleton;
import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The activity is itself the Runnable handed to the executor, so every pool chain runs this
 * class's run() and shares its fields.
 */
public class MatrixViewActivity extends ForceFinishActivity implements Runnable, CommonHandler
{
@Override
public Handler getHandler()
{
	// m_handler is only assigned in onCreate, so this returns null if asked earlier.
	return m_handler;
}

	/**
	 * Item id inserted at position 0 of the custom options menu when the app is not upgraded, and
	 * matched in onOptionsItemSelected.
	 */
	private static final int MENU_UPGRADE = 512;

    private static final String TAG = MatrixViewActivity.class.getSimpleName();
    
    /**
     * Idle time before DelayedDimDisplay dims the window. The check runs every 15 s after the last
     * reset, so dimming lands roughly 30 to 45 s after the last interaction.
     */
    static final int DIM_DISPLAY_DELAY_MILLIS = 30000;

    /**
     * Private message codes for m_handler; they only need to differ from each other and from the
     * literal codes that handleMessage also accepts.
     */
    private static final int HANDLER_ADVIEW = -559038738;
    private static final int HANDLER_AUTO_SEQUENCE = -559084562;
    private static final int HANDLER_PLAY_MOTION_SOUND = -559080466;

    private static final int HANDLER_INTERSTITIAL = -1095909664;

    /**
     * Static so it outlives the finish-and-restart that recallSetName performs; set just before an
     * auto-sequence recall so the next onStart skips the toast, then cleared there.
     */
    static boolean _bNextSwitchFromAutoSequencer;

	/**
	 * Round-robin cursor shared by all pool chains; read and advanced only inside getNextCamIndex
	 * under the _cameras lock.
	 */
	int m_iNextCam;
	/**
	 * Both locks are acquired in onStart and released in onStop.
	 */
	WifiManager.WifiLock _wifiLock;
	PowerManager.WakeLock _wl;

	/**
	 * Non-null only while the banner is attached; startAdview and removeAdview use it as their
	 * guard so the 54-unit margin shift happens once in each direction.
	 */
	MoPubView m_adview;
	
	
	/**
	 * The pool whose tasks are this activity's run(). onStop shuts it down, and onStart rebuilds
	 * it when it finds it shut down.
	 */
	ExecutorService m_executorOffScreen;

	/**
	 * One entry per database row, with the same index as the grid cell and the motion detector.
	 * Set to null in onStop so onStart rebuilds it; an entry whose setup threw stays in the array
	 * with only the fields set before the failure.
	 */
	CameraStruct[] _cameras;
	
	ImageButton _btnGalleryView;
	ImageButton _toggleControls;
	ImageButton _btnMenu;
	ViewGroup _layoutControls;
	Button _btnHidden;
	/**
	 * Progress dialog shown while a set is being recalled; onStop dismisses it.
	 */
	ProgressDialog _pd;


	/**
	 * Base pool size; createBackgroundUpdator adds one thread on SDK 28 and later.
	 */
	static final int THREAD_COUNT = 3;
	static final String THREAD_NAME = "backgroundThread";
	
	
	/**
	 * Created in onStart after _cameras, stopped and nulled in onStop; its _mds array uses the
	 * _cameras indexes.
	 */
	MotionThread _motionThread;
	boolean _bMotionDetectionLastState; 


	private Handler m_handler;

	/**
	 * Runs on every start, including the restart performed by recallSetName, so any state it
	 * builds must match what onStop tears down.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Paired with stopAppActivity at the end of onStop.
		BackgroundService.startAppActivity(ACTIVE_MODE.MATRIX_VIEW, this);
		LastBitmapCache.pruneOnActivityStart();

		WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		_wifiLock = wm.createWifiLock("wifilock");
		_wifiLock.acquire();
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// A bright-screen wake lock is taken on every start and released in onStop.
		_wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getSimpleName());
		_wl.acquire();

		
		SharedPreferences prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
		// Settings are reread on each start, so changes made in other activities take effect here.
		_settings = Settings.createFromSharedPreferences(prefs);

		// onStop closes and nulls the helper, so a restart reopens it here; onCreate opens it the
		// first time.
		if (mDbHelper == null)
		{
			mDbHelper = new WebCamCamerasDb(this);
			mDbHelper.open();
		}
		
		// _cameras is null on the first start and after every onStop, so the grid is rebuilt from
		// the database each time.
		if (_cameras == null)
		{
			List<CameraRow> cams = mDbHelper.fetchAllRows(true);
			// The cell count is set before any setCamera call so that every index below has a
			// cell.
			_matrixView.setCameraCount(cams.size());
			
			_cameras = new CameraStruct[cams.size()];
			for (int i = 0; i < _cameras.length; i++)
			{
				try
				{
					CameraStruct cam = new CameraStruct();
					_cameras[i] = cam;
					cam._cameraRow = cams.get(i);
					cam._strDisplayName = cam._cameraRow.name;
					// Long names are cut for the grid: a 35-character name becomes its first 30
					// characters plus "...", 33 characters in all.
					if (cam._strDisplayName != null && cam._strDisplayName.length() > 30)
						cam._strDisplayName = cam._strDisplayName.substring(0, 30) + "...";
	
					// A null instance string is passed to the factory as an empty string.
					String s = cam._cameraRow.camInstance != null ? cam._cameraRow.camInstance : "";
					cam._cameraInterface = CameraFactory.getSingleton().createCamera(this,
							cam._cameraRow.type,
							cam._cameraRow.url,
							cam._cameraRow.username,
							cam._cameraRow.password,
							s);
					cam._cameraInterface.setBitOptions(cam._cameraRow.bitOptions);
					cam._cameraInterface.setPortOverrides(cam._cameraRow.getPortOverrideMap());
					cam._cameraInterface.setWakeOnLanInfo(cam._cameraRow.wakeOnLan);
					
					// web cam capability
					cam._bIsWebCam = cam._cameraInterface.hasCapability(2048);
	
		
					// Pending mass-action tasks for this camera. The UI thread adds to it under
					// the activity monitor, and run() removes one task after each successful
					// frame.
					cam._queueMassTask = new LinkedList<Runnable>();
		
					// Starts the cell from the last cached frame for this URL root. With no frame,
					// or only the not-available picture, it shows the loading bitmap, which run()
					// later uses to tell a cell that never got a frame.
					Bitmap image = LastBitmapCache.getLastBitmap(cam._cameraInterface.getUrlRoot());
					if (image == null || image == LastBitmapCache.getBitmapNotAvailable(getResources()))
					{
						image = LastBitmapCache.getBitmapLoading(getResources());
	
						// The static flag is consumed once: it is cleared before the
						// RecreationManager call, so later cameras in this loop skip it.
						if (WebCamViewerActivity._bRec)
						{
							WebCamViewerActivity._bRec = false;
							StringBuilder buf = new StringBuilder();
							buf.append(Settings.getVersionNumber(this));
							_regMgr.rec(getApplicationContext(),30000, buf.toString());
						}
					}
						
		
					_matrixView.setCamera(i, cam._strDisplayName, null, false, image, false);
				}
				catch (Exception e)
				{
					// A failing camera is only logged; the loop goes on with the remaining rows.
					Log.e(getClass().getSimpleName(), "failed to add camera: " + cams.get(i).url, e);
				}
			}
		}

		if (_cameras != null)
		{
			// Built after the cameras, because each detector depends on that camera's interface
			// options; as a daemon it does not keep the process alive.
			_motionThread = new MotionThread(_cameras);
			_motionThread.setDaemon(true);
			_motionThread.start();
		}

		
		// The grid listener's notifyInitializedGrids is where the picture size is taken and the
		// pool is created.
		if (_matrixView != null)
			_matrixView.forceReinitializeGrids();
		
		
		resetDelayHideStatusBar();
		resetDelayDimDisplay();
			
		// After onStop shut the pool down, every cell goes back to the loading bitmap so run()
		// treats it as never updated, and a fresh pool is created.
		if (m_executorOffScreen != null && m_executorOffScreen.isShutdown())
		{
			// enable loading indicator again
			for (int i = 0; i < _cameras.length; i++)
			{
				CameraStruct cam = _cameras[i];
				Bitmap bitmapLoading = LastBitmapCache.getBitmapLoading(getResources());
				_matrixView.setCamera(i, cam._strDisplayName, null, false, bitmapLoading, false);
				_matrixView.setCamera(i, cam._strDisplayName, null, false, bitmapLoading, false);
			}
			_matrixView.invalidate();
			m_executorOffScreen = null;
			createBackgroundUpdator();
		}
		
		// Schedules the first auto-sequence switch, for example 20 seconds becomes a 20000 ms
		// delay. The toast appears only when the switch did not come from the sequencer itself.
		if (_settings.getMatrixViewAutoSequence())
		{
	        Message msgSeq = m_handler.obtainMessage(HANDLER_AUTO_SEQUENCE, this);
	        m_handler.sendMessageDelayed(msgSeq, _settings.getAutoSequenceSec() * 1000);

	        if (!_bNextSwitchFromAutoSequencer)
	        {
	    		Toast t = Toast.makeText(this, "Auto Sequence " + (_settings.getMatrixViewAutoSequence() ? "On" : "Off"), Toast.LENGTH_SHORT);
	    		t.setGravity(Gravity.CENTER, 0, 0);
	    		t.show();
	        }

	        _bNextSwitchFromAutoSequencer = false;
		}

		// Starts the hide timer; DelayedHideStatusBar keeps rescheduling itself until 10 s pass
		// with no interaction.
		m_handler.postDelayed(_delayedHideStatusBar, HIDE_STATUS_BAR_MILLIS);
		
		// The banner is requested at once only if an ad view already exists; otherwise run()
		// requests it after the first successful frame.
		if (!UpgradeUtils.isUpgraded(this) && AdUtils.getAdViewWithoutCreation(this) != null)
		{
	        Message msg = m_handler.obtainMessage(HANDLER_ADVIEW, this);
	        m_handler.sendMessage(msg);
		}

		// The interstitial is scheduled once per start; the handler shows it only if the activity
		// is not paused and still not upgraded by then.
		if (!UpgradeUtils.isUpgraded(this))
		{
	        Message msg = m_handler.obtainMessage(HANDLER_INTERSTITIAL, this);
	        m_handler.sendMessageDelayed(msg, InterstitialAdActivity.INTERSTITIAL_AT_MILLIS);
		}
		
	}

	/**
	 * Moves to the neighbouring saved selection, iOffset -1 or +1, with wrap-around. With sets [A,
	 * B, C] and current C, +1 gives index 3, which wraps to 0 (A); with current A, -1 gives -1,
	 * which wraps to 2 (C). With no known current set and no camera having set names, the index
	 * stays -1, so +1 picks the first set and -1 (giving -2) picks the last.
	 */
	void recallNextSetName(int iOffset, boolean bToast)
	{
		List<String> setNames = WebCamCamerasDbUtils.getSelectionNames(mDbHelper);
		if (setNames == null || setNames.size() < 1)
		{
    		Toast t = Toast.makeText(this, R.string.no_more_selections, Toast.LENGTH_SHORT);
    		t.setGravity(Gravity.CENTER, 0, 0);
    		t.show();
		}
		else
		{
			int indexSetName = -1;
			String currSetName = _settings.getLastSetName();
			if (currSetName != null)
			{
				indexSetName = setNames.indexOf(currSetName);
				if (indexSetName < 0)
					currSetName = null;
			}
			
			// A single set that is already current leaves nothing to switch to. A single set with
			// no known current set still gets recalled.
			if (setNames.size() == 1 && currSetName != null)
			{
	    		Toast t = Toast.makeText(this, R.string.no_more_selections, Toast.LENGTH_SHORT);
	    		t.setGravity(Gravity.CENTER, 0, 0);
	    		t.show();
			}
			else
			{
				// With no usable current set, the position is taken from the alphabetically first
				// set name of the first camera that has any.
				if (currSetName == null)
				{
					for (CameraStruct struct : _cameras)
					{
						List<String> camSetNames = struct._cameraRow.getSetNames();
						if (camSetNames != null && camSetNames.size() > 0)
						{
							Collections.sort(camSetNames);
							
							String camFirstSetName = camSetNames.get(0);
							indexSetName = setNames.indexOf(camFirstSetName);
							break;
						}
					}
				}
				
				indexSetName += iOffset;
				if (indexSetName < 0)
					indexSetName = setNames.size() - 1;
				if (indexSetName > setNames.size() - 1)
					indexSetName = 0;
				
				String selectedSetName = setNames.get(indexSetName);
				
				if (bToast)
				{
					String strMsg = getString(R.string.set_name_recalled, selectedSetName);
					String strTitle = getString(R.string.load_set_action);
					// The dialog stays up until the activity finishes; onStop dismisses it.
					_pd = ProgressDialog.show(this, strTitle, strMsg, true, false);
				}
				// recallSetName finishes and restarts the activity, so nothing after this point in
				// the current instance depends on the new set.
				recallSetName(selectedSetName);
			}
		}
	}
	
	/**
	 * Any OutOfMemoryError during setup is caught and shown as a dialog instead of failing inside
	 * onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
		    setVolumeControlStream(AudioManager.STREAM_MUSIC);
			setEnableDoubleBackExit(true);

			// The Ptr result of the one-time init is not read here.
			BackgroundService.runOneTimeInit(getApplicationContext(), new Ptr<Boolean>());
			{
				// Opened here for the first start; onStart reopens it only after onStop has nulled
				// it.
				mDbHelper = new WebCamCamerasDb(this);
				mDbHelper.open();
			
				_regMgr = RecreationManager.getSingleton(this);
			
			
				SharedPreferences prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
				_settings = Settings.createFromSharedPreferences(prefs);
	
				// Full brightness is forced through the window attributes, not the system setting.
				if (_settings.getForceFullBrightness())
				{
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.screenBrightness = 1.0f;
					getWindow().setAttributes(lp);
				}

				// Orientation is locked to landscape unless auto orientation is enabled.
				if (!_settings.getEnableAutoScreenOrientation())
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				
				// Window features must be requested before setContentView, otherwise the platform
				// throws.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				if (!_settings.getShowStatusBarMatrix())
					this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setContentView(R.layout.matrix_view_ad);
	
				// The tap handlers call performClick on this button just before leaving; its
				// listener does nothing.
				_btnHidden = (Button)findViewById(R.id.btnHidden);
				_btnHidden.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{					
					}
				});
	
				_scrollMatrix = (VerticalOnlyScrollView) findViewById(R.id.scrollMatrix);
	
				// Any touch on the scroll view brings the top controls back if hidden. Returning
				// false lets the scroll view still handle the touch.
				_scrollMatrix.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						if (_toggleControls.getVisibility() != View.VISIBLE)
							showHideTopLevelControls(true);
						
						return false;
					}
				});
				
				_scrollMatrix.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	
				_matrixView = (MatrixView) findViewById(R.id.matrix);
				_matrixView.setLoadListener(new MatrixView.LoadListener()
				{
					// Called once the grid has sized its cells. The pool is created only here,
					// because run() needs _pictureSize before its first fetch.
					@Override
					public void notifyInitializedGrids()
					{
						Rect cellRect = _matrixView.getCameraRect(0);
						if (cellRect != null)
						{
							// Cell 0's right and bottom edges are used as the request size, for
							// example a cell at (0,0)-(320,240) asks for 320x240 pictures.
							_pictureSize = new WebCamUtils.PictureSize(cellRect.right, cellRect.bottom);	
							createBackgroundUpdator();
	
							// The static scroll offset saved in onPause is reused when it still
							// fits the grid height; otherwise the grid scrolls to the last
							// selected camera's cell.
							if (_iLastScrollTop >= 0 && _iLastScrollTop <= _matrixView.getHeight())
								_scrollMatrix.scrollTo(0, _iLastScrollTop);
							else
							{
								int iCamIndex = _settings.getLastPosition();
								if (iCamIndex >= 0 && iCamIndex < _cameras.length)
								{
									cellRect = _matrixView.getCameraRect(iCamIndex);
									_scrollMatrix.scrollTo(0, cellRect.top);
								}
							}
						}
					}
	
					// A first tap reveals hidden controls; with controls visible, a tap on a cell
					// opens the gallery view at that camera and finishes this activity.
					@Override
					public boolean onSingleTap(int iCam)
					{
						boolean bHandled = false;
						resetDelayHideStatusBar();
						resetDelayDimDisplay();
	
						if (!_bIsPaused)
						{
							if (iCam >= 0 && _toggleControls.getVisibility() == View.VISIBLE)
							{
								// Marking paused before leaving stops run() from fetching and
								// makes any further tap or fling a no-op.
								_bIsPaused = true;
								_btnHidden.performClick();
	
								_settings.setLastPosition(iCam);
								
								Intent i = new Intent(MatrixViewActivity.this, com.obmetra.ipcamviewerBasic.GalleryViewActivity.class);
								startActivity(i);
								finish();
	
								bHandled = true;
							}
							else
							{
								showHideTopLevelControls(true);
							}
						}
	
						return bHandled;
					}
	
					// A double tap opens the single-image view for that camera whether or not the
					// controls are visible.
					@Override
					public boolean onDoubleTap(int iCam)
					{
						boolean bHandled = false;
						resetDelayHideStatusBar();
						resetDelayDimDisplay();

						if (!_bIsPaused)
						{
							_bIsPaused = true;
							_btnHidden.performClick();
		
							_settings.setLastPosition(iCam);
		
							Intent i = new Intent(MatrixViewActivity.this, com.obmetra.ipcamviewerBasic.ImageViewActivity.class);
							startActivity(i);
							finish();
		
							bHandled = true;
						}
	
						return bHandled;
					}
	
					// Direction 0 recalls the previous set and 1 the next. The fling counts as
					// handled except while paused, even when the gestures are disabled.
					@Override
					public boolean onFling(int iDir)
					{
						boolean bHandled = true;
						resetDelayHideStatusBar();
						resetDelayDimDisplay();
	
						if (!_settings.getDisablePtzGestures())
						{
							if (_bIsPaused)
							{
								bHandled = false;
							}
							else if (iDir == 0)
							{
								recallNextSetName(-1, true);
							}
							else if (iDir == 1)
							{
								recallNextSetName(+1, true);
							}
						}
	
						return bHandled;
					}
	
					
					// Scrolls smoothly just far enough to bring the focused cell on screen, for
					// key navigation.
					@Override
					public void onFocusChanged(int iCamIndex)
					{
						Rect cellRect = _matrixView.getCameraRect(iCamIndex);
						int iScrollBy = _scrollMatrix.computeScrollDeltaToGetRectOnScreen(cellRect);
						_scrollMatrix.smoothScrollBy(0, iScrollBy);
					}
					
					
				});
				
				_matrixView.setSounds(_settings.getConnLossSound(getApplicationContext()));
				_matrixView.setIgnoreAspectRatio(_settings.getMatrixViewIgnoreAspectRatio());
				_matrixView.setNameFontSize(_settings.getMatrixNameFontSize());
				
				_matrixView.setImageBackground(Color.BLACK);
				
				_matrixView.setColumnCount(_settings.getMatrixViewColumns());
				
				
				// Created on the UI thread, so every message, including those posted from pool and
				// motion threads, is handled there.
				m_handler = new Handler()
				{
					@Override        
				    public void handleMessage(Message msg)
					{
	
						if (msg.what == HANDLER_ADVIEW)
						{
							startAdview();
						}
						else if (msg.what == HANDLER_AUTO_SEQUENCE)
						{
	        				// The setting is checked again because it may have been turned off
	        				// since the message was queued. No new message is scheduled here: the
	        				// recall restarts the activity, and the new onStart schedules the next
	        				// switch.
	        				if (_settings.getMatrixViewAutoSequence())
	        				{
	    							try
	    							{
	    								// Set before the recall so that the restarted activity's
	    								// onStart skips the auto-sequence toast.
	    								_bNextSwitchFromAutoSequencer = true;
	    								recallNextSetName(+1, false);
	    							}
	    							catch (Exception e)
	    							{
	    							}
	    						}
						}
						else if (msg.what == HANDLER_PLAY_MOTION_SOUND)
						{
							resetDelayDimDisplay();
							int arg1 = msg.arg1;
							
							SoundUtils.playRingtoneNotification(getApplicationContext(), _settings.getMotionDetectionSound(getApplicationContext()));
						}
						else if (msg.what == -1718026238)
						{
							// recall a set by name
							resetDelayDimDisplay();
	
							String strGroupName = (String) msg.obj;
				
							// Only a name that exists among the saved selections is recalled; any
							// other name is ignored.
							List<String> setNames = WebCamCamerasDbUtils.getSelectionNames(mDbHelper);
				
							if (setNames.contains(strGroupName))
							{
								String strMsg = getString(R.string.set_name_recalled, strGroupName);
								String strTitle = getString(R.string.load_set_action);
								_pd = ProgressDialog.show(MatrixViewActivity.this, strTitle, strMsg, true, false);
								recallSetName(strGroupName);
							}
						}
						else if (msg.what == -1718026237)
						{
							// restart this activity
							finish();
							// Finishing and starting a new instance runs onStop then onStart,
							// which rebuilds the cameras from the database.
							startActivity(new Intent(MatrixViewActivity.this, MatrixViewActivity.class));
						}
						else if (msg.what == -1718026236)
						{
							// launch another view
							@SuppressWarnings("unchecked")
							Tuple<ACTIVE_MODE, String> obj = (Tuple<ACTIVE_MODE, String>) msg.obj;
							// The tuple carries the view mode first and an optional camera name
							// second; only GALLERY_VIEW is acted on.
							ACTIVE_MODE activeMode = obj.get();
							String strExtra = obj.get2();
	
							if (activeMode != null)
							{
								switch (activeMode)
								{
								case GALLERY_VIEW:
									
									if (strExtra != null)
									{
										
										// try to change the default gallery camera
										int iCamIndex = -1;
										// Matches the full row name, not the shortened display
										// name. The first match wins; with no match the last
										// position is left unchanged.
										for (int i = 0; _cameras != null && i < _cameras.length; i++)
										{
											CameraStruct camStruct = _cameras[i];
											if (camStruct != null)
											{
												if (StringUtils.equals(strExtra, camStruct._cameraRow.name))
												{
													iCamIndex = i;
													break;
												}
											}
										}
										
										if (iCamIndex >= 0)
											_settings.setLastPosition(iCamIndex);
										
									}
									
									Intent i = new Intent(MatrixViewActivity.this, com.obmetra.ipcamviewerBasic.GalleryViewActivity.class);
									startActivity(i);
									finish();
									
									break;
								default:
									break;
								}
							}

						}
						else if (msg.what == -1718026235)
						{
							// mass action for all cameras
							resetDelayDimDisplay();
							// arg1 is the ordinal of the mass action type; a value outside the
							// enum throws ArrayIndexOutOfBoundsException.
							CommonHandlerUtils.MASS_ACTION_TYPE typeMassAction = CommonHandlerUtils.MASS_ACTION_TYPE.values()[msg.arg1];
	
							switch (typeMassAction)
							{
							case EXTRA_LABEL:
								{
								ExtraButtons.EXTRA_LABEL extra = (ExtraButtons.EXTRA_LABEL) msg.obj;
	
								if (extra != null)
								{
									// Tasks are added under the activity monitor, the same one
									// run() takes when polling, because the LinkedList queues are
									// shared with pool threads.
									synchronized(MatrixViewActivity.this)
									{
										int i = 0;
										for (CameraStruct cs : _cameras)
										{
											CameraInterface cam = cs._cameraInterface;
											// i stays in step with _cameras so each task gets that
											// camera's detector, or null when there is no motion
											// thread or detection is off for it.
											MotionDetection md = _motionThread != null ? _motionThread._mds[i]: null;
	
											BackgroundCameraTaskExtra task = new BackgroundCameraTaskExtra(cam, md, extra, 0);
											cs._queueMassTask.add(task);
											
											i++;
										}
									}
								}
							}
								break;
							case RELAY:
								{
								// arg2 equal to 1 means on; any other value means off.
								boolean bOnOff = msg.arg2 == 1 ? true: false;
	
								synchronized(MatrixViewActivity.this)
								{
									int i = 0;
									for (CameraStruct cs : _cameras)
									{
										CameraInterface cam = cs._cameraInterface;
										MotionDetection md = _motionThread != null ? _motionThread._mds[i]: null;
	
										BackgroundCameraTaskRelay task = new BackgroundCameraTaskRelay(cam, md, 0, bOnOff);
										cs._queueMassTask.add(task);
										
										i++;
									}
								}
								}
								break;
	
							case PRESET_RECALL:
							{
								int iPreset = msg.arg2;
								synchronized(MatrixViewActivity.this)
								{
									int i = 0;
									for (CameraStruct cs : _cameras)
									{
										CameraInterface cam = cs._cameraInterface;
										MotionDetection md = _motionThread != null ? _motionThread._mds[i]: null;
	
										BackgroundCameraTaskRecallPreset task = new BackgroundCameraTaskRecallPreset(cam, md, iPreset);
										cs._queueMassTask.add(task);
										
										i++;
									}
								}
								}
								break;
							default:
								break;
							}
						}
						else if (msg.what == -1718026233)
						{
							// relay on/off for one named camera
							String strCamName = (String)msg.obj;
							boolean bOnOff = msg.arg1 == 1;
								
							// i counts only non-matching rows, so at the first match it equals
							// that camera's index. The loop stops at that match even when the
							// camera lacks relay capability.
							int i = 0;
							for (CameraStruct cs : _cameras)
							{
								if (StringUtils.equals(cs._cameraRow.name, strCamName))
								{
									CameraInterface cam = cs._cameraInterface;
									
									// relay capability
									if (cam.hasCapability(512))
									{
										synchronized(MatrixViewActivity.this)
										{
											MotionDetection md = _motionThread != null ? _motionThread._mds[i]: null;
	
											BackgroundCameraTaskRelay task = new BackgroundCameraTaskRelay(cam, md, 0, bOnOff);
											cs._queueMassTask.add(task);
										}
									}
	
								break;
								}
								else
									i++;
							}
								
						}
						else if (msg.what == -1718026232)
						{
							// preset recall for one named camera
							String strCamName = (String)msg.obj;
							int iPreset = msg.arg1;
								
							int i = 0;
							for (CameraStruct cs : _cameras)
							{
								if (StringUtils.equals(cs._cameraRow.name, strCamName))
								{
									CameraInterface cam = cs._cameraInterface;
									
									// preset capability
									if (cam.hasCapability(4))
									{
										synchronized(MatrixViewActivity.this)
										{
											MotionDetection md = _motionThread != null ? _motionThread._mds[i]: null;

											BackgroundCameraTaskRecallPreset task = new BackgroundCameraTaskRecallPreset(cam, md, iPreset);
											cs._queueMassTask.add(task);
										}
									}
									
									// Returning ends handleMessage at the first matching camera,
									// as break does in the relay case.
									return;
								}
								else
									i++;
							}
						}
						else if (msg.what == HANDLER_INTERSTITIAL)
						{
							// Checked again at delivery time, since the activity may have paused
							// or been upgraded after scheduling.
							if (!_bIsPaused && !UpgradeUtils.isUpgraded(MatrixViewActivity.this))
							{
								InterstitialAdActivity.showInterstitialAd(MatrixViewActivity.this, null);
							}
						}
					}
				};
				
				_layoutControls = (ViewGroup)findViewById(R.id.layoutControls);
				_toggleControls = (ImageButton)findViewById(R.id.toggleControls);
				_toggleControls.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						resetDelayDimDisplay();
	
						// Toggles the bottom panel; the hide timer is refreshed only when the
						// panel opens.
						boolean bVisible = _layoutControls.getVisibility() == View.VISIBLE ? false: true;
						showHideBottomControlPanel(bVisible);
	
						if (bVisible)
							resetDelayHideStatusBar();
					}
				});
				
				_btnGalleryView = (ImageButton)findViewById(R.id.galleryView);
				_btnGalleryView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Finishing here leaves a single grid or gallery activity on the stack.
						Intent i = new Intent(MatrixViewActivity.this, GalleryViewActivity.class);
						startActivity(i);
						finish();
					}
				});

				
				ImageButton btnMassAction = (ImageButton) findViewById(R.id.massAction);
				btnMassAction.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						resetDelayHideStatusBar();
						resetDelayDimDisplay();
				
						massAction();
					}
				});

				ImageButton btnRecallGroup = (ImageButton) findViewById(R.id.recallGroup);
				btnRecallGroup.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						resetDelayHideStatusBar();
						resetDelayDimDisplay();
				
						recallGroup();
					}
				});

				ImageButton btnToggleAutoSequence = (ImageButton) findViewById(R.id.toggleAutoSequence);
				btnToggleAutoSequence.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						resetDelayHideStatusBar();
						
						toggleAutoSequence();
					}
				});
	
				_btnMenu = (ImageButton)findViewById(R.id.menu);
				_btnMenu.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						resetDelayHideStatusBar();
						resetDelayDimDisplay();
					
						// Same custom menu as onCreateOptionsMenu; the upgrade item goes at the
						// top for non-upgraded installs.
						KeyboardUtils.showOptionsMenu(MatrixViewActivity.this, R.string.options, R.menu.matrix_options, 
								m_handler,
								new KeyboardUtils.CustomOptionsMenu.MenuEvents()
								{
									
									@Override
									public void onBeforeShow(CustomMenus menus)
									{
										if (!UpgradeUtils.isUpgraded(MatrixViewActivity.this))
										{
											CustomMenuItem item = new CustomMenuItem(MENU_UPGRADE, getString(R.string.menu_upgrade));
											menus.insertMenuItem(item, 0);
										}
									}
								});
					}
				});
				// Initial focus on the menu button gives key navigation a starting point.
				_btnMenu.requestFocus();
	
				// Only devices with an on-screen navigation bar get this listener.
				if (FragmentationUtils.hasIcsNavBar(this))
				{
					FragmentationUtils.setOnSystemUiVisibilityChangeListener(this, new FragmentationUtils.ViewOnSystemUiVisibilityChangeListener()
					{
						@Override
						public void onSystemUiVisibilityChange(int visibility)
						{
							// The system bars coming back counts as an interaction and also brings
							// the controls back.
							if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
							{
								resetDelayHideStatusBar();
								resetDelayDimDisplay();
								
								showHideTopLevelControls(true);
							}
							else if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0)
							{
								// Hiding the navigation bar changes the space available, so the
								// grid is laid out again.
								_matrixView.requestLayout();
							}
	
						}
					});
				}
			}
		}
		catch (final OutOfMemoryError e)
		{
			
			// The dialog replaces the crash; confirming rethrows the same error from the click
			// handler on the UI thread.
			AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.error)
			.setMessage(R.string.out_of_memory)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					throw e;
				}
			}).create();
			
			dlg.show();
		}
	}

	/**
	 * Posts to the UI thread whichever thread calls it. It does nothing once onStop has closed the
	 * database; otherwise it loads the selection, remembers its name and restarts the activity so
	 * onStart rebuilds the grid for the new set.
	 */
	void recallSetName(final String strSetName)
	{
    	runOnUiThread(new Runnable()
		{
    		
			@Override
			public void run()
			{
				if (mDbHelper != null)
				{
		    		WebCamCamerasDbUtils.loadSelectionName(mDbHelper, strSetName);
		    		_settings.setLastSetName(strSetName);

		    		// reload the activity with the recalled set
					finish();
					startActivity(new Intent(MatrixViewActivity.this, MatrixViewActivity.class));
				}
			}
		});

	}
	/**
	 * Attaches the banner at most once: the m_adview guard stops repeated requests from several
	 * pool chains from stacking it. The banner is 50 dp high, for example 100 px at density 2.0,
	 * and the grid and menu button are pushed down by 54.
	 */
	void startAdview()
	{
		if (!UpgradeUtils.isUpgraded(this) && m_adview == null && AdUtils.isInitializedMoPub())
		{
			ViewGroup layoutAdmob = (ViewGroup) findViewById(R.id.layoutAdmob);
			layoutAdmob.setVisibility(View.VISIBLE);
			
			layoutAdmob.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			
			// Only the non-null reference matters to this class; it makes startAdview a no-op and
			// removeAdview active.
			m_adview = AdUtils.getAdViewSingleton(this);

			float scale = getResources().getDisplayMetrics().density;
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, (int) (50 * scale));
			AdUtils.addAdViewToViewGroup(layoutAdmob, layoutParams);
            
			// push down the array of cameras
			RelativeLayout.LayoutParams newMarginParams = ViewUtils.moveDownRelativeLayoutMarginTop(this, _scrollMatrix, 54, false);
			_scrollMatrix.setLayoutParams(newMarginParams);

			// need to update
			_matrixView.forceLayout();

			// push down the menu button
			newMarginParams = ViewUtils.moveDownRelativeLayoutMarginTop(this, _btnMenu, 54, false);
			_btnMenu.setLayoutParams(newMarginParams);
		}
	}
	
	/**
	 * Undoes startAdview, moving the same two views back up by the same 54, so the two shifts must
	 * stay equal.
	 */
	void removeAdview()
	{
		if (m_adview != null)
		{
			ViewGroup layoutAdmob = (ViewGroup) findViewById(R.id.layoutAdmob);
			AdUtils.removeAdViewFromViewGroup(layoutAdmob);
			layoutAdmob.setVisibility(View.GONE);
			
			m_adview = null;
			
			// move the array of cameras back up
			RelativeLayout.LayoutParams newMarginParams = ViewUtils.moveDownRelativeLayoutMarginTop(this, _scrollMatrix, -54, false);
			_scrollMatrix.setLayoutParams(newMarginParams);

			// need to update
			_matrixView.forceLayout();

			// move the menu button back up
			newMarginParams = ViewUtils.moveDownRelativeLayoutMarginTop(this, _btnMenu, -54, false);
			_btnMenu.setLayoutParams(newMarginParams);
		}
	}

	/**
	 * Builds a pool only when not paused and no live pool exists. Resetting every camera's busy,
	 * success and timestamp fields first stops flags left by interrupted threads from blocking the
	 * new chains.
	 */
	void createBackgroundUpdator()
	{
		if (!_bIsPaused && (m_executorOffScreen == null || m_executorOffScreen.isShutdown()))
		{
			for (CameraStruct struct : _cameras)
			{
				struct._bIsBusy = false;
				struct._bLastUpdateWasSuccessful = false;
				struct._lLastUpdateMillis = 0;
			}

			// SDK 28 and later get one more worker, for example 4 instead of 3.
			int iThreadCount = THREAD_COUNT;
			if (FragmentationUtils.getSdkInt() >= 28)
				iThreadCount = THREAD_COUNT + 1;
			
			m_executorOffScreen = Executors.newFixedThreadPool(iThreadCount, new ThreadFactory()
			{
				@Override
				public Thread newThread(Runnable arg0)
				{
					Thread output = new Thread(arg0);
	
					// put a name on the thread
					output.setName(THREAD_NAME);
					
					// set the thread's priority
					output.setPriority(Thread.NORM_PRIORITY);
					
					// set the thread to be a daemon so it will be killed when all
					// non-daemon threads are complete
					output.setDaemon(true);
					
					return output;
				}
			});
			
			// Starts min(threads, cameras) chains; each run() resubmits itself, so that number
			// stays constant. With 3 threads and 2 cameras, 2 chains run; with 0 cameras, none are
			// started.
			for (int i = 0; i < Math.min(iThreadCount, _cameras.length); i++)
				m_executorOffScreen.submit(this);
		}
	}

	/**
	 * Round-robin over all cameras: with 3 cameras, successive calls return 0, 1, 2, 0, 1, and so
	 * on, whichever chain asks.
	 */
	int getNextCamIndex()
	{
		synchronized(_cameras)
		{
			int iCam = m_iNextCam;
			m_iNextCam++;
			if (m_iNextCam >= _cameras.length)
				m_iNextCam = 0;

			return iCam;
		}
	}
	
	/**
	 * Hands the frame to the detector, or null with bNewConn true to mark a break in the stream,
	 * and wakes the motion thread only when that detector has work.
	 */
	void internalQueueFrame(MotionDetection md, Bitmap frame, boolean bNewConn)
	{
		md.queueFrame(frame, bNewConn);

		// Read once into a local because onStop can null the field at any time; notify must be
		// called while holding the same monitor that MotionThread waits on.
		MotionThread motionThread = _motionThread;
		if (md.needProcessing() && motionThread != null)
		{
			synchronized(motionThread)
			{
		        motionThread.notify();
			}
		}
	}
	
	/**
	 * One step of a pool chain, for a single camera: decide visibility, then disconnect, skip or
	 * fetch and post a frame, and finally resubmit or tear the camera down.
	 */
	@Override
	public void run()
	{
		if (!_bIsPaused)
		{
			Throwable eThrowToDiscardThread = null;
			
			// The index is taken before any checks, so a camera that is skipped this time will not
			// be offered again until every other camera has had a turn.
			int iCam = getNextCamIndex();
	
			CameraStruct cameraStruct;
			boolean bVisible = false;
			try
			{
				cameraStruct = _cameras[iCam];
					
				// The cell rectangle is moved from grid coordinates into scroll-view coordinates
				// and intersected with the visible drawing rectangle. With the scroll at y=600 and
				// a height of 800, the visible range is 600..1400, so a cell spanning 1500..1740
				// is off screen.
				Rect scrollBounds = new Rect();
				_scrollMatrix.getDrawingRect(scrollBounds);
				Rect rectInMatrix = _matrixView.getCameraRect(iCam);
				if (rectInMatrix != null)
				{
					_scrollMatrix.offsetDescendantRectToMyCoords(_matrixView, rectInMatrix);
					bVisible = scrollBounds.intersect(rectInMatrix);
				}
			}
			catch (Exception e)
			{
				// Any failure here ends this chain: nothing is resubmitted.
				return;
			}
			if (!bVisible)
			// not in visible area
			{
				// An off-screen camera is disconnected so it keeps no open connection, and its
				// detector is told the stream broke.
				if (!cameraStruct._bIsBusy)
				{
					cameraStruct._bIsBusy = true;
	
					CameraUtils.disconnect(cameraStruct._cameraInterface, true, true);
	
					// The detector array uses the same index as _cameras, so iCam selects this
					// camera's detector.
					MotionDetection md = _motionThread != null ? _motionThread._mds[iCam]: null;
					if (md != null)
						internalQueueFrame(md, null, true);
	
					cameraStruct._bIsBusy = false;
				}
			}
			else if (cameraStruct._bIsBusy)
			{
				// The camera is being fetched by another chain; this chain just yields and
				// resubmits.
				try
				{
					Thread.yield();
				}
				catch (Exception e)
				{
				}
			}
			else if (!cameraStruct._bIsWebCam || System.currentTimeMillis() - cameraStruct._lLastUpdateMillis >= 750) // delay for web cams if using fixed thread pool
			{
				// Reached only for a visible, idle camera; a web cam must also wait 750 ms since
				// its last attempt, so one last tried at t=1000 is skipped at t=1500.
				cameraStruct._bIsBusy = true;
				Bitmap image = null;
				try
				{
					// The network is checked only after a failed update; after a success the fetch
					// goes ahead directly.
					if (cameraStruct._bLastUpdateWasSuccessful || NetworkUtils.hasNetwork(this, true))
					{
						image = cameraStruct._cameraInterface.getBitmap(_pictureSize._pictureWidth, _pictureSize._pictureHeight, false);
						// Success and the timestamp are recorded on every attempt, failed ones
						// included.
						cameraStruct._bLastUpdateWasSuccessful = image != null;
						cameraStruct._lLastUpdateMillis = System.currentTimeMillis();
						
						
						// do mass pending tasks in background
						if (image != null && !_bIsPaused && !Thread.currentThread().isInterrupted() && !cameraStruct._queueMassTask.isEmpty())
						{
							Runnable task;
							// Polled under the activity monitor, the same one that guards the
							// additions on the UI thread.
							synchronized(this)
							{
								task = cameraStruct._queueMassTask.pollFirst();
							}
							try
							{
								task.run();
							}
							catch (Exception e)
							{
							}
							
							// When this queue has just emptied, all queues are checked, and the
							// completed toast appears once every camera's queue is empty.
							if (!_bIsPaused && !Thread.currentThread().isInterrupted() && cameraStruct._queueMassTask.isEmpty())
							{
								synchronized(this)
								{
									boolean bAllDone = true;
									for (CameraStruct cs : _cameras)
									{
										if (!cs._queueMassTask.isEmpty())
										{
											bAllDone = false;
											break;
										}
									}
									
									if (!_bIsPaused && bAllDone)
									{
										runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												Toast t = Toast.makeText(MatrixViewActivity.this, R.string.matrix_view_mass_action_completed, Toast.LENGTH_SHORT);
												t.setGravity(Gravity.CENTER, 0, 0);
												t.show();
											}
										});
									}
								}
							}
							
	
						}
					}
					else
					{
						// No network: the chain waits one second before resubmitting, unless it
						// has been interrupted.
						if (!Thread.currentThread().isInterrupted())
							Thread.sleep(1000);
					}
				}
				catch (final OutOfMemoryError e)
				{
					// On memory exhaustion the bitmap cache is emptied and flagged; the error is
					// kept and raised as the last step of run().
					LastBitmapCache.clearCache();
					LastBitmapCache.setOutOfMemory();
					eThrowToDiscardThread = e;
				}
				catch (Exception e)
				{
					// Marking the failure makes the next attempt on this camera check the network
					// first.
					cameraStruct._bLastUpdateWasSuccessful = false;
					Log.e(TAG, "get frame exceptioned " + cameraStruct._cameraRow.name, e);
				}
				{
					// This plain block follows the try whenever it completed or one of the two
					// catches handled the failure.
					try
					{
						// The connection is closed after every attempt, so each frame opens a new
						// one.
						CameraUtils.disconnect(cameraStruct._cameraInterface, true, true);
	
						Date updateDatetime = null;
						boolean updateWasSuccessful = false;
						// Either condition takes the failure path, so no frame is cached or posted
						// as an update.
						if (image == null || !RecreationManager._rec)
						{
							// Only a cell still showing the loading bitmap, one that never had a
							// frame, switches to the not-available picture.
							if (_matrixView.getBitmapForCamera(iCam) == LastBitmapCache.getBitmapLoading(getResources()))
							{
								updateDatetime = new Date();
								image = LastBitmapCache.getBitmapNotAvailable(getResources());
								
								MotionDetection md = _motionThread != null ? _motionThread._mds[iCam]: null;
								if (md != null)
									internalQueueFrame(md, null, true);
								
							}
							else
							{
								MotionDetection md = _motionThread != null ? _motionThread._mds[iCam]: null;
								if (md != null)
									internalQueueFrame(md, null, true);
							}
						}
						else
						{
							// Success path: record the size, apply the camera's image options,
							// feed the detector, cache the frame under its URL root and stamp it
							// with the cache's time.
							cameraStruct._cameraInterface.getScaleState().setLastSize(image, _pictureSize._pictureWidth, _pictureSize._pictureHeight, false);
	
							image = CameraUtils.performImageOptions(cameraStruct._cameraInterface, image);
							
							if (image == null)
								eThrowToDiscardThread = new Exception("performImageOptions failed");

							MotionDetection md = _motionThread != null ? _motionThread._mds[iCam]: null;
							if (md != null)
								internalQueueFrame(md, image, false);

							String strUrlRoot = cameraStruct._cameraInterface.getUrlRoot(); 
							LastBitmapCache.setBitmap(strUrlRoot, image);
							
							updateDatetime = new Date(LastBitmapCache.getLastBitmapTime(strUrlRoot));
							updateWasSuccessful = true;
	
						}
	
						if (!_bIsPaused)
						{
							// setCamera returns the area that changed; postInvalidate is used
							// because this runs on a pool thread.
							Rect corners = _matrixView.setCamera(iCam, cameraStruct._strDisplayName, updateDatetime, updateWasSuccessful, image,
									false);
							if (corners != null)
								_matrixView.postInvalidate(corners.left, corners.top, corners.right, corners.bottom);
						}
	
						// The first successful frame requests the banner; hasMessages stops
						// several chains from queueing duplicate requests.
						if (updateWasSuccessful && m_adview == null && !UpgradeUtils.isUpgraded(this) && !m_handler.hasMessages(HANDLER_ADVIEW))
						{
					        Message msg = m_handler.obtainMessage(HANDLER_ADVIEW, this);
					        m_handler.sendMessage(msg);
						}
				
						// An out-of-memory notice replaces pruning for that pass; otherwise the
						// cache is pruned periodically.
						if (LastBitmapCache.shouldNotifyOutOfMemory())
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Toast t = Toast.makeText(MatrixViewActivity.this, R.string.out_of_memory, Toast.LENGTH_LONG);
									t.setGravity(Gravity.CENTER, 0, 0);
									t.show();
								}
							});
						}
						else
							LastBitmapCache.prunePeriodically(true);
					}
					catch (Exception e)
					{
						Log.e(TAG, "failed to notify image for camera " + cameraStruct._cameraRow.name, e);
					}
					// A camera that gave no picture is not asked again at once: this chain waits a
					// second first, with the camera still busy so that no other chain asks it.
					if (!cameraStruct._bLastUpdateWasSuccessful)
						ThreadUtils.sleep(1000);
					
					// Cleared last, after the optional one-second wait, so no other chain starts
					// on this camera before then.
					cameraStruct._bIsBusy = false;
				}
				
			}
			
			// shutdownNow in onStop interrupts the workers. A chain that sees the pause or the
			// interrupt logs out and discards its camera instead of resubmitting.
			if (_bIsPaused || Thread.currentThread().isInterrupted())
			{
				CameraUtils.disconnect(cameraStruct._cameraInterface, true, true); // just to close connections properly
				CameraUtils.logout(cameraStruct._cameraInterface);
				
				CameraUtils.discard(cameraStruct._cameraInterface);
				cameraStruct._cameraInterface = null;
			}
			else
			{
				m_executorOffScreen.submit(this);
			}
			
			if (eThrowToDiscardThread != null)
			{
				throw new RuntimeException("discarding thread", eThrowToDiscardThread);
			}
		}
	}




	/**
	 * A configuration change such as rotation counts as an interaction and restores the
	 * brightness.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		resetDelayDimDisplay();
	}	

	/**
	 * Saves settings with the matrix view as the start activity.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		if (_settings != null)
		{
			_settings.setStartActivity(Settings.START_ACTIVITY.MATRIX_VIEW);
			SharedPreferences prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
			_settings.saveToSharedPreferences(prefs);
		}
		
		// Stored in a static field so the next instance, for example after a set recall, can
		// restore the scroll position.
		_iLastScrollTop = _scrollMatrix.getScrollY();
	}	
	
	/**
	 * The order matters: queued messages and timers are removed first so none fires into a
	 * half-torn-down activity, then the cameras, threads, locks and database are released.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		CommonHandlerUtils.removeMessages(m_handler);
		m_handler.removeMessages(HANDLER_AUTO_SEQUENCE);
		m_handler.removeMessages(HANDLER_PLAY_MOTION_SOUND);
		m_handler.removeMessages(HANDLER_INTERSTITIAL);

		// Undims the window if it was dimmed, then cancels the pending check and zeroes the state
		// so the next start arms a fresh one.
		resetDelayDimDisplay();
		m_handler.removeCallbacks(_delayedDimDisplay);
		_timeBeforeDimDisplay = 0;

		m_handler.removeCallbacks(_delayedHideStatusBar);
		
		// Each camera is asked to stop before the pool is shut down.
		for (CameraStruct struct : _cameras)
		{
			if (struct._cameraInterface != null)
				struct._cameraInterface.unsynchronizedInterruptToStop(1);
		}
		
		WebCamUtils.shutdownThreadStructs(isBackgrounding());
			
		// shutdownNow interrupts running chains; run() then discards its camera instead of
		// resubmitting.
		if (m_executorOffScreen != null)
			m_executorOffScreen.shutdownNow();
		
		// Pending mass actions are dropped, not carried over to the next start.
		for (CameraStruct struct : _cameras)
		{
			if (struct._queueMassTask != null)
				struct._queueMassTask.clear();
		}

		if (_motionThread != null)
		{
			// The interrupt wakes wait(), whose InterruptedException is swallowed and which clears
			// the interrupt flag, so _bStop is what ends the loop.
			_motionThread._bStop = true;
			
			_motionThread.interrupt();
			_motionThread = null;
		}
		
		if (_wifiLock != null)
		{
			_wifiLock.release();
			_wifiLock = null;
		}

		// The wake lock is released but not nulled; onStart creates a new one each time.
		if (_wl != null)
	    {
	    	_wl.release();
	    }

		if (mDbHelper != null)
		{
			mDbHelper.close();
			mDbHelper = null;
		}

		// The grid's resources are destroyed only when the activity is finishing, not on a plain
		// stop.
		if (isFinishing())
			_matrixView.destroy();
		
		// A null array makes the next onStart rebuild every camera from the database.
		_cameras = null;
		
		if (_pd != null)
		{
			_pd.dismiss();
			_pd = null;
		}

		// When the app goes to the background, the service is asked for an immediate update.
		if (isBackgrounding())
			BackgroundService.actionUpdateNow(this, -1, false);

		BackgroundService.stopAppActivity(ACTIVE_MODE.MATRIX_VIEW, this);

		// Also restores the layout margins, so a restarted onStart begins from the layout without
		// the banner.
		removeAdview();

	}

	/**
	 * Per-camera state shared between the UI thread and all pool chains; index i matches grid cell
	 * i and detector i.
	 */
	class CameraStruct
	{
		/**
		 * Volatile because different pool threads check and set it; a chain that finds it set
		 * skips the camera.
		 */
		volatile boolean _bIsBusy; // whether taking picture
		/**
		 * Web cams are throttled to one attempt per 750 ms in run() and never get a motion
		 * detector.
		 */
		boolean _bIsWebCam;
		/**
		 * False after a failed attempt, which makes the next attempt check the network first, and
		 * makes the chain sleep one second.
		 */
		boolean _bLastUpdateWasSuccessful; 
		/**
		 * Time of the last attempt; reset to 0 when the pool is created, so a web cam's first
		 * fetch happens at once.
		 */
		long _lLastUpdateMillis;
		/**
		 * Guarded by the activity monitor for both adding and polling.
		 */
		LinkedList<Runnable> _queueMassTask;
		
		CameraRow _cameraRow;
		CameraInterface _cameraInterface;
		String _strDisplayName;
	}

	VerticalOnlyScrollView _scrollMatrix;
	MatrixView _matrixView;
	WebCamUtils.PictureSize _pictureSize;

	static final int HIDE_STATUS_BAR_MILLIS = 10000;
	/**
	 * Time of the last interaction, set by resetDelayHideStatusBar.
	 */
	long _timeBeforeHideStatusBar = 0;
	/**
	 * Static so it survives a restart; -1 means no offset saved, which sends the grid to the last
	 * selected camera instead.
	 */
	static int _iLastScrollTop = -1;

	/**
	 * Hides the navigation bar and, if enabled, the controls once 10 s pass with no interaction;
	 * otherwise it reposts itself for the remaining time. Posted at T, reset at T+4000: at T+10000
	 * the elapsed time is 6000, so it runs again at T+14000.
	 */
	class DelayedHideStatusBar implements Runnable
	{
		@Override
		public void run()
		{
			if (!_bIsPaused)
			{
				long lDuration = System.currentTimeMillis() - _timeBeforeHideStatusBar; 
				if (lDuration >= HIDE_STATUS_BAR_MILLIS)
				{
					// Only devices with an on-screen navigation bar have it hidden.
					if (FragmentationUtils.hasIcsNavBar(MatrixViewActivity.this))
					ViewUtils.setSystemUiVisibility(MatrixViewActivity.this.getWindow().getDecorView(), View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

					if (_settings.getAutoHideControls())
						showHideTopLevelControls(false);
				}
				else
				{
					m_handler.postDelayed(_delayedHideStatusBar, HIDE_STATUS_BAR_MILLIS - lDuration);
				}
					
			}
		}
	}
	DelayedHideStatusBar _delayedHideStatusBar = new DelayedHideStatusBar();

	/**
	 * Only stamps the time; the pending DelayedHideStatusBar reads it and reschedules itself.
	 */
	void resetDelayHideStatusBar()
	{
		_timeBeforeHideStatusBar = System.currentTimeMillis(); 
	}
	

	/**
	 * 0 means no check pending, a positive value is the last interaction time with a check
	 * pending, and -1 means the display is dimmed.
	 */
	long _timeBeforeDimDisplay = 0;
	/**
	 * The brightness before the first dim, captured only while still 0, so it holds the value to
	 * restore.
	 */
	float _preDimScreenBrightness = 0;

	/**
	 * Dims both the window alpha and the brightness to (100 - percent) / 100, with brightness at
	 * least 0.01: 70 percent gives 0.3 and 0.3, and 100 percent gives 0 and 0.01.
	 */
	class DelayedDimDisplay implements Runnable
	{
		@Override
		public void run()
		{
			// Paused: no repost, and the state returns to 0 so the next reset arms a new check.
			if (_bIsPaused)
				_timeBeforeDimDisplay = 0;
			else
			{
				if (System.currentTimeMillis() - _timeBeforeDimDisplay > DIM_DISPLAY_DELAY_MILLIS)
				{
					_timeBeforeDimDisplay = -1;

					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.alpha = (100 - _settings.getDimDisplayPercent()) / 100f;

					if (_preDimScreenBrightness == 0)
						_preDimScreenBrightness = lp.screenBrightness;
					
					float fBrightness = Math.max((100 - _settings.getDimDisplayPercent()) / 100f,  .01f);
					lp.screenBrightness = fBrightness;
					
					getWindow().setAttributes(lp);
				}
				else
					m_handler.postDelayed(_delayedDimDisplay, 15000);
			}
		}
	}
	DelayedDimDisplay _delayedDimDisplay = new DelayedDimDisplay();

	/**
	 * Undims first if dimmed. Then, when dimming is enabled, it refreshes the time if a check is
	 * pending and posts a new check only from state 0, so at most one check is pending.
	 */
	void resetDelayDimDisplay()
	{
		if (_timeBeforeDimDisplay < 0)
		{
			_timeBeforeDimDisplay = 0;
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.alpha = 1f;
			lp.screenBrightness = _preDimScreenBrightness;
			getWindow().setAttributes(lp);
		}
		
		if (_settings.getDimDisplayPercent() > 0)
		{
			if (_timeBeforeDimDisplay > 0)
				_timeBeforeDimDisplay = System.currentTimeMillis();
			else if (_timeBeforeDimDisplay == 0)
			{
				_timeBeforeDimDisplay = System.currentTimeMillis();
				m_handler.postDelayed(_delayedDimDisplay, 15000);
			}
			
		}
	}
	
	
	/**
	 * Request code 10 with regChanged set drops the banner and rereads the settings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			case 10:
				{
					boolean bRegChanged = intent.getBooleanExtra("regChanged", false);
					if (bRegChanged)
					{
						removeAdview();
						SharedPreferences prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
						_settings = Settings.createFromSharedPreferences(prefs);
					}
				}
				break;
			}
		}
	}

	Settings _settings;
	RecreationManager _regMgr;
	WebCamCamerasDb mDbHelper;

	/**
	 * Shows the custom options dialog instead; returning false keeps the platform menu from
	 * appearing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		resetDelayDimDisplay();

		KeyboardUtils.showOptionsMenu(this, R.string.options, R.menu.matrix_options, 
				m_handler,
				new KeyboardUtils.CustomOptionsMenu.MenuEvents()
				{
					
					@Override
					public void onBeforeShow(CustomMenus menus)
					{
						if (!UpgradeUtils.isUpgraded(MatrixViewActivity.this))
						{
							CustomMenuItem item = new CustomMenuItem(MENU_UPGRADE, getString(R.string.menu_upgrade));
							menus.insertMenuItem(item, 0);
						}
					}
				});
		
		return false;
	}


	/**
	 * Two dialogs: the first picks the action type, the second the choice, whose handler queues
	 * one task on every camera.
	 */
	void massAction()
	{
		List<String> arrListMenu = new ArrayList<String>();
		arrListMenu.add(getString(R.string.matrix_view_mass_action_light));
		arrListMenu.add(getString(R.string.matrix_view_mass_action_device_md));
		arrListMenu.add(getString(R.string.matrix_view_mass_action_relay));
		arrListMenu.add(getString(R.string.matrix_view_mass_action_preset));
		
		DialogUtils.askSimpleQuestionDialog(this, R.string.matrix_view_mass_action, 0, arrListMenu, new DialogUtils.Stub()
		{
			@Override
			public void notifyOk(String strAnswer)
			{
				List<String> arrListActions = new ArrayList<String>();
				int iResTitle;
				
				if (getString(R.string.matrix_view_mass_action_light).equals(strAnswer))
				{
					iResTitle = R.string.extra_cmd_light_options;
					arrListActions.add(ExtraButtons.EXTRA_LABEL.LIGHT_ON.getDescription(getApplicationContext()));
					arrListActions.add(ExtraButtons.EXTRA_LABEL.LIGHT_OFF.getDescription(getApplicationContext()));

					DialogUtils.askSimpleQuestionDialog(MatrixViewActivity.this, iResTitle, 0, arrListActions, new MassActionHandler());
				}
				else if (getString(R.string.matrix_view_mass_action_device_md).equals(strAnswer))
				{
					iResTitle = R.string.extra_cmd_motion_options;
					arrListActions.add(ExtraButtons.EXTRA_LABEL.MOTION_ON.getDescription(getApplicationContext()));
					arrListActions.add(ExtraButtons.EXTRA_LABEL.MOTION_OFF.getDescription(getApplicationContext()));

					DialogUtils.askSimpleQuestionDialog(MatrixViewActivity.this, iResTitle, 0, arrListActions, new MassActionHandler());
				}
				else if (getString(R.string.matrix_view_mass_action_relay).equals(strAnswer))
				{
					iResTitle = R.string.relay_control;
					arrListActions.add(getString(R.string.relay_on));
					arrListActions.add(getString(R.string.relay_off));

					DialogUtils.askSimpleQuestionDialog(MatrixViewActivity.this, iResTitle, 0, arrListActions, new MassActionHandlerForRelay());
				}
				else if (getString(R.string.matrix_view_mass_action_preset).equals(strAnswer))
				{
					iResTitle = R.string.preset_goto_control;

					// Preset labels start at 1: with MAX_PRESETS of 8, the list reads 1 to 8 and
					// the handler parses the picked label back.
					for (int i = 0; i < CameraUtils.MAX_PRESETS; i++)
						arrListActions.add(Integer.toString(i + 1));

					DialogUtils.askSimpleQuestionDialog(MatrixViewActivity.this, iResTitle, 0, arrListActions, new MassActionHandlerForRecallPreset());
				}
				
			}
		});
	}
	
	/**
	 * Maps the picked description back to an extra. When none matches, nothing is queued and no
	 * toast appears.
	 */
	class MassActionHandler extends DialogUtils.Stub
	{
		@Override
		public void notifyOk(String strAnswer)
		{
			boolean bQueued = false;

			ExtraButtons.EXTRA_LABEL extra = BackgroundCameraTaskExtra.getBackgroundValidExtraFromDescription(getApplicationContext(),strAnswer);
			
			if (extra != null)
			{
				synchronized(MatrixViewActivity.this)
				{
					int i = 0;
					for (CameraStruct cs : _cameras)
					{
						CameraInterface cam = cs._cameraInterface;
						MotionDetection detection = _motionThread != null ? _motionThread._mds[i]: null;
						// Queued for every camera without checking its capabilities.
						BackgroundCameraTask task = new BackgroundCameraTaskExtra(cam, detection, extra, 0);
						cs._queueMassTask.add(task);
					
						i++;
					}
					bQueued = true;
				}
			}
				
			if (bQueued)
			{
				Toast t = Toast.makeText(MatrixViewActivity.this, R.string.matrix_view_mass_action_queued, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
				
		}
	};

	class MassActionHandlerForRelay extends DialogUtils.Stub
	{
		@Override
		public void notifyOk(String strAnswer)
		{
			// Any answer other than the relay-on string means off.
			boolean bOn = getString(R.string.relay_on).equals(strAnswer);

			synchronized(MatrixViewActivity.this)
			{
				int i = 0;
				for (CameraStruct cs : _cameras)
				{
					CameraInterface cam = cs._cameraInterface;
					MotionDetection detection = _motionThread != null ? _motionThread._mds[i]: null;
					BackgroundCameraTaskRelay task = new BackgroundCameraTaskRelay(cam, detection, 0, bOn);
					cs._queueMassTask.add(task);
				
					i++;
				}
			}

			Toast t = Toast.makeText(MatrixViewActivity.this, R.string.matrix_view_mass_action_queued, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
	};

	class MassActionHandlerForRecallPreset extends DialogUtils.Stub
	{
		@Override
		public void notifyOk(String strAnswer)
		{
			// The picked label, for example "3", becomes preset number 3.
			int iPreset = StringUtils.toint(strAnswer);

			synchronized(MatrixViewActivity.this)
			{
				int i = 0;
				for (CameraStruct cs : _cameras)
				{
					CameraInterface cam = cs._cameraInterface;
					MotionDetection detection = _motionThread != null ? _motionThread._mds[i]: null;
					BackgroundCameraTaskRecallPreset task = new BackgroundCameraTaskRecallPreset(cam, detection, iPreset);
					cs._queueMassTask.add(task);
				
					i++;
				}
			}

			Toast t = Toast.makeText(MatrixViewActivity.this, R.string.matrix_view_mass_action_queued, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
	};

	
	/**
	 * Offers the sorted saved selections with "All" appended last.
	 */
	void recallGroup()
	{
		List<String> setNames = WebCamCamerasDbUtils.getSelectionNames(mDbHelper);
		Collections.sort(setNames);
		setNames.add("All");

		DialogUtils.askSimpleQuestionDialog(this, R.string.load_set_action, R.string.last_set_names, setNames, new DialogUtils.Stub()
		{
			@Override
			public void notifyOk(final String strAnswer)
			{
				try
				{
					// A null or empty filtered name does nothing, and choosing the set that is
					// already loaded does not reload it.
					String s  = WebCamCamerasDbUtils.filterSetName(strAnswer);
					if (s != null && s.length() != 0)
					{				
						String strLastSet = _settings.getLastSetName();
				
						if (!s.equals(strLastSet))
						{
							String strMsg = getString(R.string.set_name_recalled, s);
							String strTitle = getString(R.string.load_set_action);
							_pd = ProgressDialog.show(MatrixViewActivity.this, strTitle, strMsg, true, false);
		
							recallSetName(s);
						}
	
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "failed to load set name", e);
					new AlertDialog.Builder(MatrixViewActivity.this)
							.setMessage(R.string.alert_load_set_failed)
							.setPositiveButton(android.R.string.ok, null)
							.create()
							.show();
				}
					
			}
		});
		
	}

	
	/**
	 * Flips the setting, which onPause persists. Turning it on schedules a switch only if none is
	 * pending; turning it off cancels the pending one.
	 */
	void toggleAutoSequence()
	{
		_settings.setMatrixViewAutoSequence(!_settings.getMatrixViewAutoSequence());

		if (_settings.getMatrixViewAutoSequence())
		{
			if (!m_handler.hasMessages(HANDLER_AUTO_SEQUENCE))
			{
		        Message msgSeq = m_handler.obtainMessage(HANDLER_AUTO_SEQUENCE, this);
		        m_handler.sendMessageDelayed(msgSeq, _settings.getAutoSequenceSec() * 1000);
			}
		}
		else
			m_handler.removeMessages(HANDLER_AUTO_SEQUENCE);

		Toast t = Toast.makeText(this, "Auto Sequence " + (_settings.getMatrixViewAutoSequence() ? "On" : "Off"), Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
	

	void showHideTopLevelControls(boolean bVisible)
	{
		if (bVisible)
		{
			// only do if the menus have been previously hidden
			if (_toggleControls.getVisibility() != View.VISIBLE)
			{
				setViewVisibilityWithAnimation(_btnMenu, View.VISIBLE);
				setViewVisibilityWithAnimation(_toggleControls, View.VISIBLE);
			}
			
			// Every show restarts the hide countdown.
			m_handler.postDelayed(_delayedHideStatusBar, HIDE_STATUS_BAR_MILLIS);
					
		}
		else
		{
			// Hiding also closes the bottom panel.
			showHideBottomControlPanel(false);
			
			// On devices without a touchscreen the top buttons stay visible.
			if (SystemFeatureUtils.hasSystemFeature(getApplicationContext(), PackageManager.FEATURE_TOUCHSCREEN, true))
				if (_toggleControls.getVisibility() == View.VISIBLE)
				{
					_btnMenu.setVisibility(View.GONE);
					_toggleControls.setVisibility(View.GONE);
				}
			
			m_handler.removeCallbacks(_delayedHideStatusBar);
		}
		
		// With that setting on, camera names are drawn only while the controls are shown.
		if (_settings.getAutoHideCameraInfo())
		{
			_matrixView.setDrawName(bVisible);
			_matrixView.invalidate();
		}
	}
	

	/**
	 * Changes visibility only when it differs from the current state, swapping the toggle icon;
	 * focus moves to the gallery button whenever the panel is shown.
	 */
	void showHideBottomControlPanel(boolean bVisible)
	{
		boolean bCurr = _layoutControls.getVisibility() == View.VISIBLE ? true: false; 

		if (bCurr != bVisible)
		{
			setViewVisibilityWithAnimation(_layoutControls, bVisible ? View.VISIBLE: View.GONE);

			_toggleControls.setImageResource(bVisible ?
					R.drawable.expander_ic_minimized_left:
						R.drawable.expander_ic_maximized);
		}
		
		if (bVisible)
			_btnGalleryView.requestFocus();
	}

	/**
	 * Most items start another activity and finish this one, keeping a single view activity alive.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;

		switch (item.getItemId())
		{
		case MENU_UPGRADE:
			{
				Intent i = new Intent(this, WebCamViewerActivity.class);
				// The upgrade flow is given an intent back to the main viewer.
				UpgradeUtils.startUpgradeActivity(this,	i, null, WebCamViewerActivity.UPGRADE_URL, _regMgr.getRegistrationListener());
				finish();
			}
			break;
		case R.id.manage_cameras:
			{
			Intent intent = CamerasActivity.getActivityIntent(this);
			startActivity(intent);
			finish();
			}
			break;
		case R.id.load_set:
			recallGroup();
			break;
		case R.id.launch_view:
			{
				List<String> arrListMenu = new ArrayList<String>();
				arrListMenu.add(getString(R.string.gallery_view_action));
				arrListMenu.add(getString(R.string.menu_record_mode));

				DialogUtils.askSimpleQuestionDialog(this, R.string.launch_view_action, 0, arrListMenu, new DialogUtils.Stub()
				{
					@Override
					public void notifyOk(String strAnswer)
					{
						Intent i;
						if (getString(R.string.gallery_view_action).equals(strAnswer))
						{
							i = new Intent(MatrixViewActivity.this, GalleryViewActivity.class);
							startActivity(i);
							finish();
						}
						else if (getString(R.string.menu_record_mode).equals(strAnswer))
						{
							i = RecordHelpActivity.createIntent(MatrixViewActivity.this, true);
							startActivity(i);
							finish();	
						}
							
					}
				});
			}
			break;
		case R.id.actions:
			{
				List<String> arrListMenu = new ArrayList<String>();
				arrListMenu.add(getString(R.string.menu_record_mode));
				arrListMenu.add(getString(R.string.toggle_auto_sequence));
				arrListMenu.add(getString(R.string.matrix_view_mass_action));
				arrListMenu.add(getString(R.string.webserver_show_url));
				arrListMenu.add(getString(R.string.action_push_wear_app));
			
				DialogUtils.askSimpleQuestionDialog(this, R.string.matrix_view_actions, 0, arrListMenu, new DialogUtils.Stub()
				{
					@Override
					public void notifyOk(String strAnswer)
					{
						Intent i;
						
						if (getString(R.string.menu_record_mode).equals(strAnswer))
						{
							i = RecordHelpActivity.createIntent(MatrixViewActivity.this, true);
							startActivity(i);
							finish();	
						}
						else if (getString(R.string.toggle_auto_sequence).equals(strAnswer))
						{
							resetDelayHideStatusBar();
							resetDelayDimDisplay();
							toggleAutoSequence();
						}
						else if (getString(R.string.matrix_view_mass_action).equals(strAnswer))
						{
							resetDelayHideStatusBar();
							resetDelayDimDisplay();
							massAction();
						}
						else if (getString(R.string.webserver_show_url).equals(strAnswer))
						{
							// A missing server or URL shows the failure message instead of a URL.
							String strUrl = IpCamWebServerSingleton.getSingleton() != null ? IpCamWebServerSingleton.getSingleton().getWebServerUrl() : null;
							String s = strUrl != null ? getString(R.string.webserver_current_url, strUrl) : getString(R.string.webserver_failed_start);

							new AlertDialog.Builder(MatrixViewActivity.this)
							.setMessage(s)
							.setPositiveButton(android.R.string.ok, null)
							.create()
							.show();
						}
						else if (getString(R.string.action_push_wear_app).equals(strAnswer))
						{
							launchWearApp();
						}
							
					}
				});
	    	}
			break;
		case R.id.help:
			{
				// The help screen gets an intent that returns to this grid.
				Intent i = new Intent(this, MatrixViewActivity.class);
				WebCamHelpActivity.showHelpContent(this, i);
				finish();
			}
			break;
		case R.id.app_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}
 

	/**
	 * Upgraded installs only. It needs writable external storage, offers to install the proxy when
	 * it is missing, and otherwise launches with success or failure toasts.
	 */
	void launchWearApp()
	{
		boolean bUpgraded = UpgradeUtils.isUpgraded(getApplicationContext());
		if (!bUpgraded)
		{
			Toast t = Toast.makeText(this, R.string.determine_type_upgrade, Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
		else
		{
			File fSdCard = Environment.getExternalStorageDirectory();
			if (fSdCard != null && fSdCard.exists() && fSdCard.canWrite())
			{
				if (!AndroidWearUtils.isProxyInstalled(getApplicationContext()))
				{
					AlertDialog dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.action_push_wear_app)
					.setMessage(R.string.wear_proxy_not_intalled)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							AndroidWearUtils.launchBrowserPageToInstallProxy(MatrixViewActivity.this);
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.create();
					
					dlg.show();
				}
				else
					AndroidWearUtils.launchWearApp(this, new Runnable()
					{
						@Override
						public void run()
						{
							Toast t = Toast.makeText(MatrixViewActivity.this, R.string.wear_proxy_launched, Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					},
					new Runnable()
					{
						@Override
						public void run()
						{
							Toast t = Toast.makeText(MatrixViewActivity.this, R.string.wear_proxy_not_running, Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					});
				
			}
			else
			{
				Toast t = Toast.makeText(this, R.string.wear_proxy_no_support, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		
		}

	}

	/**
	 * Every key press counts as an interaction for both timers.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bProcessed = false;
		
		resetDelayHideStatusBar();
		resetDelayDimDisplay();
		
		// Back first closes an open bottom panel instead of leaving the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && _layoutControls.getVisibility() == View.VISIBLE)
		{
			showHideBottomControlPanel(false);
			bProcessed = true;
			setIgnoreNextBackKey();
		}
		else
			bProcessed = super.onKeyDown(keyCode, event);
		
		return bProcessed;
	}
	
	/**
	 * Runs motion detection apart from the pool threads: it sleeps until a detector has work,
	 * processes each one that does, and reports results to the grid and the handler.
	 */
	class MotionThread extends Thread
	{
		/**
		 * Set by onStop; checked after each wait and after each processed detector.
		 */
		boolean _bStop;
		
		/**
		 * Uses the _cameras indexes; a slot is null for web cams and for cameras without the
		 * detection option.
		 */
		MotionDetection[] _mds;
		/**
		 * Last reported repeated-motion state per camera, so the sound plays only on a change to
		 * true: false to true plays it, true to true does nothing, and true to false just updates
		 * the state.
		 */
		boolean[] _bMotionDetectionLastState;
		
		/**
		 * Sensitivity comes from each row's bit options.
		 */
		MotionThread(CameraStruct[] cameras)
		{
			_mds = new MotionDetection[cameras.length];
			for (int i = 0; i < cameras.length; i++)
			{
				// option bit for motion detection enabled
				if (cameras[i] != null && !cameras[i]._bIsWebCam && cameras[i]._cameraInterface != null && cameras[i]._cameraInterface.isOptionSet(16777216L))
				{
					MotionDetection md = new MotionDetection();
					MotionDetection.SENSITIVITY eSensitivity = PerCameraBitOptions.getMotionSensitivity(cameras[i]._cameraRow.bitOptions);
					md.setSensitivity(eSensitivity);
					_mds[i] = md;
				}
			}
			
			_bMotionDetectionLastState = new boolean[cameras.length];
		}
		
		@Override
		public void run()
		{
			while (!Thread.currentThread().isInterrupted())
			{
				boolean bNeedsProcessing = false;
				for (MotionDetection md : _mds)
				{
					if (md != null && md.needProcessing())
					{
						bNeedsProcessing = true;
						break;
					}
				}
				
				// Waits with no timeout, so it relies on notify from internalQueueFrame or on the
				// interrupt from onStop.
				if (!bNeedsProcessing)
				{
					synchronized(this)
					{
						try
						{
							wait();
						}
						catch (Exception e)
						{
						}
					}	
				}
				
				if (_bStop)
					break;
	
				// see if any camera waiting for processing
				for (int i = 0; i < _mds.length; i++)
				{
					MotionDetection md = _mds[i];
					if (md != null && md.needProcessing())
					{
						try
						{
							md.doProcessing();
							
							if (_bMotionDetectionLastState[i] != md.wasMotionDetectedRepeatedly())
							{
								_bMotionDetectionLastState[i] = md.wasMotionDetectedRepeatedly();
								// Skipped if a sound message is already pending, so several
								// cameras triggering together play one sound.
								if (md.wasMotionDetectedRepeatedly() && !m_handler.hasMessages(HANDLER_PLAY_MOTION_SOUND))
								{
							        Message msgSeq = m_handler.obtainMessage(HANDLER_PLAY_MOTION_SOUND, this);
							        msgSeq.arg1 = i;
							        m_handler.sendMessage(msgSeq);
								}
							}
	
							// Cells show orange text while motion is seen and return to a
							// transparent override once it stops.
							_matrixView.setTextColorOverride(i, md.wasMotionDetected() ? Color.rgb(255, 106, 0) : Color.TRANSPARENT);
						}
						catch (Exception e)
						{
							
						}
						
						if (_bStop)
							break;
					}
				}
			}
			
			Log.d(getClass().getSimpleName() , "matrix MotionThread exited.");
		}
	}
}
