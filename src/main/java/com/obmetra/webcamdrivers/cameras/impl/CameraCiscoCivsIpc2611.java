/*
 * Drives a network camera over HTTP from one root URL and the stored credentials. The MJPEG stream
 * uses a fixed path, setRelay switches output_1 through the ioctrl CGI, and two extra buttons
 * switch output_2 off or on through the same CGI. Audio comes from a separate stream source that
 * also retrieves video. Control calls report success whenever any text comes back within 15
 * seconds.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

//
// Cisco CIVS-IPC-2611
//
// Streams:
// MJPEG: /img/video.mjpeg
// Audio (RTSP via ffmpeg): /img/h264media.sav
//
public class CameraCiscoCivsIpc2611 extends CameraStubMjpeg {
	/**
	 * Registers the model with the shared CAPABILITIES value and shows a hint about choosing the
	 * combined stream for audio.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "For audio, select H.264+MJPEG. Audio may take some time to start.";
		}
	}
	
	public static final String CAMERA_CISCO_CIVS_IPC_2611 = "Cisco CIVS-IPC-2611";	
	static final String URL_PATH_MJPEG = "/img/video.mjpeg";

	static final int CAPABILITIES = 4609;
	
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] =
		{
			ExtraButtons.EXTRA_LABEL.TRIGGER_OFF,
			ExtraButtons.EXTRA_LABEL.TRIGGER_ON
		};

	
	// constructor
	public CameraCiscoCivsIpc2611(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Right after the base constructor runs, replaces the inherited headers field with
		// browser-style request headers.
		_headers = WebCamUtils.getFirefoxRequestHeader();
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Screen size and visibility are ignored, so every caller gets the same stream path.
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}

	/////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		// iRelay is ignored, so every relay index switches output_1; for example, value=true gives
		// "/io/ioctrl.cgi?output_1=1".
		String strUrl = m_strUrlRoot + "/io/ioctrl.cgi?output_1=" + (value ?"1" : "0"); 
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000 /*timeOutMS*/);
		// A null result means the request failed or timed out; the response body itself is never
		// checked.
		return (text != null);
	}	
	
	@Override
	public AudioStub createAudio()
	{
		String strUrl = m_strUrlRoot + "/img/h264media.sav";

		AudioFfmpeg output = new AudioFfmpeg(strUrl, getUsername(), getPassword());
		// Requests video along with the audio, matching the combined stream the provider hint asks
		// users to select.
		output.setRetrieveVideo(true);
		return output;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Extra buttons
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		// The index is looked up in g_extraLabels, where 0 is TRIGGER_OFF and 1 is TRIGGER_ON.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	////////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		switch(extra) {
			case TRIGGER_OFF:
				strUrl = m_strUrlRoot + "/io/ioctrl.cgi?output_2=0";
				break;
			case TRIGGER_ON:
				strUrl = m_strUrlRoot + "/io/ioctrl.cgi?output_2=1";
				break;
			// Any other label leaves strUrl null, so no request is sent and false is returned.
			default:
				break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000 /*timeOutMS*/);
			if (strHtml != null) {
				output = true;
			}// if
		}

		return output;
	}	
	
}
