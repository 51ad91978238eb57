/*
 * Plays and sends audio for a camera whose motion JPEG stream mixes video frames and audio blocks.
 * run() owns one worker loop. It opens the playback stream and pulls audio blocks through
 * readNextAudioBlock, then decodes them with the native G.726 or G.711 routines into an
 * AudioTrack. While recording is on, it also reads the microphone, G.726-encodes the samples and
 * writes them to a separate HTTP POST connection. Video frames met along the way are parked in a
 * shared buffer that getBitmap() decodes on another thread, the two sides meeting through this
 * object's monitor; after a connection has worked once, a dropped stream is reopened until audio
 * is switched off or the thread is interrupted.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

/*
 * Audio playback and record for Linksys WVC cameras that carry audio blocks inside the motion JPEG stream
 */
public class AudioLinksysWvcMjpeg extends AudioStub {

	static final String TAG = AudioLinksysWvcMjpeg.class.getPackage().getName();

	/**
	 * Video frame buffer, allocated once from the first frame stored and then reused; larger
	 * frames are skipped rather than grown into.
	 */
	byte [] _bufImage;
	String _strUrlPlayback;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;
	ArrayList<Header> _headers;
	boolean _bDecodeBitmap;
	/**
	 * Set by getBitmap() for the span of its call; while it is set, readNextAudioBlock skips video
	 * frames instead of storing them.
	 */
	volatile boolean _bInGetBitmap;
	/**
	 * Frame handed from the reader to getBitmap(); non-null means a frame waits to be decoded, and
	 * no newer frame is stored until getBitmap() clears it.
	 */
	byte [] _lastBitmapBuf;

	/**
	 * Playback and record work buffers, requested again on each connection from the sizes the
	 * audio devices report.
	 */
	byte [] _playback_in_buf;
	short [] _playback_out_buf;;
	short [] _record_in_buf;
	byte [] _record_out_buf;

	/**
	 * Rate passed only to AudioTrack.getMinBufferSize; the AudioTrack and AudioRecord themselves
	 * are built with a literal 8000.
	 */
	public static int SOURCE_SAMPLE_RATE = 8000;
			
	public AudioLinksysWvcMjpeg(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword, boolean bDecodeBitmap) {		
		_strUrlPlayback = strUrlPlayback;
		_strUrlRecord = strUrlRecord;	
		_strUsername = strUsername;
		_strPassword = strPassword;
		_bDecodeBitmap = bDecodeBitmap;
	}
	
