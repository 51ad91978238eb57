/*
 * Runs a two-way audio session with a network camera over two TCP sockets: a command socket for
 * login and talk start/stop messages, and a data socket that carries audio frames both ways. run()
 * sets up AudioTrack playback and, when a microphone exists, AudioRecord capture. It then
 * connects, logs in, requests audio, opens the data socket and loops, decoding received ADPCM
 * frames through NativeLib into the AudioTrack and encoding microphone samples into frames sent
 * back. readResponse and readAudioResponse parse 23-byte headers into _playback_in_buf, which
 * run() also reuses to build outgoing requests. The inherited playback and record flags decide
 * when the loop ends, and the notify calls at the end report failure or stop.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.pm.PackageManager;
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
import com.obmetra.webcamdrivers.SystemFeatureUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class AudioFoscamIpcamSeries extends AudioStub {
	static final String TAG = AudioFoscamIpcamSeries.class.getPackage().getName();
	public static int SOURCE_SAMPLE_RATE = 8000;
	/**
	 * Bits per encoded sample; run() derives samples per source byte as 8 / SOURCE_DEC_BITS, which
	 * gives 2 at the value of 4.
	 */
	public static int SOURCE_DEC_BITS = 4;
	
	/**
	 * Fixed command frames written to the command socket; STOP_PLAYBACK and STOP_TALK are also
	 * sent during cleanup after every connection attempt.
	 */
	static final byte[] STOP_PLAYBACK = new byte[] {
		0x4d, 0x4f, 0x5f, 0x4f, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	static final byte[] START_TALK = new byte[] {
		0x4d, 0x4f, 0x5f, 0x4f, 0x0b, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01};
	static final byte[] STOP_TALK = new byte[] {
		0x4d, 0x4f, 0x5f, 0x4f, 0x0d, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	/**
	 * Copied to the start of _record_out_buf once; per frame only bytes 23 to 26 are overwritten
	 * with a timestamp, and the encoded audio follows the header.
	 */
	static final byte[] TALK_HEADER = new byte[] {
		0x4d, 0x4f, 0x5f, 0x56, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, (byte) 0xb1, 0x00,
		0x00, 0x00, (byte) 0xb1, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00,
		0x00, 0x00, 0x01, 0x00,
		0x00, 0x00, 0x00, (byte) 0xa0, 0x00, 0x00, 0x00};
	/**
	 * Written on the command socket every 2000 iterations of the streaming loop.
	 */
	static final byte[] KEEP_ALIVE = new byte[] {
		0x4d, 0x4f, 0x5f, 0x4f, (byte) 0xff, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};
	/**
	 * True between a START_TALK and its matching STOP_TALK, so each is sent once per talk spell;
	 * reset after each connection.
	 */
	protected boolean _bIsCameraRecordOn;
	byte[] _playback_in_buf, _record_out_buf;
	short[] _playback_out_buf;
	short[] _record_in_buf;
	
	String _strUrlRoot, _strUsername, _strPassword;
	
	public AudioFoscamIpcamSeries(String strUrlRoot, String strUsername, String strPassword) {
		super();
		_strUrlRoot = strUrlRoot;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	/**
	 * Reads a 23-byte header, takes the opcode from byte 4 and a little-endian payload length from
	 * bytes 15 to 18, then reads the payload over the header starting at offset 0. Callers
	 * therefore inspect payload bytes at _playback_in_buf[0]. Returns the payload length, or -1 on
	 * a bad length or opcode, and throws when the header is short.
	 */
	int readResponse(InputStream is, byte opCode) throws IOException {
		int iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, 23);
		if (iRead < 23) {
			throw new IOException("connection closed");
		}
		byte byte0 = _playback_in_buf[4];
		int iLength = 0;
		int iCurr = 0;
		
		// little-endian payload length
		iLength |= _playback_in_buf[15] & 0xff;
		// Example: bytes 15 to 18 of 0x10, 0x01, 0x00, 0x00 give a length of 0x110, or 272.
		iLength |= (_playback_in_buf[16] << 8) & 0xff00;
		iLength |= (_playback_in_buf[17] << 16) & 0xff0000;
		iLength |= (_playback_in_buf[18] << 24) & 0xff000000;
		if (iLength < 0 || iLength > _playback_in_buf.length) {
			return -1;
		}
		if (iLength > 0) {
			for (iCurr = 0; iCurr < iLength; iCurr += iRead) {
				iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, iCurr, iLength - iCurr);
				if (iRead < 0)
					return -1;
			}
		}

		// The opcode is checked only after the payload is consumed, so a mismatched reply is
		// drained and the next read starts on a header.
		if (byte0 != opCode) {
			return -1;
		}

		return iLength;
	}
	
	/**
	 * Same header parsing as readResponse, but a short header returns -1 instead of throwing. A
	 * wrong opcode, or a payload of 17 bytes or fewer, is skipped. Otherwise the 17-byte audio
	 * header is read and discarded, and the audio bytes land at offset 0. Example: a length of 177
	 * returns 160 audio bytes.
	 */
	int readAudioResponse(InputStream is, byte opCode) throws IOException {
		int iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, 23);
		if (iRead < 23) {
			return -1;
		}
		byte byte0 = _playback_in_buf[4];
		int iLength = 0;
		
		// little-endian payload length
		iLength |= _playback_in_buf[15] & 0xff;
		iLength |= (_playback_in_buf[16] << 8) & 0xff00;
		iLength |= (_playback_in_buf[17] << 16) & 0xff0000;
		iLength |= (_playback_in_buf[18] << 24) & 0xff000000;
		if (byte0 != opCode || iLength <= 17 || iLength - 17 > _playback_in_buf.length) {
			is.skip(iLength);
			return -1;
		}
		
		// skip the 17-byte audio header, then read the audio data
		if (ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, 17) < 0) {
			return -1;
		}
		if (ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, iLength - 17) < 0) {
			return -1;
		}

		return iLength - 17;
	}
	
	/**
	 * Playback and record share one thread and one pair of sockets. hasPlaybackFailed stays true
	 * until the data-socket request is sent. That value decides both whether the connection loop
	 * may repeat and which notifications are sent.
	 */
	@Override
	public void run() {
		NativeLib nlib = null;
		AudioRecord audioRecord = null;
		AudioTrack audioTrack = null;
		boolean hasPlaybackFailed = true;
		Socket conn = null, connData = null;
		Thread currThread = Thread.currentThread();
		try {
			// setup audio track
			int bufSizeOut = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufSizeOut > 8000 ? bufSizeOut : 8000, AudioTrack.MODE_STREAM);
			audioTrack.play();
			int iSamplesPerSourceByte = 8 / SOURCE_DEC_BITS;
			// round up to a whole number of source bytes
			bufSizeOut = (iSamplesPerSourceByte - 1 + bufSizeOut) / iSamplesPerSourceByte * iSamplesPerSourceByte;
			_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(bufSizeOut);
			_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(bufSizeOut / iSamplesPerSourceByte);
			nlib = NativeLib.getNativeLib();
			
			// setup audio record
			if (SystemFeatureUtils.hasSystemFeatureUsingCache(PackageManager.FEATURE_MICROPHONE)) {
				int samplingRate = 8000;
				int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
				int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
				int bufferSizeInBytes = AudioRecord.getMinBufferSize(samplingRate, channelConfig, audioFormat);
				_record_in_buf = AudioUtils.getRecordInputBuffer(bufferSizeInBytes);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(TALK_HEADER.length + bufferSizeInBytes / 2);
				
				System.arraycopy(TALK_HEADER, 0, _record_out_buf, 0, TALK_HEADER.length);
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					samplingRate, channelConfig, audioFormat, bufferSizeInBytes);
				audioRecord.startRecording();
				// Recording setup failure throws here and ends run() through the outer catch.
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) throw new Exception("audio record failed to initialize");
			}
			
			// Each pass is one connection attempt. A continue jumps to the loop condition, so
			// before the first data request hasPlaybackFailed is still true and the loop ends
			// instead of retrying.
			do {
				try {
					// Resets the decoder state so every connection starts decoding fresh.
					NativeLib._voxDecoderState = nlib.vox_init(NativeLib._voxDecoderState);
					_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(2048);
					// Builds a 23-byte request at offset 0 and a 49-byte login request at offset
					// 100, with the username copied at 123 and the password at 136.
					Arrays.fill(_playback_in_buf, 0, 49, (byte) 0);
					_playback_in_buf[0] = 'M';
					_playback_in_buf[1] = 'O';
					_playback_in_buf[2] = '_';
					_playback_in_buf[3] = 'O';
					_playback_in_buf[4] = 0;
					// request with credentials at offset 100
					Arrays.fill(_playback_in_buf, 100, 149, (byte) 0);
					_playback_in_buf[100] = 'M';
					_playback_in_buf[101] = 'O';
					_playback_in_buf[102] = '_';
					_playback_in_buf[103] = 'O';
					_playback_in_buf[104] = 2;
					_playback_in_buf[115] = 0x1a;
					_playback_in_buf[119] = 0x1a;
					byte[] pby = _strUsername.getBytes();
					System.arraycopy(pby, 0, _playback_in_buf, 123, pby.length);
					pby = _strPassword.getBytes();
					System.arraycopy(pby, 0, _playback_in_buf, 136, pby.length);
					
					conn = WebCamUtils.createSocketAndConnect(_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
					InputStream is = conn.getInputStream();
					OutputStream os = conn.getOutputStream();
					os.write(_playback_in_buf, 0, 23);
					// The first reply must have opcode 1 and a zero first payload byte.
					if (readResponse(is, (byte) 1) < 0 || _playback_in_buf[0] != 0) {
						continue;
					}
					os.write(_playback_in_buf, 100, 49);
					if (readResponse(is, (byte) 3) < 0) {
						continue;
					}
					// A nonzero first payload byte in the login reply ends the retry loop.
					if (_playback_in_buf[0] != 0) {
						break;
					}
					Arrays.fill(_playback_in_buf, 0, 24, (byte) 0);
					_playback_in_buf[0] = 'M';
					_playback_in_buf[1] = 'O';
					_playback_in_buf[2] = '_';
					_playback_in_buf[3] = 'O';
					_playback_in_buf[4] = 8;
					_playback_in_buf[15] = 1;
					_playback_in_buf[19] = 1;
					_playback_in_buf[23] = 2;
					os.write(_playback_in_buf, 0, 24);
					// Replies with other opcodes, or with empty payloads, are drained and ignored;
					// only an opcode 9 reply with a payload, an interrupt or an exception ends
					// this wait.
					while (true) {
						if (currThread.isInterrupted()) {
							break;
						}
						if (readResponse(is, (byte) 0x09) > 0) {
							break;
						}
					}
					if (currThread.isInterrupted()) {
						break;
					}
					connData = WebCamUtils.createSocketAndConnect(-1, _strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000, false);
					InputStream isData = connData.getInputStream();
					OutputStream osData = connData.getOutputStream();
					// data connection request carries the 4 bytes returned in the response
					_playback_in_buf[23] = _playback_in_buf[2];
					_playback_in_buf[24] = _playback_in_buf[3];
					_playback_in_buf[25] = _playback_in_buf[4];
					_playback_in_buf[26] = _playback_in_buf[5];
					_playback_in_buf[0] = 'M';
					_playback_in_buf[1] = 'O';
					_playback_in_buf[2] = '_';
					_playback_in_buf[3] = 'V';
					_playback_in_buf[4] = 0;
					_playback_in_buf[5] = 0;
					_playback_in_buf[6] = 0;
					_playback_in_buf[7] = 0;
					_playback_in_buf[8] = 0;
					_playback_in_buf[9] = 0;
					_playback_in_buf[10] = 0;
					_playback_in_buf[11] = 0;
					_playback_in_buf[12] = 0;
					_playback_in_buf[13] = 0;
					_playback_in_buf[14] = 0;
					_playback_in_buf[15] = 4;
					_playback_in_buf[16] = 0;
					_playback_in_buf[17] = 0;
					_playback_in_buf[18] = 0;
					_playback_in_buf[19] = 4;
					_playback_in_buf[20] = 0;
					_playback_in_buf[21] = 0;
					_playback_in_buf[22] = 0;
					// 27 bytes: a 23-byte header whose length field is 4, followed by those 4
					// copied bytes.
					osData.write(_playback_in_buf, 0, 27);
					hasPlaybackFailed = false;
					int iPlayback = 0;
					while (true) {
						if ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()) {
						} else {
							break;
						}
						// In half duplex while recording, the data socket is read only on the
						// first three iterations, every 20th, or when more than 200 bytes are
						// waiting. This keeps microphone sending from blocking, and frames read
						// then are dropped rather than played.
						if (!_bIsRecordOn || _bFullDuplex ||
							iPlayback <= 2 || (iPlayback % 20) == 0 || isData.available() > 200) {
							int iLength = readAudioResponse(isData, (byte) 2);
							if (iLength <= 0) {
								break;
							}
							if (_bIsPlaybackOn && (!_bIsRecordOn || _bFullDuplex)) {
								int iSamples = nlib.vox_adpcm2linear(NativeLib._voxDecoderState, _playback_in_buf, iLength, _playback_out_buf);
								audioTrack.write(_playback_out_buf, 0, iSamples);
							}
						}
						iPlayback++;
						// send microphone audio once the first few playback iterations are done
						if (iPlayback > 2 && _bIsRecordOn && audioRecord != null) {
							if (!_bIsCameraRecordOn) {
								NativeLib._voxEncoderState = nlib.vox_init(NativeLib._voxEncoderState);
								os.write(START_TALK);
								_bIsCameraRecordOn = true;
							}
							// A short read of the 320 requested samples ends the session.
							int iSamples = audioRecord.read(_record_in_buf, 0, 320);
							if (iSamples != 320) {
								Log.e(TAG, "insufficient audiorecord samples!");
								break;
							}
							int iBytes = nlib.vox_linear2adpcm(NativeLib._voxEncoderState, _record_in_buf, 0, iSamples, _record_out_buf, TALK_HEADER.length);
							long lTime = System.currentTimeMillis();
							// The low 32 bits of the millisecond clock are stored little-endian in
							// bytes 23 to 26 of the frame header.
							_record_out_buf[23] = (byte) ((0xffl & lTime));
							_record_out_buf[24] = (byte) ((0xffl & (lTime >> 8)));
							_record_out_buf[25] = (byte) ((0xffl & (lTime >> 16)));
							_record_out_buf[26] = (byte) ((0xffl & (lTime >> 24)));
							osData.write(_record_out_buf, 0, TALK_HEADER.length + iBytes);
						} else {
							if (_bIsCameraRecordOn) {
								os.write(STOP_TALK);
								_bIsCameraRecordOn = false;
							}
						}
						if ((iPlayback % 2000) == 0) {
							os.write(KEEP_ALIVE);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "exception", e);
				} finally {
					try {
						// The flag is set around the stop writes and restored in the inner finally
						// even if a write fails.
						WebCamUtils.setIgnoreThreadCancelled(true);
						if (conn != null) {
							try {
								OutputStream os = conn.getOutputStream();
								// Write errors are ignored here because the socket may already be
								// broken.
								os.write(STOP_PLAYBACK);
								os.write(STOP_TALK);
								os.flush();
							} catch (Exception e) {
							}
						}
					} finally {
						WebCamUtils.setIgnoreThreadCancelled(false);
					}
					CloseUtils.close(conn);
					conn = null;
					CloseUtils.close(connData);
					connData = null;
					// Reset so the next connection sends START_TALK again before talking.
					_bIsCameraRecordOn = false;
				}
			} while (!hasPlaybackFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());
		} catch (Exception e) {
			Log.e(TAG, "exception", e);
		} finally {
			// Audio objects are closed whether the loop ended normally or by exception.
			CloseUtils.close(audioTrack);
			CloseUtils.close(audioRecord);
		}

		// Failure is reported when the data request was never sent, and a normal stop is reported
		// otherwise.
		if (hasPlaybackFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

}
