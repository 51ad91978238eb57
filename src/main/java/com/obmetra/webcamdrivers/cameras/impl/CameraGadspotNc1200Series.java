/*
 * Fetches frames from a camera that offers both single JPEG snapshots and a motion JPEG stream.
 * While visible, getBitmap opens the stream once, keeps its socket, input stream and end marker in
 * fields, and reads one frame per call. Any failed read or thread interruption closes the stream
 * through lostFocus, so the next call reconnects. When not visible, getBitmap closes the stream
 * and downloads a single snapshot instead, which is why
 * isBackgroundForegroundBitmapMethodsDifferent reports true.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraGadspotNc1200Series extends CameraInterface.Stub {

	static final String URL_PATH_IMAGE = "/cgi-bin/getimage.cgi?motion=0";
	static final String URL_PATH_MJPEG = "/cgi-bin/getimage.cgi?motion=1";
	static final int CAPABILITIES = 1;

	public static final String CAMERA_MAKE_MODEL = "Gadspot NC-1200 Series";

	/**
	 * Frame end marker used to split the stream, taken from the response headers when the
	 * connection opens, with END_MARKER_BINARY passed as the default.
	 */
	byte [] endMarker;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

	}

	public CameraGadspotNc1200Series(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Open stream state shared across getBitmap calls; both are null when no stream is open, and
	 * only lostFocus clears them.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap output = null;
		if (!bIsVisible) {
			// background: drop the mjpeg stream and fetch a single image
			lostFocus();

			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		} else {
				
			if (_s == null) { 
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
				}
				catch(Exception e) {
					// If opening fails before _s is assigned, no frame is read on this call and
					// the next visible call tries to connect again.
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			
			if (_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) {
				}
				
				// A null frame or an interrupted thread closes the stream, so the next visible
				// call opens a new connection rather than reading from the old one.
				if (output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}

		return output;
	}

	@Override
	public void lostFocus() {
		// Called from getBitmap and from outside on focus loss; setting the fields to null is what
		// makes getBitmap open a fresh stream next time.
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() { return true; }
}
