/*
 * Plays back recorded camera frames in an Android activity. Spinners pick a camera directory, a
 * date, an hour and a ten-minute bucket, and a background search thread positions a shared
 * PlaybackTracker from those values. A second background thread decodes the tracker's current
 * frame, posts it to the UI Handler and then blocks on the image view's monitor until the Handler
 * has shown it. Buttons, media keys, fling gestures and menu items change the tracker's position
 * or speed and then wake that load thread. onStop stops both threads and clears the fields that
 * refer to them.
 */
package com.obmetra.ipcamviewerBasic;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.androidutils.KeyboardUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewerBasic.background.BackgroundRecord;
import com.obmetra.ipcamviewerBasic.background.MotionEventMarkers;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlaybackViewActivity extends BaseActivity {
	private static final String TAG = PlaybackViewActivity.class.getSimpleName();
	/**
	 * Message codes for _mHandler; their only job is to tell the three message kinds apart in
	 * handleMessage.
	 */
	private static final int HANDLER_NEW_BITMAP = 0xdeadbeef;
	private static final int HANDLER_SEARCH_DONE = 0xdeafbeef;
	private static final int HANDLER_LAYOUT_UI = 0xdeedbeef;
	/**
	 * Id used with showDialog/onCreateDialog for the indeterminate progress dialog shown while a
	 * search thread runs.
	 */
	private static final int DIALOG_SEARCH = 1;
	Handler _mHandler;
	Spinner _spinnerCameraNames;
	Spinner _spinnerDate;
	Spinner _spinnerHour;
	Spinner _spinnerMinute;
	Button _btnSearch;
	TextView _txtDatetime;
	ImageView _imageView;
	TextView _txtSpeed;
	ImageButton _btnFastRewind;
	ImageButton _btnBack;
	ImageButton _btnPause;
	ImageButton _btnPlay;
	ImageButton _btnFastForward;
	ImageButton _btnSwitchCamera;
	
	/**
	 * Written by LoadThread.loadCurrentFrame on its own thread and read by the HANDLER_NEW_BITMAP
	 * branch under the _imageView lock; the wait/notify handshake there keeps the next frame from
	 * overwriting it before it is displayed.
	 */
	Bitmap _bNextBitmap;
	String _strNextDatetime;
	
	/**
	 * When true, the first non-null frame that arrives schedules a one-time image view resize;
	 * onConfigurationChanged sets it back to true.
	 */
	boolean _bNeedAdjustImageViewSize=true;
	Settings _settings;
	LoadThread _loadThread;
	RecordSettings _recordSettings;	
	PlaybackTracker _playbackTracker;
	ArrayList<String> _camNames;
	GestureDetectorCompat _gestureDetector;
	ScrollView _scrollView;
	/**
	 * Set when an ACTION_DOWN falls inside the visible image area; onFling acts only while this is
	 * true, so flings that start outside the preview are ignored.
	 */
	boolean _bDownInsidePreview;	
	/**
	 * Non-null only while a search is in flight; onStop, the dialog cancel listener and the
	 * HANDLER_SEARCH_DONE branch all reset it to null.
	 */
	StoppableThread _threadSearch;
	/**
	 * Static, so the fling tooltip is shown at most once per process, not once per activity
	 * instance.
	 */
	static boolean g_bShowInitialTooltip=true;
	
	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, PlaybackViewActivity.class);
		return i;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);        
        setContentView(R.layout.playback_view);
		SharedPreferences prefs = getSharedPreferences("SharedPrefs", Activity.MODE_PRIVATE);
		_settings = Settings.createFromSharedPreferences(prefs);          

	    // Created on the UI thread in onCreate, so every branch below runs on the main thread and
	    // may touch views; the worker threads only send messages to it.
	    _mHandler = new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what == HANDLER_NEW_BITMAP) {
					// The load thread holds this same lock when it sends the message and releases
					// it only inside wait(), so this block cannot start until the worker is
					// already waiting; the notify below is therefore never missed.
					synchronized(_imageView) {
						_txtDatetime.setText(_strNextDatetime);
						_imageView.setImageBitmap(_bNextBitmap);
						_imageView.notify();
						// doSearch hides the switch-camera button; it reappears once any frame,
						// even a null one, has been delivered.
						if(_btnSwitchCamera.getVisibility() != View.VISIBLE)
							_btnSwitchCamera.setVisibility(View.VISIBLE);
						
						// The resize runs only once per flag set, and only for a real bitmap, so a
						// cleared view does not use up the flag.
						if(_bNeedAdjustImageViewSize  &&  _bNextBitmap!=null) {
							// Delay needed. First time playback started we end up with two image view resizes
							_bNeedAdjustImageViewSize = false;
							Message msgLayout = _mHandler.obtainMessage(HANDLER_LAYOUT_UI);
							_mHandler.sendMessageDelayed(msgLayout, 500);
						}
					}
				} else if(msg.what == HANDLER_SEARCH_DONE) {
					// msg.obj carries the localized error text from StoppableThread, or null when
					// the search finished normally.
					dismissDialogNoException(DIALOG_SEARCH);
					String strError = (String) msg.obj;
					if(strError != null) {
						Toast t = Toast.makeText(PlaybackViewActivity.this, strError, Toast.LENGTH_LONG);
        				t.setGravity(Gravity.CENTER,0,0);
    					t.show();
					} else {
						// _threadSearch is null here if onStop or the dialog cancel listener
						// already gave up on this search; the spinners are then left alone and no
						// frame is loaded.
						if(_threadSearch != null) {
							// SearchUtil may have replaced the requested values with defaults or
							// with the latest motion event, so the spinners are synced back to
							// what was actually searched.
							_spinnerDate.setSelection(_threadSearch._searchUtil._iDateIndex);
							_spinnerHour.setSelection(_threadSearch._searchUtil._iHourIndex);
							_spinnerMinute.setSelection(_threadSearch._searchUtil._iMinuteIndex);
							// indexOf gives -1 when the directory name is not among the cameras
							// from the database.
							int iCamIndex = _camNames.indexOf(_threadSearch._searchUtil._strCameraDirName);
							_spinnerCameraNames.setSelection(iCamIndex);
							wakeLoadThread();

							if(g_bShowInitialTooltip) {
								// Show tooltip (once per session) since user probably doesn't know how to navigate frames
								g_bShowInitialTooltip = false;
								Toast t = Toast.makeText(PlaybackViewActivity.this, R.string.playback_fling_toast, Toast.LENGTH_LONG);
								t.setGravity(Gravity.CENTER,0,0);
			        			t.show();
							}
						}
					}					
					// Runs for both success and error, so doSearch and onStop see that no search
					// is pending.
					_threadSearch = null;  // Important to signify complete
				} else if(msg.what == HANDLER_LAYOUT_UI) {
					// The image height becomes the gap from the image top to the control row top
					// minus 5 px, with a floor of 480. Example: image top 100, control top 700
					// gives 595; a control top of 400 gives 295, raised to 480. Any exception
					// leaves the current layout unchanged.
					try {
						int iTopImage;
						{
							int[] locations=new int[2];
							_imageView.getLocationInWindow(locations);
							iTopImage = locations[1];
						}
						int iTopControl;
						{
							int[] locations=new int[2];
							_btnFastRewind.getLocationInWindow(locations);
							iTopControl = locations[1];
						}
						int iHeight = iTopControl - iTopImage - 5;
						if(iHeight < 480)
							iHeight = 480;
						RelativeLayout.LayoutParams parms=new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT
							,	iHeight
						);	
						_imageView.setLayoutParams(parms);
					} catch(Exception e) {
					}
				}
	    	}
	    };
			
		// The same RecordSettings object is given to the tracker and to every SearchUtil, so both
		// use one record path.
		_recordSettings = RecordSettings.getSingleton(this);		
	    
		// One tracker instance is shared by the UI thread, the search thread and the load thread;
		// each playback action below goes through it.
		_playbackTracker = new PlaybackTracker(_recordSettings);				
	    
	    // Widgets
		_spinnerCameraNames = (Spinner) findViewById(R.id.cameraName);
		_spinnerDate = (Spinner) findViewById(R.id.date);
		_spinnerHour = (Spinner) findViewById(R.id.hour);
		_spinnerMinute = (Spinner) findViewById(R.id.minute);
	    _btnSearch = (Button) findViewById(R.id.btnSearch);		
	    _txtDatetime = (TextView) findViewById(R.id.datetime);
	    _imageView = (ImageView) findViewById(R.id.image);
	    _txtSpeed = (TextView) findViewById(R.id.speed);
	    _btnFastRewind = (ImageButton) findViewById(R.id.btnFastRew);
	    _btnFastRewind.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { playbackFastRewind(); } });
	    _btnBack = (ImageButton) findViewById(R.id.btnBack);
	    _btnBack.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { playbackBack(); } });
	    _btnPause = (ImageButton) findViewById(R.id.btnPause);
	    _btnPause.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { playbackStop(); } });
	    _btnPlay = (ImageButton) findViewById(R.id.btnPlay);
	    _btnPlay.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { playbackPlay(); } });
	    _btnFastForward = (ImageButton) findViewById(R.id.btnFastFwd);
	    _btnFastForward.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { playbackFastForward(); } });
	    _btnSwitchCamera = (ImageButton) findViewById(R.id.btnSwitchCamera);
	    _btnSwitchCamera.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { playbackSwitchCamera(); } });
	    
	    // Camera names spinner. Avoid using database in thread
		WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
		dbHelper.open();
		ArrayList<CameraRow> arrCameras = (ArrayList<CameraRow>) dbHelper.fetchAllRows(false);
		dbHelper.close();					
		_camNames = new ArrayList<String>();
		for(int i=0; i<arrCameras.size(); i++) {
			// Entries are record directory names, not display names, because SearchUtil and the
			// Handler compare them directly against directory names on disk.
			String strCamDirName =  BackgroundRecord.createDirNameForCameraRow(arrCameras.get(i));
			_camNames.add(strCamDirName);
		}
		ArrayAdapter<String> adapterString = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, _camNames);
		adapterString.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerCameraNames.setAdapter(adapterString);  
	    
	    // Date spinner. Avoid using threads for setting this
		ArrayList<String> arrDates = _playbackTracker.getFilenamesDate();
	    ArrayAdapter<String> adapterString1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrDates);
	    adapterString1.setDropDownViewResource(R.layout.spinner_dropdown_item);
	    _spinnerDate.setAdapter(adapterString1);          
	    if(arrDates.size() > 0)
	    	_spinnerDate.setSelection(arrDates.size()-1);
	    
	    // Hour
		List<SpinnerUtils.Option<String>> hours = SpinnerUtils.loadSpinnerOptions(this, R.array.playback_hour_entries, R.array.playback_hour_values, String.class);
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, hours);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerHour.setAdapter(adapter);
		
	    // Minute
		List<SpinnerUtils.Option<String>> minutes = SpinnerUtils.loadSpinnerOptions(this, R.array.playback_minute_entries, R.array.playback_minute_values, String.class);
		ArrayAdapter adapter1 = new ArrayAdapter(this, android.R.layout.simple_spinner_item, minutes);
		adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerMinute.setAdapter(adapter1);
		
		Date now = new Date();
		// Local time is used to preselect the spinners. Example: at 14:37 the hour position is 14
		// and the minute position is 37 / 10 = 3, because each minute option stands for a
		// ten-minute bucket.
		int iHour = now.getHours();
		_spinnerHour.setSelection(iHour);  // Set to current hour
		int iMinute = now.getMinutes();
		_spinnerMinute.setSelection(iMinute / 10);  // Set to current minute
		
	    // A manual search starts at the bucket's first minute (offset 0) with no specific image
	    // name, and keeps the spinner values without looking for defaults.
	    _btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {			
				doSearch(false, 0, null);
			}});
	    
	    Button btnRecentMotionEvents = (Button) findViewById(R.id.btnRecent);
	    btnRecentMotionEvents.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doRecentMotionEvents();
			}});	    
	    
	    _gestureDetector = new GestureDetectorCompat(this,new GestureDetector.SimpleOnGestureListener() {
	        // Returning true from onDown is what lets the detector go on to report taps, double
	        // taps and flings for this gesture.
	        @Override
	        public boolean onDown(MotionEvent e) {
	            return true;
	        }

	        @Override
	        public boolean onSingleTapConfirmed(MotionEvent e) {
			    playbackStop();
	            return true;
	        }
	        
	        @Override
	        public boolean onDoubleTap(MotionEvent e) {
			   doDigitalZoom();
	           return true;
	        }
	        
			// Playback is always stopped first. A mostly horizontal fling steps one frame,
			// rightward meaning backward and leftward meaning forward; a mostly vertical fling
			// switches camera, downward +1 and upward -1. Movement at or under the threshold does
			// nothing beyond stopping.
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				final int GESTURE_THRESHOLD_DP = 80; // If we're calculating the dragged pixels, this is the threshold required to trigger a action
				
				if(_bDownInsidePreview  &&  e1!=null  &&  e2!=null) {
					final float scale = getResources().getDisplayMetrics().density;
					// Converts the dp threshold to pixels, rounded to the nearest: density 2.0
					// gives 160 px, and density 1.5 gives 120.5, truncated to 120.
					int iGestureThreshold = (int) (GESTURE_THRESHOLD_DP * scale + 0.5f);  // Convert to pixels				
					// Raw screen coordinates are used so that scrolling of the ScrollView during
					// the gesture does not skew the deltas.
					int deltaX = (int) (e2.getRawX() - e1.getRawX());
					int deltaY = (int) (e2.getRawY() - e1.getRawY());
					
					playbackStop();
					
					if(Math.abs(deltaX) > Math.abs(deltaY)) {
						// X drag
	                    if( deltaX > iGestureThreshold ) {
	                       	playbackStepBackward(1);
	                       	wakeLoadThread();
	                    } else if( deltaX < -iGestureThreshold ) {
	                    	playbackStepForward(1);
	                    	wakeLoadThread();
	                    }
                    } else {
                    	// Y drag
                        if( deltaY > iGestureThreshold ) {
	                       	switchCamera(1);
	                    } else if( deltaY < -iGestureThreshold ) {
	                    	switchCamera(-1);
	                    }
                    }
				}
				
				return true;
			}});
	    
	    // Scroll view
	    _scrollView = (ScrollView) findViewById(R.id.scrollView);	    
	    // Only touches inside the visible part of the image reach the gesture detector. The
	    // listener always returns false so the ScrollView still handles its own scrolling.
	    _scrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Check if event is inside the visible image view
				Rect r = new Rect();
				// getDrawingRect gives the image's own bounds, and getChildVisibleRect narrows
				// them to the part visible in the scroll view; only the touch's y coordinate is
				// then checked against that range.
				_imageView.getDrawingRect(r);					
				_scrollView.getChildVisibleRect(_imageView, r, null);										
				float y = event.getY();					
				if(y >= r.top  &&  y <= r.bottom) {
					if(event.getAction() == MotionEvent.ACTION_DOWN)
						_bDownInsidePreview = true;
					_gestureDetector.onTouchEvent(event);
				} else {
					_bDownInsidePreview = false;
				}
				return false;
			}});		
	    
	    ImageButton btnBack = (ImageButton) findViewById(R.id.back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}});	    		
	    
	    ImageButton btnMenu = (ImageButton) findViewById(R.id.menu);
		btnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The on-screen menu button and onCreateOptionsMenu both open the same options
				// menu through KeyboardUtils.
				KeyboardUtils.showOptionsMenu(PlaybackViewActivity.this
    				,	R.string.options
    				,	R.menu.playback_view_options
    				,	_mHandler);
			}});	    		
	    
	    // Start
	    doSearch(true, 0, null);
	}
	
	/**
	 * Only sets up a resize. If nothing is shown yet, the flag alone makes the next arriving frame
	 * schedule it.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Screen orientation change will auto size the image view but we want to add a little to it,
		// so paused view shows a bit more.
		_bNeedAdjustImageViewSize = true;
		
		// Waits 500 ms so the resize is measured after the orientation change has laid out the
		// views.
		if(_imageView.getDrawable() != null) {
			// Delay needed. First time playback started we end up with two image view resizes
			Message msg = _mHandler.obtainMessage(HANDLER_LAYOUT_UI);				
			_mHandler.sendMessageDelayed(msg, 500);
		}
	}
    
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Both worker threads are stopped, interrupted out of any wait or sleep, and forgotten, so a
	 * later wakeLoadThread starts a fresh load thread.
	 */
	protected void onStop() {
		super.onStop();
		
		if(_threadSearch != null) {
			dismissDialogNoException(DIALOG_SEARCH);
			_threadSearch.setStop();
			_threadSearch.interrupt();
			_threadSearch = null;
		}
		
		// setStop must run while _loadThread still refers to this thread, because it calls
		// wakeLoadThread, which would otherwise start a new thread.
		if(_loadThread != null) {
			_loadThread.setStop();
			_loadThread.interrupt();
			_loadThread = null;
		}
	}
	
	/**
	 * Lists motion event markers newest first by walking the array from its end; the marker order
	 * is earliest to latest, as SearchUtil notes.
	 */
	void doRecentMotionEvents() {
		playbackStop();

		final ArrayList<RecentListDialogUtils.IconTextItem> arrSelections = new ArrayList<RecentListDialogUtils.IconTextItem>();
		String []events = MotionEventMarkers.getMotionEventMarkers(_recordSettings.getRecordPath());
		for(int i=events.length - 1; i >= 0;  i--) {
		        String event = events[i];
			RecentListDialogUtils.IconTextItem item = new RecentListDialogUtils.IconTextItem();
			item._strIconPath = MotionEventMarkers.getFramePathFromMotionEventMarker(_recordSettings.getRecordPath(), event);
			String strSelection = MotionEventMarkers.prettyPrintEventTitle(event, false, false);
			item._strText1 = strSelection;
			arrSelections.add(item);
		}	

		final String []events2 = events;
		RecentListDialogUtils.askRecentListDialog(
				this
			,	R.string.playback_recent_motion_events
			,	R.string.playback_select_recent_motion_event
			,	arrSelections
			,	new RecentListDialogUtils.Stub() {
		
			public void notifyOk(RecentListDialogUtils.IconTextItem selectedItem) {
				int i = arrSelections.indexOf(selectedItem);
		        // Maps the list position back to the marker array, whose order is reversed.
		        // Example: with 5 markers, list item 0 is events[4] and item 4 is events[0].
		        i = arrSelections.size() -  1  -  i;
		        String strEvent = events2[i];				
				String strEventPath = MotionEventMarkers.getFramePathFromMotionEventMarker(_recordSettings.getRecordPath(), strEvent);
				File fEvent = new File(strEventPath);
				boolean bOk = fEvent.exists();
				String strCameraName=null;
				int iDateIndex=-1;
				int iHour=-1;
				int iMinute=-1;
				String strImageName=null;
				if(bOk) {
					Ptr<String> pDatePart = new Ptr<String>();
					Ptr<String> pCameraName = new Ptr<String>();
					Ptr<Integer> pHour = new Ptr<Integer>();
					Ptr<Integer> pMinute = new Ptr<Integer>();
					Ptr<String> pImageName = new Ptr<String>();
					// The event is used only if its frame file exists, the marker parses, and its
					// date part matches one of the tracker's date directories; otherwise the
					// selection is ignored.
					bOk = MotionEventMarkers.getMotionEventMarkerInfo(strEvent, pDatePart, pCameraName, pHour, pMinute, pImageName);
					if(bOk) {
						String strDatePart = pDatePart.get();
						strCameraName = pCameraName.get();
						iHour = pHour.get();
						iMinute = pMinute.get();
						strImageName = pImageName.get();
						List<File> filesDate = _playbackTracker.getFilesDate();
						// The matching position in getFilesDate becomes the date spinner position.
						for(i=0; i<filesDate.size(); i++) {
							File fDir = filesDate.get(i);
							if(strDatePart.equals(fDir.getName())) {
								iDateIndex = i;
								break;
							}
						}
						if(iDateIndex < 0)
							bOk = false;
					}						
				}
				
				if(bOk) {
					int iCamIndex = _camNames.indexOf(strCameraName);
					_spinnerCameraNames.setSelection(iCamIndex);
					_spinnerDate.setSelection(iDateIndex);
					_spinnerHour.setSelection(iHour);
					// Minute 37 selects bucket 3, and the remaining 7 goes to doSearch as the
					// minute offset, together with the event's image name.
					_spinnerMinute.setSelection(iMinute / 10);
					doSearch(false, iMinute%10, strImageName);
				}
			}});		
	}
	
	/**
	 * Returning false keeps the standard options menu from opening; the KeyboardUtils menu is
	 * shown instead.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        KeyboardUtils.showOptionsMenu(this
        		,	R.string.options
        		,	R.menu.playback_view_options
        		,	_mHandler);
        return false;
	}

	/**
	 * Returns true for every item id, including ones not handled here.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {     
		case R.id.snapshot:
			playbackStop();
			// Null means the tracker has no current frame, and then nothing is saved.
			File fImage = _playbackTracker.getCurrentImageFile();
			if(fImage != null)
	        	SnapshotUtils.saveRecordedFile(this, _settings, fImage);
			break;
		case R.id.recent_motion_events:
			doRecentMotionEvents();
			break;
		case R.id.digitalZoom:
			doDigitalZoom();
			break;
		case R.id.emailFrame:
			doEmailFrame();
			break;			
		case R.id.convert_to_video:
			playbackStop();
			// The conversion activity gets the tracker itself, so it works from the current
			// playback position.
			Intent i = ConvertToVideoFileActivity.createIntent(this, _playbackTracker);
			startActivity(i);
			break;
		}

		return true;			
	}
	
	void doDigitalZoom() {
		playbackStop();
		File fImage = _playbackTracker.getCurrentImageFile();
		if(fImage != null) {
			WebActivity.showUrlActivity(this
				,	fImage.getName()
				,	"file://" + fImage.getAbsolutePath()
				,	null
				,	null
				,	false);
		}
	}
	
	void doEmailFrame() {
		playbackStop();		
		File fImage = _playbackTracker.getCurrentImageFile();
		if(fImage != null) {
			try {
				String strTitle = "Frame: " + fImage.getName();
				String strText = "IP Cam Viewer captured frame: " + fImage.getName();
				// Shares the frame as a text/plain send with the image attached as a stream Uri
				// from the FileProvider helper.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, strTitle);
				sendIntent.putExtra(Intent.EXTRA_TEXT, strText);
				Uri uri = SdCardUtils.getFileUriViaFileProvider(this, fImage.getAbsolutePath());						
				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(sendIntent);		
			} catch(Exception e) {
				Log.e(TAG, "failed to launch email app: " + e);
				Toast t = Toast.makeText(this, R.string.failed_launch_email, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		}
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		if (id==DIALOG_SEARCH) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getResources().getString(R.string.playback_searching));
			progressDialog.setIndeterminate(true);
			// The user cannot dismiss the dialog; the cancel listener only matters if the dialog
			// is canceled in code.
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					if(_threadSearch != null) {
						_threadSearch.setStop();
						_threadSearch.interrupt();
						_threadSearch = null;
					}
				}});
		} else {
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	/**
	 * Runs on the UI thread and copies every spinner position into SearchUtil before the worker
	 * starts, so the search thread never reads views. It does nothing when no camera is selected
	 * or the tracker has no date directories.
	 */
	void doSearch(final boolean bFindDefaultSettings, final int iMinuteOffset, final String strImagePath) {
		playbackStop();
		if(_spinnerCameraNames.getSelectedItem()==null  ||  _playbackTracker.getFilesDate().size() <= 0)
			return;
		// Hidden until the Handler delivers the first frame after the search.
		_btnSwitchCamera.setVisibility(View.INVISIBLE);
		showDialog(DIALOG_SEARCH);
		_threadSearch = new StoppableThread();
		_threadSearch._searchUtil._bFindDefaultSettings = bFindDefaultSettings;
		_threadSearch._searchUtil._strCameraDirName = (String) _spinnerCameraNames.getSelectedItem();
		_threadSearch._searchUtil._iDateIndex = _spinnerDate.getSelectedItemPosition();
		_threadSearch._searchUtil._iHourIndex = _spinnerHour.getSelectedItemPosition();
		_threadSearch._searchUtil._iMinuteIndex = _spinnerMinute.getSelectedItemPosition();
		_threadSearch._searchUtil._iMinuteOffset = iMinuteOffset;
		_threadSearch._searchUtil._strImageName = strImagePath;
		// As a daemon thread it does not keep the process alive.
		_threadSearch.setDaemon(true);
		_threadSearch.start();
	}
	
	/**
	 * Posted with runOnUiThread because LoadThread.run calls playbackStop from its own thread.
	 */
	void updatePlaybackControls() {
		runOnUiThread(new Runnable() { public void run() {				
			// Shows the tracker's signed speed, e.g. "x 0" when paused or a negative value when
			// playing backward.
			_txtSpeed.setText("x "+_playbackTracker.getFramesPerSecond());
		}});
	}
	
	void playbackStop() {
		_playbackTracker.playbackStop();
		updatePlaybackControls();
	}
	
	/**
	 * Stepping always pauses first, so a step moves exactly iCount frames and the load thread then
	 * shows that one frame and waits.
	 */
	void playbackStepForward(int iCount) {
	    playbackStop();
	    _playbackTracker.imageStepForward(iCount);
	    wakeLoadThread();
	}
	
	void playbackStepBackward(int iCount) {
    	playbackStop();
    	_playbackTracker.imageStepBackward(iCount);
    	wakeLoadThread();
	}
	
	/**
	 * The play and seek-speed methods set the tracker's speed and wake the load thread, whose loop
	 * then advances frames on its own.
	 */
	void playbackPlay() {
    	_playbackTracker.playbackPlay();
    	wakeLoadThread();
    	updatePlaybackControls();
	}
	
	void playbackFastForward() {
    	_playbackTracker.playbackFastForward();
    	wakeLoadThread();
    	updatePlaybackControls();
	}
	
	void playbackBack() {
    	_playbackTracker.playbackBack();
    	wakeLoadThread();
    	updatePlaybackControls();
	}
	
	void playbackFastRewind() {
    	_playbackTracker.playbackFastRewind();
    	wakeLoadThread();
    	updatePlaybackControls();
	}
	
	/**
	 * The load thread is woken only when the tracker reports that the camera actually changed.
	 */
	void switchCamera(int iOffset) {
		playbackStop();
		if(_playbackTracker.switchCamera(iOffset))
			wakeLoadThread();
	}
	
	/**
	 * The tracker gets a callback that wakes the load thread once the new camera is chosen.
	 */
	void playbackSwitchCamera() {
		playbackStop();
		_playbackTracker.switchCamera(this, new Runnable() { public void run() { wakeLoadThread(); }});
	}
	
	/**
	 * The first call starts the thread, which loads the current frame at once. Later calls set
	 * _bWakePending under the thread's monitor before notify, so a wake that comes while the
	 * thread is busy loading is kept and not lost.
	 */
	void wakeLoadThread() {
		if(_loadThread == null) {
			_loadThread = new LoadThread();
			_loadThread.setDaemon(true);
			_loadThread.start();
		} else {
			synchronized(_loadThread) {
				_loadThread._bWakePending = true;
				_loadThread.notify();
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet=true;
		// Play/pause toggles on the current speed: 0 means paused, so it acts as Play, and any
		// other speed acts as Pause.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
	    	int iFramesPerSecond = _playbackTracker.getFramesPerSecond();	    	
	    	if(iFramesPerSecond==0)
	    		_btnPlay.performClick();
	    	else
	    		_btnPause.performClick();
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
			_btnFastRewind.performClick();
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
			_btnFastForward.performClick();
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}
		
		return bRet;
	}
	
	/**
	 * Plays frames at the tracker's speed, or shows one frame and then waits while paused.
	 */
	class LoadThread extends Thread {
		volatile boolean _bStop;
		boolean _bWakePending;  // Guarded by this thread's monitor; set by wakeLoadThread()
		
		/**
		 * The wake makes a thread waiting in the paused branch leave wait() and see _bStop.
		 */
		public void setStop()  {
			_bStop = true;
			wakeLoadThread();
		}
		
		/**
		 * Each pass loads and shows the current frame, then either waits for a wake (speed 0) or
		 * steps by |speed| frames and sleeps out the rest of a 250 ms tick. Example: speed 3
		 * advances 3 frames each tick, and speed -2 goes back 2.
		 */
		public void run() {		
			// Cleared only after a failed step, so the pass after reaching the end does not reload
			// the frame.
			boolean bDoNextLoadFrame = true;
			
			while(!_bStop) {
				long lStart = System.currentTimeMillis();
				// InterruptedException from wait, sleep or loadCurrentFrame is swallowed, so the
				// loop goes around and checks _bStop again; other exceptions are logged and the
				// loop goes on.
				try {
					if(bDoNextLoadFrame)
						loadCurrentFrame();
					bDoNextLoadFrame = true;
					
					// Check if we can step to the next frame
					int iFramesPerSecond = _playbackTracker.getFramesPerSecond();
					// Both the flag check and the wait happen under this thread's monitor, the
					// same lock wakeLoadThread uses, so no wake can slip in between them.
					if(iFramesPerSecond == 0) {
						synchronized(this) {
							if(!_bWakePending)
								wait();  // We will loop once awake and load the new frame
							_bWakePending = false;
						}	
					} else {
						boolean bStop = false;
						if(iFramesPerSecond > 0) {
							if(_playbackTracker.imageStepForward(iFramesPerSecond) == false)
								bStop = true;
						} else {
							if(iFramesPerSecond < 0)
								if(_playbackTracker.imageStepBackward(-iFramesPerSecond) == false)
									bStop = true;
						}

						// Sleep a little?
						if(bStop) {
							// A false return from the step means the end was reached in that
							// direction, so playback pauses.
							playbackStop();
							bDoNextLoadFrame = false;
						} else {
							if(iFramesPerSecond != 0) {
								// Example: a load and step taking 90 ms leaves a 160 ms sleep;
								// work over 250 ms means no sleep.
								long lDuration = System.currentTimeMillis() - lStart;
								final int RESOLUTION_MS = 250;  // Length of one playback step in milliseconds
								lDuration = RESOLUTION_MS - lDuration;  // Sleep the remaining delta
								if(lDuration > 0)
									Thread.sleep(lDuration);
							}
						}
					}
				} catch(InterruptedException e) {
				} catch(Exception e) {
					Log.e(TAG, "load thread exception", e);
				}
			}
			Log.d(TAG, "load thread exited");
		}
		
		/**
		 * Decodes on the worker thread so the UI thread only has to attach the bitmap. With no
		 * current file it posts an empty label and a null bitmap, which clears the view.
		 */
		void loadCurrentFrame() throws InterruptedException {
			File fImage = _playbackTracker.getCurrentImageFile();
			_strNextDatetime = "";
			_bNextBitmap = null;
			
			// Read the current frame
			if(fImage != null) {
				try {
					_strNextDatetime = MotionEventMarkers.prettyPrintEventTitle(fImage.getName(), false, true); 
					_bNextBitmap = BitmapFactory.decodeFile(fImage.getAbsolutePath());  // The scaled ImageView ends up showing this
				} catch(Exception e) {	
					// A decoding exception shows the "Error" label and the not-available bitmap in
					// place of the frame.
					_strNextDatetime = "Error";
					_bNextBitmap = LastBitmapCache.getBitmapNotAvailable(getResources());
				}
			}
			
			// The message is sent while the lock is held, and wait() releases it; the thread stays
			// blocked until the Handler has displayed the frame and called notify, or until onStop
			// interrupts it.
			synchronized(_imageView) {
				Message msg = _mHandler.obtainMessage(HANDLER_NEW_BITMAP, null); 
				_mHandler.sendMessage(msg);
				_imageView.wait();
			}
		}
	};
		
	/**
	 * Holds one search request: inputs are filled on the UI thread, doSearch runs on the search
	 * thread, and the Handler reads the index fields back afterwards. Index fields use spinner
	 * positions, with the hour position equal to the hour and the minute split into a ten-minute
	 * bucket plus an offset.
	 */
	public static class SearchUtil {
		public boolean _bFindDefaultSettings;
		public int _iDateIndex;
		public int _iHourIndex;
		public int _iMinuteIndex;
		public int _iMinuteOffset;
		public String _strCameraDirName;		
		public String _strImageName;
		RecordSettings _recordSettings;
		List<String> _camNames;
		PlaybackTracker _playbackTracker;
		
		public SearchUtil(RecordSettings recordSettings, List<String> camNames, PlaybackTracker playbackTracker) {
			super();
			_recordSettings = recordSettings;
			_camNames = camNames;
			_playbackTracker = playbackTracker;
		}
		
		/**
		 * Tries the newest motion event marker. It succeeds only if the marker's frame file
		 * exists, the marker parses and its date directory is found, and only then overwrites all
		 * six search fields; otherwise every field is left as it was and false is returned.
		 */
		public boolean useMostRecentEventParams() {
			boolean bDidRecentSearch = false;
		
			// See if user has recent event.  If doesn't exist then do an automated search below
			String []events = MotionEventMarkers.getMotionEventMarkers(_recordSettings.getRecordPath());
			if(events!=null  &&  events.length > 0) {
				// Note: Event marker ordering is earliest to latest so use last index
				String strCameraName = null;
				int iDateIndex=-1;
				int iHour=-1;
				int iMinute=-1;
				String strImageName = null;
				String strEvent = events[events.length - 1];  // Most recent
				String strEventPath = MotionEventMarkers.getFramePathFromMotionEventMarker(_recordSettings.getRecordPath(), strEvent);
				File fEvent = new File(strEventPath);
				boolean bOk = fEvent.exists();
				if(bOk) {
					Ptr<String> pDatePart = new Ptr<String>();
					Ptr<String> pCameraName = new Ptr<String>();
					Ptr<Integer> pHour = new Ptr<Integer>();
					Ptr<Integer> pMinute = new Ptr<Integer>();
					Ptr<String> pImageName = new Ptr<String>();
					bOk = MotionEventMarkers.getMotionEventMarkerInfo(strEvent, pDatePart, pCameraName, pHour, pMinute, pImageName);
					if(bOk) {
						String strDatePart = pDatePart.get();
						strCameraName = pCameraName.get();
						iHour = pHour.get();
						iMinute = pMinute.get();
						strImageName = pImageName.get();
						List<File> filesDate = _playbackTracker.getFilesDate();
						for(int i=0; i<filesDate.size(); i++) {
							File fDir = filesDate.get(i);
							if(strDatePart.equals(fDir.getName())) {
								iDateIndex = i;
								break;
							}
						}
						if(iDateIndex < 0)
							bOk = false;
					}
				}
				if(bOk) {
					_strCameraDirName = strCameraName;
					_iDateIndex = iDateIndex;
					_iHourIndex = iHour;
					// Minute 37 is stored as bucket 3 with offset 7, matching the minute spinner
					// layout.
					_iMinuteIndex = iMinute / 10;
					_iMinuteOffset = iMinute % 10;
					_strImageName = strImageName;
					bDidRecentSearch = true;
				}
			}
			return bDidRecentSearch;
		}
		
		/**
		 * With _bFindDefaultSettings it first tries the newest motion event, then scans date
		 * directories from the last one backward and takes the first hour-minute directory whose
		 * first camera subdirectory is a known camera. The fields are overwritten for every
		 * candidate examined, so if nothing matches, the last one examined stays set and the
		 * camera keeps its incoming value.
		 */
		public void doSearch() {
			// Default settings
			if(_bFindDefaultSettings) {
				boolean bMostRecentFound = useMostRecentEventParams();				
				if(!bMostRecentFound) {
					// Find latest date, hour/minute (by decreasing most recent directory) and first camera dir match
					List<File> filesDate = _playbackTracker.getFilesDate();
							// The label lets a match break out of all three loops at once.
							l1:
							for(int iDate=filesDate.size()-1; iDate>=0; iDate--) {
								_iDateIndex = iDate;
								
								ArrayList<File> filesHourMinute = PlaybackTracker.getRecordDirFiles(filesDate.get(iDate), true);
								for(File fHourMinute : filesHourMinute) {
									String strHourMinute = fHourMinute.getName();
									// The name is read by position: characters 0–1 are the hour
									// and characters 3–4 the minute. Example: characters "14" and
									// "37" give hour 14, bucket 3, offset 7.
									int iHour = StringUtils.toint(strHourMinute.substring(0,2));
									_iHourIndex = iHour;
									int iMinute = StringUtils.toint(strHourMinute.substring(3,5));
									_iMinuteIndex = iMinute / 10;
									_iMinuteOffset = iMinute % 10;
									
									// Find first camera with images (search for first directory that is not empty)
									ArrayList<File> filesCameras = PlaybackTracker.getRecordDirFiles(fHourMinute, false);
									if(filesCameras==null  ||  filesCameras.size()<=0)
										continue;
									// Only the first camera subdirectory of each minute directory
									// is checked against the known camera names.
									String strCameraDirName = filesCameras.get(0).getName();									
									for(int i=0; i<_camNames.size(); i++) {
										if(strCameraDirName.equals(_camNames.get(i))) {
											_strCameraDirName = _camNames.get(i);
											break l1;
										}
									}
								}
							}					
				}
			}
			
			// Rebuilds the exact minute from the bucket and offset, e.g. bucket 3 and offset 7
			// give minute 37.
			int iMinute = _iMinuteIndex*10 + _iMinuteOffset;
			_playbackTracker.doSearch(_strCameraDirName, _iDateIndex, _iHourIndex, iMinute, _strImageName);
		}
	}
	
	/**
	 * Runs one SearchUtil search off the UI thread and always reports back to the Handler.
	 */
	class StoppableThread extends Thread {
		boolean _bStop;
		/**
		 * Built at construction time from the activity's current settings, camera list and
		 * tracker; doSearch then fills in the request fields.
		 */
		SearchUtil _searchUtil = new SearchUtil(_recordSettings, _camNames, _playbackTracker);
		
		public void setStop() {
			_bStop = true;
		}
		
		public void run() {
			String strError=null;
			try {
				_searchUtil.doSearch();
			} catch (Exception e) {
				strError = getString(R.string.playback_search_failed);
			} finally {
				// Sent from finally, so the progress dialog is dismissed whether the search
				// succeeded or threw; a thrown exception is reported only as a generic localized
				// message.
				Message msg = _mHandler.obtainMessage(HANDLER_SEARCH_DONE, strError); 
				_mHandler.sendMessage(msg);
			}
		}}
	
}
