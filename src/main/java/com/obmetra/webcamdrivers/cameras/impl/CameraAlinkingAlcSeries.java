/*
 * Drives a family of network cameras over HTTP CGI calls, producing frames, pan/zoom/focus moves,
 * presets, a relay toggle and image adjustments. getBitmap first takes any frame from the RTSP
 * reader built by createAudio. Without one, it reads a persistent MJPEG stream while the view is
 * visible, or fetches single images otherwise. The stream, its socket and its end marker are
 * shared fields that lostFocus closes and clears, so the next visible call reconnects. Brightness,
 * contrast and saturation are cached after one parameter listing and then stepped locally before
 * each update is sent.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraAlinkingAlcSeries extends CameraInterface.Stub {
	public static final String CAMERA_VISIONXIP_9852W = "VISIONxIP 9852w";
	public static final String CAMERA_TELCA_TC9852 = "TELCA TC-9852";
	public static final String CAMERA_TELCA_TC9751 = "TELCA TC-9751";
	public static final String CAMERA_ASANTE_VOYAGER = "Asante Voyager I/II";
	public static final String CAMERA_3SVISION_N_SERIES = "3SVision N Series";
	public static final String CAMERA_ALC_SERIES = "Alinking ALC Series";
	
	/**
	 * Each entry lists a make, a model name and the existing model constant it maps to, so those
	 * extra models reuse this driver under that constant.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { 
				new CameraProviderInterface.CompatibleMakeModel("VISIONxIP", "VISIONxIP 9851w", CAMERA_VISIONXIP_9852W),
				new CameraProviderInterface.CompatibleMakeModel("Asante", "Asante Voyager SmartBot", CAMERA_ASANTE_VOYAGER),
				new CameraProviderInterface.CompatibleMakeModel("Alinking", "Alinking N9071", CAMERA_ALC_SERIES),
				new CameraProviderInterface.CompatibleMakeModel("Alinking", "Alinking N3071", CAMERA_ALC_SERIES),
				new CameraProviderInterface.CompatibleMakeModel("Alinking", "Alinking N1072", CAMERA_ALC_SERIES),
				new CameraProviderInterface.CompatibleMakeModel("3svision", "3svision N6071", CAMERA_TELCA_TC9751),
		};
	}	
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}		
	}
	
	/**
	 * Passed unchanged to every CameraProvider built for this driver.
	 */
	static final int CAPABILITIES = 37647;
	
	public CameraAlinkingAlcSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(2, 2);
		// MJPEG starts enabled; getBitmap turns it off after a failed or empty stream, and nothing
		// shown turns it back on.
		m_bUseMjpeg = true;
	}
	
	/**
	 * The open MJPEG stream, or null when none is open; getBitmap reads it and lostFocus closes
	 * and nulls it together with _s.
	 */
	InputStream _is;
	/**
	 * Set from the stream's response headers when a connection opens, and used to split frames
	 * until lostFocus drops the connection.
	 */
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;
	boolean m_bUseMjpeg;

	final static String URL_PATH_MJPEG = "/image.cgi?type=motion";
	final static String URL_PATH_IMAGE = "/image.cgi";
	final static byte[] END_MARKER = "--mj".getBytes();
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// A frame from the RTSP reader has priority, so both HTTP paths run only when that reader
		// has nothing to give.
		Bitmap ret = getLastFrameFromAudioFfmpeg();
		if (ret == null) {
			if (!bIsVisible || !m_bUseMjpeg) {
				// Closing any open stream first means a hidden view never holds the MJPEG
				// connection while single images are fetched.
				lostFocus();
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				ret = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			}
			else {
				boolean bNewConn = false;
				
				if (_is == null) {
					bNewConn = true;
					String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword());

					try  {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						List<Header> headers = _s.getResponseHeadersMap();
						// END_MARKER is passed in alongside the headers, and the result becomes
						// the boundary used for each later read.
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					}
					catch(Exception e) {
						Log.d(TAG, "create mjpeg connection failed", e);
						// A failed connect leaves _is null, so this call returns null and later
						// calls take the single-image branch.
						m_bUseMjpeg = false;
					}
				}
				if (_is != null) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					try {
						ret = WebCamUtils.readBitmapFromInputStreamMjpeg(
								_is, 
								false, 
								iScaleDown, 
								endMarker, 
								null,
								0);
					}
					catch(Exception e) {
					}
					
					// Dropping the stream on a failed read or an interrupt makes the next call
					// open a fresh connection.
					if (ret == null || Thread.currentThread().isInterrupted())
						lostFocus();
					
					if (bNewConn && ret == null) {
						// a fresh mjpeg stream gave no frame, fall back to single images
						m_bUseMjpeg = false;
						if (!Thread.currentThread().isInterrupted())
							ret = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean ret = false;
		String strUrl = null;
		// Only the four basic directions build a URL; any other direction leaves strUrl null and
		// returns false without a request.
		switch(pan) {
		case Up: strUrl = m_strUrlRoot + "/ptz.cgi?move=up"; break;
		case Down: strUrl = m_strUrlRoot + "/ptz.cgi?move=down"; break;
		case Left: strUrl = m_strUrlRoot + "/ptz.cgi?move=left"; break;
		case Right: strUrl = m_strUrlRoot + "/ptz.cgi?move=right"; break;
		}
		
		if (strUrl != null) {
			// Success means only that some response text came back; its content is not checked.
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			ret = str != null;
		}
		
		return ret;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean ret = false;
		String strUrl = null;
		switch(zoom) {
		// Zoom is a relative step of 10 in either direction, not an absolute position.
		case IN: strUrl = m_strUrlRoot + "/ptz.cgi?rzoom=10"; break;
		case OUT: strUrl = m_strUrlRoot + "/ptz.cgi?rzoom=-10"; break;
		}
		
		if (strUrl != null) {
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			ret = str != null;
		}
		return ret;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// Preset numbers start at 1 here but at 0 on the camera, so preset 1 is sent as
		// gotoserverpresetno=0.
		String strUrl = m_strUrlRoot + "/ptz.cgi?gotoserverpresetno=" + (iPreset - 1);
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return str != null;
	}

	@Override
	public boolean setPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/ptzconfig.cgi?setserverpresetno=" + (iPreset - 1);
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return str != null;
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/ptz.cgi?gotoserverpresetname=Home";
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return str != null;
}

	@Override
	public AudioStub createAudio() {
		// This MPEG-4 path stays the default when the property listing fails or does not mention
		// h264.
		String strFile = "/cam1/mpeg4";

		String strUrl = m_strUrlRoot + "/param.cgi?action=list&group=Properties.RTSP";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null) {
			if (strHtml.contains("h264")) {
					strFile = "/cam1/h264-1";
			}
		}
		
		strUrl = m_strUrlRoot + strFile;
		AudioFfmpeg retAudio = new AudioFfmpeg(strUrl, getUsername(), getPassword());
		// Asks the RTSP reader for video as well as audio, which is the source getBitmap checks
		// first.
		retAudio.setRetrieveVideo(true);
		return retAudio;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bActivate) {
		boolean ret;

		String strUrl;
		// Only the make/model constant matched here gets the event-configuration request; every
		// other model toggles aux channel 1 through ptz.cgi.
		if (CAMERA_ASANTE_VOYAGER.equals(getProvider().getCameraMakeModel()))
			strUrl = m_strUrlRoot + "/param.cgi?action=update&group=Event.E0&Event.E0.Name=Trigger&Event.E0.Type=T&Event.E0.Enabled=" + (bActivate ? "yes" : "no") + "&Event.E0.SWInput=IO5:H&Event.E0.Actions.A0.Type=N&Event.E0.Actions.A0.Protocol=HW&Event.E0.Actions.A0.Output=1&Event.E0.Actions.A0.Duration=48000&";
		else
			strUrl = m_strUrlRoot + "/ptz.cgi?aux=" + (bActivate ? "on" : "off") + "&auxchannel=1";
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		ret = str != null;
		return ret;
	}

	/**
	 * Top-level extra buttons; PATROL_OPTIONS opens the g_extraLabelsPatrol submenu through
	 * getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = { 
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS, ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, 
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR, ExtraButtons.EXTRA_LABEL.CONTRAST_DECR, ExtraButtons.EXTRA_LABEL.CONTRAST_INCR, ExtraButtons.EXTRA_LABEL.SATURATION_DECR, ExtraButtons.EXTRA_LABEL.SATURATION_INCR 
			};

	static final ExtraButtons.EXTRA_LABEL g_extraLabelsPatrol[] = { ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP };

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] ret = null;
		
		// Any label other than PATROL_OPTIONS has no submenu, so null is returned.
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			ret = g_extraLabelsPatrol;
		}
		
		return ret;
	}

	// reads the quoted value that follows strKey in a param.cgi listing
	public static String getConfigValue(String strConfig, String strKey) {
		// For strKey "Contrast" and text containing Contrast="60", the value between the opening
		// quote and the next quote is "60".
		String ret = StringUtils.getValueBetween(strConfig, strKey + "=\"", "\"");
		return ret;
		
	}
	
	public boolean updateCustomState() {
		// A value of -1 means "not yet loaded", and only contrast is tested, so the listing is
		// fetched once and then never again after it succeeds.
		if (m_iContrast == -1) {
			String strUrl = m_strUrlRoot + "/param.cgi?action=list&group=ImageSource.I0.Sensor.*";
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (str != null) {
				String strNum = getConfigValue(str, "Brightness");
				// Passes 50 as the fallback for each value the listing cannot supply.
				m_iBrightness = StringUtils.toint(strNum, 50);
				
				strNum = getConfigValue(str, "Contrast");
				m_iContrast = StringUtils.toint(strNum, 50);
				
				strNum = getConfigValue(str, "Saturation");
				m_iSaturation = StringUtils.toint(strNum, 50);
			}
			
			// Still -1 here only when the request returned nothing, so callers skip the adjustment
			// and send no update.
			if (m_iContrast == -1)
				return false;
		}
		
		return true;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		boolean ret = false;
		String strUrl = null;
		switch(label) {
		case BRIGHTNESS_DECR:
			if (!updateCustomState())
				return false;
			// Steps of 10 are clamped to the range 10 to 90; for example, 15 becomes max(10, 5) =
			// 10 and 85 becomes min(90, 95) = 90 for the increase cases.
			m_iBrightness = Math.max(10, m_iBrightness - 10);
			strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
			break;
		case BRIGHTNESS_INCR:
			if (!updateCustomState())
				return false;
			m_iBrightness = Math.min(90, m_iBrightness + 10);
			strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
			break;
		case CONTRAST_DECR:
			if (!updateCustomState())
				return false;
			m_iContrast = Math.max(10, m_iContrast - 10);
			strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
			break;
		case CONTRAST_INCR:
			if (!updateCustomState())
				return false;
			m_iContrast = Math.min(90, m_iContrast + 10);
			strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Contrast=" + + m_iContrast;
			break;
		case SATURATION_DECR:
			if (!updateCustomState())
				return false;
			m_iSaturation = Math.max(10, m_iSaturation - 10);
			strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation;
			break;
		case SATURATION_INCR:
			if (!updateCustomState())
				return false;
			m_iSaturation = Math.min(90, m_iSaturation + 10);
			strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation;
			break;
		case FOCUS_DECR:
			// Focus moves are relative steps of 10 and need no cached state.
			strUrl = m_strUrlRoot + "/ptz.cgi?rfocus=-10";
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/ptz.cgi?rfocus=10";
			break;
		case PATROL:
			// PATROL and STOP send the same tour type and speed and differ only in Active=yes or
			// no.
			strUrl = m_strUrlRoot + "/param.cgi?action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=yes&PTZ.Tour.T0.Speed=14";
			break;
		case STOP:
			strUrl = m_strUrlRoot + "/param.cgi?action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=no&PTZ.Tour.T0.Speed=14";
			break;
		}
		
		// Labels without a case here, such as PATROL_OPTIONS, leave strUrl null and return false.
		if (strUrl != null) {
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			ret = str != null;
		}
		
		return ret;
	}
	
	/**
	 * The -1 values mark these as unloaded until updateCustomState fills them; they are then
	 * changed locally before each update is sent.
	 */
	int m_iContrast = -1;
	int m_iBrightness = -1;
	int m_iSaturation = -1;

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// Returns true because getBitmap takes a different path when bIsVisible is false, always
		// fetching a single image.
		return true;
	}
}
