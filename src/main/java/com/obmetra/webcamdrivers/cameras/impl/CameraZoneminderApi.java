/*
 * Connects to a ZoneMinder server's HTTP API: it logs in, fetches frames, and sends pan, zoom,
 * preset, focus and iris control requests for the monitor id returned by getCamInstance.
 * getAuthKey posts the credentials and caches the login reply in a HostInfo shared by all
 * instances with the same URL root and class. Each instance re-reads its version, token and append
 * flag from that cached reply. Every control method builds its URL, passes it through appendAuth,
 * and treats a null result as failure. getBitmap fetches single images in the background and keeps
 * an MJPEG stream open while the view is visible; lostFocus closes that stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraZoneminderApi extends CameraInterface.Stub
{
	public static final String CAMERA_ZONEMINDER_API = "Zoneminder Server API";

	static final int CAPABILITIES = 287;

	/**
	 * Stays -1 until a login reply is parsed, then 1, or 2 when the reply's apiversion starts with
	 * "2.". Any value other than 1 selects the version 2 stream path.
	 */
	int _iVersion = -1;
	/**
	 * The login reply's access_token. appendAuth sends it as the token parameter only for version
	 * 2.
	 */
	String _strAccessToken;
	/**
	 * The open MJPEG connection, reused across getBitmap calls while the view is visible.
	 * lostFocus closes it and sets it to null.
	 */
	WebCamUtils.CreateSocketResponse _socketResponse;
	InputStream _inputStream;
	/**
	 * True when the login reply has append_password set to 1. In that case version 1 URLs carry
	 * the credentials string followed by the URL-encoded password.
	 */
	boolean _bAppendPassword;


	public CameraZoneminderApi(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Returns the shared host entry and fills this instance's version, token and append flag from
	 * it. If login fails or the reply is incomplete, the entry's session key stays null, and
	 * callers treat that as not logged in.
	 */
	HostInfo getAuthKey()
	{
		HostInfo out = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// The entry is shared, so locking it makes concurrent instances log in only once. The else
		// branch then rebuilds the per-instance fields from the cached reply.
		synchronized(out)
		{
			if (out._strSessionKey == null)
			{
				try
				{
					// Redirects stay off only for the login POST. The finally block turns them
					// back on, even when parsing throws or the method returns early.
					WebCamUtils.setAllowRedirect(false);
					// only try login if we don't have auth. keys yet

					List<Header> responseHeaders = new ArrayList<Header>();
					String strPost = String.format( "user=%1$s&pass=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
					String strUrl = m_strUrlRoot + "/zm/api/host/login.json";
					String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, null, 15000, strPost, responseHeaders);
					// Spaces are removed so the literal key lookups below match however the server
					// spaces its JSON. For example, "apiversion": "2.0" becomes
					// "apiversion":"2.0".
					if (strHtml != null)
						strHtml = strHtml.replaceAll(" ", "");

					// logged out response like:
					//{
					//	"data": {
					//		"code": "401",
					//		"status":"NOT OK",
					//		"message":"ZM is configured to use its own user accounts."
					//	}
					//}

					// login response like:
					//{
					//	"access_token":"eyJ0",
					//	"access_token_expires":1577354499,
					//	"credentials":"eyJ0",
					//	"credentials_expires":28800,"append_password":1,
					//	"version":"1.33.1",
					//	"apiversion":"2.0"
					//}

					String strCode = StringUtils.getValueBetween(StringUtils.getValueBetween(strHtml, "\"data\":{", null), "\"code\":", ",");
					// The code may arrive quoted, as "401", so the quotes are stripped before
					// toint parses it. A missing code gives -1.
					if (strCode != null)
						strCode = strCode.replace("\"", "");
					int iErrorCode = StringUtils.toint(strCode, -1);
					if (iErrorCode == 401)
					{
						// Records a 401 as the last URL response, so code that checks it can
						// report an authentication failure. No session key is stored.
						WebCamUtils.getLastUrlResponse().set(null, 401, null);
						return out;
					}

					_iVersion = 1;
					String strVersion = StringUtils.getValueBetween(strHtml, "\"apiversion\":\"", "\"");
					if (strVersion != null && strVersion.startsWith("2."))
						_iVersion = 2;

					_strAccessToken = StringUtils.getValueBetween(strHtml, "\"access_token\":\"", "\",");
					String strCredentials = StringUtils.getValueBetween(strHtml, "\"credentials\":\"", "\",");
					String strAppendPassword = StringUtils.getValueBetween(strHtml, "\"append_password\":", ",");
					_bAppendPassword = StringUtils.equals("1", strAppendPassword);

					String strCookie = WebCamUtils.getCookie(responseHeaders);

					// version 1 should have cookie
					// version 2 won't have cookie
					// both version 1&2 should have credentials and append_password
					if (strCredentials == null || strAppendPassword == null || (strCookie == null && _iVersion != 2))
						return out;

					out._strSessionKey = strCredentials;
					// The whole space-stripped reply is kept so that other instances sharing this
					// entry can re-derive version, token and append flag in the else branch.
					out._miscString = strHtml;

					// The cookie, when present, becomes a header list. Every later request passes
					// this list as hi._headers.
					if (strCookie != null)
					{
						out._headers = new ArrayList<Header>();
						out._headers.add(new Header("Cookie", strCookie));
					}
				}
				finally
				{
					WebCamUtils.setAllowRedirect(true);
				}
			}
			else
			{
				// re-populate member variables
				String strHtml = out._miscString;

				_iVersion = 1;
				String strVersion = StringUtils.getValueBetween(strHtml, "\"apiversion\":\"", "\"");
				if (strVersion != null && strVersion.startsWith("2."))
					_iVersion = 2;

				_strAccessToken = StringUtils.getValueBetween(strHtml, "\"access_token\":\"", "\",");
				String strAppendPassword = StringUtils.getValueBetween(strHtml, "\"append_password\":", ",");
				_bAppendPassword = StringUtils.equals("1", strAppendPassword);
			}
		}

		return out;
	}

	/**
	 * Returns strUrl with authentication added, or null when no usable login exists. It joins with
	 * '&' if the URL already has '?', and with '?' otherwise. For example,
	 * ".../nph-zms?mode=single&monitor=3" under version 2 becomes
	 * ".../nph-zms?mode=single&monitor=3&token=<access token>".
	 */
	String appendAuth(String strUrl)
	{
		String out = null;
		HostInfo hi = getAuthKey();
		// A version 1 login is only usable with the cookie header. Version 2 relies on the token
		// alone.
		if (_iVersion == 1 && hi._headers == null)
			return out;
		String strAuth = hi._strSessionKey;

		if (strAuth != null)
		{
			// Version 1 appends the raw credentials string as query text, optionally followed by
			// the password. Other versions use the access token instead of the session key.
			if (_iVersion == 1)
			{
				if (_bAppendPassword)
					strAuth = strAuth + getPasswordUrlEncoded();
				if (StringUtils.contains(strUrl, "?"))
					out = String.format("%1$s&%2$s", strUrl, strAuth);
				else out = String.format("%1$s?%2$s", strUrl, strAuth);
			}
			else
				if (StringUtils.contains(strUrl, "?"))
					out = String.format("%1$s&token=%2$s", strUrl, _strAccessToken);
				else out = String.format("%1$s?token=%2$s", strUrl, _strAccessToken);
		}

		return out;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap out = null;
		HostInfo hi = getAuthKey();

		String strAuth = hi._strSessionKey;

		if (strAuth == null)
			out = null;
		else
		{
			// When not visible, a single frame is fetched and any open stream is closed first.
			// When visible, frames are read in turn from one long-lived MJPEG connection.
			if (!bIsVisible)
			{
				lostFocus();
				String strUrl;

				// Version 1 uses the cgi-bin-zm prefix; any other version uses the /zm/cgi-bin
				// prefix.
				strUrl = m_strUrlRoot + (_iVersion == 1 ? URL_PATH_PREFIX : URL_PATH_PREFIX_V2);
				strUrl = strUrl + String.format(URL_PATH_POSTFIX_IMAGE, getCamInstance());
				strUrl = appendAuth(strUrl);

				if (strUrl == null)
					out = null;
				else
				{
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					out = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, hi._headers);
					// A failed fetch closes the shared host entry under its lock. A failure caused
					// by thread interruption leaves it alone.
					if (out == null && !Thread.currentThread().isInterrupted())
					{
						synchronized(hi)
						{
							hi.close();
						}
					}
				}
			}
			else
			{
				// The stream opens only when none is held. Later calls reuse it until a failed
				// read or lostFocus clears it.
				if (_inputStream == null)
				{
					String strUrl;

					strUrl = m_strUrlRoot + (_iVersion == 1 ? URL_PATH_PREFIX : URL_PATH_PREFIX_V2);
					strUrl = strUrl + String.format(URL_PATH_POSTFIX_MJPEG, getCamInstance());
					strUrl = appendAuth(strUrl);

					if (strUrl == null)
						return out;

					try
					{
						// what happens here if login fails? will we need a retry?
						_socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), hi._headers, WebCamUtils.READ_TIMEOUT, null, true);
						_inputStream = _socketResponse.getInputStream();

						List<Header> headers = _socketResponse.getResponseHeadersMap();
						// Frames are split on the end marker taken from the response headers, with
						// END_MARKER as the fallback.
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					}
					catch(Exception e)
					{
						Log.d(TAG, "create mjpeg connection failed", e);
					}
				}

				if (_inputStream != null)
				{
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					try
					{
						out = WebCamUtils.readBitmapFromInputStreamMjpeg(_inputStream, false, iScaleDown, endMarker, null, 0);
					}
					catch(Exception e)
					{
					}

					// A failed or interrupted read drops the connection, so the next visible call
					// reconnects.
					if (out == null || Thread.currentThread().isInterrupted())
					{
						lostFocus();
					}
				}

				if (out == null && !Thread.currentThread().isInterrupted())
				{
					synchronized(hi)
					{
						hi.close();
					}
				}
			}
		}

		return out;
	}

	/**
	 * Closes and clears both stream fields. This method is also called before each background
	 * fetch, so that no stream is left open.
	 */
	@Override
	public void lostFocus()
	{
		CloseUtils.close(_inputStream);
		_inputStream = null;
		WebCamUtils.close(_socketResponse);
		_socketResponse = null;
	}


	@Override
	public void logout()
	{
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Java monitors are reentrant, so the getAuthKey call inside appendAuth can lock this same
		// entry again without deadlocking.
		synchronized(hi)
		{
			if (hi._strSessionKey != null)
			{
				//GET /zm/api/host/logout.json
				/*
				{
					"status":"NOT OK",
					"message":"ZM is configured to use its own user accounts."
				}
				 */
				String strUrl = m_strUrlRoot + "/zm/api/host/logout.json";
				strUrl = appendAuth(strUrl);

				if (strUrl == null)
					return;

				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hi._headers, 15000);

				// Closes the shared entry after the logout request, whatever the server replied.
				hi.close();
			}
		}

		super.logout();
	}

	@Override
	public boolean gotoHomePosition()
	{
		boolean out = false;
		HostInfo hi = getAuthKey();
		String strUrl = m_strUrlRoot + String.format("/zm/index.php?view=request&request=control&id=%1$s&control=presetHome", getCamInstance());
		strUrl = appendAuth(strUrl);

		if (strUrl != null)
		{
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hi._headers, 15000, null);
			// Success means a reply arrived and it does not contain "Error".
			out = (strText != null && !strText.contains("Error"));
		}

		return out;
	}

	@Override
	public boolean gotoPreset(int iPresetIndex)
	{
		boolean out = false;
		HostInfo hi = getAuthKey();
		// The preset index is concatenated into the pattern before formatting, so only the camera
		// id fills %1$s.
		String strUrl = m_strUrlRoot + String.format("/zm/index.php?view=request&request=control&id=%1$s&control=presetGoto&preset="+iPresetIndex, getCamInstance());
		strUrl = appendAuth(strUrl);

		if (strUrl != null)
		{
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hi._headers, 15000, null);
			out = (strText != null && !strText.contains("Error"));
		}

		return out;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean out = false;
		HostInfo hi = getAuthKey();
		String strUrl = null;

		// Directions not listed leave strUrl null, so the method returns false without a request.
		switch (pan)
		{
		case Left:
			strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=moveConLeft&xge=75&yge=75";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=moveConRight&xge=75&yge=75";
			break;

		case Up:
			strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=moveConUp&xge=75&yge=75";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=moveConDown&xge=75&yge=75";
			break;
		}

		if (strUrl != null)
		{
			// The %1$s placeholder in the selected pattern is filled with the monitor id here,
			// before the auth is appended.
			strUrl = String.format(strUrl, getCamInstance());
			strUrl = appendAuth(strUrl);

			if (strUrl == null)
				return out;

			String strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hi._headers, 15000, null);
			out = (strText != null && !strText.contains("Error"));
		}

		return out;
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		boolean out = false;
		HostInfo hi = getAuthKey();
		String strUrl;
		// One moveStop request ends whatever continuous move a key-down started, whatever the
		// direction.
		strUrl = m_strUrlRoot + String.format("/zm/index.php?view=request&request=control&id=%1$s&control=moveStop&xge=75&yge=75", getCamInstance());
		strUrl = appendAuth(strUrl);

		if (strUrl != null)
		{
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hi._headers, 15000, null);
			out = (strText != null && !strText.contains("Error"));
		}

		return out;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean out = false;
		HostInfo hi = getAuthKey();

		// Each zoom direction sends two requests: a relative step with yge=30, then a continuous
		// zoom with yge=75.
		String strUrl1 = null, strUrl2 = null;

		switch (dir)
		{
		case IN:
			strUrl1 = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=zoomRelTele&yge=30";
			strUrl2 = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=zoomConTele&yge=75";
			break;
		case OUT:
			strUrl1 = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=zoomRelWide&yge=30";
			strUrl2 = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=zoomConWide&yge=75";
			break;
		}

		if (strUrl1 != null)
		{
			strUrl1 = String.format(strUrl1, getCamInstance());
			strUrl1 = appendAuth(strUrl1);

			if (strUrl1 == null)
				return false;

			String strText = WebCamUtils.loadWebCamTextManual(strUrl1, null, null, hi._headers, 15000, null);
			// This result is overwritten by the second request's result. The return value
			// therefore reflects the continuous zoom request, and only a reply's presence is
			// checked, not its contents.
			out = (strText != null);
		}

		if (strUrl2 != null)
		{
			String strUrl2Copy = String.format(strUrl2, getCamInstance());
			strUrl2Copy = appendAuth(strUrl2Copy);

			if (strUrl2Copy == null)
				out = false;
			else
			{
				String strText = WebCamUtils.loadWebCamTextManual(strUrl2Copy, null, null, hi._headers, 15000, null);
				out = (strText != null);
			}
		}

		return out;
	}

	// example: /zm/index.php?view=request&request=control&id=1&control=moveMap&x=46&y=68

	// zoomRel[Wide|Tele]&yge=[1-99]
	// zoomStop
	// zoomConTele&[xge|yge]=[0-100]
	// zoomConWide&[xge|yge]=[0-100]


	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] =
			{
					ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
					ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
					ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
					ExtraButtons.EXTRA_LABEL.IRIS_DECR,
					ExtraButtons.EXTRA_LABEL.AUTO_IRIS,
					ExtraButtons.EXTRA_LABEL.IRIS_INCR,
			};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean out = false;
		HostInfo hi = getAuthKey();
		String strUrl = null;

		switch (extra)
		{
		case FOCUS_DECR:
			strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=focusRelNear&yge=20&user=%2$s&pass=%3$s";
			break;

		case AUTO_FOCUS:
			strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=focusAuto&yge=20&user=%2$s&pass=%3$s";
			break;

		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=focusRelFar&yge=20&user=%2$s&pass=%3$s";
			break;

		case IRIS_DECR:
			strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=irisRelClose&yge=20&user=%2$s&pass=%3$s";
			break;
		case AUTO_IRIS:
			strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=irisAuto&yge=20&user=%2$s&pass=%3$s";
			break;
		case IRIS_INCR:
			strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=irisRelOpen&yge=20&user=%2$s&pass=%3$s";
			break;
		}

		if (strUrl != null)
		{
			// These URLs carry user and pass parameters in addition to the auth appended next.
			// Basic credentials are also passed to the request.
			strUrl = String.format(strUrl, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
			strUrl = appendAuth(strUrl);

			if (strUrl == null)
				return out;

			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hi._headers, 15000, null);
			out = (strText != null && !strText.contains("Error"));
		}

		return out;
	}


	/**
	 * Returns true because background calls fetch single images while visible calls read the MJPEG
	 * stream.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}




	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			// getCamInstance supplies the monitor id for every stream and control URL, so users
			// must enter it in the channel field.
			return "Enter camera monitor id into Ch.# field.";
		}
	}



	static final String URL_PATH_PREFIX = "/cgi-bin-zm/nph-zms?";
	static final String URL_PATH_PREFIX_V2 = "/zm/cgi-bin/nph-zms?";
	static final String URL_PATH_POSTFIX_IMAGE = "mode=single&monitor=%1$s";
	static final String URL_PATH_POSTFIX_MJPEG = "mode=jpeg&monitor=%1$s";
	/**
	 * The fallback frame end marker, used when the stream's headers give none.
	 */
	static final byte[] END_MARKER = "Zone".getBytes();

	/**
	 * The end marker for the current MJPEG connection, set each time a stream opens.
	 */
	byte[] endMarker;
}
