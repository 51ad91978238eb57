/*
 * Streams camera audio both ways on one worker thread. Playback blocks read over HTTP are
 * G.726-decoded into an AudioTrack, and microphone samples are G.726-encoded and sent as separate
 * fixed-length HTTP POSTs. The outer loop sets up the track, recorder, codecs and POST headers.
 * The inner loop serves the two directions on each pass according to the playback, record and
 * full-duplex flags, and sends the camera its start and stop commands around recording. A failure
 * or an ended stream drops to the outer finally, which frees everything and stops recording on the
 * camera; the outer loop then reconnects while a direction is still on.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.SystemFeatureUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.WebCamUtils.CreateSocketResponse;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

public class AudioPanasonicWvBlSeries extends AudioStub
{
	static final String TAG = AudioPanasonicWvBlSeries.class.getPackage().getName();

	/**
	 * Only the decoder and the AudioTrack use these. The recorder rate of 8000 and the encoder
	 * rate of 32000 are literals, so changing these fields leaves recording unchanged.
	 */
	public static int SOURCE_SAMPLE_RATE = 8000;
	public static int SOURCE_DEC_BITS = 4;

	String _strUrlPlayback;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;
	int _iSkipBytes;

	public AudioPanasonicWvBlSeries(
			String strUrlPlayback,
			String strUrlRecord,
			String strUsername,
			String strPassword,
			int iSkipBytes)
	{
		_strUrlPlayback = strUrlPlayback;
		_strUrlRecord = strUrlRecord;
		_strUsername = strUsername;
		_strPassword = strPassword;
		_iSkipBytes = iSkipBytes;
	}

	/**
	 * Bytes of 16-bit microphone samples sent in each record post (G.726 packs them 4:1).
	 */
	int _iRecordBytes = 640 * 4;

	/**
	 * The Content-Length header is built only at the start of an outer pass, while each chunk's
	 * read and encode use the current value. Calling this before run keeps the two matched.
	 */
	public void setRecordBytes(int iRecordBytes)
	{
		_iRecordBytes = iRecordBytes;
	}

	short[] _record_in_buf, _playback_out_buf;
	byte[] _record_out_buf, _playback_in_buf;

	@Override
	public void run()
	{
		CreateSocketResponse playbackSocket = null;
		AudioTrack audioTrack = null;
		String strUrlRecPlayStop = null;
		String strRecordIp = null;
		int iRecordPort = 0;
		boolean bRecordSsl = false;
		String strRecordHeaders = null;
		AudioRecord audioRecord = null;
		boolean bRecordStarted = false;
		// Stays true until the playback stream answers 2xx or a record connection opens. While it
		// is true, any exit from a pass ends the thread and both failure callbacks fire.
		boolean bInitialPlayFailed = true;
		Thread currThread = Thread.currentThread();
		while (true)
		{
			try
			{
				NativeLib nativeLib;
				int audioTrackFrameSize;
				int audioTrackPlaySize;
				audioTrackFrameSize =
						AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// The playback buffer is at least 8000 bytes, half a second of 16-bit mono at 8000
				// Hz, or the platform minimum if that is larger.
				audioTrackPlaySize = audioTrackFrameSize > 8000 ? audioTrackFrameSize : 8000;
				audioTrack = new AudioTrack(
						AudioManager.STREAM_MUSIC,
						SOURCE_SAMPLE_RATE,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						audioTrackPlaySize,
						AudioTrack.MODE_STREAM);
				audioTrack.play();
				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(audioTrackFrameSize * 2);
				nativeLib = NativeLib.getNativeLib();

				// The codec states are static NativeLib fields: g726_init receives the previous
				// state and its result replaces it. 8000 × 4 gives a rate of 32000.
				NativeLib._g726DecoderState =
						nativeLib.g726_init(NativeLib._g726DecoderState, SOURCE_SAMPLE_RATE * SOURCE_DEC_BITS,
								0, 1);

				if (SystemFeatureUtils.hasSystemFeatureUsingCache(PackageManager.FEATURE_MICROPHONE))
				{
					// At least _iRecordBytes (2560 by default), which holds the 16-bit samples read
					// per chunk below.
					int audioRecordFrameSize =
							Math.max(
									AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT),
									_iRecordBytes);
					_record_in_buf = AudioUtils.getRecordInputBuffer(audioRecordFrameSize);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(audioRecordFrameSize);

					audioRecord =
							new AudioRecord(AudioSource.MIC, 8000,
									AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, audioRecordFrameSize);
					audioRecord.startRecording();
					if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
					{
						// This break leaves the outer loop rather than the inner one, so no retry
						// follows.
						break;
					}

					NativeLib._g726EncoderState =
							nativeLib.g726_init(NativeLib._g726EncoderState,
									32000, 0, 1);
					// Set only when a microphone exists, which is also the only case in which
					// recording can start and this stop path is used.
					strUrlRecPlayStop = "/cgi-bin/audio?connect=stop&protocol=http&mode=out&UID=3834&Language=0";

					URL urlCommand = new URL(_strUrlRecord);
					boolean bUseSsl = urlCommand.getProtocol().startsWith("https");
					bRecordSsl = bUseSsl;
					strRecordIp = urlCommand.getHost();
					iRecordPort = urlCommand.getPort();
					// URL.getPort returns -1 when the URL names no port, so the scheme's default
					// port is used instead.
					if (iRecordPort < 0)
					{
						if (bUseSsl)
							iRecordPort = 443;
						else
							iRecordPort = 80;
					}
					String strPath = urlCommand.getPath();
					if (strPath.length() == 0)
						strPath = "/";
					else
						strPath = strPath.replaceAll(" ", "+");
					String strQuery = urlCommand.getQuery();
					if (strQuery != null && strQuery.length() > 0)
						strPath = strPath + "?" + strQuery;

					StringBuilder strbufRecordHeaders = new StringBuilder();
					// Built once per outer pass and written unchanged at the start of every record
					// connection.
					strbufRecordHeaders.append("POST " + strPath + " HTTP/1.1\r\n");
					strbufRecordHeaders.append("Content-Type: audio/g.726-32k\r\n");
					strbufRecordHeaders.append("User-Agent: Streaming-Sdk\r\n");
					strbufRecordHeaders.append("Host: " + strRecordIp + ":" + iRecordPort + "\r\n");
					// The leading zero byte plus the encoded bytes: 641 by default, from 1280
					// samples at 4 bits each.
					strbufRecordHeaders.append("Content-Length: " + (_iRecordBytes / 4 + 1) + "\r\n");
					strbufRecordHeaders.append("Cache-Control: no-cache\r\n");

					String strAuth =
							WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
					if (strAuth != null)
					{
						strbufRecordHeaders.append("Authorization: Basic ");
						strbufRecordHeaders.append(strAuth + "\r\n");
					}
					strbufRecordHeaders.append("\r\n");
					strRecordHeaders = strbufRecordHeaders.toString();
				}

				Ptr<Integer> ptrLen_Out = ThreadLocalVariables.getPtrInteger();
				while (true)
				{
					if (currThread.isInterrupted())
						break;

					if (_bIsPlaybackOn || _bFullDuplex)
					{
						// Leaving recording for playback in half-duplex mode sends the camera its
						// stop command before playback resumes.
						if (bRecordStarted && !_bFullDuplex)
						{
							bRecordStarted = false;
							String strRecUrlStop =
									WebCamUtils.replaceUrlPath(_strUrlRecord, strUrlRecPlayStop);
							WebCamUtils.loadWebCamTextManual(strRecUrlStop, _strUsername, _strPassword,
									15000);
						}

						if (_bIsPlaybackOn)
						{
							// Opened lazily and reused across passes until an error, the outer
							// finally or a switch to recording closes it. A non-2xx status ends
							// the pass.
							if (playbackSocket == null)
							{
								playbackSocket =
										WebCamUtils.createSocketResponse(
												_strUrlPlayback, _strUsername,
												_strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
								if (playbackSocket.getStatusCode() < 200 || playbackSocket.getStatusCode() > 299)
									break;

								bInitialPlayFailed = false;
							}
						}

						if (playbackSocket != null)
						{
							InputStream in = playbackSocket.getInputStream();
							OutputStream out = playbackSocket.getOutputStream();

							_playback_in_buf = AudioUtils.getNextBoundaryBlock(in, _iSkipBytes, ptrLen_Out, null);
							int iLen = ptrLen_Out.get();
							// A zero or negative length means the stream ended or failed. Leaving
							// the inner loop closes everything and lets the outer loop reconnect.
							if (iLen <= 0)
								break;

							if (iLen > 0)
								if (_bIsPlaybackOn && (!_bIsRecordOn || _bFullDuplex))
								{
									// Grown when a block would decode to more samples than fit, at
									// two samples per input byte.
									if (_playback_out_buf == null || _playback_out_buf.length < iLen * 2)
										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iLen * 2);

									int sz;
									if (_bIsPlaybackOn)
									{
										sz =
												nativeLib.g726_decode(NativeLib._g726DecoderState,
														_playback_out_buf, _playback_in_buf, iLen);
										audioTrack.write(_playback_out_buf, 0, sz);
									}
								}
						}
					}

					if (_bIsRecordOn && audioRecord != null)
					{
						// In half-duplex mode the playback stream is closed while recording. The
						// playback branch reopens it the next time playback is active.
						if (playbackSocket != null && !_bFullDuplex)
						{
							WebCamUtils.close(playbackSocket);
							playbackSocket = null;
						}

						// The start command is sent once per recording session; a reply without
						// "200 OK" ends the pass.
						if (!bRecordStarted)
						{
							bRecordStarted = true;
							String strRecordUrlStart =
									WebCamUtils.replaceUrlPath(_strUrlRecord, "/cgi-bin/audio?connect=start&protocol=http&mode=out&UID=3834&Language=0");
							String strResponse = WebCamUtils.loadWebCamTextManual(strRecordUrlStart, _strUsername, _strPassword, 15000);
							if (strResponse == null || !strResponse.contains("200 OK"))
								break;
						}

						// new connection for recording
						Socket recordSocket = null;
						try
						{
							// Opened per chunk, so each POST carries exactly one chunk under the
							// Content-Length built with the headers.
							recordSocket = WebCamUtils.createSocketAndConnect(strRecordIp, iRecordPort, bRecordSsl, WebCamUtils.CONN_TIMEOUT, 15000);
							OutputStream out = recordSocket.getOutputStream();
							out.write(strRecordHeaders.getBytes());

							bInitialPlayFailed = false;

							// Reads up to _iRecordBytes / 2 samples, 1280 by default. A short or
							// failed read is padded below.
							int len = audioRecord.read(_record_in_buf, 0, _iRecordBytes / 2);
							if (len <= 0)
							{
								Log.e(TAG, "no audiorecord samples!");
								len = 0;
							}
							// Missing samples are sent as silence so the body matches the
							// declared Content-Length.
							Arrays.fill(_record_in_buf, len, _iRecordBytes / 2, (short) 0);
							int iLen_Out =
									nativeLib.g726_encode(NativeLib._g726EncoderState,
											_record_out_buf, _record_in_buf, _iRecordBytes / 2);

							// one zero byte precedes the encoded audio
							out.write(0);
							out.write(_record_out_buf, 0, iLen_Out);
						}
						finally
						{
							if (recordSocket != null)
							{
								// The camera's response headers are read before the socket closes,
								// even when the write threw.
								try
								{
									InputStream in = recordSocket.getInputStream();
									WebCamUtils.readResponseHeaders(in);
								}
								finally
								{
									CloseUtils.close(recordSocket);
								}
							}
						}

					}
				}
			}
			catch (Exception exc)
			{
				// Errors are logged and handled like an ended stream: cleanup runs, and the outer
				// loop decides whether to retry.
				Log.e(TAG, "exception", exc);
			}
			finally
			{
				WebCamUtils.close(playbackSocket);
				playbackSocket = null;
				if (audioTrack != null)
				{
					try
					{
						audioTrack.stop();
						audioTrack.release();
					}
					catch (Exception exc)
					{
					}
					audioTrack = null;
				}
				if (audioRecord != null)
				{
					try
					{
						audioRecord.stop();
						audioRecord.release();
					}
					catch (Exception exc)
					{
					}
					audioRecord = null;
				}
				// Recording ended without a stop command, so it is sent here.
				// setIgnoreThreadCancelled is switched on only for this request and is reset even
				// if the request throws.
				if (bRecordStarted)
				{
					bRecordStarted = false;
					String strRecUrlStop =
							WebCamUtils.replaceUrlPath(_strUrlRecord, strUrlRecPlayStop);
					try
					{
						WebCamUtils.setIgnoreThreadCancelled(true);
						WebCamUtils.loadWebCamTextManual(strRecUrlStop, _strUsername, _strPassword, 15000);
					}
					finally
					{
						WebCamUtils.setIgnoreThreadCancelled(false);
					}
				}

			}
			// The thread ends if no stream ever connected, if both directions are off, or if it
			// was interrupted. Otherwise the whole setup is repeated.
			if (bInitialPlayFailed)
				break;
			if (!_bIsPlaybackOn && !_bIsRecordOn)
				break;
			if (currThread.isInterrupted())
				break;
		}
		if (bInitialPlayFailed)
		{
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else
		{
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
