/*
 * Plays G.726 audio from an HTTP stream: run connects, starts an 8 kHz mono 16-bit AudioTrack,
 * sizes the input and output buffers, initialises the shared decoder state, then reads, decodes
 * and plays chunks while playback is on and recording is off or full duplex. After a successful
 * start, an exception leads to a reconnect until both flags are off or the thread is interrupted.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioPanasonicBlSeries extends AudioStub {

	static final String TAG = AudioPanasonicBlSeries.class.getPackage().getName();

	public static int SOURCE_SAMPLE_RATE = 8000;
	/**
	 * Bits per G.726 code word; with 8000 samples per second this gives the 32000 passed to
	 * g726_init and two samples per source byte.
	 */
	public static int SOURCE_DEC_BITS = 4;

	public AudioPanasonicBlSeries(String strUrl, String strUsername, String strPassword) {
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}
	
	String _strUrl, _strUsername, _strPassword;

	byte[] _playback_in_buf;
	short[] _playback_out_buf;
	
	@Override
	public void run() {
		boolean bInitialPlayFailed = true;
		WebCamUtils.CreateSocketResponse conn = null;
    	
    	AudioTrack track = null;
    	
		Thread currThread = Thread.currentThread();
		do {
			try {
				conn = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
		        InputStream is = conn.getInputStream();
		        conn.getOutputStream();

		        int minPlaySize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, 
		                AudioFormat.CHANNEL_CONFIGURATION_MONO,
		                AudioFormat.ENCODING_PCM_16BIT);
		    	track = new AudioTrack(AudioManager.STREAM_MUSIC,SOURCE_SAMPLE_RATE,
									        AudioFormat.CHANNEL_CONFIGURATION_MONO,
									        AudioFormat.ENCODING_PCM_16BIT,
									        minPlaySize > 8000 ? minPlaySize : 8000,
								            AudioTrack.MODE_STREAM);				    	
		    	track.play();
		    	
		    	int iSamplesPerSourceByte = 8 / SOURCE_DEC_BITS;
		    	// Rounds up to a multiple of samples per source byte so input bytes map to whole
		    	// output samples: 1025 becomes 1026, read as 513 input bytes.
		    	minPlaySize = ((minPlaySize + (iSamplesPerSourceByte-1)) / iSamplesPerSourceByte) * iSamplesPerSourceByte;
		    	_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minPlaySize);
		    	int iInSize = minPlaySize / iSamplesPerSourceByte;
		    	_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iInSize);
		    	
		        NativeLib nativeLib = NativeLib.getNativeLib();
		        // The decoder state lives in a static NativeLib field and is reinitialised on
		        // every connection.
		        NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, SOURCE_SAMPLE_RATE * SOURCE_DEC_BITS, 0, 2);
		        
		        bInitialPlayFailed = false;
		        
		        int in_len;
		        
		        // This loop ends only on interrupt or exception; an exception after the first
		        // successful start leads to a reconnect.
		        while (!currThread.isInterrupted()) {
		        	in_len = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, iInSize);
		        	if (in_len > 0 && _bIsPlaybackOn && (!_bIsRecordOn || _bFullDuplex)) {				        
					    // The decoder returns the number of samples it produced, and that count is
					    // written to the track.
					    int iSamples = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, in_len);
					    track.write(_playback_out_buf, 0, iSamples);
		        	}
		        	
		        	// Recording is not handled here, so failure is reported on every pass while it
		        	// is on.
		        	if (_bIsRecordOn) {
		        		notifyRecordFailed();
		        	}
		        }
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				WebCamUtils.close(conn);
				conn = null;
	        	if (track != null) {
	            	try {
		        		track.stop();
		        		track.release();
	            	} catch (Exception ex) {
	            	}
	            	track = null;
	        	}
			}
		} while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());

		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
