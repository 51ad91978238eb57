/*
 * Streams H.264 frames from a DVR over HTTP and turns them into bitmaps. On first use, or after a
 * failure, getBitmap opens one stream socket and keeps it in s; getH264Url builds the URL for it
 * by optionally logging in, registering a stream and naming the selected camera. getDataPacket
 * then reads framed packets from that socket into the shared video buffer, and decodeVideoFrame
 * turns each packet into a bitmap. Work on a host is serialized through its HostInfo, which also
 * holds the last login time shared by instances with the same URL root and class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;

public class CameraBosch400DvrH264 extends CameraStubMpeg4 {
	public final static String CAMERA_BOSCH_400_600_H264 = "Bosch DVR H.264 440/480/600";
	public final static String CAMERA_EVERFOCUS_EDRHD4H4_V2 = "Everfocus EDRHD4H4 v2";

	public final static String CAMERA_EVERFOCUS_EPHD08 = "Everfocus EPHD08";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Bosch", "Bosch DVR 650", CAMERA_BOSCH_400_600_H264),
				new CameraProviderInterface.CompatibleMakeModel("Bosch", "Bosch DVR 670", CAMERA_BOSCH_400_600_H264),
		};
	}

	static final int CAPABILITIES = 17;
	static final int PACKET_SIZE = 150*1024;
	/**
	 * Open stream socket kept between getBitmap calls; null means the next call must register a
	 * new stream.
	 */
	WebCamUtils.CreateSocketResponse s = null;
	boolean _bUserLogin;

	public CameraBosch400DvrH264(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		String strMakeModel = getProvider().getCameraMakeModel();
		// The login step is skipped only for the Everfocus EDRHD4H4 v2 model.
		_bUserLogin = !CAMERA_EVERFOCUS_EDRHD4H4_V2.equals(strMakeModel);
	}

	String getH264Url() {
		String strUserId = null;
		if (_bUserLogin) {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
			synchronized(hostInfo) {
				// Login is repeated at most once every 30 seconds per host. Only a non-null reply
				// without the success marker fails it; a null reply falls through and stamps the
				// time.
				if (System.currentTimeMillis() - hostInfo._miscTime > 30*1000) {
					String strUser = EncodingUtils.base64Encode(StringUtils.toString(getUsername()).getBytes());
					String strPass = EncodingUtils.base64Encode(StringUtils.toString(getPassword()).getBytes());
					String strCmd = String.format("/User.cgi?cmd=get_login&username=%1$s&password=%2$s", Uri.encode(strUser), Uri.encode(strPass));
					String strUrl = m_strUrlRoot + strCmd;
					String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
					if (strResponse != null && !StringUtils.contains(strResponse, "<USER_LOGIN><result>1<")) {
						WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, null);
						return null;
					}
					hostInfo._miscTime = System.currentTimeMillis();
				}
			}
			// The login id sent with the registration comes from the clock, reduced modulo
			// 99999999999999.
			strUserId =  Long.toString(System.currentTimeMillis()%99999999999999L);
		}

		String strCmd = "/Live.cgi?cmd=register_stream&video_type=1";
		String strUrl = m_strUrlRoot + strCmd;
		if (strUserId != null)
			strUrl += "&login_id=" + strUserId;
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strResponse != null) {
			String strStreamId = strResponse.trim();
			// m_strCamInstance is 1-based and defaults to 1, e.g. instance "3" gives index 2 and
			// camera mask 1<<2 = 4.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
			// camera is selected by bit mask
			int iCamValue = 1 << iCamInstance;
			strCmd = String.format("/Live.cgi?stream_id=%1$s&camera=%2$d&cmd=stream_ctrl&action=start&video_type=1", strStreamId, iCamValue);
			return m_strUrlRoot + strCmd;
		} else
			return null;
	}

	/**
	 * Reads one framed packet into bufSrc at iOffset and returns its payload length, or a negative
	 * code: -2 bad header, -6 descriptor too long, -3 short chunk header, -9 payload would
	 * overflow bufSrc, -4 short chunk, -5 chunks not summing to the payload length. The packet
	 * type from byte 11 goes into pType.
	 */
	int getDataPacket(InputStream is, byte[] bufSrc, int iOffset, Ptr<Integer> pType) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();
		int iLength = -2;
		// The header is 10 bytes starting 0x80 0 0 0, with the descriptor length big-endian in
		// bytes 8-9.
		if (ResourceUtils.readIntoBuffer(is, buf, 0, 10) < 10 
				|| buf[0] != -128 || buf[1] != 0 || buf[2] != 0 || buf[3] != 0); 
		else {
			int iLength2 = ByteUtils.convert2BytesBigEndianToInt(buf, 8);
			if (iLength2 < 0 || iLength2 > buf.length - 10)
				return -6;
			ResourceUtils.readIntoBuffer(is, buf, 10, iLength2);	
			// The total payload length is big-endian in bytes 32-33 of the descriptor.
			iLength = (buf[33]&0xff) | ((buf[32]&0xff)<<8);
			int iType = buf[11];
			pType.set(iType);
			if (iOffset+iLength <= bufSrc.length) {
				iLength2 = 0;
				int iLength3;
				// The payload arrives as chunks, each with a 10-byte header holding its length
				// big-endian in bytes 8-9. A header whose first byte is not 0x00 or 0x40 is
				// skipped, and the next 10 bytes are read as a new header.
				while (iLength2 < iLength) {
					if (ResourceUtils.readIntoBuffer(is, buf, 0, 10) < 10) { // read message data header
						return -3;
					} else if (buf[0] != 0x00 && buf[0] != 0x40)
						continue;
					else if (((buf[9]&0xff)|((buf[8]&0xff)<<8)) > bufSrc.length - (iOffset+iLength2)) {
						return -9;
					}
					else if ((iLength3 = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset+iLength2, (buf[9]&0xff)|((buf[8]&0xff)<<8))) 
							< ((buf[9]&0xff)|((buf[8]&0xff)<<8))) { 
						return -4;
					} else
						iLength2 += iLength3;
				}
				if (iLength2 != iLength)
					iLength = -5;
			} else 
				iLength = -9;
		} 
		return iLength;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap b = null;
		do {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
			if (hostInfo.startSynchronizedAccess() == null)
				break;
			try {
				synchronized(hostInfo) {
					
					try {
						do {
							if(s==null) {
								if (!isCodecInited()) 
									setCodec(0,0);
								String strUrl = getH264Url();
								if (strUrl==null) 
									break;
								s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
							}

							if (s != null) {
								InputStream is = s.getInputStream();

								ByteBuffer bbSrc = getVideoByteBuffer(PACKET_SIZE);
								byte[] buf = bbSrc.array();
								int iLength;
								// Reads up to 20 packets, stopping at the first that decodes to a
								// bitmap, on any negative code, or when the thread is cancelled.
								for (int iTry=0, iMaxTries=20; iTry < iMaxTries; iTry++) {
									if (WebCamUtils.isThreadCancelled())
										break;
									Ptr<Integer> pType = new Ptr<Integer>();
									iLength = getDataPacket(is, buf, 0, pType);
									if (iLength < 0)
										break;

									// the last 32 bytes of the packet are not decoded
									b = decodeVideoFrame(bbSrc, 0, iLength-32, iScreenWidth, iScreenHeight);
									if (b != null)
										break;
								}
							}
						} while (false);
					}
					catch (OutOfMemoryError e) { // if out of memory, free memory and return null 
						LastBitmapCache.clearCache();
						System.gc();
						Log.e(TAG, "OutOfMemoryError", e);
						b = null;
					}
					catch (Exception e) {
						Log.d(TAG, "failed to get frame", e);
					}
					finally {
						// Any attempt that ends without a bitmap drops the socket, so the next
						// call registers a fresh stream.
						if (b==null)
							disconnect();
					}
				}
			} finally {
				// Releases the host access taken by startSynchronizedAccess, even when the attempt
				// failed.
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}
		} while (false);
		return b;
	}

	void disconnect() {
		WebCamUtils.close(s);
		s = null;
	}

	@Override
	public void logout() {
		// Closes the stream socket before the base class logs out.
		disconnect();
		super.logout();
	}
}
