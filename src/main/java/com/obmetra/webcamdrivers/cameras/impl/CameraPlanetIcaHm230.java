/*
 * Camera driver for several makes that share the Axis-style CGI paths, building on CameraAxis.
 * Frames come first from the audio ffmpeg decoder. Otherwise they come from an MJPEG connection
 * that stays open across calls, or from single JPEG snapshots once MJPEG fails on a newly opened
 * connection. The make/model string read in the constructor fixes three flags: the PTZ speed
 * parameter, RTSP-based audio, and 640x480 image requests. lostFocus closes the shared socket and
 * stream, and the next MJPEG getBitmap reopens them. Pan, relay, IR-cut and autopan commands are
 * single authenticated HTTP GETs with a 15000 ms timeout.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraPlanetIcaHm230 extends CameraAxis {
	public static final String CAMERA_PLANET_ICA_HM230 = "Planet ICA-HM230";
	public static final String CAMERA_PLANET_ICA_HM100 = "Planet ICA-HM100";
	public static final String CAMERA_ROSEWILL_RXS3323 = "Rosewill RXS-3323";
	public static final String CAMERA_ALINK_IPC3 = "A-Link IPC3";
	public static final String CAMERA_TOPICA_788HMP = "Topica TOP-788HMP";
	public static final String CAMERA_AMTK_AM2231D = "A-MTK AMxxxx Series";
	public static final String CAMERA_PLANET_ICA_108W = "Planet ICA-108W";
	
	public static final String CAMERA_AIRLIVE_IP200 = "AirLive IP-200";
	public static final String CAMERA_AIRLIVE_CU720PIR = "AirLive CU/CW-720";
	public static final String CAMERA_AIRLIVE_OD600HD = "AirLive OD-600HD";
	public static final String CAMERA_AIRLIVE_WN2600HD = "AirLive WN/POE-2600HD";
	public static final String CAMERA_SAVITMICRO_IP2000HW = "Savitmicro IP-2000HW";
	public static final String CAMERA_SAVITMICRO_VIJE = "Savitmicro VIJE Series";

	static final int CAPABILITIES = 54031;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Select g726 audio codec in camera's settings. Audio can take some time to start. Some models are very slow to respond to pan/tilt commands.";
		}
	}
	
	public static CameraProviderInterface.CompatibleMakeModel []getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("AirLive", "AirLive OD-325HD", CAMERA_AIRLIVE_IP200),
				new CameraProviderInterface.CompatibleMakeModel("AirLive", "AirLive POE-100HD/200HD/250HD", CAMERA_AIRLIVE_IP200),
				new CameraProviderInterface.CompatibleMakeModel("aGear", "aGear PT2MW", CAMERA_AIRLIVE_IP200),
				new CameraProviderInterface.CompatibleMakeModel("Savitmicro", "Savitmicro IP-1300", CAMERA_SAVITMICRO_IP2000HW),
				new CameraProviderInterface.CompatibleMakeModel("aGear", "aGear PTWW264", CAMERA_AIRLIVE_IP200)

				};			
	}
	/**
	 * Set once in the constructor from the exact make/model string and never changed afterwards.
	 */
	boolean _bUsePtzSpeed, _bRtspAudio, _bJpeg640;
	public CameraPlanetIcaHm230(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
		// Only the exact ICA-HM230 model gets "&speed=10" appended to pan commands.
		_bUsePtzSpeed = cameraProvider.getCameraMakeModel().equals(CAMERA_PLANET_ICA_HM230);
		
		String strMakeModel = cameraProvider.getCameraMakeModel();
		// These four models take the h264 media.amp audio path in createAudio; all others use the
		// Axis-style fromserver.cgi stream.
		_bRtspAudio = CAMERA_SAVITMICRO_IP2000HW.equals(strMakeModel)
			|| CAMERA_AIRLIVE_IP200.equals(strMakeModel)
			|| CAMERA_PLANET_ICA_108W.equals(strMakeModel)
			|| CAMERA_AMTK_AM2231D.equals(strMakeModel);
		
		// Only the CU/CW-720 asks for 640x480; every other model asks for 320x240.
		_bJpeg640 = CAMERA_AIRLIVE_CU720PIR.equals(strMakeModel);
	}
	static final String URL_PATH_IMAGE = "/image.cgi";
	static final String URL_PATH_MJPEG = "/video.cgi";
	static final String RESOLUTION_POSTFIX = "?resolution=320x240";
	static final String RESOLUTION_POSTFIX_640 = "?resolution=640x480";
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// When the audio decoder holds a frame, it is returned and no HTTP request is made.
		Bitmap output = getLastFrameFromAudioFfmpeg();

		if (output == null) {
			String strPostfix;
			// For example, a 320-wide screen gets "?resolution=320x240", while a 480-wide screen
			// gets no postfix and so the camera's default size. On the 640 model, a 480-wide
			// screen gets "?resolution=640x480" and an 800-wide screen gets no postfix.
			if (!_bJpeg640)
				strPostfix = (iScreenWidth <= 320)? RESOLUTION_POSTFIX : "";
			else
				strPostfix = (iScreenWidth <= 640)? RESOLUTION_POSTFIX_640 : "";

			if (bIsVisible && _bUseMjpeg) {
				// Whether this call opened the stream. Only a failure on a fresh connection
				// disables MJPEG; a drop on an established stream just reconnects on the next
				// call.
				boolean bNewConn = (_is == null);
				
				if (_is == null) {
					String strUrl = m_strUrlRoot + URL_PATH_MJPEG + strPostfix;
					
					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						List<Header> headers = _s.getResponseHeadersMap();

						// Uses the boundary found in the response headers, falling back to
						// END_MARKER when none is found.
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					} catch (Exception e) {
						Log.d(TAG, "create mjpeg connection failed", e);
					}
				}
				
				if (_is != null) {
					int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
					try { 
						// Exceptions are swallowed on purpose; a null result drives the fallback
						// below.
						output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					} catch (Exception e) { } // do nothing - will check below that bitmap is null, and so on 
				}

				// The stream is closed on any failure or interrupt, so a broken connection is
				// never reused.
				if (output == null || Thread.currentThread().isInterrupted()) { // then fail back to jpeg
					lostFocus();
					if (bNewConn && !Thread.currentThread().isInterrupted()) {
						_bUseMjpeg = false;
						// Recurses only once: with _bUseMjpeg now false, the nested call takes the
						// snapshot branch.
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
			else {
				// Releases any open MJPEG connection, for instance when the view becomes invisible
				// and snapshots are used instead.
				lostFocus();

				String strUrl = m_strUrlRoot + URL_PATH_IMAGE + strPostfix;
				int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			}
		}
		
		return output;
	}
	
	@Override
	public void lostFocus() {
		// Both fields end up null, which is the signal getBitmap uses to reconnect.
		CloseUtils.close(_is); _is = null;
		WebCamUtils.close(_s); _s = null;
	}
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	/**
	 * Starts true and is only ever set to false, so the JPEG fallback lasts for the life of this
	 * object.
	 */
	boolean _bUseMjpeg = true;
	static final byte[] END_MARKER = "--==".getBytes();
	
	
	@Override
	public boolean panKeyDown(PanDirection val) {
		boolean output = false;
		
		String strUrl = null;
		switch (val) {
		case Left:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=down";
			break;
		default:
			break;
		}
		
		if (strUrl != null) {
			if (_bUsePtzSpeed) strUrl += "&speed=10";
			// The response is ignored, so any of the four directions returns true even if the
			// request fails.
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		
		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// Always addresses output 1: true sends "/" and false sends "\"; iRelay plays no part in
		// the URL.
		String strUrl = m_strUrlRoot + "/axis-cgi/io/output.cgi?action=1:" + ((value == true)? "/" : "\\");
		
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		// Success means only that some response text came back.
		return (text != null)? true : false;
	}

	@Override
	public AudioStub createAudio() { 
		AudioStub output;
		
		if (_bRtspAudio) {
			// Playback comes from the h264 RTSP-style stream at VGA, while recording goes to the
			// same toserver.cgi as the other branch.
			String strUrlPlayback = m_strUrlRoot + "/h264/media.amp?" + "resolution=vga";
			String strUrlRecord = m_strUrlRoot + "/audio/toserver.cgi";
			AudioPlanetIcaHm230 audio = new AudioPlanetIcaHm230(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
			// Asks the audio object to retrieve video as well as audio.
			audio.setRetrieveVideo(true);
			output = audio;
		}
		else {
			String strUrlPlayback = m_strUrlRoot + "/audio/fromserver.cgi?httptype=singlepart";
			String strUrlRecord = m_strUrlRoot + "/audio/toserver.cgi";
			AudioStub audio = new AudioAxisSeries(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
			output = audio;
		}
		
		return output;
	}
	
	/**
	 * Built lazily on first use and then shared by all instances.
	 */
	static ExtraButtons.EXTRA_LABEL []g_extraLabels = null;
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		if (g_extraLabels == null) {
			ArrayList<ExtraButtons.EXTRA_LABEL> list = new ArrayList<ExtraButtons.EXTRA_LABEL>();
			for (ExtraButtons.EXTRA_LABEL label : CameraAxis.g_extraLabels) list.add(label); // add parent
			list.add(ExtraButtons.EXTRA_LABEL.PAN_HORZ);
			// The list always holds one more label than the parent array, so toArray allocates a
			// new array of that type and leaves CameraAxis.g_extraLabels unchanged.
			g_extraLabels = list.toArray(CameraAxis.g_extraLabels);
		}
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		boolean output = false;
		
		String strUrl = null;

		// Only LIGHT_ON, LIGHT_OFF and PAN_HORZ build URLs here. Other labels keep the parent's
		// result because strUrl stays null.
		switch (label) {
		case LIGHT_ON:
			// LIGHT_ON sets IrCutFilter=yes and LIGHT_OFF sets it to no, both through config.cgi.
			strUrl = m_strUrlRoot + "/config.cgi?action=update&ImageSource.I0.DayNight.IrCutFilter=yes";
			break;
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + "/config.cgi?action=update&ImageSource.I0.DayNight.IrCutFilter=no";
			break;
		case PAN_HORZ:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?speed=10&autopan=on";
			break;
		default:
			output = super.extraButtonKeyDown(label);
			break;
		}			
				
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			// A null response, meaning the request failed or timed out after 15000 ms, reports
			// failure.
			if (strHtml != null) {
				output = true;
			}
			else {
				output = false;
			}
		}
		
		return output;
	}
}
