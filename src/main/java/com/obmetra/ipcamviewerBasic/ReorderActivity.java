package com.obmetra.ipcamviewerBasic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obmetra.WebCamViewerCommon.BaseListActivity;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;

import java.util.Collections;
import java.util.List;

/**
 * Moves the chosen camera up or down the list; the list order (the cameras' ordinals) is the
 * order of the viewer's grid. Back returns to the camera list.
 */
public class ReorderActivity extends BaseListActivity {
	public static Intent createIntent(Context ctx) {
		return new Intent(ctx, ReorderActivity.class);
	}

	List<CameraRow> _rows;
	ArrayAdapter<String> _adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reorder);

		WebCamCamerasDb db = new WebCamCamerasDb(this).open();
		_rows = db.fetchAllRows(false);
		db.close();
		_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
		fillNames();
		setListAdapter(_adapter);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		findViewById(R.id.btnUp).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				move(-1);
			}
		});
		findViewById(R.id.btnDown).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				move(+1);
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doBack();
			}
		});
	}

	void fillNames() {
		_adapter.clear();
		for (CameraRow row : _rows) {
			_adapter.add(row.name);
		}
	}

	/** Swaps the chosen camera with its neighbour iOffset away and stores every ordinal. */
	void move(int iOffset) {
		int iPos = getListView().getCheckedItemPosition();
		int iNewPos = iPos + iOffset;
		if (iPos == ListView.INVALID_POSITION || iNewPos < 0 || iNewPos >= _rows.size()) {
			return;
		}
		Collections.swap(_rows, iPos, iNewPos);
		WebCamCamerasDb db = new WebCamCamerasDb(this).open();
		try {
			for (int i = 0; i < _rows.size(); i++) {
				CameraRow row = _rows.get(i);
				if (row.ordinal != i) {
					row.ordinal = i;
					db.updateRow(row);
				}
			}
		}
		finally {
			db.close();
		}
		fillNames();
		getListView().setItemChecked(iNewPos, true);
	}

	@Override
	protected boolean doBack() {
		CamerasActivity.restartActivity(this);
		finish();
		return true;
	}
}
