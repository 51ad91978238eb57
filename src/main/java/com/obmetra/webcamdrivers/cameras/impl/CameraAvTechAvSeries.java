/*
 * Builds HTTP CGI URLs on the camera's root for still JPEG and MJPEG frames, PTZ presets, serial
 * pan/zoom writes and IR light control. Each command is one authenticated request through
 * WebCamUtils.loadWebCamTextManual with a 15000 ms timeout, and it counts as success when any
 * response text comes back. createAudio opens an RTSP stream on /live/h264_ulaw that may also
 * retrieve video. getBitmap takes the last frame from that stream first and falls back to the
 * superclass's HTTP fetch.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/** MJPEG camera. */
public class CameraAvTechAvSeries extends CameraStubMjpeg {

	public static final String CAMERA_AVTECH_322 = "AVTECH AVx 322";
	public static final String CAMERA_AVTECH_252 = "AVTECH AVx 252";
	public static final String CAMERA_AVTECH_AVN812 = "AVTECH AVN812";
	public static final String CAMERA_ALLNET_2297 = "Allnet ALL2297";
	public static final String CAMERA_LOGILINK_WC0016 = "Logilink WC0016";
	
	 static final String URL_PATH_IMAGE = "/cgi-bin/guest/Video.cgi?media=JPEG";
	 static final String URL_PATH_MJPEG = "/cgi-bin/guest/Video.cgi?media=MJPEG";
	static final String URL_PATH_VIDEO = "/live/h264_ulaw";
	
	
	/**
	 * Passed unchanged to the provider base class by CameraProvider below.
	 */
	static final int CAPABILITIES = 4367;
	/**
	 * %1$s is filled with the resolution token, so the JPEG or MJPEG path ends in, for example,
	 * &resolution=VGA.
	 */
	static final String RESOLUTION_POSTFIX = "&resolution=%1$s";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraAvTechAvSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strResolution = bIsVisible ? "VGA" : "CIF";
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE + String.format(RESOLUTION_POSTFIX, strResolution);
		return strUrl;
	}
	
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Uses the same VGA/CIF rule as getJpegUrl, so both paths always ask for the same
		// resolution.
		String strResolution = bIsVisible ? "VGA" : "CIF";
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG + String.format(RESOLUTION_POSTFIX, strResolution);
		return strUrl;
	}

	// prefer the video frame decoded by the audio stream, if there is one
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap ret = getLastFrameFromAudioFfmpeg();
		// The HTTP path in the superclass is used only when the stream has no frame to give.
		if(ret == null) {
			ret = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		return ret;
	}

	@Override
	public boolean gotoHomePosition() {
		// Home is preset number 0, so this sends the same request as gotoPreset(0).
		String strUrl = m_strUrlRoot + "/cgi-bin/user/PTZ.cgi?action=goto&preset_no=0";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		// iPreset is appended as given with no range check, so the camera's reply decides the
		// result for unknown or negative numbers.
		String strUrl = m_strUrlRoot + "/cgi-bin/user/PTZ.cgi?action=goto&preset_no=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean ret = false;
		String strUrl = null;
		// Each direction writes its own fixed byte sequence, passed as is, to serial channel 1 of
		// device MASTER. Any other direction leaves strUrl null, so no request is sent and false
		// is returned.
		switch(pan) {
			case Left:
				strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20BF%20FF%2015%2000%2023";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%207F%20FF%20D5%2000%2023";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20EF%20FF%2045%2000%2023";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20DF%20FF%2035%2000%2023";
				break;
			default:
		}
		if(strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			ret = strHtml != null;
		}
		
		return ret;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean ret = false;
		String strUrl = null;
		// IN and OUT each write a fixed serial sequence in the same way as panKeyDown. Any other
		// value sends nothing and returns false.
		switch(dir) {
			case IN:
				strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20FE%20FF%2054%2000%2023";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20FD%20FF%2053%2000%2023";
				break;
			default:
		}
		if(strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			ret = strHtml != null;
		}
		
		return ret;
	}
	
	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot + URL_PATH_VIDEO;
		// The RTSP address is built on the same root as the HTTP calls, and the credentials go to
		// AudioFfmpeg separately.
		AudioFfmpeg ret = new AudioFfmpeg(strUrl, getUsername(), getPassword());
		// Unless option 32 is set, the stream is also asked to retrieve video.
		if(!isOptionSet(32)) {
			ret.setRetrieveVideo(true);
		}
		return ret;
	}

	/**
	 * The order of this array sets the order of the extra buttons that getExtraButtonLabel looks
	 * up by index.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}	

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null;
		// LIGHT_OFF sets IRControl.Value to 2 and LIGHT_ON sets it to 0. As with the other
		// commands, true only means the camera returned text.
		switch(extra) {
			case LIGHT_OFF:
				strUrl = m_strUrlRoot + "/cgi-bin/user/Config.cgi?action=set&Camera.General.IRControl.Value=2";
				break;			
			case LIGHT_ON:
				strUrl = m_strUrlRoot + "/cgi-bin/user/Config.cgi?action=set&Camera.General.IRControl.Value=0";
				break;			
			default:
		}
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean ret = (strHtml != null);			
		return ret;
	}	
}
