/*
 * Drives an HTTP network camera. While the view is visible, frames come from a persistent MJPEG
 * stream; when it is hidden, or once the stream fails, they come from single-image fetches. Pan,
 * zoom, focus, preset, relay and patrol commands are one-shot GET requests whose responses are
 * ignored. The stream socket, its input stream and the frame end marker are fields shared by
 * getBitmap and lostFocus, and lostFocus clears them so the next visible call reconnects. Once
 * m_bUseMjpeg turns false, nothing shown sets it back, so every later frame is a single-image
 * fetch.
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

public class CameraHuntHlc81i extends CameraInterface.Stub {
	public static final String CAMERA_LUPUS_LE970 = "Lupus LE970";
	public static final String CAMERA_HUNT_HLC81I = "Hunt HLC-81i";
	public static final String CAMERA_4XX = "Asoni 4xx Series";
	public static final String CAMERA_HUNT_HLT87Z = "Hunt HLT-87Z";
	public static final String CAMERA_HUNT_HLV1CI = "Hunt HLV-1CI";
	public static final String CAMERA_INVID_VKS87 = "INVID VKS87";
	public static final String CAMERA_INVID_MK21 = "INVID MK21";
	
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
			new CompatibleMakeModel("Lupus", "Lupus LE Series", CAMERA_LUPUS_LE970), 
			new CompatibleMakeModel("Hunt HLC", "Hunt HLC 79AG", CAMERA_HUNT_HLC81I),
		};
	}

	static final int CAPABILITIES = 21279;
	static final String URL_PATH_IMAGE = "/GetImage.cgi";
	static final String URL_PATH_MJPEG = "/GetData.cgi?Status=0";
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;

	public CameraHuntHlc81i(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(2,4);
	}

	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String strCategory, String strModel) {
    		super(strCategory, strModel, CAPABILITIES);
    	}
    	public String getComment() {
    		return "Enter stream number in Ch.# field.";
    	}
		public boolean isDvr() { return false; }
    }


    /**
     * Starts true and is cleared when the stream cannot be opened or its first frame cannot be
     * read.
     */
    boolean m_bUseMjpeg = true;
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		if (bIsVisible && m_bUseMjpeg) {
			boolean bNewConn = false;
			// A connection is opened only when none is held, and bNewConn marks this so that a
			// failure on the very first frame can be told apart from a drop on an established
			// stream.
			if (_s == null) {
				bNewConn = true;
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				if (StringUtils.equals("2", m_strCamInstance))
					strUrl += "&CH=2";
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// The boundary used to split frames is derived from the response headers
					// together with END_MARKER and is kept for every later read on this
					// connection.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}
				catch (Exception e) { 
					Log.d(TAG, "create mjpeg connection failed", e);
					// If the socket was never created, _s stays null, so this call returns null
					// and the next call goes straight to the single-image path.
					m_bUseMjpeg = false;
				}
			}
			if (_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				// Read errors are swallowed, so any failure shows up only as a null frame.
				try { output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0); }
				catch (Exception e) { }

				// A missing frame or an interrupted thread drops the connection, and the next
				// visible call opens a fresh one.
				if (output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}


				// Only a brand-new stream that yields no first frame disables MJPEG. The recursive
				// call then sees the flag false and takes the single-image branch, so it recurses
				// just one level.
				if (bNewConn && output==null) {
					m_bUseMjpeg = false;
					// try again with single images
					if (!Thread.currentThread().isInterrupted()) {
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		}
		else {
			// Closes any stream left open from visible mode before fetching a single image.
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			if (StringUtils.equals("2", m_strCamInstance))
				strUrl += "?CH=2";
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}

		return output;
	}


	/**
	 * Nulling both fields after closing them is what lets getBitmap detect that it must reconnect.
	 */
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Home";
		// The reply is ignored, with a 15000 ms limit, so true is returned even when the request
		// fails.
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return true;
	}

	public boolean gotoPreset(int iPreset) {
		// The preset number is appended as is; for example, 3 gives Dir=Point3.
		String strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Point" + iPreset;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return true;
	}


	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// Any direction other than these four leaves strUrl null, so no request is sent and false
		// is returned.
		switch(pan) {
		case Left: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Left"; break;
		case Right: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Right"; break;
		case Up: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Up"; break;
		case Down: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Down"; break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			output = true;
		}
		return output;
	}

	public boolean zoomKeyDown(ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		switch(dir) {
		case IN: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=ZoomIn"; break;
		case OUT: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=ZoomOut"; break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			output = true;
		}
		return output;
	}

	public boolean setRelay(int iRelay, boolean value) {
		// iRelay is not used; every call sets Out1 to 1 or 0.
		String strUrl = m_strUrlRoot + "/SetGPIO.cgi?Out1STA="+(value?"1":"0");
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return true;
	}

	public AudioStub createAudio() {
		AudioStub output = new AudioHunt(m_strUrlRoot, getUsername(), getPassword());
		return output;
	}

	/**
	 * The array order defines which label each extra-button index maps to in getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP };

	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iExtra) { return ExtraButtons.getExtraButtonLabel(g_extraLabels, iExtra); }
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		switch(extra) {
		case FOCUS_DECR: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=FocusNear"; break;
		case AUTO_FOCUS: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=FocusAUTO"; break;
		case FOCUS_INCR: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=FocusFar"; break;
		case PATROL: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=PatrolStart"; break;
		case PAN_HORZ: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=PanStart"; break;
		// STOP sends PanStop here and then PatrolStop through the shared request below, so one
		// press ends both modes and returns true.
		case STOP: 
			// stop both panning and patrol
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=PanStop"; 
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=PatrolStop"; 
			break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		return output;
	}
    
}
