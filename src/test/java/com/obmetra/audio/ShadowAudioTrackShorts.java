package com.obmetra.audio;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack, which takes only bytes, also taking 16-bit samples as the device
 * does (AudioTrack.write(short[]...), used by the Audio* drivers): they reach its listeners as
 * little-endian bytes. Set for every run in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowAudioTrackShorts extends ShadowAudioTrack {
	@Implementation
	protected int native_write_short(short[] audioData, int iOffset, int iSize, int iFormat, boolean bBlocking) {
		ByteBuffer bytes = ByteBuffer.allocate(iSize * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(audioData, iOffset, iSize);
		int iWritten = native_write_byte(bytes.array(), 0, iSize * 2, iFormat, bBlocking);
		return iWritten < 0 ? iWritten : iWritten / 2;
	}
}
