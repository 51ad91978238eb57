package com.obmetra.ipcamviewerBasic;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.obmetra.WebCamViewerCommon.BaseListActivity;
import com.obmetra.ipcamviewerBasic.background.BackgroundService;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;

import java.util.List;

/**
 * The home-screen widget's set-up: picks the camera a new widget shows (WidgetUtils) and draws
 * the widget at once.
 */
public class SelectCameraActivity extends BaseListActivity {
	int _iWidgetId;
	List<CameraRow> _rows;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.select_camera_title);
		// leaving without a choice cancels the widget
		setResult(RESULT_CANCELED);
		_iWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (_iWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		WebCamCamerasDb db = new WebCamCamerasDb(this).open();
		_rows = db.fetchAllRows(false);
		db.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (CameraRow row : _rows) {
			adapter.add(row.name);
		}
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				WidgetUtils.addWidgetIdForCameraRowId(SelectCameraActivity.this, _iWidgetId, Long.valueOf(_rows.get(position)._id));
				BackgroundService.actionUpdateNow(SelectCameraActivity.this, _iWidgetId, false);
				setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _iWidgetId));
				finish();
			}
		});
	}
}