	@Override
	public void run() {

		//Playback specific locals 
		InputStream is = null;
		// Reset to null in finally, so each reconnect opens a fresh playback connection.
		WebCamUtils.CreateSocketResponse res = null;
		// Becomes true once a block has been decoded or the record POST was sent. It decides both
		// whether a lost connection is retried and whether stop or failed is reported at the end.
		boolean bDecodedPlaybackOnce = false;
		AudioTrack track = null;

		//Record specific locals
		Socket socket = null;
		OutputStream os = null;
		AudioRecord record = null;

		// Codec state lives in static NativeLib fields, and these flags sit outside the reconnect
		// loop, so the decoder and encoder are initialised once per run() and kept across
		// reconnects.
		NativeLib nativeLib = null;
		boolean bDecoderInit = false;
		boolean bEncoderInit = false;

		//Get thread for interruption
		Thread currThread = Thread.currentThread();

		while (true) {

			int recordBlockSize = 0;

			try {

				// The header list is built once and reused for every reconnect.
				if (_headers == null) {
					_headers = new ArrayList<Header>();
					_headers.add(new Header("User-Agent", "Viewer"));
					_headers.add(new Header("Connection", "Keep-Alive")); 
				}

				//Open Stream
				res = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, _headers, 
						WebCamUtils.READ_TIMEOUT, null, false);

				is = res.getInputStream();	

				int minSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// The track buffer is at least 8000 bytes even when the device minimum is smaller.
				track = new AudioTrack(
						AudioManager.STREAM_MUSIC,
						8000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						minSize > 8000 ? minSize : 8000,
						AudioTrack.MODE_STREAM); 
				track.play();

				// The block size is at least 1920, the largest audio block readNextAudioBlock
				// returns. For example, a device minimum of 640 gives 1920 input bytes and an
				// output buffer requested at 7680.
				int playbackBlockSize = Math.max(minSize, 1920);
				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(playbackBlockSize*4);  
				_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(playbackBlockSize);

				//
				//Main Loop:
				//
				mainLoop:
				while ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()) {

					//
					//Deal with Playback
					//
					int iSampleBytes = this.readNextAudioBlock(is, _playback_in_buf);
					// A negative count means the stream ended or failed, or the thread was
					// interrupted; leaving mainLoop leads to cleanup and the reconnect check.
					if (iSampleBytes < 0) {
						break mainLoop;
					}
					// The block is always read so the stream keeps moving, but in half duplex it
					// is dropped while recording.
					if (!_bIsRecordOn || this._bFullDuplex) {

						//ADPCM
						if (iSampleBytes == 250 || iSampleBytes == 800 || iSampleBytes == 1920) {
							if (!bDecoderInit) {
								bDecoderInit = true;
								nativeLib = NativeLib.getNativeLib();
								NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, 16000, 0, 2);
								bDecodedPlaybackOnce = true;
							}
							int iBytes = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf,  iSampleBytes);
							track.write(_playback_out_buf, 0, iBytes);
						}
						else if (iSampleBytes == 500) {
							if (!bDecoderInit) {
								bDecoderInit = true;
								nativeLib = NativeLib.getNativeLib();
								NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, 32000, 0, 2);
								bDecodedPlaybackOnce = true;
							}
							int iBytes = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf,  iSampleBytes);
							track.write(_playback_out_buf, 0, iBytes);
						}

						//G711 u-law
						else if (iSampleBytes == 1000) {
							if (bDecodedPlaybackOnce == false) {
								nativeLib = NativeLib.getNativeLib();
								bDecodedPlaybackOnce = true;
							}
							nativeLib.g711_ulaw2linearBlock(_playback_in_buf, iSampleBytes, _playback_out_buf);
							track.write(_playback_out_buf, 0, iSampleBytes);
						}
					}						

					//
					//Record
					//
					if (_bIsRecordOn) {

						//Open Stream
						if (socket == null) {

							//Checks and Allocations
							if (record == null) {

								// For example, a device minimum of 640 is raised to 1200, and the
								// output buffer is requested at four times that.
								recordBlockSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
								recordBlockSize = Math.max(1200, recordBlockSize);
								_record_in_buf = AudioUtils.getRecordInputBuffer(recordBlockSize);	
								_record_out_buf = AudioUtils.getRecordOutputBuffer(recordBlockSize*4);

								record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBlockSize);
								record.startRecording();
								if (record.getState() != AudioRecord.STATE_INITIALIZED) {
									// This unlabeled break leaves mainLoop, ending the session
									// through cleanup.
									break;
								}

								if (!bEncoderInit) {
									bEncoderInit = true;
									nativeLib = NativeLib.getNativeLib();
									NativeLib._g726EncoderState = nativeLib.g726_init(NativeLib._g726EncoderState, 16000, 0, 2);
								}	

							}

							//URL parsing
							URL url = new URL(_strUrlRecord);
							boolean bSsl = url.getProtocol().startsWith("https");
							String strIp = url.getHost();
							int iPort = url.getPort();
							// A URL without an explicit port gives -1, which is replaced by the
							// scheme default.
							if (iPort < 0) {
								if (bSsl)
									iPort = 443;
								else
									iPort = 80;
							}
							String strQuery = url.getQuery() != null ? "?"+ url.getQuery() : "";
							String strPathAndQuery =  url.getPath() + strQuery;	

							//SOCKET::CONNECT
							socket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);					
							socket.getInputStream();
							os = socket.getOutputStream();

							StringBuilder request = new StringBuilder();
							request.append("POST "+ strPathAndQuery +" HTTP/1.1\r\n");
							request.append("User-Agent: HttpSendRequestEx\r\n");
							request.append("Host: " + strIp +  ":"+ iPort +"\r\n");
							request.append("Content-Length: 0\r\n");
							request.append("Cache-Control: no-cache\r\n");
							String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
							if (strAuth != null) 
								request.append("Authorization: Basic " + strAuth+"\r\n");
							request.append("\r\n");					

							//SOCKET::POST
							os.write(request.toString().getBytes());
							// A successful POST counts as a working connection, so later failures
							// are retried rather than reported as failed.
							bDecodedPlaybackOnce = true;
						}

						//Encode
						iSampleBytes = 0;
						// Accumulates reads until a whole block is gathered, or stops early with a
						// partial block once both playback and record are off.
						while (true) {
							//Read
							int bytesRead = recordBlockSize - iSampleBytes;
							bytesRead = record.read(_record_in_buf, iSampleBytes, bytesRead);               //Read up to one blocksize from the audio device (usually reads far less)
							if (bytesRead < 0) {
								//TODO: Notify the UI that an error occurred
								Log.e(TAG, "not enough audiorecord samples!");
								break mainLoop;
							}
							iSampleBytes += bytesRead;
							if (iSampleBytes < recordBlockSize && (_bIsPlaybackOn || _bIsRecordOn)) {  //Loop as long as we haven't read the right amount of audio samples.  Just proceed if audio is shut off
							}
							else {
								break;
							}
						}

						//
						if (iSampleBytes > 0) {
							// The encoder's output count, not the input count, is what gets
							// written.
							int iBytes = nativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, iSampleBytes);  //Returns the number of bytes in the output buffer 
							os.write(_record_out_buf, 0, iBytes);
						}							
					}
				}								
			}
			catch(Exception e) {

				String strMessage =  "exception";
				Log.e(TAG, strMessage,e);				
			}
			finally {

				//Cleanup
				CloseUtils.close(is);
				is = null;
				// Everything is released here, including the record socket and microphone, so a
				// reconnect rebuilds the AudioTrack, AudioRecord and POST connection from scratch.
				WebCamUtils.close(res);
				res = null;
				if (track != null) {
					try {
						track.stop();
						track.release();
					}
					catch(Exception ex) {}
					track = null;
				}
				if (record != null) {
					try {
						record.stop();
						record.release();
					}
					catch(Exception ex) {}
					record = null;
				}				
				CloseUtils.close(os);
				os = null;
				CloseUtils.close(socket);
				socket = null;
			}
			// Retries only after the connection has worked at least once; a failure on the first
			// attempt ends the thread.
			if (bDecodedPlaybackOnce && (_bIsPlaybackOn || _bIsRecordOn) && 
					!currThread.isInterrupted()) {
				//Reconnect, the stream already worked once
			}
			else {
				break;
			}
		}		 

		//Notify stopped
		if (bDecodedPlaybackOnce == false) {		
			// Playback and record share one outcome: both are reported failed if nothing ever
			// worked, otherwise both stopped.
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}


	/**
	 * Reads the stream up to the next audio block, handing video frames on to getBitmap() on the way.
	 * Returns the number of audio bytes read into buf, or -1 on interruption or failure.
	 */
	int readNextAudioBlock(InputStream is, byte [] buf) throws Exception {

		Thread currThread = Thread.currentThread();

		try {

			byte b;
			int iFrameLen;
			// Stays 0 across skipped video frames and oversized blocks, and is set to -1 on any
			// stop condition.
			int blockSize = 0;				
			while (true) {

				//Check for read interrupt
				if (currThread.isInterrupted()) {
					blockSize = -1;
					break;
				}

				//Scan for 'MJPG', a byte that breaks the match is checked again as a possible 'M'
				b = readByteOrThrow(is);
				boolean bFound = false;
				while (!bFound) {
					if (b != 'M') {
						b = readByteOrThrow(is);

						//Check for read interrupt
						if (currThread.isInterrupted()) {
							// Interruption while scanning leaves bFound false, which returns -1
							// below.
							break;
						}
						continue;
					}

					b = readByteOrThrow(is);				
					if (b != 'J')
						continue;

					b = readByteOrThrow(is);				
					if (b != 'P')
						continue;

					b = readByteOrThrow(is);				
					if (b != 'G')
						continue;

					bFound = true;
				}
				if (!bFound) {
					blockSize = -1;
					break;
				}

				//Frame Length
				iFrameLen = (is.read() & 0xFF);
				iFrameLen |= (is.read() & 0xFF) << 8;
				iFrameLen |= (is.read() & 0xFF) << 16;
				iFrameLen |= (is.read() & 0xFF) << 24;
				if (iFrameLen < 0) {
					blockSize = -1;
					break;
				}

				//Skip the rest of the header
				int lenhead = ResourceUtils.skipBytes(is, 40);
				if (lenhead < 0) {
					blockSize = -1;
					break;
				}

				// Anything longer than 1920 bytes is treated as video, so audio blocks are at most
				// 1920 bytes.
				if (iFrameLen > 1920) {

					//Video data
					if (_bDecodeBitmap && !_bInGetBitmap && _lastBitmapBuf == null &&
							(_bufImage == null || iFrameLen <= _bufImage.length)) {

						synchronized(this) {

							//Allocate buffer
							if (_bufImage == null) {
								
								//Room for frames up to 1.5 times the size of the first one
								_bufImage = new byte[(int)Math.min((long)iFrameLen + iFrameLen/2, Integer.MAX_VALUE - 8)];
							}

							blockSize = ResourceUtils.readIntoBuffer(is, _bufImage, 0, iFrameLen);
							if (blockSize > 0) {
								_lastBitmapBuf = _bufImage;
							}
							else {
								_lastBitmapBuf = null;
								blockSize = -1;
							}

							//Wake the client
							notifyAll();
						}
						if (blockSize < 0) {
							break;
						}
					}
					else {
						//Skip the frame
						int skippedBytes = ResourceUtils.skipBytes(is, iFrameLen);
						if (skippedBytes < 0) {
							blockSize = -1;
							break;
						}
					}
					//Keep looking for the next audio block
				}
				else if (iFrameLen > buf.length) {
					//Skip an audio block that does not fit the buffer
					int skippedBytes = ResourceUtils.skipBytes(is, iFrameLen);
					if (skippedBytes < 0) {
						blockSize = -1;
						break;
					}
				}
				else {

					//Audio data
					blockSize = ResourceUtils.readIntoBuffer(is, buf, 0, iFrameLen);
					break;
				}				
			}
			return blockSize;			
		}
		finally {
			// Runs on every return and on exceptions, so a waiting getBitmap() wakes after each
			// block rather than sitting out its full timeout.
			synchronized(this) {
				notifyAll();
			}
		}
	}


	/**
	 * Turns end of stream into an EOFException so the byte scan cannot spin on -1; run() catches
	 * it and may reconnect.
	 */
	private static byte readByteOrThrow(InputStream is) throws IOException {
		int i = is.read();
		if (i < 0) {
			throw new EOFException();
		}
		return (byte)i;
	}


	/**
	 * Returns a frame stored before the call, scaled by divisor in decodeBitmapFromBuf. It returns
	 * null when decoding is off, the thread is interrupted, or no frame is there after a wait of
	 * up to 3 seconds. Clearing _lastBitmapBuf lets the reader store the next frame.
	 */
	public Bitmap getBitmap(int divisor) {

		Bitmap bm = null;

		if (!_bDecodeBitmap) {
			return null;
		}

		_bInGetBitmap = true;
		synchronized(this) {

			//Sleep until we're woken by new data or the timeout passes
			try {
				wait(3000);
			}
			catch (InterruptedException ix) {
				return null;
			}
			if (_lastBitmapBuf != null) {
				bm = WebCamUtils.decodeBitmapFromBuf(_lastBitmapBuf, divisor);
				_lastBitmapBuf = null;
			}
		}
		_bInGetBitmap = false; 

		return bm;
	}	

}
