/*
 * Stand-in for the maker's audio codec JNI library, which can't be had: see the class comment.
 */
package com.obmetra.audio;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import android.util.Log;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.ShortPointer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's native audio codec library (com.obmetra.audio.NativeLib, a JNI library
 * that can't be had), with the members the drivers call. G.711 is plain Java. G.726, G.722, GSM
 * 06.10 and the OKI (Dialogic VOX) ADPCM decoder hand on to bytedeco's FFmpeg, and so does the
 * G.726 encoder; the OKI ADPCM encoder is plain Java. FFmpeg has no GSM 06.10 encoder:
 * gsm0610_encode is a plain stand-in that sends silent frames.
 * A codec state is an int handle, kept by the callers in the static fields below; each init frees
 * the state it is given and returns a new one. Every decoder gives 16-bit mono samples at 8 kHz.
 */
public class NativeLib {
	static final String TAG = "audio.NativeLib";

	public static int _g726EncoderState, _g726DecoderState;
	public static int _g722DecoderState;
	public static int _gsm0610EncoderState, _gsm0610DecoderState;
	public static int _voxEncoderState, _voxDecoderState;

	static final NativeLib g_nativeLib = new NativeLib();
	static final Map<Integer, CodecState> g_states = new HashMap<Integer, CodecState>();
	static int g_iNextState = 1;

	public static NativeLib getNativeLib() {
		return g_nativeLib;
	}

	// G.711

	static final short[] ULAW_TO_LINEAR = new short[256];
	static final short[] ALAW_TO_LINEAR = new short[256];
	static {
		for (int i = 0; i < 256; i++) {
			int u = ~i & 0xFF;
			int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
			ULAW_TO_LINEAR[i] = (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);

			int a = i ^ 0x55;
			int iSeg = (a & 0x70) >> 4;
			int v = ((a & 0x0F) << 4) + (iSeg == 0 ? 8 : 0x108);
			if (iSeg > 1)
				v <<= iSeg - 1;
			ALAW_TO_LINEAR[i] = (short) ((a & 0x80) != 0 ? v : -v);
		}
	}

	static byte linear2ulaw(int iSample) {
		int iSign = 0;
		if (iSample < 0) {
			iSign = 0x80;
			iSample = -iSample;
		}
		iSample = Math.min(iSample, 32635) + 0x84;
		int iExp = 7;
		for (int iMask = 0x4000; (iSample & iMask) == 0 && iExp > 0; iMask >>= 1)
			iExp--;
		int iMantissa = (iSample >> (iExp + 3)) & 0x0F;
		return (byte) ~(iSign | (iExp << 4) | iMantissa);
	}

	static byte linear2alaw(int iSample) {
		int iMask = 0xD5;
		iSample >>= 3;
		if (iSample < 0) {
			iMask = 0x55;
			iSample = -iSample - 1;
		}
		int iSeg = 0;
		while (iSeg < 8 && iSample > (0x20 << iSeg) - 1)
			iSeg++;
		if (iSeg >= 8)
			return (byte) (0x7F ^ iMask);
		int iVal = (iSeg << 4) | ((iSeg < 2 ? iSample >> 1 : iSample >> iSeg) & 0x0F);
		return (byte) (iVal ^ iMask);
	}

	public void g711_ulaw2linearBlock(byte[] in, int iLength, short[] out) {
		g711_ulaw2linearBlock(in, 0, iLength, out);
	}

	/** iOffset is where the input starts; the samples are written from out[0]. */
	public void g711_ulaw2linearBlock(byte[] in, int iOffset, int iLength, short[] out) {
		for (int i = 0; i < iLength; i++)
			out[i] = ULAW_TO_LINEAR[in[iOffset + i] & 0xFF];
	}

	public void g711_alaw2linearBlock(byte[] in, int iLength, short[] out) {
		for (int i = 0; i < iLength; i++)
			out[i] = ALAW_TO_LINEAR[in[i] & 0xFF];
	}

	public void g711_linear2ulawBlock(short[] in, int iLength, byte[] out) {
		g711_linear2ulawBlock(in, 0, iLength, out);
	}

