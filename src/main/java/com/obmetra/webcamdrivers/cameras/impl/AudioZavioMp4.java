package com.obmetra.webcamdrivers.cameras.impl;

/**
 * Zavio-made cameras: audio played from the camera's MP4 stream; talk-back posts the microphone
 * as G.711 mu-law to the transmit URL.
 */
public class AudioZavioMp4 extends AudioFfmpeg
{
	public AudioZavioMp4(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword)
	{
		super(strUrlPlayback, strUsername, strPassword);
		setRecordOnlyDelegate(new AudioDahuaAmcrest.RecordPart(strUrlRecord, strUsername, strPassword, "audio/basic", false));
	}
}
