package com.obmetra.ipcamviewerBasic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the camera list (layout camera_row2): the camera's enabled checkbox, its name and
 * its sets. Ticking the box enables or disables the camera in the database.
 */
public class CameraRowView extends LinearLayout
{
	CheckBox _checkBox;
	TextView _name;
	TextView _group;
	CamerasActivity _activity;
	int _iCameraId = -1;

	public CameraRowView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		_checkBox = (CheckBox) findViewById(R.id.cameraEnabled);
		_name = (TextView) findViewById(R.id.name);
		_group = (TextView) findViewById(R.id.cameraSets);
		_checkBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (_activity != null)
					_activity.setCameraEnabledInDb(_iCameraId, _checkBox.isChecked());
			}
		});
	}

	public void setRowInfo(CamerasActivity activity, int iCameraId)
	{
		_activity = activity;
		_iCameraId = iCameraId;
	}

	public int getCameraId()
	{
		return _iCameraId;
	}

	public CheckBox getCheckBox()
	{
		return _checkBox;
	}

	public TextView getNameTextView()
	{
		return _name;
	}

	public TextView getGroupTextView()
	{
		return _group;
	}
}
