package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Grandtec's Wi-Fi camera, an Aviosys camera under Grandtec's name (Grandtec's video server is
 * an Aviosys 9100B too): the snapshots and audio of CameraAviosys9000n9100Series.
 */
public class CameraGrandtecWifiCam extends CameraAviosys9000n9100Series {

	public CameraGrandtecWifiCam(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
