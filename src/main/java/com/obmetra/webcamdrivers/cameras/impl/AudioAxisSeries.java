/*
 * Streams two-way audio with a network camera over HTTP. run() loops on one thread. It reads
 * encoded audio from the playback URL, picks a decoder from the response Content-Type and writes
 * 16-bit PCM to an AudioTrack. While record is on, it opens a raw socket, sends a streaming POST
 * header and writes microphone audio encoded as G.726 or μ-law. When full duplex is off, the
 * playback stream and the record socket are never kept open together. The outer loop reconnects
 * while any pass has connected and audio is still wanted. RecordPart repeats the record half for
 * callers that drive recording themselves, one block per call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.libffmpeg.NativeLib;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioAxisSeries extends AudioStub
{
	static final String TAG = AudioAxisSeries.class.getPackage().getName();

	public interface SetupRecordCallback {
		public void setupRecordAudioAxis();
	}

	/**
	 * Codec codes chosen from the playback Content-Type or set through initializeRecord;
	 * MIME_TYPE_UNKNOWN means no usable format, and recording only sets up encoders for
	 * MIME_TYPE_32KADPCM and MIME_TYPE_BASIC.
	 */
	static final int MIME_TYPE_UNKNOWN	= 0;
	static final int MIME_TYPE_PCM = 1;
	static final int MIME_TYPE_BASIC	= 2;
	static final int MIME_TYPE_32KADPCM	= 3;
	static final int MIME_TYPE_G723	= 4;
	static final int MIME_TYPE_AAC	= 5;
	
	/**
	 * Called when the record URL or codec is missing; both are checked again right after the call,
	 * so the callback can supply them through initializeRecord.
	 */
	SetupRecordCallback _setupRecordCallback = null; 

	/**
	 * Default record settings: 32 kbit/s G.726, and 240 samples per block, which is 30 ms at the
	 * fixed 8000 Hz capture rate.
	 */
	int _iRecordMimeType = MIME_TYPE_32KADPCM;
	int _iRecordSampleSize = 240;

	NativeLib ffmpegLib = null;
	
	/**
	 * Native AAC decoder handle; 0 means none. It is freed before a new one is created and once
	 * more after run ends.
	 */
	long _lAudioDecoderCtx = 0;

	/**
	 * Per-codec work buffers, sized in run: playback input holds encoded bytes from the camera and
	 * output holds decoded PCM shorts; record input holds microphone PCM and output holds encoded
	 * bytes for the socket.
	 */
	short[] _playback_out_buf;
	byte[] _playback_in_buf;
	short[] _record_in_buf;
	byte[] _record_out_buf;
	
	String _strUrlPlayback;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;

	/**
	 * Only stores the endpoints and credentials; nothing connects until run executes.
	 */
	public AudioAxisSeries(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword)
	{
		_strUrlPlayback = strUrlPlayback;
		_strUrlRecord = strUrlRecord;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	public void setSetupRecordCallback(SetupRecordCallback setupRecordCallback)
	{
		_setupRecordCallback = setupRecordCallback;
	}
	
	/**
	 * Replaces the record target; run reads these values only when it next opens a record socket.
	 * iRecordSize is a count of samples per microphone read.
	 */
	public void initializeRecord(String strUrlRecord, int iMimeType, int iRecordSize)
	{
		_strUrlRecord = strUrlRecord;
		_iRecordMimeType = iMimeType;
		_iRecordSampleSize = iRecordSize;
		
	}

	@Override
	public void run()
	{
		// These holders are replaced on each playback response and filled when an AAC config
		// string is parsed.
		Ptr<Integer> pChannelCount = new Ptr<Integer>();
		Ptr<Integer> pSampleRate = new Ptr<Integer>();
		AudioRecord audioRecord = null;
		AudioTrack track = null;
		Thread	thread = Thread.currentThread();
		boolean bConnected = false;

		// reconnect as long as a connection succeeded before and audio is still wanted
		do {
			InputStream inputStream = null;
			Socket recordSocket = null;
			OutputStream recordOutputStream = null;
			WebCamUtils.CreateSocketResponse response = null;
			int iMimeType = MIME_TYPE_UNKNOWN;
			int iPlaybackInSize = 0;

			try {
				com.obmetra.audio.NativeLib nativeLib = com.obmetra.audio.NativeLib.getNativeLib();
				ThreadLocalVariables.getPtrInteger();

				while (true) { 
					
					// An interrupt ends the inner loop, and the do-while condition then stops any
					// reconnect.
					if (thread.isInterrupted() == true) {
						break;
					}
					// In half duplex, playback is skipped entirely while recording is on.
					if ((_bIsRecordOn == true) && (_bFullDuplex == false)) {
					}
					else {
						// Back to playback in half duplex, so the record socket from the previous
						// record phase is closed first; in full duplex it stays open.
						if ((recordSocket != null) && (_bFullDuplex == false)) {
							CloseUtils.close(recordOutputStream);
							recordOutputStream = null;
							CloseUtils.close(recordSocket);
							recordSocket = null;
						}
						
						// The playback request is made once per open stream; response stays
						// non-null until half-duplex recording or the finally block closes it.
						if ((_bIsPlaybackOn == true) && (response == null)) {
							byte[] configBuffer = null;
							
							String content_type = null;
							response = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
							inputStream = response.getInputStream();
							content_type = WebCamUtils.getHeaderValue(response.getResponseHeadersMap(), "Content-Type");
							pSampleRate = new Ptr<Integer>();
							pChannelCount = new Ptr<Integer>();
							int iChannelCount = 0;
							int iSampleRate = 0;
							int iAacBitRate = 0;
							if ("audio/raw".equalsIgnoreCase(content_type) == true) {
								iMimeType = MIME_TYPE_PCM;
							}
							else if (("audio/basic".equalsIgnoreCase(content_type) == true) ||
								("audio/PCMU".equalsIgnoreCase(content_type) == true)) {
								iMimeType = MIME_TYPE_BASIC;
							}
							else if (("audio/32KADPCM".equalsIgnoreCase(content_type) == true) 
									|| ("audio/G726-32".equals(content_type) == true)) {
								iMimeType = MIME_TYPE_32KADPCM;
							}
							else if (("audio/G723".equalsIgnoreCase(content_type) == true) ||
									("audio/G726-24".equals(content_type) == true) ||
									("audio/24kadpcm".equalsIgnoreCase(content_type) == true)) {
								iMimeType = MIME_TYPE_G723;
							}
							else if (StringUtils.contains(content_type, "mode=AAC-hbr") == true) {
								if (content_type.endsWith(";") == false) {
									content_type += ";";
								}
								String strConfig = StringUtils.getValueBetween(content_type, "config=", ";");
								configBuffer = RtspUtils.getAacConfigInfo(strConfig,
										pSampleRate, pChannelCount, null);
								String str = StringUtils.getValueBetween(content_type, "bitrate=", ";");
								iAacBitRate = StringUtils.toint(str);
								iChannelCount = pChannelCount.get();
								if ((iChannelCount > 0) && (iAacBitRate > 0)) {
									iMimeType = MIME_TYPE_AAC;
								}
							}
							// The track and buffers are built only when no track exists, so
							// reopening playback after a half-duplex record phase reuses them.
							// Each codec branch opens an 8000 Hz mono 16-bit track whose buffer is
							// at least 8000 bytes, which is half a second of audio.
							if (track == null) {
								if (iMimeType == MIME_TYPE_PCM) {
									iSampleRate = 8000;
									int iChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
									int iAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
									int iMinimumBufferSize = AudioTrack.getMinBufferSize(iSampleRate, iChannelConfig, iAudioFormat);
									int iAudioTrackBufferSize = iMinimumBufferSize;
									if (iAudioTrackBufferSize < iSampleRate) {
										iAudioTrackBufferSize = iSampleRate;
									}
									track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, iChannelConfig, iAudioFormat, iAudioTrackBufferSize, AudioTrack.MODE_STREAM);
									track.play();
		
									// Raw PCM is passed straight to the track as bytes, so one
									// buffer serves both sides: at least 2048 bytes, or the track
									// minimum if that is larger.
									iPlaybackInSize = Math.max(iMinimumBufferSize, 2048);
									_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInSize);
								}
								else if (iMimeType == MIME_TYPE_BASIC) {
									iSampleRate = 8000;
									int iChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
									int iAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
									int iMinimumBufferSize = AudioTrack.getMinBufferSize(iSampleRate, iChannelConfig, iAudioFormat);
									int iAudioTrackBufferSize = iMinimumBufferSize;
									if (iAudioTrackBufferSize < iSampleRate) {
										iAudioTrackBufferSize = iSampleRate;
									}
									track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, iChannelConfig, iAudioFormat, iAudioTrackBufferSize, AudioTrack.MODE_STREAM);
									track.play();
		
									// μ-law is one byte per sample, so the input byte count equals
									// the output short count.
									iPlaybackInSize = Math.max(iMinimumBufferSize, 1024);
									_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iPlaybackInSize);
									_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInSize);
								}
								else if ((iMimeType == MIME_TYPE_32KADPCM) || (iMimeType == MIME_TYPE_G723)) {
									iSampleRate = 8000;
									int iChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
									int iAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
									int iMinimumBufferSize = AudioTrack.getMinBufferSize(iSampleRate, iChannelConfig, iAudioFormat);
									int iAudioTrackBufferSize = iMinimumBufferSize;
									if (iAudioTrackBufferSize < iSampleRate) {
										iAudioTrackBufferSize = iSampleRate;
									}
									track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, iChannelConfig, iAudioFormat, iAudioTrackBufferSize, AudioTrack.MODE_STREAM);
									track.play();
		
									int iBufferSize;
									int iBitRate;
									// At 32 kbit/s G.726 is 4 bits per sample, so the sample count
									// is rounded up to even and halved for input: 1024 samples
									// need 512 bytes, and 1025 becomes 1026 samples with 513
									// bytes.
									if (iMimeType == MIME_TYPE_32KADPCM) {
										iBitRate = 32000;
										iBufferSize = Math.max(iMinimumBufferSize, 1024);
										if ((iBufferSize % 2) != 0) {
											iBufferSize ++;
										}
										iPlaybackInSize = iBufferSize / 2;
										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iBufferSize);
										_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInSize);
									}
									else {
										// At 24 kbit/s G.726 is 3 bits per sample. With 1024
										// output samples, the input is 1024 * 3 / 8 = 384 bytes.
										iBitRate = 24000;
										iBufferSize = Math.max(iMinimumBufferSize, 1024);
										// Rounding to a multiple of 8 keeps the 3/8 ratio exact:
										// for example a minimum of 1030 becomes 1032 samples and
										// 387 input bytes.
										if ((iBufferSize % 8) != 0) {
											iBufferSize += (8 - (iBufferSize % 8));
										}
										iPlaybackInSize = iBufferSize * 3 / 8;
										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iBufferSize);
										_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInSize);
									}
									// The decoder state is a static field on the native library,
									// so every user of that library shares it; it is
									// re-initialized with the chosen bit rate.
									com.obmetra.audio.NativeLib._g726DecoderState = nativeLib.g726_init(com.obmetra.audio.NativeLib._g726DecoderState, iBitRate, 0, 2);
								}
								else if (iMimeType == MIME_TYPE_AAC) {
									iSampleRate = 8000;
									int iChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
									int iAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
									int iMinimumBufferSize = AudioTrack.getMinBufferSize(iSampleRate, iChannelConfig, iAudioFormat);
									int iAudioTrackBufferSize = iMinimumBufferSize;
									if (iAudioTrackBufferSize < iSampleRate) {
										iAudioTrackBufferSize = iSampleRate;
									}
									track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, iChannelConfig, iAudioFormat, iAudioTrackBufferSize, AudioTrack.MODE_STREAM);
									track.play();
		
									// Output holds at least 4096 samples rounded up to a multiple
									// of 8; the initial input size of one eighth (512 bytes for
									// 4096) is later overwritten by each frame's length.
									int iBufferSize = Math.max(iMinimumBufferSize, 4096);
									if ((iBufferSize % 8) != 0) {
										iBufferSize += (8 - (iBufferSize % 8));
									}
									_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iBufferSize);
									iPlaybackInSize = iBufferSize / 8;
									_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInSize);

									if (ffmpegLib == null) {
										ffmpegLib = new NativeLib();
									}
									// Any decoder from an earlier connection is freed before the
									// new one is created.
									if (_lAudioDecoderCtx != 0) {
										ffmpegLib.deallocAudioDecoder(_lAudioDecoderCtx);
										_lAudioDecoderCtx = 0;
									}
									// The bit rate is passed per channel: for example 64000 bit/s
									// over 2 channels gives 32000. The decoder also gets the
									// parsed sample rate and config bytes, while the track stays
									// at 8000 Hz.
									_lAudioDecoderCtx = ffmpegLib.initAudioDecoder(0, 0, pChannelCount.get(), iAacBitRate / pChannelCount.get(), pSampleRate.get(), false, configBuffer);
								}
								else {
									Log.e(TAG, "audio format " + content_type + " not supported yet.");
									break;
								}
							}
							// Marks that a stream was set up, which lets the outer loop reconnect
							// after a later failure.
							bConnected = true;
						}

						if (response != null) {
							int iTotalLen = 0;
							int iTotalRead = 0;
							int iRead;

							if (iMimeType == MIME_TYPE_AAC) {
								//
								// data format:
								//  16-bit command, 0x10 for audio data
								//  16-bit length field, shift right by 3 to get aac data size
								//  aac data
								if ((ResourceUtils.readIntoBuffer(inputStream, _playback_in_buf, 0, 2)) < 2) {
									break;
								}
								if (thread.isInterrupted() == true) {
									break;
								}
								// Any command other than 0x10 is treated as a broken stream and
								// ends this connection.
								int iCommand = ByteUtils.convert2BytesBigEndianToInt(_playback_in_buf, 0);
								if (iCommand != 0x10) {
									break;
								}
								if ((ResourceUtils.readIntoBuffer(inputStream, _playback_in_buf, 0, 2)) < 2) {
									break;
								}
								if (thread.isInterrupted() == true) {
									break;
								}
								// The frame length is the second 16-bit field shifted right by 3:
								// a field of 3200 gives a 400-byte AAC frame. Lengths beyond the
								// input buffer end the connection instead of overflowing it.
								iCommand = ByteUtils.convert2BytesBigEndianToInt(_playback_in_buf, 0) >> 3;
								if ((iCommand < 0) || (iCommand > _playback_in_buf.length)) {
									break;
								}
								if ((iPlaybackInSize = ResourceUtils.readIntoBuffer(inputStream, _playback_in_buf, 0, iCommand)) < iCommand) {
									break;
								}
								iTotalLen = iPlaybackInSize;
							}
							else {
								// Non-AAC codecs are decoded only in whole blocks of
								// iPlaybackInSize bytes; a read of zero or less, or an interrupt,
								// leaves the block short and ends the connection.
								while (iTotalRead < iPlaybackInSize) {
									if ((iRead = ResourceUtils.readIntoBuffer(inputStream, _playback_in_buf, iTotalRead, iPlaybackInSize - iTotalRead)) <= 0) {
										break;
									}
									if (thread.isInterrupted() == true) {
										break;
									}
									iTotalRead += iRead;
								}
								if (iTotalRead < iPlaybackInSize) {
									break;
								}
								iTotalLen = iPlaybackInSize;
							}

							if (iMimeType == MIME_TYPE_PCM) {
								// Without audio focus the data is still read and dropped, so the
								// stream keeps draining while nothing is played.
								if (_bAudioFocusGained == true) {
									track.write(_playback_in_buf, 0, iTotalLen);
								}
							}
							else if (iMimeType == MIME_TYPE_BASIC) {
								if (_bAudioFocusGained == true) {
									// μ-law expands byte for byte, so iTotalLen bytes become
									// iTotalLen samples.
									nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, iTotalLen, _playback_out_buf);
									track.write(_playback_out_buf, 0, iTotalLen);
								}
							}
							else if (iMimeType == MIME_TYPE_32KADPCM) {
								if (_bAudioFocusGained == true) { 
									// g726_decode returns the number of samples it produced, and
									// exactly that many are written.
									int iReceivedLen = nativeLib.g726_decode(com.obmetra.audio.NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, iTotalLen);
									track.write(_playback_out_buf, 0, iReceivedLen);
								}
							}
							else if (iMimeType == MIME_TYPE_G723) {
								if (_bAudioFocusGained == true) { 
									int iReceivedLen = nativeLib.g726_decode(com.obmetra.audio.NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, iTotalLen);
									track.write(_playback_out_buf, 0, iReceivedLen);
								}
							}
							else if (iMimeType == MIME_TYPE_AAC) {
								try {
									if (_bAudioFocusGained == true) {
										int iAudioBufIdx = 0;
				
										while (iTotalLen > 0) {
											// The capacity is given as the output buffer's size in
											// bytes, two per short. decodeAudio returns the number
											// of input bytes it used, so the loop moves through
											// the frame until it is consumed or the decoder
											// returns zero or less.
											int iLength = ffmpegLib.decodeAudio(_lAudioDecoderCtx, _playback_in_buf, iAudioBufIdx, iTotalLen, _playback_out_buf, 0, (_playback_out_buf.length * 2));
											if (iLength <= 0) {
												break;
											}
											// The number of samples to play comes from the decoder
											// context, not from decodeAudio's return value.
											int iAudioOutBufLen = ffmpegLib.getResampledShortSize(_lAudioDecoderCtx);
											if (iAudioOutBufLen > 0) {
												track.write(_playback_out_buf, 0, iAudioOutBufLen);
											}
											iAudioBufIdx += iLength;
											iTotalLen -= iLength;
										}
									}
								}
								catch (Exception ex) {
									// A decoder exception is logged and ends this connection
									// rather than the whole thread.
									Log.e(TAG, "exception", ex);
									break;
								}
							}
						}
					}
					
					if (_bIsRecordOn == true) { 
						// In half duplex the playback stream is closed before the record socket is
						// opened.
						if ((_bFullDuplex == false) && (response != null)) {
							CloseUtils.close(inputStream);
							inputStream = null;
							WebCamUtils.close(response);
							response = null;
						}
						if (recordSocket == null) {
							// The callback is called only when the URL or codec is missing, and
							// the check is then repeated because the callback may have filled them
							// in.
							if ((_strUrlRecord != null) && (_iRecordMimeType != MIME_TYPE_UNKNOWN)) {
							}
							else if (_setupRecordCallback != null) {
								_setupRecordCallback.setupRecordAudioAxis();
							}
							if ((_strUrlRecord != null) && (_iRecordMimeType != MIME_TYPE_UNKNOWN)) {
								// A GET to the parameter page on the same host gets the digest
								// challenge into the cache if it is not there yet. That digest
								// info is then stored under the POST key for the record URL, so
								// the POST below can carry a digest Authorization header right
								// away.
								String strUrl = WebCamUtils.replaceUrlPath(_strUrlRecord, "/axis-cgi/view/param.cgi?camera=1&usergroup=anonymous&action=list&group=Audio,AudioSource,Properties.Audio");
								String strDigestCacheKeyGet = DigestAuthUtils.getDigestCacheKeyMethod(strUrl, _strUsername, _strPassword, "GET");
								DigestAuthUtils.DigestInfoFromServer digestInfoFromServer = DigestAuthUtils.getDigestCache(strUrl, _strUsername, _strPassword, "GET");
								if (digestInfoFromServer == null) { // no digest info saved, so call to get digest info
									WebCamUtils.loadWebCamTextManual(strUrl, _strUsername, _strPassword, 15000);
								}
								digestInfoFromServer = DigestAuthUtils.getDigestCache(strUrl, _strUsername, _strPassword, "GET");
								if (digestInfoFromServer != null) {
									String strDigestCacheKeyPost = DigestAuthUtils.getDigestCacheKeyMethod(_strUrlRecord, _strUsername, _strPassword, "POST");
									DigestAuthUtils.storeDigestCache(strDigestCacheKeyPost, digestInfoFromServer);
								}
								
								String strUrlPath;
								String strUrlHostName;
								int iPort;

								URL url = new URL(_strUrlRecord);

						        // resolve hostname and ports
						        boolean bHttps = url.getProtocol().startsWith("https");
						        strUrlHostName = url.getHost();
						        // Without an explicit port, https uses 443 and anything else uses
						        // 80.
						        if ((iPort = url.getPort()) < 0) {
						            if (bHttps == true) {
						                iPort = 443;
						            }
						            else {
						                iPort = 80;
						            }
						        }
						        strUrlPath = url.getPath();

						        // A raw socket is used instead of an HTTP client so the POST body
						        // can be written piece by piece for as long as recording lasts.
						        recordSocket = WebCamUtils.createSocketAndConnect(strUrlHostName, iPort, bHttps, WebCamUtils.CONN_TIMEOUT, 15000);
								recordOutputStream = recordSocket.getOutputStream();
								
								StringBuilder requestBuilder = new StringBuilder();
								requestBuilder.append("POST " +  strUrlPath + " HTTP/1.1" + "\r\n");
								requestBuilder.append("Host: ");
								requestBuilder.append(strUrlHostName);
								requestBuilder.append(":");
								requestBuilder.append(iPort);
								requestBuilder.append("\r\n");
								requestBuilder.append("User-Agent: Audio client\r\n");
								// The body is an open-ended audio stream, so a large fixed
								// Content-Length is declared up front and the connection is never
								// finished as a normal request.
								requestBuilder.append("Content-Length: 9995999\r\n");
								requestBuilder.append("Connection: Keep-Alive\r\n");
								requestBuilder.append("Cache-Control: no-cache\r\n");
								// Only G.726 gets a Content-Type here: audio/32KADPCM for
								// toserver.cgi paths and audio/G726-32 for any other path.
								if (_iRecordMimeType == MIME_TYPE_32KADPCM) {
									String strContentType;
									if (strUrlPath.contains("toserver.cgi") == true) {
										strContentType = "audio/32KADPCM";
									}
									else {
										strContentType = "audio/G726-32";
									}
									if (strContentType != null) {
										requestBuilder.append("Content-Type: " + strContentType + "\r\n");
									}
								}
								// The cached digest is used when present. Otherwise Basic
								// credentials are sent if getBasicAuthString returns any, and if
								// not, no Authorization header is sent.
								String strAuthHeader = DigestAuthUtils.calculateDigestForClientResponseFromCache(_strUrlRecord, _strUsername, _strPassword, "POST", null);
								if (strAuthHeader == null) {
									strAuthHeader = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
									if (strAuthHeader != null) {
										requestBuilder.append("Authorization: Basic ");
										requestBuilder.append(strAuthHeader);
										requestBuilder.append("\r\n");
									}
									
								}
								else { // digest auth header 
									requestBuilder.append("Authorization: ");
									requestBuilder.append(strAuthHeader);
									requestBuilder.append("\r\n");
								}
								requestBuilder.append("\r\n");
								
								recordOutputStream.write(requestBuilder.toString().getBytes());

								// The recorder is created once per connection at 8000 Hz mono
								// 16-bit, and the encoder for the record codec is set up with it.
								// A recorder that fails to initialize, or a codec other than
								// G.726-32 or μ-law, ends the pass.
								if (audioRecord == null) {
									int iMinimumBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
									int iAudioRecordBufferSize = iMinimumBufferSize;
									_record_in_buf = AudioUtils.getRecordInputBuffer(iMinimumBufferSize);

									audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
											8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
											AudioFormat.ENCODING_PCM_16BIT,
											iAudioRecordBufferSize);
									audioRecord.startRecording();
		
									int iState = audioRecord.getState();
									if (iState != AudioRecord.STATE_INITIALIZED) {
										break;
									}
									if (_iRecordMimeType == MIME_TYPE_32KADPCM) {
										_record_out_buf = AudioUtils.getRecordOutputBuffer(iAudioRecordBufferSize);
										com.obmetra.audio.NativeLib._g726EncoderState = nativeLib.g726_init(com.obmetra.audio.NativeLib._g726EncoderState, 32000, 0, 2);
									}
									else if (_iRecordMimeType == MIME_TYPE_BASIC) {
										_record_out_buf = AudioUtils.getRecordOutputBuffer(iAudioRecordBufferSize);
									}
									else {
										break;
									}
								}
								// Counts as a successful connection for the reconnect check.
								bConnected = true;
							}
							else {
								break;
							}
						}
						
						if (recordSocket != null) {
							// Each pass sends at most one block. For example, 240 samples encode
							// to 120 bytes of 32 kbit/s G.726 (4 bits each) or 240 bytes of μ-law.
							// A short read is logged and sends nothing.
							int iRead = AudioStub.audioRecordReadShort(audioRecord, this, _record_in_buf, _iRecordSampleSize);
							if (iRead == _iRecordSampleSize) {
								int iProcessed = 0;

								if (_iRecordMimeType == MIME_TYPE_32KADPCM) {
									iProcessed = nativeLib.g726_encode(com.obmetra.audio.NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iRead);
								}
								else if (_iRecordMimeType == MIME_TYPE_BASIC) {
									nativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iRead, _record_out_buf);
									iProcessed = iRead;
								}

								recordOutputStream.write(_record_out_buf, 0, iProcessed);
							}
							else {
								Log.e(TAG, "no audiorecord samples!");
							}
						}
					}
				}
			}
			catch (Exception ex) {
				Log.e(TAG, "exception", ex);
			}
			finally {
				// Everything opened in this pass is released, whether the pass ended by break,
				// interrupt or exception; track and audioRecord are set to null so the next pass
				// recreates them.
				CloseUtils.close(inputStream);
				inputStream = null;
				WebCamUtils.close(response);
				response = null;

				if (track != null) {
					try {
						track.stop();
						track.release();
					}
					catch (Exception ex) {
					}
					track = null;
				}

				if (audioRecord != null) {
					try {
						audioRecord.stop();
						audioRecord.release();
					}
					catch (Exception ex) {
					}
					audioRecord = null;
				}
				if (recordOutputStream != null) {
					CloseUtils.close(recordOutputStream);
				}
				if (recordSocket != null) {
					CloseUtils.close(recordSocket);
				}
			}
		} while ((bConnected == true) && ((_bIsPlaybackOn == true) || (_bIsRecordOn == true)) && (thread.isInterrupted() == false));

		// The last decoder context is freed after all reconnect attempts.
		if (_lAudioDecoderCtx != 0) {
			ffmpegLib.deallocAudioDecoder(_lAudioDecoderCtx);
			_lAudioDecoderCtx = 0;
		}
		
		// bConnected stays false only if no pass ever set up a playback stream or a record socket,
		// so the listener is told of failure; otherwise it is told that audio stopped.
		if (bConnected == false) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

	/**
	 * Record half used as a delegate. The first recordSocketPlay call connects and sets up the
	 * recorder, and every call sends one block. recordSocketStop drops only the socket, so the
	 * next play reconnects and reuses the recorder; recordAudioDispose releases the recorder. Its
	 * G.726 encoder state is the same static field that run uses.
	 */
	public static class RecordPart implements RecordOnlyDelegate {

		short[] _record_in_buf;
		byte[] _record_out_buf;
		
		com.obmetra.audio.NativeLib _recordNativeLib;
		
		int _iRecordMimeType = MIME_TYPE_32KADPCM;
		int _iRecordSampleSize = 240;

		String _strUrlRecord;
		String _strUsername;
		String _strPassword;

		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;

		AudioStub _parent;

		AudioRecord _record = null;
		SetupRecordCallback _setupRecordCallback; 

		public RecordPart(String strUrlRecord, String strUsername, String strPassword, AudioStub parent)
		{
			_strUrlRecord = strUrlRecord;
			_strUsername = strUsername;
			_strPassword = strPassword;
			_parent = parent; 
		}

		public void initializeRecord(String strUrlRecord, int iMimeType, int iRecordSize)
		{
			_strUrlRecord = strUrlRecord;
			_iRecordMimeType = iMimeType;
			_iRecordSampleSize = iRecordSize;
			
		}
		public void setSetupRecordCallback(SetupRecordCallback setupRecordCallback)
		{
			_setupRecordCallback = setupRecordCallback;
		}
	
		/**
		 * Setup is deferred to the first recordSocketPlay call.
		 */
		@Override
		public void recordAudioInitialize(AudioStub parent) {
		}
		
		@Override
		public boolean recordSocketPlay() throws Exception 
		{
			// Returns false without connecting when the URL or codec is still missing after the
			// callback, or when the recorder fails to initialize. Otherwise it returns true, even
			// if that call's microphone read came up short.
			if (_recordNativeLib == null) {
				_recordNativeLib = com.obmetra.audio.NativeLib.getNativeLib();
			}
			if (_recordSocket == null) {
				if ((_strUrlRecord == null) || (_iRecordMimeType == MIME_TYPE_UNKNOWN)) {
					if (_setupRecordCallback != null) {
						_setupRecordCallback.setupRecordAudioAxis();
					}
					if ((_strUrlRecord == null) || (_iRecordMimeType == MIME_TYPE_UNKNOWN)) {
						return false;
					}
				}
				int iAudioRecordBufferSize;
				if (_record == null) {
					int iMinimumBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					// The recorder buffer is at least the platform minimum and at least the
					// configured block size, and the encoded output buffer uses the same size.
					iAudioRecordBufferSize = Math.max(iMinimumBufferSize, _iRecordSampleSize);
					_record_in_buf = AudioUtils.getRecordInputBuffer(iAudioRecordBufferSize);

					_record = new AudioRecord(MediaRecorder.AudioSource.MIC,
							8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT,
							iAudioRecordBufferSize);
	
					// The state is checked before recording starts, and a failed recorder is
					// released right away so a later call can try again.
					int iState = _record.getState();
					if (iState != AudioRecord.STATE_INITIALIZED) {
						_record.release();
						_record = null;
						return false;
					}
					_record.startRecording();
					if (_iRecordMimeType == MIME_TYPE_32KADPCM) {
						_record_out_buf = AudioUtils.getRecordOutputBuffer(iAudioRecordBufferSize);
						com.obmetra.audio.NativeLib._g726EncoderState = _recordNativeLib.g726_init(com.obmetra.audio.NativeLib._g726EncoderState, 32000, 0, 2);
					}
					else if (_iRecordMimeType == MIME_TYPE_BASIC) {
						_record_out_buf = AudioUtils.getRecordOutputBuffer(iAudioRecordBufferSize);
					}
				}
				// Same digest preparation as in run: the GET challenge from the parameter page is
				// copied to the POST key of the record URL.
				String strUrl = WebCamUtils.replaceUrlPath(_strUrlRecord, "/axis-cgi/view/param.cgi?camera=1&usergroup=anonymous&action=list&group=Audio,AudioSource,Properties.Audio");
				String strDigestCacheKeyGet = DigestAuthUtils.getDigestCacheKeyMethod(strUrl, _strUsername, _strPassword, "GET");
				DigestAuthUtils.DigestInfoFromServer digestInfoFromServer = DigestAuthUtils.getDigestCache(strUrl, _strUsername, _strPassword, "GET");
				if (digestInfoFromServer == null) { // no digest info saved, so call to get digest info
					WebCamUtils.loadWebCamTextManual(strUrl, _strUsername, _strPassword, 15000);
				}
				digestInfoFromServer = DigestAuthUtils.getDigestCache(strUrl, _strUsername, _strPassword, "GET");
				if (digestInfoFromServer != null) {
					String strDigestCacheKeyPost = DigestAuthUtils.getDigestCacheKeyMethod(_strUrlRecord, _strUsername, _strPassword, "POST");
					DigestAuthUtils.storeDigestCache(strDigestCacheKeyPost, digestInfoFromServer);
				}
				
				String strUrlPath;
				String strUrlHostName;
				int iPort;

				URL url = new URL(_strUrlRecord);

	            // resolve hostname and ports
	            boolean bHttps = url.getProtocol().startsWith("https");
	            strUrlHostName = url.getHost();
	            if ((iPort = url.getPort()) < 0) {
	                if (bHttps == true) {
	                    iPort = 443;
	                }
	                else {
	                    iPort = 80;
	                }
	            }
	            strUrlPath = url.getPath();

	            _recordSocket = WebCamUtils.createSocketAndConnect(strUrlHostName, iPort, bHttps, WebCamUtils.CONN_TIMEOUT, 15000);
				_recordOutputStream = _recordSocket.getOutputStream();
				
				StringBuilder requestBuilder = new StringBuilder();
				requestBuilder.append("POST " +  strUrlPath + " HTTP/1.1" + "\r\n");
				requestBuilder.append("Host: ");
				requestBuilder.append(strUrlHostName);
				requestBuilder.append(":");
				requestBuilder.append(iPort);
				requestBuilder.append("\r\n");
				requestBuilder.append("User-Agent: Audio client\r\n");
				requestBuilder.append("Content-Length: 9995999\r\n");
				requestBuilder.append("Connection: Keep-Alive\r\n");
				requestBuilder.append("Cache-Control: no-cache\r\n");
				// Content-Type depends on codec and path: audio/32KADPCM for toserver.cgi or
				// audio/G726-32 otherwise; μ-law gets audio/basic only on toserverd.cgi paths and
				// no Content-Type on others.
				if (_iRecordMimeType == MIME_TYPE_32KADPCM) {
					String strContentType;
					if (strUrlPath.contains("toserver.cgi") == true) {
						strContentType = "audio/32KADPCM";
					}
					else {
						strContentType = "audio/G726-32";
					}
					if (strContentType != null) {
						requestBuilder.append("Content-Type: " + strContentType + "\r\n");
					}
				}
				else if (_iRecordMimeType == MIME_TYPE_BASIC) {
					String strContentType;
					if (strUrlPath.contains("toserverd.cgi") == true) {
						strContentType = "audio/basic";
					}
					else {
						strContentType = null;
					}
					if (strContentType != null) {
						requestBuilder.append("Content-Type: " + strContentType + "\r\n");
					}
				}
				String strAuthHeader = DigestAuthUtils.calculateDigestForClientResponseFromCache(_strUrlRecord, _strUsername, _strPassword, "POST", null);
				if (strAuthHeader == null) {
					strAuthHeader = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
					if (strAuthHeader != null) {
						requestBuilder.append("Authorization: Basic ");
						requestBuilder.append(strAuthHeader);
						requestBuilder.append("\r\n");
					}
					
				}
				else { // digest auth header 
					requestBuilder.append("Authorization: ");
					requestBuilder.append(strAuthHeader);
					requestBuilder.append("\r\n");
				}
				requestBuilder.append("\r\n");
				
				_recordOutputStream.write(requestBuilder.toString().getBytes());
			}
			
			// The parent is passed to the read helper so the read is tied to the owning AudioStub;
			// only a full block of _iRecordSampleSize samples is encoded and sent.
			int iRead = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, _iRecordSampleSize);
			if (iRead == _iRecordSampleSize) {
				int iProcessed = 0;

				if (_iRecordMimeType == MIME_TYPE_32KADPCM) {
					iProcessed = _recordNativeLib.g726_encode(com.obmetra.audio.NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iRead);
				}
				else if (_iRecordMimeType == MIME_TYPE_BASIC) {
					_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iRead, _record_out_buf);
					iProcessed = iRead;
				}

				_recordOutputStream.write(_record_out_buf, 0, iProcessed);
			}
			return true;
		}
		
		@Override
		public void recordSocketStop() 
		{
			// Clearing both fields makes the next recordSocketPlay reconnect; the recorder and
			// encoder state are kept.
			if ((_recordOutputStream != null) || (_recordSocket != null)) {
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;
				CloseUtils.close(_recordSocket);
				_recordSocket = null;
			}
		}

		@Override
		public void recordAudioDispose() {
			// Stop and release errors are ignored so the recorder reference is always cleared.
			if (_record != null) {
				try {
					_record.stop();
					_record.release();
				}
				catch (Exception ex) {
				}
				_record = null;
			}
		}
	}
	
}
