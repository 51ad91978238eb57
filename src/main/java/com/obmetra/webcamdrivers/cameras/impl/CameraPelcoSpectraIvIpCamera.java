/*
 * Drives a networked pan-tilt-zoom camera over HTTP. getBitmap first calls login, which fetches a
 * session cookie from the login page and then posts the credentials, and it then downloads a JPEG
 * frame with that cookie. The cookie headers and the logged-in flag are state shared by all calls,
 * and a failed image load clears both so that the next frame starts a fresh login. Preset, pan,
 * zoom and relay actions each post a form to the camera's control pages, sending the cookie if one
 * has been obtained. They report success only as a non-null response.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraPelcoSpectraIvIpCamera extends CameraInterface.Stub
{


	public static final String CAMERA_PELCO_SPECTRA_IV = "Pelco Spectra IV";

	/**
	 * Passed unchanged to the provider base class as this driver's capability mask.
	 */
	static final int CAPABILITIES = 783;

	static final String URL_PATH_IMAGE = "/jpeg";

	boolean m_bLoggedIn;
	/**
	 * Holds the single Cookie header and stays null until a cookie is obtained, so control posts
	 * made before the first successful login go out without it.
	 */
	List<Header> m_headers;

	public CameraPelcoSpectraIvIpCamera(CameraProviderInterface cpi,
			String strUrlRoot,
			String username,
			String password)
	{
		super(cpi, strUrlRoot, username, password);
	}

	/**
	 * The two stages can succeed separately: the cookie is fetched only when no headers exist, and
	 * the credential post runs only once a cookie exists. If the cookie fetch or the post fails,
	 * this returns false, and the next call retries only the stage that failed.
	 */
	boolean login()
	{
		if (m_headers == null)
		{
			String strUrl = m_strUrlRoot + "/content/login.php";
			String strCookie = WebCamUtils.getCookieManual(strUrl, getUsername(), getPassword(), null);
			if (strCookie != null)
			{
				m_headers = new ArrayList<Header>();
				m_headers.add(new Header("Cookie", strCookie));
			}
		}


		if (m_headers != null && !m_bLoggedIn)
		{
			// With a null or empty password there is nothing to post, so holding a cookie alone
			// counts as logged in.
			if (getPassword() == null || getPassword().length() <= 0)
				m_bLoggedIn = true;
			else
			{
				String strUrl = m_strUrlRoot + "/content/login.php";
				String strPostText = "username=" + getUsernameUrlEncoded() + "&password=" + getPasswordUrlEncoded() + "&remember-me=on&language=eng";
				String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, m_headers, 15000, strPostText);
				// a response still showing the login form means the login failed
				if (strHtml != null && !strHtml.contains("Log In"))
				{
					m_bLoggedIn = true;
				}
			}
		}
		return m_bLoggedIn;
	}


	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;
		if (login())
		{
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, m_headers);
			// A null frame is treated as an expired session: clearing both fields makes the next
			// call fetch a new cookie and log in again.
			if (bmp == null)
			{
				m_headers = null;
				m_bLoggedIn = false;
			}
		}
		return bmp;
	}


	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/content/ptz/inc.ptz.php";	
		// Home is reached by recalling preset 30, the same request that gotoPreset(30) sends.
		String strPostText = "action=gopreset&preset=30";
		
		String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPostText);
		return strHtml != null;
	}

	@Override
	public boolean gotoPreset(int iPresetIndex)
	{
		String strUrl = m_strUrlRoot + "/content/ptz/inc.ptz.php";	
		String strPostText = "action=gopreset&preset=" + iPresetIndex;
		
		String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPostText);
		return strHtml != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bRet = false;
		String strUrl = m_strUrlRoot + "/content/ptz/inc.ptz.php";	
		String strPostText = null;
		
		// Each direction sends a fixed offset of 50 on one axis, positive for Up and Right and
		// negative for Down and Left. Any other direction leaves the body null, so the method
		// returns false without making a request.
		switch (pan)
		{
			case Up:
				strPostText = "action=objectview&xaxis=0&yaxis=50";				
				break;
			case Down:
				strPostText = "action=objectview&xaxis=0&yaxis=-50";
				break;
			case Left:
				strPostText = "action=objectview&xaxis=-50&yaxis=0";
				break;
			case Right:
				strPostText = "action=objectview&xaxis=50&yaxis=0";
				break;
		}

		if (strPostText != null)
		{
			String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPostText);

			bRet = strHtml != null;
		}
		return bRet;
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir)
	{
		boolean bRet = false;
		String strUrl = m_strUrlRoot + "/content/ptz/inc.ptz.php";	
		String strPostText = null;
		
		switch (dir)
		{
			case IN:
				// Zoom code 2 zooms in and 1 zooms out, and any other value returns false without
				// a request.
				strPostText = "action=lenszoom&zoom=2";	
				break;
			case OUT:
				strPostText = "action=lenszoom&zoom=1";	
				break;
		}

		if (strPostText != null)
		{
			String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPostText);

			bRet = strHtml != null;
		}
		return bRet;
	}

	@Override
	public boolean zoomKeyUp(ZOOM dir)
	{
		String strUrl = m_strUrlRoot + "/content/ptz/inc.ptz.php";	
		// The stop command carries no direction, so it ends a zoom started by either IN or OUT.
		String strPostText = "action=lensstop";
		
		String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPostText);
		return strHtml != null;
	}
	
	@Override
	public boolean setRelay(int iRelayIndex, boolean on)
	{
		String strUrl = m_strUrlRoot + "/content/ptz/inc.ptzalarms.php";	
		String strPostText = "action=triggerrelay&relayID=0&mode=" + (on ? "1" : "0");
		
		String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPostText);
		return strHtml != null;
	}
	

	/**
	 * Index 0 maps to TRIGGER_OFF and 1 to TRIGGER_ON, and both buttons switch relay 1 in
	 * extraButtonKeyDown.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] =
	{
		ExtraButtons.EXTRA_LABEL.TRIGGER_OFF,
		ExtraButtons.EXTRA_LABEL.TRIGGER_ON
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
	{
		String strUrl = m_strUrlRoot + "/content/ptz/inc.ptzalarms.php";	
		String strPostText = null;
		switch (label)
		{
			case TRIGGER_OFF:
				strPostText = "action=triggerrelay&relayID=1&mode=0";				
				break;
			case TRIGGER_ON:
				strPostText = "action=triggerrelay&relayID=1&mode=1";				
				break;
		}
		
		String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPostText);
		return strHtml != null;
	}
	
	
	/**
	 * Passes the prefix and description to the base provider along with this driver's CAPABILITIES
	 * mask.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{

		public CameraProvider(String strPrefix, String strProvides)
		{
			super(strPrefix, strProvides, CAPABILITIES);
		}

	}

}
