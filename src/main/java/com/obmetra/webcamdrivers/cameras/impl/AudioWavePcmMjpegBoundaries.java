package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.EOFException;
import java.util.Arrays;

/**
 * Plays 16-bit PCM (8 kHz mono) sent as the parts of a multipart stream, each with its
 * Content-Length, as MJPEG streams send their frames. A part that is a whole WAV file loses its
 * 44-byte header.
 */
public class AudioWavePcmMjpegBoundaries extends AudioPushBlocks
{
	static final int WAV_HEADER_LENGTH = 44;

	public AudioWavePcmMjpegBoundaries(String strUrl, String strUsername, String strPassword)
	{
		super(ENCODING.PCM_16BIT, 4096, strUrl, strUsername, strPassword);
	}

	@Override
	byte[] nextPlaybackBlock() throws Exception
	{
		Ptr<Integer> pLength = new Ptr<Integer>();
		byte[] buf = AudioUtils.getNextBoundaryBlock(_response.getInputStream(), pLength);
		if (buf == null)
			throw new EOFException();
		int iLength = pLength.get();
		boolean bWav = iLength >= WAV_HEADER_LENGTH && buf[0] == 'R' && buf[1] == 'I' && buf[2] == 'F' && buf[3] == 'F';
		return Arrays.copyOfRange(buf, bWav ? WAV_HEADER_LENGTH : 0, iLength);
	}
}
