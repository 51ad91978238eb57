/*
 * Loads a DVR channel's JPEG snapshot over HTTP from a fixed mobile image path, with the channel
 * number zero-padded to two digits.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvermediaNvSeries extends CameraInterface.Stub {
	public static final String CAMERA_AVERMEDIA_NV = "Avermedia NV Series";
	public static final String CAMERA_SPECO_TECH_PCPRO = "Speco Tech PCPRO DVR";
	static final int CAPABILITIES = 17;
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) { super(strCategory, strModel, CAPABILITIES); }
		@Override
		public String getComment() {
			return "You must enable HandyViewer in the DVR settings.";
		}
	}

	/**
	 * %1$s takes the instance, so instance "03" gives /mobile/channel03.jpg.
	 */
	static final String URL_PATH_IMAGE = "/mobile/channel%1$s.jpg";

	public CameraAvermediaNvSeries(CameraProviderInterface camMan, String strUrlHost, String strUsername, String strPassword) {
		super(camMan, strUrlHost, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strInstance) {
		// A single-character instance is zero-padded, so "3" becomes "03"; longer values pass
		// through unchanged.
		if (strInstance.length() == 1)
			strInstance = "0"+strInstance;
		super.setCamInstance(strInstance);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The lock is the class object, so fetches from every instance of this driver run one at a
		// time, whatever their host.
		synchronized (CameraAvermediaNvSeries.class) {
			String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
			return output;
		}
	}
}
