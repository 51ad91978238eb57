package com.obmetra.webcamdrivers.cameras;

import com.obmetra.motiondetection.MotionDetection;

/**
 * The viewer's own bits of a camera's option bits (CameraRow.bitOptions), beside those that the
 * drivers read through CameraInterface.isOptionSet. MOTION_DETECTION turns motion detection on;
 * the two bits above it pick its sensitivity, neither of them meaning medium.
 */
public class PerCameraBitOptions
{
	public static final long MOTION_DETECTION = 16777216L;
	public static final long MOTION_SENSITIVITY_LOW = 33554432L;
	public static final long MOTION_SENSITIVITY_HIGH = 67108864L;

	public static MotionDetection.SENSITIVITY getMotionSensitivity(long lBitOptions)
	{
		if ((lBitOptions & MOTION_SENSITIVITY_HIGH) != 0)
			return MotionDetection.SENSITIVITY.HIGH;
		if ((lBitOptions & MOTION_SENSITIVITY_LOW) != 0)
			return MotionDetection.SENSITIVITY.LOW;
		return MotionDetection.SENSITIVITY.MEDIUM;
	}
}
