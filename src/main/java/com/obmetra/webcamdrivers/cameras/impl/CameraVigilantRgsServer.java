/*
 * Streams MJPEG from a recorder server that serves several cameras. On the first call it fetches
 * the camera list and picks the ID at the position of the configured instance. It then opens a
 * live MJPEG stream for that ID and reads one frame per getBitmap call. The stream stays open
 * between calls and is closed by lostFocus whenever a read fails or the view is hidden. Pan, tilt
 * and zoom send one-shot requests that carry the same ID.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.net.Socket;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraVigilantRgsServer extends CameraInterface.Stub {
	public static final String CAMERA_RGS_SERVER = "Vigilant RGS Server";
	static final int CAPABILITIES = 281;
	static final String TAG = CameraVigilantRgsServer.class.getSimpleName();
	static final String URL_PATH_MJPEG = "/cmd=live&codec=mjpeg&ID=%1$s/";
	/**
	 * _is and _s hold the open MJPEG response between calls; endMarker is read from its headers
	 * and separates frames.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Stays null until the list lookup succeeds, so a failed lookup is retried on the next
	 * getBitmap.
	 */
	String _strCamId;
	byte[] endMarker;

	public CameraVigilantRgsServer(CameraProviderInterface cameraProviderInterface,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		int iScaleDown;

		if (_strCamId == null) {
			int iStart;
			int iCamIndex;

			// Zero-based position in the camera list, e.g. instance "2" selects the second ID
			// found.
			int iCamInstance = StringUtils.toint(getCamInstance(), 1) - 1;

			// look up the camera id of the selected instance from the camera list
			String strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/cmd=list/").toString();
			Socket s = null;

			try {
				s = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), null, 15000, null);
				String strText = ResourceUtils.readAsStringFromInputStream(s.getInputStream());

				if (strText != null) {
					iStart = 0;
					iCamIndex = 0;
					while (true) {
						// As used here, the returned position is just past the pattern, so the
						// substring below yields the ID value and the next search resumes after
						// it.
						iStart = StringUtils.indexOf(strText, "\"ID\":\"", iStart, true);
						if (iStart < 0)
							break;

						if (iCamIndex == iCamInstance) {
							int iEnd = strText.indexOf("\"", iStart);

							_strCamId = strText.substring(iStart, iEnd);
							break;
						}

						iCamIndex++;
					}
				}
			} catch (Exception e) {
				// Errors such as a missing closing quote end up here; the ID stays null and no
				// stream is opened this call.
				Log.d(TAG, "camera list lookup failed", e);
			}

			// The list socket is closed whether the lookup succeeded or not.
			CloseUtils.close(s);
		}

		if (_strCamId == null) {
			output = null;
		} else {
			if (_is == null) {
				String strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append(String.format(URL_PATH_MJPEG, _strCamId)).toString();

				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null,
							WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();

					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}

			if (_is != null) {
				iScaleDown = getScaleState().getScaleDown(bIsVisible);

				try {
					// Reads exactly one frame from the open stream per call; read errors leave
					// output null.
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) {
				}

				// Closing when hidden, failed or interrupted makes the next visible call open a
				// fresh stream.
				if (!bIsVisible || output == null || Thread.currentThread().isInterrupted())
					lostFocus();
			}
		}

		return output;
	}

	@Override
	public void lostFocus() {
		// Both fields are reset to null because getBitmap reopens the stream only when _is is
		// null.
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output;
		String strUrl = null;

		output = false;

		switch (pan) {
		case Left:
			// The %1$s placeholder is replaced by the camera ID with String.format below; the move
			// amount is a fixed 5.
			strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/cmd=PTZ&codec=mjpeg&ID=%1$s&panLeft=5/").toString();
			break;
		case Right:
			strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/cmd=PTZ&codec=mjpeg&ID=%1$s&panRight=5/").toString();
			break;
		case Up:
			strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/cmd=PTZ&codec=mjpeg&ID=%1$s&tiltUp=5/").toString();
			break;
		case Down:
			strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/cmd=PTZ&codec=mjpeg&ID=%1$s&tiltDown=5/").toString();
			break;
		default:
			break;
		}

		if (strUrl != null) {
			strUrl = String.format(strUrl, _strCamId);
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// True means the request was sent; the server's reply is not inspected.
			output = true;
		}

		return output;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output;
		String strUrl = null;

		output = false;

		switch (dir) {
		case IN:
			strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/cmd=PTZ&codec=mjpeg&ID=%1$s&zoomIn=5/").toString();
			break;
		case OUT:
			strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/cmd=PTZ&codec=mjpeg&ID=%1$s&zoomOut=5/").toString();
			break;
		default:
			break;
		}

		// Zoom works like pan: the template gets the camera ID, one request is sent, and true is
		// returned once it is sent.
		if (strUrl != null) {
			strUrl = String.format(strUrl, _strCamId);
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}

		return output;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCameraCategory, String strCameraModel) {
			super(strCameraCategory, strCameraModel, CAPABILITIES);
		}
	};

}
