/*
 * Reads an HTTP stream from one camera channel in which each header block is followed by DataSize
 * bytes of payload. Packets are routed by their first four bytes: a 00 00 00 01 start goes to the
 * base class video decoder, and a 00 01 'P' 00 marker goes to the push-audio player. getBitmap
 * keeps one socket response open across calls and opens it on first use. disconnect closes it when
 * a call yields no frame or the view is hidden.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraSpecoO2D3 extends CameraStubMpeg4  {
	public static final String CAMERA_SPECO_TECH_O2D3 = "Speco Tech O2D3";

	final static int CAPABILITIES = 4113;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}
	}

	/**
	 * %1$s takes the channel from the camera instance field, defaulting to "2" when it is empty.
	 */
	static final String URL_PATH_VIDEO = "/stream.cgi?Ch%1$s";
	public CameraSpecoO2D3(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);		
	}
	WebCamUtils.CreateSocketResponse s = null;
	/**
	 * Reads one header block, then DataSize bytes into bufData; a header of "DataSize: 2048 \r"
	 * reads 2048 bytes. Returns -1 without headers, -2 if MediaInfo is asked for but missing, -3
	 * for a missing or negative size, and -9 if the size exceeds bufData. pMediaInfo, when given,
	 * receives the MediaInfo value.
	 */
	int getDataPacket(InputStream is, byte[] bufData, StringBuilder pMediaInfo) throws IOException {
		int iLength = -1;
		String strHeaders = WebCamUtils.readResponseHeaders(is);
		if (strHeaders == null)
			iLength = -1;
		else {
			if (pMediaInfo != null) {
				String str = StringUtils.getValueBetween(strHeaders, "MediaInfo: ", "\r");
				if (str == null) {
					iLength = -2;
					return iLength;
				}
				pMediaInfo.setLength(0);
				pMediaInfo.append(str);
			}
			String strValue = StringUtils.getValueBetween(strHeaders, "DataSize: ", "\r");
			if (strValue == null) {
				iLength = -3;
			} else {
				strValue = strValue.trim();
				iLength = StringUtils.toint(strValue, -1);
				if (iLength < 0) {
					iLength = -3;
				} else if (iLength > bufData.length) {
					iLength = -9;
				} else {
					iLength = ResourceUtils.readIntoBuffer(is,bufData,0,iLength);
				}
			}

		}
		return iLength;
	}
	static final int PACKET_SIZE = 102400;
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		boolean bNewConn = false;

		try {
			// bNewConn marks a call that opens the connection, which changes which video packets
			// are skipped below.
			if (s == null)
				bNewConn = true;
			if (s == null) {
				if (!isCodecInited())
					setCodec(0, 0);
				String strInstance = "2";
				if (!StringUtils.isEmpty(m_strCamInstance)) {
					strInstance = getCamInstance();
				}
				String strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO, strInstance);
				s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), 
						null,WebCamUtils.READ_TIMEOUT, null, true);
			}
			if (s != null) {
				InputStream is = s.getInputStream();
				ByteBuffer bb = this.getVideoByteBuffer(PACKET_SIZE);
				byte[] bufData = bb.array();
				int iTries = 10;
				for (int itry = 0; itry < iTries; ++itry) {
					if (Thread.currentThread().isInterrupted()) break;
					int iDataLength = getDataPacket(is, bufData, null);
					if (iDataLength < 0) {
						bm = null;
						break;
					}
					// On a freshly opened connection, video packets with 0x61 at byte 4 are
					// skipped without decoding; the loop goes on to the next packet.
					if (bufData[0] == 0 && bufData[1] == 0 && bufData[2] == 0 && bufData[3] == 1) {
						if (bNewConn && bufData[4] == 0x61) {
							continue;
						} else {
							bm = decodeVideoFrame(bb,iDataLength,iScreenWidth,iScreenHeight);
							if (bm != null) {
								break;
							}
						}
					} else if (bufData[0] == 0 && bufData[1] == 1 && bufData[2] == 'P' && bufData[3] == 0) {
						if (_audio != null) {
							// _audio is checked again under the lock because it may be cleared
							// between the first check and the cast.
							synchronized (_audioLock) {
								if (_audio != null) {
									AudioPushBlocks ap = (AudioPushBlocks)_audio;
									ap.addPlaybackBlock(bufData, 4, iDataLength-4);
								}
							}
						}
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
			// Any call without a frame, or while hidden, closes the stream so the next call
			// reopens it and skips the early packets again.
			if (bm == null || !bIsVisible)
				disconnect();
		}
		return bm;
	}
	void disconnect() {
		WebCamUtils.close(s);
		s = null;
	}
	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
	@Override
	public AudioStub createAudio() {
		// The G.726 player receives the audio blocks that getBitmap pushes while reading video.
		AudioStub a =  new AudioPushBlocks(AudioPushBlocks.ENCODING.G726_32K, 512);
		return a;
	}
}
