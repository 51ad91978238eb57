/*
 * Drives a Dahua-style DVR whose live video is RTSP carried inside a WebSocket, using HTTP stills
 * for background use and cgi-bin requests for PTZ and audio. getRtspUrl gives the base class the
 * WebSocket address and points DESCRIBE at the channel's real RTSP path. getBitmap tries a still
 * image first when not in the foreground, then falls back to the stream. Login headers are kept in
 * the HostInfo shared for this URL root: loginRpc2 fills them and logoutRpc2 clears them during
 * logout. Every preset, pan and zoom call converts the channel to zero-based and succeeds only
 * when the reply starts with OK.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraDahuaDvrWs extends CameraStubRtspManualOverWebSocket {

	public static final String CAMERA_DAHUA_DVR_WS = "Dahua DVR WS";
	static final int CAPABILITIES = 53533;

	static final String URL_PATH_WS = "/rtspoverwebsocket";

		static final String URL_PATH_RTSP = "/cam/realmonitor?channel=%1$d&subtype=%2$d";
		static final String URL_PATH_IMAGE = "_.-*HnQs4WZw02Ghk1IQB+AFo2OB05HEB5Kwk4TFc/KQA/FlhqbV91Fw==";

	boolean _bTrySnapshot;

	static public class CameraProvider extends CameraProviderInterface.ClassStub{

		public CameraProvider(String strNoPorts, String strUI) {
			super(strNoPorts, strUI, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
		}

	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Dahua ", "Dahua XVR5116HS-I3", CAMERA_DAHUA_DVR_WS),
		};
	}

	public CameraDahuaDvrWs(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		_iImageBufferKiloBytes = 500;
		_iPacketsBeforeGivingUpOnVideo = 200;
		_bKeepConnectionUntilLogout = true;
	}


	@Override
	public void setBitOptions(long bitOptions) { 
		super.setBitOptions(bitOptions);
	}

	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		String strUrl = m_strUrlRoot + URL_PATH_WS;

		Ptr<Integer> streamRef = new Ptr<Integer>();
		int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, streamRef, 1, 2);

		// The same zero-based subtype as the plain RTSP driver: channel 3, stream 2 gives
		// channel=3&subtype=1.
		int iStreamUrl = streamRef.get() - 1;
		String strFullUrl = String.format(URL_PATH_RTSP, iChannel, iStreamUrl);
		// the websocket carries RTSP; DESCRIBE must target the real RTSP path
		setForceDescribePath(CameraStubRtspManualOverTcp.convertHttpUrlToRtspTcp(m_strUrlRoot + strFullUrl));
		return strUrl;
	}


	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {

		String strUrlPath;
		Bitmap bmp = null;
		// Background calls first close the live stream through lostFocus, then fetch a single
		// image for the channel, scaled down by the current scale state. Only when that image is
		// null does the call fall back to the streaming path.
		if(!bForeground) {
			
			lostFocus();

			strUrlPath = URL_PATH_IMAGE;
			int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2);

			int scale = getScaleState().getScaleDown(bForeground);

			// The stored path is decoded at run time by EncodingUtils.decodeVar, and iChannel is
			// then formatted into the result.
			String strUrl = String.format(m_strUrlRoot + EncodingUtils.decodeVar(strUrlPath), iChannel);
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scale);
			if(bmp != null) {
				return bmp;
			}
		}

		return super.getBitmap(iWidth, iHeight, bForeground);
	}

	@Override
	public void logout() {
		// The RPC session is ended before the base class logout runs.
		logoutRpc2();

		super.logout();
	}

	/**
	 * postLogin2 is tried first and postLogin second, each only while the shared headers are still
	 * null, so an existing session is reused. Returns whether headers are now set.
	 */
	boolean loginRpc2() {
		HostInfo hostinfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());

		if(hostinfo._headers == null)
			hostinfo._headers = CameraDahuaDvrRtsp.WebService30Helper.postLogin2(m_strUrlRoot, getUsername(), getPassword());
		if(hostinfo._headers == null)
			hostinfo._headers = CameraDahuaDvrRtsp.WebService30Helper.postLogin(m_strUrlRoot, getUsername(), getPassword());

		return hostinfo._headers != null;
	}

	void logoutRpc2() {
		HostInfo hostinfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		if(hostinfo._headers != null)
		{
			try {
				// Cancellation is ignored for the duration of the logout post and turned back on
				// in finally, even if the post throws.
				WebCamUtils.setIgnoreThreadCancelled(true);

				CameraDahuaDvrRtsp.WebService30Helper.postLogout(m_strUrlRoot, hostinfo._headers);
			}
			finally {
				WebCamUtils.setIgnoreThreadCancelled(false);
			}

			// Reached once the post returns, whatever its result, so the next loginRpc2 logs in
			// from scratch.
			hostinfo._headers = null;
		}

	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// The channel is zero-based here: instance 3 gives channel=2 in the ptz.cgi request, while
		// iPreset goes into arg2 unchanged.
		int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2)-1;
		String strUrlPath = "/cgi-bin/ptz.cgi?action=start&channel=%1$d&code=GotoPreset&arg1=0&arg2=%2$d&arg3=0";
		String strUrl = String.format(m_strUrlRoot+strUrlPath, iChannel, iPreset);
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return StringUtils.startsWith(strText, "OK");
	}
	@Override
	public boolean setPreset(int iPreset) {
		int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2)-1;
		String strUrlPath = "/cgi-bin/ptz.cgi?action=start&channel=%1$d&code=SetPreset&arg1=0&arg2=%2$d&arg3=0";
		String strUrl = String.format(m_strUrlRoot+strUrlPath, iChannel, iPreset);
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return StringUtils.startsWith(strText, "OK");
	}


	@Override
	public boolean panKeyDown(PanDirection direction) {
		String strUrlPath = null;
		// Only the four listed directions build a request. Any other PanDirection leaves the path
		// null and returns false without contacting the device.
		switch(direction) 
		{
		case Left:
			strUrlPath = "/cgi-bin/ptz.cgi?action=start&channel=%1$d&code=Left&arg1=0&arg2=1&arg3=0";
			break;
		case Right:
			strUrlPath = "/cgi-bin/ptz.cgi?action=start&channel=%1$d&code=Right&arg1=0&arg2=1&arg3=0";
			break;
		case Up:
			strUrlPath = "/cgi-bin/ptz.cgi?action=start&channel=%1$d&code=Up&arg1=0&arg2=1&arg3=0";
			break;
		case Down:
			strUrlPath = "/cgi-bin/ptz.cgi?action=start&channel=%1$d&code=Down&arg1=0&arg2=1&arg3=0";
			break;
		}
		if(strUrlPath != null) {
			int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2)-1;
			String strUrl = String.format(m_strUrlRoot+strUrlPath, iChannel);
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return StringUtils.startsWith(strText, "OK");
		}
		return false;
	}

	@Override
	public boolean panKeyUp(PanDirection direction) {
		// One stop request is sent whatever the direction.
		String strUrlPath = "/cgi-bin/ptz.cgi?action=stop&channel=%1$d&code=Left&arg1=0&arg2=1&arg3=0";
		{
			int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2)-1;
			String strUrl = String.format(m_strUrlRoot+strUrlPath, iChannel);
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return StringUtils.startsWith(strText, "OK");
		}
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM direction) 
	{
		String strUrlPath = null;
		switch(direction) 
		{
		case IN:
			strUrlPath = "/cgi-bin/ptz.cgi?action=start&channel=%1$d&code=ZoomTele&arg1=0&arg2=1&arg3=0";
			break;
		case OUT:
			strUrlPath = "/cgi-bin/ptz.cgi?action=start&channel=%1$d&code=ZoomWide&arg1=0&arg2=1&arg3=0";
			break;

		}
		if(strUrlPath != null) {
			int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2)-1;
			String strUrl = String.format(m_strUrlRoot+strUrlPath, iChannel);
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return StringUtils.startsWith(strText, "OK");
		}
		return false;
	}
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM direction) 
	{
		// One stop request is sent for both zoom directions.
		String strUrlPath = "/cgi-bin/ptz.cgi?action=stop&channel=%1$d&code=ZoomTele&arg1=0&arg2=1&arg3=0";
		{
			int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2)-1;
			String strUrl = String.format(m_strUrlRoot+strUrlPath, iChannel);
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return StringUtils.startsWith(strText, "OK");
		}
	}
	
	@Override
	public AudioStub createAudio() {
		// The record-only audio delegate is built once, before the base class creates the audio
		// stub. Unlike the PTZ calls, it uses the one-based channel.
		if(_recordOnlyDelegate == null) {

			int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2);
			String strUrlPath = "/cgi-bin/audio.cgi?action=postAudio&httptype=singlepart&channel=%1$d";
			String strUrl = String.format(m_strUrlRoot+strUrlPath, iChannel);
			_recordOnlyDelegate = new AudioDahuaAmcrest.RecordPart(strUrl,getUsername(), getPassword());
		}
		return super.createAudio();
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}


}
