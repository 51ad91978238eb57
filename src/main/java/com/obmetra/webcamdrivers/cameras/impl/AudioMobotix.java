/*
 * Plays a camera's audio by reading an MxPEG stream over HTTP, finding the audio marker in each
 * block, decoding its A-law bytes to 16-bit PCM and writing them to an 8 kHz mono AudioTrack. When
 * video retrieval is on, run also decodes a frame into _lastBitmap, and getLastVideoFrame hands it
 * out once and clears it, so the two threads share that field. run reconnects in an outer loop
 * while playback or recording is on and the thread is not interrupted, then sends failure or stop
 * notifications.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class AudioMobotix extends AudioStub {

	static final String TAG = AudioMobotix.class.getPackage().getName();

	/**
	 * The two paths differ only in the iframerefresh value; run uses the second when video
	 * retrieval is on.
	 */
	static final String URL_PATH_AUDIO = "/control/faststream.jpg?stream=MxPEG&fps=1.00&needlength&iframerefresh=0";
	static final String URL_PATH_AUDIO_WITH_VIDEO = "/control/faststream.jpg?stream=MxPEG&fps=1.00&needlength&iframerefresh=1";
	
	/**
	 * Lower bound in bytes for the playback buffer, and upper bound on one block's audio payload;
	 * a larger payload ends run.
	 */
	static final int AUDIO_SIZE = 16000;

	String _strUrlRoot;
	String _strUsername;
	String _strPassword;

	public AudioMobotix(String strUrlRoot, String strUsername, String strPassword) {
		_strUrlRoot = strUrlRoot;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	/**
	 * run fills this only while it is null, so a new frame is decoded only after getLastVideoFrame
	 * has taken the previous one.
	 */
	Bitmap _lastBitmap;
	boolean _bRetrieveVideo;
	public void setRetrieveVideo(boolean bRetrieveVideo) {
		_bRetrieveVideo = bRetrieveVideo;
	}
	public Bitmap getLastVideoFrame() {
		Bitmap output = _lastBitmap;
		if (_lastBitmap != null) {
			_lastBitmap = null;
		}
		return output;
	}
	
	short[] _playback_out_buf;

	@Override
	public void run() {
		// Stays true until the first track starts; while it is true the outer loop does not retry,
		// so a failed first connection ends run with failure notifications.
		boolean bInitialPlayFailed = true;
		
		WebCamUtils.CreateSocketResponse playbackSocket = null;
		
		byte[] endMarker = null;
    	
    	AudioTrack track = null;
    	
		Thread currThread = Thread.currentThread();
		outer:
		do {
			try {
				NativeLib nativeLib = NativeLib.getNativeLib();
				
				int iTry = 0;
				int iMaxTries = 10;
		        // iTry counts the passes since the last played block, so after 10 passes without
		        // one the socket is closed and the outer loop reconnects.
		        while (iTry++ < iMaxTries && (_bIsPlaybackOn || _bIsRecordOn)) {
		        	if (currThread.isInterrupted()) {
		        		break;
		        	}
		        	// Half-duplex recording suspends playback, and each skipped pass still counts
		        	// toward iMaxTries.
		        	if (_bIsRecordOn && !_bFullDuplex) {
		        		continue;
		        	}
		        	if (_bIsPlaybackOn && playbackSocket == null) {
		        		String strPlaybackUrl = _strUrlRoot + (_bRetrieveVideo ? URL_PATH_AUDIO_WITH_VIDEO : URL_PATH_AUDIO);
		            	playbackSocket = WebCamUtils.createSocketResponse(strPlaybackUrl, _strUsername, _strPassword, null, 15000, null, true);
		            	int iStatusCode = playbackSocket.getStatusCode();
		            	// On the first attempt a non-OK status ends run as a failure; later it
		            	// closes the socket and leads to a reconnect.
		            	if (iStatusCode != HttpURLConnection.HTTP_OK) {
			        		break;
		            	}
		            	
				        List<Header> headers = playbackSocket.getResponseHeadersMap();
				        endMarker = CameraUtils.getEndMarkerFromHeaders(headers, CameraInterface.END_MARKER);

				        int minPlaySize = AudioTrack.getMinBufferSize(8000, 
				                AudioFormat.CHANNEL_CONFIGURATION_MONO,
				                AudioFormat.ENCODING_PCM_16BIT);
				        // A device minimum below AUDIO_SIZE is raised to it, so 4096 becomes
				        // 16000.
				        if (minPlaySize < AUDIO_SIZE) {
				    		minPlaySize = AUDIO_SIZE;
				    	}
				    	track = new AudioTrack(AudioManager.STREAM_MUSIC,8000,
											        AudioFormat.CHANNEL_CONFIGURATION_MONO,
											        AudioFormat.ENCODING_PCM_16BIT,
											        minPlaySize,
										            AudioTrack.MODE_STREAM);				    	
				    	track.play();
				    	_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minPlaySize);				        
				        bInitialPlayFailed = false;
		        	}
		        	
		        	if (playbackSocket != null) {
		        	    InputStream is = playbackSocket.getInputStream();
					    ByteArrayOutputStream baBuf = MjpegUtils.getNextBoundaryBlock(is, endMarker, 0x200000, null);
					    // A null block ends the inner loop; the socket is closed and the outer
					    // loop reconnects.
					    if (baBuf == null) {
					    	break;
					    }
					    byte[] buf = baBuf.toByteArray();

					    if (_bRetrieveVideo) {
						    if (_lastBitmap == null) {
						    	  if (buf[26] == 'M' && buf[27] == '1') {
									_lastBitmap = WebCamUtils.decodeBitmapFromBuf(buf, 1);
						    	  }
						    }
					    }
					    
					    int iPos = -1;
					    // A block ending with the JPEG end-of-image marker 0xFF 0xD9 carries no
					    // audio and is skipped without resetting iTry.
					    if (buf[buf.length-2] == (byte)0xFF && buf[buf.length-1] == (byte)0xD9) {
					    	continue;
					    }
					    // search backwards for the 0xFF 0xED audio marker
					    for (int i = buf.length-2; i>=0; i--) {
					    	if (buf[i] == (byte)0xFF) {
					    		if (buf[i+1] == (byte)0xED) {
					    			// Audio starts 16 bytes after the marker: a marker at index
					    			// 100 in a 3000-byte block gives iPos 116 and 2884 audio
					    			// bytes.
					    			iPos = i + 16;
					    			break;
					    		}
					    	} else if (buf[i] != (byte)0xED) {
					    		// the preceding byte can't start a marker either
					    		i--;
					    	}
					    }
					    if (iPos < 0) {
			        		// break outer leaves run at once; finally still runs but the loop
			        		// condition is not checked.
			        		break outer;
					    }
					    int iAudioSize = buf.length - iPos;
					    if (iAudioSize > AUDIO_SIZE) {
			        		break outer;
					    }
					    // The payload is moved to the start of buf because the decoder reads from
					    // index 0; A-law yields one 16-bit sample per byte, so iAudioSize samples
					    // are written.
					    System.arraycopy(buf, iPos, buf, 0, iAudioSize);
					    nativeLib.g711_alaw2linearBlock(buf, iAudioSize, _playback_out_buf);
					    track.write(_playback_out_buf, 0, iAudioSize);
					    iTry = 0;
		        	}
		        }
				
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				// Both resources are closed and nulled on every pass, so the next outer pass opens
				// a new socket and track.
				WebCamUtils.close(playbackSocket);
				playbackSocket = null;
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

		// Failure is reported only when no track ever started; otherwise the stop notifications
		// are sent.
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
