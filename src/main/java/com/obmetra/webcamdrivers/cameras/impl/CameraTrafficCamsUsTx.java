/*
 * Loads a still image for a traffic camera. When the root info selects the custom call mode, it
 * picks one of three fetch paths by the root URL's prefix; otherwise the generic traffic-camera
 * parent handles it. Two paths cut a base64 JPEG out of a text response, one from a page GET and
 * one from a JSON POST keyed by the camera instance. The third loads the URL as an image directly.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

public class CameraTrafficCamsUsTx extends CameraTrafficCamsGeneric {
	
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strModel, String filenameCameras) {
			super(strModel, filenameCameras);
		}
	}

	public CameraTrafficCamsUsTx(Context context, CameraProviderInterface cameraInfo, String strUrlRoot) {
		super(context, cameraInfo, strUrlRoot);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		
		// Without root info no request is made and null is returned.
		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if (rootInfo == null) {
			bitmap = null;
		}
		else if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
			// One scale factor, chosen by visibility, serves all three custom branches.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			String strUrl = getUrlRoot();
			if (strUrl.startsWith("https://its.txdot.gov/ITS_WEB/FrontEnd/Mobile")) {
				// Spaces are escaped as %20 before the GET; no credentials, 15000 ms timeout.
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl.replace(" ", "%20"), null, null, 15000);
				
				String strBase64 = StringUtils.getValueBetween(strHtml, "data:image/jpeg;base64,", "\"");
				if (strBase64 != null) {
					byte[] buf = EncodingUtils.base64Decode(strBase64);
					if (buf != null) {
						bitmap = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
					}
				}
			}
			else if (strUrl.startsWith("https://its.txdot.gov/ITS_WEB/FrontEnd/svc")) {
				// The prefix only picks this branch; the request always goes to this fixed
				// endpoint.
				strUrl = "https://its.txdot.gov/ITS_WEB/FrontEnd/svc/DataRequestWebService.svc/GetCctvContent";
				
				String strCamInstance = rootInfo._camInstances.get(m_strCamInstance);
				// If the instance maps to 123, the body is {"arguments":"123,2"}.
				String strPost = String.format("{\"arguments\":\"%1$s,2\"}", strCamInstance);
				
				ArrayList<Header> requestHeaders = new ArrayList<Header>();
				requestHeaders.add(new Header("Content-Type", "application/json; charset=UTF-8"));
				String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, requestHeaders, 15000, strPost);
				if (strHtml != null) {
					// JSON escapes '/' as '\/', and base64 text can contain '/', so the escape is
					// undone before the image data is cut out.
					strHtml = strHtml.replaceAll("\\\\/", "/");
				}
				
				String strBase64 = StringUtils.getValueBetween(strHtml, "data:image/jpeg;base64,", "\"");
				if (strBase64 != null) {
					byte[] buf = EncodingUtils.base64Decode(strBase64);
					if (buf != null) {
						bitmap = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
					}
				}
			}
			else {
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			}
			// Runs after every custom branch, whether or not an image came back.
			delayIfNeeded(bitmap, bIsVisible);
		}
		else {
			bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return bitmap;
	}	
}
