/*
 * Streams RTSP when the image is shown and an instance is configured, and otherwise polls JPEG
 * snapshots over HTTP. getHeaders logs in lazily and caches the session cookie header in
 * m_headers, which getRtspUrl and getBitmap both need. A failed snapshot clears that cache so the
 * next call logs in again. getRtspUrl reads the RTSP port from the status page once and keeps it
 * in HostInfo. getBitmap probes snapshot streams downward from a width-based start until one
 * returns an image.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraUbiquitiAirCam extends CameraStubRtsp {
	public final static String CAMERA_UBIQUITI_AIRCAM = "Ubiquiti AirCam";

    static final String URL_PATH_IMAGE = "/snapshot.cgi?chan=%1$d";

	static final int CAPABILITIES = 4113;
	/**
	 * Null means no login yet or a login to redo; an empty list means no credentials are set.
	 */
	List<Header> m_headers;
	/**
	 * -2 marks "not computed yet", apart from -1, which getBitmap stores when no instance is
	 * configured.
	 */
	int _iCamInstance = -2;
	/**
	 * -1 until getBitmap picks a stream index from 0 to 2.
	 */
	int _iTrySnapshotStream = -1;
	boolean _bSnapshotStreamFound = false;

	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("Ubiquiti", "Ubiquiti AirCam Mini", CAMERA_UBIQUITI_AIRCAM),
		};
	}

	public static class CameraProvider extends ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Select uLaw audio codec in camera settings.";
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}

		/**
		 * The single override is named "RTSP", and getRtspUrl reads it back under that key.
		 */
		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}

	public CameraUbiquitiAirCam(CameraProviderInterface cameraInfo, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraInfo, strUrlRoot, strUsername, strPassword);
	}

	public List<Header> getHeaders() {
		if (m_headers == null) {
			// Without credentials an empty header list is cached and no login happens.
			if (StringUtils.isEmpty(getUsername()) && StringUtils.isEmpty(getPassword())) {
				m_headers = new ArrayList<Header>();
				return m_headers;
			}

    		try {
    			// Redirects are off so the login POST's 302 shows up as a status code; the finally
    			// block turns them back on even if a call throws.
    			WebCamUtils.setAllowRedirect(false);

        		String strUrl = m_strUrlRoot + "/login.cgi";
        		String strCookie = WebCamUtils.getCookieManual(strUrl, null, null, null);
        		// Without a cookie m_headers stays null, so callers get null and the login is
        		// retried on the next call.
        		if (strCookie != null) {
            		ArrayList<Header> headers = new ArrayList<Header>();
            		headers.add(new Header("Cookie", strCookie));
            		
           			HashMap<String, String> params = new HashMap<String, String>();
           			params.put("uri", "/snapshot.cgi");
           			params.put("username", getUsername());
           			params.put("password", getPassword());
           			params.put("Submit", "Login");
           			String strHtml = WebCamUtils.postWebCamTextManualMultipartFormData(strUrl, null, null, params, headers, 15000);
           			// A rejection is recorded as a 401 in the last response, and no headers are
           			// kept.
           			if ((strHtml != null) && strHtml.contains("Invalid credentials")) {
           				WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
           			}
           			else if (WebCamUtils.getLastUrlResponse().getStatusCode() == 302) {
           				m_headers = headers;
           			}
           			else {
               			// The session id is the cookie text after '=', e.g. "AIROS_SESSIONID=abc"
               			// gives "abc"; any non-null reply to the second POST counts as success.
               			if (StringUtils.contains(strHtml, "status\":\"ok")) {
               				String strSessionId = StringUtils.getValueBetween(strCookie, "=", null);
                   			String strPost = String.format("username=%1$s&password=%2$s&AIROS_SESSIONID=%3$s", Uri.encode(getUsername()), Uri.encode(getPassword()), strSessionId);
                   			if (WebCamUtils.postWebCamTextManual(strUrl, null, null, headers, 15000, strPost) != null) {
                   				m_headers = headers;
                   			}
            			}
        			}
        		}
    		}
    		finally {
    			WebCamUtils.setAllowRedirect(true);
    		}
		}
		
		return m_headers;
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		int iRtspPort = hostInfo._iMediaPort;
		
		if (iRtspPort <= 0) {
			List<Header> headers = getHeaders();
			if (headers == null) {
				return null;
			}

			String strUrl = m_strUrlRoot + "/status.cgi";
			String strJson = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);
			// The port is the number between '"port" : ' and the next comma in the status JSON, or
			// -1 if absent.
			iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strJson, "\"port\" : ", ","), -1);
			
			// A positive user override replaces the discovered port.
			int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			if (iPortOverride > 0) {
				iRtspPort = iPortOverride;
			}
			if (iRtspPort < 0) {
				return null;
			}
			
			hostInfo._iMediaPort = iRtspPort;
		}
		
		// Instance 0 gives "/live/ch00_0", instance 2 gives "/live/ch02_0".
		String strUrl = m_strUrlRoot + String.format("/live/ch0%1$d_0", _iCamInstance);
    	strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		
		if (_iCamInstance < -1) {
			// Computed once: instance "1" gives 0, a missing one gives -1.
			_iCamInstance = StringUtils.toint(m_strCamInstance, 0) - 1;
		}
		if (bIsVisible && (_iCamInstance >= 0)) {
			bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		else {
			List<Header> headers = getHeaders();
			if (headers != null) {
				if (_iTrySnapshotStream < 0) {
					// Width over 640 starts at stream 0, 321 to 640 at 1, 320 or less at 2; e.g.
					// width 480 tries chan=1 first.
					_iTrySnapshotStream = iScreenWidth > 640 ? 0 : (iScreenWidth > 320 ? 1 : 2);
				}
				
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, _iTrySnapshotStream);
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, headers, null);
				if (_bSnapshotStreamFound == false) {
					if (bitmap != null) {
						_bSnapshotStreamFound = true;
					}
					else if ((_iTrySnapshotStream > 0) && (WebCamUtils.isThreadCancelled() == false)) {
						_iTrySnapshotStream--;
						bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
						return bitmap;
					}
				}

				// Dropping the headers after a failed fetch makes the next call log in again.
				if (bitmap == null) {
					m_headers = null;
				}
			}
		}

		return bitmap;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// Matches the split in getBitmap, where a configured instance enables RTSP while the image
		// is visible.
		return StringUtils.isEmpty(m_strCamInstance) == false;
	}
}
