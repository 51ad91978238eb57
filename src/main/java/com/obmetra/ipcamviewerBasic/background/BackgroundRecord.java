package com.obmetra.ipcamviewerBasic.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewerBasic.PlaybackTracker;
import com.obmetra.ipcamviewerBasic.RecordSettings;
import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Record mode's recorder: one thread per enabled camera fetches frames and saves them as JPEG
 * files under the record path, laid out as the playback screens read them:
 * "recordPath/yyyy-MM-dd/HH-mm/cameraDir/yyyy-MM-dd_HH-mm-ss-SSS.jpg", cameraDir being
 * createDirNameForCameraRow(row). A frame is saved each rate seconds (ip cams and web cams have
 * their own rate; 0 or less saves every frame), and every frame while a camera with motion
 * detection on is in motion (and stayInMd seconds after); the first frame of each motion is
 * marked (MotionEventMarkers). The oldest minutes are recycled past recycleAtMb and days older
 * than discardAfterDays are deleted.
 */
public class BackgroundRecord {
	static final String TAG = BackgroundRecord.class.getSimpleName();

	static final String DATE_DIR_PATTERN = "yyyy-MM-dd";
	static final String HOUR_MINUTE_DIR_PATTERN = "HH-mm";
	static final String FRAME_FILE_PATTERN = "yyyy-MM-dd_HH-mm-ss-SSS";
	static final String FRAME_FILE_EXT = ".jpg";

	/** The frame size asked of the drivers. */
	static final int FRAME_WIDTH = 640, FRAME_HEIGHT = 480;
	/** The shortest time between two fetches of a camera (playback shows a frame each 250 ms at x1). */
	static final long MIN_FRAME_INTERVAL_MILLIS = 250;
	/** Cameras are disconnected when the next fetch is further away than this. */
	static final long DISCONNECT_AFTER_IDLE_MILLIS = 5000;
	static final long RETRY_MILLIS = 1000;
	static final long DISCARD_CHECK_MILLIS = 60 * 60 * 1000;

	/** Frames saved by the recorders of this process, and the last one, for the record screen. */
	static volatile int g_iFramesSaved;
	static volatile File g_fLastFrame;

	final Context _ctx;
	final RecordSettings _recordSettings;
	final String _strRecordPath;
	final ArrayList<CameraThread> _threads = new ArrayList<CameraThread>();
	long _lBytesUsed;
	long _lLastDiscardCheck;

	public BackgroundRecord(Context ctx, RecordSettings recordSettings) {
		_ctx = ctx.getApplicationContext();
		_recordSettings = recordSettings;
		_strRecordPath = recordSettings.getRecordPath();
	}

	/**
	 * The recording directory name of a camera: its name made file-system safe, and its row id so
	 * that two cameras of one name stay apart.
	 */
	public static String createDirNameForCameraRow(CameraRow row) {
		return StringUtils.removeBadCharsFromFilename(row.name != null ? row.name : "") + "_" + row._id;
	}

	static String format(String strPattern, long lMillis) {
		return new SimpleDateFormat(strPattern, Locale.US).format(new Date(lMillis));
	}

	/**
	 * Where the frame of a camera taken at lMillis is kept.
	 */
	public static File getFrameFile(String strRecordPath, String strCamDir, long lMillis) {
		return new File(strRecordPath, format(DATE_DIR_PATTERN, lMillis) + "/" + format(HOUR_MINUTE_DIR_PATTERN, lMillis)
				+ "/" + strCamDir + "/" + format(FRAME_FILE_PATTERN, lMillis) + FRAME_FILE_EXT);
	}

	/**
	 * The time a frame file was taken, from its name; -1 when it isn't a frame's name.
	 */
	public static long getFrameMillis(String strFileName) {
		if (strFileName == null || !strFileName.endsWith(FRAME_FILE_EXT))
			return -1;
		ParsePosition pos = new ParsePosition(0);
		Date date = new SimpleDateFormat(FRAME_FILE_PATTERN, Locale.US).parse(strFileName, pos);
		return date != null && pos.getIndex() == strFileName.length() - FRAME_FILE_EXT.length() ? date.getTime() : -1;
	}

	public static boolean isFrameFile(File f) {
		return f.isFile() && getFrameMillis(f.getName()) >= 0;
	}

