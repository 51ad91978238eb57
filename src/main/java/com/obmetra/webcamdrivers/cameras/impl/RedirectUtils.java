package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;

/**
 * For cameras whose web root redirects to the host or port that really serves them.
 */
public class RedirectUtils {
	/**
	 * Asks for the root page without following redirects. A redirect to another URL gives that
	 * URL's root (scheme, host and port); any other answer gives strUrlRoot itself. Null when the
	 * camera does not answer (the last URL response tells why).
	 */
	public static String getRealUrlRootForHttp302Redirect(String strUrlRoot) {
		WebCamUtils.CreateSocketResponse response = null;
		try {
			WebCamUtils.setAllowRedirect(false);
			response = WebCamUtils.createSocketResponse(strUrlRoot + "/", null, null, null, WebCamUtils.READ_TIMEOUT, null, true);
			int iStatus = response.getStatusCode();
			String strLocation = WebCamUtils.getHeaderValue(response.getResponseHeadersMap(), "Location");
			if (iStatus >= 300 && iStatus < 400 && strLocation != null && strLocation.contains("://")) {
				return WebCamUtils.replaceUrlPath(strLocation, "");
			}
			return iStatus > 0 ? strUrlRoot : null;
		} catch (Exception e) {
			WebCamUtils.getLastUrlResponse().set(strUrlRoot, -1, null);
			return null;
		} finally {
			WebCamUtils.close(response);
			WebCamUtils.setAllowRedirect(true);
		}
	}
}
