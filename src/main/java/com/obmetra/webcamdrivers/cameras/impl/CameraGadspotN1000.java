/*
 * Drives a camera that serves still JPEG images over HTTP and lets its image settings be changed
 * through CGI parameters. getBitmap first tries a frame from the stream built by createAudio.
 * Failing that, it requests a refresh page and then fetches the JPEG with the same credentials.
 * extraButtonKeyDown maps the six adjustment buttons to brightness, saturation and contrast. It
 * reads the camera's current values into fields once, then sends clamped updates. getConfigValue
 * parses the key=value listing those values come from.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraGadspotN1000 extends CameraInterface.Stub {
	
	public static final String CAMERA_GADSPOT_N1000 = "Gadspot N1000";
	public static final String CAMERA_TPLINK_SC3130 = "TP-Link TL-SC3130";
	public static final String CAMERA_TPLINK_SC3171 = "TP-Link TL-SC3171";
	static final String URL_PATH_REFRESH = "/cgi-bin/jpg/image";
	static final String URL_PATH_IMAGE = "/jpg/image.jpg";

	/**
	 * Passed to CameraProvider so the provider reports the same capability flags this driver is
	 * built for.
	 */
	static final int CAPABILITIES = 20481;

	/**
	 * getExtraButtonLabel indexes into this array in order, so index 0 is brightness down and
	 * index 5 is contrast up.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.SATURATION_DECR,
		ExtraButtons.EXTRA_LABEL.SATURATION_INCR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
	};

	/**
	 * Cached camera settings on a 0 to 100 scale, where -1 means not yet read; extraButtonKeyDown
	 * tests only m_iContrast as that marker.
	 */
	int m_iBrightness = -1;
	int m_iSaturation = -1;
	int m_iContrast = -1;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);

		}

	}

	public CameraGadspotN1000(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap output = null;

		// prefer the last video frame from the audio/video stream when available
		output = getLastFrameFromAudioFfmpeg();
		if (output == null) {
			String strUrlRefresh = m_strUrlRoot + URL_PATH_REFRESH;
			String strUsername = getUsername();
			String strPassword = getPassword();
			
			// A null or blank username is replaced by this token for both the refresh request and
			// the image request.
			if (strUsername == null || strUsername.trim().length() == 0) {
				strUsername = "PASS_BLANK_USERNAME";
			}
			
			// The refresh page content itself is ignored. Only a non-null response within the 15
			// second timeout lets the image fetch go ahead, so a failed refresh returns null.
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrlRefresh, strUsername, strPassword, 15 * 1000);
			if (strHtml != null) {
				String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, strUsername, strPassword, iScaleDown);
			}
		}
		
		return output;
	}

	@Override
	public AudioStub createAudio() {
		// Playback and talk-back use separate endpoints, and setRetrieveVideo(true) asks the audio
		// object to take video from the playback stream as well.
		String strUrlPlayback = m_strUrlRoot + "/video.mp4";
		String strUrlRecord = m_strUrlRoot + "/cgi-bin/operator/transmit";
		AudioZavioMp4 output = new AudioZavioMp4(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		output.setRetrieveVideo(true);
		return output;
	}

	/**
	 * Returns the trimmed text after the first occurrence of key= up to the next newline or the
	 * end of the string, or null when no match is found after index 0. Matching is by substring,
	 * so key Contrast in "a\nSensor.Contrast=40" finds Contrast= at index 9 and returns 40.
	 */
	public static String getConfigValue(String strConfig, String strKey) {
		String output = null;
		String strFind = strKey + "=";
		int iStart = strConfig.indexOf(strFind);
		if (iStart > 0) {
			iStart += strFind.length();
			int iEnd = strConfig.indexOf('\n', iStart);
			if (iEnd < 0) {
				// value on the last line without a trailing newline
				iEnd = strConfig.length();
			}
			output = strConfig.substring(iStart, iEnd).trim();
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
		
		// Settings are read from the camera only on the first press. Later presses work from the
		// cached values, so changes made elsewhere are not seen.
		if (m_iContrast == -1) {
			
			String strUrl = m_strUrlRoot + "/cgi-bin/operator/param?action=list&group=ImageSource.I0";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			if (strHtml != null) {
				String strValue = getConfigValue(strHtml, "Brightness"); 
				// Missing or unparsable values get 50 as the fallback, which also takes
				// m_iContrast off -1 once any listing arrives.
				m_iBrightness = StringUtils.toint(strValue, 50);
				strValue = getConfigValue(strHtml, "Saturation"); 
				m_iSaturation = StringUtils.toint(strValue, 50);
				strValue = getConfigValue(strHtml, "Contrast"); 
				m_iContrast = StringUtils.toint(strValue, 50);
			}
			
			// Still -1 only when the listing request failed; nothing is sent, and the next press
			// tries the read again.
			if (m_iContrast == -1) {
				return false;
			}
		}
		
		String strPath = null;
		switch(extra) {
		case BRIGHTNESS_DECR:
			// Each press moves a value by 10, clamped to 0..100, so 95 up gives 100 and 5 down
			// gives 0. The cached field changes before the request is sent, even if that request
			// later fails.
			m_iBrightness = Math.max(0, m_iBrightness - 10);
			strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness; 
			break;
		case BRIGHTNESS_INCR:
			m_iBrightness = Math.min(100, m_iBrightness + 10);
			strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness; 
			break;
		case SATURATION_DECR:
			m_iSaturation = Math.max(0, m_iSaturation - 10);
			strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation; 
			break;
		case SATURATION_INCR:
			m_iSaturation = Math.min(100, m_iSaturation + 10);
			strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation; 
			break;
		case CONTRAST_DECR:
			m_iContrast = Math.max(0, m_iContrast - 10);
			strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast; 
			break;
		case CONTRAST_INCR:
			m_iContrast = Math.min(100, m_iContrast + 10);
			strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast; 
			break;
		default:
			break;
		}
		
		// Returns true only when the update request gets a non-null response; a label outside the
		// six cases leaves strPath null and returns false.
		if (strPath != null) {
			String strUrl = m_strUrlRoot + String.format(strPath, getUsername(), getPassword());
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			if (text != null) {
				output = true;
			}
			else {
				output = false;
			}
		}
		
		return output;
	}

}
