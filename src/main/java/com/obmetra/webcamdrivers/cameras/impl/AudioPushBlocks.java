package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;

/**
 * SKELETON placeholder of the player of audio blocks that drivers push (owned by the audio and
 * RTSP step), with the members that CameraEtrovisionEvXx5xH264 calls. It plays nothing.
 */
public class AudioPushBlocks extends AudioStub {

	public enum ENCODING {
		PCM_16BIT
	}

	public AudioPushBlocks(ENCODING encoding, int iBlockSize) {
	}
}
