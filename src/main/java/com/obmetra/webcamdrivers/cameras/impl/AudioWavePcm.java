/*
 * Plays a WAV-formatted PCM audio stream fetched over HTTP through an Android AudioTrack. run()
 * connects either by writing a raw override request or through WebCamUtils with the credentials
 * and extra headers. It then checks for a "RIFF" signature, copies the header from the 'fmt '
 * block onward into _buf, and feeds PCM blocks to the track while playback is on. The track is
 * built from the first header only and is reused when the loop reconnects, which it does while
 * playback or recording is still wanted. Listeners are told playback failed if no header ever got
 * that far, and that it stopped otherwise.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class AudioWavePcm extends AudioStub
{
	static final String TAG = AudioWavePcm.class.getPackage().getName();

	public static int SOURCE_DEC_BITS = 16;
	
	String _strUrl;
    String _strUsername;
    String _strPassword;

    /**
     * Holds the header from file offset 12 (the 'fmt ' tag) onward, so file offset N sits at index
     * N-12; its 256 bytes limit _iExtraSkip to 224 on the unchunked path.
     */
    byte[] _buf;
    /**
     * PCM read buffer for unchunked streams, allocated once together with the track.
     */
    byte[] _in_buf;
	
	/**
	 * Extra header bytes before the data-length dword; they widen the header read and move the
	 * index the length is taken from.
	 */
	int _iExtraSkip;
	List<Header> _extraRequestHeaders;
	/**
	 * When set, this text is sent verbatim as the whole request, and the credentials and extra
	 * headers are not used.
	 */
	String _overrideRequestHeaders;
	
	/**
	 * Defaults to true, so the data-length field is ignored and a connection is read until a read
	 * fails or the thread is interrupted.
	 */
	boolean _bIgnoreWaveLength = true;
	
	public AudioWavePcm(String strUrl, String strUsername, String strPassword)
	{
		_strUrl = strUrl;
		_strUsername = strUsername;
        _strPassword = strPassword;

        _buf = new byte[256];
	}
	
	@SuppressWarnings("unused")
	public void setExtraSkip(int iExtraSkip)
	{
		_iExtraSkip = iExtraSkip;
	}
	
	public void setIgnoreWaveLength(boolean value)
	{
		_bIgnoreWaveLength = value;
	}
	
	@SuppressWarnings("unused")
	public void setExtraRequestHeaders(List<Header> requestHeaders)
	{
		_extraRequestHeaders = requestHeaders;
	}
	
	@SuppressWarnings("unused")
	public void setOverrideRequestHeaders(String requestHeaders)
	{
		_overrideRequestHeaders = requestHeaders;
	}

	/*

    type_t header->fileTypeBlockDescription
    byte        0               'R'
    byte        1               'I'
    byte        2               'F'
    byte        3               'F'
    dword       4               riffChunkSize
    type_t t.fileTypeBlockDescription.format
    byte        8               'W'
    byte        9               'A'
    byte       10               'V'
    byte       11               'E'
  
    type_t t.formatBlockDescription.dataSubBlock
    byte       12               'f'
    byte       13               'm'
    byte       14               't'
    byte       15               ' '
    dword      16               formatBlockSubchunkSize
    word       20               formatType (PCM is 1, MuLaw is 6, ALaw is 7)
    word       22               channelCount (1/2 = mono/stereo)
    dword      24               sampleRate
    dword      28               sampleRate*channelCount*bitsPerSample/8 (bytes / second)
    word       32               channelCount*bitsPerSample/8 (block align, bytes / frame)
    word       34               bitsPerSample

    type_t t.dataSubBlock
    byte       36               'd'
    byte       37               'a'
    byte       38               't'
    byte       39               'a'
    dword      40               length of data block
    */ 
	
	@SuppressWarnings("unchecked")
	@Override
	public void run()
    {
		// Stays true until a header has been parsed far enough to build the track; it decides both
		// the reconnect exit and which notifications are sent.
		boolean bInitialPlayFailed = true;
		WebCamUtils.CreateSocketResponse response = null;
		Socket socket = null;
		
		AudioTrack track = null;
		Thread currThread = Thread.currentThread();
		// Serves as both the read block size and the track's minimum buffer; the value from the
		// first connection is kept for all later ones.
		int iMinSize = 0;

		try	// finally block to stop the track
		{
			while (true)
			{
				try	// finally block to close streams
				{
					InputStream in;
					String strResponseHeaders;
					if (_overrideRequestHeaders != null)
					{
						socket = WebCamUtils.createSocketAndConnect(_strUrl, -1, WebCamUtils.CONN_TIMEOUT, 15000);
						in = socket.getInputStream();
						OutputStream out = socket.getOutputStream();
			    		out.write(_overrideRequestHeaders.getBytes());
			    		
			    		// A status other than 200, or any header check below, breaks out of the
			    		// reconnect loop itself, so a bad reply on a reconnect ends the thread.
			    		int iStatusCode = WebCamUtils.readStatusCode(in);
		    			
		    			// only 200 is accepted
		    			if (iStatusCode != 200)
		    				break;

		            	strResponseHeaders = WebCamUtils.readResponseHeaders(in);
					}
		    		else
		    		{
		    			response = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, _extraRequestHeaders, WebCamUtils.READ_TIMEOUT, null, false);
		    			in = response.getInputStream();
		    			strResponseHeaders = response.getResponseHeadersString();
		    		}
		    		
		        	// Exact, case-sensitive match on the header text; a chunked body goes through
		        	// the chunk decoder for both the header and the data.
		        	boolean bChunked = strResponseHeaders.contains("Transfer-Encoding: chunked");
		        	
		    		// 32 bytes cover file offsets 12 to 43, from 'fmt ' through the data-length
		    		// dword.
		    		int iWaveHeaderLength = 32 + _iExtraSkip;
		    		long lDataLengthLeft;
		    		Ptr<Integer> bytesRead = new Ptr<Integer>();
		    		
		    		if (bChunked)
		    		{
		    			// Reads the whole 44-byte header at once, then drops the first 12 bytes
		    			// (RIFF tag, chunk size, 'WAVE') so that _buf gets the same layout as on
		    			// the unchunked path.
		    			byte[] tempBuf = ResourceUtils.readFromInputStreamChunked(in, 44 + _iExtraSkip, bytesRead);
		    			if (tempBuf == null || bytesRead.get() < 44 + _iExtraSkip || tempBuf[0] != 'R' || tempBuf[1] != 'I' || tempBuf[2] != 'F' || tempBuf[3] != 'F')
		    				break;
		    			System.arraycopy(tempBuf, 12, _buf, 0, bytesRead.get() - 12);
		    		}
		    		else
		    		{
		    			int iBytesRead = ResourceUtils.readIntoBuffer(in, _buf, 0, 4);
		    			if (iBytesRead < 4 || _buf[0] != 'R' || _buf[1] != 'I' || _buf[2] != 'F' || _buf[3] != 'F')
		    				break;
			    		// Skips riffChunkSize and 'WAVE' (offsets 4 to 11) so the next read starts
			    		// at 'fmt '.
			    		in.skip(8);
			    		assert(_buf.length >= iWaveHeaderLength);
			    		if (ResourceUtils.readIntoBuffer(in, _buf, 0, iWaveHeaderLength) < iWaveHeaderLength)
			    			break;
		    		}

		    		// The length is assembled little-endian and masked as unsigned, so the bytes
		    		// FF FF FF FF give 4294967295 rather than -1.
		    		if (_bIgnoreWaveLength)
		    			lDataLengthLeft = Long.MAX_VALUE;
		    		else
		    			lDataLengthLeft = (long)((_buf[iWaveHeaderLength - 4] & 0xFF) | ((_buf[iWaveHeaderLength - 3] & 0xFF) << 8) | 
		    					((_buf[iWaveHeaderLength - 2] & 0xFF) << 16) | ((_buf[iWaveHeaderLength - 1] & 0xFF) << 24)) & 0xFFFFFFFFL;
		    		
		    		// Only the first connection sets up the track, so a later stream with a
		    		// different rate or sample size still plays in the first format.
		    		if (track == null)
		    		{
		    			// _buf starts at the 'fmt ' block: low word of sample rate at 12, bits per sample at 22
		    			int iSampleRate = (_buf[12] & 0xFF) | ((_buf[13] & 0xFF) << 8);
		    			// The rate bytes 0x40 0x1F give 8000; any bits-per-sample value other than
		    			// 8 is played as 16-bit PCM.
		    			int iSampleSize = _buf[22];
		    			bInitialPlayFailed = false;
	
		    			// The header's channel count is not consulted; the track is always mono.
		    			int iChannelSetup = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	
		    			int iDataType;
		    			if (iSampleSize == 8)
		    				iDataType = AudioFormat.ENCODING_PCM_8BIT;
		    			else
		    				iDataType = AudioFormat.ENCODING_PCM_16BIT;
		    			iMinSize = AudioTrack.getMinBufferSize(iSampleRate, iChannelSetup, iDataType);
		    			// The track buffer is at least 8000 bytes even when the platform minimum
		    			// is smaller.
		    			track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, iChannelSetup, iDataType, iMinSize > 8000 ? iMinSize : 8000, AudioTrack.MODE_STREAM);
		    			track.play();
		    			
		    			_in_buf = AudioUtils.getMicrophoneInputBuffer(iMinSize);
		    		}
		    		
		    		// stream data
		    		while (!currThread.isInterrupted() && lDataLengthLeft > 0)
		    		{
			    		// Data is read only while playback is on; with it off, nothing is read or
			    		// written until it comes back on or the thread is interrupted.
			    		if (_bIsPlaybackOn)
			    		{
			    			int iLengthToRead;
			    			if (bChunked)
			    			{
				    			// Reads at most iMinSize bytes per pass, and fewer when less than
				    			// that remains of a declared length.
				    			if (lDataLengthLeft > iMinSize)
				    				iLengthToRead = iMinSize;
				    			else
				    				iLengthToRead = (int)lDataLengthLeft;
				    			byte[] tempBuf = ResourceUtils.readFromInputStreamChunked(in, iLengthToRead, bytesRead);
					    		int iBytesRead = bytesRead.get();
					    		// A null or empty chunk read ends this connection and leads to the
					    		// reconnect check.
					    		if (tempBuf == null || iBytesRead <= 0)
					    			break;
					    		lDataLengthLeft -= iBytesRead;
					    		track.write(tempBuf, 0, iBytesRead);
			    			}
			    			else
			    			{
				    			if (lDataLengthLeft > iMinSize)
				    				iLengthToRead = iMinSize;
				    			else
				    				iLengthToRead = (int)lDataLengthLeft;
					    		int iBytesRead = ResourceUtils.readIntoBuffer(in, _in_buf, 0, iLengthToRead);
					    		// A short read ends this connection without writing the partial
					    		// block.
					    		if (iBytesRead < iLengthToRead)
					    			break;
					    		
					    		lDataLengthLeft -= iBytesRead;
					    		track.write(_in_buf, 0, iBytesRead);
			    			}
			    		}
		    		}
		    	}
				catch (Exception e)
			    {
					Log.e(TAG, "exception", e);
				}
				finally
				{
					// Nulled after closing so the next connection attempt does not close them
					// again; on the override path response stays null and only the socket is
					// closed.
					WebCamUtils.close(response);
					response = null;
					CloseUtils.close(socket);
					socket = null;
				}

				// reconnect while audio is still wanted
				if (bInitialPlayFailed || !(_bIsPlaybackOn || _bIsRecordOn) || currThread.isInterrupted())
					break;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "exception", e);
		}
		finally
		{
			// The track outlives every reconnect, so it is stopped and released only here; errors
			// while doing so are ignored.
			if (track != null)
			{
				try
				{
					track.stop();
					track.release();
				}
				catch(Exception e) {}
			}
		}

		// Failed means no connection delivered a usable header; once the track existed, the end is
		// reported as stopped.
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
