/*
 * Drives a camera whose video comes from repeated JPEG snapshots, while audio comes from its RTSP
 * stream through ffmpeg. createAudio hands this object to AudioFfmpeg as its PlaybackUrlCallback,
 * and getRtspPlaybackUrl supplies the stream URL with the port override applied.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIzonStem extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {

			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "For audio, enter RTSP port.";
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

	public static final String CAMERA_IZON_STEM = "Izon Stem";

	static final int CAPABILITIES = 4097;

	static final String URL_PATH_IMAGE = "/cgi-bin/img-d1.cgi";
	static final String URL_PATH_RTSP = "/test_VGA";

	public CameraIzonStem(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	// jpeg snapshot url
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The path is fixed, so the requested screen size and visibility do not change the
		// snapshot.
		String strPath = URL_PATH_IMAGE;

		String strUrl = m_strUrlRoot + strPath;

		return strUrl;
	}

	// rtsp stream url, used for audio
	@Override
	public String getRtspPlaybackUrl() {
		String strPath = URL_PATH_RTSP;

		String strUrl = m_strUrlRoot + strPath;

		// The port falls back to 554 when the override is empty or not a number. An entered
		// "10554" gives 10554.
		int iPort = StringUtils.toint(getPortOverrides().get("RTSP"), 554);
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iPort);
		// The credentials and the port set above are carried into the rtsp URL that ffmpeg opens.
		strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);

		return strUrl;
	}

	// use ffmpeg for the kind of stream we get
	@Override
	public AudioStub createAudio() {
		// The username and password are passed on so that AudioFfmpeg can authenticate to the
		// stream.
		AudioStub output = null;

		// create the capture
		output = new AudioFfmpeg(this, getUsername(), getPassword());

		// also retrieve the video from the stream
		((AudioFfmpeg)output).setRetrieveVideo(true);

		return output;
	}

}
