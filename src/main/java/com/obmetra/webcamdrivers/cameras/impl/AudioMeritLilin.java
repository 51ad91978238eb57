/*
 * Streams the microphone to the camera as raw 16-bit PCM over a hand-built HTTP POST, while
 * playback comes from the AudioFfmpeg base class. recordSocketPlay opens the microphone and the
 * POST connection on first need and then sends one packet per call. recordSocketStop drops only
 * the connection, so the next send reconnects and reuses the running microphone.
 * recordAudioDispose releases the microphone.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/**
 * Merit Lilin audio: RTSP playback, microphone samples are sent raw over an HTTP POST for recording.
 */
public class AudioMeritLilin extends AudioFfmpeg {

	static final String TAG = AudioMeritLilin.class.getPackage().getName();

	String _strUrlRecord;
	NativeLib _recordNativeLib;
	byte [] _record_out_buf;
	Socket _recordSocket = null;
	OutputStream _recordOutputStream = null;
	AudioRecord _record = null;	
	/**
	 * Bytes gathered and sent per call: 724 16-bit samples, about 90 ms at 8000 Hz.
	 */
	static final int PACKET_SIZE = 1448;

	public AudioMeritLilin(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword) {
		super(strUrlPlayback, strUsername, strPassword);
		_strUrlRecord = strUrlRecord;
	}

	/**
	 * Returns false only when the microphone cannot be initialised; errors from connecting or
	 * writing are thrown to the caller.
	 */
	@Override
	public boolean recordSocketPlay() throws Exception {

		if (_recordNativeLib == null) {
			_recordNativeLib = NativeLib.getNativeLib();
		}

		//Socket connection / Microphone buffer allocation only if needed
		if (_recordSocket == null) {

			//Microphone buffer allocation
			if (_record == null) {

				int recordBlockSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// The device buffer holds at least one packet; a minimum of 640 becomes 1448.
				recordBlockSize = Math.max(PACKET_SIZE, recordBlockSize);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(recordBlockSize);

				_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBlockSize);
				// A microphone that fails to initialise is released and cleared, so the next call
				// tries again.
				if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
					_record.release();
					_record = null;
					return false;
				}
				_record.startRecording();
			}

			//
			//Socket Connection
			//

			//URL parsing
			URL url = new URL(_strUrlRecord);
			boolean bSsl = url.getProtocol().startsWith("https");
			String strIp = url.getHost();
			int iPort = url.getPort();
			if (iPort < 0) {
				if (bSsl)
					iPort = 443;
				else
					iPort = 80;
			}
			String strQuery = url.getQuery() != null ? "?"+ url.getQuery() : "";
			String strPathAndQuery =  url.getPath() + strQuery;	

			//SOCKET::CONNECT
			_recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);					
			_recordSocket.getInputStream();
			_recordOutputStream = _recordSocket.getOutputStream();

			StringBuilder request = new StringBuilder();
			request.append("POST " + strPathAndQuery + " HTTP/1.1\r\n");
			request.append("Accept: image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-ms-application, application/x-ms-xbap, application/vnd.ms-xpsdocument, application/xaml+xml, application/x-shockwave-flash, */*\r\n");
			request.append("Accept-Language: zh-tw\r\n");
			request.append("User-Agent: Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)\r\n");
			request.append("Accept-Encoding: gzip, deflate\r\n");
			// The Host header carries only the host, without the port.
			request.append("Host: " + strIp + "\r\n");
			request.append("Connection: Keep-Alive\r\n");
			request.append("Cookie: LANG=0\r\n");
			String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
			if (strAuth != null) 
				request.append("Authorization: Basic " + strAuth+"\r\n");
			request.append("\r\n");					

			//SOCKET::POST
			_recordOutputStream.write(request.toString().getBytes());					
		}

		//
		//Now do Microphone / Send
		//
		int iSampleBytes = 0;				
		// Fills one packet, or stops early with a partial one once both playback and record are
		// off. On a read error, the bytes gathered so far are still sent and true is returned.
		while (true) {

			int bytesRead = PACKET_SIZE - iSampleBytes;
			bytesRead = _record.read(_record_out_buf, iSampleBytes, bytesRead);               //Read up to one blocksize from the audio device (usually reads far less)
			if (bytesRead < 0) {
				//TODO: Notify the UI that an error occurred
				Log.e(TAG, "not enough audiorecord samples!");
				break;
			}
			iSampleBytes += bytesRead;
			if (iSampleBytes < PACKET_SIZE && (_bIsPlaybackOn || _bIsRecordOn)) {  //Loop as long as we haven't read the right amount of audio samples.  Just proceed if audio is shut off
			}
			else {
				break;
			}
		}

		if (iSampleBytes > 0) {
			// Samples are written unencoded; no codec runs on this path.
			_recordOutputStream.write(_record_out_buf, 0, iSampleBytes);
		}

		return true;
	}

	/**
	 * Leaves _record running, so the next recordSocketPlay reconnects without reopening the
	 * microphone.
	 */
	@Override
	public void recordSocketStop() {
		//Cleanup
		if (_recordOutputStream != null || _recordSocket != null) {
			CloseUtils.close(_recordOutputStream);
			_recordOutputStream = null;
			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}
	}

	/**
	 * Stops and releases the microphone; failures are swallowed, and the field is cleared either
	 * way.
	 */
	@Override
	public void recordAudioDispose() {
		if (_record != null) {
			try {
				_record.stop();
				_record.release();
			}
			catch(Exception ex) {}
			_record = null;
		}
	}
}