	/** iOffset is where the samples start; the bytes are written from out[0]. */
	public void g711_linear2ulawBlock(short[] in, int iOffset, int iLength, byte[] out) {
		for (int i = 0; i < iLength; i++)
			out[i] = linear2ulaw(in[iOffset + i]);
	}

	public void g711_linear2alawBlock(short[] in, int iLength, byte[] out) {
		g711_linear2alawBlock(in, 0, iLength, out);
	}

	public void g711_linear2alawBlock(short[] in, int iOffset, int iLength, byte[] out) {
		for (int i = 0; i < iLength; i++)
			out[i] = linear2alaw(in[iOffset + i]);
	}

	// codec states

	/**
	 * One codec's state: the FFmpeg decoder and encoder are opened on first use, with the bit
	 * rate and packing given to init.
	 */
	static class CodecState {
		final int iCodecId, iEncoderId, iBitRate;
		AVCodecContext dec, enc;
		AVPacket pkt = av_packet_alloc();
		AVFrame frame = av_frame_alloc();
		BytePointer inBuf = new BytePointer(0L);
		int iVoxPredictor, iVoxStepIndex;

		CodecState(int iCodecId, int iEncoderId, int iBitRate) {
			this.iCodecId = iCodecId;
			this.iEncoderId = iEncoderId;
			this.iBitRate = iBitRate;
		}

		AVCodecContext open(int iId, boolean bEncoder) {
			AVCodec codec = bEncoder ? avcodec_find_encoder(iId) : avcodec_find_decoder(iId);
			if (codec == null)
				return null;
			AVCodecContext ctx = avcodec_alloc_context3(codec);
			// G.722 is coded at 16 kHz
			ctx.sample_rate(iId == AV_CODEC_ID_ADPCM_G722 ? 16000 : 8000);
			av_channel_layout_default(ctx.ch_layout(), 1);
			ctx.sample_fmt(AV_SAMPLE_FMT_S16);
			ctx.bit_rate(iBitRate);
			if (iId == AV_CODEC_ID_ADPCM_G726 || iId == AV_CODEC_ID_ADPCM_G726LE)
				ctx.bits_per_coded_sample(iBitRate / 8000);
			else if (iId == AV_CODEC_ID_ADPCM_G722)
				ctx.bits_per_coded_sample(Math.max(6, Math.min(8, iBitRate / 8000)));
			if (avcodec_open2(ctx, codec, (org.bytedeco.ffmpeg.avutil.AVDictionary) null) < 0) {
				avcodec_free_context(ctx);
				Log.e(TAG, "can't open codec " + iId);
				return null;
			}
			return ctx;
		}

		/** Decodes iLength bytes into out[0...]; returns the number of samples. */
		synchronized int decode(byte[] in, int iOffset, int iLength, short[] out) {
			if (frame == null || (dec == null && (dec = open(iCodecId, false)) == null))
				return 0;
			if (iLength <= 0)
				return 0;
			if (inBuf.capacity() < iLength + AV_INPUT_BUFFER_PADDING_SIZE) {
				inBuf.close();
				inBuf = new BytePointer(iLength + AV_INPUT_BUFFER_PADDING_SIZE);
				inBuf.fill(0);
			}
			inBuf.position(0).put(in, iOffset, iLength);
			pkt.data(inBuf).size(iLength);
			int iOut = 0;
			if (avcodec_send_packet(dec, pkt) < 0)
				return 0;
			boolean bHalve = iCodecId == AV_CODEC_ID_ADPCM_G722;
			while (avcodec_receive_frame(dec, frame) >= 0) {
				ShortPointer samples = new ShortPointer(frame.data(0));
				int iCount = frame.nb_samples();
				for (int i = 0; i < iCount && iOut < out.length; i++) {
					if (bHalve) {
						// 16 kHz to 8 kHz: the mean of each pair
						if ((i & 1) != 0)
							out[iOut++] = (short) ((samples.get(i - 1) + samples.get(i)) >> 1);
					}
					else
						out[iOut++] = samples.get(i);
				}
				av_frame_unref(frame);
			}
			return iOut;
		}

