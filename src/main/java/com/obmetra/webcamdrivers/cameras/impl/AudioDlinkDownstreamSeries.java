/*
 * Plays a camera's downstream audio on Android over a tunnelled control session and a separate
 * data stream, all from one run method. The run method opens a GET socket that receives the
 * camera's control replies and a POST socket that carries commands, both tagged with the same
 * session cookie. Over these it negotiates a codec and a session id, then opens a data socket and
 * asks the camera to start streaming. Length-prefixed packets from the data socket are decoded by
 * the native G.722.1 decoder into an AudioTrack. After a dropped stream it reconnects while
 * playback or recording is still on, and at the end it reports either failure or stop through the
 * base class notify methods.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.Base64;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Playback and recording state come from the inherited _bIsPlaybackOn and _bIsRecordOn flags,
 * which gate both decoding and reconnection.
 */
public class AudioDlinkDownstreamSeries extends AudioStub {
	final static int CODEC_G7221 = 1;
	final static int CODEC_G729 = 2;
	final static String TAG = AudioDlinkDownstreamSeries.class.getPackage().getName();
	
	/**
	 * Used both to size the AudioTrack buffer and as the track's sample rate.
	 */
	public static int SOURCE_SAMPLE_RATE = 8000;
	/**
	 * Divides 8 to give the frame size; with 8 the frame size is 1, so buffer rounding changes
	 * nothing.
	 */
	public static int SOURCE_DEC_BITS = 8;
	
	/**
	 * Holds each packet's header and then its payload, both read at offset 0; sized from the track
	 * buffer once per connection.
	 */
	byte _in_buf[];
	short _out_buf[];

	String _strIp;
	int _iPort;
	String _strUsername, _strPassword;

