/*
 * Fetches JPEG snapshots through the MJPEG stub after a cookie login. getHeaders stores the cookie
 * header in the inherited _headers, along with the login time. resetPathsIfNeeded runs first in
 * each getHeaders call and, once that login is older than five minutes, calls resetPaths. That
 * drops host info, audio paths and headers before the parent's own reset. getJpegUrl returns a URL
 * only while getHeaders holds a session.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraUbiquitiUniVideo extends CameraStubMjpeg {
	public final static String CAMERA_UBIQUITI_UNIFI = "Ubiquiti UniFi Video/UVC";

	/**
	 * Path appended to the root URL by getJpegUrl, decoded once when the class loads.
	 */
	static final String URL_PATH_IMAGE = EncodingUtils.decodeVar("_.-*7C6aCnGDBYADMdXyxCTyAJXg==");

	static final int CAPABILITIES = 1;

	/**
	 * Time of the last successful login, or of setting up empty headers; 0 before the first.
	 */
	long _lLastLoginMillis;
	
	public static class CameraProvider extends ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraUbiquitiUniVideo(CameraProviderInterface cameraInfo, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraInfo, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	void resetPaths(boolean bResetJpeg, boolean bResetMjpeg) {
        // Closing the cached host info for this root URL and clearing _headers makes the next
        // getHeaders call start from scratch.
        HostInfo.close(m_strUrlRoot);
		resetAudioPathsFfmpeg();
		_headers = null;
		super.resetPaths(bResetJpeg, bResetMjpeg);
	}

	void resetPathsIfNeeded() {
		// force a new login 5 minutes after the last one
		if ((_headers != null) && (System.currentTimeMillis() - _lLastLoginMillis > 5 * 60 * 1000)) {
			// Resets the JPEG and MJPEG paths as well as the login; e.g. a login at 0 ms followed
			// by a call at 300001 ms triggers it.
			resetPaths(true, true);
		}
	}

	public List<Header> getHeaders() {
		// Runs before the null check, so an expired session is replaced on this same call.
		resetPathsIfNeeded();
		if (_headers == null) {
			if (StringUtils.isEmpty(getUsername()) && StringUtils.isEmpty(getPassword())) {
				_headers = new ArrayList<Header>();
				// The empty list is timestamped too, so it also expires and is rebuilt after five
				// minutes.
				_lLastLoginMillis = System.currentTimeMillis();
				return _headers;
			}

    		try {
    			// Redirects are off so a 302 from the login POST is visible; the finally block
    			// restores them.
    			WebCamUtils.setAllowRedirect(false);

        		String strUrl = m_strUrlRoot + "/login.cgi";
        		String strCookie = WebCamUtils.getCookieManual(strUrl, null, null, null);
        		if (strCookie != null) {
            		ArrayList<Header> headers = new ArrayList<Header>();
            		headers.add(new Header("Cookie", strCookie));
            		
           			HashMap<String, String> params = new HashMap<String, String>();
           			params.put("uri", "/snapshot.cgi");
           			params.put("username", getUsername());
           			params.put("password", getPassword());
           			params.put("Submit", "Login");
           			String strHtml = WebCamUtils.postWebCamTextManualMultipartFormData(strUrl, null, null, params, headers, 15000);
           			boolean bDone = false;
           			// Either text marks a rejection, recorded as a 401, and bDone stays false.
           			if (StringUtils.contains(strHtml, "Invalid credentials") || StringUtils.contains(strHtml, "failed")) {
           				WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
           			}
           			else {
               			if (WebCamUtils.getLastUrlResponse().getStatusCode() == 302) {
               				bDone = true;
           				}
               			else if (StringUtils.contains(strHtml, "status\":\"ok")) {
               				// The session id is the cookie text after '='; the credentials go
               				// URL-encoded in the second POST.
               				String strSessionId = StringUtils.getValueBetween(strCookie, "=", null);
                   			String strPost = String.format("username=%1$s&password=%2$s&AIROS_SESSIONID=%3$s", getUsernameUrlEncoded(), getPasswordUrlEncoded(), strSessionId);
                   			if (WebCamUtils.postWebCamTextManual(strUrl, null, null, headers, 15000, strPost) != null) {
                   				bDone = true;
                   			}
            			}
           			}
           			// On failure _headers stays null and the timestamp is unchanged, so the next
           			// call tries again.
           			if (bDone) {
           				_headers = headers;
           				_lLastLoginMillis = System.currentTimeMillis();
           			}
        		}
    		}
    		finally {
    			WebCamUtils.setAllowRedirect(true);
    		}
		}
		
		return _headers;
	}
	
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Returns null when no session could be made, so no snapshot URL is handed out.
		List<Header> headers = getHeaders();
		if (headers == null) {
			return null;
		}
		
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}
}
