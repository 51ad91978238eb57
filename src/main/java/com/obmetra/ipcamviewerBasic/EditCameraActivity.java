/*
 * Fills the form from a CameraRow passed in the intent, or from a fresh one, and on save writes it
 * to the cameras database. The make and model spinner is built from CameraFactory's sorted list,
 * with _types kept parallel to its labels so that a position maps back to a type. save also stores
 * the type and address in the shared Settings. leave then either restarts the camera list or just
 * finishes.
 */
package com.obmetra.ipcamviewerBasic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds or edits one camera: name, make and model (the types of CameraFactory), address, user,
 * password, channel and motion detection. Save stores it and returns to the camera list, or to
 * the screen that opened this one when the intent asks for it (returnToLastActivity).
 */
public class EditCameraActivity extends BaseActivity {
	/**
	 * Holds the Serializable CameraRow to edit; when it is absent a new CameraRow is used. save
	 * inserts a row whose _id is negative and updates any other.
	 */
	public static final String EXTRA_KEY_CAMERA_ROW = "cameraRow";
	public static final String EXTRA_KEY_RETURN_TO_LAST_ACTIVITY = "returnToLastActivity";

	/** The sensitivity bits of the entries of motion_sensitivity_entries: low, medium, high. */
	static final long[] MOTION_SENSITIVITY_BITS = { PerCameraBitOptions.MOTION_SENSITIVITY_LOW, 0L, PerCameraBitOptions.MOTION_SENSITIVITY_HIGH };

	/**
	 * Passes the row to edit as a Serializable extra under EXTRA_KEY_CAMERA_ROW.
	 */
	public static void startActivity(Context ctx, CameraRow row) {
		Intent i = new Intent(ctx, EditCameraActivity.class);
		i.putExtra(EXTRA_KEY_CAMERA_ROW, row);
		ctx.startActivity(i);
	}

