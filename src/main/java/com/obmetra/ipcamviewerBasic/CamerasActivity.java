/*
 * Lists the stored cameras in a single-choice list backed by a database cursor, and lets the user
 * add, edit, clone, delete, enable, reorder, group into named sets, import, export and email them.
 * The database helper is opened in onCreate, closed and nulled in onPause, and reopened with a
 * fresh adapter in onResume, so the handlers rely on it being open between those calls. Most
 * actions that add or remove cameras hand off to another screen, or call finish() and then
 * restartActivity so a new instance reloads the list. Changes made in place instead requery the
 * adapter's cursor. Static fields carry the scroll and checked positions from one instance to the
 * next.
 */
package com.obmetra.ipcamviewerBasic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseListActivity;
import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.androidutils.DialogUtils;
import com.obmetra.androidutils.KeyboardUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewerBasic.background.RecordService;
import com.obmetra.registration.RegistrationManager;
import com.obmetra.androidutils.CursorNoErrorOnClosed;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.DemoCams;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CamerasActivity extends BaseListActivity {
	private static final String TAG = CamerasActivity.class.getSimpleName();

	/**
	 * Menu.FIRST is 1, so this item id is 1 << 9 = 512.
	 */
	private static final int MENU_UPGRADE = Menu.FIRST << 9;
	
	/**
	 * Cap on the total camera count when UpgradeUtils reports the app as not upgraded. The add
	 * button, the clone item and import all check it.
	 */
	public static final int MAX_CAMERAS = 6;
	/**
	 * Fixed external-storage file that emailCamera overwrites with exported XML before attaching
	 * it to the send intent.
	 */
	public static final String EMAIL_FILEPATH =
			Environment.getExternalStorageDirectory() + 
			"/camerasEmail.xml";
	/**
	 * Default path offered in both the import and export dialogs; the user may type another.
	 */
	public static final String IMPORT_EXPORT_FILEPATH =
			Environment.getExternalStorageDirectory() + 
			"/cameras.xml";

	SharedPreferences _prefs;
	Settings _settings;

	/**
	 * Null after onPause; code that runs while paused must check for null, as setCameraEnabledInDb
	 * does.
	 */
	WebCamCamerasDb mDbHelper;

	ListView _listView;
	SimpleCursorAdapter _listAdapter;
	ImageButton _btnDelete;
	ImageButton _btnEdit;

	/**
	 * Intent extra holding a camera name; onResume checks that row in the list.
	 */
	public static final String EXTRA_KEY_SELECT_CAM_NAME = "selectCamName";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature is requested before setContentView, because the window rejects
		// feature requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.cameras);

		_prefs = this.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		_settings = Settings.createFromSharedPreferences(_prefs);

		_listView = getListView();
		
		// Rows are not focusable, so key events reach the list itself; the Space handler below
		// relies on this.
		_listView.setItemsCanFocus(false);
		_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row click only changes the checked position, so the Delete and Edit buttons
				// are re-evaluated here.
				updateButtons();
			}
		});
		_listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				getMenuInflater().inflate(R.menu.camera_item_option, menu);
								
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			    int position = info.position;

				// Checks the long-pressed row so the single-choice highlight follows the row the
				// context menu acts on.
				_listView.setItemChecked(position, true);
			}
		});
		// Space toggles the enabled checkbox of the selected row
		_listView.setOnKeyListener(new View.OnKeyListener() {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half is handled, so one press toggles once. When no row is
				// selected, false is returned and the list handles Space normally.
				if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_SPACE) {
					View rv = _listView.getSelectedView();
					if (rv!=null)
					{
						CameraRowView crv= (CameraRowView)rv;
						boolean bNewChecked = (crv.getCheckBox().isChecked()) ? false : true;

						// The database is written before the checkbox. setCameraEnabledInDb
						// requeries the cursor, and the binder then redraws the box from the
						// stored value.
						setCameraEnabledInDb(crv.getCameraId(), bNewChecked);
						
						crv.getCheckBox().setChecked(bNewChecked);
						
						return true;
					}
				}

				return false;
			}
		});
		
		mDbHelper = new WebCamCamerasDb(this);
		mDbHelper.open();
		// Builds _listAdapter; the reorder button and the add dialog below read its count, so this
		// must run before them.
		fillData();
		
		_btnDelete = (ImageButton)findViewById(R.id.btnDelete);
		_btnDelete.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Both buttons use the checked position; updateButtons disables them when it is
				// INVALID_POSITION.
				int iPos = getListView().getCheckedItemPosition();
				deleteCamera(iPos);
			}
		});
		_btnEdit = (ImageButton)findViewById(R.id.btnEdit);
		_btnEdit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int iPos = getListView().getCheckedItemPosition();
				editCamera(iPos);
			}
		});		
		ImageButton btnAdd = (ImageButton)findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Upgraded installs skip the count query entirely. Otherwise, with 6 cameras
				// already stored, the toast shows and no dialog opens.
				if (!UpgradeUtils.isUpgraded(CamerasActivity.this) 
						&& WebCamCamerasDbUtils.getTotalCameraCount(mDbHelper)>=MAX_CAMERAS) {
					String strMsg = getResources().getString(R.string.max_cameras_reached, MAX_CAMERAS);
					Toast t = Toast.makeText(CamerasActivity.this, strMsg, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
				else {
					List<String> setTypes = new ArrayList<String>();
					
					String strAddIp = getResources().getString(R.string.manage_cameras_option_add_ip);
					setTypes.add(strAddIp);

					final String strAddGeneric = getResources().getString(R.string.manage_cameras_option_add_generic);
					setTypes.add(strAddGeneric);

					final String strAddWeb = getResources().getString(R.string.manage_cameras_option_add_web);
					setTypes.add(strAddWeb);

					final String strAddDemoCams = getResources().getString(R.string.manage_cameras_option_add_democams);
					// The demo option appears only while the list is empty and the
					// "demoCamsCreated" preference has never been set.
					if (_listAdapter.getCount()==0) {
						boolean bDemoPodcastsCreated = _prefs.getBoolean("demoCamsCreated", false);
						if (!bDemoPodcastsCreated) {
							setTypes.add(strAddDemoCams);
						}
					}
					final String strScanCamera = getResources().getString(R.string.determine_type_action);
					setTypes.add(strScanCamera);

					DialogUtils.askSimpleQuestionDialog(
							CamerasActivity.this,
							R.string.manage_cameras_option_add_type,
							R.string.manage_cameras_option_add_question,
							setTypes,
							new DialogUtils.Stub() {
								@Override
								public void notifyOk(String strAnswer) {
									// Answers are matched by their display strings. The IP option
									// and the generic option both fall through to the final else,
									// where the generic one only swaps the type.
									if (strScanCamera.equals(strAnswer)) {
										Intent i = DetermineTypeActivity.createIntent(CamerasActivity.this);
										CamerasActivity.this.startActivity(i);
										finish();
									} else if (strAddWeb.equals(strAnswer)) {
										CameraRow row = new CameraRow();
										// Name is one past the current total, e.g. with 3 cameras
										// stored the draft is "Camera 4".
										row.name = "Camera " + (1 + WebCamCamerasDbUtils.getTotalCameraCount(mDbHelper));
										CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(_settings.getTypeWebCam());
										// If no provider is registered for the saved web-cam type,
										// a fixed type string is used and the URL is left unset.
										if (provider!=null) {
											row.type = _settings.getTypeWebCam();
											row.url = _settings.getUrlWebCam();
										} else {
											row.type = "Traffic Cams US,VA";
										}
										row.username = null;
										row.password = null;
										
										EditCameraActivity.startActivity(CamerasActivity.this, row);

										finish();
									} else if (strAddDemoCams.equals(strAnswer)) {
										// The flag is committed before the demo rows are added, so
										// the option is not offered again even if the list is
										// later emptied.
										SharedPreferences.Editor editor = _prefs.edit();
										editor.putBoolean("demoCamsCreated", true);
										editor.commit();

										DemoCams.addDemoCams(CamerasActivity.this, mDbHelper);

										finish();
										// A null name puts a null extra, which getStringExtra
										// returns as null, so onResume falls back to its usual row
										// choice.
										restartActivity(CamerasActivity.this, null);
									} else {
										String strMakeModel = _settings.getType();
										if (strAddGeneric.equals(strAnswer)) {
											strMakeModel = " Generic RTSP over TCP";
										}

										CameraRow row = new CameraRow();
										row.name = "Camera " + (1 + WebCamCamerasDbUtils.getTotalCameraCount(mDbHelper));
										row.type = strMakeModel;
										row.url = _settings.getUrl();
										row.username = _settings.getUsername();
										row.password = _settings.getPassword();
										
										EditCameraActivity.startActivity(CamerasActivity.this, row);
										
										finish();
									}
								}
							});
				}
			}
		});
		ImageButton btnReorder = (ImageButton)findViewById(R.id.btnOrder);	
		// Evaluated once at creation; the list is rebuilt only when the activity restarts.
		btnReorder.setEnabled(_listAdapter.getCount()>0);
		btnReorder.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = ReorderActivity.createIntent(CamerasActivity.this);
				startActivity(i);
				finish();
			}
		});

		ImageView btnBack = (ImageView)findViewById(R.id.back);
		btnBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				doBack(true);
			}
		});

		ImageView btnMenu = (ImageView)findViewById(R.id.menu);
		btnMenu.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				KeyboardUtils.toggleMenu(CamerasActivity.this);
			}
		});
	}	
	public static Intent getActivityIntent(Context context) {
		return new Intent(context, CamerasActivity.class);
	}
	/**
	 * Callers call finish() before or after this, so the new instance replaces the current one and
	 * reloads from the database.
	 */
	public static void restartActivity(Context context) {
		Intent i = new Intent(context, CamerasActivity.class);
		context.startActivity(i);
	}
	public static void restartActivity(Context context, String strSelectCamName) {
		Intent i = new Intent(context, CamerasActivity.class);
		i.putExtra(EXTRA_KEY_SELECT_CAM_NAME, strSelectCamName);
		context.startActivity(i);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// While the marker SELECT_LAST_ROW is pending, the saved positions are left alone so
		// onResume can turn the marker into the last row.
		if (_lastPosition!=SELECT_LAST_ROW)
		{
			_lastPosition = _listView.getFirstVisiblePosition();

			_lastPositionSelected = _listView.getCheckedItemPosition();
		}
		
		// Cached bitmaps are dropped while this screen is paused.
		LastBitmapCache.clearCache();

		// Closing errors are swallowed. Nulling the helper is what tells onResume to reopen it and
		// rebuild the adapter.
		if (mDbHelper!=null)
		{
			try
			{
				mDbHelper.close();
			}
			catch(Exception e) {
				
			}
			mDbHelper = null;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();

		// First resume after onCreate finds the helper open and skips this. Later resumes rebuild
		// the adapter on a fresh cursor.
		if (mDbHelper==null) {
			mDbHelper = new WebCamCamerasDb(this);
			mDbHelper.open();

			fillData();
		}
		
		if (_lastPosition==SELECT_LAST_ROW) {
			// With 5 rows this checks index 4. With an empty list it becomes -1, and the range
			// check below skips selection.
			_lastPosition = _listView.getCount()-1; // select last row
			_lastPositionSelected = _lastPosition;
		} else {
			int iFindCameraId = -1;

			// If given a new camera name, then move cursor to that row
			String strSelectCamName = getIntent().getStringExtra(EXTRA_KEY_SELECT_CAM_NAME);
			if (strSelectCamName!=null) {
				CameraRow row = mDbHelper.fetchRowByCameraName(strSelectCamName);
				if (row!=null) {
					iFindCameraId = row._id;
				}
			} else if (_lastPosition<0) {
				List<CameraRow> enabledRows = mDbHelper.fetchAllRows(true);
				if (enabledRows != null && enabledRows.size()>0) {
					iFindCameraId = enabledRows.get(0)._id;
				}
			}
			
			if (iFindCameraId>=0) {
				for(int i=0; i<_listView.getCount(); i++)
				{
					// List item ids are the cursor's row ids, so a camera's _id is matched
					// directly against them.
					if (iFindCameraId == _listView.getItemIdAtPosition(i))
					{
						_lastPosition = i;
						_lastPositionSelected = i;
						break;
					}
				}
			}
		}
		
		if (_lastPosition>=0 && _lastPosition<_listView.getCount())
		{
			_listView.setItemChecked(_lastPositionSelected, true);
			
			// Scrolls only when the saved row lies outside the visible range, so a list already
			// showing it keeps its scroll offset.
			if (_lastPosition<_listView.getFirstVisiblePosition() || _lastPosition>_listView.getLastVisiblePosition()) {
				_listView.setSelection(_lastPosition);
			}
		}
		
		updateButtons();
	}
	/**
	 * Static, so positions survive the finish-and-restart cycle used after most edits. -2 is a
	 * marker distinct from the -1 "none yet" state.
	 */
	static final int SELECT_LAST_ROW = -2; 
	static int _lastPosition = -1;
	static int _lastPositionSelected = -1;

	private void fillData()
	{
		Cursor allCursor = mDbHelper.fetchAllCursor();
		// The activity manages the cursor's deactivation and requery across its lifecycle.
		startManagingCursor(allCursor);

		Cursor noErrorCursor = new CursorNoErrorOnClosed(allCursor);

		// Create an array to specify the fields we want to display in the list
		String[] from = new String[]{"name"};

		// and an array of the fields we want to bind those fields to 
		int[] to = new int[]{R.id.name};

		// Now create a simple cursor adapter and set it to display
		_listAdapter = 
		    new SimpleCursorAdapter(this, R.layout.camera_row2, noErrorCursor, from, to);
		// Called for the one mapped column, the name TextView. Its parent is cast to
		// CameraRowView, so camera_row2 must nest that view directly inside one.
		_listAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				
				CameraRowView camView = (CameraRowView)view.getParent();
				// Column 0 is read as the camera id and column 1 as the name.
				camView.setRowInfo(CamerasActivity.this, cursor.getInt(0));
				
				String strIsEnabled = cursor.getString(cursor.getColumnIndex("extra2"));
				// A null extra2 value counts as enabled; otherwise the text is parsed, so anything
				// but "true" (any case) unchecks the box.
				camView.getCheckBox().setChecked((strIsEnabled!=null) ? Boolean.parseBoolean(strIsEnabled) : true);
				
				String strName = cursor.getString(1);
				camView.getNameTextView().setText(strName);

				// Column 8 is parsed into set names, which are sorted and bracketed, e.g. names
				// Yard and Front show as "[Front, Yard]". An empty or null value hides the label.
				String strSetNames = cursor.getString(8);
				TextView groupName = camView.getGroupTextView();				
				if (strSetNames!=null && strSetNames.length()>0) {
					ArrayList<String> setNames = new ArrayList<String>();
					CameraRow.getSetNames(strSetNames, setNames);
					Collections.sort(setNames);
					String strGroups = StringUtils.merge(setNames, ", ");
					strGroups = "[" + strGroups + "]";
					groupName.setText(strGroups);
					groupName.setVisibility(View.VISIBLE);
				}
				else {
					groupName.setVisibility(View.GONE);
				}
				
				// Returning false lets the adapter also do its default text binding for the name
				// column.
				return false;
			}
		});
		setListAdapter(_listAdapter);
	}

	protected void updateButtons() {
		boolean bEnabled = (getListView().getCheckedItemPosition()!=ListView.INVALID_POSITION);
		_btnDelete.setEnabled(bEnabled);
		_btnEdit.setEnabled(bEnabled);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The upgrade item is added ahead of the inflated items, and only while not upgraded.
		if (!UpgradeUtils.isUpgraded(this)) {
			menu.add(0, MENU_UPGRADE, 0, R.string.menu_upgrade)
				.setIcon(R.drawable.upgrade_now);
		}
		
		getMenuInflater().inflate(R.menu.cameras_options, menu);

		return true;
	}
	
	public static String getDefaultSetName(Context context)
	{
		String output = context.getString(R.string.default_set_name);

		return output;
	}
	/**
	 * specificId selects one camera. Null or negative values skip the open-camera link and pass
	 * specificId unchanged to the XML export, e.g. -1 from the email-all menu item. Any failure is
	 * only logged, with no message to the user.
	 */
	public static void emailCamera(Context context, WebCamCamerasDb dbHelper, Integer specificId, String strTitle, String strText) {
		try
		{
			if (specificId!=null && specificId>=0) {
				CameraRow row = dbHelper.fetchRow(specificId.intValue());
				String strUrl = row.getIpcamSchemeUrl();
				// Link to open camera
				String strLink = context.getResources().getString(R.string.email_camera_ipcam_link, strUrl);

				strText += "\n" + strLink;
			}
			String strXml = WebCamCamerasDbUtils.exportCamerasToXml(dbHelper, specificId);

			String strPath = EMAIL_FILEPATH;
			SdCardUtils.writeToFile(strPath, strXml);
						
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, strTitle);
			sendIntent.putExtra(Intent.EXTRA_TEXT, strText);	
			
        	// The attachment is shared through a content URI from a file provider, not a raw file
        	// path.
        	Uri uri = SdCardUtils.getFileUriViaFileProvider(context, strPath);
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			
		    context.startActivity(sendIntent);
		}
		catch(Exception e)
		{
			Log.e(TAG, "failed to email camera(s) " + specificId, e);
		}
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
		// The viewer's upgrade URL and the registration listener are passed along, and this screen
		// closes.
		case MENU_UPGRADE:
			{
				RegistrationManager regMgr = RegistrationManager.getSingleton(CamerasActivity.this);
				Intent i = new Intent(CamerasActivity.this, WebCamViewerActivity.class);
				UpgradeUtils.startUpgradeActivity(CamerasActivity.this, i, null, WebCamViewerActivity.UPGRADE_URL, regMgr.getRegistrationListener());
				finish();
			}
			break;
		case R.id.load_set: {
			List<String> setNames = WebCamCamerasDbUtils.getSelectionNames(mDbHelper);
			Collections.sort(setNames);

			// Added after sorting, so "All" and "None" always end the list.
			setNames.add("All");
			setNames.add("None");
			
			DialogUtils.askSimpleQuestionDialog(
					this,
					R.string.load_set_action, 
					R.string.last_set_names,
					setNames,
					new DialogUtils.Stub() {
						@Override
						public void notifyOk(String strAnswer) {
							try
							{
								String s = WebCamCamerasDbUtils.filterSetName(strAnswer);
								// An empty name after filtering is ignored silently.
								if (s==null || s.length()==0)
								{
									return;
								}
								
								WebCamCamerasDbUtils.loadSelectionName(mDbHelper, s);
								// The chosen name becomes the last set and is persisted at once.
								_settings.setLastSetName(s);
								SharedPreferences prefs = CamerasActivity.this.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
								_settings.saveToSharedPreferences(prefs);
								
								// Requery refreshes the enabled checkboxes from the rows the set
								// load just changed.
								_listAdapter.getCursor().requery();
								_listAdapter.notifyDataSetChanged();
							}
							catch (Exception e)
							{
								Log.e(TAG, "failed to load set name", e);
								
								new AlertDialog.Builder(CamerasActivity.this)
									.setMessage(R.string.alert_load_set_failed)
									.setPositiveButton(android.R.string.ok, null)
									.create()
									.show();								
							}
						}
					}
				);
			}
			break;
		case R.id.save_set: {
			List<String> setNames = WebCamCamerasDbUtils.getSelectionNames(mDbHelper);
			
			DialogUtils.askSimpleQuestionDialog(
					this,
					R.string.save_set_title, 
					R.string.save_set_question, false, getDefaultSetName(this),
					R.string.last_set_names,
					setNames,
					new DialogUtils.Stub() {
						@Override
						public void notifyOk(String strAnswer) {
							try
							{
								String s = WebCamCamerasDbUtils.filterSetName(strAnswer);
								// "None" and "All" are rejected because the load dialog offers
								// them as its own entries.
								if (s==null || s.length()==0 || "None".equals(s) || "All".equals(s))
								{
									return;
								}

								WebCamCamerasDbUtils.saveSelectionAsName(mDbHelper, s);
								_settings.setLastSetName(s);
								SharedPreferences prefs = CamerasActivity.this.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
								_settings.saveToSharedPreferences(prefs);

								_listAdapter.getCursor().requery();
								_listAdapter.notifyDataSetChanged();
							}
							catch (Exception e)
							{
								Log.e(TAG, "failed to save set name", e);
								
								new AlertDialog.Builder(CamerasActivity.this)
									.setMessage(R.string.alert_save_set_failed)
									.setPositiveButton(android.R.string.ok, null)
									.create()
									.show();								
							}
						}
					}
				);
			}
			break;
		case R.id.determine_type:
			// The Intent variable declared here is in scope for the whole switch, so the reorder
			// and help cases assign it without declaring it again.
			Intent i = DetermineTypeActivity.createIntent(this);
			startActivity(i);
			finish();
			break;
			
		case R.id.import_cameras: {
			final List<String> exportPaths = _settings.getExportPaths();

			DialogUtils.askSimpleQuestionDialog(
					this,
					R.string.import_cameras_title, 
					R.string.export_cameras_question, 
					false, IMPORT_EXPORT_FILEPATH, 
					R.string.last_exports,
					exportPaths,
                    new DialogUtils.Stub() {
						@Override
						public void notifyOk(String strAnswer) {
							InputStream is = null;
							
							try
							{
								int iMaxCameras;
								// An upgraded install imports with no practical cap.
								if (UpgradeUtils.isUpgraded(CamerasActivity.this)) {
									iMaxCameras = Integer.MAX_VALUE;
								} else {
									iMaxCameras = CamerasActivity.MAX_CAMERAS;
								}
								
								is = new FileInputStream(strAnswer);
								final StringBuilder firstName = new StringBuilder();
								Ptr<Integer> importedId = new Ptr<Integer>();
								// Only a return value of 2 counts as failure. importedId is filled
								// with an id the name lookup below uses to reselect a camera after
								// restart.
								boolean bOk = WebCamCamerasDbUtils.importXml(mDbHelper, iMaxCameras, new Ptr<Boolean>(false), is, importedId) != 2;
								if (importedId.get() != null) firstName.append(mDbHelper.fetchRow(importedId.get()).name);
								
								// Runs whether or not the import succeeded.
								DemoCams.deleteInvalidCameras(CamerasActivity.this, mDbHelper);
								
								// A path is remembered only after a successful import, and at most
								// once.
								if (bOk && !exportPaths.contains(strAnswer))
								{
									exportPaths.add(strAnswer);
									_settings.setExportPaths(exportPaths);
									SharedPreferences prefs = CamerasActivity.this.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
									_settings.saveToSharedPreferences(prefs);
								}
								
								String strMsg;
								if (bOk)
								{
									strMsg = getResources().getString(R.string.alert_import_succeeded);
								}
								else
								{
									// The failure message is the camera cap message, formatted
									// with 6.
									strMsg = getResources().getString(R.string.max_cameras_reached, MAX_CAMERAS);
								}
								AlertDialog dlg = new AlertDialog.Builder(CamerasActivity.this)
									.setMessage(strMsg)
									.setPositiveButton(android.R.string.ok, null)
									.create();
								// The restart waits for the dialog's dismissal so the user sees
								// the result first. If no id came back, an empty name is passed.
								dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {							
									@Override
									public void onDismiss(DialogInterface dialog) {
										finish();
										CamerasActivity.restartActivity(CamerasActivity.this, firstName.toString());
									}
								});
								dlg.show();
							}
							catch (Exception e)
							{
								Log.e(TAG, "failed to import cameras", e);
								
								new AlertDialog.Builder(CamerasActivity.this)
									.setMessage(R.string.alert_import_failed)
									.setPositiveButton(android.R.string.ok, null)
									.create()
									.show();								
							}
							// Reached on success and on failure alike, since both paths fall out
							// of the try/catch.
							CloseUtils.close(is);
						}
                    }
                );
			}
			break;
		case R.id.export_cameras: {
			final List<String> exportPaths = _settings.getExportPaths();

			DialogUtils.askSimpleQuestionDialog(
					this,
					R.string.export_cameras_title, 
					R.string.export_cameras_question, 
					false, IMPORT_EXPORT_FILEPATH, 
					R.string.last_exports,
					exportPaths,
                    new DialogUtils.Stub() {
						@Override
						public void notifyOk(String strAnswer) {
							try
							{
								// A null id exports every camera.
								String strXml = WebCamCamerasDbUtils.exportCamerasToXml(mDbHelper, null);
								SdCardUtils.writeToFile(strAnswer, strXml);

								if (!exportPaths.contains(strAnswer))
								{
									exportPaths.add(strAnswer);
									_settings.setExportPaths(exportPaths);
									SharedPreferences prefs = CamerasActivity.this.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
									_settings.saveToSharedPreferences(prefs);
								}
								
								new AlertDialog.Builder(CamerasActivity.this)
									.setMessage(R.string.alert_export_succeeded)
									.setPositiveButton(android.R.string.ok, null)
									.create()
									.show();
							}
							catch (Exception e)
							{
								Log.e(TAG, "failed to export cameras", e);
								
								new AlertDialog.Builder(CamerasActivity.this)
									.setMessage(R.string.alert_export_failed)
									.setPositiveButton(android.R.string.ok, null)
									.create()
									.show();								
							}
						}
                    }
                );

				
			}
			break;
		case R.id.reorder_cameras:
			i = ReorderActivity.createIntent(this);
			startActivity(i);
			finish();
			break;
		case R.id.email_cameras: {
			String strTitle = getString(R.string.email_cameras_title);
			String strText = getString(R.string.email_cameras_text);
			
			// -1 exports every camera and adds no link, as handled in emailCamera.
			emailCamera(this, mDbHelper, -1, strTitle, strText);
			}
			break;
			
		case R.id.clear_all: {
			String strText = getString(R.string.confirm_delete_camera_question, "selected cameras");

			new AlertDialog.Builder(this)
				.setTitle(R.string.clear_all_action)
				.setMessage(strText)
				
				.setPositiveButton(
						android.R.string.yes,
						new DialogInterface.OnClickListener()
						{
					        public void onClick(DialogInterface dialog, int whichButton)
					        {
					        	// Deletes each row fetchAllRows(true) returns, then restarts so
					        	// the list reloads.
					        	List<CameraRow> cams = mDbHelper.fetchAllRows(true);
					        	for(CameraRow row : cams)
					        	{
					        		mDbHelper.deleteRow(row._id);
					        	}
					        	
								finish();
								CamerasActivity.restartActivity(CamerasActivity.this);
					        }
						}
				)
				.setNegativeButton(android.R.string.no, null) 
				.create()
				.show();
			}
			break;

		case R.id.delete_set: {
			List<String> setNames = WebCamCamerasDbUtils.getSelectionNames(mDbHelper);
			Collections.sort(setNames);
			
			DialogUtils.askSimpleQuestionDialog(
					this,
					R.string.delete_set_action, 
					R.string.last_set_names,
					setNames,
					new DialogUtils.Stub() {
						@Override
						public void notifyOk(String strAnswer) {
							try
							{
								String s = WebCamCamerasDbUtils.filterSetName(strAnswer);
								if (s==null || s.length()==0)
								{
									return;
								}

								// No reserved-name check here; whatever name survives filtering is
								// passed on.
								WebCamCamerasDbUtils.deleteSelectionName(mDbHelper, s);
								
								_listAdapter.getCursor().requery();
								_listAdapter.notifyDataSetChanged();
							}
							catch (Exception e)
							{
								Log.e(TAG, "failed to delete set name", e);
								
								new AlertDialog.Builder(CamerasActivity.this)
									.setMessage(R.string.alert_delete_set_failed)
									.setPositiveButton(android.R.string.ok, null)
									.create()
									.show();								
							}
						}
					}
				);
			}
			break;
	     case R.id.app_settings:
	    	 // Set before starting settings, which uses it to decide where to return.
	    	 SettingsActivity.setReturnToManageCameras();
	    	 startActivity(new Intent(this, SettingsActivity.class));
	    	 finish();
	         break;
	     case R.id.help:
	    	 i = new Intent(this, CamerasActivity.class);
	    	 WebCamHelpActivity.showHelpContent(this, i);
	         break;
		}

		// Always reports the item as handled, including ids that match no case.
		return true;
	}

	/**
	 * Leaves only when at least one camera is enabled. The back image passes true and stays put
	 * with a toast otherwise. The Back key passes false and finishes regardless.
	 */
	void doBack(boolean bWarnAndAbort) {
		boolean bOK = false;

		if (WebCamCamerasDbUtils.hasOneOrMoreEnabledCameras(mDbHelper))
		{
			bOK = true;
			
			if (_settings.getRecordMode())
			{
				// The record service is restarted only when record mode is on, so it picks up the
				// edited camera list.
				RecordService.actionRestartService(this);
			}

			// -1L is passed to startNextActivity as its third argument.
			WebCamViewerActivity.startNextActivity(this, _settings, -1L);
		}
		
		if (!bOK && bWarnAndAbort) {
			Toast t = Toast.makeText(this, R.string.manage_cameras_back_need_enabled_cameras, Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{
			// The event still goes on to the base class afterwards.
			doBack(false);
		}
		return super.onKeyDown(keyCode, event);
	}
	public void setCameraEnabledInDb(int idCamera, boolean value)
	{
		// Skipped while paused, when the helper has been closed and nulled.
		if (mDbHelper!=null)
		{
			CameraRow row = mDbHelper.fetchRow(idCamera);
			// Stored as the text "true" or "false"; the row binder parses it back.
			row.enabled = Boolean.toString(value);
			mDbHelper.updateRow(row);

			for(int i=0; i<_listView.getCount(); i++)
			{
				// Re-checks the toggled camera's row, as the requery can disturb the single-choice
				// state.
				if (_listView.getItemIdAtPosition(i)==idCamera)
				{
					_listView.setItemChecked(i, true);
					break;
				}
			}

			_listAdapter.getCursor().requery();
			_listAdapter.notifyDataSetChanged();
		}
	}
	void editCamera(int iPos)
	{
		// iPos comes from the checked position or the context-menu position. The Delete and Edit
		// buttons are disabled when nothing is checked.
		final long id = getListView().getItemIdAtPosition(iPos);
		CameraRow row = mDbHelper.fetchRow(id);
    	EditCameraActivity.startActivity(this, row);
		finish();
	}
	void deleteCamera(int iPos)
	{
		final long id = getListView().getItemIdAtPosition(iPos);
		CameraRow row = mDbHelper.fetchRow(id);
		String strText = getString(R.string.confirm_delete_camera_question, row.name);
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.confirm_delete_camera_title)
			.setMessage(strText)
			
			.setPositiveButton(
					android.R.string.yes,
					new DialogInterface.OnClickListener()
					{
				        public void onClick(DialogInterface dialog, int whichButton)
				        {
				        	// The captured id is deleted only when the dialog is confirmed;
				        	// cancelling leaves everything unchanged.
				        	mDbHelper.deleteRow(id);
							finish();
							CamerasActivity.restartActivity(CamerasActivity.this);
				        }
					}
			)
			.setNegativeButton(android.R.string.no, null) 
			.create();
		dlg.show();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean bHandled;
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)item.getMenuInfo();

		switch(item.getItemId()) {
	     case R.id.enable_only_this_camera:
	    	 {
	    		 int iPos = menuInfo.position;
	    		 // List item ids are camera row ids, narrowed to int for fetchRow.
	    		 int idCamera = (int)_listView.getItemIdAtPosition(iPos);

					// Disable all cameras, then enable only this one
					WebCamCamerasDbUtils.loadSelectionName(mDbHelper, "None");
					// A null last-set name records that no named set is active once only this
					// camera is enabled.
					_settings.setLastSetName(null);
					SharedPreferences prefs = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
					_settings.saveToSharedPreferences(prefs);
	    		 
	    		 // Enabled after the "None" load so this camera is the only one left on.
	    		 CameraRow row = mDbHelper.fetchRow(idCamera);
	    		 row.enabled = Boolean.toString(true);
	    		 mDbHelper.updateRow(row);

		    	_listAdapter.getCursor().requery();
	    		_listAdapter.notifyDataSetChanged();
	    		
	    		bHandled = true;
	    	 }
	        break;
		case R.id.edit_camera:
			{
				int iPos = menuInfo.position;
				editCamera(iPos);
			}
			bHandled = true;
			break;

		case R.id.email_camera:
			{
				int iPos = menuInfo.position;
				Integer id = (int)getListView().getItemIdAtPosition(iPos);
				CameraRow row = mDbHelper.fetchRow(id.intValue());
				String strTitle = getString(R.string.email_camera_title) + row.name;
				String strText = getString(R.string.email_camera_text);
				
				emailCamera(this, mDbHelper, id, strTitle, strText);
			}
			bHandled = true;
			break;

		case R.id.clone_camera: {
			// Same cap as adding: a non-upgraded install holding 6 cameras cannot clone.
			if (!UpgradeUtils.isUpgraded(this) && WebCamCamerasDbUtils.getTotalCameraCount(mDbHelper)>=MAX_CAMERAS) {
				String strMsg = getResources().getString(R.string.max_cameras_reached, MAX_CAMERAS);
				Toast t = Toast.makeText(this, strMsg, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				bHandled = true;
			}
			
			else {
				int iPos = menuInfo.position;
				Integer id = (int)getListView().getItemIdAtPosition(iPos);
				CameraRow rowOld = mDbHelper.fetchRow(id.intValue());
				
				CameraRow rowNew = new CameraRow();
				// Default clone name appends " 2", e.g. "Porch" becomes "Porch 2".
				rowNew.name = rowOld.name + " 2";
				rowNew.type = rowOld.type;
				rowNew.url = rowOld.url;
				rowNew.username = rowOld.username;
				rowNew.password = rowOld.password;
			
				// Instance and bit options are copied only for URLs containing "://". Other URLs
				// carry over name, type, URL and credentials alone.
				if (rowOld.url!=null && rowOld.url.contains("://")) {
					CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(rowOld.type);
					if (provider!=null && provider.isDvr())
					{
						// Unparseable or missing instances count as 1, and the clone takes the
						// next one, capped at 32. E.g. instance "3" gives "4", while 32 stays 32.
						int iCamInstance = StringUtils.toint(rowOld.camInstance, 1);
						// Rewrites the old instance in canonical form so the suffix test below
						// compares against the parsed number; rowOld itself is never saved.
						rowOld.camInstance = "" + iCamInstance;
						rowNew.camInstance = Integer.toString(Math.min(32, iCamInstance+1));					

						// A trailing instance number in the name is replaced, e.g. "Porch 3" with
						// instance "3" clones as "Porch 4" instead of "Porch 3 2".
						if (rowOld.name!=null && rowOld.name.endsWith(rowOld.camInstance))
						{
							int iEnd = rowOld.name.length() - rowOld.camInstance.length();
							rowNew.name = rowOld.name.substring(0, iEnd) + rowNew.camInstance;					
						}
					} else {
						// Non-DVR providers get the old row's bit options copied; DVR clones leave
						// them at the new row's default.
						rowNew.bitOptions = rowOld.bitOptions;						
					}
				}
				
				// The clone is not stored here; it is handed to the edit screen as a new row.
				EditCameraActivity.startActivity(this, rowNew);
				finish();

				bHandled = true;
			}
			}
			break;
		case R.id.delete_camera: {
			int iPos = menuInfo.position;
			deleteCamera(iPos);
			bHandled = true;
			}
		break;
		default:
			// Items not handled here go to the base class, and its result is returned.
			bHandled = super.onContextItemSelected(item);
			break;
		}
		return bHandled;
	}
}
