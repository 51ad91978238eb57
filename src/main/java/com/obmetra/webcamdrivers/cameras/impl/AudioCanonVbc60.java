/*
 * Plays a camera's audio stream through the device speaker on the calling thread. run opens the
 * playback URL and checks the Content-Type. For mu-law data it builds an 8 kHz mono AudioTrack and
 * scans past a two-byte marker. It then loops reading 80-byte packets, decoding them with the
 * native G.711 routine and writing PCM to the track. End of stream, an interrupt or an exception
 * closes the connection and the track; the outer loop reconnects only if an earlier connection
 * succeeded and playback is still on.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class AudioCanonVbc60 extends AudioStub {
	final static String TAG   = AudioCanonVbc60.class.getPackage().getName();

	/**
	 * Codes for the stream format found in the response headers; only the mu-law code leads to
	 * playback.
	 */
	final static int MIME_TYPE_UNKNOWN    = 0;
	final static int MIME_TYPE_G711_ULAW  = 1;
	
	String _strUrlPlayback;
	String _strUsername;
	String _strPassword;

	public AudioCanonVbc60(String strUrlPlayback, String strUsername, String strPassword) {
		_strUrlPlayback = strUrlPlayback;
		_strUsername    = strUsername;
		_strPassword    = strPassword;
	}

	byte[] _playback_in_buf;
	short[] _playback_out_buf;

	@Override
	public void run() {
		// Stays true until a connection gets past header and marker handling; it decides both
		// whether to reconnect and which notification is sent at the end.
		boolean bInitialPlayFailed = true;
		
		WebCamUtils.CreateSocketResponse play_socketResponse = null;
		InputStream is = null;
		AudioTrack at = null;

		Thread thisThread = Thread.currentThread();

		do {
			try {
				NativeLib audioLib = NativeLib.getNativeLib();
				
				// Declared inside the retry loop, so each reconnection starts from unknown and
				// relies only on that response's Content-Type.
				int lastSampleMimeType = MIME_TYPE_UNKNOWN;
				
				ThreadLocalVariables.getPtrInteger();
				
				playLoop:
				while (!thisThread.isInterrupted()) {
					// A connection is opened only while playback is requested and none is open;
					// after the finally block clears it, the next outer pass reconnects.
					if (_bIsPlaybackOn && play_socketResponse == null) {
						play_socketResponse = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
						is = play_socketResponse.getInputStream();
	
						List<Header> headerList = play_socketResponse.getResponseHeadersMap();
						String strContentType = WebCamUtils.getHeaderValue(headerList, "Content-Type");

						// Only this content type is recognized. Any other leaves the format
						// unknown, which exits through the default case before the first-play flag
						// is cleared.
						if ("application/x-wva-100".equalsIgnoreCase(strContentType)) {
							lastSampleMimeType = MIME_TYPE_G711_ULAW;
						}
						
						if (at == null) {
							switch (lastSampleMimeType) {
							case MIME_TYPE_G711_ULAW: {
								int min_buf_size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
								int track_buf_size = (min_buf_size > 8000 ? min_buf_size : 8000);	// Need to output non-zero buffer of samples.
								at = new AudioTrack(AudioManager.STREAM_MUSIC , 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, track_buf_size, AudioTrack.MODE_STREAM);
								
								at.play();
								
								// Each packet read below puts 80 bytes into the input buffer and
								// 80 decoded samples into the output buffer, so both need at least
								// that much room.
								_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(min_buf_size);
								_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(min_buf_size);									
								break; }

							default: {
								Log.e(TAG, "audio format " + strContentType + " not supported yet.");
								break playLoop; }
							}
						}
						
						if (at != null) {
							// audio data starts 8 bytes after the 0x35 0x36 marker
							int num_read = 0;
							int last_char = 0;

							do{
								// Bytes are scanned one at a time, remembering the previous one;
								// reaching end of stream here ends playback.
								num_read = is.read();
								if (num_read < 0) {
									break playLoop;
								}
														
								if ((num_read == 0x36) && (last_char == 0x35)) {
									is.skip(8);
									break;
								}
								last_char = num_read;
							} while (true);
						}

						bInitialPlayFailed = false;
					}
					
					if (play_socketResponse != null) {
						int total_num_read = 0;
						// 80 mu-law bytes decode to 80 samples, which is 10 ms of audio at 8000
						// Hz.
						int max_packet_size = 80;
						
						do {
							int remaining_to_read = max_packet_size - total_num_read;

							// Short reads add up until the packet is full; end of stream or an
							// interrupt leaves the play loop and closes the connection.
							int num_read = ResourceUtils.readIntoBuffer(is, _playback_in_buf, total_num_read, remaining_to_read);
							if (num_read <= 0) {
								break playLoop;
							}
							if (thisThread.isInterrupted()) {
								break playLoop;
							}
							total_num_read += num_read;
						} while (total_num_read < max_packet_size);
						
						switch (lastSampleMimeType) {
						case MIME_TYPE_G711_ULAW:
							audioLib.g711_ulaw2linearBlock(_playback_in_buf, total_num_read, _playback_out_buf);
							// The sample count equals the byte count because mu-law uses one byte
							// per sample.
							at.write(_playback_out_buf, 0, total_num_read);
							break;
							
						case MIME_TYPE_UNKNOWN:
						default:
							break;
						}

						// skip the bytes that follow each audio packet
						is.skip(12);
					}
				}
			}
			catch (Exception e) {
				Log.e(TAG, "exception", e);
			}
			finally {
				// Cleanup runs on every exit path, so each outer pass starts with no stream,
				// connection or track.
				CloseUtils.close(is);
				is = null;
				WebCamUtils.close(play_socketResponse);
				play_socketResponse = null;
	
				if (at != null) {
					try {
						at.stop();
						at.release();
					}
					catch (Exception e) { }
					at = null;
				}
			}
		} while (!bInitialPlayFailed && _bIsPlaybackOn && !thisThread.isInterrupted());
		
		// A failure is reported only when no connection ever got past setup; a later drop counts
		// as a normal stop.
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
		}
		else {
			notifyPlaybackStopped();
		}
	}
}
