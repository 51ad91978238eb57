/*
 * Logs into a Geovision web interface with form credentials, keeps the returned session key and a
 * viewer page, and builds an RTSP URL of the form live + three-place stream + camera name + key on
 * the page's video port. The key, page and login time are stored in a HostInfo shared per URL root
 * and class, and all reads and writes synchronize on it. The cache is discarded after 15 minutes,
 * on logout, or when RTSP decoding returns null, which forces a fresh login on the next
 * getRtspUrl. getBitmap mixes an HTTP snapshot with this RTSP path.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraGeovisionGvRtsp extends CameraStubRtsp
{
	static final String TAG=CameraGeovisionGvRtsp.class.getSimpleName();
	public static final String CAMERA_GEOVISION_GV_RTSP="Geovision GV RTSP";
	static final int CAPABILITIES=4113;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Geovision", "Geovision GV-1120", CAMERA_GEOVISION_GV_RTSP),
		};
	}

	final static String URL_PATH_RTSP="/live%1$s%2$s%3$s";
	final static String URL_PATH_IMAGE="_.-*ziG1PbVTkuUiQXCAwEUCQBEkckVjldDxoiQz4DFwx6FGFGCU83UCMRDQY1VW1HSE00FzMKGwcpVDxfX1pjQnYGGx0mbiQbCgx6AXYRDgwmXB4NR1k=";
	int _iUseSnapshot=-1;

	public CameraGeovisionGvRtsp(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
		String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	void resetPaths() {
		// This is the single place the class drops the cached login state for this root.
		HostInfo.close(m_strUrlRoot);
	}

    void resetPathsIfNeeded() {
		HostInfo hostInfo=HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			final long FIFTEEN_MIN=15*60*1000;
			// Age is measured from _miscTime, set at login. A page cached 16 minutes ago is reset;
			// one cached 14 minutes ago is reused.
			if (hostInfo._miscString!=null && (System.currentTimeMillis()-hostInfo._miscTime)>FIFTEEN_MIN) {
				resetPaths();
			}
		}
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// must call first to clear if possible bogus path cache
		resetPathsIfNeeded();
		String output=null;
		HostInfo hostInfo=HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Holding the shared lock keeps instances for the same root from logging in at the same
		// time or reading a half-written cache.
		synchronized (hostInfo) {
			if (hostInfo._miscString==null) {
				String strUrl=m_strUrlRoot+"/webcam_login";
				// Credentials go URL-encoded in the form body.
				String strPost=String.format("id=%1$s&pwd=%2$s&ViewType=2&Login=Login", getUsernameUrlEncoded(), getPasswordUrlEncoded());
				String strHtml=WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);
				String strValue=StringUtils.getValueBetween(strHtml, "IDKey\" value=\"", "\"");
				if (strValue!=null) {
					hostInfo._strSessionKey=strValue;
					hostInfo._miscTime=System.currentTimeMillis();
					// If this page load returns null, _miscString stays null and the next call
					// logs in again.
					hostInfo._miscString=WebCamUtils.loadWebCamTextManual(m_strUrlRoot+String.format("/LanMpegView0_QT.htm?IDKey=%1$s", strValue), null, null, 15000);
				} else {
					if (strHtml!=null && strHtml.contains("IDS_WEB_ID_PWD_ERROR")) {
						// Records 401 only when the page shows the ID/password error text. In both
						// failure cases, null is returned.
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					}
					return null;
				}
			}
			if (hostInfo._miscString!=null) {
				String strHtml=hostInfo._miscString;
				String CAM_INDEX="CamIndex + '";
				// Without this marker, no URL is built and null is returned while the cached page
				// is kept.
				String strValue=StringUtils.getValueBetween(strHtml, CAM_INDEX, "'");
				if (strValue==null) {
					output=null;
				} else {
					String camName=strValue;
					// A ".jpg" match means the snapshot name was found rather than a stream name,
					// so a second pattern is searched.
					if (camName==null || ".jpg".equals(camName)) {
						camName=StringUtils.getValueBetween(strHtml, "+ cam + '", "'");
					}
					if (camName==null) camName="v0s1b6f4a0b3";
					// A missing or non-numeric channel becomes stream 1, which is formatted with
					// three places.
					int iStream=StringUtils.toint(m_strCamInstance, 1);
					String strCam=StringUtils.toStringMinDecimalPlaces(iStream, 3);
					int iPort=StringUtils.toint(getPortOverrides().get("RTSP"), -1);
					// The user's override wins. Otherwise the page's m_Port value is used, or 8554
					// when it is absent.
					if (iPort<0) {
						String VIDEO_PORT="m_Port = ";
						strValue=StringUtils.getValueBetween(strHtml, VIDEO_PORT, ";");
						iPort=StringUtils.toint(strValue, 8554);
					}
					String strUrl=m_strUrlRoot+String.format(URL_PATH_RTSP, strCam, camName, hostInfo._strSessionKey);
					strUrl=WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iPort);
					// No credentials are put into the RTSP URL; the session key in the path is the
					// only login value it carries.
					output=convertHttpUrlToRtsp(strUrl, null, null, true, false);
				}
			}
			return output;
		}
	}

	Bitmap getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl=m_strUrlRoot+String.format(EncodingUtils.decodeVar(URL_PATH_IMAGE), getUsername(), getPassword(), getCamInstance());
		int iScaleDown=getScaleState().getScaleDown(bIsVisible);
		Bitmap output=WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		// Only the first attempt sets the flag, so one early failure disables snapshots for this
		// instance.
		if (_iUseSnapshot<0) {
			_iUseSnapshot=output==null ? 0 : 1;
		}
		return output;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		if (!bIsVisible && _iUseSnapshot!=0) {
			Bitmap output=getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
			if (output!=null) return output;
		}

		Bitmap output=super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		if (output==null && !WebCamUtils.isThreadCancelled()) {
			// Clears the shared session so the next getRtspUrl logs in afresh, then tries the
			// snapshot unless it is known to fail.
			resetPaths();
			if (_iUseSnapshot!=0) {
				output=getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		return output;
	}

	@Override
	public void logout()
	{
		// Clears the shared cached login before the base logout runs.
		resetPaths();
		super.logout();
	}
	
	/**
	 * Declares one port override named "RTSP", which getRtspUrl reads before falling back to the
	 * page's port.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}	
}