		/** Encodes iCount samples from in[iOffset] into out[0...]; returns the number of bytes. */
		synchronized int encode(short[] in, int iOffset, int iCount, byte[] out) {
			if (frame == null || (enc == null && (enc = open(iEncoderId, true)) == null))
				return 0;
			if (iCount <= 0)
				return 0;
			frame.nb_samples(iCount);
			frame.format(AV_SAMPLE_FMT_S16);
			frame.sample_rate(8000);
			av_channel_layout_copy(frame.ch_layout(), enc.ch_layout());
			if (av_frame_get_buffer(frame, 0) < 0)
				return 0;
			new ShortPointer(frame.data(0)).put(in, iOffset, iCount);
			// Each call is one whole frame, of the size the caller reads from its microphone.
			enc.frame_size(iCount);
			int iOut = 0;
			if (avcodec_send_frame(enc, frame) >= 0) {
				while (avcodec_receive_packet(enc, pkt) >= 0) {
					int iSize = Math.min(pkt.size(), out.length - iOut);
					pkt.data().get(out, iOut, iSize);
					iOut += iSize;
					av_packet_unref(pkt);
				}
			}
			av_frame_unref(frame);
			return iOut;
		}

		synchronized void free() {
			if (frame == null)
				return;
			// a null context must not reach FFmpeg's free functions
			if (dec != null)
				avcodec_free_context(dec);
			if (enc != null)
				avcodec_free_context(enc);
			av_packet_free(pkt);
			av_frame_free(frame);
			dec = enc = null;
			frame = null;
			inBuf.close();
		}
	}

	/** Frees the old state and makes a new one; 0 (no state) when FFmpeg isn't loaded. */
	static int newState(int iOldState, int iCodecId, int iEncoderId, int iBitRate) {
		synchronized (g_states) {
			CodecState old = g_states.remove(iOldState);
			if (old != null)
				old.free();
			if (!com.obmetra.libffmpeg.NativeLib._bNativeLoaded)
				return 0;
			CodecState state = new CodecState(iCodecId, iEncoderId, iBitRate);
			int iState = g_iNextState++;
			g_states.put(iState, state);
			return iState;
		}
	}

	static CodecState getState(int iState) {
		synchronized (g_states) {
			return g_states.get(iState);
		}
	}

	// G.726

	/**
	 * iBitRate is 16000, 24000, 32000 or 40000. iExtCoding 0 is 16-bit linear samples (the only
	 * coding the drivers use). iPacking 1 packs the codes from the high bits of each byte, 2 from
	 * the low bits (RFC 3551).
	 */
	public int g726_init(int iState, int iBitRate, int iExtCoding, int iPacking) {
		int iCodecId = iPacking == 1 ? AV_CODEC_ID_ADPCM_G726 : AV_CODEC_ID_ADPCM_G726LE;
		return newState(iState, iCodecId, iCodecId, iBitRate);
	}

	public int g726_decode(int iState, short[] out, byte[] in, int iLength) {
		return g726_decode(iState, out, in, 0, iLength);
	}

	public int g726_decode(int iState, short[] out, byte[] in, int iOffset, int iLength) {
		CodecState state = getState(iState);
		return state != null ? state.decode(in, iOffset, iLength, out) : 0;
	}

	public int g726_encode(int iState, byte[] out, short[] in, int iCount) {
		return g726_encode(iState, out, in, 0, iCount);
	}

	public int g726_encode(int iState, byte[] out, short[] in, int iOffset, int iCount) {
		CodecState state = getState(iState);
		return state != null ? state.encode(in, iOffset, iCount, out) : 0;
	}

	// G.722

	/**
	 * iBitRate is 64000, 56000 or 48000, one code per byte. The decoded 16 kHz samples are halved
	 * to 8 kHz, one sample per byte (iOptions 0, as the drivers pass it).
	 */
	public int g722_init(int iState, int iBitRate, int iOptions) {
		return newState(iState, AV_CODEC_ID_ADPCM_G722, AV_CODEC_ID_ADPCM_G722, iBitRate);
	}

