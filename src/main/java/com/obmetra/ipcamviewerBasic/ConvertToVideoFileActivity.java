/*
 * Lets the user pick a frame rate and a length, then encodes recorded frames into a video on a
 * worker thread. onCreate takes the start frame from the tracker that createIntent left in a
 * static field. Convert runs convert off the UI thread and posts the frame count, or a failure,
 * back to the status text. convert finds the start frame with its own PlaybackTracker, steps it
 * forward one frame at a time, and stops at the end time, at the last frame or when onDestroy
 * interrupts it.
 */
package com.obmetra.ipcamviewerBasic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.common.Ptr;
import com.obmetra.ipcamviewerBasic.background.BackgroundRecord;
import com.obmetra.ipcamviewerBasic.background.MotionEventMarkers;
import com.obmetra.mpeg4.Mpeg4Utils;

import java.io.File;
import java.util.List;

/**
 * Makes a video file (MPEG-4) of the recorded frames of one camera, from the playback screen's
 * current frame on, for the chosen length of recorded time and at the chosen frame rate. The file
 * goes to the "Videos" directory beside the record path.
 */
public class ConvertToVideoFileActivity extends BaseActivity {
	static final String TAG = ConvertToVideoFileActivity.class.getSimpleName();
	static final String VIDEO_DIR_NAME = "Videos";
	static final String VIDEO_FILE_EXT = ".mp4";

	/** The playback screen's tracker, handed over in memory (it isn't Parcelable). */
	static PlaybackTracker g_playbackTracker;

	RecordSettings _recordSettings;
	File _fStartFrame;
	Spinner _spinnerFps;
	Spinner _spinnerLength;
	Button _btnConvert;
	TextView _txtStatus;
	/**
	 * Non-null while a conversion runs, so that onDestroy can interrupt it.
	 */
	volatile Thread _threadConvert;

	public static Intent createIntent(Context context, PlaybackTracker playbackTracker) {
		// The tracker passes through a static field, so it must be set before the intent is
		// started; a later call replaces it.
		g_playbackTracker = playbackTracker;
		return new Intent(context, ConvertToVideoFileActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.convert_to_video);

		_recordSettings = RecordSettings.getSingleton(getApplicationContext());
		// With no tracker there is no start frame: the label shows convert_no_frame and Convert
		// stays disabled.
		_fStartFrame = g_playbackTracker != null ? g_playbackTracker.getCurrentImageFile() : null;

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		_spinnerFps = RecordViewActivity.setupSpinner(this, R.id.convert_fps, R.array.convert_fps_entries, R.array.convert_fps_values, 10);
		_spinnerLength = RecordViewActivity.setupSpinner(this, R.id.convert_length, R.array.convert_length_entries, R.array.convert_length_values, 60);
		_txtStatus = (TextView) findViewById(R.id.convert_status);
		((TextView) findViewById(R.id.convert_from)).setText(_fStartFrame != null
				? MotionEventMarkers.prettyPrintEventTitle(_fStartFrame.getParentFile().getName() + "/" + _fStartFrame.getName(), false, true)
				: getString(R.string.convert_no_frame));
		_btnConvert = (Button) findViewById(R.id.btnConvert);
		_btnConvert.setEnabled(_fStartFrame != null);
		_btnConvert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startConversion();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// convert checks the interrupt flag after each frame, then closes the file as usual.
		Thread t = _threadConvert;
		if (t != null)
			t.interrupt();
		super.onDestroy();
	}

	void startConversion() {
		// Both spinner values are read here on the UI thread, before the worker starts.
		final int iFps = (Integer) SpinnerUtils.getSpinnerValue(_spinnerFps);
		final int iLengthMinutes = (Integer) SpinnerUtils.getSpinnerValue(_spinnerLength);
		// The button stays disabled until the result is posted back, so a second tap can't start
		// another conversion.
		_btnConvert.setEnabled(false);
		_txtStatus.setText(R.string.convert_running);
		_threadConvert = new Thread() {
			public void run() {
				String strResult;
				try {
					File fVideo = getVideoFile(_recordSettings, _fStartFrame);
					// The length goes from minutes to milliseconds as a long: 60 minutes gives
					// 3,600,000 ms.
					int iFrames = convert(_recordSettings, _fStartFrame, fVideo, iFps, iLengthMinutes * 60 * 1000L);
					strResult = getString(R.string.convert_done, iFrames, fVideo.getAbsolutePath());
				}
				catch (Exception e) {
					Log.e(TAG, "conversion failed", e);
					strResult = getString(R.string.convert_failed);
				}
				final String strStatus = strResult;
				// The views are updated on the UI thread, and clearing _threadConvert there marks
				// that no conversion is running.
				runOnUiThread(new Runnable() {
					public void run() {
						_txtStatus.setText(strStatus);
						_btnConvert.setEnabled(true);
						_threadConvert = null;
					}
				});
			}
		};
		_threadConvert.start();
	}

