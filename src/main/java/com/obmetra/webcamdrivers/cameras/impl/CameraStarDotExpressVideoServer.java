/*
 * Fetches frames from a StarDot Express Video Server camera: a single JPEG when the view is
 * hidden, or frames from a long-lived MJPEG stream when it is visible. The socket, stream and end
 * marker live in fields, so successive visible calls read from one connection. lostFocus clears
 * that state, and getBitmap calls it when switching to snapshots or after a failed read, so the
 * next visible call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraStarDotExpressVideoServer extends CameraInterface.Stub {

	public static final String CAMERA_MAKE_MODEL = "StarDot Express Video Server";

	static final int CAPABILITIES = 17;

	static final String TAG = CameraStarDotExpressVideoServer.class.getSimpleName();

	/**
	 * %1$d takes m_iCamInstance, so an instance setting of "1" produces /jpeg.cgi?0 and
	 * /nph-mjpeg.cgi?0.
	 */
	static final String URL_PATH_IMAGE = "/jpeg.cgi?%1$d";
	static final String URL_PATH_MJPEG = "/nph-mjpeg.cgi?%1$d";

	/**
	 * Shared stream state: a non-null _is means an MJPEG connection is open, and endMarker belongs
	 * to that connection.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte endMarker[];

	int m_iCamInstance;

	public CameraStarDotExpressVideoServer(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// camera instances are 1-based in settings, 0-based in the URL
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}	
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap output = null;
		if (!bIsVisible) {
			// Close any open stream first, so a hidden camera does not hold the MJPEG socket.
			lostFocus();
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_iCamInstance);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		} else {
			// The stream is opened only when none exists; later calls skip this block and reuse
			// it.
			if (_is == null) {
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_iCamInstance);
				try {					
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// The frame delimiter is read from the response headers, with
					// END_MARKER_BINARY given to the lookup.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) {
				}
				// A failed read or an interrupt drops the connection, so the next visible call
				// opens a fresh stream rather than reading a broken one.
				if (output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}
		return output;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// True because hidden and visible calls use different fetch paths (snapshot URL versus
		// MJPEG stream).
		return true;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Must enable HTTP Port on server (default is 22810)";
		}		
	}
}
