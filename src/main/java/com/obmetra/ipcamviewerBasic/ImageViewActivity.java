package com.obmetra.ipcamviewerBasic;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.ForceFinishActivity;
import com.obmetra.androidutils.DialogUtils;
import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioRecordListener;
import com.obmetra.common.CloseUtils;
import com.obmetra.ipcamviewerBasic.background.BackgroundService;
import com.obmetra.ipcamviewerBasic.background.BackgroundService.ACTIVE_MODE;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One camera full size: the enabled camera at the settings' last position, refreshed by its
 * driver, with the PTZ arrows, zoom, presets (go to and set), extra buttons, and the toggles to
 * listen to the camera and talk through it, as far as the driver offers them, and snapshots into
 * the settings' snapshot folder. Given a snapshot (extra snapshotFile) it shows that picture
 * instead. Back returns to the viewer that the settings choose.
 */
public class ImageViewActivity extends ForceFinishActivity implements AudioPlaybackListener, AudioRecordListener
{
	static final String TAG = ImageViewActivity.class.getSimpleName();
	public static final String EXTRA_KEY_SNAPSHOT_FILE = "snapshotFile";
	/** Extra buttons asked of a driver at most. */
	static final int MAX_EXTRA_BUTTONS = 32;
	/** Request code of the microphone permission that Talk asks for. */
	static final int REQUEST_RECORD_AUDIO = 1;

