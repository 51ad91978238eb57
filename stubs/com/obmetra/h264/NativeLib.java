/*
 * Stand-in for the maker's H.264 still converter JNI library, which can't be had: see the class comment.
 */
package com.obmetra.h264;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swscale.*;

import android.util.Log;

import com.obmetra.common.ByteUtils;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParserContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the maker's H.264 still converter (com.obmetra.h264.NativeLib, a JNI library that
 * can't be had), with the member the drivers call: a raw H.264 still, as H264Utils writes it,
 * becomes a BMP file. The decoding hands on to bytedeco's FFmpeg.
 */
public class NativeLib {
	static final String TAG = "h264.NativeLib";

	static final NativeLib g_nativeLib = new NativeLib();

	public static NativeLib getNativeLib() {
		return g_nativeLib;
	}

	/**
	 * Decodes the first picture of the raw Annex B H.264 file and writes it as a 24-bit BMP.
	 * Returns 0 on success, negative when FFmpeg isn't loaded, the file holds no picture or a file
	 * can't be read or written. No flag (iFlags) is defined; the drivers pass 0.
	 */
	public int extractRawH264StillToBmp(String strRawPath, String strBmpPath, int iFlags) {
		if (!com.obmetra.libffmpeg.NativeLib._bNativeLoaded)
			return -1;
		AVCodec codec = avcodec_find_decoder(AV_CODEC_ID_H264);
		AVCodecContext ctx = avcodec_alloc_context3(codec);
		AVCodecParserContext parser = av_parser_init(AV_CODEC_ID_H264);
		AVPacket pkt = av_packet_alloc();
		AVFrame frame = av_frame_alloc();
		BytePointer in = null;
		try {
			byte[] data = Files.readAllBytes(Paths.get(strRawPath));
			if (avcodec_open2(ctx, codec, (AVDictionary) null) < 0)
				return -1;
			in = new BytePointer(data.length + AV_INPUT_BUFFER_PADDING_SIZE);
			in.fill(0);
			in.put(data, 0, data.length);
			PointerPointer<BytePointer> parsed = new PointerPointer<BytePointer>(1);
			IntPointer parsedSize = new IntPointer(1);
			boolean bGot = false;
			// the file's frames, then the end of the file (the parser gives up the last frame),
			// then the end of the stream (the decoder gives up the pictures it holds back)
			for (int iOffset = 0; !bGot && iOffset <= data.length; ) {
				boolean bEnd = iOffset == data.length;
				int iTaken = av_parser_parse2(parser, ctx, parsed, parsedSize, bEnd ? null : in.position(iOffset),
						data.length - iOffset, AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
				iOffset += bEnd ? 1 : Math.max(1, iTaken);
				if (parsedSize.get() > 0) {
					pkt.data(parsed.get(BytePointer.class, 0)).size(parsedSize.get());
					avcodec_send_packet(ctx, pkt);
				}
				if (bEnd)
					avcodec_send_packet(ctx, null);
				bGot = avcodec_receive_frame(ctx, frame) >= 0;
			}
			if (!bGot)
				return -2;
			try (OutputStream os = new FileOutputStream(strBmpPath)) {
				writeBmp(frame, os);
			}
			return 0;
		}
		catch (IOException e) {
			Log.e(TAG, "failed to convert " + strRawPath, e);
			return -3;
		}
		finally {
			avcodec_free_context(ctx);
			av_parser_close(parser);
			av_packet_free(pkt);
			av_frame_free(frame);
			if (in != null)
				in.close();
		}
	}

	/** A 24-bit bottom-up BMP: 54 header bytes, then B, G, R rows padded to 4 bytes. */
	static void writeBmp(AVFrame frame, OutputStream os) throws IOException {
		int iWidth = frame.width(), iHeight = frame.height();
		int iRowSize = (iWidth * 3 + 3) & ~3;
		byte[] file = new byte[54 + iRowSize * iHeight];
		file[0] = 'B';
		file[1] = 'M';
		ByteUtils.writeIntTo4BytesLittleEndian(file.length, file, 2);
		ByteUtils.writeIntTo4BytesLittleEndian(54, file, 10);
		ByteUtils.writeIntTo4BytesLittleEndian(40, file, 14);
		ByteUtils.writeIntTo4BytesLittleEndian(iWidth, file, 18);
		ByteUtils.writeIntTo4BytesLittleEndian(iHeight, file, 22);
		file[26] = 1;
		file[28] = 24;
		ByteUtils.writeIntTo4BytesLittleEndian(iRowSize * iHeight, file, 34);
		SwsContext sws = sws_getContext(iWidth, iHeight, frame.format(), iWidth, iHeight, AV_PIX_FMT_BGR24,
				SWS_BILINEAR, null, null, (DoublePointer) null);
		BytePointer bgr = new BytePointer((long) iRowSize * iHeight);
		try {
			sws_scale(sws, frame.data(), frame.linesize(), 0, iHeight,
					new PointerPointer<BytePointer>(1).put(bgr), new IntPointer(1).put(iRowSize));
			for (int y = 0; y < iHeight; y++)
				bgr.position((long) (iHeight - 1 - y) * iRowSize).get(file, 54 + y * iRowSize, iRowSize);
		}
		finally {
			sws_freeContext(sws);
			bgr.close();
		}
		os.write(file);
	}
}
