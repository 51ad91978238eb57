/*
 * Exchanges 8 kHz mono G.711 µ-law audio with a camera. run() opens the AudioTrack into which
 * addPlaybackG711Block decodes pushed µ-law bytes, so playback works only while run is active.
 * When recording is on, run captures microphone samples, encodes up to 1000 at a time to µ-law and
 * posts each packet as a multipart body on a fresh HTTP/1.0 connection. The loop ends when
 * playback and recording are both off, the thread is interrupted, or the first recorder or request
 * setup fails; it then releases the devices and notifies listeners.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioZavio extends AudioStub
{
	static final String TAG = AudioZavio.class.getPackage().getName();

	/**
	 * Samples per packet; at 8000 Hz one packet is 125 ms of audio and encodes to 1000 µ-law
	 * bytes.
	 */
	static final int PACKET_SIZE = 1000;
	static final String PACKET_PREFIX = "--myboundary\r\nContent-Type: audio/wav\r\n";
	static final String PACKET_POSTFIX = "\r\n--myboundary\r\n";
	
	String _strUrlRecord;
    String _strUsername;
    String _strPassword;

    /**
     * Decoded 16-bit samples for playback, one per incoming µ-law byte.
     */
    short[] _playback_out_buf;
    byte[] _record_out_buf;
    
    short[] _record_in_buf;
    /**
     * Recorder buffer size, at least PACKET_SIZE so that a whole packet fits.
     */
    int _recMinSize;

    NativeLib nativeLib = NativeLib.getNativeLib();
    
    /**
     * Created in run() and nulled when run ends; addPlaybackG711Block writes only while it is set.
     */
    AudioTrack track = null;

	public AudioZavio(String strRecordUrl, String strUsername, String strPassword)
	{
		_strUrlRecord = strRecordUrl;
		_strUsername = strUsername;
        _strPassword = strPassword;
	}

	
	public void addPlaybackG711Block(byte[] buf, int iOffset, int iLength)
	{
		// In half duplex, incoming audio is dropped while the microphone is sending.
		if (_bIsRecordOn && !_bFullDuplex)
			return;
		if (track != null && nativeLib != null)
		{
			// Each µ-law byte expands to one 16-bit sample, so iLength bytes become iLength shorts
			// written to the track.
			nativeLib.g711_ulaw2linearBlock(buf, iOffset, iLength, _playback_out_buf);

			track.write(_playback_out_buf, 0, iLength);
		}
	}
	
	@Override
	public void run()
    {
		// Set to true just before the recorder is first created and to false once the first
		// request header is sent, so only a failure in that window ends the run as failed; later
		// connection errors lead to a retry.
		boolean bInitialPlayFailed = false;
		
		Socket recordSocket = null;
		OutputStream recordOutputStream = null;
    	
		NativeLib recordNativeLib = NativeLib.getNativeLib();
		
		AudioRecord record = null;
		
		// The playback track is fixed at 8 kHz mono 16-bit with at least 8000 bytes of buffer.
		int minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize > 2048 ? minSize : 2048);

		track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize > 8000 ? minSize : 8000, AudioTrack.MODE_STREAM);
		track.play();

		Thread currThread = Thread.currentThread();
		
		while (true)
		{
			try	// finally block to close streams
			{
				while ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted())
				{
					if (_bIsRecordOn)
					{
						if (recordSocket == null)
						{
							// The recorder is created once and reused for every later packet; a
							// state other than initialized leaves the loop.
							if (record == null)
							{
								bInitialPlayFailed = true;
								_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
								_recMinSize = Math.max(PACKET_SIZE, _recMinSize);
								_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
								_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);
						    	record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);

					        	record.startRecording();
					        	if (record.getState() != AudioRecord.STATE_INITIALIZED)
					        		break;
							}

							URL url = new URL(_strUrlRecord);
							boolean bSsl = url.getProtocol().startsWith("https");
				    		String strIp = url.getHost();
				    		int iPort = url.getPort();
				    		// A URL without a port gets 443 for https and 80 otherwise.
				    		if (iPort < 0)
				    		{
				    			if (bSsl)
				    				iPort = 443;
				    			else
				    				iPort = 80;
				    		}
				    		String strQuery = url.getQuery() != null ? "?" + url.getQuery() : "";
				    		String strPath = url.getPath() + strQuery;

							recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);

							recordSocket.getInputStream();

    						recordOutputStream = recordSocket.getOutputStream();

    						StringBuilder headerRequest = new StringBuilder();

        			    	// Each packet is sent as its own POST; the declared length of 1055 is
        			    	// the 39-byte prefix, 1000 µ-law bytes and the 16-byte postfix.
        			    	headerRequest.append("POST " + strPath + " HTTP/1.0\r\n");
        			    	headerRequest.append("Content-Type: multipart/form-data; boundary=--myboundary\r\n");
        			    	// prefix + one packet of samples + postfix
        			    	headerRequest.append("Content-Length: 1055\r\n");
    					    // The Authorization line is added only when a basic-auth string is
    					    // returned.
    					    String strAuthBase64 = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
    					    if (strAuthBase64 != null)
        			    		headerRequest.append("Authorization: Basic " + strAuthBase64 + "\r\n");
        			    	headerRequest.append("\r\n");
        			    	recordOutputStream.write(headerRequest.toString().getBytes());
        			    	bInitialPlayFailed = false;
						}
					}
					else
					{
			        	// With only playback on, this thread just polls every 250 ms, because
			        	// decoded audio arrives through addPlaybackG711Block.
			        	Thread.sleep(250);
			        	continue;
					}
		    		
		    		// read audio data
		    		{
		    			int iSampledReadSoFar = 0;
	    	    		// Reads until a full packet is collected or audio is no longer wanted; a
	    	    		// negative result from the recorder stops early with what has been
	    	    		// gathered.
	    	    		do {
	    					int iNumShortsToRead = PACKET_SIZE - iSampledReadSoFar;
	    					int iReadAudio = record.read(_record_in_buf, iSampledReadSoFar, iNumShortsToRead);
	    					if (iReadAudio < 0)
	    					{
	    			    		Log.e(TAG, "not enough audiorecord samples!");
	    						break;
	    					}
							
							iSampledReadSoFar += iReadAudio;
	    				} while (iSampledReadSoFar < PACKET_SIZE && (_bIsPlaybackOn || _bIsRecordOn));
	    	    		
	    	    		// If nothing was gathered, no body is sent and the open connection is kept
	    	    		// for the next pass.
	    	    		if (iSampledReadSoFar <= 0)
	    	    			continue;
	    				
	    				// One µ-law byte per sample, so iSampledReadSoFar bytes make up the body.
	    				recordNativeLib.g711_linear2ulawBlock(_record_in_buf, iSampledReadSoFar, _record_out_buf);
		    			
	    	    		recordOutputStream.write(PACKET_PREFIX.getBytes());
	    	    		recordOutputStream.write(_record_out_buf, 0, iSampledReadSoFar);
	    	    		recordOutputStream.write(PACKET_POSTFIX.getBytes());

						// The connection is closed after every packet, so the next pass opens a
						// new socket and sends a new header.
						CloseUtils.close(recordOutputStream);
						recordOutputStream = null;
	    				CloseUtils.close(recordSocket);
	    				recordSocket = null;
		    		}
				}
			}
			catch (Exception e)
		    {
				Log.e(TAG, "exception", e);
			}
    		finally
    		{
				CloseUtils.close(recordOutputStream);
				recordOutputStream = null;
				CloseUtils.close(recordSocket);
				recordSocket = null;
    		}

			// reconnect while audio is still wanted
			if (bInitialPlayFailed || !(_bIsPlaybackOn || _bIsRecordOn) || currThread.isInterrupted())
				break;
    	}
			
		// The track is nulled after release so addPlaybackG711Block stops writing to it.
		if (track != null)
		{
			try
			{
				track.stop();
				track.release();
			}
			catch(Exception e) {}
			track = null;
		}
		
		if (record != null)
		{
			try
			{
				record.stop();
				record.release();
			}
			catch(Exception e) {}
		}
		
		// Failed is reported only when the first recorder or request setup did not complete.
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
