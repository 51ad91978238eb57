package com.obmetra.ipcamviewerBasic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewerBasic.background.BackgroundRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A position in the recordings under the record path (layout: see BackgroundRecord): one camera's
 * frame, stepped through frame by frame across minutes and days, with the playback speed. Used by
 * the playback screen's UI and load threads and by web requests, so every member is synchronized.
 */
public class PlaybackTracker {
	/** The fastest playback, in frames a step either way. */
	static final int MAX_FRAMES_PER_SECOND = 32;

	final File _fRoot;
	final ArrayList<File> _filesDate;

	File _fHourMinuteDir;
	String _strCamDir;
	ArrayList<File> _frames;
	int _iFrame = -1;
	int _iFramesPerSecond;

	public PlaybackTracker(RecordSettings recordSettings) {
		_fRoot = new File(recordSettings.getRecordPath());
		_filesDate = getRecordDirFiles(_fRoot, false);
	}

	/**
	 * The sub-directories of dir sorted by name (which sorts dates and times), newest first when
	 * bNewestFirst; empty when there are none.
	 */
	public static ArrayList<File> getRecordDirFiles(File dir, boolean bNewestFirst) {
		ArrayList<File> output = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory())
					output.add(f);
			}
		}
		Collections.sort(output);
		if (bNewestFirst)
			Collections.reverse(output);
		return output;
	}

	static ArrayList<File> getFrameFiles(File dir) {
		ArrayList<File> output = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (BackgroundRecord.isFrameFile(f))
					output.add(f);
			}
		}
		Collections.sort(output);
		return output;
	}

	/**
	 * The date directories, oldest first, as they were when the tracker was made.
	 */
	public synchronized List<File> getFilesDate() {
		return new ArrayList<File>(_filesDate);
	}

	public synchronized ArrayList<String> getFilenamesDate() {
		ArrayList<String> output = new ArrayList<String>();
		for (File f : _filesDate)
			output.add(f.getName());
		return output;
	}

	static int getMinuteOfDay(File fHourMinuteDir) {
		String strName = fHourMinuteDir.getName();
		if (strName.length() < 5)
			return -1;
		return StringUtils.toint(strName.substring(0, 2), 0) * 60 + StringUtils.toint(strName.substring(3, 5), 0);
	}

	/**
	 * Goes to the first frame of camera strCamDir at or after iHour:iMinute of the date, or to its
	 * last frame before that time when none follows; to the frame strImageName when it is given and
	 * recorded in that minute.
	 *
	 * @throws IllegalStateException when the camera recorded nothing that date
	 */
	public synchronized void doSearch(String strCamDir, int iDateIndex, int iHour, int iMinute, String strImageName) {
		if (strCamDir == null || iDateIndex < 0 || iDateIndex >= _filesDate.size())
			throw new IllegalStateException("no recording to search");
		int iWanted = iHour * 60 + iMinute;
		ArrayList<File> hourMinuteDirs = getRecordDirFiles(_filesDate.get(iDateIndex), false);
		for (File fDir : hourMinuteDirs) {
			if (getMinuteOfDay(fDir) >= iWanted && setPosition(fDir, strCamDir, false)) {
				if (strImageName != null) {
					int i = _frames.indexOf(new File(_frames.get(0).getParentFile(), strImageName));
					if (i >= 0)
						_iFrame = i;
				}
				return;
			}
		}
		Collections.reverse(hourMinuteDirs);
		for (File fDir : hourMinuteDirs) {
			if (setPosition(fDir, strCamDir, true))
				return;
		}
		throw new IllegalStateException("no recording of " + strCamDir);
	}

	/**
	 * Moves to the first (or last) frame of the camera in that minute; false, not moving, when
	 * the camera has no frame there.
	 */
	boolean setPosition(File fHourMinuteDir, String strCamDir, boolean bLast) {
		ArrayList<File> frames = getFrameFiles(new File(fHourMinuteDir, strCamDir));
		if (frames.isEmpty())
			return false;
		_fHourMinuteDir = fHourMinuteDir;
		_strCamDir = strCamDir;
		_frames = frames;
		_iFrame = bLast ? frames.size() - 1 : 0;
		return true;
	}

	public synchronized File getCurrentImageFile() {
		return _frames != null ? _frames.get(_iFrame) : null;
	}

	/**
	 * Steps up to iCount frames on; false when already at the last frame recorded.
	 */
	public synchronized boolean imageStepForward(int iCount) {
		return step(iCount, 1);
	}

	/**
	 * Steps up to iCount frames back; false when already at the first frame recorded.
	 */
	public synchronized boolean imageStepBackward(int iCount) {
		return step(iCount, -1);
	}

	boolean step(int iCount, int iDirection) {
		if (_frames == null)
			return false;
		int iMoved = 0;
		while (iMoved < iCount) {
			int iNext = _iFrame + iDirection;
			if (iNext < 0 || iNext >= _frames.size()) {
				// frames still being recorded into this minute come first
				ArrayList<File> frames = getFrameFiles(_frames.get(0).getParentFile());
				if (iDirection > 0 && frames.size() > _frames.size() && frames.indexOf(_frames.get(_iFrame)) == _iFrame) {
					_frames = frames;
					continue;
				}
				if (!moveToAdjacentMinute(iDirection))
					break;
			}
			else {
				_iFrame = iNext;
			}
			iMoved++;
		}
		return iMoved > 0;
	}

	/**
	 * Moves to the nearest frame of the camera in the next (or previous) minute that it recorded,
	 * on this or the following (or preceding) days.
	 */
	boolean moveToAdjacentMinute(int iDirection) {
		String strDate = _fHourMinuteDir.getParentFile().getName();
		String strMinute = _fHourMinuteDir.getName();
		ArrayList<File> dates = getRecordDirFiles(_fRoot, iDirection < 0);
		for (File fDate : dates) {
			int iCompareDate = fDate.getName().compareTo(strDate) * iDirection;
			if (iCompareDate < 0)
				continue;
			for (File fDir : getRecordDirFiles(fDate, iDirection < 0)) {
				if (iCompareDate == 0 && fDir.getName().compareTo(strMinute) * iDirection <= 0)
					continue;
				if (setPosition(fDir, _strCamDir, iDirection < 0))
					return true;
			}
		}
		return false;
	}

	public synchronized int getFramesPerSecond() {
		return _iFramesPerSecond;
	}

	public synchronized void playbackStop() {
		_iFramesPerSecond = 0;
	}

	public synchronized void playbackPlay() {
		_iFramesPerSecond = 1;
	}

	public synchronized void playbackBack() {
		_iFramesPerSecond = -1;
	}

	/**
	 * Doubles the forward speed, from x2 when not playing forward, up to MAX_FRAMES_PER_SECOND.
	 */
	public synchronized void playbackFastForward() {
		_iFramesPerSecond = _iFramesPerSecond > 0 ? Math.min(_iFramesPerSecond * 2, MAX_FRAMES_PER_SECOND) : 2;
	}

	public synchronized void playbackFastRewind() {
		_iFramesPerSecond = _iFramesPerSecond < 0 ? Math.max(_iFramesPerSecond * 2, -MAX_FRAMES_PER_SECOND) : -2;
	}

	/**
	 * The cameras recorded in the current minute.
	 */
	synchronized ArrayList<String> getCameraDirNames() {
		ArrayList<String> output = new ArrayList<String>();
		if (_fHourMinuteDir != null) {
			for (File f : getRecordDirFiles(_fHourMinuteDir, false)) {
				if (!getFrameFiles(f).isEmpty())
					output.add(f.getName());
			}
		}
		return output;
	}

	/**
	 * Goes to the camera iOffset places on (-1: the previous one) among those recorded in the
	 * current minute, wrapping around, at the frame nearest in time; false when there is no other.
	 */
	public synchronized boolean switchCamera(int iOffset) {
		ArrayList<String> cams = getCameraDirNames();
		int i = cams.indexOf(_strCamDir);
		if (i < 0 || cams.size() < 2)
			return false;
		int iNew = ((i + iOffset) % cams.size() + cams.size()) % cams.size();
		return switchToCamera(cams.get(iNew));
	}

	synchronized boolean switchToCamera(String strCamDir) {
		File fCurrent = getCurrentImageFile();
		if (fCurrent == null || !setPosition(_fHourMinuteDir, strCamDir, false))
			return false;
		String strTime = fCurrent.getName();
		while (_iFrame + 1 < _frames.size() && _frames.get(_iFrame).getName().compareTo(strTime) < 0)
			_iFrame++;
		return true;
	}

	/**
	 * Lets the user pick one of the cameras recorded in the current minute, then goes to it and
	 * runs onSwitched.
	 */
	public void switchCamera(Activity activity, final Runnable onSwitched) {
		final ArrayList<String> cams = getCameraDirNames();
		if (cams.isEmpty())
			return;
		new AlertDialog.Builder(activity)
			.setTitle(R.string.playback_switch_camera)
			.setItems(cams.toArray(new String[cams.size()]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (switchToCamera(cams.get(which)) && onSwitched != null)
						onSwitched.run();
				}
			})
			.show();
	}
}
