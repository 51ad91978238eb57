package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Dahua and Amcrest audio over the CGI interface; the drivers use its talk-back half.
 */
public class AudioDahuaAmcrest
{
	/**
	 * Talk-back: the microphone at 8 kHz, G.711 coded, sent as the body of one long HTTP POST to
	 * the record URL (Dahua's audio.cgi?action=postAudio takes A-law as "Audio/G.711A"), or
	 * written as it is to a connection the camera already has open.
	 */
	public static class RecordPart implements AudioStub.RecordOnlyDelegate
	{
		/** What the POST announces as its length: the camera reads until the socket closes. */
		static final String STREAM_LENGTH = "9999999";

		final String _strUrl, _strUsername, _strPassword, _strContentType;
		final boolean _bALaw;
		final Socket _talkSocket;
		final NativeLib _nativeLib = NativeLib.getNativeLib();
		AudioStub _audio;
		AudioRecord _record;
		short[] _record_in_buf;
		byte[] _record_out_buf;
		int _iSamples;
		Socket _socket;
		OutputStream _os;

		public RecordPart(String strUrl, String strUsername, String strPassword)
		{
			this(strUrl, strUsername, strPassword, "Audio/G.711A", true);
		}

		/** bALaw: A-law, else mu-law. */
		RecordPart(String strUrl, String strUsername, String strPassword, String strContentType, boolean bALaw)
		{
			_strUrl = strUrl;
			_strUsername = strUsername;
			_strPassword = strPassword;
			_strContentType = strContentType;
			_bALaw = bALaw;
			_talkSocket = null;
		}

		/** Mu-law written to the camera's open connection, which stays open when talk stops. */
		RecordPart(Socket talkSocket)
		{
			_strUrl = _strUsername = _strPassword = _strContentType = null;
			_bALaw = false;
			_talkSocket = talkSocket;
		}

		@Override
		public void recordAudioInitialize(AudioStub audio)
		{
			_audio = audio;
		}

		/** Opens the microphone and the POST on first use, then sends one block of samples. */
		@Override
		public boolean recordSocketPlay() throws Exception
		{
			if (_record == null)
			{
				_iSamples = Math.max(320, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT));
				_record_in_buf = new short[_iSamples];
				_record_out_buf = new byte[_iSamples];
				_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _iSamples * 2);
				if (_record.getState() != AudioRecord.STATE_INITIALIZED)
				{
					_record.release();
					_record = null;
					return false;
				}
				_record.startRecording();
			}
			if (_os == null && _talkSocket != null)
			{
				_os = _talkSocket.getOutputStream();
			}
			else if (_os == null)
			{
				// An empty POST first, so that a camera asking for digest authentication has its
				// challenge cached for the streaming one.
				WebCamUtils.close(WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, "", false));
				List<Header> headers = new ArrayList<Header>();
				headers.add(new Header("Content-Type", _strContentType));
				headers.add(new Header("Content-Length", STREAM_LENGTH));
				Ptr<String> pHost = new Ptr<String>();
				Ptr<Integer> pPort = new Ptr<Integer>();
				Ptr<Boolean> pSsl = new Ptr<Boolean>();
				String strRequest = WebCamUtils.getHttpRequestAndHeaders(_strUrl, pHost, pPort, pSsl, _strUsername, _strPassword, "POST", "1.0", headers, null).toString();
				_socket = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
				_os = _socket.getOutputStream();
				_os.write(strRequest.getBytes(StandardCharsets.UTF_8));
			}
			int iSamples = AudioStub.audioRecordReadShort(_record, _audio, _record_in_buf, _iSamples);
			if (iSamples > 0)
			{
				if (_bALaw)
					_nativeLib.g711_linear2alawBlock(_record_in_buf, iSamples, _record_out_buf);
				else
					_nativeLib.g711_linear2ulawBlock(_record_in_buf, iSamples, _record_out_buf);
				_os.write(_record_out_buf, 0, iSamples);
			}
			return true;
		}

		@Override
		public void recordSocketStop()
		{
			if (_talkSocket == null)
				CloseUtils.close(_os);
			_os = null;
			CloseUtils.close(_socket);
			_socket = null;
		}

		@Override
		public void recordAudioDispose()
		{
			CloseUtils.close(_record);
			_record = null;
		}
	}
}