	/**
	 * Only stores the settings; no socket is opened until run is called.
	 */
	public AudioDlinkDownstreamSeries(String strIp, int iPort, String strUsername, String strPassword) {
		_strIp = strIp;
		_iPort = iPort;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	@Override
	public void run() {
		Socket connControlSend = null, connControlResponse = null, connData = null;
		AudioTrack track = null;
		String strXSessionCookie;
		InputStream isControl, isData;
		OutputStream osControl, osData;
		StringBuilder sb = new StringBuilder();
		byte buf[];
		int iRead, iRes, iSamples;
		String reply;
		boolean bInitialPlayFailed = true;
		int iSize, payloadRead;
		String strVcmSession;
		int iCodec;
		String message;
		String base64Auth;
		Thread currThread = Thread.currentThread();

		// Each pass is one full connection attempt; a break anywhere in the setup leaves this loop
		// at once and skips the reconnect check below.
		while (true) {
			// Start connection
			try {
				try {
					// get XSessionCookie
					strXSessionCookie = Long.toString(System
							.currentTimeMillis())
							+ _strIp;
					// The cookie is cut to 22 characters. If the millisecond count plus the IP is
					// shorter than that, it is kept whole.
					strXSessionCookie = strXSessionCookie.substring(0,
							Math.min(22, strXSessionCookie.length()));
					// The stored credentials pass through EncodingUtils.decodeVar before being
					// joined as user:password and base64-encoded for the Basic Authorization
					// header.
					base64Auth = EncodingUtils.decodeVar(_strUsername) + ":"
							+ EncodingUtils.decodeVar(_strPassword);
					base64Auth = EncodingUtils
							.base64Encode(base64Auth.getBytes());

					// Get connection
					connControlSend = WebCamUtils.createSocketAndConnect(
							_strIp, _iPort, false, WebCamUtils.CONN_TIMEOUT,
							15000);
					isControl = connControlSend.getInputStream();
					osControl = connControlSend.getOutputStream();

					// send request
					sb.setLength(0);
					sb.append("GET /cgi-bin/control.cgi HTTP/1.1\r\n");
					sb.append("x-sessioncookie: ").append(strXSessionCookie)
							.append("\r\n");
					sb
							.append(
									"Accept: application/x-vvtk-tunnelled\r\n")
							.append("User-Agent: asynchttp\r\n")
							.append("Host: ").append(_strIp).append(":").append(
									_iPort).append("\r\n").append(
									"Cache-Control: no-cache\r\n")
							.append("Authorization: Basic ").append(base64Auth)
							.append("\r\n\r\n");
					osControl.write(sb.toString().getBytes());
					osControl.flush();

					// read response
					reply = WebCamUtils.readResponseHeaders(isControl);
					// A missing reply or a busy camera ends the thread without retrying;
					// bInitialPlayFailed is still true, so failure is reported.
					if (reply == null || reply.contains("Service Unavailable"))
						break;

					// Get connection; replies keep coming on the first socket
					connControlResponse = WebCamUtils.createSocketAndConnect(
							_strIp, _iPort, false, WebCamUtils.CONN_TIMEOUT,
							15000);
					// Commands from here on go out on this second socket, while isControl still
					// reads from the first.
					osControl = connControlResponse.getOutputStream();

					// send request
					sb.setLength(0);
					sb.append("POST /cgi-bin/control.cgi HTTP/1.1\r\n");
					sb.append("x-sessioncookie: ").append(strXSessionCookie)
							.append("\r\n");
					sb
							.append(
									"Content-Type: application/x-vvtk-tunnelled\r\n")
							.append("User-Agent: asynchttp\r\n")
							.append("Host: ").append(_strIp).append(":").append(
									_iPort).append("\r\n").append(
									"Content-Length: 32767\r\n").append(
									"Cache-Control: no-cache\r\n")
							.append("Authorization: Basic ").append(base64Auth)
							.append("\r\n\r\n");
					osControl.write(sb.toString().getBytes());
					osControl.flush();

					// start session
					buf = ResourceUtils.getReadBuf();
					iRes = isControl.read(buf);
					if (iRes <= 0)
						break;
					reply = new String(buf, 0, iRes);
					
					if (!reply.contains("OPEN VCM/1.0"))
						break;

					iCodec = 0;

					// Preset base64 session-setup text, sent as a zero byte, a one-byte length and
					// then the text; OutputStream.write(int) sends only the low eight bits of the
					// length.
					message = "U0VUVVAgVkNNLzEuMCANCkNTZXE6IDENCkNoRGlyOiBkb3duc3RyZWFtDQpDaE5vOiBhb25seQ0KQWNjZXB0OiBhdWRpby9nNzIyMSxhdWRpby9nNzI5LGF1ZGlvL2FhYywNClRyYW5zcG9ydDogSFRUUA0KDQo==";
					osControl.write(0);
					osControl.write(message.length());
					osControl.write(message.getBytes());
					osControl.flush();

					// get session
					iRead = isControl.read(buf);
					// Control replies start with a two-byte prefix, so fewer than 3 bytes means no
					// text; the prefix is skipped when building the string.
					if (iRead < 3)
						break;
					reply = new String(buf, 2, iRead - 2);
					// The reply names the codec that the camera chose from the Accept list; only
					// G.722.1 is played.
					if (reply.contains("audio/g7221"))
						iCodec = CODEC_G7221;

					if (iCodec == 0) {
						Log.w(TAG, "unsupported codec");
						break;
					}

					// The session id is the text after "Session: " up to the next newline, trimmed
					// of the trailing carriage return and spaces.
					iRead = reply.indexOf("Session: ");
					iRead = iRead + "Session: ".length();
					iRes = reply.indexOf("\n", iRead);
					strVcmSession = reply.substring(iRead, iRes).trim();

					// Start Data Connection
					connData = WebCamUtils.createSocketAndConnect(_strIp,
							_iPort, false, WebCamUtils.CONN_TIMEOUT, 15000);
					isData = connData.getInputStream();
					osData = connData.getOutputStream();

					sb.setLength(0);
					sb.append("GET /cgi-bin/downstream.cgi?SID=0 HTTP/1.1\r\n");
					sb.append("Accept: */*\r\n");
					sb.append("Host: ").append(_strIp).append("\r\n");
					sb.append("User-Agent: asynchttp\r\n");
					sb.append("Cache-Control: no-cache\r\n");
					sb.append("Authorization: Basic ").append(base64Auth)
							.append("\r\n\r\n");
					osData.write(sb.toString().getBytes());
					osData.flush();

					reply = WebCamUtils.readResponseHeaders(isData);
					if (reply == null)
						break;

					// After the data socket's headers, the camera confirms on the control channel,
					// and its reply must contain 200.
					iRead = isControl.read(buf);
					if (iRead < 3)
						break;
					reply = new String(buf, 2, iRead - 2);

					if (!reply.contains("200"))
						break;

					sb.setLength(0);
					sb.append("START_STREAM VCM/1.0 ").append("\r\n");
					sb.append("Session: ").append(strVcmSession).append("\r\n");
					sb.append("CSeq: 3").append("\r\n");
					sb.append("ChDir: downstream").append("\r\n\r\n");
					// Unlike the preset messages, this request is built in plain text and
					// base64-encoded here, with the negotiated session id inserted.
					byte encodedRequest[] = Base64.encodeBytes(sb.toString()
							.getBytes()).getBytes();
					osControl.write(0);
					osControl.write(encodedRequest.length);
					osControl.write(encodedRequest);
					osControl.flush();

					// get some response
					iRead = isControl.read(buf);
					if (iRead < 3)
						break;
					reply = new String(buf, 2, iRead - 2);
					if (!reply.contains("200"))
						break;

					message = "R0VUX0xPQ0FUSU9OIFZDTS8xLjAgDQoNCg===";
					osControl.write(0);
					osControl.write(message.length());
					osControl.write(message.getBytes());
					osControl.flush();
					
					// get some response
					iRead = isControl.read(buf);
					if (iRead < 3)
						break;
					reply = new String(buf, 2, iRead - 2);
					if (!reply.contains("200"))
						break;
					
					// From here on a later drop counts as a lost stream, not a failed start, so
					// reconnection and the stopped notifications apply.
					bInitialPlayFailed = false;
					
					// start playback
					int iBufferSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					// The track buffer is at least 8000 bytes even when the platform minimum is
					// smaller.
					track = new AudioTrack(AudioManager.STREAM_MUSIC,
							SOURCE_SAMPLE_RATE,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT,
							iBufferSize > 8000 ? iBufferSize : 8000,
							AudioTrack.MODE_STREAM);
					track.play();

					int iFrameSize = 8 / SOURCE_DEC_BITS;
					iBufferSize = ((iBufferSize + iFrameSize - 1) / iFrameSize)
							* iFrameSize;

					_out_buf = AudioUtils.getMicrophoneOutputBuffer(iBufferSize);
					_in_buf = AudioUtils.getMicrophoneInputBuffer(iBufferSize / iFrameSize);

					NativeLib n = NativeLib.getNativeLib();

					// The decoder state lives in a static field of NativeLib and is re-initialised
					// on each connection before any packet is decoded.
					if (iCodec == CODEC_G7221)
						NativeLib._g722DecoderState = n.g722_init(
								NativeLib._g722DecoderState, 48000, 0);

					while (true) {
						// An interrupt ends only this loop; the finally block then releases
						// everything and the interrupt check below stops reconnection.
						if (currThread.isInterrupted())
							break;

						int iHigh = isData.read();
						int iLow = isData.read();
						if (iHigh < 0 || iLow < 0)
							throw new IOException("end of stream");
						// The size is two big-endian bytes: high 1 and low 0 give 256. Anything
						// below 29 is rejected, and the payload is size minus 29 bytes, so 256
						// yields a 227-byte payload.
						iSize = (iHigh * 256);
						iSize += iLow;
						if (iSize < 29 || _in_buf.length < 27
								|| iSize - 29 > _in_buf.length)
							throw new IOException("invalid packet size: " + iSize);

						// read header
						ResourceUtils.readIntoBuffer(isData, _in_buf, 0, 27);

						// The payload overwrites the 27 header bytes just read, so the header is
						// discarded.
						payloadRead = ResourceUtils.readIntoBuffer(isData, _in_buf,
								0, iSize - 29);

						// Packets are still read when playback is off, which keeps the data stream
						// aligned on packet boundaries.
						if (_bIsPlaybackOn) {
							if (iCodec == CODEC_G7221) {
								iSamples = n.g722_decode(
										NativeLib._g722DecoderState, _out_buf,
										_in_buf, payloadRead);
								track.write(_out_buf, 0, iSamples);
							}
						}
					}
				} catch (Exception e) {
					// Any error, including end of stream or a bad packet size, lands here and
					// leads to the cleanup and the reconnect check.
					Log.e(TAG, "exception", e);
				}
			} finally {
				CloseUtils.close(connControlSend);
				connControlSend = null;
				CloseUtils.close(connControlResponse);
				connControlResponse = null;
				CloseUtils.close(connData);
				connData = null;

				// Stop and release errors are ignored so that the loop can still reconnect or
				// exit.
				if (track != null) {
					try {
						track.stop();
						track.release();
					} catch (Exception e) {
					}
					track = null;
				}
			}

			// If we get here, we dropped connection, if not interrupted,
			// resume
			// connection.
			if (bInitialPlayFailed || ((!_bIsPlaybackOn && !_bIsRecordOn))
					|| currThread.isInterrupted())
				break;
		}

		// A stream that never started reports failure for both playback and recording; otherwise
		// both are reported as stopped.
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
