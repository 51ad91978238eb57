package com.obmetra.webcamdrivers.cameras.impl;

/**
 * Planet ICA-HM230 audio: played from the camera's H.264 stream; talk-back posts the microphone
 * as G.711 mu-law to toserver.cgi, as the camera's HTTP audio does.
 */
public class AudioPlanetIcaHm230 extends AudioFfmpeg
{
	public AudioPlanetIcaHm230(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword)
	{
		super(strUrlPlayback, strUsername, strPassword);
		setRecordOnlyDelegate(new AudioDahuaAmcrest.RecordPart(strUrlRecord, strUsername, strPassword, "audio/basic", false));
	}
}
