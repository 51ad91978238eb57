/*
 * Fetches one still image per call over HTTP from a fixed CGI path under the URL root, using the
 * configured credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVidiObserverXT extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Vidi Observer XT";
	static final int CAPABILITIES = 1;
	static final String URL_PATH_IMAGE = "/__/cgi/image";

	public CameraVidiObserverXT(CameraProviderInterface cameraProviderInterface,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrlSmallImage = new StringBuilder(String.valueOf(m_strUrlRoot)).append(URL_PATH_IMAGE).toString();

		// The scale-down factor depends on whether the view is visible and is passed to the
		// loader, so hidden views can fetch smaller bitmaps.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(),
				iScaleDown);

		return output;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCameraCategory, String strCameraModel) {
			super(strCameraCategory, strCameraModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// Shown to the user because the image request is made as shown, with only the
			// configured credentials and no other login step.
			return "You must enable guest access in the camera settings.";

		}
	};

}
