/*
 * Fetches JPEG snapshots from an Everfocus DVR's mobile-viewing path, one channel per camera
 * instance. The first getBitmap call resolves the real URL root by following an HTTP 302 redirect
 * from m_strUrlRoot and caches it in _strRealUrlRoot. Every later frame reuses that root. If the
 * redirect cannot be resolved, null is returned and resolution is tried again on the next call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraEverfocusEcorDvr extends CameraInterface.Stub {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory,
					strModel,
					CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Must enable MJPEG for Mobile Viewing in DVR settings. For ECOR264 and " +
					"EPARA264 models.";
		}
		
	}
	/**
	 * Lists extra models this driver also serves. The EDRHD4H4 is mapped to the EPARA model name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel cmm[] = {
				new CameraProviderInterface.CompatibleMakeModel("Everfocus", "Everfocus EDRHD4H4", CAMERA_EVERFOCUS_EPARA),
		};
		return cmm;
	}	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output;
		
		// resolve the real url root once, following an HTTP 302 redirect
		if (_strRealUrlRoot == null) 
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		if (_strRealUrlRoot == null) 
			output = null;
		else {
			// URL_PATH_IMAGE takes the camera instance as its only argument, so instance 2 gives
			// the real root followed by /m/camera2.jpg.
			String strUrlSmallImage = _strRealUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
			// The scale-down factor depends on whether the view is visible and is passed on to the
			// bitmap loader.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		}		
		return output;
	}
	static final String URL_PATH_IMAGE = "/m/camera%1$s.jpg";
	public static final String CAMERA_EVERFOCUS_ECOR = "Everfocus ECOR";
	public static final String CAMERA_EVERFOCUS_EPARA = "Everfocus EPARA";
	public CameraEverfocusEcorDvr(CameraProviderInterface sci, String strUrlRoot, String strUsername, String strPassword) {
		super(sci, strUrlRoot, strUsername, strPassword);
	}
	static final int CAPABILITIES = 17;


	/**
	 * Null until resolved. The shown code never resets it once it is set, so the first resolved
	 * root is used for every later frame.
	 */
	String _strRealUrlRoot;
}
