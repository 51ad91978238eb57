package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;

/**
 * The channel selection of the HR-04 DVRs, which other DVRs of their maker share
 * (CameraTibetsystemH264Dvr): a request names its channels by a bit mask in hex.
 */
public class CameraHr04Dvr2 {

	/**
	 * The mask of the 1-based channel of the camera instance, in hex: "3" gives "4"; a missing
	 * or bad instance is channel 1.
	 */
	public static String getCamInstanceHex(String strCamInstance) {
		return Integer.toHexString(1 << (StringUtils.toint(strCamInstance, 1) - 1));
	}
}
