package com.obmetra.webcamdrivers.cameras.impl;

/**
 * D-Link audio: the ACAS stream is played as G.711 mu-law at 8 kHz; talk-back posts the
 * microphone, mu-law too, to the speaker URL.
 */
public class AudioDlinkAcasSeries extends AudioPushBlocks
{
	public AudioDlinkAcasSeries(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword)
	{
		super(ENCODING.G711, 512, strUrlPlayback, strUsername, strPassword);
		setRecordOnlyDelegate(new AudioDahuaAmcrest.RecordPart(strUrlRecord, strUsername, strPassword, "audio/basic", false));
	}
}
