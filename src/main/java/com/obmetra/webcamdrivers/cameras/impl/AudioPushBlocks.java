package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the audio blocks a driver pushes in with addPlaybackBlock (audio the driver demuxes from
 * its own stream), decoded as ENCODING says, into an AudioTrack. Talk-back is left to a
 * RecordOnlyDelegate. The subclasses for cameras with an audio stream of their own play the body
 * of an HTTP response instead (playback URL), or give their blocks through connectPlayback and
 * nextPlaybackBlock.
 */
public class AudioPushBlocks extends AudioStub
{
	static final String TAG = AudioPushBlocks.class.getPackage().getName();

	public enum ENCODING
	{
		PCM_16BIT, G711, G711a, G726_16K, G726_16K_LEFT, G726_24K, G726_32K, AMR_NB, AAC
	}

	/**
	 * Asked by the audio thread, before it plays, to initialize an AudioPushBlocks built without
	 * an encoding.
	 */
	public interface SetupCallback
	{
		public boolean setupAudioPushBlocks();
	}

	/** Blocks waiting to be played; later ones are dropped while it is full. */
	static final int MAX_QUEUED_BLOCKS = 64;
	/** Bytes of an octet-aligned RTP AMR-NB speech frame by frame type (RFC 4867), 0 for none. */
	static final int[] AMR_FRAME_BYTES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };
	/** The codec numbers of com.obmetra.libffmpeg.NativeLib.initAudioDecoder. */
	static final int FFMPEG_AAC = 0, FFMPEG_AMR_NB = 1;

	volatile ENCODING _encoding;
	int _iBlockSize;
	int _iSampleRate = 8000;
	int _iBitsPerSample;
	int _iChannels = 1;
	byte[] _extraData;
	byte[] _playback_in_buf;
	final LinkedBlockingQueue<byte[]> _blocks = new LinkedBlockingQueue<byte[]>(MAX_QUEUED_BLOCKS);

	String _strUrlPlayback, _strUsername, _strPassword;
	WebCamUtils.CreateSocketResponse _response;

	SetupCallback _setupCallback;
	AudioStub.RecordOnlyDelegate _recordOnlyDelegate;

	NativeLib _nativeLib;
	com.obmetra.libffmpeg.NativeLib _ffmpeg;
	long _lFfmpegDecoder;
	short[] _samples = new short[4096];
	ByteBuffer _pcm = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
	byte[] _amrFrame = new byte[32];

	/** Without an encoding yet: the SetupCallback initializes it. */
	public AudioPushBlocks()
	{
	}

	public AudioPushBlocks(ENCODING encoding, int iBlockSize)
	{
		initialize(encoding, iBlockSize);
	}

	/**
	 * For blocks of an RTSP stream: the sample rate, bits per sample and channels of its SDP, and
	 * for AAC its AudioSpecificConfig as extraData.
	 */
	public AudioPushBlocks(ENCODING encoding, int iSampleRate, int iBitsPerSample, int iChannels, int iBlockSize, byte[] extraData)
	{
		if (iSampleRate > 0)
			_iSampleRate = iSampleRate;
		_iBitsPerSample = iBitsPerSample;
		if (iChannels > 0)
			_iChannels = iChannels;
		_extraData = extraData;
		initialize(encoding, iBlockSize);
	}

	/** Plays the body of the HTTP response of strUrlPlayback, read in blocks of up to iBlockSize. */
	AudioPushBlocks(ENCODING encoding, int iBlockSize, String strUrlPlayback, String strUsername, String strPassword)
	{
		initialize(encoding, iBlockSize);
		_strUrlPlayback = strUrlPlayback;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	public void initialize(ENCODING encoding, int iBlockSize)
	{
		_iBlockSize = iBlockSize;
		_playback_in_buf = new byte[iBlockSize];
		_encoding = encoding;
	}

	public boolean isInitialized()
	{
		return _encoding != null;
	}

	public ENCODING getEncoding()
	{
		return _encoding;
	}

	/** A buffer of the block size for the driver to read a block into before adding it. */
	public byte[] getPlaybackInBuf()
	{
		return _playback_in_buf;
	}

	public void setSetupCallback(SetupCallback setupCallback)
	{
		_setupCallback = setupCallback;
	}

	public void setRecordOnlyDelegate(AudioStub.RecordOnlyDelegate recordOnlyDelegate)
	{
		_recordOnlyDelegate = recordOnlyDelegate;
	}

	public AudioStub.RecordOnlyDelegate getRecordOnlyDelegate()
	{
		return _recordOnlyDelegate;
	}

	/**
	 * Queues a copy of the block for playing. Dropped while playback is off, while recording
	 * silences playback, or when the player falls behind.
	 */
	public void addPlaybackBlock(byte[] buf, int iOffset, int iLength)
	{
		if (!_bIsPlaybackOn || (_bIsRecordOn && !_bFullDuplex) || buf == null || iLength <= 0)
			return;
		_blocks.offer(Arrays.copyOfRange(buf, iOffset, iOffset + iLength));
	}

	/** Requests the playback URL, if there is one; false when the camera doesn't answer 200. */
	boolean connectPlayback() throws Exception
	{
		if (_strUrlPlayback == null)
			return true;
		_response = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
		return _response.getStatusCode() == 200;
	}

	/**
	 * The next block to play: what the playback URL's body gives, else a pushed block, null when
	 * none came in time. Throws when the stream ends.
	 */
	byte[] nextPlaybackBlock() throws Exception
	{
		if (_response == null)
			return _blocks.poll(250, TimeUnit.MILLISECONDS);
		int iRead = _response.getInputStream().read(_playback_in_buf, 0, _iBlockSize);
		if (iRead < 0)
			throw new EOFException();
		return Arrays.copyOf(_playback_in_buf, iRead);
	}

	void disconnectPlayback()
	{
		WebCamUtils.close(_response);
		_response = null;
	}

	/** The rate of the decoded samples: the decoders other than G.711 give 8 kHz. */
	int getPlaybackSampleRate()
	{
		return _encoding == ENCODING.PCM_16BIT || _encoding == ENCODING.G711 || _encoding == ENCODING.G711a ? _iSampleRate : 8000;
	}

	/** Opens the decoder of the encoding; false when there is none. */
	boolean openDecoder()
	{
		_nativeLib = NativeLib.getNativeLib();
		switch (_encoding)
		{
		case G726_16K:
		case G726_16K_LEFT:
		case G726_24K:
		case G726_32K:
			int iBitRate = _encoding == ENCODING.G726_24K ? 24000 : _encoding == ENCODING.G726_32K ? 32000 : 16000;
			NativeLib._g726DecoderState = _nativeLib.g726_init(NativeLib._g726DecoderState, iBitRate, 0, _encoding == ENCODING.G726_16K_LEFT ? 1 : 2);
			return NativeLib._g726DecoderState != 0;
		case AAC:
		case AMR_NB:
			_ffmpeg = new com.obmetra.libffmpeg.NativeLib();
			_lFfmpegDecoder = _ffmpeg.initAudioDecoder(_encoding == ENCODING.AAC ? FFMPEG_AAC : FFMPEG_AMR_NB, 0, _iChannels,
					_iBitsPerSample * _iSampleRate / _iChannels, _iSampleRate, false, _extraData);
			return _lFfmpegDecoder != 0;
		default:
			return true;
		}
	}

	void closeDecoder()
	{
		if (_lFfmpegDecoder != 0)
		{
			_ffmpeg.deallocAudioDecoder(_lFfmpegDecoder);
			_lFfmpegDecoder = 0;
		}
	}

	/** Decodes one block and writes it to the track as 16-bit PCM. */
	void playBlock(AudioTrack track, byte[] in, int iLength)
	{
		if (_encoding == ENCODING.PCM_16BIT)
		{
			track.write(in, 0, iLength);
			return;
		}
		if (_samples.length < iLength * 4)
			_samples = new short[iLength * 4];
		int iSamples = 0;
		switch (_encoding)
		{
		case G711:
			_nativeLib.g711_ulaw2linearBlock(in, 0, iLength, _samples);
			iSamples = iLength;
			break;
		case G711a:
			_nativeLib.g711_alaw2linearBlock(in, iLength, _samples);
			iSamples = iLength;
			break;
		case AAC:
			if (_ffmpeg.decodeAudio(_lFfmpegDecoder, in, 0, iLength, _samples, 0, _samples.length * 2) >= 0)
				iSamples = _ffmpeg.getResampledShortSize(_lFfmpegDecoder);
			break;
		case AMR_NB:
			iSamples = decodeAmr(in, iLength);
			break;
		default:
			iSamples = _nativeLib.g726_decode(NativeLib._g726DecoderState, _samples, in, 0, iLength);
			break;
		}
		if (iSamples <= 0)
			return;
		if (_pcm.capacity() < iSamples * 2)
			_pcm = ByteBuffer.allocate(iSamples * 2).order(ByteOrder.LITTLE_ENDIAN);
		_pcm.clear();
		_pcm.asShortBuffer().put(_samples, 0, iSamples);
		track.write(_pcm.array(), 0, iSamples * 2);
	}

	/**
	 * An octet-aligned RTP AMR-NB payload: a CMR byte, the table of contents (one byte a frame,
	 * bit 0x80 set while more follow), then the frames. Each frame goes to the decoder with its
	 * table-of-contents byte in front, as AMR files store it. Returns the samples decoded.
	 */
	int decodeAmr(byte[] in, int iLength)
	{
		int iTocEnd = 1;
		while (iTocEnd < iLength && (in[iTocEnd] & 0x80) != 0)
			iTocEnd++;
		int iData = iTocEnd + 1;
		int iSamples = 0;
		for (int iToc = 1; iToc <= iTocEnd && iToc < iLength; iToc++)
		{
			int iFrameBytes = AMR_FRAME_BYTES[(in[iToc] >> 3) & 0x0F];
			if (iData + iFrameBytes > iLength)
				break;
			_amrFrame[0] = (byte) (in[iToc] & 0x7F);
			System.arraycopy(in, iData, _amrFrame, 1, iFrameBytes);
			iData += iFrameBytes;
			if (_ffmpeg.decodeAudio(_lFfmpegDecoder, _amrFrame, 0, iFrameBytes + 1, _samples, iSamples, (_samples.length - iSamples) * 2) >= 0)
				iSamples += _ffmpeg.getResampledShortSize(_lFfmpegDecoder);
		}
		return iSamples;
	}

	@Override
	public void run()
	{
		boolean bInitialPlayFailed = true;
		AudioTrack track = null;
		Thread currThread = Thread.currentThread();
		try
		{
			if (!isInitialized() && _setupCallback != null)
				_setupCallback.setupAudioPushBlocks();
			if (connectPlayback() && isInitialized() && openDecoder())
			{
				recordAudioInitialize(this);
				int iSampleRate = getPlaybackSampleRate();
				int iMinSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(8000, iMinSize), AudioTrack.MODE_STREAM);
				track.play();
				bInitialPlayFailed = false;

				while ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted())
				{
					if (_bIsRecordOn)
					{
						if (!_bFullDuplex)
							_blocks.clear();
						// As in AudioFfmpeg: a failed talk-back is told while playback goes on,
						// and ends the thread otherwise.
						if (!recordSocketPlay())
						{
							if (!_bIsPlaybackOn)
								break;
							notifyRecordFailed();
						}
						if (!_bFullDuplex)
							continue;
					}
					else if (!_bFullDuplex)
					{
						recordSocketStop();
					}
					byte[] block = nextPlaybackBlock();
					if (block != null && _bIsPlaybackOn && _bAudioFocusGained)
						playBlock(track, block, block.length);
				}
			}
		}
		catch (InterruptedException e)
		{
			// stopped
		}
		catch (Exception e)
		{
			Log.e(TAG, "exception", e);
		}
		finally
		{
			disconnectPlayback();
			recordSocketStop();
			recordAudioDispose();
			closeDecoder();
			CloseUtils.close(track);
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

	void recordAudioInitialize(AudioStub audio)
	{
		if (_recordOnlyDelegate != null)
			_recordOnlyDelegate.recordAudioInitialize(audio);
	}

	/** Without a delegate there is no talk-back. */
	boolean recordSocketPlay() throws Exception
	{
		return _recordOnlyDelegate != null && _recordOnlyDelegate.recordSocketPlay();
	}

	void recordSocketStop()
	{
		if (_recordOnlyDelegate != null)
			_recordOnlyDelegate.recordSocketStop();
	}

	void recordAudioDispose()
	{
		if (_recordOnlyDelegate != null)
			_recordOnlyDelegate.recordAudioDispose();
	}
}
