/*
 * Adapts the inherited Aviosys-series driver to a camera that takes its moves through MoveCam.cgi.
 * The constructor switches on MJPEG in the inherited state. Home, preset, pan and the four extra
 * buttons each map to one Dir value sent as a single GET, and a non-null response counts as
 * success. g_extraLabels fixes the order of the extra buttons. extraButtonKeyDown turns a chosen
 * label back into its command, so the two must list the same labels.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraOritePt300 extends CameraAviosys9000n9100Series {
	public static final String CAMERA_ORITE_PT300 = "Orite PT-300";
	
	static final int CAPABILITIES = 0x100F;
	
	static final String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";
	static final String URL_PATH_MJPEG = "/GetData.cgi?Status=false";
	static final byte[] END_MARKER = "--WIN".getBytes();

	/**
	 * Positions 0 to 3 give the extra-button order that getExtraButtonLabel looks up; for example,
	 * button 2 is PATROL, which extraButtonKeyDown sends as Dir=PatrolP.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
			ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PAN_VERT,
			ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP,
	};

	public CameraOritePt300(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Set after super() returns, so it replaces whatever the parent constructor left in this
		// field.
		m_bUseMjpeg = true;
	}

	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Home&Step=0";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// Unlike home and pan, this query carries bare PresetPoint and Move flags before Num, so
		// preset 3 ends in Num=3.
		String strUrl = m_strUrlRoot + "/MoveCam.cgi?PresetPoint&Move&Num=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// Directional moves always use Step=10, while home and the extra buttons use Step=0. Any
		// other direction sends nothing and returns false.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Left&Step=10";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Right&Step=10";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Up&Step=10";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Down&Step=10";
			break;
		}
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (text != null);
		}
		return output;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;		
		String strUrl = null;
		// A label missing from g_extraLabels matches no case, so strUrl stays null and the method
		// returns false without a request.
		switch (extra) {
		case PAN_HORZ:
			strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=PatrolX&Step=0";
			break;
		case PAN_VERT:
			strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=PatrolY&Step=0";
			break;
		case PATROL:
			strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=PatrolP&Step=0";
			break;
		case STOP:
			strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Stop&Step=0";
			break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (strHtml != null);
		}		
		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
