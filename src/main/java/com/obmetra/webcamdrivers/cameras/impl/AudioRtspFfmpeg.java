package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;

/**
 * SKELETON placeholder of the RTSP audio player (AudioFfmpeg under its other name, joined by the
 * audio and RTSP step), with the members that CameraVivotekPz71x1 calls. It plays nothing.
 */
public class AudioRtspFfmpeg extends AudioStub {

	public AudioRtspFfmpeg(String strUrl, String strUsername, String strPassword) {
	}

	public void setRetrieveVideo(boolean bRetrieveVideo) {
	}
}
