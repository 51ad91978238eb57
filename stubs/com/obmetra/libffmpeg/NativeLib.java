/*
 * Stand-in for the maker's FFmpeg JNI library, which can't be had, on bytedeco's FFmpeg: see the class comment.
 */
package com.obmetra.libffmpeg;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swresample.*;
import static org.bytedeco.ffmpeg.global.swscale.*;

import android.graphics.Bitmap;
import android.util.Log;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVCodecParserContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVIOInterruptCB;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.ShortPointer;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the maker's FFmpeg JNI library (com.obmetra.libffmpeg.NativeLib, which can't be
 * had), with the members the program calls, handing on to bytedeco's FFmpeg:
 * - containers (RTSP, HTTP, files): demuxed, the video decoded into the caller's Bitmap and the
 *   audio to 16-bit mono PCM at 8 kHz;
 * - video decoders: raw H.264, MPEG-4 or H.265 frames decoded into the caller's Bitmap;
 * - audio decoders: AAC and AMR-NB frames to 16-bit mono PCM at 8 kHz;
 * - container encoders: Bitmaps encoded into a video file.
 * A handle (long) is the key of its Java object in a table; 0 is none.
 */
public class NativeLib {
	static final String TAG = "libffmpeg.NativeLib";

	/** Whether FFmpeg's native libraries loaded; without them no handle is made. */
	public static boolean _bNativeLoaded;

	/** What connectContainer returns when the camera refuses the credentials (HTTP/RTSP 401). */
	static final int ERR_UNAUTHORIZED = -826143872;
	/** connectContainer returns ERR_CONNECT + AVERROR(errno) for a system error while opening. */
	static final int ERR_CONNECT = -901000;
	/** readNextPacket returns ERR_READ + AVERROR(errno) for a system error while reading. */
	static final int ERR_READ = -9990000;
	/** The stream choice that leaves a stream out; -1 picks the best one. */
	static final int NO_STREAM = -9999;
	/** At most this many bytes of decoded audio wait for the caller (2 s at 8 kHz). */
	static final int MAX_AUDIO_BUF_LEN = 32000;
	static final int AUDIO_SAMPLE_RATE = 8000;
	/** AV_FRAME_FLAG_CORRUPT, which bytedeco leaves out. */
	static final int FRAME_FLAG_CORRUPT = 1;
	static final int IO_TIMEOUT_MICROS = 10000000;
	/** Stream analysis before the first frame: 1 s (FFmpeg's own 5 s is long for a live view). */
	static final int ANALYZE_MICROS = 1000000;

	static AVIOInterruptCB.Callback_Pointer g_interruptCallback;

	static {
		try {
			Loader.load(org.bytedeco.ffmpeg.global.avformat.class);
			Loader.load(org.bytedeco.ffmpeg.global.swscale.class);
			Loader.load(org.bytedeco.ffmpeg.global.swresample.class);
			av_log_set_level(AV_LOG_FATAL);
			avformat_network_init();
			// one callback for every container: its opaque pointer is the container's flag
			g_interruptCallback = new AVIOInterruptCB.Callback_Pointer() {
				@Override
				public int call(Pointer opaque) {
					return opaque != null && new IntPointer(opaque).get() != 0 ? 1 : 0;
				}
			};
			_bNativeLoaded = true;
		}
		catch (Throwable t) {
			Log.e(TAG, "FFmpeg failed to load", t);
		}
	}

	static final Map<Long, Object> g_handles = new ConcurrentHashMap<Long, Object>();
	static final AtomicLong g_lNextHandle = new AtomicLong(1);

	static long addHandle(Object o) {
		long lHandle = g_lNextHandle.getAndIncrement();
		g_handles.put(lHandle, o);
		return lHandle;
	}

	static <T> T get(long lHandle, Class<T> type) {
		Object o = g_handles.get(lHandle);
		return type.isInstance(o) ? type.cast(o) : null;
	}

	/** A decoder for a container's stream, or null. */
	static AVCodecContext openDecoder(AVCodecParameters par) {
		AVCodec codec = avcodec_find_decoder(par.codec_id());
		if (codec == null)
			return null;
		AVCodecContext ctx = avcodec_alloc_context3(codec);
		if (avcodec_parameters_to_context(ctx, par) < 0 || avcodec_open2(ctx, codec, (AVDictionary) null) < 0) {
			avcodec_free_context(ctx);
			return null;
		}
		return ctx;
	}

	static void setExtraData(AVCodecContext ctx, byte[] extraData, int iLength) {
		if (extraData == null || iLength <= 0)
			return;
		BytePointer data = new BytePointer(av_mallocz(iLength + AV_INPUT_BUFFER_PADDING_SIZE));
		data.put(extraData, 0, iLength);
		ctx.extradata(data).extradata_size(iLength);
	}

