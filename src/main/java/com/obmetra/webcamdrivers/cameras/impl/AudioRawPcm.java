package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;

/**
 * SKELETON placeholder of the raw PCM player over HTTP (owned by the audio and RTSP step), with
 * the constructor that CameraAviosys9000n9100Series calls. It plays nothing.
 */
public class AudioRawPcm extends AudioStub {

	public AudioRawPcm(String strUrl, String strUsername, String strPassword) {
	}
}
