package com.obmetra.webcamdrivers.cameras.impl;

import java.net.Socket;

/**
 * Audio of the Vstarcam H.264 Foscam clones: the audiostream.cgi body played as G.711 mu-law at
 * 8 kHz. Talk-back posts mu-law to the record URL when there is one, else writes it to the
 * driver's open video connection (setTalkToCameraSocket).
 */
public class AudioVstarcamH6837V2FoscamClone extends AudioPushBlocks
{
	public AudioVstarcamH6837V2FoscamClone(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword)
	{
		super(ENCODING.G711, 512, strUrlPlayback, strUsername, strPassword);
		bRecordToUrl = strUrlRecord != null;
		if (strUrlRecord != null)
			setRecordOnlyDelegate(new AudioDahuaAmcrest.RecordPart(strUrlRecord, strUsername, strPassword, "audio/basic", false));
	}

	private final boolean bRecordToUrl;

	/** The driver's connection, null while it has none; without a record URL, talk goes there. */
	public void setTalkToCameraSocket(Socket socket)
	{
		if (!bRecordToUrl)
			setRecordOnlyDelegate(socket != null ? new AudioDahuaAmcrest.RecordPart(socket) : null);
	}
}