	/**
	 * The newest decoded picture of a decoder, and its conversion into Bitmaps. Its methods hold its
	 * lock, and after free they find no picture: a thread still holding it can't reach freed memory.
	 */
	static class Picture {
		AVFrame frame = av_frame_alloc(), received = av_frame_alloc();
		boolean bReady;
		SwsContext sws;
		BytePointer bgra = new BytePointer(0L);
		int[] pixels = new int[0];

		/** Takes every frame the decoder has, keeping the last; true when one came. */
		synchronized boolean receive(AVCodecContext ctx) {
			if (frame == null)
				return false;
			boolean bGot = false;
			while (avcodec_receive_frame(ctx, received) >= 0) {
				av_frame_unref(frame);
				av_frame_move_ref(frame, received);
				bGot = bReady = true;
			}
			return bGot;
		}

		synchronized boolean isReady() {
			return bReady;
		}

		synchronized int width() {
			return frame != null ? frame.width() : 0;
		}

		synchronized int height() {
			return frame != null ? frame.height() : 0;
		}

		synchronized boolean isPorB() {
			return bReady && (frame.pict_type() == AV_PICTURE_TYPE_P || frame.pict_type() == AV_PICTURE_TYPE_B);
		}

		/** A picture decoded with errors, such as a missing reference, shows stale blocks. */
		synchronized boolean isStale() {
			return bReady && ((frame.flags() & FRAME_FLAG_CORRUPT) != 0 || frame.decode_error_flags() != 0);
		}

		/**
		 * Scales the waiting picture into the Bitmap, at the Bitmap's size, and returns the
		 * Bitmap's byte count; 0 when no picture waits.
		 */
		synchronized int toBitmap(Bitmap bitmap) {
			if (!bReady || bitmap == null)
				return 0;
			int iWidth = bitmap.getWidth(), iHeight = bitmap.getHeight();
			sws = sws_getCachedContext(sws, frame.width(), frame.height(), frame.format(),
					iWidth, iHeight, AV_PIX_FMT_BGRA, SWS_BILINEAR, null, null, (DoublePointer) null);
			if (sws == null)
				return 0;
			long lBytes = 4L * iWidth * iHeight;
			if (bgra.capacity() < lBytes) {
				bgra.close();
				bgra = new BytePointer(lBytes);
			}
			sws_scale(sws, frame.data(), frame.linesize(), 0, frame.height(),
					new PointerPointer<BytePointer>(1).put(bgra), new IntPointer(1).put(iWidth * 4));
			if (pixels.length < iWidth * iHeight)
				pixels = new int[iWidth * iHeight];
			// B, G, R, A bytes read as little-endian ints are Android's ARGB colours
			new IntPointer(bgra).get(pixels, 0, iWidth * iHeight);
			bitmap.setPixels(pixels, 0, iWidth, 0, 0, iWidth, iHeight);
			bReady = false;
			return bitmap.getByteCount();
		}

		synchronized void free() {
			if (frame == null)
				return;
			av_frame_free(frame);
			av_frame_free(received);
			frame = received = null;
			bReady = false;
			sws_freeContext(sws);
			sws = null;
			bgra.close();
		}
	}

	/** Converts decoded audio frames to 16-bit mono PCM at 8 kHz. */
	static class Resampler {
		SwrContext swr;
		BytePointer out = new BytePointer(0L);

		/** Converts the frame into out; returns the number of bytes. */
		int convert(AVFrame frame) {
			if (swr == null) {
				AVChannelLayout mono = new AVChannelLayout();
				av_channel_layout_default(mono, 1);
				swr = new SwrContext((Pointer) null);
				if (swr_alloc_set_opts2(swr, mono, AV_SAMPLE_FMT_S16, AUDIO_SAMPLE_RATE, frame.ch_layout(),
						frame.format(), frame.sample_rate(), 0, null) < 0 || swr_init(swr) < 0) {
					swr_free(swr);
					swr = null;
					return 0;
				}
			}
			int iMaxSamples = swr_get_out_samples(swr, frame.nb_samples());
			if (iMaxSamples <= 0)
				return 0;
			if (out.capacity() < iMaxSamples * 2L) {
				out.close();
				out = new BytePointer(iMaxSamples * 2L);
			}
			int iSamples = swr_convert(swr, new PointerPointer<BytePointer>(1).put(out), iMaxSamples,
					frame.extended_data(), frame.nb_samples());
			return Math.max(0, iSamples) * 2;
		}

		void free() {
			if (swr != null)
				swr_free(swr);
			swr = null;
			out.close();
		}
	}

	// containers