	public int g722_decode(int iState, short[] out, byte[] in, int iLength) {
		CodecState state = getState(iState);
		return state != null ? state.decode(in, 0, iLength, out) : 0;
	}

	// GSM 06.10

	/** iPacking 2 is 33-byte frames (RFC 3551), the only packing the drivers use. */
	public int gsm0610_init(int iState, int iPacking) {
		return newState(iState, AV_CODEC_ID_GSM, AV_CODEC_ID_NONE, 13200);
	}

	public int gsm0610_decode(int iState, short[] out, byte[] in, int iLength) {
		CodecState state = getState(iState);
		return state != null ? state.decode(in, 0, iLength, out) : 0;
	}

	/** A 33-byte GSM 06.10 frame that decodes to silence. */
	static final byte[] GSM_SILENT_FRAME = {
		(byte) 0xD8, 0x20, (byte) 0xA2, (byte) 0xE1, 0x5A, 0x50, 0x00, 0x49, 0x24, (byte) 0x92, 0x49, 0x24,
		0x50, 0x00, 0x49, 0x24, (byte) 0x92, 0x49, 0x24, 0x50, 0x00, 0x49, 0x24, (byte) 0x92, 0x49, 0x24,
		0x50, 0x00, 0x49, 0x24, (byte) 0x92, 0x49, 0x24 };

	/**
	 * Plain stand-in (FFmpeg has no GSM 06.10 encoder): one silent 33-byte frame for every 160
	 * samples. Returns the number of bytes.
	 */
	public int gsm0610_encode(int iState, byte[] out, short[] in, int iCount) {
		int iFrames = Math.min(iCount / 160, out.length / GSM_SILENT_FRAME.length);
		for (int i = 0; i < iFrames; i++)
			System.arraycopy(GSM_SILENT_FRAME, 0, out, i * GSM_SILENT_FRAME.length, GSM_SILENT_FRAME.length);
		return iFrames * GSM_SILENT_FRAME.length;
	}

	// OKI (Dialogic VOX) ADPCM, 4 bits a sample, high nibble first

	static final int[] OKI_STEPS = {
		16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143,
		157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963,
		1060, 1166, 1282, 1411, 1552 };
	static final int[] OKI_STEP_CHANGES = { -1, -1, -1, -1, 2, 4, 6, 8 };

	public int vox_init(int iState) {
		return newState(iState, AV_CODEC_ID_ADPCM_IMA_OKI, AV_CODEC_ID_NONE, 32000);
	}

	public int vox_adpcm2linear(int iState, byte[] in, int iLength, short[] out) {
		CodecState state = getState(iState);
		return state != null ? state.decode(in, 0, iLength, out) : 0;
	}

	/** Encodes iCount samples from in[iOffset] into out[iOutOffset...]; returns the number of bytes. */
	public int vox_linear2adpcm(int iState, short[] in, int iOffset, int iCount, byte[] out, int iOutOffset) {
		CodecState state = getState(iState);
		if (state == null)
			return 0;
		synchronized (state) {
			int iBytes = iCount / 2;
			for (int i = 0; i < iBytes * 2; i++) {
				int iStep = OKI_STEPS[state.iVoxStepIndex];
				int iDiff = (in[iOffset + i] >> 4) - state.iVoxPredictor;
				int iCode = iDiff < 0 ? 8 : 0;
				int iDelta = Math.min(7, (Math.abs(iDiff) * 4) / iStep);
				iCode |= iDelta;
				int iChange = ((2 * iDelta + 1) * iStep) >> 3;
				state.iVoxPredictor = Math.max(-2048, Math.min(2047, state.iVoxPredictor + (iCode >= 8 ? -iChange : iChange)));
				state.iVoxStepIndex = Math.max(0, Math.min(48, state.iVoxStepIndex + OKI_STEP_CHANGES[iDelta]));
				if ((i & 1) == 0)
					out[iOutOffset + i / 2] = (byte) (iCode << 4);
				else
					out[iOutOffset + i / 2] |= (byte) iCode;
			}
			return iBytes;
		}
	}
}