	/**
	 * Saves a frame of a camera as a JPEG of the given quality; returns its file.
	 */
	public static File saveFrame(String strRecordPath, String strCamDir, long lMillis, Bitmap bitmap, int iQuality) throws IOException {
		File f = getFrameFile(strRecordPath, strCamDir, lMillis);
		File fDir = f.getParentFile();
		if (!fDir.isDirectory() && !fDir.mkdirs())
			throw new IOException("cannot create " + fDir);
		OutputStream os = new FileOutputStream(f);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(1, Math.min(100, iQuality)), os))
				throw new IOException("cannot encode frame");
		}
		finally {
			os.close();
		}
		return f;
	}

	public static int getFramesSaved() {
		return g_iFramesSaved;
	}

	public static File getLastFrameFile() {
		return g_fLastFrame;
	}

	/**
	 * Starts a recorder thread for each enabled camera.
	 */
	public synchronized void start() {
		new File(_strRecordPath).mkdirs();
		_lBytesUsed = getTreeBytes(new File(_strRecordPath));
		discardOldDays();

		WebCamCamerasDb db = new WebCamCamerasDb(_ctx);
		List<CameraRow> rows;
		db.open();
		try {
			rows = db.fetchAllRows(true);
		}
		finally {
			db.close();
		}
		for (CameraRow row : rows) {
			CameraThread t = new CameraThread(row);
			t.setDaemon(true);
			_threads.add(t);
			t.start();
		}
	}

	/**
	 * Tells the recorder threads to end; a fetch under way is interrupted where the driver allows.
	 */
	public synchronized void stop() {
		for (CameraThread t : _threads) {
			t._bStop = true;
			t.interrupt();
			CameraInterface cam = t._cam;
			if (cam != null)
				cam.unsynchronizedInterruptToStop(0);
		}
		_threads.clear();
	}

	synchronized void frameSaved(File f) {
		g_iFramesSaved++;
		g_fLastFrame = f;
		_lBytesUsed += f.length();
		recycleIfNeeded();
		if (System.currentTimeMillis() - _lLastDiscardCheck >= DISCARD_CHECK_MILLIS)
			discardOldDays();
	}

	/**
	 * Past recycleAtMb, deletes the oldest minutes (never the newest one) until 90% of it is used.
	 */
	void recycleIfNeeded() {
		long lMax = _recordSettings.getRecycleAtMb() * 1024 * 1024;
		if (lMax <= 0 || _lBytesUsed <= lMax)
			return;
		ArrayList<File> hourMinuteDirs = new ArrayList<File>();
		for (File fDate : PlaybackTracker.getRecordDirFiles(new File(_strRecordPath), false))
			hourMinuteDirs.addAll(PlaybackTracker.getRecordDirFiles(fDate, false));
		for (int i = 0; i < hourMinuteDirs.size() - 1 && _lBytesUsed > lMax * 9 / 10; i++) {
			File fDir = hourMinuteDirs.get(i);
			_lBytesUsed -= deleteTree(fDir);
			File fDate = fDir.getParentFile();
			String[] left = fDate.list();
			if (left != null && left.length == 0)
				fDate.delete();
		}
		MotionEventMarkers.pruneMotionEventMarkers(_strRecordPath);
	}

	/**
	 * Deletes the date directories older than discardAfterDays (0 or less keeps them all).
	 */
	void discardOldDays() {
		_lLastDiscardCheck = System.currentTimeMillis();
		int iDays = _recordSettings.getDiscardAfterDays();
		if (iDays <= 0)
			return;
		String strOldestKept = format(DATE_DIR_PATTERN, _lLastDiscardCheck - iDays * 24L * 60 * 60 * 1000);
		boolean bDeleted = false;
		for (File fDate : PlaybackTracker.getRecordDirFiles(new File(_strRecordPath), false)) {
			if (fDate.getName().compareTo(strOldestKept) < 0) {
				_lBytesUsed -= deleteTree(fDate);
				bDeleted = true;
			}
		}
		if (bDeleted)
			MotionEventMarkers.pruneMotionEventMarkers(_strRecordPath);
	}

	static long getTreeBytes(File f) {
		File[] children = f.listFiles();
		if (children == null)
			return f.length();
		long lBytes = 0;
		for (File child : children)
			lBytes += getTreeBytes(child);
		return lBytes;
	}

	/**
	 * Deletes the directory with all it holds; returns the bytes freed.
	 */
	static long deleteTree(File f) {
		long lBytes = 0;
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children)
				lBytes += deleteTree(child);
		}
		else {
			lBytes = f.length();
		}
		f.delete();
		return lBytes;
	}

	/**
	 * Records one camera until stopped.
	 */
	class CameraThread extends Thread {
		final CameraRow _row;
		final String _strCamDir;
		volatile boolean _bStop;
		volatile CameraInterface _cam;

		CameraThread(CameraRow row) {
			super("record " + row.name);
			_row = row;
			_strCamDir = createDirNameForCameraRow(row);
		}

		@Override
		public void run() {
			try {
				_cam = _row.createCamera(_ctx);
				if (_cam == null) {
					Log.w(TAG, "unknown camera type " + _row.type);
					return;
				}
				record();
			}
			catch (InterruptedException e) {
			}
			catch (Exception e) {
				Log.e(TAG, "recorder of " + _row.name + " failed", e);
			}
			finally {
				CameraUtils.disconnect(_cam, true, true);
				CameraUtils.discard(_cam);
			}
		}

		void record() throws InterruptedException {
			// web cam capability
			boolean bWebCam = _cam.hasCapability(2048);
			int iRateSeconds = bWebCam ? _recordSettings.getRateWebCamSeconds() : _recordSettings.getRateIpCamSeconds();
			MotionDetection md = null;
			if (!bWebCam && _cam.isOptionSet(PerCameraBitOptions.MOTION_DETECTION)) {
				md = new MotionDetection();
				md.setSensitivity(PerCameraBitOptions.getMotionSensitivity(_row.bitOptions));
			}
			boolean bNewConn = true;
			boolean bLastMotion = false;
			long lLastSave = 0;
			long lInMotionUntil = 0;

			while (!_bStop) {
				long lStart = System.currentTimeMillis();
				Bitmap bitmap = null;
				try {
					// full size frames, scaled down (as the viewer does) only when twice the size asked
					bitmap = _cam.getBitmap(FRAME_WIDTH, FRAME_HEIGHT, true);
					_cam.getScaleState().setLastSize(bitmap, FRAME_WIDTH, FRAME_HEIGHT, true);
				}
				catch (Exception e) {
					Log.d(TAG, "get frame failed " + _row.name, e);
				}
				if (bitmap == null) {
					bNewConn = true;
					Thread.sleep(RETRY_MILLIS);
					continue;
				}
				long lNow = System.currentTimeMillis();
				if (_cam.getUrlRoot() != null)
					LastBitmapCache.setBitmap(_cam.getUrlRoot(), bitmap);

				boolean bMotionStart = false;
				if (md != null) {
					md.queueFrame(bitmap, bNewConn);
					if (md.needProcessing())
						md.doProcessing();
					boolean bMotion = md.wasMotionDetectedRepeatedly();
					bMotionStart = bMotion && !bLastMotion;
					bLastMotion = bMotion;
					if (bMotion)
						lInMotionUntil = lNow + _recordSettings.getStayInMdSeconds() * 1000L;
				}
				bNewConn = false;

				if ((iRateSeconds <= 0 || lNow - lLastSave >= iRateSeconds * 1000L || lNow < lInMotionUntil) && !_bStop) {
					try {
						File f = saveFrame(_strRecordPath, _strCamDir, lNow, bitmap, _recordSettings.getRecordQuality());
						lLastSave = lNow;
						if (bMotionStart)
							MotionEventMarkers.addMotionEventMarker(_strRecordPath, f.getAbsolutePath());
						frameSaved(f);
					}
					catch (IOException e) {
						Log.e(TAG, "cannot save frame of " + _row.name, e);
						Thread.sleep(RETRY_MILLIS);
					}
				}

				long lNext = (md != null || iRateSeconds <= 0) ? lStart + MIN_FRAME_INTERVAL_MILLIS : lLastSave + iRateSeconds * 1000L;
				long lWait = lNext - System.currentTimeMillis();
				if (lWait > DISCONNECT_AFTER_IDLE_MILLIS) {
					CameraUtils.disconnect(_cam, true, true);
					bNewConn = true;
				}
				if (lWait > 0)
					Thread.sleep(lWait);
			}
		}
	}
}
