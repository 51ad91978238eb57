/*
 * Controls a pan/tilt network camera over plain HTTP. Snapshots come from a fixed image path,
 * while pan, home and extra-button actions each request a "/cmmd=" path under the root URL with
 * the stored credentials. Every action reports success only by whether a text response came back,
 * not by what it says. Extra buttons take two steps: a caller asks getExtraButtonLabel for the
 * label at an index in g_extraLabels, then passes that label to extraButtonKeyDown, which picks
 * the command path.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraUnknownFoscamLookalike1 extends CameraInterface.Stub {
	public static final String CAMERA_UNKNOWN_FOSCAM_LOOKALIKE1 = "WPA Wifi P/T IP Cam";
	static final int CAPABILITIES = 11;

	static final String URL_PATH_IMAGE = "/image.jpg";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraUnknownFoscamLookalike1(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		// The scale factor depends on whether the view is visible and is handed to the bitmap
		// loader along with the credentials.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/cmmd=290301";
		// The request passes 15000 as the loader's time limit, the same value every command here
		// uses.
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// Only the four listed directions build a URL; any other direction sends no request, and
		// the method returns false.
		switch(pan) {
		case Left: strUrl = m_strUrlRoot + "/cmmd=290001"; break;
		case Right: strUrl = m_strUrlRoot + "/cmmd=290002"; break;
		case Up: strUrl = m_strUrlRoot + "/cmmd=290003"; break;
		case Down: strUrl = m_strUrlRoot + "/cmmd=290004"; break;
		}
		if( strUrl != null ) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null;
		}
		return output;
	}
	
	/**
	 * Array order fixes the button indices, so index 0 is PAN_HORZ and index 4 is NIGHT_MODE.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
		ExtraButtons.EXTRA_LABEL.OUTDOOR_MODE,
		ExtraButtons.EXTRA_LABEL.INDOOR_MODE,
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
	};
	
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel( g_extraLabels, buttonIndex );
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		
		String strPath = null;
		// Each label in g_extraLabels maps to one command path; INDOOR_MODE sends two codes joined
		// in a single path.
		switch(extraLabel) {
		case OUTDOOR_MODE: strPath = "/cmmd=1E01"; break;
		case INDOOR_MODE: strPath = "/cmmd=1E00&1D00"; break;
		case NIGHT_MODE: strPath = "/cmmd=1D01"; break;
		case PAN_HORZ: strPath = "/cmmd=290404"; break;
		case PAN_VERT: strPath = "/cmmd=290405"; break;
		}
		
		String strUrl = m_strUrlRoot + strPath;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = strHtml != null;
		return output;
	}
}
