/*
 * Drives a family of networked cameras over HTTP. Frames come from a persistent MJPEG stream or,
 * once streaming fails, from single JPEG requests. Pan, preset, patrol, relay and night-mode
 * commands are sent as GET requests to CGI paths under the root URL. The open stream lives in _is
 * and _s across getBitmap calls, and lostFocus closes both so the next call reconnects. After
 * m_bUseMjpeg is cleared nothing here sets it back, so every later frame takes the single-image
 * path.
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
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraTrendNetIp410n422Series extends CameraInterface.Stub {
	public static final String CAMERA_TRENDNET_410 = "TRENDnet TV-IP410 Series";
	public static final String CAMERA_TRENDNET_422 = "TRENDnet TV-IP422 Series";
	public static final String CAMERA_TRENDNET_312 = "TRENDnet TV-IP312 Series";
	public static final String CAMERA_TRENDNET_212 = "TRENDnet TV-IP212 Series";
	public static final String CAMERA_TRENDNET_252 = "TRENDnet TV-IP252 Series";
	public static final String CAMERA_TRENDNET_121 = "TRENDnet TV-IP121";
	public static final String CAMERA_IPUX1310 = "IPUX ICS-1310";
	public static final String CAMERA_IPUX2330 = "IPUX ICS-2330";
	public static final String CAMERA_QNAP1013 = "QNAP ICS-1013";
	public static final String CAMERA_ICAM_ACTIVA_2800_3100 = "Activa ACT-2800/3100";
	public static final String CAMERA_AIRLINK_777 = "Airlink SkyIPCam 777 Series";
	public static final String CAMERA_ENCORE_ENVCWI_G_PTG = "Encore ENVCWI-Gx/PTGx";
	public static final String CAMERA_7LINKS_ROBOCAMIII = "7Links RoboCam III";
	public static final String CAMERA_DIGITUS_DN16025 = "Digitus DN-16025";

	/**
	 * Registers one model under a category and passes the shared CAPABILITIES value to the base
	 * class.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final int CAPABILITIES = 21007;

	final static String URL_PATH_IMAGE = "/cgi/jpg/image.cgi";
	final static String URL_PATH_MJPEG = "/cgi/mjpg/mjpg.cgi";
	
	/**
	 * Starts true so the first getBitmap tries streaming. It is cleared when opening the stream
	 * throws or a newly opened stream yields no frame.
	 */
	boolean m_bUseMjpeg = true;
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Worked out from the response headers and END_MARKER when the stream opens, then reused for
	 * every frame read from that stream.
	 */
	byte[] endMarker;
	public CameraTrendNetIp410n422Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		if (!m_bUseMjpeg) {
			// Closes any leftover stream so single-image mode never keeps a socket open.
			lostFocus();

			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		else {
			boolean bNewConn = false;
			// A null _is means no stream is open, either on the first call or after lostFocus.
			// bNewConn records that this call opened it.
			if (_is == null) {
				bNewConn = true;
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}
				catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					// _is may stay null here, so this call returns null and the next call uses the
					// single-image path.
					m_bUseMjpeg = false;
				}
			}
			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					// Read exceptions are swallowed, leaving output null for the checks below.
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
				catch (Exception e2) {
				}
				// Drops the stream when the view is hidden, a frame failed or the thread was
				// interrupted, so the next call starts a fresh connection.
				if (!bIsVisible || output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
				// A new stream that gives no frame is treated as unusable. The method then
				// recurses once, and the recursion always ends because m_bUseMjpeg is already
				// false.
				if (bNewConn && output == null) {
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted()) {
						// attempt getting bitmap a different way if we didn't just fail
						// because of a user navigation change
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		}
		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

    @Override
    public void lostFocus() {
    	// Nulling both fields is what makes getBitmap open a new connection.
    	CloseUtils.close(_is);
    	_is = null;
    	WebCamUtils.close(_s);
    	_s = null;
    }

	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=h";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Returns true whatever the camera replies.
		return true;
	}
	@Override
	public boolean gotoPreset(int iPreset) {
		// The preset number is shifted down by one, so iPreset 3 sends move=p2.
		String strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=p" + (iPreset - 1);
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=down";
			break;
		default:
			break;
		}
		// Directions other than the four above leave strUrl null, so nothing is sent and false is
		// returned.
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		return output;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// iRelay is not used. Success only means some text came back.
		String strUrl = m_strUrlRoot + "/users/trigger.cgi?alarm=" + (value ? 1 : 0);
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public AudioStub createAudio() {
		AudioStub output = new AudioTrendNet422Series(m_strUrlRoot, getUsername(), getPassword());
		return output;
	}

	/**
	 * getExtraButtonLabel looks a button index up in this array, so this order sets the button
	 * order.
	 */
	final static EXTRA_LABEL[] g_extraLabels = new EXTRA_LABEL[] {
			EXTRA_LABEL.PATROL,
			EXTRA_LABEL.STOP,
			EXTRA_LABEL.NIGHT_MODE
	};
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	boolean _bNightMode;
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		switch (extra) {
		case NIGHT_MODE:
			// Flipped before the request is sent, so the first press sends night=1 and the second
			// sends night=0.
			_bNightMode = !_bNightMode;
			strUrl = m_strUrlRoot + "/users/trigger.cgi?night=" + (_bNightMode ? "1" : "0");
			break;
		case PATROL:
			strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=patrol";
			break;
		case STOP:
			strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=stop";
			break;
		default:
			break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// A null reply reports failure.
			if (strHtml != null) {
				output = true;
			}
		}
		return output;
	}
}
