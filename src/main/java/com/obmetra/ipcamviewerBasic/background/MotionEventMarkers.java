package com.obmetra.ipcamviewerBasic.background;

/**
 * SKELETON (placeholder of Step 9's motion event markers): no recorded frame.
 */
public class MotionEventMarkers {
	public static String getFramePathFromMotionEventMarker(String strRecordPath, String strMarker) {
		return null;
	}
}
