/*
 * Reads a continuous HTTP video stream from a DVR's net_video.cgi and decodes single frames from
 * it. Each block has a text header read with readMjpegHeader, then a 290-byte binary header with
 * the payload length and block type, then the payload. Only blocks of type 0x800 are decoded; the
 * codec is picked from the first usable block. The HTTP response is kept in _response across calls
 * while the camera is visible and frames keep coming, and is closed otherwise.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;

public class CameraAposonicADvr extends CameraStubMpeg4 {
	public static final String CAMERA_TIGERSECU_TS_2MP_302 = "Tigersecu TS-2MP-302";

	static final String TAG = CameraAposonicADvr.class.getSimpleName();

	/**
	 * Open video response; null means the next getBitmap opens a new request.
	 */
	WebCamUtils.CreateSocketResponse _response = null;

	public CameraAposonicADvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	static final String URL_PATH_VIDEO = "/cgi-bin/net_video.cgi?hq=%1$d&iframe=%2$d&pframe=%3$d&audio=0&complete=0&beg=-1&end=-1&ivs=0";

	/**
	 * Reads one block into bufSrc at iOffset and stores its type in pType. It returns -1 when no
	 * text header is found, -2 for a short binary header, -9 when the payload would pass the end
	 * of bufSrc, or otherwise the count from readIntoBuffer.
	 */
	int getDataPacket(InputStream is, byte[] bufSrc, int iOffset, Ptr<Integer> pType) throws IOException {
		// read header
		String strBlockHeaders = WebCamUtils.readMjpegHeader(is);
		if (strBlockHeaders == null) return -1;
		
		// read next morsel
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead;
		iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 290);
		if (iRead < 290) return -2; 

		// Payload length and block type are 4-byte little-endian ints at offsets 24 and 32 of the
		// binary header.
		int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 24);
		pType.set(ByteUtils.convert4BytesLittleEndianToInt(buf, 32));

		if (iOffset + iLength > bufSrc.length) return -9;

		return ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLength);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		try {
			// Records whether this call opened the request, so partial data at the start of a
			// fresh stream can be skipped.
			boolean bNewConn = _response == null;
			
			if (_response == null) {
				Ptr<Integer> pStream = new Ptr<Integer>();
				// If the instance string parses to channel 3 and stream 2, iChannel is 2, the mask
				// is 4 and the URL carries hq=0&iframe=4&pframe=4. Any other stream gives hq=1.
				int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, 2) - 1;
				int iStreamIndex = pStream.get() == 2 ? 0 : 1;
				int iChannelMask = (1 << iChannel);
				String strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO, iStreamIndex, iChannelMask, iChannelMask);
					
				_response = WebCamUtils.createSocketResponse(strUrl, this.getUsername(), this.getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				if (_response == null || _response.getStatusCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
			}
			
			if (_response != null) {
				// hdr+payload
				int iMaxBuf = 1024 * 150;
				InputStream isData = _response.getInputStream();
				ByteBuffer byteBufSrc = this.getVideoByteBuffer(iMaxBuf);
				byte[] buf = byteBufSrc.array();
				Ptr<Integer> pType = new Ptr<Integer>();

				for (int iTry = 0; iTry < 50 && !WebCamUtils.isThreadCancelled(); iTry++) {
					int iLength = getDataPacket(isData, buf, 0, pType);
					if (iLength < 0) break;
					if (pType.get() == 0x800) {
						byte bNalType = buf[46];
						// if it's a new connection and this looks like partial data, skip it.
						if (bNewConn && (bNalType == 0x61 || bNalType == 0x26)) continue;
						// The first decodable block sets the codec: 0x67 at offset 46 selects
						// codec 0 and 0x40 selects codec 4. Any other byte ends the loop with no
						// frame.
						if (!this.isCodecInited()) {
							if (bNalType == 0x67)
								this.setCodec(0,0);
							else if (bNalType == 0x40) 
								this.setCodec(4,0);
							else 
								break;
						}
						if (null != (output = decodeVideoFrame(byteBufSrc, 0, iLength, iScreenWidth, iScreenHeight))) break;
					}
				}
			}
			
		} catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// A failed read or a hidden view closes the stream, so the next call requests it again
			// and skips partial blocks again.
			if (output == null || !bIsVisible) {
				disconnect();
			}
		}
		
		return output;
	}


	void disconnect() {
		WebCamUtils.close(_response);
		_response = null;
	}
	


	@Override
	public void lostFocus() {
		this.disconnect();
		super.lostFocus();
	}


	static final int CAPABILITIES = 17;

	/**
	 * Uses the shared CAPABILITIES and tells the user how to type channel and stream into the
	 * channel field.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			String strComment = "Enter 3,2 in Ch.# field for ch.3 and stream 2."; 
			return strComment;
		}

	}

}
