/*
 * Maryland traffic-camera driver that changes the generic traffic-cam handling in two places. Its
 * provider's createCamera turns a known root whose built URL is on the CHART host into an FFmpeg
 * RTSP camera. That camera's real stream address is resolved later by GetRealUrlUsMd. Any other
 * root goes to the generic factory. getBitmap handles custom-call roots on the Montgomery County
 * host by scraping a capture key from the page and fetching the JPEG it names, and sends
 * everything else to the generic getBitmap.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

public class CameraTrafficCamsUsMd extends CameraTrafficCamsGeneric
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
				// buildUrlRoot combines the root info with the camera instance, and the host test
				// below looks at that built URL rather than at strUrlRoot.
				String strUrlBuilt = buildUrlRoot(rootInfo, strCamInstance);
				if (StringUtils.contains(strUrlBuilt, "www.chart.state.md.us"))
				{
					CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(" Generic RTSP over UDP");
					cameraGeneric = new CameraGenericUrlFfmpeg(provider, strUrlBuilt, strUsername, strPassword);
					((CameraGenericUrlFfmpeg) cameraGeneric).setInterfaceGetRealUrl(new GetRealUrlUsMd());
				}
			}

			// Reached when the root is not in the map or the built URL is not on the CHART host,
			// so those cameras keep the generic behaviour.
			if (cameraGeneric == null)
				cameraGeneric = super.createCamera(context, strCameraMakeModel, strUrlRoot, strUsername, strPassword, strCamInstance);

			return cameraGeneric;
		}
	}

	public CameraTrafficCamsUsMd(Context context, CameraProviderInterface provider, String strUrlRoot)
	{
		super(context, provider, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap returnValue = null;

		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if (rootInfo == null)
			returnValue = null;
		else if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM)
		{
			String strUrlSrc = getUrlRoot();
			if (strUrlSrc.contains("atms.montgomerycountymd.gov"))
			{
				// The page is fetched again on every call, so each frame costs one page request
				// plus one image request.
				String strSrc = WebCamUtils.loadWebCamTextManual(strUrlSrc, null, null, 15000);

				// the page holds the current capture key for the image URL
				String strKey = StringUtils.getValueBetween(strSrc, "/jpgcap/capture/", ".");

				// The instance key maps to the value used in the file name. For example, capture
				// key K and mapped value 12 give .../jpgcap/capture/K.12.jpg.
				String strInstance = rootInfo._camInstances.get(m_strCamInstance);

				String strUrl = String.format("http://atms.montgomerycountymd.gov/jpgcap/capture/%1$s.%2$s.jpg", strKey, strInstance);

				int scaleDown = getScaleState().getScaleDown(bIsVisible);

				// The headers are built on the first frame and reused after that, so Referer stays
				// fixed to the page URL seen at that moment.
				if (m_headers == null)
				{
					m_headers = new ArrayList<Header>();
					m_headers.add(new Header("Accept", "image/webp,*/*;q=0.8"));
					m_headers.add(new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
					m_headers.add(new Header("Referer", strUrlSrc));
				}

				returnValue = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, scaleDown, null, m_headers, null);
				// delayIfNeeded receives the result, which is null when the image load failed,
				// along with the visibility flag.
				delayIfNeeded(returnValue, bIsVisible);
			}
			else
				returnValue = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		else
			returnValue = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);

		return returnValue;
	}

	/**
	 * Stream resolver for CHART cameras that scrapes the RTSP address from the page at strUrl and
	 * caches it in LastBitmapCache, keyed by that page URL, so later calls skip the page load.
	 */
	public static class GetRealUrlUsMd implements CameraStubRtsp.GetRealUrl
	{
		@Override
		public String getRtspUrl(CameraInterface cameraInterface, String strUrl)
		{
			String strReal = null;
			strReal = LastBitmapCache.getRealUrl(strUrl);
			if (strReal == null)
			{
				// The page is loaded with the camera's credentials and Firefox-style request
				// headers.
				String strJs = WebCamUtils.loadWebCamTextManual(strUrl, cameraInterface.getUsername(), cameraInterface.getPassword(), WebCamUtils.getFirefoxRequestHeader(), 15000);
				strReal = StringUtils.getValueBetween(strJs, "src:\t'rtsp://", "'");
				if (strReal != null)
				{
					strReal = "rtsp://" + strReal + "?tcp";
					// Only successful lookups are cached. A page without the marker returns null,
					// and the next call loads the page again.
					LastBitmapCache.putRealUrl(strUrl, strReal);
				}
			}
			return strReal;
		}
	}
}
