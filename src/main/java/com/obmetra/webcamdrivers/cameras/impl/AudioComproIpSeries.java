package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;

/**
 * Compro audio: played from the camera's RTSP stream on the RTSP port (which must be forwarded),
 * whose video frames the driver also shows; talk-back posts the microphone as G.711 mu-law to the
 * record URL.
 */
public class AudioComproIpSeries extends AudioFfmpeg
{
	static final String URL_PATH_RTSP = "/medias1";

	public AudioComproIpSeries(String strUrlRoot, String strUrlRecord, String strUsername, String strPassword)
	{
		super(CameraStubRtsp.convertHttpUrlToRtsp(WebCamUtils.changePort(strUrlRoot, CameraStubRtsp.DEFAULT_PORT) + URL_PATH_RTSP, null, null, false, false),
				strUsername, strPassword);
		setRetrieveVideo(true);
		setRecordOnlyDelegate(new AudioDahuaAmcrest.RecordPart(strUrlRecord, strUsername, strPassword, "audio/basic", false));
	}
}
