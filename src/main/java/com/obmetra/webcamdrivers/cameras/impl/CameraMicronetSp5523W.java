/*
 * Shows live video over RTSP while visible and falls back to single JPEG snapshots while hidden.
 * The RTSP address is not fixed. The first getRtspUrl call reads the camera's live-view page for
 * the RTSP port and the chosen stream's media profile path, and caches both in fields. The
 * inherited RTSP code then plays the URL built from them. getBitmap picks between the two paths,
 * and two extra buttons send day or night IR-cut settings to an operator CGI.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraMicronetSp5523W extends CameraStubRtsp {

	public static final String CAMERA_MICRONET_SP5523W = "Micronet SP5523W";
	static final String URL_PATH_IMAGE = "/snap.jpg";
	static final int CAPABILITIES = 4113;

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
			ExtraButtons.EXTRA_LABEL.DAY_MODE, ExtraButtons.EXTRA_LABEL.NIGHT_MODE, };

	/**
	 * -1 means not yet probed. It stays below zero when the port can't be parsed, so the page is
	 * fetched again on the next call.
	 */
	int _iRtspPort = -1;
	String _strRtspPath;

	public CameraMicronetSp5523W(CameraProviderInterface cpi,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String strRtspUrl = null;

		if (_iRtspPort < 0) {
			String strUrl = m_strUrlRoot
					+ "/cgi-bin/viewer/viewer.cgi?action=get.liveview";
			String strHtm = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
					getPassword(), 15000);

			// rtsp_port = '554';
			_iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strHtm, "rtsp_port = '", "'"),
					-1);

			// The instance value is read as a 1-based stream number and defaults to 1 when
			// unparseable. "2" gives index 1, so the search is for media_profile_url[1] = '.
			int iMediaProfile = StringUtils.toint(m_strCamInstance, 1) - 1;

			String strMediaProfile = "media_profile_url[" + iMediaProfile
					+ "] = '";
			// media_profile_url[0] =
			// 'axis-media/media.amp?media=video,audio&streamprofile=rtspmode1';
			_strRtspPath = StringUtils.getValueBetween(strHtm,
					strMediaProfile, "'");
		}

		// A scraped port of 0 or a missing profile path gives a null URL. Because the port is then
		// not below zero, the page is not read again.
		if (_iRtspPort > 0 && _strRtspPath != null) {
			// For example, a path like axis-media/media.amp is appended to the root. The port is
			// then swapped for the scraped one, such as 554, and the scheme is changed to rtsp
			// with the credentials.
			strRtspUrl = m_strUrlRoot + "/" + _strRtspPath;
			strRtspUrl = WebCamUtils.changePort(strRtspUrl, _iRtspPort);
			strRtspUrl = CameraStubRtsp.convertHttpUrlToRtsp(strRtspUrl,
					getUsername(), getPassword(), true, false);
		}

		return strRtspUrl;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap b = null;

		// not visible, go get an image
		if (!bIsVisible) {
			// Closes any open RTSP session before fetching the snapshot, so a hidden view does not
			// keep the stream running.
			lostFocus();

			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			b = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), iScaleDown);
		} else {
			b = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		return b;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iExtraButton) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iExtraButton);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean bSuccess = false;
		String strUrl = null;

		switch (extraLabel) {
		case DAY_MODE:
			// Day and night differ only in the imaging_settings_ircutfilter value, 5 versus 1.
			strUrl = m_strUrlRoot
					+ "/cgi-bin/operator/operator.cgi?action=set.camera.setting&imaging_settings_ircutfilter=5&barcmd=15";
			break;
		case NIGHT_MODE:
			strUrl = m_strUrlRoot
					+ "/cgi-bin/operator/operator.cgi?action=set.camera.setting&imaging_settings_ircutfilter=1&barcmd=15";
			break;
		}

		String strHtm = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
				getPassword(), 15000);
		// Any non-null response counts as success, and its content is not checked.
		if (strHtm != null)
			bSuccess = true;
		return bSuccess;
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.WEB_HOST_PORT;
		}

		@Override
		public boolean isDvr() {
			return false;
		}

		@Override
		public int getDefaultPort() {
			// Port for the HTTP root. The RTSP port is read from the camera page instead.
			return 80;
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
	}
}
