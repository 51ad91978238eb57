package com.obmetra.ipcamviewerBasic.webserver;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;

import java.nio.charset.StandardCharsets;

import fi.iki.elonen.NanoHTTPD;

/**
 * The web server's accounts: the viewer and the admin of the settings. A request names its account
 * by the user and pass parameters (the server's own links carry them), else by HTTP basic
 * authorization.
 */
public class CgiAuthUtils {
	/** Ordered by level: a handler refuses the types below the one it needs. */
	public enum USER_TYPE {
		NONE(0),
		VIEWER(1),
		ADMIN(2);

		final int _iLevel;

		USER_TYPE(int iLevel) {
			_iLevel = iLevel;
		}

		public int getLevel() {
			return _iLevel;
		}
	}

	static final String PARAM_USER = "user";
	static final String PARAM_PASS = "pass";

	/**
	 * The account whose name and password the request gives; NONE when it gives none or they match
	 * no account. A missing password counts as empty.
	 */
	public static USER_TYPE getUserType(BaseWebServer.WebRequestInfo requestInfo, IpCamWebServerSingleton.LoginInfo loginInfo) {
		String strUser = requestInfo.parms.get(PARAM_USER);
		String strPass = requestInfo.parms.get(PARAM_PASS);
		String strAuthorization = requestInfo.headers.get("authorization");
		if (strUser == null && strAuthorization != null && strAuthorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			try {
				String strPair = new String(EncodingUtils.base64Decode(strAuthorization.substring(6).trim()), StandardCharsets.UTF_8);
				int iColon = strPair.indexOf(':');
				if (iColon >= 0) {
					strUser = strPair.substring(0, iColon);
					strPass = strPair.substring(iColon + 1);
				}
			} catch (IllegalArgumentException e) {
			}
		}
		if (StringUtils.isEmpty(strUser)) {
			return USER_TYPE.NONE;
		}
		if (isAccount(strUser, strPass, loginInfo._strAdminName, loginInfo._strAdminPwd)) {
			return USER_TYPE.ADMIN;
		}
		if (isAccount(strUser, strPass, loginInfo._strViewerName, loginInfo._strViewerPwd)) {
			return USER_TYPE.VIEWER;
		}
		return USER_TYPE.NONE;
	}

	static boolean isAccount(String strUser, String strPass, String strName, String strPwd) {
		return strUser.equals(strName) && StringUtils.toString(strPass, "").equals(StringUtils.toString(strPwd, ""));
	}

	/** Asks the client for basic authorization (with a 401 answer). */
	public static void addHeaderRequestAuth(NanoHTTPD.Response res) {
		res.addHeader("WWW-Authenticate", "Basic realm=\"IP Cam Viewer\"");
	}
}