	Settings _settings;
	CameraRow _row;
	CameraInterface _cam;
	ImageView _image;
	LiveCamera _live;
	CompoundButton _listen, _talk;
	/** Camera commands, one after the other, off the UI thread. */
	ExecutorService _commands;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		_settings = BackgroundService.loadSettings(this);
		if (!_settings.getShowStatusBarDetail())
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.image_view);
		_image = (ImageView) findViewById(R.id.image);
		TextView name = (TextView) findViewById(R.id.cameraName);

		String strSnapshot = getIntent().getStringExtra(EXTRA_KEY_SNAPSHOT_FILE);
		if (strSnapshot != null)
		{
			name.setText(new File(strSnapshot).getName());
			_image.setImageBitmap(decodeFile(new File(strSnapshot), null));
			findViewById(R.id.layoutControls).setVisibility(View.GONE);
			return;
		}

		WebCamCamerasDb db = new WebCamCamerasDb(this).open();
		List<CameraRow> rows = db.fetchAllRows(true);
		db.close();
		int iCam = _settings.getLastPosition();
		if (rows.isEmpty())
		{
			CamerasActivity.restartActivity(this);
			finish();
			return;
		}
		_row = rows.get(iCam >= 0 && iCam < rows.size() ? iCam : 0);
		name.setText(_row.name);
		_image.setImageBitmap(LastBitmapCache.getBitmapLoading(getResources()));
		_cam = _row.createCamera(this);
		_commands = Executors.newSingleThreadExecutor();
		if (_cam != null)
			setUpControls();
		else
			findViewById(R.id.layoutControls).setVisibility(View.GONE);
	}

	/** The picture of a snapshot file, or null when it can't be read. */
	static Bitmap decodeFile(File file, BitmapFactory.Options options)
	{
		InputStream is = null;
		try
		{
			is = new FileInputStream(file);
			return BitmapFactory.decodeStream(is, null, options);
		}
		catch (IOException e)
		{
			Log.e(TAG, "cannot read " + file, e);
			return null;
		}
		finally
		{
			CloseUtils.close(is);
		}
	}

	void setUpControls()
	{
		boolean bPan = _cam.hasCapability(8);
		setUpButton(R.id.panLeft, bPan, pan(PanDirection.Left));
		setUpButton(R.id.panUp, bPan, pan(PanDirection.Up));
		setUpButton(R.id.panDown, bPan, pan(PanDirection.Down));
		setUpButton(R.id.panRight, bPan, pan(PanDirection.Right));
		boolean bZoom = _cam.hasCapability(256);
		setUpButton(R.id.zoomIn, bZoom, zoom(CameraInterface.ZOOM.IN));
		setUpButton(R.id.zoomOut, bZoom, zoom(CameraInterface.ZOOM.OUT));

		setUpPresetButton(R.id.presets, R.string.presets, _cam.hasCapability(2), _cam.hasCapability(4), false);
		setUpPresetButton(R.id.setPreset, R.string.preset_set_control, false, _cam.hasCapability(32768), true);

		_listen = (CompoundButton) findViewById(R.id.listen);
		_listen.setVisibility(_cam.hasCapability(4096) ? View.VISIBLE : View.GONE);
		_listen.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				turnAudio(true, _listen.isChecked());
			}
		});
		_talk = (CompoundButton) findViewById(R.id.talk);
		_talk.setVisibility(_cam.hasCapability(16384) ? View.VISIBLE : View.GONE);
		_talk.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!_talk.isChecked())
					turnAudio(false, false);
				else if (AudioUtils.hasRecordAudioPermissionOrTellUser(ImageViewActivity.this, REQUEST_RECORD_AUDIO))
					turnAudio(false, true);
				else
					_talk.setChecked(false);
			}
		});

		findViewById(R.id.snapshot).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Bitmap frame = _live != null ? _live._lastFrame : null;
				if (frame != null)
					SnapshotUtils.saveBitmap(ImageViewActivity.this, _settings, frame, _row.name);
			}
		});

		LinearLayout layoutExtra = (LinearLayout) findViewById(R.id.layoutExtra);
		for (int i = 0; i < MAX_EXTRA_BUTTONS; i++)
		{
			final ExtraButtons.EXTRA_LABEL extra = _cam.getExtraButtonLabel(i);
			if (extra == null)
				break;
			Button button = new Button(this);
			button.setText(extra.getLabel());
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onExtraButton(extra);
				}
			});
			layoutExtra.addView(button);
		}
	}

	/** Shows the button when the camera has the control; a click runs the command. */
	void setUpButton(int id, boolean bVisible, final Runnable command)
	{
		View button = findViewById(id);
		button.setVisibility(bVisible ? View.VISIBLE : View.GONE);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				runCommand(command);
			}
		});
	}

	/**
	 * Shows the button when the camera has home or presets; a click offers the presets dialog,
	 * whose number is stored as that preset with bSet, else gone to (0 is home).
	 */
	void setUpPresetButton(int id, final int iTitle, final boolean bHome, final boolean bPresets, final boolean bSet)
	{
		View button = findViewById(id);
		button.setVisibility(bHome || bPresets ? View.VISIBLE : View.GONE);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				PresetDialog.askPresetDialog(ImageViewActivity.this, getString(iTitle), bHome, bPresets, new PresetDialog.CallbackInterface()
				{
					public void notifyPreset(final int iPreset)
					{
						runCommand(new Runnable()
						{
							public void run()
							{
								if (bSet)
									_cam.setPreset(iPreset);
								else if (iPreset == 0)
									_cam.gotoHomePosition();
								else
									_cam.gotoPreset(iPreset);
							}
						});
					}
				});
			}
		});
	}

	/** Turns listening (bListen) or talking on or off, then shows what runs. */
	void turnAudio(final boolean bListen, final boolean bOn)
	{
		runCommand(new Runnable()
		{
			public void run()
			{
				if (bListen && bOn)
					_cam.turnMicrophoneOn(ImageViewActivity.this);
				else if (bListen)
					_cam.turnMicrophoneOff();
				else if (bOn)
					_cam.turnSpeakerOn(ImageViewActivity.this);
				else
					_cam.turnSpeakerOff();
				showAudioState();
			}
		});
	}

	/** The Listen and Talk toggles show whether the camera's audio runs. */
	void showAudioState()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				_listen.setChecked(_cam.isMicrophoneOn());
				_talk.setChecked(_cam.isSpeakerOn());
			}
		});
	}

	public void playbackFailed()
	{
		showAudioState();
	}

	public void playbackStopped()
	{
		showAudioState();
	}

	public void recordFailed()
	{
		showAudioState();
	}

	public void recordStopped()
	{
		showAudioState();
	}

	/** Talk goes on once the user allows the microphone. */
	@Override
	public void onRequestPermissionsResult(int iRequestCode, String[] permissions, int[] grantResults)
	{
		if (iRequestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			_talk.setChecked(true);
			turnAudio(false, true);
		}
	}

	Runnable pan(final PanDirection pan)
	{
		return new Runnable()
		{
			public void run()
			{
				if (_cam.panKeyDown(pan))
					_cam.panKeyUp(pan);
			}
		};
	}

	Runnable zoom(final CameraInterface.ZOOM zoom)
	{
		return new Runnable()
		{
			public void run()
			{
				if (_cam.zoomKeyDown(zoom))
					_cam.zoomKeyUp(zoom);
			}
		};
	}

	/** A button ending in "..." offers the driver's list for it; the others are pressed at once. */
	void onExtraButton(ExtraButtons.EXTRA_LABEL extra)
	{
		final ExtraButtons.EXTRA_LABEL[] list = extra.getLabel().endsWith("...") ? _cam.getExtraButtonList(extra.getLabel()) : null;
		if (list == null)
		{
			pressExtraButton(extra);
			return;
		}
		final List<String> descriptions = new ArrayList<String>();
		for (ExtraButtons.EXTRA_LABEL item : list)
			descriptions.add(item.getDescription(this));
		DialogUtils.askSimpleQuestionDialog(this, extra.getDescription(this), null, descriptions, new DialogUtils.Stub()
		{
			@Override
			public void notifyOk(String strAnswer)
			{
				pressExtraButton(list[descriptions.indexOf(strAnswer)]);
			}
		});
	}

	void pressExtraButton(final ExtraButtons.EXTRA_LABEL extra)
	{
		runCommand(new Runnable()
		{
			public void run()
			{
				if (_cam.extraButtonKeyDown(extra))
					_cam.extraButtonKeyUp(extra);
			}
		});
	}

	void runCommand(final Runnable command)
	{
		_commands.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					command.run();
				}
				catch (Exception e)
				{
					Log.e(TAG, "camera command failed", e);
				}
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		BackgroundService.startAppActivity(ACTIVE_MODE.GALLERY_VIEW, this);
		if (_cam != null)
		{
			_live = new LiveCamera(this, _cam, _image, false);
			_live.start();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (_live != null)
		{
			_live.stopRefresh();
			_live = null;
		}
		if (_cam != null)
		{
			turnAudio(true, false);
			turnAudio(false, false);
		}
		BackgroundService.stopAppActivity(ACTIVE_MODE.GALLERY_VIEW, this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (_commands != null)
		{
			runCommand(new Runnable()
			{
				public void run()
				{
					CameraUtils.logout(_cam);
					CameraUtils.discard(_cam);
				}
			});
			_commands.shutdown();
		}
	}

	@Override
	protected boolean doBack()
	{
		WebCamViewerActivity.startNextActivity(this, BackgroundService.loadSettings(this), -1L);
		finish();
		return true;
	}

	/**
	 * Refreshes a camera's picture into an ImageView through its driver, on its own thread, until
	 * stopped. A camera that has given no picture shows the not-available image; one that stops
	 * giving pictures keeps its last.
	 */
	static class LiveCamera extends Thread
	{
		final Activity _activity;
		final CameraInterface _cam;
		final ImageView _view;
		final boolean _bDiscardAtEnd;
		volatile boolean _bStop;
		volatile Bitmap _lastFrame;

		LiveCamera(Activity activity, CameraInterface cam, ImageView view, boolean bDiscardAtEnd)
		{
			_activity = activity;
			_cam = cam;
			_view = view;
			_bDiscardAtEnd = bDiscardAtEnd;
			setDaemon(true);
		}

		@Override
		public void run()
		{
			while (!_bStop)
			{
				Bitmap frame = null;
				int iWidth = Math.max(_view.getWidth(), 320);
				int iHeight = Math.max(_view.getHeight(), 240);
				try
				{
					frame = _cam.getBitmap(iWidth, iHeight, true);
					if (frame != null)
					{
						_cam.getScaleState().setLastSize(frame, iWidth, iHeight, true);
						frame = CameraUtils.performImageOptions(_cam, frame);
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "get frame failed " + _cam.getUrlRoot(), e);
				}
				final Bitmap shown;
				if (frame != null)
				{
					LastBitmapCache.setBitmap(_cam.getUrlRoot(), frame);
					_lastFrame = frame;
					shown = frame;
				}
				else
				{
					shown = _lastFrame == null ? LastBitmapCache.getBitmapNotAvailable(_activity.getResources()) : null;
				}
				if (shown != null && !_bStop)
				{
					_activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							_view.setImageBitmap(shown);
						}
					});
				}
				try
				{
					// no picture: wait before asking again; a web cam is asked at most every 750 ms
					if (frame == null)
						Thread.sleep(1000);
					else if (_cam.hasCapability(2048))
						Thread.sleep(750);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
			CameraUtils.disconnect(_cam, true, true);
			if (_bDiscardAtEnd)
			{
				CameraUtils.logout(_cam);
				CameraUtils.discard(_cam);
			}
		}

		void stopRefresh()
		{
			_bStop = true;
			_cam.unsynchronizedInterruptToStop(1);
			interrupt();
		}
	}
}
