/*
 * Streams BrickCom xx-100 video over RTSP, using the camera instance entered as the stream number.
 * The instance fills the channel path, and the result is turned into an RTSP URL with the
 * credentials embedded. The provider asks for host and port, with port 80 as the default.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraLevelOne0030Rtsp extends CameraStubRtsp {

	public static final String CAMERA_BRICKCOM_100_RTSP = "BrickCom xx-100 RTSP";

	static final int CAPABILITIES = 4113;

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) { super(strCategory, strModel, CAPABILITIES);
		}
		
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.WEB_HOST_PORT;
		}
		
		public int getDefaultPort() {
			return 80;
		}
		
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
		
		public boolean isDvr()
		{
			return false;
		}
	}
	
	static final String URL_PATH_RTSP = "/stream/bidirect/channel%1$s";


	public CameraLevelOne0030Rtsp(CameraProviderInterface cameraProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		// Non-key frames at the start are kept, and video is abandoned after 150 packets without
		// it.
		_bIgnoreInitialNonKeyFrames = false;
		_iPacketsBeforeGivingUpOnVideo = 150;
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// For example, instance "2" gives root + "/stream/bidirect/channel2".
		final String strUrlRtsp = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
		final String strUrlRtspAuthed = convertHttpUrlToRtsp(strUrlRtsp, getUsername(), getPassword(), false, true);
		return strUrlRtspAuthed;
	}
}
