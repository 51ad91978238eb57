/*
 * New Jersey traffic-camera driver. Its provider first tries a specific image driver for the built
 * URL, then maps 511nj.org URLs to an FFmpeg RTSP camera, and otherwise uses the generic factory.
 * For those cameras GetRealUrlUsNj resolves the stream. It splits the built URL into a tour page
 * and a camera id after '#', scrapes the tour page for that id's stream URL and rewrites its host.
 * It caches the result per built URL and appends a fresh token on every call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsNj extends CameraTrafficCamsGeneric
{
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String strModel, String filenameCameras)
		{
			super(strModel, filenameCameras);
		}

		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance)
		{
			assert (supportsCamera(strCameraMakeModel));

			CameraInterface cameraGeneric = null;

			TrafficCamUtils.RootUrlInfo rootInfo = getRootUrls(context).get(strUrlRoot);
			if (rootInfo != null)
			{
				String strUrlBuilt = buildUrlRoot(rootInfo, strCamInstance);
				// A specific driver, when one is found, takes priority over the 511nj.org check
				// below.
				cameraGeneric = CameraGenericUrlImage.findSpecificDriverIfPossible(strCameraMakeModel, strUrlBuilt, strUsername, strPassword, null);
				if (cameraGeneric == null)
				{
					if (StringUtils.contains(strUrlBuilt, "511nj.org"))
					{
						CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(" Generic RTSP over UDP");
						cameraGeneric = new CameraGenericUrlFfmpeg(provider, strUrlBuilt, strUsername, strPassword);
						((CameraGenericUrlFfmpeg) cameraGeneric).setInterfaceGetRealUrl(new GetRealUrlUsNj());
					}
				}
			}

			if (cameraGeneric == null)
				cameraGeneric = super.createCamera(context, strCameraMakeModel, strUrlRoot, strUsername, strPassword, strCamInstance);

			return cameraGeneric;
		}

	}

	public CameraTrafficCamsUsNj(Context context, CameraProviderInterface provider, String strUrlRoot)
	{
		super(context, provider, strUrlRoot);
	}

	/**
	 * Stream resolver for 511nj.org cameras. It caches the URL without a token in LastBitmapCache,
	 * but it requests a new token on every call.
	 */
	public static class GetRealUrlUsNj implements CameraStubRtsp.GetRealUrl
	{
		@Override
		public String getRtspUrl(CameraInterface cameraInterface, String strUrl)
		{
			String strRealUrl = null;

			// URL has the form <tour page>#<camera id>
			String strCamId = StringUtils.getValueBetween(strUrl, "#", null);
			String strUrlTour = StringUtils.getValueBetween(strUrl, null, "#");

			strRealUrl = LastBitmapCache.getRealUrl(strUrl);
			if (strRealUrl == null)
			{
				String strSrc = null;
				strSrc = WebCamUtils.loadWebCamTextManual(strUrlTour, cameraInterface.getUsername(), cameraInterface.getPassword(), WebCamUtils.getFirefoxRequestHeader(), 15000);
				if (strSrc != null)
				{
					// For example, camera id 15 gives the marker "cameraid":15, and the trailing
					// comma keeps it from matching id 150.
					String strCameraid = "\"cameraid\":%1$s,";
					strCameraid = String.format(strCameraid, strCamId);
					int index = strSrc.indexOf(strCameraid);
					if (index >= 0)
					{
						// the stream URL appears shortly before the camera id
						String strLeft = strSrc.substring(Math.max(0, index - 120), index);
						// Only the 120 characters before the id are searched, clamped at the start
						// of the page, so the "URL" field must fall inside that window.
						strRealUrl = StringUtils.getValueBetween(strLeft, "\"URL\":\"", "\"");
						if (strRealUrl != null)
						{
							// replaceFirst treats its first argument as a regular expression, so
							// the dots in it match any character.
							strRealUrl = strRealUrl.replaceFirst("njtpk-wink.xcmdata.org/turnpike", "wink.njta.com/media/public");
							LastBitmapCache.putRealUrl(strUrl, strRealUrl);
						}
					}
				}
			}
			// The token is requested even when the URL came from the cache, because the cached
			// copy is stored without it.
			if (strRealUrl != null)
			{
				/* The stream needs a fresh token appended to the URL */
				String strUrlToken = "https://511nj.org/api/client/camera/getHlsToken?Id=2&rnd=202012282145";
				String strToken = WebCamUtils.loadWebCamTextManual(strUrlToken, null, null, 15000);
				if (strToken != null)
				{
					strToken = StringUtils.getValueBetween(strToken, "\"Token\":\"", "\"");
					strRealUrl += "?otp=" + strToken;
				}
			}
			return strRealUrl;
		}
	}
}
