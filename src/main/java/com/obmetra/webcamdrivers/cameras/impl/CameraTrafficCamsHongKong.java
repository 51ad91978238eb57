/*
 * Downloads a snapshot whose URL needs a short-lived token scraped from a fixed traffic page.
 * getPubToken keeps that token in static fields shared by every instance and reuses it for up to
 * one minute before loading the page again. getBitmap asks for the token on each call, formats the
 * URL root with it and loads the bitmap at the scale-state's size; with no token it returns null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsHongKong extends CameraTrafficCamsGeneric {

	public static final String CAMERA_MAKE_MODEL = "Traffic Cams Hong Kong";	

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strCameraMakeModel, String filenameCameras) {
			super(strCameraMakeModel, filenameCameras);
		}
	}

	public CameraTrafficCamsHongKong(Context context, CameraProviderInterface cameraProvider, String strUrlRoot) {
		super(context, cameraProvider, strUrlRoot);
	}

	/**
	 * Returns the cached token while it is younger than TOKEN_LIMIT_MILLIS. Otherwise it loads the
	 * page with a 10-second timeout and takes the text after the first "&time=" following
	 * set_snapshot(" up to the next double quote. For example, ...&time=abc123" yields abc123. A
	 * failed load or a missing marker returns null and leaves the cache empty, so the next call
	 * tries again.
	 */
	public static String getPubToken() {
		String strPubToken=null;
		
		long tmNow=System.currentTimeMillis();
		// Copies the static into a local so that the expiry test and the reuse act on the same
		// value.
		String strCachedToken=g_strPubToken;
		// For example, a token stored at t=0 is dropped by a call at t=60000, and the page is
		// loaded again.
		if (strCachedToken!=null && (tmNow-g_lastPubToken)>=TOKEN_LIMIT_MILLIS) {
			g_strPubToken=null;
			strCachedToken=null;
		}
		
		if (strCachedToken==null) {
			String strTestUrl = "https://traffic.td.gov.hk/ClickProcessor.do?area_id=li&dot_id=073208";
			String strHtml = WebCamUtils.loadWebCamTextManual(strTestUrl, null, null, 10000);
			if (strHtml!=null) {
				String setSnapshotTerminatorPre = "set_snapshot(\"";
				int snapshotStart=strHtml.indexOf(setSnapshotTerminatorPre);
				String setSnapshotTerminatorPost = "\"";
				if (snapshotStart>0) {
					snapshotStart=strHtml.indexOf("&time=", snapshotStart);
					if (snapshotStart>0) {
						snapshotStart+="&time=".length();
						int snapshotEnd=strHtml.indexOf(setSnapshotTerminatorPost, snapshotStart);
						if (snapshotEnd>0) {
							strPubToken=strHtml.substring(snapshotStart, snapshotEnd);
							g_strPubToken=strPubToken;
							g_lastPubToken=tmNow;
						}
					}
				}
			}
		}
		else {
			strPubToken=strCachedToken;
		}
		
		return strPubToken;
	}

	@Override
	public Bitmap getBitmap(int screenWidth, int screenHeight, boolean fullSize) {
		Bitmap bmp=null;

		String strPubToken = getPubToken();
		if (strPubToken!=null) {
			// The URL root must be a format string with one slot for the token.
			String strUrl = String.format(getUrlRoot(), strPubToken);
			int iScaleDown = getScaleState().getScaleDown(fullSize);
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			delayIfNeeded(bmp, fullSize);
		}
		
		return bmp;
	}
	
	/**
	 * Shared by all instances and paired with g_lastPubToken, the time the token was stored.
	 */
	static String g_strPubToken;
	/**
	 * 1*60*1000 = 60000 ms.
	 */
	final static long TOKEN_LIMIT_MILLIS=1*60*1000;
	static long g_lastPubToken;
}
