/*
 * Plays a multipart audio stream whose parts each carry their own headers, on its own thread. The
 * first part's Content-Type picks the format, and only audio/pcm is handled, with each part's body
 * written unchanged to an 8000 Hz mono 16-bit AudioTrack. Playback pauses while recording unless
 * full duplex is on, and the connection is opened lazily inside the read loop. End of stream or an
 * error closes everything, and the outer loop may reconnect.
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
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class AudioActiCamera extends AudioStub {

	static final String TAG = AudioActiCamera.class.getPackage().getName();

	static final int MIME_TYPE_UNKNOWN = 0;
	static final int MIME_TYPE_PCM = 1;

	String _strUrlPlayback;
	String _strUsername;
	String _strPassword;

	public AudioActiCamera(String strUrlPlayback, String strUsername, String strPassword) {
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
    	    ByteArrayOutputStream baBuf;
    	    int tmpBufSize;

			byte[] endMarker = null;
			try {
				NativeLib.getNativeLib();
				int mimeType = MIME_TYPE_UNKNOWN;
				String strMimeType;
				// Each getNextBoundaryBlock call fills this with that part's header text, from
				// which the Content-Type is read.
				Ptr<String> pBlockHeaders = ThreadLocalVariables.getPtrString();
				ThreadLocalVariables.getPtrInteger();
				readLoop:
				while (!currThread.isInterrupted()) {

					// without full duplex, playback waits while recording
					if(!_bIsRecordOn || _bFullDuplex) {

						// The socket opens only when playback is on and none is open yet; the end
						// marker that splits the multipart body is taken from its response
						// headers.
						if(_bIsPlaybackOn && playbackSocket == null) {
							playbackSocket = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
					    	is = playbackSocket.getInputStream();

					    	List<Header> headers = playbackSocket.getResponseHeadersMap();
							endMarker = CameraUtils.getEndMarkerFromHeaders(headers, "--".getBytes());
						}

						if(playbackSocket != null) {
					    	// Caps a single block at 2048 × 1024 = 2,097,152 bytes.
					    	tmpBufSize = 2048 * 1024;// 2MB
					    	baBuf = MjpegUtils.getNextBoundaryBlock(is, endMarker, tmpBufSize, pBlockHeaders);
					    	if(baBuf != null) {
								// The format is chosen once per connection, from the first block's
								// headers, because track is reset to null in the finally block.
								if(track == null) {
									strMimeType = StringUtils.getValueBetween(pBlockHeaders.get(), "Content-Type: ", "\n");
									if(strMimeType != null) {
										// Trimming drops a trailing carriage return before the
										// newline, so "audio/pcm\r" still matches the
										// case-insensitive compare below.
										strMimeType = strMimeType.trim();
									}
							    	if ("audio/pcm".equalsIgnoreCase(strMimeType)) {
							    		mimeType = MIME_TYPE_PCM;
								    }
									switch(mimeType) {
									case MIME_TYPE_PCM:
										{
											int minBufSize = AudioTrack.getMinBufferSize(8000,
																	AudioFormat.CHANNEL_CONFIGURATION_MONO,
																	AudioFormat.ENCODING_PCM_16BIT);
											int bufSize = 1* 8000;
											bufSize = Math.max(minBufSize, bufSize);
											track = new AudioTrack(AudioManager.STREAM_MUSIC,
													8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
													AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
											track.play();

											int encodedSize = Math.max(minBufSize, 1024);
											// Only reaching a playing PCM track marks the first
											// play as successful.
											bInitialPlayFailed = false;
										}
										break;
									default:
										{
											Log.e(TAG, "audio format " + strMimeType + " not supported yet.");
											// Leaves the read loop; if no connection has yet
											// produced a PCM track, bInitialPlayFailed is still
											// true, so the outer loop ends and failure is
											// reported.
											break readLoop;
										}
									}
								}

								switch(mimeType) {
								case MIME_TYPE_PCM:
									{
										// Each part's body is passed through as raw 16-bit PCM
										// bytes.
										byte[] pcmBuf = baBuf.toByteArray();
										track.write(pcmBuf, 0, pcmBuf.length);
									}
									break;
									default:
										break;
								}
					    	} else {
									// A null block ends this connection's read loop; the finally
									// block closes it and the outer loop may reconnect.
									break;
					    	}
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
