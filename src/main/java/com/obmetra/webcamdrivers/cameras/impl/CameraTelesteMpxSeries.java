/*
 * Fetches JPEG snapshots from an HTTP device that needs a cookie-based session. The cookie headers
 * and logged-in flag live in a HostInfo shared per URL root and class, so cameras on the same host
 * share one login. The cookie fetch and login run inside the host's synchronized access, and the
 * snapshot download runs after it. A failed snapshot clears the flag so that the next call logs in
 * again with the same cookie.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;

public class CameraTelesteMpxSeries extends CameraInterface.Stub {
	public static final String CAMERA_TELESTE_MPX_SERIES = "Teleste MPX Series";
	static final int CAPABILITIES = 17;	
	static final String URL_PATH_JPEG = "/snapshot/snapshot.esp?stream=videoport&type=jpeg&channel=%1$s";
	
	public CameraTelesteMpxSeries (CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}	

	 public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		 Bitmap bmp = null;
		 String strCookie;

		 HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, CameraTelesteMpxSeries.this.getClass());
		 
		if (hi.startSynchronizedAccess() != null) {
			try {
				synchronized (hi) {
					// The cookie is fetched only once per host; if none comes back, no headers are
					// set, no login is tried and null is returned.
					if (hi._headers == null) {
						strCookie = WebCamUtils.getCookieManual(m_strUrlRoot+"/", null, null, null);
						if (strCookie != null) {
							hi._headers = new ArrayList<>();
							hi._headers.add(new Header("Cookie", strCookie));
							hi._bLoggedIn = false;
						}
					}
					
					
					if (hi._headers != null && !hi._bLoggedIn) {
						String strUrl = m_strUrlRoot+String.format("/login.esp?user=%1$s&pass=%2$s", this.getUsernameUrlEncoded(), this.getPasswordUrlEncoded());
						String strResp = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hi._headers, 15000);
						// Success is detected by "mainpage.esp" in the reply; any other reply
						// leaves the flag false, so login is retried on the next call.
						if (strResp != null && strResp.contains("mainpage.esp")) {
							hi._bLoggedIn = true;
						} else if (strResp != null && strResp.contains("AUTHENTICATION ERROR")) {
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						}
					}
				}
			} finally {
				hi.endSynchronizedAccessViaUrlRoot();
			}
				
			if (hi._bLoggedIn) {
				// The channel goes into the snapshot URL, e.g. instance "2" gives "...&channel=2".
				String strUrl = m_strUrlRoot+String.format(URL_PATH_JPEG, this.getCamInstance());
				// The scale-down factor comes from the scale state and depends on whether the view
				// is visible.
				int iScale = this.getScaleState().getScaleDown(bIsVisible);
				
				bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, this.getUsername(), this.getPassword(), iScale, null, hi._headers);
				if (bmp == null)
					hi._bLoggedIn = false;
			}
		}
			
		return bmp;
	}	
	 
	 public static class CameraProvider extends CameraProviderInterface.ClassStub {
		 	public CameraProvider(String strCategory, String strModel) {
		 		super(strCategory, strModel, CAPABILITIES);
		 	}
	 }
}
