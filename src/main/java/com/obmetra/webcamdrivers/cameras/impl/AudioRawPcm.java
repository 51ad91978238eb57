package com.obmetra.webcamdrivers.cameras.impl;

/**
 * Plays a camera's raw audio stream: the body of the HTTP response is 16-bit PCM, 8 kHz mono.
 */
public class AudioRawPcm extends AudioPushBlocks
{
	public AudioRawPcm(String strUrl, String strUsername, String strPassword)
	{
		super(ENCODING.PCM_16BIT, 1024, strUrl, strUsername, strPassword);
	}
}
