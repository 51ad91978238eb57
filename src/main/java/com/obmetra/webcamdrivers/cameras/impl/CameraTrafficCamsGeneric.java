package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.List;
import java.util.Map;

/**
 * A public traffic camera of a region's list (TrafficCamUtils): the camera row's URL names the
 * root and its Ch.# the camera. The picture is fetched from the URL that the root and the camera
 * make, which is also the driver's URL root (null while the list has no such root). The regions
 * whose sites need more subclass it.
 */
public class CameraTrafficCamsGeneric extends CameraInterface.Stub {

	/**
	 * Video, and 2048: a public web camera.
	 */
	static final int CAPABILITIES = 2049;

	/**
	 * Least time between two pictures of a camera that is shown large.
	 */
	static final long MIN_FRAME_MILLIS = 1000;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		static final String CATEGORY = "Traffic Cams";

		final String _strFilenameCameras;
		Map<String, TrafficCamUtils.RootUrlInfo> _rootUrls;

		/**
		 * filenameCameras: the raw resource that lists the region's cameras.
		 */
		public CameraProvider(String strModel, String filenameCameras) {
			super(CATEGORY, strModel, CAPABILITIES);
			_strFilenameCameras = filenameCameras;
		}

		/**
		 * The region's roots by root URL, read from its list on first use.
		 */
		public synchronized Map<String, TrafficCamUtils.RootUrlInfo> getRootUrls(Context context) {
			if (_rootUrls == null) {
				_rootUrls = TrafficCamUtils.readRootUrls(context, _strFilenameCameras);
			}
			return _rootUrls;
		}

		/**
		 * The URL of the root's camera: the root URL followed by the camera's value, or the value
		 * alone when it is a URL; the root URL for a camera that the root doesn't list.
		 */
		public String buildUrlRoot(TrafficCamUtils.RootUrlInfo rootInfo, String strCamInstance) {
			String strValue = rootInfo._camInstances.get(strCamInstance);
			if (strValue == null) {
				return rootInfo._strRootUrl;
			}
			return strValue.startsWith("http://") || strValue.startsWith("https://") ? strValue
					: rootInfo._strRootUrl + strValue;
		}

		/**
		 * Builds the region's driver through its (Context, CameraProviderInterface, String)
		 * constructor; traffic cameras take no user or password.
		 */
		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot,
				String strUsername, String strPassword, String strCamInstance) {
			return createDriver(new Class<?>[] { Context.class, CameraProviderInterface.class, String.class },
					context, this, strUrlRoot);
		}
	}

	final Context _context;
	final String _strRootUrl;

	/**
	 * The site's key in HostInfo: the root URL.
	 */
	protected String m_strSiteName;

	/**
	 * Request headers of the picture; null for none.
	 */
	protected List<Header> m_headers;

	long _lLastFrameMillis;

	public CameraTrafficCamsGeneric(Context context, CameraProviderInterface provider, String strUrlRoot) {
		super(provider, strUrlRoot, null, null);
		_context = context;
		_strRootUrl = strUrlRoot;
		m_strSiteName = strUrlRoot;
		m_strUrlRoot = buildUrlRoot();
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		m_strUrlRoot = buildUrlRoot();
	}

	String buildUrlRoot() {
		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		return rootInfo == null ? null : ((CameraProvider) getProvider()).buildUrlRoot(rootInfo, m_strCamInstance);
	}

	/**
	 * The camera's root in the region's list; null when the list has no such root, and for a
	 * TrafficLand root while CameraFactory.g_bIgnoreTL is set.
	 */
	public TrafficCamUtils.RootUrlInfo getRootInfo() {
		TrafficCamUtils.RootUrlInfo rootInfo = ((CameraProvider) getProvider()).getRootUrls(_context).get(_strRootUrl);
		return rootInfo != null && rootInfo._call == TrafficCamUtils.CALL.TRAFFICLAND && CameraFactory.g_bIgnoreTL ? null : rootInfo;
	}

	/**
	 * The camera's value as a number, as TrafficLand cameras have; null when it isn't one.
	 */
	public Integer getCamId() {
		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		String strId = rootInfo == null ? null : rootInfo._camInstances.get(m_strCamInstance);
		try {
			return strId == null ? null : Integer.valueOf(strId.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if (rootInfo == null) {
			return null;
		}
		String strUrl = getUrlRoot();
		if (rootInfo._call == TrafficCamUtils.CALL.TRAFFICLAND) {
			String strPubToken = TrafficLandUtils.getPubToken(getCamId());
			if (strPubToken == null) {
				return null;
			}
			strUrl = String.format(strUrl, strPubToken);
		}
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null,
				m_headers);
		delayIfNeeded(bitmap, bIsVisible);
		return bitmap;
	}

	/**
	 * Keeps a camera that is shown large from asking its site more than once a second, and makes
	 * a failed fetch wait as long before the next one.
	 */
	public void delayIfNeeded(Bitmap bitmap, boolean bIsVisible) {
		long lWait = bitmap == null ? MIN_FRAME_MILLIS
				: bIsVisible ? _lLastFrameMillis + MIN_FRAME_MILLIS - System.currentTimeMillis() : 0;
		if (lWait > 0 && !WebCamUtils.isThreadCancelled()) {
			ThreadUtils.sleep(lWait);
		}
		_lLastFrameMillis = System.currentTimeMillis();
	}
}
