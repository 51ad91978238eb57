/*
 * Chooses how Korean traffic cameras are built. The provider's createCamera makes an RTSP/ffmpeg
 * camera for roots on one site and otherwise falls back to the generic camera. For those streaming
 * cameras, GetRealUrlKorea works out the stream URL on demand. It checks LastBitmapCache first,
 * then looks up the camera id in a layer listing that is downloaded at most once a day and kept in
 * static fields shared by all cameras. It caches each path it finds under the base URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsKorea extends CameraTrafficCamsGeneric {
	public CameraTrafficCamsKorea(Context context, CameraProviderInterface cameraProvider, String strUrlRoot) {
		super(context, cameraProvider, strUrlRoot);
	}

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strCameraMakeModel, String filenameCameras) {
			super(strCameraMakeModel, filenameCameras);
		}

		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strRootUrl, String strUsername, String strPassword, String strCameraIndex) {
			// The assert only runs when assertions are enabled, so an unsupported make/model is
			// not rejected here.
			assert (supportsCamera(strCameraMakeModel));
			CameraInterface camera=null;

			// An unknown root gives null info, so camera stays null and the generic camera is
			// built.
			TrafficCamUtils.RootUrlInfo info = getRootUrls(context).get(strRootUrl);
			if (info!=null) {
				String strUrl = buildUrlRoot(info, strCameraIndex);
				if (StringUtils.contains(strUrl, "www.roadplus.co.kr")) {
					// This camera's id, which GetRealUrlKorea later searches for in the listing.
					String strCamId = info._camInstances.get(strCameraIndex);
				
					CameraProviderInterface pi = CameraFactory.getSingleton().getProvider(" Generic RTSP over UDP");
		
					camera = new CameraGenericUrlFfmpeg(pi, strUrl, strUsername, strPassword);
					((CameraGenericUrlFfmpeg)camera).setInterfaceGetRealUrl(new GetRealUrlKorea(strCamId));
				}
			}
			
			if (camera==null)
				camera=super.createCamera(context, strCameraMakeModel, strRootUrl, strUsername, strPassword, strCameraIndex);
			
			return camera;
		}
	}
	
	/**
	 * Resolves a streaming camera's real URL from its id, each time the stream URL is needed.
	 */
	public static class GetRealUrlKorea implements CameraStubRtsp.GetRealUrl {
		String _strCamId;
		
		public GetRealUrlKorea(String strCamId) {
			_strCamId=strCamId;
		}
			
		@Override
		public String getRtspUrl(CameraInterface ci, String strUrlBase) {
			String strUrlOut=null;
			
			strUrlOut=LastBitmapCache.getRealUrl(strUrlBase);
			if (strUrlOut==null) {
				// The outer test skips the lock while the listing is fresh. The inner test, run
				// under the class lock, stops two threads from downloading it at once.
				// 24*60*60*1000 = 86400000 ms, one day.
				if (g_htmlLastAjax==null || (System.currentTimeMillis()-g_lLastAjaxLoad)>24*60*60*1000) {
					synchronized (CameraTrafficCamsKorea.class) {
						if (g_htmlLastAjax==null || (System.currentTimeMillis()-g_lLastAjaxLoad)>24*60*60*1000) {
							g_htmlLastAjax = WebCamUtils.loadWebCamTextManual("http://www.roadplus.co.kr/main/selectGisDbLayerAjax.do?stype=cctv&loadno=0", null, null, 15000);
							// The time is set even if the load failed, but the listing stays null
							// then, so the next call downloads again.
							g_lLastAjaxLoad=System.currentTimeMillis();
						}
					}
				}
				
				String strHtml = g_htmlLastAjax;
				if (strHtml==null)
					return strUrlOut;

				// For id 42 the key is camrid":42, and the record runs up to the next "}". The
				// file path is the quoted value after filepath":". Only a non-null path is cached.
				String strToFind = String.format("camrid\":%1$s,", _strCamId);
				strHtml=StringUtils.getValueBetween(strHtml, strToFind, "}");
				String strFilePath = StringUtils.getValueBetween(strHtml, "filepath\":\"", "\"");
				strUrlOut=strFilePath;
				if (strUrlOut!=null)
					LastBitmapCache.putRealUrl(strUrlBase, strUrlOut);	
			}

			return strUrlOut;
	    }
	}
	
	/**
	 * Listing text and its load time, shared by every Korean camera.
	 */
	static String g_htmlLastAjax=null;
	static long g_lLastAjaxLoad=0;
}
