/*
 * Pulls frames from a Blue Iris server's H.264 video endpoint over one long-lived socket and
 * decodes them into bitmaps. getBitmap opens the connection on first use and checks a 46-byte
 * stream header. For version 3 it also writes START_DATA before reading. It then reads
 * length-prefixed packets through getDataPacket into a reused direct buffer and passes them to a
 * decoder that outlives each call. The socket _s, buffer _bufSrc and decoder _decoder are kept
 * between calls: disconnect and lostFocus close the socket, and discard releases the decoder. A
 * call that produces no frame drops both the socket and the session.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class CameraBlueIris3H264 extends CameraBlueIris3 {

	public static final String CAMERA_BLUEIRIS_3_H264 = "Blue Iris v3 H.264";
	public static final String CAMERA_BLUEIRIS_5_H264 = "Blue Iris v5 H.264";

	static final String URL_PATH_VIDEO = "/video/cam%1$s/2.0?audio=0&stream=0";
	static final String URL_PATH_VIDEO_V5 = "/video/%1$s/2.0?audio=0&stream=0";

	static final byte[] START_DATA = new byte[]{'t', 0, 'i', 0};

	/**
	 * Set once in the constructor: 5 when the provider's make/model equals the v5 string,
	 * otherwise 3. It picks the URL form and decides whether START_DATA is sent.
	 */
	int _iBlueIrisVersion = 3;

	WebCamUtils.CreateSocketResponse _s;
	ByteBuffer _bufSrc;
	Mpeg4Utils.VideoDecoderWrapper _decoder;

	public CameraBlueIris3H264(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		if(CAMERA_BLUEIRIS_5_H264.equals(provider.getCameraMakeModel()))
			_iBlueIrisVersion = 5;

	}

	/**
	 * Reads one packet: an 8-byte header in which byte 0 flags a frame to skip and byte 1 a seek
	 * frame, followed by the payload read into tmpbuf. Returns the payload length, or -1 for a
	 * short header, -9 when the payload will not fit tmpbuf, and -10 when the stream ends early.
	 * For example, header bytes 4..7 of 00 10 00 00 give 4096.
	 */
	int getDataPacket(InputStream instream, byte[] tmpbuf, Ptr<Boolean> bSkipFrame, Ptr<Boolean> bSeekFrame) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();
		if (ResourceUtils.readIntoBuffer(instream, buf, 0, 8) < 8)
			return -1;
		bSkipFrame.set(buf[0] == 1);
		bSeekFrame.set(buf[1] == 1);
		// the payload length is stored little endian at offset 4
		int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
		if (iLength > tmpbuf.length)
			return -9;
		if (ResourceUtils.readIntoBuffer(instream, tmpbuf, 0, iLength) < iLength)
			return -10;
		return iLength;
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {

		// Without a session id no stream can be requested, so nothing is attempted.
		if(getSessionId() == null)
			return null;
		
		String strCamName = getCamName();
		// A missing camera name leaves the session unusable, so it is dropped before returning.
		if(strCamName == null) {

			logout();
			return null;
		}

		HostInfo hostinfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());

		Bitmap bmp = null;
		try {
			// a new connection has to start decoding at a seek frame
			boolean bSeekFrame = _s == null;
			if(_s == null) {
				String strUrl = m_strUrlRoot;
				if(_iBlueIrisVersion == 5)
					strUrl += String.format(URL_PATH_VIDEO_V5, strCamName);
				else
					strUrl += String.format(URL_PATH_VIDEO, getCamInstance());

				_s = WebCamUtils.createSocketResponse(strUrl, null, null, hostinfo._headers, WebCamUtils.READ_TIMEOUT, (String) null, true);
				InputStream instream = _s.getInputStream();
				OutputStream outstream = _s.getOutputStream();

				byte[] buf = ResourceUtils.getReadBuf();
				// Every new stream must start with a 46-byte header that begins with 'b','l' and
				// has 'H','2' at offsets 22-23. Anything else returns null, and the finally block
				// then closes the socket and logs out.
				if (ResourceUtils.readIntoBuffer(instream, buf, 0, 46) < 46) {
					return null;
				}
				if (buf[0] != 'b' || buf[1] != 'l') {
					return null;
				}
				if (buf[22] != 'H' || buf[23] != '2') {
					return null;
				}

				// Only the v3 endpoint gets START_DATA written before packets are read.
				if(_iBlueIrisVersion != 5)
					outstream.write(START_DATA);
			}

			if(_s != null) {
				InputStream instream = _s.getInputStream();
				if (_bufSrc == null) {
					// Allocated once per instance at 640*480 = 307200 bytes. Any packet larger
					// than this makes getDataPacket return -9, which ends the call with no frame.
					_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(640 * 480);
					_decoder = new Mpeg4Utils.VideoDecoderWrapper(0,0);
				}
				byte[] tmpbuf = _bufSrc.array();

				Ptr<Boolean> bSkipFrame = new Ptr<Boolean>();
				Ptr<Boolean> bPossibleSeekFrame = new Ptr<Boolean>();
				int iLength;
				int iSanityCheckCount = 0;
				// At most 10 packets are read per call. Skipped and undecodable packets count
				// toward that limit, so the loop can finish with bmp still null.
				for (; iSanityCheckCount < 10 && !Thread.currentThread().isInterrupted(); iSanityCheckCount++) {
					iLength = getDataPacket(instream, tmpbuf, bSkipFrame, bPossibleSeekFrame);
					if (iLength < 0) {
						return null;
					}
					// bSeekFrame is not cleared inside the loop, so on a fresh connection every
					// packet in this call that lacks the seek flag is dropped.
					if (bSeekFrame && !bPossibleSeekFrame.get())
						continue;
					if (bSkipFrame.get())
						continue;

					bmp = _decoder.decodeVideoFrame(_bufSrc, 0, iLength, iWidth, iHeight);
					if (bmp != null)
						break;
				}
			}

		} catch(OutOfMemoryError e) {
			// Cached bitmaps are released and a collection is requested before logging, leaving
			// the next attempt more memory.
			LastBitmapCache.clearCache();
			System.gc();

			Log.e(TAG, "OutOfMemoryError", e);
		} catch(Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// A background caller, or any call without a frame, closes the socket so the next call
			// reconnects. Only a successful foreground frame keeps the stream open, and a failure
			// also ends the session.
			if(bmp == null || !bForeground)
				disconnect();
			if(bmp == null)
				logout();
		}
		return bmp;
	}

	/**
	 * Clearing _s makes the next getBitmap reconnect, recheck the header and wait again for a seek
	 * frame.
	 */
	void disconnect() {

		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}

	@Override
	public void discard() {
		if(_decoder != null)
			_decoder.discard();
		super.discard();
	}

	public static class CameraProvider extends CameraBlueIris3.CameraProvider {

		public CameraProvider(String strNoPorts, String strUI) { 
			super(strNoPorts, strUI);
		}

	}
}
