/*
 * Drives a DVR over HTTP: it fetches JPEG snapshots and sends pan, zoom, focus and preset commands
 * as GET requests to cam_ctrl.htm. setCamInstance should run before use, because it sets the
 * zero-based index used in snapshot paths. Control URLs instead pass the raw instance string as
 * Video_Source. Every control call is one authenticated request that counts as successful whenever
 * any response text comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVponDvr extends CameraInterface.Stub {

	/**
	 * Passes CAPABILITIES to the superclass, so the provider advertises this driver's features
	 * without building a camera object.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public static final String CAMERA_VPON_DVR = "VPON DVR";

	public CameraVponDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	static final int CAPABILITIES = 287;

	/**
	 * Zero-based camera index used only by snapshot URLs; it stays 0 until setCamInstance assigns
	 * it.
	 */
	int _iCamInstance;
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Calls toint with 1 as the fallback argument, then subtracts one, so a parsed value of 3
		// becomes index 2 and the snapshot path reads /snapshot2.jpg.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	static final String URL_PATH_JPEG = "/snapshot%1$d.jpg";
	static final String URL_PATH_JPEG_SMALL = "/snapshot_hq%1$d.jpg";
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

		// Widths of 320 and above choose /snapshot%d.jpg, and narrower screens choose
		// /snapshot_hq%d.jpg.
		String strPathFormat = (iScreenWidth >= 320) ? URL_PATH_JPEG : URL_PATH_JPEG_SMALL;
		// The format refers only to argument 1; String.format ignores the extra width and height
		// arguments.
		String strFile = m_strUrlRoot + String.format(strPathFormat, _iCamInstance, iScreenWidth, iScreenHeight);
		// The scale-down factor comes from the shared scale state, depends on whether the view is
		// visible, and is handed to the loader.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strFile, getUsername(), getPassword(), iScaleDown);
		return bmp;
	}

	public boolean gotoHomePosition() {
		// Home is sent as a call to preset 0, with the unmodified instance string as Video_Source.
		String strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_preset_0_call=1", getCamInstance());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	public boolean gotoPreset(int iPreset) {
		// iPreset is inserted unchanged as the preset number in the parameter name.
		String strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_preset_%2$d_call=1", getCamInstance(), iPreset);

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}


	@Override
	public boolean panKeyDown(PanDirection direction) {
		boolean bRet = false;
		
		String strUrl = null;
		// Any direction other than these four leaves strUrl null, so no request is sent and false
		// is returned.
		switch(direction) {
			case Left:
				strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_left=1", getCamInstance());
				break;
			case Right:
				strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_right=1", getCamInstance());
				break;
			case Up:
				strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_up=1", getCamInstance());
				break;
			case Down:
				strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_down=1", getCamInstance());
				break;
		}
		
		if( null!= strUrl) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strHtml != null ;
		}

		return bRet;

	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM direction) {
		boolean bRet = false;
		
		String strUrl = null;
		// As with panning, a value other than IN or OUT sends nothing and returns false.
		switch(direction) {
			case IN:
				// /cam_ctrl.htm?Video_Source=1&Speed=1&camctrl_zoomin=1
				strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_zoomin=1", getCamInstance());
				break;
			case OUT:
				strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_zoomout=1", getCamInstance());
				break;
		}
		
		if( null!= strUrl) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strHtml != null ;
		}
		
		return bRet;
	}
	
	/**
	 * Array order sets the button index: button 0 maps to focus near (fnear) and button 1 to focus
	 * far (ffar).
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =  {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton) {
		ExtraButtons.EXTRA_LABEL ilRet = ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
		return ilRet;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL on) {
		String strUrl = null;
		switch(on) {
			case FOCUS_DECR:
				strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_fnear=1", getCamInstance());
				break;
			case FOCUS_INCR:
				strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_ffar=1", getCamInstance());
				break;
		}
		
		// Only a null response counts as failure; the body text is never inspected.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bRet = strHtml != null ;
		return bRet;
	}

}
