/*
 * Drives a camera over HTTP. getBitmap asks the camera for a JPEG at the screen's size, and the
 * pan/tilt methods each send one GET to a ptz CGI, sending the base class's username and password
 * with every request. A call counts as successful when the response body is non-null. The nested
 * CameraProvider registers the model with this class's CAPABILITIES value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraOptivision extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Optivision OV Series";
	
	/**
	 * The two format arguments are width, then height, so a 320 by 240 screen yields
	 * resolution=320x240 in the query.
	 */
	static final String URL_PATH_IMAGE = "/jpg/image.cgi?date=1&clock=1&resolution=%1$dx%2$d";

	public CameraOptivision (CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
	}

	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final int CAPABILITIES = 0x800F;	
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
		// The scale-down factor depends on whether the view is visible, so the same URL can be
		// decoded at a different factor for a hidden view than for a visible one.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return output;
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/ptz.cgi?move=home";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Success means only that some text came back; the body is never inspected, so an error
		// page from the camera still returns true.
		return text != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/ptz.cgi?gotoserverpresetno=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}
	
	@Override
	public boolean setPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/ptzconfig.cgi?setserverpresetno=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// Any direction other than these four leaves strUrl null, so no request is sent and the
		// method returns false.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/ptz.cgi?move=left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/ptz.cgi?move=right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/ptz.cgi?move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/ptz.cgi?move=down";
			break;
		}
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (text != null);
		}
		return output;
	}
}
