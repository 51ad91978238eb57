/*
 * Plays a camera's audio on its own thread: it opens an authenticated HTTP response, reads encoded
 * chunks, decodes them with the shared native g726 decoder into 16-bit PCM and streams that to an
 * 8000 Hz mono AudioTrack. The outer loop reconnects after errors only once a first connection has
 * succeeded and while playback or recording is still wanted, then reports either failure or stop.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioAbsMega4 extends AudioStub {

	static final String TAG = AudioAbsMega4.class.getPackage().getName();

	public static int SOURCE_SAMPLE_RATE = 8000;

	byte[] _in_buf;
	short[] _out_buf;

	String _strUrl;
	String _strUsername;
	String _strPassword;
	byte[] _endMarker;

	public AudioAbsMega4(String strUrl, String strUsername, String strPassword, byte[] endMarker) {
		super();
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
		_endMarker = endMarker;
	}

	@Override
	public void run() {

		boolean bInitialPlayFailed = true;
		WebCamUtils.CreateSocketResponse socket = null;
		AudioTrack track = null;
		Thread currThread = Thread.currentThread();
		// The flag turns false only after a socket is created, so an error on the very first
		// connect ends this loop at once, while later errors lead to another attempt.
		do {
			try {
				socket = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
				InputStream is = socket.getInputStream();
				String strContentType = WebCamUtils.getHeaderValue(socket.getResponseHeadersMap(), "Content-Type");
				// A boundary in the Content-Type selects block-wise reading; otherwise the body is
				// read as a raw stream in fixed-size chunks.
				boolean bUsesMjpegBoundary = strContentType != null && strContentType.contains("boundary=");

				bInitialPlayFailed = false;
				int minBufSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				// 8000 bytes is half a second of 16-bit mono audio at 8000 Hz (16000 bytes per
				// second); the platform minimum wins if it is larger.
				int bufSize = 8000;
				bufSize = Math.max(minBufSize, bufSize);
				track = new AudioTrack(AudioManager.STREAM_MUSIC,
						8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
				track.play();

				int encodedSize = 1600;
				// The output gets two 16-bit slots per encoded input byte, 3200 for the 1600-byte
				// input buffer.
				_out_buf = AudioUtils.getMicrophoneOutputBuffer(encodedSize * 2);
				_in_buf = AudioUtils.getMicrophoneInputBuffer(encodedSize);

				NativeLib lib = NativeLib.getNativeLib();
				// Decoder state lives on the shared native-library object and is re-initialised on
				// each connection, so decoding never continues from a previous stream's state.
				lib._g726DecoderState = lib.g726_init(lib._g726DecoderState, 32000, 0, 2);

				while (!currThread.isInterrupted()) {

					int len = 0;
					if (bUsesMjpegBoundary) {
						len = AudioUtils.getNextBoundaryBlockFixedMultipleLength(is, _in_buf, encodedSize / 2);
					} else {
						len = ResourceUtils.readIntoBuffer(is, _in_buf, 0, encodedSize);
					}
					// With playback off, chunks are still read and dropped; a zero-length read
					// skips decoding.
					if (_bIsPlaybackOn && len > 0) {

						int numPostDecodeBytes = lib.g726_decode(lib._g726DecoderState, _out_buf, _in_buf, len);
						track.write(_out_buf, 0, numPostDecodeBytes);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				WebCamUtils.abortThreadLocalHttpClient();
				WebCamUtils.close(socket);
				socket = null;
				if(track != null) {
					try {
						track.stop();							
						track.release();
						
					} catch (Exception e) {
					}
				}
				track = null;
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
