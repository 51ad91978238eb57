package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;

import java.net.Socket;

/**
 * SKELETON placeholder of the Vstarcam audio player (owned by the audio and RTSP step), with the
 * members that CameraVstarcamH6837VcH264 calls. It plays nothing.
 */
public class AudioVstarcamH6837V2FoscamClone extends AudioStub {

	public AudioVstarcamH6837V2FoscamClone(String strUrl, String strRecordUrl, String strUsername, String strPassword) {
	}

	public void setTalkToCameraSocket(Socket socket) {
	}
}
