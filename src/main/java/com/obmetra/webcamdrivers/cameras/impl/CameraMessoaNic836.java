/*
 * Streams MJPEG frames from the camera's getstream CGI over one persistent connection and decodes
 * one frame per getBitmap call. The first call opens the socket and takes the frame boundary
 * marker from the response headers. Later calls keep reading from that same stream. lostFocus
 * closes and clears the shared connection fields, so the next getBitmap reconnects. Audio comes
 * from a separate CGI through another audio class.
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

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraMessoaNic836 extends CameraInterface.Stub {

	public static final String CAMERA_MESSOA_NIC836 = "Messoa NIC836";
	static final String URL_PATH_MJPEG = "/cgi-bin/getstream.cgi";
	static final byte[] END_MARKER = "--IP".getBytes();
	static final int CAPABILITIES = 4097;

	/**
	 * _is and _s are opened together in getBitmap and cleared together by lostFocus, and a
	 * non-null _s is the test for a live connection.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Frame boundary used to split the MJPEG stream, taken from the response headers with
	 * END_MARKER passed in as the fallback.
	 */
	byte[] endMarker;

	public CameraMessoaNic836(CameraProviderInterface driverProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(driverProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap b = null;

		if (_s == null) {
			// initialize
			String strUrl = m_strUrlRoot
					+ String.format(URL_PATH_MJPEG, getUsername(),
							getPassword());
			try {
				// If this throws, _s stays null, so the next getBitmap call tries to connect
				// again.
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(),
						getPassword(), null, WebCamUtils.READ_TIMEOUT, null,
						true);
				_is = _s.getInputStream();

				List<Header> headers = _s.getResponseHeadersMap();

				endMarker = CameraUtils.getEndMarkerFromHeaders(headers,
						END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		// can reuse from previous call
		if (_s != null) {
			// The scale-down factor depends on visibility, so hidden views can decode smaller
			// frames.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			try {
				// A failed read is swallowed and leaves b null, which makes the check below drop
				// the connection.
				b = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false,
						iScaleDown, endMarker, null, 0);
			} catch (Exception e) {
			}

			// drop the stream when hidden, on a failed read or when interrupted
			if (!bIsVisible || b == null
					|| Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}
		return b;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;

		// Both fields are nulled so that getBitmap's null test reopens the stream on its next
		// call.
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public AudioStub createAudio() {
		AudioStub audio = null;

		String strUrlAudio = m_strUrlRoot + "/cgi-bin/getstreamaudio.cgi";

		audio = new AudioPanasonicWvNpSeries(strUrlAudio, getUsername(),
				getPassword(), 131);

		return audio;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
