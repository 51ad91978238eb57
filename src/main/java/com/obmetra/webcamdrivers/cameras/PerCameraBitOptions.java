package com.obmetra.webcamdrivers.cameras;

import com.obmetra.motiondetection.MotionDetection;

/**
 * SKELETON placeholder of the per-camera option bits (owned by the licence/ads/viewer
 * infrastructure step), with the member that the matrix view and the recorder call.
 */
public class PerCameraBitOptions {

	public static MotionDetection.SENSITIVITY getMotionSensitivity(long lBitOptions) {
		return null;
	}
}
