/*
 * Drives a robot camera over HTTP. When the view is hidden it fetches single JPEG stills; when it
 * is visible it keeps one MJPEG connection open across calls and reads one frame per call. The
 * socket, its input stream and the frame end marker are state shared between calls. getBitmap sets
 * them up lazily and lostFocus tears them down, so a failed or interrupted read drops the
 * connection and the next visible call reopens it. Movement, home, light and the two extra buttons
 * each send one command request to rev.cgi or debug.cgi.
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

public class CameraWowWeeRovio extends CameraInterface.Stub {

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    public static final String CAMERA_MAKE_MODEL = "WowWee Rovio";
    
    final static String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";
    final static String URL_PATH_MJPEG = "/GetData.cgi";

    // combined capability flags
    final static int CAPABILITIES = 4619;

    /**
     * The order of this array decides which button index the ExtraButtons helper maps to day mode
     * and which to night mode.
     */
    final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
        ExtraButtons.EXTRA_LABEL.DAY_MODE,
        ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
    };

    /**
     * Open MJPEG connection; null is the state that tells getBitmap to connect again.
     */
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    /**
     * Frame boundary bytes, worked out from the stream's response headers together with
     * END_MARKER_BINARY when the connection opens.
     */
    byte[] endMarker;

    public CameraWowWeeRovio(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(camProvider, strUrlRoot, strUsername, strPassword);
    }
    
    @Override
    /**
     * Returns a still image when not visible, otherwise the next frame of the MJPEG stream.
     */
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		// Hidden views close any open stream first, so background polling never keeps the MJPEG
		// socket alive, then load one still image.
		if (!bIsVisible) {
			lostFocus();

		    String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		    int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		    output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		else {
			// Connects only when no socket exists; if creation throws, the error is logged and
			// output stays null, so the next visible call tries again.
			if (_s == null) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
				    List<Header> headers = _s.getResponseHeadersMap();
				    endMarker = CameraUtils.getEndMarkerFromHeaders(headers, CameraInterface.Stub.END_MARKER_BINARY);

				}
				catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_s != null) {
			    int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				// Read errors are swallowed, leaving output null, which the next check turns into
				// a disconnect.
				try { output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0); } catch (Exception e) { }
				// A missing frame or an interrupted thread closes the stream, so the next call
				// starts a new connection instead of reading a broken one.
				if (output == null || Thread.currentThread().isInterrupted())
					lostFocus();
			}
		}
	
		return output;
    }


    @Override
    public void lostFocus() {
    	// Closes the stream before the socket, and leaves both fields null for getBitmap's
    	// reconnect check.
    	CloseUtils.close(_is);
    	_is = null;
    	WebCamUtils.close(_s);
    	_s = null;
	}

    @Override
    public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=13";
		// The reply is not checked, so this returns true whether or not the robot answered.
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);

    	return true;
    }

    @Override
    public boolean panKeyDown(PanDirection pan) {
    	boolean output = false;

    	String strUrl = null;

		// All four directions use the same speed and differ only in the drive value; any other
		// direction leaves strUrl null, sends nothing and returns false.
		switch (pan) {
	    case Left:
	    	strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=5&speed=5";
			break;

	    case Right:
	    	strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=6&speed=5";
			break;

	    case Up:
	    	strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=1&speed=5";
			break;

	    case Down:
	    	strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=2&speed=5";
			break;

		default:
			break;
		}

		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			// True means the request was sent; the reply text is not examined.
			output = true;
		}

    	return output;
	}

    @Override
    public boolean setRelay(int iRelay, boolean value) {
		// iRelay is ignored and the only output is the light: true sends LIGHT=1, false sends
		// LIGHT=0. Success means any non-null reply text.
		String strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=19&LIGHT=" + (value ? "1" : "0");
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
    	return text != null;
    }

	@Override
	public AudioStub createAudio() {
	    String strUrl = m_strUrlRoot + "/GetAudioData.cgi?Format=Pcm";
		// The PCM audio endpoint gets its own object, with the same credentials as the video
		// requests.
		AudioStub output = new AudioRawPcm(strUrl, getUsername(), getPassword());
		return output;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null;

		// Day and night mode write different values to the same i2c address through debug.cgi.
		switch (extra) {
		case DAY_MODE:
			strUrl = m_strUrlRoot + "/debug.cgi?action=write_i2c&address=0x14&value=0x38";
			break;

		case NIGHT_MODE:
			strUrl = m_strUrlRoot + "/debug.cgi?action=write_i2c&address=0x14&value=0x58";
			break;

		default:
			break;
		}

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		boolean output = false;
		if (strHtml != null)
			output = true;

		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// True because getBitmap uses a still-image path when hidden and a stream path when
		// visible.
		return true;
	}
}
