/*
 * Plays a camera's u-law audio stream on its own thread. The AudioTrack is created before
 * connecting, and the socket opens lazily inside the read loop when playback is on. Playback
 * pauses while recording unless full duplex is on. Each boundary block is decoded to 16-bit
 * samples and played without its 28-byte header. Errors close everything, and the outer loop
 * reconnects while audio is still wanted.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

/**
 * can only do g711 u-law.
 * Each block starts with a 28 byte header, which is skipped on playback.
 */


public class AudioAirliveBu3025 extends AudioStub {

	static final String TAG = AudioAirliveBu3025.class.getPackage().getName();

	public static int SOURCE_SAMPLE_RATE = 8000;
	public static int SOURCE_DEC_BITS = 16;
	
	byte[] _playback_in_buf;
	short[] _playback_out_buf;

	String _strUrlPlayback;
	String _strUsername;
	String _strPassword;

	public AudioAirliveBu3025(String strUrlPlayback, String strUsername, String strPassword) {
		super();
		_strUrlPlayback = strUrlPlayback;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	@Override
	public void run() {

		WebCamUtils.CreateSocketResponse playbackSocket = null;
		InputStream is = null;
		AudioTrack track = null;
		boolean bInitialPlayFailed = true;
		Thread currThread = Thread.currentThread();
		do {
			try {
				NativeLib nativeLib = NativeLib.getNativeLib();
				int minBufSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE,
														AudioFormat.CHANNEL_CONFIGURATION_MONO,
														AudioFormat.ENCODING_PCM_16BIT);
				int bufSize = 8000;
				bufSize = Math.max(minBufSize, bufSize);
				track = new AudioTrack(AudioManager.STREAM_MUSIC,
						SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
				track.play();

				// The output buffer holds at least 2000 samples or the platform minimum, and is
				// grown below when a block is larger.
				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(Math.max(minBufSize, 2000));
				
				// This thread-local holder receives the block's data length from
				// getNextBoundaryBlock, which may differ from the size of the returned array.
				Ptr<Integer> resultLength = ThreadLocalVariables.getPtrInteger();
				while (!currThread.isInterrupted()) {

					// without full duplex, playback waits while recording
					if(!_bIsRecordOn || _bFullDuplex) {

						if(_bIsPlaybackOn && playbackSocket == null) {
							playbackSocket = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
					    	is = playbackSocket.getInputStream();
					    	// Marked only after the first connect succeeds, so a failure creating
					    	// the track or the first socket ends the outer loop with failure.
					    	bInitialPlayFailed = false;
						}

						if(_bIsPlaybackOn && playbackSocket != null) {

							_playback_in_buf = AudioUtils.getNextBoundaryBlock(is, resultLength);
							// Clamps the reported length to the range 0 to array length: 5000
							// reported for a 4096-byte array gives 4096, and -1 gives 0.
							int len = Math.max(0, Math.min(resultLength.get(), _playback_in_buf.length));
							// u-law is one byte per sample, so len bytes decode to len shorts; the
							// buffer only ever grows.
							if (len > _playback_out_buf.length) {
								_playback_out_buf = new short[len];
							}
							nativeLib.g711_ulaw2linearBlock(_playback_in_buf, len, _playback_out_buf);
							// Decoded samples line up with input bytes, so starting at index 28
							// skips the header; a 828-byte block writes 800 samples, 0.1 s at 8000
							// Hz.
							track.write(_playback_out_buf, 28, len - 28);
				       	}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				CloseUtils.close(is);
				is = null;
				WebCamUtils.close(playbackSocket);
				playbackSocket = null;
				if(track != null) {
					try {
						track.stop();							
						track.release();
						
					} catch (Exception e) {
					}
					track = null;
				}
			}
		} while(!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());

		if(bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

}
