package com.obmetra.webcamdrivers;

/**
 * SKELETON: completed in Step 2.
 */
public class WebCamUtils {
	public enum TEST_CAMERA_TYPE {
		SEND_NO_REQUEST
	}
}
