/*
 * Drives an IP camera over HTTP by keeping one MJPEG stream open to read frames and sending each
 * pan, home, brightness, contrast or scan command as a separate one-shot request. getBitmap opens
 * the stream on demand, fixes the frame boundary from the response headers, and then reads one
 * frame per call from that same stream. The fields _s, _is and endMarker are the shared connection
 * state. lostFocus closes the connection and nulls those fields, so the next getBitmap call
 * reconnects. Every command counts as successful when the camera returns any text at all.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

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

public class CameraVilarOpticamIpSeries extends CameraInterface.Stub
{	
	public static final String CAMERA_VILAR_IPC1002 = "Vilar/Vipcam VS-IPC1002";
	public static final String CAMERA_EMINENT_4482 = "Eminent EM4482";
	public static final String CAMERA_OPTICAM_IP = "Opticam IP Camera";

	static final String URL_PATH_MJPEG = "/cgi/sf.cgi";

	final static int CAPABILITIES = 11;

	/**
	 * Default boundary between MJPEG frames, passed to getEndMarkerFromHeaders together with the
	 * response headers.
	 */
	static final byte[] END_MARKER = "--IPCAM".getBytes();

	/**
	 * Array order sets the button indices, so index 0 is brightness decrease and index 5 is
	 * vertical scan; extraButtonKeyDown handles exactly these labels.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new EXTRA_LABEL[] {
		EXTRA_LABEL.BRIGHTNESS_DECR,
		EXTRA_LABEL.BRIGHTNESS_INCR,
		EXTRA_LABEL.CONTRAST_DECR,
		EXTRA_LABEL.CONTRAST_INCR,
		EXTRA_LABEL.PAN_HORZ,
		EXTRA_LABEL.PAN_VERT };

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{	
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);

		}
	}

	/**
	 * Lets JMK UP-009 / UP-010 cameras be set up with this driver under the Opticam model name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("JMK","JMK UP-009 / UP-010", CAMERA_OPTICAM_IP),
		};
	}

	/**
	 * Open stream connection; null means not connected, and getBitmap uses that to decide whether
	 * to reconnect.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Boundary bytes for the current connection, worked out once when the stream is opened.
	 */
	byte[] endMarker;
	
	public CameraVilarOpticamIpSeries(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmpOut = null;
		// Connect only when no stream is open, so later calls keep reading the next frame from the
		// same response.
		if (_s == null) {
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(),
						null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				List<Header> headers = _s.getResponseHeadersMap();

				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			} catch (Exception e) {
				// A failure is only logged; if no socket response was created, the call returns
				// null without reading.
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		if (_s != null) {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			try {
				// Read errors are ignored and leave bmpOut null, which triggers the teardown
				// below.
				bmpOut = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			} catch (Exception e) {
			}

			// The stream is dropped when the view is hidden, a frame fails or the thread is
			// interrupted, so the next visible call starts a fresh stream instead of reading a
			// stale or broken one.
			if (!bIsVisible || bmpOut == null || Thread.currentThread().isInterrupted())
				lostFocus();
		}

		return bmpOut;
	}

	@Override
	public void lostFocus()
	{
		// Both fields are nulled so that getBitmap's null check sees no connection and reopens it.
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_home";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Any response body counts as success, whatever it says; null means the request failed.
		return strHtml != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bSuccessfulPtz = false;
		String strUrl = null;
		
		// Directions other than these four leave strUrl null, so the method returns false without
		// sending a request.
		switch (pan) {
		case Left:	strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_left"; break;
		case Right:	strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_right"; break;
		case Up:	strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_up"; break;
		case Down:	strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_down"; break;
		}
		
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccessfulPtz = strHtml != null;
		}

		return bSuccessfulPtz;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		String strUrl = null;
		boolean bSuccessfulPtz = false;

		// Brightness and contrast are stepped relative to the current value with add or sub, not
		// set to an absolute level.
		switch (extra) {
		case BRIGHTNESS_DECR:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=bright_chg&CamInfo_Brightness=sub";
			break;
		case BRIGHTNESS_INCR:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=bright_chg&CamInfo_Brightness=add";
			break;

		case CONTRAST_DECR:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=contrast_chg&CamInfo_Contrast=sub";
			break;
		case CONTRAST_INCR:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=contrast_chg&CamInfo_Contrast=add";
			break;

		case PAN_HORZ:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=pan_scan";
			break;
		case PAN_VERT:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=tilt_scan";
			break;

		}
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bSuccessfulPtz = strHtml != null;

		return bSuccessfulPtz;
	}
}