	/**
	 * The video goes into Videos beside the record directory, or inside it when it has no parent.
	 * Its name joins the frame's directory and the frame's name without its extension: frame
	 * d1/f2.jpg gives Videos/d1_f2.mp4. A frame name without a dot makes substring throw.
	 */
	static File getVideoFile(RecordSettings recordSettings, File fStartFrame) {
		File fRecord = new File(recordSettings.getRecordPath()).getAbsoluteFile();
		File fDir = new File(fRecord.getParentFile() != null ? fRecord.getParentFile() : fRecord, VIDEO_DIR_NAME);
		String strName = fStartFrame.getName();
		return new File(fDir, fStartFrame.getParentFile().getName() + "_" + strName.substring(0, strName.lastIndexOf('.')) + VIDEO_FILE_EXT);
	}

	/**
	 * Encodes the frames of the start frame's camera, from it on, up to lLengthMillis of recorded
	 * time later; returns how many frames went into the file.
	 */
	static int convert(RecordSettings recordSettings, File fStartFrame, File fVideo, int iFps, long lLengthMillis) throws Exception {
		String strRecordPath = recordSettings.getRecordPath();
		// The frame path is turned into a marker and split into date, camera directory, hour,
		// minute and image name, which position the tracker.
		String strMarker = MotionEventMarkers.getMotionEventMarkerFromFramePath(strRecordPath, fStartFrame.getAbsolutePath());
		Ptr<String> pDatePart = new Ptr<String>();
		Ptr<String> pCameraDir = new Ptr<String>();
		Ptr<Integer> pHour = new Ptr<Integer>();
		Ptr<Integer> pMinute = new Ptr<Integer>();
		Ptr<String> pImageName = new Ptr<String>();
		if (!MotionEventMarkers.getMotionEventMarkerInfo(strMarker, pDatePart, pCameraDir, pHour, pMinute, pImageName))
			throw new IllegalArgumentException("not a recorded frame: " + fStartFrame);
		// A separate tracker is stepped here, not the one handed over by the playback screen.
		PlaybackTracker tracker = new PlaybackTracker(recordSettings);
		List<String> dates = tracker.getFilenamesDate();
		// dates.indexOf gives -1 when the frame's date is not among the tracker's dates.
		tracker.doSearch(pCameraDir.get(), dates.indexOf(pDatePart.get()), pHour.get(), pMinute.get(), pImageName.get());

		// The first frame is decoded once, both to size the video and to be encoded as frame 0.
		Bitmap first = BitmapFactory.decodeFile(fStartFrame.getAbsolutePath());
		if (first == null)
			throw new IllegalArgumentException("cannot read " + fStartFrame);
		fVideo.getParentFile().mkdirs();
		Mpeg4Utils.ContainerEncoderWrapper encoder = new Mpeg4Utils.ContainerEncoderWrapper(fVideo.getAbsolutePath(),
				first.getWidth(), first.getHeight(), 0, 0);
		int iFrames = 0;
		try {
			// create returns 0 on success; any other code throws, and the finally block still
			// discards the encoder.
			int iRet = encoder.create(iFps);
			if (iRet != 0)
				throw new IllegalStateException("cannot create " + fVideo + ": " + iRet);
			// The end is measured in recorded time from the start frame's name. With a 60-minute
			// length, the loop stops at the first frame named more than 3,600,000 ms after the
			// start.
			long lEnd = BackgroundRecord.getFrameMillis(fStartFrame.getName()) + lLengthMillis;
			do {
				File fFrame = tracker.getCurrentImageFile();
				if (BackgroundRecord.getFrameMillis(fFrame.getName()) > lEnd)
					break;
				// Frame 0 reuses the bitmap decoded above. A frame that fails to decode or encode
				// is skipped and doesn't advance the index passed to the encoder.
				Bitmap bitmap = iFrames == 0 ? first : BitmapFactory.decodeFile(fFrame.getAbsolutePath());
				if (bitmap != null && encoder.encodeSrcFrameBuffer(iFrames, bitmap) >= 0)
					iFrames++;
				// Checked after each frame, so an interrupt from onDestroy stops the loop and the
				// frames so far are still closed into the file.
				if (Thread.currentThread().isInterrupted())
					break;
			} while (tracker.imageStepForward(1));
			// A negative result from close counts as a failure, even when frames were written.
			if (encoder.close() < 0)
				throw new IllegalStateException("cannot finish " + fVideo);
		}
		finally {
			// Runs on every path, including after a successful close.
			encoder.discard();
		}
		// This counts only the frames actually encoded, and the status message shows it.
		return iFrames;
	}
}
