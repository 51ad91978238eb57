package com.obmetra.webcamdrivers.cameras.impl;

/**
 * Toshiba IK-WB15 audio: a WAV stream, with the extra header bytes and the data length that the
 * driver sets.
 */
public class AudioToshibaIkWb15 extends AudioWavePcm
{
	public AudioToshibaIkWb15(String strUrl, String strUsername, String strPassword)
	{
		super(strUrl, strUsername, strPassword);
	}
}
