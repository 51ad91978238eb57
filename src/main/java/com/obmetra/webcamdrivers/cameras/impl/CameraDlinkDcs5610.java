package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * The D-Link DCS-5610 pan/tilt camera family, whose OEM models (CameraVivotekPz71x1) bring
 * their own video, PTZ, extra buttons and audio; the family shares only the driver's base.
 */
public abstract class CameraDlinkDcs5610 extends CameraInterface.Stub {

	public CameraDlinkDcs5610(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
