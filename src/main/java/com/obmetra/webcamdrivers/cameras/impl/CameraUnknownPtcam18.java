/*
 * Drives a camera over plain HTTP: snapshots come from one fixed JPEG path, and every pan, zoom,
 * preset, relay and extra-button action is a single authenticated GET to a CGI script with a
 * numeric code. Each control method builds its URL from m_strUrlRoot and sends it through
 * WebCamUtils.loadWebCamTextManual with the stored credentials and a 15 second timeout. Most of
 * them treat any non-null reply as success. Audio comes separately over RTSP, from a stream chosen
 * by the camera instance field. The nested provider registers the model with the capability flags
 * and points users to the Ch.# field.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * Declares only static fields; the URL root, credentials, options and camera instance it uses come
 * from the Stub base.
 */
public class CameraUnknownPtcam18 extends CameraInterface.Stub {
	public static final String CAMERA_PTCAM18="PTCam-18";
	public static final String CAMERA_OVISLINK_OC700="OvisLink OC-700";	
	public static final String CAMERA_TCLINK_ADC3008_3018="TCLINK ADC-3008/3018";
	public static final String CAMERA_TCLINK_ANC808_818="TCLINK ANC-808/818";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public boolean isDvr() { return false; }
		
		@Override
		public String getComment() {
			return "Enter stream number in the Ch.# field.";
		}
		
	}
	
	// capability flags combined
	static final int CAPABILITIES=4895;
	
	/**
	 * Appended directly to m_strUrlRoot, so a root ending in a slash gives a double slash in the
	 * request path.
	 */
	static final String URL_PATH_IMAGE="/imagep/picture.jpg";
	
	/**
	 * Order here is button order: getExtraButtonLabel maps a button index into this array, and
	 * each entry has a case in extraButtonKeyDown.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels=new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR
		, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS
		, ExtraButtons.EXTRA_LABEL.FOCUS_INCR
		, ExtraButtons.EXTRA_LABEL.IRIS_DECR
		, ExtraButtons.EXTRA_LABEL.AUTO_IRIS
		, ExtraButtons.EXTRA_LABEL.IRIS_INCR
		, ExtraButtons.EXTRA_LABEL.PAN_HORZ
		, ExtraButtons.EXTRA_LABEL.PATROL
		, ExtraButtons.EXTRA_LABEL.STOP
	};

	/**
	 * Minimal constructor
	 * @param strUrlRoot eg: http://192.168.1.109/
	 * @param strUsername
	 * @param strPassword
	 */
	public CameraUnknownPtcam18(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
		// The scale-down factor comes from the shared scale state and can differ when the view is
		// not visible.
		int iScaleDown= getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return output;
	}
	
	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=3";
		// The reply body is never parsed; only a null reply, from failure or timeout, counts as
		// failure.
		final int iTimeoutMs = 15 * 1000;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl
				, getUsername(), getPassword(), iTimeoutMs);
		return strHtml!=null;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		// The preset number is sent unchecked, e.g. iPreset 3 yields
		// /cgi-bin/camctrl.cgi?recall=3.
		String strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?recall=" + String.valueOf(iPreset);
		final int iTimeoutMs = 15 * 1000;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl
				, getUsername(), getPassword(), iTimeoutMs);
		return strHtml!=null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strUrl=null;
		// Move codes: 1 up, 2 left, 4 right, 5 down, with 3 used for home. Any other direction
		// leaves strUrl null, so no request is sent and false is returned.
		switch (pan) {
		case Left: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=2"; break;
		case Right: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=4"; break;
		case Up: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=1"; break;
		case Down: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=5"; break;
		}
		final int iTimeoutMs = 15 * 1000;
		boolean bSuccess=false;
		if (strUrl!=null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl
					, getUsername(), getPassword(), iTimeoutMs);
			bSuccess = strHtml!=null;
		}
		return bSuccess;
	}
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		String strUrl=null;
		// Only IN and OUT build a URL. Once the request is sent, success is reported whatever the
		// reply.
		switch (dir) {
		case IN: strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=1"; break;
		case OUT: strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=2"; break;
		}
		final int iTimeoutMs = 15 * 1000;
		boolean bSuccess=false;
		if (strUrl!=null) {
			WebCamUtils.loadWebCamTextManual(strUrl
					, getUsername(), getPassword(), iTimeoutMs);
			bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// iRelay is not used, so every relay number sends the same request: true sends Digital=14,
		// false sends Digital=15.
		String strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?Digital=" + (value ? "14" : "15");
		final int iTimeoutMs = 15 * 1000;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl
				, getUsername(), getPassword(), iTimeoutMs);
		return strHtml!=null;
	}
	
	@Override
	public AudioStub createAudio() {
		// Falls back to 2 when m_strCamInstance is not a number. For example, instance "1" gives
		// /live1.sdp.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 2);

		String strUrl = m_strUrlRoot + String.format("/live%1$d.sdp", iCamInstance);
		// Kept as AudioFfmpeg, because the cast below needs this concrete type.
		AudioStub output = new AudioFfmpeg(strUrl, getUsername(), getPassword());

		// option 32: user decides whether video is retrieved along with audio
		if (!isOptionSet(32)) {
			((AudioFfmpeg)output).setRetrieveVideo(true);
		}
		
		return output;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl=null;
		// Lens actions use ccdctrl.cgi move codes 3 to 8, with each decrease/increase pair in
		// adjacent codes. Auto movement uses camctrl.cgi auto codes 6 to 8.
		switch (extra) {
		case FOCUS_DECR: strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=3"; break;
		case AUTO_FOCUS: strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=7"; break;
		case FOCUS_INCR: strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=4"; break;
		case IRIS_DECR: strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=6"; break;
		case AUTO_IRIS: strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=8"; break;
		case IRIS_INCR: strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=5"; break;
		case PAN_HORZ: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=6"; break;
		case PATROL: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=8"; break;
		case STOP: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=7"; break;
		}
		final int iTimeoutMs = 15 * 1000;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl
				, getUsername(), getPassword(), iTimeoutMs);
		return strHtml!=null;
	}
}
