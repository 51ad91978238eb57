package com.obmetra.webcamdrivers.cameras;

import android.content.Context;

/**
 * SKELETON: completed in Step 3 (this placeholder only lets CameraRow compile before the merge).
 */
public class CameraFactory {
	public static CameraFactory getSingleton() {
		return new CameraFactory();
	}

	public CameraInterface createCamera(Context context, String strType, String strUrl, String strUsername, String strPassword, String strCamInstance) {
		return null;
	}
}
