/*
 * Sends pan, zoom, preset, home and relay commands to a camera whose controls are shared through a
 * queue. Before each command, grabControl gets a session cookie once and caches it in _headers,
 * then asks the queue whether this session currently holds control. The command is sent only in
 * that case, with the same cookie header. A command counts as successful when any response text
 * comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;

public class CameraAxisSharedCam extends CameraAxis {
	public static final String CAMERA_AXIS_SHARED_WEB_CAM = "Axis Public WebCam";

	static final int CAPABILITIES = 21279;

	/**
	 * Holds the single Cookie header; it stays null until a cookie is obtained and is never
	 * refreshed afterwards.
	 */
	ArrayList<Header> _headers;

	public CameraAxisSharedCam(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	/**
	 * Reads the number from the first a name="..." attribute; a position of 0 or 1 counts as
	 * having control, while a missing or non-numeric value becomes -1 and fails.
	 */
	boolean hasControl(String strHtml) {
		int iQueueOrder = StringUtils.toint(StringUtils.getValueBetween(strHtml, "a name=\"", "\""), -1);
		return iQueueOrder == 0 || iQueueOrder == 1;
	}

	boolean grabControl() {
		boolean bRet = false;

		// A failed cookie fetch leaves _headers null, so the next call tries again and this call
		// returns false.
		if (_headers == null) {
			ArrayList<Header> headers = null;
			String strCookie = null;
			
			String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?query=position,limits&camera=1&html=no&imagerotation=0";
			strCookie = WebCamUtils.getCookieManual(strUrl, getUsername(), getPassword(), null);
			if (strCookie != null) {
				headers = new ArrayList<Header>();
				headers.add(new Header("Cookie", strCookie));
				_headers = headers;
			}
		}
		
		if (_headers != null) {
			String strUrl = m_strUrlRoot + "/axis-cgi/com/ptzqueue.cgi?control=query&tagresponse=yes&camera=1";
			// The queue is queried on every command, so losing the queue position makes later
			// commands return false without sending anything.
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000);
			bRet = hasControl(strText);
		}
		
		return bRet;
	}

	/**
	 * Success here is any non-null response, not an HTTP status check as in the panoramic driver.
	 */
	public boolean gotoHomePosition() {
		boolean bRet = false;
		if (grabControl()) {
			String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=home";
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000);
			if (strText != null)
				bRet = true;
		} // login
		return bRet;
	}

	public boolean gotoPreset(int iPreset) {
		boolean bRet = false;
		if (grabControl()) {
			String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?gotoserverpresetno=" + iPreset;
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000);
			if (strText != null)
				bRet = true;
		} // login
		return bRet;
	}

	public boolean panKeyDown(PanDirection pan) {
		boolean bRet = false;
		if (grabControl()) {
			String strUrl = null;
			// A direction outside these four sends no request and returns false.
			switch (pan) {
			case Left  : strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=left"; break;
			case Right : strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=right"; break;
			case Up    : strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=up"; break;
			case Down  : strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=down"; break;
			}
			if (strUrl != null) {
				String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000);
				if (strText != null)
					bRet = true;
			}
		} // login
		return bRet;
	}
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bRet = false;
		if (grabControl()) {
			String strUrl = null;
			switch (dir) {
			// Each call moves the zoom by a relative step of 1000.
			case IN  : strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=1000"; break;
			case OUT : strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=-1000"; break;
			}
			if (strUrl != null) {
				String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000);
				if (strText != null)
					bRet = true;
			}
		} // login
		return bRet;
	}

	public boolean setRelay(int iRelay, boolean bOn) {
		boolean bRet = false;
		if (grabControl()) {
			// The action token ends in "/" to switch on and "\" to switch off.
			String strUrl = m_strUrlRoot + "/axis-cgi/io/output.cgi?action=1:" + (bOn ? "/" : "\\");
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000);
			if (strText != null)
				bRet = true;
		} // login
		return bRet;
	}

	/**
	 * Passes this class's CAPABILITIES to the parent provider in place of the parent's own value.
	 */
	public static class CameraProvider extends CameraAxis.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

}
