/*
 * Drives a Toshiba network camera over HTTP: getBitmap keeps one MJPEG connection open across
 * calls and reads one frame per call, while the pan, preset, zoom and extra-button methods each
 * send a single authenticated CGI request and treat any non-null reply as success. The connection
 * lives in _s and _is, which getBitmap and lostFocus share; lostFocus drops both so that the next
 * getBitmap reconnects. Every URL is built on m_strUrlRoot, which the constructor sets once.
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

public class CameraToshibaWb15a21a extends CameraInterface.Stub {
	
	public CameraToshibaWb15a21a(CameraProviderInterface cameraProvider, String strProviderId, String strUsername,
			String strPassword) {
		// The provider id serves as the camera address, and m_strUrlRoot is derived from it after
		// the superclass is set up, so every request URL depends on this step.
		super(cameraProvider, null, strUsername, strPassword, 2);
		
		m_strUrlRoot = CameraUtils.fixUrlRoot(strProviderId);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public static final String CAMERA_WB15A = "Toshiba IK-WB15A";

	public static final String CAMERA_WB21A = "Toshiba IK-WB21A";

	// URL path that reads the camera's MJPEG stream.
	static final String URL_PATH_MJPEG = "/user/cgi-bin/getstream.cgi?10&&&&0&0&0&0&0";

	/**
	 * Passed with the response headers to CameraUtils.getEndMarkerFromHeaders to choose the
	 * separator between MJPEG frames.
	 */
	static final byte[] END_MARKER = "--TOS".getBytes();

	//
	// Internal
	//

	InputStream _is;

	/**
	 * The open stream connection; it is null when no stream is open, and getBitmap tests it alone
	 * to decide whether to connect.
	 */
	WebCamUtils.CreateSocketResponse _s;

	/**
	 * Frame separator chosen when the connection opens and reused for every frame read from that
	 * connection.
	 */
	byte[] endMarker;

	static final int CAPABILITIES = 4367;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		// Connect lazily: a failure is only logged, leaving _s null, so this call returns null and
		// the next call tries again.
		if (_s == null) {
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;

			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null,
						WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();

				List<Header> headersLst = _s.getResponseHeadersMap();

				endMarker = CameraUtils.getEndMarkerFromHeaders(headersLst, END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_s != null) {
			// The scale factor is taken on every call from the scale state and the current
			// visibility.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			try {
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			} catch (Exception e) {
			}

			// Close the stream after a frame for a hidden view, a failed or empty read, or an
			// interrupt, so that connection is not kept; the following call reopens it.
			if (!bIsVisible || output == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}

		return output;
	}

	@Override
	public void lostFocus() {
		// The input stream is closed before the socket response, and both fields are nulled so
		// getBitmap sees no connection and reconnects.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
		boolean bSuccess;
		String strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=16";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		// Success means only that a reply came back; its content is not checked.
		bSuccess = (strHtml != null);

		return bSuccess;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		boolean bSuccess;
		// The preset index is offset by 256, so preset 0 sends cont_4=256 and preset 3 sends
		// cont_4=259.
		String strUrl = m_strUrlRoot + "/user/cgi-bin/presetapi.cgi?cont_4=" + (iPreset + 256);
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		bSuccess = (strHtml != null);

		return bSuccess;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bKnown = false;
		String strUrl = null;

		// Only the four basic directions map to a request; any other direction leaves strUrl null
		// and returns false.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=1";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=2";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=4";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=8";
			break;
		}

		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

			// True only when a reply came back; its content is not checked.
			bKnown = (strHtml != null);
		}

		return bKnown;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bSuccess = false;
		String strUrl = null;
		String strHtml;

		// IN sends the Tele zoom request and OUT the Wide one; any other value sends nothing and
		// returns false.
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + "/user/cgi-bin/wbsetzoom.cgi?type=Set&Zoom=Tele";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/user/cgi-bin/wbsetzoom.cgi?type=Set&Zoom=Wide";
			break;
		}

		if (strUrl != null) {
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = (strHtml != null);
		}

		return (bSuccess);
	}

	@Override
	public AudioStub createAudio() {
		// Audio is read from the same getstream.cgi path as video, but with its own fixed query
		// string.
		String strUrl = m_strUrlRoot + "/user/cgi-bin/getstream.cgi?1S005056C000089&000001288693199&cm9vdA&aWt3Yg&1&1&1&0&60000";
		
		AudioToshibaIkWb15 output = new AudioToshibaIkWb15(strUrl, getUsername(), getPassword());
		output.setExtraSkip(14);
		output.setIgnoreWaveLength(false);

		return output;
	}
	
	/**
	 * Button index 0 is PATROL and index 1 is PAN_HORZ; getExtraButtonLabel resolves indexes
	 * against this order.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.PATROL,
			ExtraButtons.EXTRA_LABEL.PAN_HORZ };

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;

		// Each handled label sends one pantiltapi request; labels other than PAN_HORZ and PATROL
		// send nothing and return false.
		switch (extra) {
		case PAN_HORZ:
			{
				String strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=32";
				
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				
				if (strHtml != null) {
					output = true;
				}
			}
			
			break;
		
		case PATROL:
			{
				String strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=64";
				
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				
				if (strHtml != null) {
					output = true;
				}
			}
			
			break;
		}

		return output;
	}
	
	static final String URL_PATH_LISTEN = "/user/cgi-bin/getstream.cgi?1S005056C000089&000001288693199&cm9vdA&aWt3Yg&1&1&1&0&60000";
}
