package com.obmetra.ipcamviewerBasic.background;

import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Recorded motion events. A marker is the path of a recorded frame relative to the record path,
 * "date/HH-mm/cameraDir/frame.jpg" (the layout BackgroundRecord writes), so that frame ids and
 * frame paths convert both ways. The markers of motion events are kept, oldest first, one a line
 * in MARKERS_FILENAME at the top of the record path.
 */
public class MotionEventMarkers {

	static final String MARKERS_FILENAME = "motion_events.txt";

	static File getMarkersFile(String strRecordPath) {
		return new File(strRecordPath, MARKERS_FILENAME);
	}

	/**
	 * Appends the marker of a recorded frame as the newest motion event.
	 */
	public static synchronized void addMotionEventMarker(String strRecordPath, String strFramePath) throws IOException {
		String strMarker = getMotionEventMarkerFromFramePath(strRecordPath, strFramePath);
		if (strMarker == null)
			throw new IOException("frame is not under the record path: " + strFramePath);
		OutputStream os = new FileOutputStream(getMarkersFile(strRecordPath), true);
		try {
			os.write((strMarker + "\n").getBytes("UTF-8"));
		}
		finally {
			os.close();
		}
	}

	/**
	 * The motion event markers, oldest first; empty when there are none.
	 */
	public static synchronized String[] getMotionEventMarkers(String strRecordPath) {
		ArrayList<String> markers = new ArrayList<String>();
		File f = getMarkersFile(strRecordPath);
		String strContent = f.exists() ? SdCardUtils.readFromFileNoEx(f.getAbsolutePath()) : null;
		for (String strLine : strContent == null ? new String[0] : strContent.split("\n")) {
			if (strLine.trim().length() > 0)
				markers.add(strLine.trim());
		}
		return markers.toArray(new String[markers.size()]);
	}

	/**
	 * Drops the markers whose frames are gone (recycled or discarded).
	 */
	public static synchronized void pruneMotionEventMarkers(String strRecordPath) {
		String[] markers = getMotionEventMarkers(strRecordPath);
		StringBuilder buf = new StringBuilder();
		for (String strMarker : markers) {
			if (new File(getFramePathFromMotionEventMarker(strRecordPath, strMarker)).exists())
				buf.append(strMarker).append("\n");
		}
		SdCardUtils.writeToFileNoEx(getMarkersFile(strRecordPath).getAbsolutePath(), buf.toString());
	}

	public static String getFramePathFromMotionEventMarker(String strRecordPath, String strMarker) {
		return new File(strRecordPath, strMarker).getAbsolutePath();
	}

	/**
	 * The marker (frame id) of a frame file, or null when the file is not under the record path.
	 */
	public static String getMotionEventMarkerFromFramePath(String strRecordPath, String strFramePath) {
		String strRoot = new File(strRecordPath).getAbsolutePath() + File.separator;
		String strPath = new File(strFramePath).getAbsolutePath();
		if (!strPath.startsWith(strRoot))
			return null;
		return strPath.substring(strRoot.length()).replace(File.separatorChar, '/');
	}

	/**
	 * Splits a marker into its date directory, camera directory, hour, minute and frame file name;
	 * false when it isn't a marker.
	 */
	public static boolean getMotionEventMarkerInfo(String strMarker, Ptr<String> pDatePart, Ptr<String> pCameraDirName,
			Ptr<Integer> pHour, Ptr<Integer> pMinute, Ptr<String> pImageName) {
		String[] parts = strMarker == null ? new String[0] : strMarker.split("/");
		if (parts.length != 4 || parts[1].length() < 5)
			return false;
		int iHour = StringUtils.toint(parts[1].substring(0, 2), -1);
		int iMinute = StringUtils.toint(parts[1].substring(3, 5), -1);
		if (iHour < 0 || iHour > 23 || iMinute < 0 || iMinute > 59)
			return false;
		pDatePart.set(parts[0]);
		pHour.set(iHour);
		pMinute.set(iMinute);
		pCameraDirName.set(parts[2]);
		pImageName.set(parts[3]);
		return true;
	}

	/**
	 * The frame's date and time, then " - camera" when strEvent is a marker rather than a bare
	 * frame file name.
	 *
	 * @param bTimeOnly leaves the date out
	 * @param bWithSeconds keeps the seconds of the time
	 */
	public static String prettyPrintEventTitle(String strEvent, boolean bTimeOnly, boolean bWithSeconds) {
		StringBuilder bufDateTime = new StringBuilder();
		StringBuilder bufName = new StringBuilder();
		getEventParts(strEvent, bufDateTime, bufName, bTimeOnly, bWithSeconds);
		if (bufName.length() > 0)
			bufDateTime.append(" - ").append(bufName);
		return bufDateTime.toString();
	}

	/**
	 * The date and time (with seconds) of the event's frame, and its camera directory name (empty
	 * for a bare frame file name).
	 */
	public static void getEventParts(String strEvent, StringBuilder bufDateTime, StringBuilder bufName) {
		getEventParts(strEvent, bufDateTime, bufName, false, true);
	}

	static void getEventParts(String strEvent, StringBuilder bufDateTime, StringBuilder bufName, boolean bTimeOnly, boolean bWithSeconds) {
		String[] parts = strEvent.split("/");
		String strFileName = parts[parts.length - 1];
		if (parts.length >= 2)
			bufName.append(parts[parts.length - 2]);
		long lMillis = BackgroundRecord.getFrameMillis(strFileName);
		if (lMillis < 0) {
			bufDateTime.append(strFileName);
			return;
		}
		Date date = new Date(lMillis);
		DateFormat timeFormat = StringUtils.getTimeFormat();
		if (!bWithSeconds && timeFormat instanceof SimpleDateFormat)
			timeFormat = new SimpleDateFormat(((SimpleDateFormat) timeFormat).toPattern().replace(":ss", ""));
		if (!bTimeOnly)
			bufDateTime.append(StringUtils.dateToString(date)).append(' ');
		bufDateTime.append(timeFormat.format(date));
	}
}
