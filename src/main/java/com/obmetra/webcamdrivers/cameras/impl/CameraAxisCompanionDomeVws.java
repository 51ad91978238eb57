/*
 * Drives Axis cameras whose live video comes as RTSP carried over a WebSocket, and fetches a
 * single JPEG snapshot when the view is not visible. getRtspUrl and getBitmap both build URLs from
 * the camera instance and a resolution query. That query is picked once from the camera's list of
 * resolutions and cached in _strBestCamResolution. As a result, the screen size and visibility of
 * the first caller fix the resolution for the lifetime of the object.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAxisCompanionDomeVws extends CameraStubRtspManualOverWebSocket {

	public final static String	CAMERA_AXIS_COMPANION_DOME_Vws	= "Axis Companion Dome V (ws)";
	public final static String	CAMERA_AXIS_P3717_WS			= "Axis P3717 (ws)";
	public final static String	CAMERA_AXIS_Q3518_WS			= "Axis Q3518 (ws)";
	final static int			CAPABILITIES					= 4113;
			
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCompanyName, String strModelName) {
			super(strCompanyName, strModelName, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}

	}
	
	public CameraAxisCompanionDomeVws(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Caches the resolution query. Null means not yet computed, and an empty string means the
	 * camera offered no usable size, so nothing is appended. In both cases the camera is queried
	 * at most once per object.
	 */
	String _strBestCamResolution = null;
	@SuppressWarnings("boxing")
	Tuple<Integer, Integer> getVideoModeSize(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		Tuple<Integer, Integer> size = null;
		
		// Turns the one-based instance text into a zero-based index, so "2" gives 1. Text that
		// does not parse gives -1, which is left as is.
		int iCamInstance = StringUtils.toint(m_strCamInstance, -1);
		if (iCamInstance >= 0)
			--iCamInstance;
		
		String strUrl = m_strUrlRoot + "/axis-cgi/param.cgi?action=list&group=Properties.Image.Resolution";
		
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		// Keeps the text after the first '=' of the param.cgi reply, which is the list of modes.
		// When this is null, no size is chosen and the method returns null.
		String strModes = StringUtils.getValueBetween(strResult, "=", null);
		if (strModes != null) {
			// For background fetches the instance is replaced by -1 before a size is chosen.
			if (bIsVisible == false)
				iCamInstance = -1;
			
			boolean bLessThan = true;
			
			size = CameraAxis.tryVideoSize(strModes, iCamInstance, bLessThan, iScreenWidth, iScreenHeight, bIsVisible);
					
			// If the first pass, with bLessThan set, finds no size, the same list is searched
			// again with bLessThan cleared.
			if (size == null) {
				bLessThan = false;
								
				size = CameraAxis.tryVideoSize(strModes, iCamInstance, bLessThan, iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		
		return size;
	}
	
	String getBestCamResolution(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		if (_strBestCamResolution == null) {
			Tuple<Integer, Integer> size = getVideoModeSize(iScreenWidth, iScreenHeight, bIsVisible);
			if (size != null) {
				// For example, a chosen size of 1280x720 gives "resolution=1280x720", ready to
				// append as a query parameter.
				_strBestCamResolution = String.format("resolution=%1$dx%2$d", size.get(), size.get2());
			}
			else
				_strBestCamResolution = "";
		}
		
		return _strBestCamResolution;
	}
	
	final static String	URL_PATH_WS = "/axis-cgi/rtsp-over-websocket?Axis-Orig-Sw=true";
	final static String	URL_PATH_WS_3717 = "/rtsp-over-websocket";
	final static String	URL_PATH_RTSP = "rtsp://whatever/axis-media/media.amp?camera=1&Axis-Orig-Sw=true&fps=3";
	final static String	URL_PATH_RTSP_3717 = "rtsp://whatever/axis-media/media.amp?camera=%1$s&Axis-Orig-Sw=true&fps=3";
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		String strUrlWs;
		String strRtspPath;
		
		String strMakeModel = getProvider().getCameraMakeModel();
		// The Companion Dome uses the axis-cgi WebSocket endpoint and a fixed camera=1. Every
		// other make/model, including P3717 and Q3518, uses the shorter endpoint and the selected
		// instance.
		if (CAMERA_AXIS_COMPANION_DOME_Vws.equals(strMakeModel)) {
			strUrlWs = m_strUrlRoot + URL_PATH_WS;
			strRtspPath = URL_PATH_RTSP;
		}
		else {
			strUrlWs = m_strUrlRoot + URL_PATH_WS_3717;
			String cam = getCamInstance();
			// Instance "5" is sent as the named view "quad" rather than as a number.
			if ("5".equals(cam)) {
				cam = "quad";
			}
			strRtspPath = String.format(URL_PATH_RTSP_3717, cam);
		}
		
		String camResolution = getBestCamResolution(iScreenWidth, iScreenHeight, bIsVisible);
		if (!StringUtils.isEmpty(camResolution))
			strRtspPath = strRtspPath + "&" + camResolution;
		// The RTSP path is not returned but recorded here; the caller gets only the WebSocket URL
		// to connect to.
		setForceDescribePath(strRtspPath);

		return strUrlWs;
	}

	final static String	URL_PATH_IMAGE = "/jpg/%1$s/image.jpg?Axis-Orig-Sw=true";

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		Bitmap bmp;
		// When not visible, one JPEG is fetched over HTTP and scaled down according to the scale
		// state. The visible case uses the inherited stream instead.
		if (bIsVisible == false) {
			String cam = getCamInstance();
			if ("5".equals(cam)) {
				cam = "quad";
			}
			String urlPath = String.format(URL_PATH_IMAGE, cam);

			String strUrlImage = m_strUrlRoot + urlPath;

			String camResolution = getBestCamResolution(iScreenWidth, iScreenHeight, bIsVisible);
			// URL_PATH_IMAGE already carries a query string, so the resolution is joined with '&'.
			if (!StringUtils.isEmpty(camResolution))
				strUrlImage += "&" + camResolution;
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			bmp = WebCamUtils.loadWebCamBitmapManual(strUrlImage, getUsername(), getPassword(), iScaleDown);
		}
		else {
			bmp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return bmp;
	}	

	/**
	 * Returns true because getBitmap takes the snapshot path in the background and the stream path
	 * in the foreground.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
