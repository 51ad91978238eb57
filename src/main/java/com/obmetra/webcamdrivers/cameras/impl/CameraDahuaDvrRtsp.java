package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

/**
 * Dahua DVR over RTSP. The address may give the RTSP port or the web port: with the web port the
 * RTSP port is asked over the web interface (RPC2), which also drives PTZ. The Ch.# field gives
 * the channel and stream, e.g. "3,2".
 */
public abstract class CameraDahuaDvrRtsp extends CameraStubRtsp
{
	static final String TAG = "CameraDahuaDvrRtsp";

	static final String URL_PATH_RTSP = "/cam/realmonitor?channel=%1$d&subtype=%2$d";
	static final String PTZ_START = "{\"method\" : \"ptz.start\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 33}";
	static final String PTZ_STOP = "{\"method\" : \"ptz.stop\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 34}";

	/** RTSP root ("http://host:rtspport"), set by getPortInfo. */
	String _strUrlRtsp;
	/** Web root when the address is the web port, else null; set by getPortInfo. */
	String _strUrlWeb;

	public CameraDahuaDvrRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Finds the RTSP and web roots once: an address on the default RTSP port is the RTSP root;
	 * another is taken as the web port when the camera tells its RTSP port over RPC2, else as the
	 * RTSP root. False only when the thread is cancelled first.
	 */
	boolean getPortInfo()
	{
		if (_strUrlRtsp != null)
			return true;
		if (WebCamUtils.isThreadCancelled())
			return false;
		Ptr<Integer> pPort = new Ptr<Integer>();
		WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, null, pPort, null);
		if (pPort.get() != DEFAULT_PORT)
		{
			int iRtspPort = loginRpc2() ? WebService30Helper.postGetRtspPort(m_strUrlRoot, getHostInfo()._headers) : -1;
			if (iRtspPort > 0)
			{
				_strUrlWeb = m_strUrlRoot;
				_strUrlRtsp = WebCamUtils.changePort(m_strUrlRoot, iRtspPort);
				return true;
			}
		}
		_strUrlRtsp = m_strUrlRoot;
		return true;
	}

	/** The 0-based channel of the Ch.# field ("3,2" is channel index 2). */
	int getChannelIndex()
	{
		return CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2) - 1;
	}

	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground)
	{
		if (!getPortInfo())
			return null;
		Ptr<Integer> pStream = new Ptr<Integer>();
		CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, 2);
		String strUrl = _strUrlRtsp + String.format(URL_PATH_RTSP, getChannelIndex() + 1, pStream.get() - 1);
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}

	/** The RPC2 session of this web root, kept in its HostInfo; true when there is one. */
	boolean loginRpc2()
	{
		HostInfo hostInfo = getHostInfo();
		if (hostInfo._headers == null)
			hostInfo._headers = WebService30Helper.postLogin2(m_strUrlRoot, getUsername(), getPassword());
		if (hostInfo._headers == null)
			hostInfo._headers = WebService30Helper.postLogin(m_strUrlRoot, getUsername(), getPassword());
		return hostInfo._headers != null;
	}

	void logoutRpc2()
	{
		HostInfo hostInfo = getHostInfo();
		if (hostInfo._headers != null)
		{
			try
			{
				WebCamUtils.setIgnoreThreadCancelled(true);
				WebService30Helper.postLogout(m_strUrlRoot, hostInfo._headers);
			}
			finally
			{
				WebCamUtils.setIgnoreThreadCancelled(false);
			}
			hostInfo._headers = null;
		}
	}

	/** PTZ needs the web port; a failed command drops the session so that the next logs in again. */
	boolean ptz(PanDirection pan, CameraInterface.ZOOM zoom, int iPreset, boolean bStart)
	{
		if (!getPortInfo() || _strUrlWeb == null || !loginRpc2())
			return false;
		List<Header> headers = getHostInfo()._headers;
		String strTemplate = bStart ? PTZ_START : PTZ_STOP;
		boolean bOk;
		if (pan != null)
			bOk = WebService30Helper.panKey(_strUrlWeb, headers, strTemplate, getChannelIndex(), pan, 3);
		else if (zoom != null)
			bOk = WebService30Helper.zoomKey(_strUrlWeb, headers, strTemplate, getChannelIndex(), zoom, 1);
		else
			bOk = WebService30Helper.gotoPreset(_strUrlWeb, headers, strTemplate, getChannelIndex(), iPreset);
		if (!bOk)
			logoutRpc2();
		return bOk;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		return ptz(null, null, iPreset, true);
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		return ptz(pan, null, 0, true);
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		return ptz(pan, null, 0, false);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		return ptz(null, zoom, 0, true);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{
		return ptz(null, zoom, 0, false);
	}

	@Override
	public void logout()
	{
		logoutRpc2();
		super.logout();
	}

	/**
	 * Dahua's JSON-RPC web interface ("RPC2", web service 3.0). A login gives the session, kept as
	 * the cookie header of the list that the other calls take. In a template %1$s is the session,
	 * %2$d the channel, %3$s the PTZ code and %4$d its argument; in a relay template %1$d is the
	 * mode and %2$s the session.
	 */
	public static class WebService30Helper
	{
		static final String COOKIE = "DhWebClientSessionID=";
		static int g_iId = 1000;

		/** Login with the password hashed as the camera's challenge asks (web clients 3.0). */
		public static List<Header> postLogin2(String strUrlRoot, String strUsername, String strPassword)
		{
			return login(strUrlRoot, strUsername, strPassword, true);
		}

		/** Login of older firmware, which takes the password as it is. */
		public static List<Header> postLogin(String strUrlRoot, String strUsername, String strPassword)
		{
			return login(strUrlRoot, strUsername, strPassword, false);
		}

		/**
		 * The first global.login gives a session, realm, random and the encryption; the second
		 * answers with the password. Null when the camera refuses.
		 */
		static List<Header> login(String strUrlRoot, String strUsername, String strPassword, boolean bHashed)
		{
			String strUserPlain = StringUtils.toString(strUsername, "");
			String strUser = jsonString(strUserPlain);
			String strPass = StringUtils.toString(strPassword, "");
			String strUrl = strUrlRoot + "/RPC2_Login";
			String strJson = WebCamUtils.postWebCamTextManual(strUrl, null, null, WebCamUtils.READ_TIMEOUT,
					"{\"method\":\"global.login\",\"params\":{\"userName\":" + strUser + ",\"password\":\"\",\"clientType\":\"Web3.0\"},\"id\":" + nextId() + "}");
			String strSession = getJsonValue(strJson, "session");
			if (strSession == null)
				return null;
			String strPasswordType = "Plain";
			if (bHashed)
			{
				String strEncryption = StringUtils.toString(unquote(getJsonValue(strJson, "encryption")), "Default");
				String strRealm = unquote(getJsonValue(strJson, "realm"));
				String strRandom = unquote(getJsonValue(strJson, "random"));
				strPasswordType = strEncryption;
				if ("Basic".equals(strEncryption))
					strPass = EncodingUtils.base64Encode((strUserPlain + ":" + strPass).getBytes());
				else if ("OldDigest".equals(strEncryption))
					strPass = PasswordUtils.encodeDahuaSmartPssMd5(strPass);
				else if (strRealm != null && strRandom != null)
				{
					String strHash = EncodingUtils.md5EncodeHex(strUserPlain + ":" + strRealm + ":" + strPass).toUpperCase();
					strPass = EncodingUtils.md5EncodeHex(strUserPlain + ":" + strRandom + ":" + strHash).toUpperCase();
				}
				else
					return null;
			}
			strJson = WebCamUtils.postWebCamTextManual(strUrl, null, null, WebCamUtils.READ_TIMEOUT,
					"{\"method\":\"global.login\",\"params\":{\"userName\":" + strUser + ",\"password\":" + jsonString(strPass)
					+ ",\"clientType\":\"Web3.0\",\"authorityType\":\"Default\",\"passwordType\":\"" + strPasswordType + "\"},\"session\":"
					+ strSession + ",\"id\":" + nextId() + "}");
			if (!isResultTrue(strJson))
				return null;
			strSession = StringUtils.toString(getJsonValue(strJson, "session"), strSession);
			List<Header> headers = new ArrayList<Header>();
			headers.add(new Header("Cookie", COOKIE + unquote(strSession)));
			return headers;
		}

		public static void postLogout(String strUrlRoot, List<Header> headers)
		{
			post(strUrlRoot, headers, "{\"method\":\"global.logout\",\"params\":null,\"session\":" + getSession(headers) + ",\"id\":" + nextId() + "}");
		}

		public static boolean gotoPreset(String strUrlRoot, List<Header> headers, String strTemplate, int iChannel, int iPreset)
		{
			return isResultTrue(post(strUrlRoot, headers, String.format(strTemplate, getSession(headers), iChannel, "GotoPreset", iPreset)));
		}

		public static boolean panKey(String strUrlRoot, List<Header> headers, String strTemplate, int iChannel, PanDirection pan, int iSpeed)
		{
			String strCode = pan == PanDirection.Left ? "Left" : pan == PanDirection.Right ? "Right" : pan == PanDirection.Up ? "Up" : "Down";
			return isResultTrue(post(strUrlRoot, headers, String.format(strTemplate, getSession(headers), iChannel, strCode, iSpeed)));
		}

		public static boolean zoomKey(String strUrlRoot, List<Header> headers, String strTemplate, int iChannel, CameraInterface.ZOOM zoom, int iSpeed)
		{
			String strCode = zoom == CameraInterface.ZOOM.IN ? "ZoomTele" : "ZoomWide";
			return isResultTrue(post(strUrlRoot, headers, String.format(strTemplate, getSession(headers), iChannel, strCode, iSpeed)));
		}

		/** Mode 1 forces the alarm output on, 0 gives it back to the alarms. */
		public static boolean setRelay(String strUrlRoot, List<Header> headers, String strTemplate, int iRelay, boolean bOn)
		{
			return isResultTrue(post(strUrlRoot, headers, String.format(strTemplate, bOn ? 1 : 0, getSession(headers))));
		}

		/** The RTSP port of the camera's RTSP config; 0 or less when it can't be read. */
		public static int postGetRtspPort(String strUrlRoot, List<Header> headers)
		{
			String strJson = post(strUrlRoot, headers, "{\"method\":\"configManager.getConfig\",\"params\":{\"name\":\"RTSP\"},\"session\":"
					+ getSession(headers) + ",\"id\":" + nextId() + "}");
			return isResultTrue(strJson) ? StringUtils.toint(getJsonValue(strJson, "Port"), -1) : -1;
		}

		static String post(String strUrlRoot, List<Header> headers, String strJson)
		{
			return WebCamUtils.postWebCamTextManual(strUrlRoot + "/RPC2", null, null, headers, WebCamUtils.READ_TIMEOUT, strJson);
		}

		static synchronized int nextId()
		{
			return ++g_iId;
		}

		/** The session as a JSON value: a number as it is, else quoted. */
		static String getSession(List<Header> headers)
		{
			String strCookie = WebCamUtils.getHeaderValue(headers, "Cookie");
			String strSession = strCookie != null && strCookie.startsWith(COOKIE) ? strCookie.substring(COOKIE.length()) : "";
			return strSession.matches("\\d+") ? strSession : jsonString(strSession);
		}

		static boolean isResultTrue(String strJson)
		{
			return "true".equals(getJsonValue(strJson, "result"));
		}

		/** The value after the first "name": as its JSON text (strings keep their quotes), or null. */
		static String getJsonValue(String strJson, String strName)
		{
			if (strJson == null)
				return null;
			int iPos = strJson.indexOf("\"" + strName + "\"");
			if (iPos < 0)
				return null;
			iPos = strJson.indexOf(':', iPos + strName.length() + 2);
			if (iPos < 0)
				return null;
			iPos++;
			while (iPos < strJson.length() && Character.isWhitespace(strJson.charAt(iPos)))
				iPos++;
			int iEnd = iPos;
			if (iEnd < strJson.length() && strJson.charAt(iEnd) == '"')
				iEnd = strJson.indexOf('"', iEnd + 1) + 1;
			else
				while (iEnd < strJson.length() && ",}] \r\n".indexOf(strJson.charAt(iEnd)) < 0)
					iEnd++;
			return iEnd > iPos ? strJson.substring(iPos, iEnd) : null;
		}

		static String unquote(String str)
		{
			return str != null && str.length() >= 2 && str.startsWith("\"") ? str.substring(1, str.length() - 1) : str;
		}

		static String jsonString(String str)
		{
			return "\"" + str.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
	}
}
