/*
 * Shows one camera large above a strip that lists the cameras, then the snapshot files as
 * thumbnails. onCreate reads the camera rows once and fills the strip, and the strip's positions
 * and _iCam index into that list. onStart shows the camera at the saved position. showCamera
 * always stops the running LiveCamera before it starts one for the new row. onPause saves _iCam as
 * the last position, and onStop stops the refresh thread. Every route to another screen starts it
 * and then finishes the gallery.
 */
package com.obmetra.ipcamviewerBasic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.ForceFinishActivity;
import com.obmetra.androidutils.KeyboardUtils;
import com.obmetra.ipcamviewerBasic.background.BackgroundService;
import com.obmetra.ipcamviewerBasic.background.BackgroundService.ACTIVE_MODE;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The gallery, the default start screen: one enabled camera large, refreshed by its driver, over
 * a strip of the enabled cameras and of the snapshots, newest first. A camera of the strip becomes
 * the large one; the large one opens full size (ImageViewActivity), and so does a snapshot.
 */
public class GalleryViewActivity extends ForceFinishActivity
{
	/**
	 * Used as BitmapFactory inSampleSize: 4 keeps one pixel in four each way, so a 1280x720
	 * snapshot decodes to a 320x180 thumbnail with 1/16 of the memory.
	 */
	static final int THUMBNAIL_SAMPLE_SIZE = 4;

	SharedPreferences _prefs;
	Settings _settings;
	List<CameraRow> _rows;
	/**
	 * Index into _rows of the large camera; it keeps its old value when _rows is empty.
	 */
	int _iCam;
	ImageView _image;
	TextView _name;
	/**
	 * The refresh thread of the large camera, or null; showCamera and onStop stop it before it is
	 * replaced or left.
	 */
	ImageViewActivity.LiveCamera _live;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The platform requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setEnableDoubleBackExit(true);
		_prefs = getSharedPreferences(Settings.SHARED_PREFS_NAME, MODE_PRIVATE);
		_settings = Settings.createFromSharedPreferences(_prefs);
		if (!_settings.getShowStatusBarGallery())
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.gallery_view);
		_image = (ImageView) findViewById(R.id.image);
		_name = (TextView) findViewById(R.id.cameraName);

		// Read once, so cameras added elsewhere appear only when this activity is created again.
		WebCamCamerasDb db = new WebCamCamerasDb(this).open();
		_rows = db.fetchAllRows(true);
		db.close();

		_image.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Null opens the live view, not a snapshot; ImageViewActivity picks its camera
				// from the last position that onPause stores from _iCam.
				openFullSize(null);
			}
		});
		findViewById(R.id.matrixView).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(GalleryViewActivity.this, MatrixViewActivity.class));
				finish();
			}
		});
		findViewById(R.id.menu).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				KeyboardUtils.showOptionsMenu(GalleryViewActivity.this, R.string.options, R.menu.gallery_options, null);
			}
		});
		fillStrip();
	}

	void fillStrip()
	{
		LinearLayout strip = (LinearLayout) findViewById(R.id.strip);
		// iCam is a final copy of i so the listener keeps this row's position.
		for (int i = 0; i < _rows.size(); i++)
		{
			final int iCam = i;
			addStripItem(strip, _rows.get(i).name, null).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					showCamera(iCam);
				}
			});
		}
		// listFiles gives null when the folder is missing or unreadable; the camera items are kept
		// and no snapshots are added.
		File[] snapshots = new File(_settings.getSnapshotDir(this)).listFiles();
		if (snapshots == null)
			return;
		// Sorts by path in descending order, so names that start with a time stamp come out newest
		// first.
		Arrays.sort(snapshots, Collections.reverseOrder());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = THUMBNAIL_SAMPLE_SIZE;
		for (final File fSnapshot : snapshots)
		{
			Bitmap thumbnail = ImageViewActivity.decodeFile(fSnapshot, options);
			// Files that can't be read or decoded are left out of the strip.
			if (thumbnail == null)
				continue;
			addStripItem(strip, fSnapshot.getName(), thumbnail).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					openFullSize(fSnapshot);
				}
			});
		}
	}

	/**
	 * Returns the item so the caller can attach its click; a thumbnail is drawn above the text,
	 * and with null the item is text only.
	 */
	TextView addStripItem(LinearLayout strip, String strText, Bitmap thumbnail)
	{
		TextView item = new TextView(this);
		item.setText(strText);
		item.setTextColor(Color.WHITE);
		item.setPadding(12, 12, 12, 12);
		if (thumbnail != null)
			item.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), thumbnail), null, null);
		strip.addView(item);
		return item;
	}

	/** Makes camera iCam (the first when out of range) the large one. */
	void showCamera(int iCam)
	{
		// Stopped first so two threads never draw into _image at once, even when the list is
		// empty.
		stopLive();
		if (_rows.isEmpty())
			return;
		// Out of range falls back to the first camera: a saved position of 5 with 3 rows shows row
		// 0.
		_iCam = iCam >= 0 && iCam < _rows.size() ? iCam : 0;
		CameraRow row = _rows.get(_iCam);
		_name.setText(row.name);
		// The loading picture stays when createCamera returns null, because then no thread is
		// started.
		_image.setImageBitmap(LastBitmapCache.getBitmapLoading(getResources()));
		CameraInterface cam = row.createCamera(this);
		if (cam != null)
		{
			// true makes the thread log out and discard the camera when it ends, because each call
			// creates a new camera object.
			_live = new ImageViewActivity.LiveCamera(this, cam, _image, true);
			_live.start();
		}
	}

	void stopLive()
	{
		if (_live != null)
		{
			_live.stopRefresh();
			_live = null;
		}
	}

	/** The large camera full size, or the snapshot fSnapshot when not null. */
	void openFullSize(File fSnapshot)
	{
		Intent i = new Intent(this, ImageViewActivity.class);
		if (fSnapshot != null)
			i.putExtra(ImageViewActivity.EXTRA_KEY_SNAPSHOT_FILE, fSnapshot.getAbsolutePath());
		startActivity(i);
		finish();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		BackgroundService.startAppActivity(ACTIVE_MODE.GALLERY_VIEW, this);
		// Runs on every return to the foreground, matching stopLive in onStop.
		showCamera(_settings.getLastPosition());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saved so the next start comes back to the gallery on the same camera.
		_settings.setStartActivity(Settings.START_ACTIVITY.GALLERY_VIEW);
		_settings.setLastPosition(_iCam);
		_settings.saveToSharedPreferences(_prefs);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		stopLive();
		BackgroundService.stopAppActivity(ACTIVE_MODE.GALLERY_VIEW, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		KeyboardUtils.showOptionsMenu(this, R.string.options, R.menu.gallery_options, null);
		// the pick list above stands for the system menu
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i;
		switch (item.getItemId())
		{
		case R.id.matrix_view:
			i = new Intent(this, MatrixViewActivity.class);
			break;
		case R.id.manage_cameras:
			i = CamerasActivity.getActivityIntent(this);
			break;
		case R.id.app_settings:
			i = new Intent(this, SettingsActivity.class);
			break;
		case R.id.help:
			// Help is given an intent that leads back to the gallery.
			WebCamHelpActivity.showHelpContent(this, new Intent(this, GalleryViewActivity.class));
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(i);
		finish();
		return true;
	}
}
