/*
 * Streams camera audio both ways over one HTTP connection. Playback blocks are read from its input
 * and G.726-decoded into an AudioTrack, and microphone samples are G.726-encoded and written to
 * its output. The outer loop opens the connection and sets up the track, recorder and codecs. The
 * inner loop reads one playback block every third pass and sends one recorded chunk on every pass
 * while recording is on. When the stream ends or fails, the outer finally frees everything, and
 * the loop reconnects while a direction is still on.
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
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.SystemFeatureUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.WebCamUtils.CreateSocketResponse;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;

public class AudioPanasonicWvNpSeries extends AudioStub
{
	static final String TAG = AudioPanasonicWvNpSeries.class.getPackage().getName();

	public static int SOURCE_SAMPLE_RATE = 8000;
	public static int SOURCE_DEC_BITS = 4;

	String _strUrl;
	String _strUsername;
	String _strPassword;
	int _iSkipBytes;
	/**
	 * Passed as the last argument of g726_init for both the decoder and the encoder. It is 2
	 * unless setPackingAlignment changes it, and a change takes effect when the codecs are next
	 * initialised at the start of an outer pass.
	 */
	int _iPackingAlignment;

	public AudioPanasonicWvNpSeries(
			String strUrl,
			String strUsername,
			String strPassword,
			int iSkipBytes)
	{
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
		_iSkipBytes = iSkipBytes;
		_iPackingAlignment = 2;
	}

	public void setPackingAlignment(int val)
	{
		_iPackingAlignment = val;
	}

	short[] _record_in_buf, _playback_out_buf;
	byte[] _record_out_buf, _playback_in_buf;

	/**
	 * Set while the recording branch runs and cleared on the first pass without it.
	 */
	protected boolean _bIsCameraRecordOn;

	@Override
	public void run()
	{
		CreateSocketResponse playbackSocket = null;
		AudioTrack audioTrack = null;
		AudioRecord audioRecord = null;
		// Cleared only once the connection, track and recorder are all set up. If any setup step
		// exits first, the thread ends with failure callbacks.
		boolean bInitialPlayFailed = true;
		Thread currThread = Thread.currentThread();

		while (true)
		{
			try
			{
				playbackSocket =
						WebCamUtils.createSocketResponse(
								_strUrl, _strUsername,
								_strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);

				InputStream in = playbackSocket.getInputStream();
				OutputStream out = playbackSocket.getOutputStream();

				// This break leaves the outer loop, so a non-2xx reply is not retried.
				if (playbackSocket.getStatusCode() < 200 || playbackSocket.getStatusCode() > 299)
					break;

				NativeLib nativeLib;
				int audioTrackFrameSize;
				int audioTrackPlaySize;
				audioTrackFrameSize =
						AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// At least 8000 bytes, half a second of 16-bit mono at 8000 Hz.
				audioTrackPlaySize = audioTrackFrameSize > 8000 ? audioTrackFrameSize : 8000;
				audioTrack = new AudioTrack(
						AudioManager.STREAM_MUSIC,
						SOURCE_SAMPLE_RATE,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						audioTrackPlaySize,
						AudioTrack.MODE_STREAM);
				audioTrack.play();
				nativeLib = NativeLib.getNativeLib();

				NativeLib._g726DecoderState =
						nativeLib.g726_init(NativeLib._g726DecoderState, SOURCE_SAMPLE_RATE * SOURCE_DEC_BITS,
								0, _iPackingAlignment);

				int audioRecordFrameSize = 0;
				if (SystemFeatureUtils.hasSystemFeatureUsingCache(PackageManager.FEATURE_MICROPHONE))
				{
					// At least 3200, which is also the count passed to each recorder read below.
					audioRecordFrameSize =
							Math.max(
									AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT),
									640 * 5);
					_record_in_buf = AudioUtils.getRecordInputBuffer(audioRecordFrameSize);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(audioRecordFrameSize);

					audioRecord =
							new AudioRecord(AudioSource.MIC, 8000,
									AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, audioRecordFrameSize);
					audioRecord.startRecording();
					if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
					{
						break;
					}
				}

				// Initialised even without a microphone, at the same 32000 rate as the decoder.
				NativeLib._g726EncoderState =
						nativeLib.g726_init(NativeLib._g726EncoderState,
								SOURCE_SAMPLE_RATE * SOURCE_DEC_BITS, 0, _iPackingAlignment);
				bInitialPlayFailed = false;

				Ptr<Integer> ptrLen_Out = ThreadLocalVariables.getPtrInteger();
				// read one playback block for every few record blocks
				int iRecordToPlaybackRatio = 2;
				while (true)
				{
					if (currThread.isInterrupted())
						break;

					// Post-decrement: passes that see 2 and then 1 skip, and the third sees 0,
					// resets to 2 and reads a block. Playback is therefore read on every third
					// pass.
					if (iRecordToPlaybackRatio-- == 0)
					{
						iRecordToPlaybackRatio = 2;
						_playback_in_buf = AudioUtils.getNextBoundaryBlock(in, _iSkipBytes, ptrLen_Out, null);
						int iLen = ptrLen_Out.get();
						// Zero or negative means the stream ended or failed. The outer loop then
						// reconnects if a direction is on and the thread is not interrupted.
						if (iLen <= 0)
							break;

						if (iLen > 0)
							if (_bIsPlaybackOn && (!_bIsRecordOn || _bFullDuplex))
							{
								// Grown to fit the largest block, since each byte of 4-bit G.726
								// decodes to two samples.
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

					if (_bIsRecordOn && audioRecord != null)
					{
						if (!_bIsCameraRecordOn)
							_bIsCameraRecordOn = true;

						// Only the samples actually read are encoded, and a failed read sends
						// nothing.
						int len = audioRecord.read(_record_in_buf, 0, audioRecordFrameSize);
						if (len > 0)
						{
							int iLen_Out =
									nativeLib.g726_encode(NativeLib._g726EncoderState,
											_record_out_buf, _record_in_buf, len);
							// Encoded audio goes back over the playback connection's own output
							// stream.
							out.write(_record_out_buf, 0, iLen_Out);
						}
						else
						{
							Log.e(TAG, "no audiorecord samples!");
						}
					}
					else
					{
						if (_bIsCameraRecordOn)
							_bIsCameraRecordOn = false;
					}
				}
			}
			catch (Exception exc)
			{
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
			}
			// The thread ends after a setup failure, when both directions are off, or on
			// interrupt; otherwise it reconnects.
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
