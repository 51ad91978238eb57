package com.obmetra.webcamdrivers.cameras.impl;

/**
 * TRENDnet TV-IP410/422 audio: G.711 mu-law at 8 kHz, the body of the HTTP response of
 * /cgi/audio/audio.cgi, beside the camera's /cgi/jpg and /cgi/mjpg video.
 */
public class AudioTrendNet422Series extends AudioPushBlocks
{
	static final String URL_PATH_AUDIO = "/cgi/audio/audio.cgi";

	public AudioTrendNet422Series(String strUrlRoot, String strUsername, String strPassword)
	{
		super(ENCODING.G711, 512, strUrlRoot + URL_PATH_AUDIO, strUsername, strPassword);
	}
}
