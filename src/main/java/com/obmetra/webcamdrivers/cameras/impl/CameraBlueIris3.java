package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A camera of a Blue Iris server (v3 and later). It logs in through the server's JSON interface
 * (/json), keeps the session in the server's HostInfo (_strSessionKey, and a "session" cookie in
 * _headers that the subclasses' streams send), finds the short name of the camera that the Ch.#
 * names and fetches that camera's snapshot from /image/&lt;short name&gt;.
 */
public class CameraBlueIris3 extends CameraInterface.Stub {

	static final int CAPABILITIES = 17;

	static final String URL_PATH_JSON = "/json";
	static final String URL_PATH_IMAGE = "/image/%1$s";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter the camera's short name, or its number in the server's camera list, in the Ch.# field.";
		}
	}

	/**
	 * The short name found for the Ch.#; null until found.
	 */
	String _strCamName;

	public CameraBlueIris3(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * The reply of a JSON command; null when the server gave none or no JSON.
	 */
	JSONObject postJson(String strCommand) {
		String strReply = WebCamUtils.postWebCamTextManual(m_strUrlRoot + URL_PATH_JSON, null, null, 15000, strCommand);
		try {
			return strReply == null ? null : new JSONObject(strReply);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The server's session, logging in first when there is none: the server hands out a session,
	 * then takes the MD5 of "user:session:password" as the answer. Null when the login fails.
	 */
	String getSessionId() {
		HostInfo hostInfo = getHostInfo();
		synchronized (hostInfo) {
			if (hostInfo._strSessionKey == null) {
				JSONObject reply = postJson("{\"cmd\":\"login\"}");
				String strSession = reply == null ? null : reply.optString("session", null);
				if (strSession != null) {
					String strUsername = getUsername() == null ? "" : getUsername();
					String strPassword = getPassword() == null ? "" : getPassword();
					String strResponse = EncodingUtils.md5EncodeHex(strUsername + ":" + strSession + ":" + strPassword)
							.toLowerCase(Locale.US);
					reply = postJson(String.format("{\"cmd\":\"login\",\"session\":\"%1$s\",\"response\":\"%2$s\"}",
							strSession, strResponse));
					if (reply != null && "success".equals(reply.optString("result"))) {
						List<Header> headers = new ArrayList<Header>();
						headers.add(new Header("Cookie", "session=" + strSession));
						hostInfo._headers = headers;
						hostInfo._strSessionKey = strSession;
					}
				}
			}
			return hostInfo._strSessionKey;
		}
	}

	/**
	 * The short name of the camera that the Ch.# names, by short name, by name or by its number
	 * in the server's camera list; null when the server lists no such camera.
	 */
	String getCamName() {
		if (_strCamName == null) {
			String strSession = getSessionId();
			JSONObject reply = strSession == null ? null
					: postJson(String.format("{\"cmd\":\"camlist\",\"session\":\"%1$s\"}", strSession));
			JSONArray cameras = reply == null ? null : reply.optJSONArray("data");
			int iIndex = StringUtils.toint(m_strCamInstance, 0) - 1;
			for (int i = 0; cameras != null && i < cameras.length() && _strCamName == null; i++) {
				JSONObject camera = cameras.optJSONObject(i);
				String strShortName = camera == null ? null : camera.optString("optionValue", null);
				if (strShortName != null && (i == iIndex || strShortName.equalsIgnoreCase(m_strCamInstance)
						|| camera.optString("optionDisplay").equalsIgnoreCase(m_strCamInstance))) {
					_strCamName = strShortName;
				}
			}
		}
		return _strCamName;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strCamName = getSessionId() == null ? null : getCamName();
		if (strCamName == null) {
			return null;
		}
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strCamName);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, getScaleState().getScaleDown(bIsVisible),
				null, getHostInfo()._headers);
		if (bitmap == null && !WebCamUtils.isThreadCancelled()) {
			logout();
		}
		return bitmap;
	}

	/**
	 * Drops the session and the short name, so that the next frame logs in again.
	 */
	@Override
	public void logout() {
		HostInfo hostInfo = getHostInfo();
		synchronized (hostInfo) {
			hostInfo._strSessionKey = null;
			hostInfo._headers = null;
		}
		_strCamName = null;
		super.logout();
	}
}
