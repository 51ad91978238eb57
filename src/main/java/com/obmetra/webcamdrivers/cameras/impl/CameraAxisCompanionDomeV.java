/*
 * Builds the URLs for single JPEG frames and MJPEG video from Axis cameras, adding a resolution
 * parameter picked from the sizes the camera reports. getJpegUrl and getMjpegUrl both go through
 * getBestCamResolution, which on its first call queries the camera's resolution list and asks
 * CameraAxis.tryVideoSize for a size, then keeps the parameter text for the object's lifetime.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAxisCompanionDomeV extends CameraStubMjpeg {

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
		
		@Override
		public boolean isDvr() {
			// not a DVR
			return false;
		}
	}

	public static final String CAMERA_AXIS_Q3518 = "Axis Q3518";
	public static final String CAMERA_AXIS_COMPANION_DOME_V = "Axis Companion Dome V";
	
	public CameraAxisCompanionDomeV(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	

	Tuple<Integer, Integer> getVideoModeSize(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Tuple<Integer, Integer> size = null;
		
		// A Ch.# entry that isn't a number gives -1; a number is made 0-based, so "1" becomes 0
		// and "0" becomes -1.
		int iCamInstance = StringUtils.toint(m_strCamInstance, -1);
		if (iCamInstance >= 0) {
			// video camera numbers are 0 based
			--iCamInstance;
		}

		
		// get URL to get camera supported resolutions
		String strUrl = m_strUrlRoot + "/axis-cgi/param.cgi?action=list&group=Properties.Image.Resolution";
		
		String strHtml = WebCamUtils.loadWebCamTextManual(
			strUrl, 
			getUsername(), 
			getPassword(), 
			15000);

		// take the value after the first "="
		String strValue = StringUtils.getValueBetween(strHtml, "=", null);
		if (strValue != null) {
			// now choose which video size to use
			
			// ignore the camera instance unless the UI wants visible output
			if (!bIsVisible) {
				// -1 passes no instance to tryVideoSize when the output isn't visible.
				iCamInstance = -1;
			}
			// The first try passes true and the second false; the second runs only when the first
			// finds no size.
			size = CameraAxis.tryVideoSize(strValue, iCamInstance, true, iScreenWidth, iScreenHeight, bIsVisible);
			
			// if not found, try again without the restriction
			if (size == null) {
				size = CameraAxis.tryVideoSize(strValue, iCamInstance, false, iScreenWidth, iScreenHeight, bIsVisible);
			}
		}

		return size;
	}
	
	/**
	 * Set on the first call only: that call's screen size and visibility decide the resolution for
	 * every later URL, and an empty string records that no size was found, so the camera isn't
	 * queried again.
	 */
	String _strBestCamResolution = null;
	String getBestCamResolution(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		if (_strBestCamResolution == null) {
			Tuple<Integer, Integer> res = getVideoModeSize(iScreenWidth, iScreenHeight, bIsVisible);
			if (res != null) {
				// A size of 640 by 480 gives resolution=640x480.
				_strBestCamResolution = String.format("resolution=%1$dx%2$d", res.get(), res.get2());
			} else {
				_strBestCamResolution = "";
			}
		}
		return _strBestCamResolution;
	}
	
	static final String URL_PATH_IMAGE = "/jpg/1/image.jpg?Axis-Orig-Sw=true";
	static final String URL_PATH_MJPEG = "/mjpg/1/video.mjpg?Axis-Orig-Sw=true";
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strPath = URL_PATH_IMAGE;
		
		String strResolution = getBestCamResolution(iScreenWidth, iScreenHeight, bIsVisible);
		if (!StringUtils.isEmpty(strResolution)) {
			// Joined with & because the path already carries a query, giving e.g.
			// /jpg/1/image.jpg?Axis-Orig-Sw=true&resolution=640x480.
			strPath += "&" + strResolution;
		}
		
		return m_strUrlRoot + strPath;
	}
	
	
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strPath = URL_PATH_MJPEG;
		
		String strResolution = getBestCamResolution(iScreenWidth, iScreenHeight, bIsVisible);
		if (!StringUtils.isEmpty(strResolution)) {
			strPath += "&" + strResolution;
		}
		
		return m_strUrlRoot + strPath;
	}
	
	static final int CAPABILITIES = 17;
}
