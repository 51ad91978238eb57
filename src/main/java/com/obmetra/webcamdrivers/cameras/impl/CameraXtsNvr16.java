/*
 * Fetches one JPEG snapshot per call from a recorder. The channel is chosen by putting the cam
 * instance string into the snapshot URL. Nothing is kept between calls, so every getBitmap is a
 * fresh request, scaled down by the current scale state.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraXtsNvr16 extends CameraInterface.Stub {

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public final static String CAMERA_XTS_NVR16 = "XTS XTS-NVR16";

	// snapshot of the camera channel given by the cam instance
	final static String URL_PATH_IMAGE = "/snapshot.cgi?camera=%1$s";

	// combined capability flags
	final static int CAPABILITIES = 17;

	public CameraXtsNvr16(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		// Only passes the value to the superclass; getBitmap reads it back through getCamInstance.
		super.setCamInstance(strCamInstance);
	}

	/**
	 * Loads a snapshot of the current camera channel.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The cam instance fills the %1$s slot; for example, an instance of 3 yields m_strUrlRoot
		// + "/snapshot.cgi?camera=3".
		String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());

		// The scale-down factor depends on whether the view is visible, so hidden views can
		// request a different scale.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return output;
	}

}
