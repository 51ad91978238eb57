package com.obmetra.motiondetection;

import android.graphics.Bitmap;

/**
 * SKELETON placeholder of the frame-difference motion detector (owned by the licence/ads/viewer
 * infrastructure step), with the members that the matrix view and the recorder call. It never
 * detects motion.
 */
public class MotionDetection {

	public enum SENSITIVITY {
	}

	public void setSensitivity(SENSITIVITY eSensitivity) {
	}

	public void queueFrame(Bitmap frame, boolean bNewConn) {
	}

	public boolean needProcessing() {
		return false;
	}

	public void doProcessing() {
	}

	public boolean wasMotionDetected() {
		return false;
	}

	public boolean wasMotionDetectedRepeatedly() {
		return false;
	}
}
