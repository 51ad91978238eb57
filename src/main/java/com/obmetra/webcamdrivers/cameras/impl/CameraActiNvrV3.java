/*
 * Fetches frames from an ACTi NVR over one long-lived HTTP streaming response divided into
 * boundary blocks. getBitmap opens the stream on first use or after a reset and takes the block
 * end marker from the response headers. It then reads up to 20 blocks, choosing the codec from
 * each block's Content-Type and decoding the payload that follows a 44-byte prefix. A failed or
 * interrupted call drops the connection through lostFocus, so the next call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraActiNvrV3 extends CameraStubMpeg4 {
	public static final String CAMERA_ACTI_NVR_V30 = "ACTi NVR v3.0";
	static final int CAPABILITIES = 17;
	static final String URL_PATH_VIDEO = "/Media/Streaming?deviceid=%1$s&streamid=1";
	
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Boundary bytes derived by CameraUtils from the response headers, with END_MARKER_BINARY
	 * passed in; they are reused for every block until the connection is reset.
	 */
	byte[] endMarker;

	public CameraActiNvrV3(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		Bitmap bmp = null;
		// True for the whole call when the connection was opened in this call; it gates the
		// key-frame checks below.
		boolean bNewConn = (_s == null);
		if (_s == null) {
			String strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO,getCamInstance());
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(),getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				List<Header> headers = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
            } catch (Exception e) {
				Log.d(TAG,"create mjpeg connection failed",e);
            }
		}
		
		if (_s != null) {
			try {
				InputStream is = _s.getInputStream();
				final ByteBuffer bbSrc = getVideoByteBuffer(153600);
				final byte[] buf = bbSrc.array();
				Ptr<String> pBlockHeaders = ThreadLocalVariables.getPtrString();
		
				int iMaxTries = 20;
				for (int iTry = 0; iTry < iMaxTries && !WebCamUtils.isThreadCancelled(); iTry++) {
					// Returns the block's payload length and fills pBlockHeaders with the block's
					// own headers; zero or less ends the loop.
					int iNumReadableBytes = MjpegUtils.getNextBoundaryBlock(is,endMarker,buf,buf.length,pBlockHeaders);
					if (iNumReadableBytes > 0) {
						String strMimeType = StringUtils.getValueBetween(pBlockHeaders.get(), "Content-Type: ", "\n");
						if (strMimeType.startsWith("video/h264")) {
							// Each block's video data starts after a 44-byte prefix, so decoding
							// uses offset 44 and length minus 44.
							int iSkip = 44;
							// on a new connection, wait for an SPS NAL unit
							if (!bNewConn || (buf[iSkip + 4] == 0x67 || buf[iSkip + 4] == 0x27)) {
								if (!isCodecInited()) {
									// The codec is configured only once per initialisation, with 0
									// for H.264 here and 4 for H.265 below.
									setCodec(0, 0);
								}
								
								bmp = decodeVideoFrame(bbSrc,iSkip,iNumReadableBytes-iSkip,iScreenWidth,iScreenHeight);
							}
						} else if (strMimeType.startsWith("video/h265")) {
							int iSkip = 44;
							if (!isCodecInited()) {
								setCodec(4, 0);
							}
							
							bmp = decodeVideoFrame(bbSrc,iSkip,iNumReadableBytes-iSkip,iScreenWidth,iScreenHeight);
						} else if (strMimeType.startsWith("application/octet-stream")) {
							if (iNumReadableBytes > 48) {
								int iSkip = 44;
								// Blocks of 48 bytes or fewer are skipped; on a new connection, a
								// block whose byte 47 is 0xb6 is also skipped.
								if (!bNewConn || buf[iSkip + 3] != (byte)0xb6) {
									bmp = decodeVideoFrame(bbSrc,iSkip,iNumReadableBytes-iSkip,iScreenWidth,iScreenHeight);
								}
							}
						}
		
						if (bmp != null) {
							break;
						}
					} else {
						break;
					}
				}
			} catch (Exception e) {
				Log.d(TAG,"read mjpeg stream failed",e);
			}
			
			// Dropping the connection on a missed frame or an interrupt means the next call
			// reopens the stream and waits for a decodable start again.
			if (bmp == null || Thread.currentThread().isInterrupted())
				lostFocus();
		}		
		
		return bmp;
	}


	@Override
	public void lostFocus() {
		WebCamUtils.close(_s);
		_s = null;
		super.lostFocus();
	}

	//-------------------------------------------------------------
	/**
	 * CameraProvider
	 * 
	 * Provide data for the concrete CameraInterface class
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
