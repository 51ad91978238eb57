/*
 * Drives StarDot NetCam SC and XL cameras: it fetches frames and sends pan, zoom, preset and relay
 * commands over HTTP. Frame fetching works like a snapshot/stream switch. Hidden views get one
 * JPEG per call. Visible views read successive frames from an MJPEG connection that is kept in
 * fields and closed by lostFocus after a failure or a switch to hidden. Each control method builds
 * a ptz.cgi or io.cgi URL and treats any non-null text reply as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraStarDotNetcamSCnXL extends CameraInterface.Stub {

	public static final String CAMERA_STARDOT_NETCAM_SC = "StarDot NetCam SC";
	public static final String CAMERA_STARDOT_NETCAM_XL = "StarDot NetCam XL";

	static final int CAPABILITIES = 781;

	static final String TAG = CameraStarDotNetcamSCnXL.class.getSimpleName();

	static final String URL_PATH_IMAGE = "/jpeg.cgi";
	static final String URL_PATH_MJPEG = "/nph-mjpeg.cgi";

	/**
	 * Connection state reused across visible getBitmap calls; _is stays null until a stream is
	 * opened.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte endMarker[];

	public CameraStarDotNetcamSCnXL(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap output = null;
		if (!bIsVisible) {
			lostFocus();
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		} else {
			// Connect only when no stream is open, so each visible call after the first reads the
			// next frame from the same socket.
			if (_is == null) {
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG);
				try {					
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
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
				// Resetting here forces a reconnect on the next visible call instead of reading
				// from a stream that may be mid-frame or dead.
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
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/ptz.cgi?" + "go&" + (iPreset - 1);
		// Success is only that a text reply arrived; its content is not inspected.
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return str != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// Any direction not listed leaves strUrl null, so the method returns false without sending
		// a request.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/ptz.cgi?" + "left&750";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/ptz.cgi?" + "right&750";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/ptz.cgi?" + "up&750";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/ptz.cgi?" + "down&750";
			break;
		}
		if (strUrl != null) {
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = str != null;
		}
		return output;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		// As with panning, an unmatched direction sends nothing and returns false.
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + "/ptz.cgi?" + "in&750";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/ptz.cgi?" + "out&750";
			break;
		}
		if (strUrl != null) {
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = str != null;
		}
		return output;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// true sends relay=1 and false sends relay=0.
		String strUrl = m_strUrlRoot + "/io.cgi?relay=" + (value ? "1" : "0");
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return str != null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// True because hidden and visible frames come from different URLs and fetch methods.
		return true;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