	CameraRow _row;
	/** The type of each entry of the make and model spinner. */
	List<String> _types = new ArrayList<String>();
	EditText _name, _url, _username, _password, _camInstance;
	Spinner _type, _sensitivity;
	CheckBox _motion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_camera);

		_row = (CameraRow) getIntent().getSerializableExtra(EXTRA_KEY_CAMERA_ROW);
		if (_row == null) {
			_row = new CameraRow();
		}
		_name = (EditText) findViewById(R.id.editName);
		_url = (EditText) findViewById(R.id.editUrl);
		_username = (EditText) findViewById(R.id.editUsername);
		_password = (EditText) findViewById(R.id.editPassword);
		_camInstance = (EditText) findViewById(R.id.editCamInstance);
		_type = (Spinner) findViewById(R.id.editType);
		_motion = (CheckBox) findViewById(R.id.motionDetection);
		_sensitivity = (Spinner) findViewById(R.id.motionSensitivity);

		_name.setText(_row.name);
		_url.setText(_row.url);
		_username.setText(_row.username);
		_password.setText(_row.password);
		_camInstance.setText(_row.camInstance);
		_motion.setChecked((_row.bitOptions & PerCameraBitOptions.MOTION_DETECTION) != 0);
		// The spinner position is the ordinal from getMotionSensitivity. That enum's order must
		// match motion_sensitivity_entries and MOTION_SENSITIVITY_BITS, or save writes the wrong
		// bits.
		_sensitivity.setSelection(PerCameraBitOptions.getMotionSensitivity(_row.bitOptions).ordinal());

		List<String> labels = new ArrayList<String>();
		int iSelected = -1;
		for (CameraProviderInterface.CompatibleMakeModel makeModel : CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles()) {
			String strModel = makeModel._strModel.trim();
			String strMake = makeModel._strMake.trim();
			// A type is preselected only when both the model name and the camera type equal the
			// row's type, and only the first match counts.
			if (iSelected < 0 && makeModel._strModel.equals(_row.type) && makeModel._strCameraType.equals(_row.type)) {
				iSelected = labels.size();
			}
			// _types and labels grow together, so in save the spinner position indexes the
			// matching type.
			_types.add(makeModel._strCameraType);
			// The make is left out when the model already contains it, ignoring case: make "Abc"
			// with model "Abc X1" shows "Abc X1", while model "X1" shows "Abc X1".
			labels.add(strModel.toLowerCase().contains(strMake.toLowerCase()) ? strModel : strMake + " " + strModel);
		}
		if (iSelected < 0) {
			// a type not offered (e.g. one no longer registered) stays the camera's
			iSelected = 0;
			// With a null type nothing is inserted, and position 0 preselects the first listed
			// type.
			if (_row.type != null) {
				_types.add(0, _row.type);
				labels.add(0, _row.type.trim());
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_type.setAdapter(adapter);
		_type.setSelection(iSelected);

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doBack();
			}
		});
	}

	void save() {
		// The filtered name is what gets stored; an empty result blocks saving and shows a
		// centered toast.
		String strName = CameraRow.filterName(_name.getText().toString());
		if (StringUtils.isEmpty(strName)) {
			Toast t = Toast.makeText(this, R.string.edit_camera_name_required, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			return;
		}
		_row.name = strName;
		// The type is read by spinner position from _types, which can include an unlisted type
		// inserted at 0.
		_row.type = _types.get(_type.getSelectedItemPosition());
		_row.url = _url.getText().toString().trim();
		_row.username = _username.getText().toString();
		_row.password = _password.getText().toString();
		_row.camInstance = _camInstance.getText().toString().trim();
		// The motion bits are cleared first, so unticking the box or changing the sensitivity
		// leaves no old bits; all other option bits are kept. Medium adds no bit (0L), so medium
		// with detection on gives MOTION_DETECTION alone.
		long lBitOptions = _row.bitOptions & ~(PerCameraBitOptions.MOTION_DETECTION | PerCameraBitOptions.MOTION_SENSITIVITY_LOW | PerCameraBitOptions.MOTION_SENSITIVITY_HIGH);
		if (_motion.isChecked()) {
			lBitOptions |= PerCameraBitOptions.MOTION_DETECTION;
		}
		_row.bitOptions = lBitOptions | MOTION_SENSITIVITY_BITS[_sensitivity.getSelectedItemPosition()];

		// The database is closed in finally, so it is released even when createRow or updateRow
		// throws.
		WebCamCamerasDb db = new WebCamCamerasDb(this).open();
		try {
			if (_row._id < 0) {
				// A new camera goes after all others, with an ordinal one past the current
				// maximum.
				_row.ordinal = db.getMaxOrdinal() + 1;
				db.createRow(_row);
			}
			else {
				db.updateRow(_row);
			}
		}
		finally {
			db.close();
		}

		// the camera list's Add starts from the last camera of its kind
		SharedPreferences prefs = getSharedPreferences(Settings.SHARED_PREFS_NAME, MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(_row.type);
		// Capability bit 2048 decides which pair of remembered settings gets the type and address;
		// user and password are stored only for the other kind.
		if (provider != null && provider.hasCapability(2048)) {
			settings.setTypeWebCam(_row.type);
			settings.setUrlWebCam(_row.url);
		}
		else {
			settings.setType(_row.type);
			settings.setUrl(_row.url);
			settings.setUsername(_row.username);
			settings.setPassword(_row.password);
		}
		settings.saveToSharedPreferences(prefs);

		// The saved name is passed on to the camera list.
		leave(strName);
	}

	void leave(String strSelectCamName) {
		// By default the camera list is started again. With returnToLastActivity set, finishing
		// alone goes back to the screen that opened this one.
		if (!getIntent().getBooleanExtra(EXTRA_KEY_RETURN_TO_LAST_ACTIVITY, false)) {
			CamerasActivity.restartActivity(this, strSelectCamName);
		}
		finish();
	}

	@Override
	protected boolean doBack() {
		// Back and Cancel save nothing, and null passes no camera name to the list.
		leave(null);
		return true;
	}
}
