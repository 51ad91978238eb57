/*
 * Checks how CgiAuthUtils.getUserType ranks a request against a viewer account with an empty
 * password and an admin account with a password. The credentials can arrive as user and pass
 * parameters, as a Basic authorization header, or both.
 */
package com.obmetra.ipcamviewerBasic.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.jsputils.EncodingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CgiAuthUtilsTest {
	/**
	 * Puts each non-null credential into a fresh request, then asks getUserType for the level
	 * under the fixed accounts set up here.
	 */
	static CgiAuthUtils.USER_TYPE userType(String strUser, String strPass, String strBasicPair) {
		IpCamWebServerSingleton.LoginInfo login = new IpCamWebServerSingleton.LoginInfo();
		login._strViewerName = "viewer";
		login._strViewerPwd = "";
		login._strAdminName = "admin";
		login._strAdminPwd = "123456";
		BaseWebServer.WebRequestInfo request = new BaseWebServer.WebRequestInfo();
		request.parms = new HashMap<String, String>();
		request.headers = new HashMap<String, String>();
		if (strUser != null) {
			request.parms.put("user", strUser);
		}
		if (strPass != null) {
			request.parms.put("pass", strPass);
		}
		if (strBasicPair != null) {
			// NanoHTTPD keeps header names in lowercase, so the key is written that way; the pair
			// is Base64 of its UTF-8 bytes, as in HTTP Basic authorization.
			request.headers.put("authorization", "Basic " + EncodingUtils.base64Encode(strBasicPair.getBytes(StandardCharsets.UTF_8)));
		}
		return CgiAuthUtils.getUserType(request, login);
	}

	@Test
	public void eachAccountGetsItsLevelAndAWrongPairNone() {
		assertEquals(CgiAuthUtils.USER_TYPE.ADMIN, userType("admin", "123456", null));
		assertEquals(CgiAuthUtils.USER_TYPE.ADMIN, userType(null, null, "admin:123456"));
		// No pass parameter is needed for the viewer, whose stored password is empty.
		assertEquals(CgiAuthUtils.USER_TYPE.VIEWER, userType("viewer", null, null));
		// The admin's password given for the viewer name does not match, so the result is NONE.
		assertEquals(CgiAuthUtils.USER_TYPE.NONE, userType("viewer", "123456", null));
		// A wrong pass parameter gives NONE even with a correct Basic header beside it.
		assertEquals(CgiAuthUtils.USER_TYPE.NONE, userType("admin", "", "admin:123456"));
		assertEquals(CgiAuthUtils.USER_TYPE.NONE, userType(null, null, null));
		assertTrue(CgiAuthUtils.USER_TYPE.ADMIN.getLevel() > CgiAuthUtils.USER_TYPE.VIEWER.getLevel());
		assertTrue(CgiAuthUtils.USER_TYPE.VIEWER.getLevel() > CgiAuthUtils.USER_TYPE.NONE.getLevel());
	}
}
