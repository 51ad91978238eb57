/*
 * Drives an Axis 2400-series video server through its CGI URLs: it fetches frames, moves
 * pan/tilt/zoom, sets an output and a virtual input, and builds an audio stub. getBitmap keeps one
 * MJPEG connection open in _s and _is across calls while the view is visible, and makes a one-shot
 * JPEG request otherwise. lostFocus closes that shared connection. Whether the resolution query
 * suffix is appended is learned once, from the first JPEG request, and kept in
 * _bUseResolutionPostfix. Control commands are GET requests built from m_strUrlRoot and the camera
 * instance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraAxis2400Server extends CameraInterface.Stub {
	public static final String CAMERA_AXIS_2401PLUS = "Axis 2401+ Video Server";
	public static final String CAMERA_HESA_GALILEO = "Hesa Galileo 4RTX";

	public static final String CAMERA_MAKE_MODEL = "Axis 2400 Server Series";
	
	/**
	 * %1$s is the camera instance. RESOLUTION_POSTFIX adds %2$d and %3$d for width and height.
	 * String.format always gets all three arguments, and extra ones are ignored when the suffix is
	 * left off. Example: camera "1" at 320x240 gives ...&camera=1&resolution=320x240.
	 */
	static final String URL_PATH_IMAGE = "/axis-cgi/jpg/image.cgi?date=1&clock=1&camera=%1$s";
	static final String URL_PATH_MJPEG = "/axis-cgi/mjpg/video.cgi?fps=3&date=1&clock=1&camera=%1$s";

	static final String RESOLUTION_POSTFIX = "&resolution=%2$dx%3$d";		

	static final int CAPABILITIES = 21279;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraAxis2400Server(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	////////////////////////////
	
	Boolean _bUseResolutionPostfix = null;	
	/**
	 * Stream and socket of the open MJPEG connection. Both are set by getBitmap and cleared
	 * together by lostFocus, so a null _is means the next visible call will reconnect.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Boundary bytes used to split MJPEG frames, read from the response headers when the
	 * connection opens.
	 */
	byte[] endMarker;

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		// we need to determine one time if we can use "resolution" postfix
		if (bIsVisible && _bUseResolutionPostfix != null) {
			// Reached only when visible and after the first JPEG request has set
			// _bUseResolutionPostfix, so the very first call always takes the JPEG branch. The
			// connection opens lazily here and is reused by later calls.
			if (_is == null) {
				String strUrl = URL_PATH_MJPEG
						+ (_bUseResolutionPostfix == null || _bUseResolutionPostfix ? RESOLUTION_POSTFIX : "")
				;
				strUrl = m_strUrlRoot
						+
						String.format(strUrl, getCamInstance(), iScreenWidth, iScreenHeight);
				
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// The frame boundary comes from this response's headers, with END_MARKER
					// passed along, because frames are split on it below.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception ex) {
					// On failure _is stays null, so this call returns null and the next visible
					// call tries to connect again.
					Log.d(TAG, "create mjpeg connection failed", ex);
				}
			}

			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					// A read error leaves output null, which drops the connection just below.
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception ex) {
				}
								
				// connection lost: shutdown now
				if (output == null || Thread.currentThread().isInterrupted())
					lostFocus();
			}

		} else {
			// Hidden or first-time calls close any open stream so no idle connection is held while
			// polling single JPEGs.
			lostFocus();

			String strUrl = URL_PATH_IMAGE
					+ (_bUseResolutionPostfix == null || _bUseResolutionPostfix ? RESOLUTION_POSTFIX : "")
			;
			strUrl = m_strUrlRoot
					+ String.format(strUrl, getCamInstance(), iScreenWidth, iScreenHeight);

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			
			// One-time probe. If the first request with the suffix fails, the flag becomes false
			// and getBitmap runs once more. The flag is now set, so that call takes the MJPEG
			// branch if visible, or the JPEG branch otherwise, without the suffix and without
			// recursing again. An interrupted thread skips the retry but still records false.
			if (_bUseResolutionPostfix == null) {
				_bUseResolutionPostfix = (output != null);

				// try again if we failed and we didn't fail due to cancellation
				if (output == null && !Thread.currentThread().isInterrupted())
					output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
			
		}

		return output;
	}
	
	/**
	 * Closes and nulls both halves so the next visible getBitmap opens a fresh stream.
	 */
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;
	}

	/**
	 * Matches getBitmap, which streams MJPEG when visible and fetches single JPEGs otherwise.
	 */
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	

	////////////////////////////

	public boolean gotoHomePosition() {
		String strUrl = "/axis-cgi/com/ptz.cgi?camera=%1$s&move=home"
				;		
			strUrl = m_strUrlRoot
					+
					String.format(strUrl, getCamInstance());
			
			// The response is ignored, with a 15 s timeout, so this always reports true.
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			return true;
	}
	
	public boolean gotoPreset(int iPreset) {
		// The preset number is appended unchecked after the formatted camera parameter.
		String strUrl = "/axis-cgi/com/ptz.cgi?camera=%1$s&gotoserverpresetno=" + iPreset
				;		
			strUrl = m_strUrlRoot
					+
					String.format(strUrl, getCamInstance());
			
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			return true;
	}
	
	public boolean panKeyDown(PanDirection pan) {		
		boolean bRet = false;

		String strUrl = null;
		// Directions other than these four leave strUrl null, so no request is sent and false is
		// returned.
		switch (pan) {
		case Left:
			strUrl = "/axis-cgi/com/ptz.cgi?camera=%1$s&move=left";
			break;
		case Right:
			strUrl = "/axis-cgi/com/ptz.cgi?camera=%1$s&move=right";
			break;
		case Up:
			strUrl = "/axis-cgi/com/ptz.cgi?camera=%1$s&move=up";
			break;
		case Down:
			strUrl = "/axis-cgi/com/ptz.cgi?camera=%1$s&move=down";
			break;
		}
		if (strUrl != null) {
			bRet = true;
			strUrl = m_strUrlRoot
					+
					String.format(strUrl, getCamInstance());
			
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		}
		
		return bRet;
	}

	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {		
		boolean bRet = false;

		String strUrl = null;
		switch (dir) {
		case IN:
			// Relative zoom of plus or minus 1000 per key press.
			strUrl = "/axis-cgi/com/ptz.cgi?camera=%1$s&rzoom=1000";
			break;
		case OUT:
			strUrl = "/axis-cgi/com/ptz.cgi?camera=%1$s&rzoom=-1000";
			break;
		}
		if (strUrl != null) {
			bRet = true;
			strUrl = m_strUrlRoot
					+
					String.format(strUrl, getCamInstance());
			
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		}
		
		return bRet;
	}

	
	public boolean setRelay(int iRelay, boolean value) {
		// The output state is "/" when value is true and "\\" when false. Success means only that
		// some response text came back.
		String strUrl = m_strUrlRoot + "/axis-cgi/io/output.cgi?action=1:"
				+ (value ? "/" : "\\")
				;
		
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15*1000);
		return text != null;
	}
	
	public AudioStub createAudio() {
		String strUrlPlayback = m_strUrlRoot + "/axis-cgi/audio/receive.cgi?httptype=singlepart&camera=" + getCamInstance();
		String strUrlRecord = m_strUrlRoot + "/axis-cgi/audio/transmit.cgi?camera=" + getCamInstance();

		// Playback and record use separate receive and transmit URLs for the same camera instance.
		AudioStub output = new AudioAxisSeries(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		return output;
	}

	////////////////////////////	
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS,
	};
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsTrigger = {
		ExtraButtons.EXTRA_LABEL.TRIGGER_OFF,
		ExtraButtons.EXTRA_LABEL.TRIGGER_ON,
	};
	/**
	 * Only one top-level extra button exists: the trigger options entry.
	 */
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL output[] = null;		
		// The submenu is the off/on pair only for the trigger options label. Any other label gets
		// null.
		if (ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel)) {
			output = g_extraLabelsTrigger;
		}
		
		return output;
	}

	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null;
		switch (extra) {
		case TRIGGER_OFF:
			// Virtual input 6 is set with "\\" for off and "/" for on. The result reports only
			// whether response text came back.
			strUrl = m_strUrlRoot + "/axis-cgi/io/virtualinput.cgi?action=6:" + "\\";
			break;
		case TRIGGER_ON:
			strUrl = m_strUrlRoot + "/axis-cgi/io/virtualinput.cgi?action=6:" + "/";
			break;
		}
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		boolean output = strHtml != null;
		return output;
	}
	
	////////////////////////////

}