	/** One opened URL or file with its video and audio decoders. */
	static class Container {
		final String _strUrl;
		final int _iVideoStream, _iAudioStream;
		final IntPointer _interrupt = new IntPointer(1).put(0);
		AVFormatContext fmt;
		AVCodecContext video, audio;
		int iVideoIndex = -1, iAudioIndex = -1;
		AVPacket pkt = av_packet_alloc();
		AVFrame audioFrame = av_frame_alloc();
		Picture picture = new Picture();
		Resampler resampler = new Resampler();
		byte[] pcm = new byte[MAX_AUDIO_BUF_LEN];
		int iPcmLength;
		int iImageBufferKiloBytes;
		float fMaxAnalyzeDurationMultiplier = 1;
		boolean bDelayVideoUntilAudioEmptied, bIgnoreInitialNonKeyFrames, bKeyFrameSeen, bForceHttp10;

		Container(String strUrl, int iVideoStream, int iAudioStream) {
			_strUrl = strUrl;
			_iVideoStream = iVideoStream;
			_iAudioStream = iAudioStream;
		}

		/**
		 * Opens the URL; an RTSP URL ending in ?tcp or ?http (or &tcp, &http) uses that
		 * transport. Returns bit 0 for a video stream and bit 1 for an audio stream, or an error.
		 */
		synchronized int connect() {
			String strUrl = _strUrl;
			AVDictionary opts = new AVDictionary(null);
			if (strUrl.startsWith("rtsp")) {
				for (String strTransport : new String[] {"tcp", "http"}) {
					if (strUrl.endsWith("?" + strTransport) || strUrl.endsWith("&" + strTransport)) {
						strUrl = strUrl.substring(0, strUrl.length() - strTransport.length() - 1);
						av_dict_set(opts, "rtsp_transport", strTransport, 0);
					}
				}
				av_dict_set(opts, "timeout", String.valueOf(IO_TIMEOUT_MICROS), 0);
			}
			else {
				av_dict_set(opts, "rw_timeout", String.valueOf(IO_TIMEOUT_MICROS), 0);
				if (bForceHttp10 && strUrl.startsWith("http"))
					av_dict_set(opts, "headers", "Connection: close\r\n", 0);
			}
			if (iImageBufferKiloBytes > 0)
				av_dict_set(opts, "buffer_size", String.valueOf(iImageBufferKiloBytes * 1024), 0);
			av_dict_set(opts, "analyzeduration", String.valueOf((long) (ANALYZE_MICROS * fMaxAnalyzeDurationMultiplier)), 0);

			fmt = avformat_alloc_context();
			fmt.interrupt_callback().callback(g_interruptCallback).opaque(_interrupt);
			int iRet = avformat_open_input(fmt, strUrl, null, opts);
			av_dict_free(opts);
			if (iRet < 0) {
				// a failed open frees the context
				fmt = null;
				return iRet == AVERROR_HTTP_UNAUTHORIZED ? ERR_UNAUTHORIZED : iRet > -4096 ? ERR_CONNECT + iRet : iRet;
			}
			iRet = avformat_find_stream_info(fmt, (PointerPointer) null);
			if (iRet < 0)
				return iRet > -4096 ? ERR_CONNECT + iRet : iRet;

			int iResult = 0;
			if (_iVideoStream != NO_STREAM) {
				iVideoIndex = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, _iVideoStream, -1, (AVCodec) null, 0);
				if (iVideoIndex >= 0)
					video = openDecoder(fmt.streams(iVideoIndex).codecpar());
				if (video != null)
					iResult |= 1;
			}
			if (_iAudioStream != NO_STREAM) {
				iAudioIndex = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, _iAudioStream, -1, (AVCodec) null, 0);
				if (iAudioIndex >= 0)
					audio = openDecoder(fmt.streams(iAudioIndex).codecpar());
				if (audio != null)
					iResult |= 2;
			}
			return iResult;
		}

		/** Reads and decodes one packet; returns 0, or an error. */
		synchronized int readNextPacket() {
			if (fmt == null)
				return AVERROR_EOF;
			int iRet = av_read_frame(fmt, pkt);
			if (iRet < 0)
				return iRet > -4096 ? ERR_READ + iRet : iRet;
			try {
				if (pkt.stream_index() == iVideoIndex && video != null) {
					if (bIgnoreInitialNonKeyFrames && !bKeyFrameSeen && (pkt.flags() & AV_PKT_FLAG_KEY) == 0)
						return 0;
					bKeyFrameSeen = true;
					if (avcodec_send_packet(video, pkt) >= 0)
						picture.receive(video);
				}
				else if (pkt.stream_index() == iAudioIndex && audio != null) {
					if (avcodec_send_packet(audio, pkt) >= 0) {
						while (avcodec_receive_frame(audio, audioFrame) >= 0) {
							addPcm(resampler.convert(audioFrame));
							av_frame_unref(audioFrame);
						}
					}
				}
			}
			finally {
				av_packet_unref(pkt);
			}
			return 0;
		}

		/** Queues the resampler's output, dropping the oldest audio past MAX_AUDIO_BUF_LEN. */
		void addPcm(int iBytes) {
			iBytes = Math.min(iBytes, pcm.length);
			int iDrop = iPcmLength + iBytes - pcm.length;
			if (iDrop > 0) {
				System.arraycopy(pcm, iDrop, pcm, 0, iPcmLength - iDrop);
				iPcmLength -= iDrop;
			}
			resampler.out.position(0).get(pcm, iPcmLength, iBytes);
			iPcmLength += iBytes;
		}

		synchronized int takePcm(byte[] buf, int iMaxLength) {
			int iLength = Math.min(iPcmLength, Math.min(iMaxLength, buf.length)) & ~1;
			System.arraycopy(pcm, 0, buf, 0, iLength);
			System.arraycopy(pcm, iLength, pcm, 0, iPcmLength - iLength);
			iPcmLength -= iLength;
			return iLength;
		}

		synchronized boolean isVideoReady() {
			return picture.isReady() && !(bDelayVideoUntilAudioEmptied && iPcmLength > 0);
		}

		synchronized void disconnect() {
			// a null context must not reach FFmpeg's free functions
			if (video != null)
				avcodec_free_context(video);
			if (audio != null)
				avcodec_free_context(audio);
			video = audio = null;
			if (fmt != null)
				avformat_close_input(fmt);
			fmt = null;
			iPcmLength = 0;
		}

		synchronized void free() {
			disconnect();
			av_packet_free(pkt);
			av_frame_free(audioFrame);
			picture.free();
			resampler.free();
			// _interrupt stays for the garbage collector: another thread may still set it
		}
	}

	/**
	 * A container for the URL or file. iVideoStream and iAudioStream are -1 for the best stream of
	 * each kind, -9999 to leave it out. iWidth and iHeight are not needed: each picture is scaled
	 * to the Bitmap it is copied into.
	 */
	public long initContainerPath(String strUrl, int iWidth, int iHeight, int iVideoStream, int iAudioStream) {
		if (!_bNativeLoaded || strUrl == null)
			return 0;
		return addHandle(new Container(strUrl, iVideoStream, iAudioStream));
	}

	public void setImageBufferKiloBytes(long lCtx, int iKiloBytes) {
		Container c = get(lCtx, Container.class);
		if (c != null)
			c.iImageBufferKiloBytes = iKiloBytes;
	}

	/** While decoded audio waits, a decoded picture isn't reported ready. */
	public void setDelayVideoUntilAudioEmptied(long lCtx) {
		Container c = get(lCtx, Container.class);
		if (c != null)
			c.bDelayVideoUntilAudioEmptied = true;
	}

	/** Video packets before the first key frame are dropped undecoded. */
	public void setIgnoreInitialNonKeyFrames(long lCtx) {
		Container c = get(lCtx, Container.class);
		if (c != null)
			c.bIgnoreInitialNonKeyFrames = true;
	}

	/**
	 * Every caller passes 3 (RGB 565) and copies into RGB_565 Bitmaps: the pixel layout is taken
	 * from the Bitmap itself.
	 */
	public void setContainerDestVideoColorSpace(long lCtx, int iColorSpace) {
	}

	/** Multiplies the 1 second of stream analysis before the first frame. */
	public void setMaxAnalyzeDurationMultiplier(long lCtx, float fMultiplier) {
		Container c = get(lCtx, Container.class);
		if (c != null)
			c.fMaxAnalyzeDurationMultiplier = fMultiplier;
	}

	/** HTTP URLs ask the server to close the connection after the reply, as HTTP/1.0 does. */
	public void forceHttp10(long lCtx) {
		Container c = get(lCtx, Container.class);
		if (c != null)
			c.bForceHttp10 = true;
	}

	public int connectContainer(long lCtx) {
		Container c = get(lCtx, Container.class);
		return c != null ? c.connect() : -1;
	}

	public int readNextPacket(long lCtx) {
		Container c = get(lCtx, Container.class);
		return c != null ? c.readNextPacket() : -1;
	}

	/** The number of bytes of decoded audio waiting. */
	public int isAudioReady(long lCtx) {
		Container c = get(lCtx, Container.class);
		return c != null ? c.iPcmLength : 0;
	}

	public boolean isVideoReady(long lCtx) {
		Container c = get(lCtx, Container.class);
		return c != null && c.isVideoReady();
	}

	public int getMaxAudioBufLen() {
		return MAX_AUDIO_BUF_LEN;
	}

	/** Moves waiting audio (16-bit PCM, 8 kHz mono) to buf[0...]; returns the number of bytes. */
	public int getDecodedAudio(long lCtx, byte[] buf, int iMaxLength) {
		Container c = get(lCtx, Container.class);
		return c != null ? c.takePcm(buf, iMaxLength) : 0;
	}

	/** As getDecodedAudio, into the buffer from index 0, up to its capacity. */
	public int getDecodedAudioDirect(long lCtx, ByteBuffer buf) {
		byte[] bytes = new byte[buf.capacity()];
		int iLength = getDecodedAudio(lCtx, bytes, bytes.length);
		ByteBuffer dup = buf.duplicate();
		dup.clear();
		dup.put(bytes, 0, iLength);
		return iLength;
	}

	public void clearDecodedAudio(long lCtx) {
		Container c = get(lCtx, Container.class);
		if (c != null) {
			synchronized (c) {
				c.iPcmLength = 0;
			}
		}
	}

	/** The picture of a container's or a video decoder's handle. */
	static Picture getPicture(long lCtx) {
		Object o = g_handles.get(lCtx);
		return o instanceof Container ? ((Container) o).picture : o instanceof VideoDecoder ? ((VideoDecoder) o).picture : null;
	}

	public boolean isContainerVideoStale(long lCtx) {
		Picture picture = getPicture(lCtx);
		return picture != null && picture.isStale();
	}

	/** Whether the waiting picture is a P or B frame. */
	public boolean isContainerVideoFramePorB(long lCtx) {
		Picture picture = getPicture(lCtx);
		return picture != null && picture.isPorB();
	}

	public int getDecodedVideoWidth(long lCtx) {
		Picture picture = getPicture(lCtx);
		return picture != null ? picture.width() : 0;
	}

	public int getDecodedVideoHeight(long lCtx) {
		Picture picture = getPicture(lCtx);
		return picture != null ? picture.height() : 0;
	}

	/** Copies the waiting picture into the Bitmap; returns the Bitmap's byte count, 0 if none. */
	public int getDecodedVideoRGBBitmap(long lCtx, Bitmap bitmap) {
		Picture picture = getPicture(lCtx);
		return picture != null ? picture.toBitmap(bitmap) : 0;
	}

	/** Makes a blocking open or read of the container give up at once; any thread may call it. */
	public void interruptToStopContainer(long lCtx) {
		Container c = get(lCtx, Container.class);
		if (c != null)
			c._interrupt.put(0, 1);
	}

	public void disconnectContainer(long lCtx) {
		Container c = get(lCtx, Container.class);
		if (c != null)
			c.disconnect();
	}

	public void deallocContainer(long lCtx) {
		Object o = g_handles.remove(lCtx);
		if (o instanceof Container)
			((Container) o).free();
	}

	// video decoders

	/** A decoder of raw video frames (Annex B H.264 or H.265, MPEG-4 part 2). */
	static class VideoDecoder {
		final int _iCodecType;
		AVCodecContext ctx;
		AVCodecParserContext parser;
		AVPacket pkt = av_packet_alloc();
		Picture picture = new Picture();
		BytePointer in = new BytePointer(0L);
		PointerPointer<BytePointer> parsedData = new PointerPointer<BytePointer>(1);
		IntPointer parsedSize = new IntPointer(1);

		VideoDecoder(int iCodecType) {
			_iCodecType = iCodecType;
		}

		/**
		 * Parses the bytes into frames and decodes each; returns the bytes taken. The end of the
		 * caller's bytes ends the frame in progress, so a buffer holding one whole frame gives
		 * its picture at once.
		 */
		synchronized int decode(byte[] buf, int iOffset, int iLength) {
			if (ctx == null)
				return -1;
			if (iLength <= 0)
				return 0;
			if (in.capacity() < iLength + AV_INPUT_BUFFER_PADDING_SIZE) {
				in.close();
				in = new BytePointer(iLength + AV_INPUT_BUFFER_PADDING_SIZE);
			}
			in.position(0).put(buf, iOffset, iLength);
			Pointer.memset(new BytePointer(in).position(iLength), 0, AV_INPUT_BUFFER_PADDING_SIZE);
			// right after ending a frame the parser may take nothing at first
			int iTaken = 0;
			for (int iTry = 0; iTaken == 0 && iTry < 2; iTry++) {
				iTaken = av_parser_parse2(parser, ctx, parsedData, parsedSize, in.position(0), iLength,
						AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
				if (iTaken < 0)
					return iTaken;
				decodeParsed();
			}
			if (iTaken >= iLength) {
				av_parser_parse2(parser, ctx, parsedData, parsedSize, null, 0, AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
				decodeParsed();
			}
			return iTaken;
		}

		void decodeParsed() {
			int iSize = parsedSize.get();
			if (iSize <= 0)
				return;
			pkt.data(parsedData.get(BytePointer.class, 0)).size(iSize);
			if (avcodec_send_packet(ctx, pkt) >= 0)
				picture.receive(ctx);
		}

		synchronized void free() {
			if (ctx == null)
				return;
			avcodec_free_context(ctx);
			av_parser_close(parser);
			av_packet_free(pkt);
			ctx = null;
			parser = null;
			picture.free();
			in.close();
		}
	}

	/**
	 * A decoder of raw frames: codec type 0 is H.264, 1 MPEG-4 part 2, 4 H.265. iWidth, iHeight and
	 * the colour space aren't needed: pictures are scaled to the Bitmap they are copied into.
	 * Returns 0 when the codec is unknown or can't open.
	 */
	public long initVideoDecoder(int iCodecType, int iColorSpace, int iWidth, int iHeight, byte[] extraData, int iExtraDataLength) {
		if (!_bNativeLoaded)
			return 0;
		int iCodecId = iCodecType == 0 ? AV_CODEC_ID_H264 : iCodecType == 1 ? AV_CODEC_ID_MPEG4 : iCodecType == 4 ? AV_CODEC_ID_HEVC : AV_CODEC_ID_NONE;
		AVCodec codec = avcodec_find_decoder(iCodecId);
		if (codec == null)
			return 0;
		VideoDecoder decoder = new VideoDecoder(iCodecType);
		decoder.ctx = avcodec_alloc_context3(codec);
		// each picture comes out with its frame, as the callers show it at once
		decoder.ctx.flags(decoder.ctx.flags() | AV_CODEC_FLAG_LOW_DELAY);
		setExtraData(decoder.ctx, extraData, iExtraDataLength);
		decoder.parser = av_parser_init(iCodecId);
		if (decoder.parser == null || avcodec_open2(decoder.ctx, codec, (AVDictionary) null) < 0) {
			decoder.free();
			return 0;
		}
		return addHandle(decoder);
	}

	/** 0 for an opened decoder, negative for a handle that holds none. */
	public int getInitVideoResult(long lCtx) {
		return get(lCtx, VideoDecoder.class) != null ? 0 : -1;
	}

	/** See setContainerDestVideoColorSpace. */
	public void setDestVideoColorSpace(long lCtx, int iColorSpace) {
	}

	public int getCodecType(long lCtx) {
		VideoDecoder d = get(lCtx, VideoDecoder.class);
		return d != null ? d._iCodecType : -1;
	}

	/** Decodes from buf[lOffset] on; returns the bytes taken (call again for the rest), or an error. */
	public int decodeFrame(long lCtx, byte[] buf, long lOffset, long lLength) {
		VideoDecoder d = get(lCtx, VideoDecoder.class);
		return d != null ? d.decode(buf, (int) lOffset, (int) lLength) : -1;
	}

	public int decodeFrameDirect(long lCtx, ByteBuffer buf, long lOffset, long lLength) {
		byte[] bytes = new byte[(int) lLength];
		ByteBuffer dup = buf.duplicate();
		dup.clear();
		dup.position((int) lOffset);
		dup.get(bytes);
		return decodeFrame(lCtx, bytes, 0, lLength);
	}

	public boolean isFrameReady(long lCtx) {
		Picture picture = getPicture(lCtx);
		return picture != null && picture.isReady();
	}

	// a decoder's picture is read as a container's is

	public boolean isVideoStale(long lCtx) {
		return isContainerVideoStale(lCtx);
	}

	public int getDecodedFrameWidth(long lCtx) {
		return getDecodedVideoWidth(lCtx);
	}

	public int getDecodedFrameHeight(long lCtx) {
		return getDecodedVideoHeight(lCtx);
	}

	public int getDecodedFrameRGBBitmap(long lCtx, Bitmap bitmap) {
		return getDecodedVideoRGBBitmap(lCtx, bitmap);
	}

	public void deallocVideoDecoder(long lCtx) {
		Object o = g_handles.remove(lCtx);
		if (o instanceof VideoDecoder)
			((VideoDecoder) o).free();
	}

	// audio decoders

	/** An AAC or AMR-NB decoder giving 16-bit mono PCM at 8 kHz. */
	static class AudioDecoder {
		AVCodecContext ctx;
		AVPacket pkt = av_packet_alloc();
		AVFrame frame = av_frame_alloc();
		Resampler resampler = new Resampler();
		BytePointer in = new BytePointer(0L);
		int iResampledShorts;

		/** Decodes the bytes into out[iOutOffset...]; returns the bytes taken, or an error. */
		synchronized int decode(byte[] buf, int iOffset, int iLength, short[] out, int iOutOffset, int iOutMaxBytes) {
			iResampledShorts = 0;
			if (ctx == null)
				return -1;
			if (iLength <= 0)
				return 0;
			if (in.capacity() < iLength + AV_INPUT_BUFFER_PADDING_SIZE) {
				in.close();
				in = new BytePointer(iLength + AV_INPUT_BUFFER_PADDING_SIZE);
				in.fill(0);
			}
			in.position(0).put(buf, iOffset, iLength);
			pkt.data(in.position(0)).size(iLength);
			int iRet = avcodec_send_packet(ctx, pkt);
			if (iRet < 0)
				return iRet;
			int iMaxShorts = Math.min(iOutMaxBytes / 2, out.length - iOutOffset);
			while (avcodec_receive_frame(ctx, frame) >= 0) {
				int iShorts = Math.min(resampler.convert(frame) / 2, iMaxShorts - iResampledShorts);
				new ShortPointer(resampler.out.position(0)).get(out, iOutOffset + iResampledShorts, iShorts);
				iResampledShorts += iShorts;
				av_frame_unref(frame);
			}
			return iLength;
		}

		synchronized void free() {
			if (ctx == null)
				return;
			avcodec_free_context(ctx);
			av_packet_free(pkt);
			av_frame_free(frame);
			ctx = null;
			resampler.free();
			in.close();
		}
	}

	/**
	 * Codec type 0 is AAC, extraData being its AudioSpecificConfig; 1 is AMR-NB, one frame a call
	 * with its table-of-contents byte in front (AudioPushBlocks uses both). The output is always
	 * 16-bit mono PCM at 8 kHz, whatever iOutFormat and bFlag say (every caller passes 0 and
	 * false). Returns 0 when the decoder can't open.
	 */
	public long initAudioDecoder(int iCodecType, int iOutFormat, int iChannels, int iBitRatePerChannel, int iSampleRate, boolean bFlag, byte[] extraData) {
		if (!_bNativeLoaded || iCodecType < 0 || iCodecType > 1)
			return 0;
		AVCodec codec = avcodec_find_decoder(iCodecType == 0 ? AV_CODEC_ID_AAC : AV_CODEC_ID_AMR_NB);
		AudioDecoder decoder = new AudioDecoder();
		decoder.ctx = avcodec_alloc_context3(codec);
		decoder.ctx.sample_rate(iSampleRate);
		av_channel_layout_default(decoder.ctx.ch_layout(), Math.max(1, iChannels));
		decoder.ctx.bit_rate((long) iBitRatePerChannel * Math.max(1, iChannels));
		if (extraData != null)
			setExtraData(decoder.ctx, extraData, extraData.length);
		if (avcodec_open2(decoder.ctx, codec, (AVDictionary) null) < 0) {
			decoder.free();
			return 0;
		}
		return addHandle(decoder);
	}

	/** Decodes iLength bytes into out[iOutOffset...]; returns the bytes taken, or an error. */
	public int decodeAudio(long lCtx, byte[] buf, int iOffset, int iLength, short[] out, int iOutOffset, int iOutMaxBytes) {
		AudioDecoder d = get(lCtx, AudioDecoder.class);
		return d != null ? d.decode(buf, iOffset, iLength, out, iOutOffset, iOutMaxBytes) : -1;
	}

	/** The samples the last decodeAudio wrote. */
	public int getResampledShortSize(long lCtx) {
		AudioDecoder d = get(lCtx, AudioDecoder.class);
		return d != null ? d.iResampledShorts : 0;
	}

	public void deallocAudioDecoder(long lCtx) {
		Object o = g_handles.remove(lCtx);
		if (o instanceof AudioDecoder)
			((AudioDecoder) o).free();
	}

	// container encoders

	/** A video file written from Bitmaps, in the container and codec its file name's extension picks. */
	static class Encoder {
		final String _strPath;
		final int _iWidth, _iHeight;
		AVFormatContext fmt;
		AVCodecContext ctx;
		AVStream stream;
		AVFrame frame;
		AVPacket pkt = av_packet_alloc();
		SwsContext sws;
		int[] pixels = new int[0];
		BytePointer bgra = new BytePointer(0L);
		long lBytesWritten;
		boolean bOpen;

		Encoder(String strPath, int iWidth, int iHeight) {
			_strPath = strPath;
			// the common codecs need even sizes
			_iWidth = iWidth & ~1;
			_iHeight = iHeight & ~1;
		}

		synchronized int create(int iFps) {
			fmt = new AVFormatContext(null);
			int iRet = avformat_alloc_output_context2(fmt, null, null, _strPath);
			if (iRet < 0 || fmt.isNull())
				return iRet < 0 ? iRet : -1;
			AVCodec codec = avcodec_find_encoder(fmt.oformat().video_codec());
			if (codec == null)
				return -1;
			stream = avformat_new_stream(fmt, null);
			ctx = avcodec_alloc_context3(codec);
			iFps = Math.max(1, iFps);
			ctx.width(_iWidth).height(_iHeight).pix_fmt(AV_PIX_FMT_YUV420P)
					.time_base(av_make_q(1, iFps)).framerate(av_make_q(iFps, 1)).gop_size(iFps);
			if ((fmt.oformat().flags() & AVFMT_GLOBALHEADER) != 0)
				ctx.flags(ctx.flags() | AV_CODEC_FLAG_GLOBAL_HEADER);
			if ((iRet = avcodec_open2(ctx, codec, (AVDictionary) null)) < 0)
				return iRet;
			avcodec_parameters_from_context(stream.codecpar(), ctx);
			stream.time_base(ctx.time_base());
			AVIOContext pb = new AVIOContext(null);
			if ((iRet = avio_open(pb, _strPath, AVIO_FLAG_WRITE)) < 0)
				return iRet;
			fmt.pb(pb);
			if ((iRet = avformat_write_header(fmt, (AVDictionary) null)) < 0)
				return iRet;
			frame = av_frame_alloc();
			frame.format(AV_PIX_FMT_YUV420P).width(_iWidth).height(_iHeight);
			if ((iRet = av_frame_get_buffer(frame, 0)) < 0)
				return iRet;
			bOpen = true;
			return 0;
		}

		/** Encodes the Bitmap, scaled to the file's size, as the frame at iPts (in 1/fps units). */
		synchronized int encode(int iPts, Bitmap bitmap) {
			if (!bOpen || bitmap == null)
				return -1;
			int iWidth = bitmap.getWidth(), iHeight = bitmap.getHeight();
			if (pixels.length < iWidth * iHeight)
				pixels = new int[iWidth * iHeight];
			bitmap.getPixels(pixels, 0, iWidth, 0, 0, iWidth, iHeight);
			if (bgra.capacity() < 4L * iWidth * iHeight) {
				bgra.close();
				bgra = new BytePointer(4L * iWidth * iHeight);
			}
			new IntPointer(bgra).put(pixels, 0, iWidth * iHeight);
			sws = sws_getCachedContext(sws, iWidth, iHeight, AV_PIX_FMT_BGRA, _iWidth, _iHeight, AV_PIX_FMT_YUV420P,
					SWS_BILINEAR, null, null, (DoublePointer) null);
			if (sws == null || av_frame_make_writable(frame) < 0)
				return -1;
			sws_scale(sws, new PointerPointer<BytePointer>(1).put(bgra), new IntPointer(1).put(iWidth * 4), 0, iHeight,
					frame.data(), frame.linesize());
			frame.pts(iPts);
			int iRet = avcodec_send_frame(ctx, frame);
			return iRet < 0 ? iRet : writePackets();
		}

		int writePackets() {
			while (avcodec_receive_packet(ctx, pkt) >= 0) {
				// each frame lasts one frame period, else the container's edit list drops the last one
				if (pkt.duration() <= 0)
					pkt.duration(1);
				av_packet_rescale_ts(pkt, ctx.time_base(), stream.time_base());
				pkt.stream_index(stream.index());
				lBytesWritten += pkt.size();
				int iRet = av_interleaved_write_frame(fmt, pkt);
				if (iRet < 0)
					return iRet;
			}
			return 0;
		}

		/** Writes the frames the encoder still holds and the file's trailer, and closes the file. */
		synchronized int close() {
			if (!bOpen)
				return -1;
			bOpen = false;
			avcodec_send_frame(ctx, null);
			int iRet = writePackets();
			int iRet2 = av_write_trailer(fmt);
			avio_closep(fmt.pb());
			return iRet < 0 ? iRet : iRet2;
		}

		synchronized void free() {
			if (bOpen)
				close();
			if (ctx != null)
				avcodec_free_context(ctx);
			if (fmt != null && !fmt.isNull())
				avformat_free_context(fmt);
			fmt = null;
			if (frame != null)
				av_frame_free(frame);
			av_packet_free(pkt);
			sws_freeContext(sws);
			sws = null;
			bgra.close();
		}
	}

	/**
	 * An encoder writing to strPath, whose extension picks the container and its usual codec
	 * (e.g. .mp4 or .avi: MPEG-4 part 2). Frames come from Bitmaps, so the encoding and source
	 * format values need no meaning here. Nothing is written before encoderCreate.
	 */
	public long initContainerEncoderPath(String strPath, int iWidth, int iHeight, int iContainerEncoding, int iContainerSrcFormat) {
		if (!_bNativeLoaded || strPath == null || iWidth < 2 || iHeight < 2)
			return 0;
		return addHandle(new Encoder(strPath, iWidth, iHeight));
	}

	/** Opens the file and the encoder at iFps frames a second; returns 0, or an error. */
	public int encoderCreate(long lCtx, int iFps) {
		Encoder e = get(lCtx, Encoder.class);
		return e != null ? e.create(iFps) : -1;
	}

	public int encodeSrcFrameBuffer(long lCtx, int iPts, Bitmap bitmap) {
		Encoder e = get(lCtx, Encoder.class);
		return e != null ? e.encode(iPts, bitmap) : -1;
	}

	public long getBytesWrittenApproximate(long lCtx) {
		Encoder e = get(lCtx, Encoder.class);
		return e != null ? e.lBytesWritten : 0;
	}

	public int encoderClose(long lCtx) {
		Encoder e = get(lCtx, Encoder.class);
		return e != null ? e.close() : -1;
	}

	public void deallocEncoder(long lCtx) {
		Object o = g_handles.remove(lCtx);
		if (o instanceof Encoder)
			((Encoder) o).free();
	}
}
