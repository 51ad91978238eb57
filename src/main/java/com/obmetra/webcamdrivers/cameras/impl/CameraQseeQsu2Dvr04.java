/*
 * Drives a DVR over two TCP sockets: a control connection on the configured port and a data
 * connection on the port just below it. getBitmap opens both when none are open and performs a
 * fixed handshake built from the static packet templates. It then pulls length-prefixed video
 * packets from the data socket and joins those tagged with the selected channel into a frame for
 * the inherited decoder. Both sockets live in fields shared across calls and are used under a lock
 * on the per-host HostInfo. disconnect closes them when no frame is produced, the view is hidden,
 * or focus is lost.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;

public class CameraQseeQsu2Dvr04 extends CameraStubMpeg4
{

	public static final String CAMERA_QSEE_QSU2DVR04 = "Q-See QSU2DVR04";

	static final int CAPABILITIES = 17;

	static final int DEFAULT_PORT = 1160;

	/**
	 * Login template. Read with the header layout getControlPacket parses, it declares a
	 * little-endian payload length of 0x7C = 124 at offset 8, so 12 + 124 = 136 bytes. getBitmap
	 * copies it and overwrites the bytes at offsets 80 and 104 with the username and password.
	 */
	static final byte[] CONTROL_LOGIN_PACKET;
	static 
	{
		byte[] buf = new byte[136];
		buf[0] = 0x33;
		buf[2] = 0x01;
		buf[3] = 0x03;
		buf[6] = 0x6;
		buf[8] = 0x7c;
		buf[12] = (byte)0xA8;
		buf[13] = (byte)0xE0;
		//-- ip address!!!
		buf[16] = 0x31; // 1
		buf[17] = 0x30; // 0
		buf[18] = 0x2E; // .
		buf[19] = 0x31; // 1
		buf[20] = 0x2E; // .
		buf[21] = 0x31; // 1
		buf[22] = 0x2E; // .
		buf[23] = 0x35; // 5
		buf[24] = 0x32; // 2
		buf[26] = (byte)0x8E;
		buf[27] = 0x03;
		buf[28] = (byte)0xBC;
		buf[29] = 0x01;
		buf[30] = (byte)0x8E;
		buf[31] = 0x03;
		buf[32] = 0x6d;
		buf[33] = 0x61;
		buf[34] = 0x72;
		buf[35] = 0x6b;
		buf[36] = 0x2D;
		buf[37] = 0x50;
		buf[38] = 0x43;
		buf[44] = (byte)0x94;
		buf[45] = (byte)0xEA;
		buf[46] = 0x18;
		buf[48] = 0x50;
		buf[49] = 0x01;
		buf[50] = (byte)0x8E;
		buf[51] = 0x03;
		buf[52] = 0x60;
		buf[53] = 0x53;
		buf[54] = 0x09;
		buf[55] = 0x01;
		buf[56] = (byte)0x90;
		buf[57] = (byte)0xE9;
		buf[58] = 0x18;
		buf[60] = 0x05;
		buf[64] = 0x01;
		buf[68] = 0x10;
		buf[72] = 0x50;
		buf[73] = 0x01;
		buf[74] = (byte)0x8E;
		buf[75] = 0x03;
		buf[76] = (byte)0xE0;
		buf[77] = 0x2F;
		buf[78] = (byte)0xDF;
		buf[79] = 0x01;
		//-- user!!!
		buf[80] = 0x43;
		buf[81] = 0x68;
		buf[82] = 0x6F;
		buf[83] = 0x75;
		buf[85] = 0x3C;
		buf[86] = (byte)0x9F;
		buf[87] = (byte)0x77;
		buf[88] = 0x08;
		buf[96] = 0x07;
		buf[100] = 0x60;
		buf[101] = (byte)0xEB;
		buf[102] = 0x18;
		buf[104] = 0x34;
		buf[105] = 0x33;
		buf[106] = 0x32;
		buf[107] = 0x31;
		buf[110] = 0x69;
		buf[112] = 0x70;
		buf[113] = 0x24;
		buf[114] = (byte)0xDF;
		buf[115] = 0x01;
		buf[120] = 0x08;
		buf[123] = 0x08;
		buf[124] = 0x3C;
		buf[125] = (byte)0xEB;
		buf[126] = 0x18;
		buf[128] = 0x01;
		buf[133] = 0x0A;
		buf[134] = (byte)0xDD;
		buf[135] = 0x01;
		CONTROL_LOGIN_PACKET = buf;
	}

	/**
	 * Sent on the data socket once the first control packet has arrived. It uses the same header
	 * layout, with a payload length of 0x44 = 68, giving 12 + 68 = 80 bytes.
	 */
	static final byte[] DATA_WELCOME;
	static
	{
		byte[] buf = new byte[80];
		buf[0] = 0x33;
		buf[2] = 0x0A;
		buf[3] = 0x03;
		buf[6] = 0x06;
		buf[8] = 0x44;
		buf[12] = (byte)0xA8;
		buf[13] = (byte)0xE0;
		buf[16] = 0x31; // 1
		buf[17] = 0x30; // 0
		buf[18] = 0x2E; // .
		buf[19] = 0x31; // 1
		buf[20] = 0x2E; // .
		buf[21] = 0x31; // 1
		buf[22] = 0x2E; // .
		buf[23] = 0x35; // 5
		buf[24] = 0x32; // 2
		buf[26] = (byte)0x8E;
		buf[27] = 0x03;
		buf[28] = (byte)0xBC;
		buf[29] = 0x01;
		buf[30] = (byte)0x8E;
		buf[31] = 0x03;
		buf[32] = 0x6d;
		buf[33] = 0x61;
		buf[34] = 0x72;
		buf[35] = 0x6b;
		buf[36] = 0x2D;
		buf[37] = 0x50;
		buf[38] = 0x43;
		buf[44] = (byte)0x94;
		buf[45] = (byte)0xEA;
		buf[46] = 0x18;
		buf[48] = 0x50;
		buf[49] = 0x01;
		buf[50] = (byte)0x8E;
		buf[51] = 0x03;
		buf[52] = 0x60;
		buf[53] = 0x53;
		buf[54] = 0x09;
		buf[55] = 0x01;
		buf[56] = (byte)0x90;
		buf[57] = (byte)0xE9;
		buf[58] = 0x18;
		buf[60] = 0x05;
		buf[64] = 0x01;
		buf[68] = 0x10;
		buf[72] = 0x50;
		buf[73] = 0x01;
		buf[74] = (byte)0x8E;
		buf[75] = 0x03;
		buf[76] = (byte)0xE0;
		buf[77] = 0x2F;
		buf[78] = (byte)0xDF;
		buf[79] = 0x01;
		DATA_WELCOME = buf;
	}

	/**
	 * Channel-selection template, 136 bytes like the login packet. Offsets 108 and 128 hold the
	 * template's channel values, 3 and the mask 1 << 3 = 8; getBitmap replaces them with the
	 * zero-based instance and its bit mask.
	 */
	static final byte[] CONTROL_SET_CHANNEL;
	static
	{
		byte[] buf = new byte[136];
		buf[0] = 0x33;
		buf[2] = 0x05;
		buf[6] = 0x06;
		buf[8] = 0x7C;
		buf[16] = (byte)0x88; 
		buf[17] = (byte)0xED;
		buf[18] = 0x18;
		buf[20] = (byte)0xfa;
		buf[21] = 0x62;
		buf[22] = 0x77;
		buf[23] = 0x75;
		buf[24] = (byte)0xB6;
		buf[25] = 0x04;
		buf[26] = 0x04;
		buf[28] = 0x15;
		buf[29] = 0x02;
		
		buf[40] = (byte)0xFF;
		buf[41] = 0x0B;
		buf[42] = (byte)0xA3;
		buf[43] = 0x77;
		buf[44] = (byte)0xCD;
		buf[45] = (byte)0xAB;
		buf[46] = (byte)0xBA;
		buf[47] = (byte)0xDC;
		
		buf[56] = (byte)0xFF;
		buf[57] = 0x0B;
		buf[58] = (byte)0xA3;
		buf[59] = 0x77;
		buf[60] = (byte)0x98;
		buf[61] = (byte)0xED;
		buf[62] = 0x18;
		
		buf[64] = (byte)0xB4;
		buf[65] = (byte)0xED;
		buf[66] = 0x18;
		buf[68] = 0x68;
		buf[69] = (byte)0xF6;
		buf[70] = 0x18;
		buf[88] = 0x68;
		buf[89] = (byte)0xF6;
		buf[90] = 0x18;
		buf[96] = 0x26;
		buf[97] = (byte)0xB1;
		buf[98] = 0x40;
		buf[100] = (byte)0x9C;
		buf[101] = (byte)0xF7;
		buf[102] = 0x18;
		buf[105] = (byte)0xED;
		buf[106] = 0x18;
		buf[108] = 0x03; // channel
		buf[112] = 0x68;
		buf[113] = (byte)0xF6;
		buf[114] = 0x18;
		buf[116] = (byte)0x98;
		buf[117] = (byte)0xEE;
		buf[118] = 0x18;
		buf[120] = 0x11;
		buf[121] = 0x01;
		buf[124] = (byte)0xFF;
		buf[125] = (byte)0xFF;
		buf[126] = (byte)0xFF;
		buf[127] = 0x01;
		buf[128] = 1 << 3; // channel
		buf[132] = 0x01;
		CONTROL_SET_CHANNEL = buf;
	}

	/**
	 * Header-only control packet: bytes 8 to 11 are zero, so it declares an empty payload.
	 */
	static final byte[] CONTROL_LOGOUT;
	static
	{
		byte[] buf = new byte[12];
		buf[0] = 0x33;
		buf[2] = 0x04;
		buf[3] = 0x76;
		buf[6] = 0x06;
		CONTROL_LOGOUT = buf;
	}

	public CameraQseeQsu2Dvr04(CameraProviderInterface cpi, String strUrlRoot, 
			                     String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Zero-based channel index, compared with the channel byte of each video packet and written
	 * into the set-channel packet.
	 */
	int _iCamInstance;
	@Override
	public void setCamInstance(String strCamInstance) 
	{
		super.setCamInstance(strCamInstance);
		// Converts the one-based instance string to zero-based, with 1 passed as the fallback: "2"
		// gives 1, and the fallback gives 0.
		_iCamInstance = StringUtils.toint(strCamInstance,1) - 1;
	}

	/**
	 * Reads one control packet: a 12-byte header, then the payload into bufSrc at offset 0. In the
	 * header, bytes 0 and 1 must be 0x33 and 0, bytes 2 and 3 hold a big-endian type, and bytes 8
	 * to 11 a little-endian payload length. Returns the readIntoBuffer result for the payload, or
	 * -2 for a short header, -3 for a bad prefix, -4 for a type other than iExpectedType (-1
	 * accepts any), or -9 if the payload exceeds bufSrc. For example, header bytes 33 00 03 00
	 * match type 0x300.
	 */
	int getControlPacket(InputStream is, byte[] bufSrc, int iExpectedType) throws IOException
	{
		int iRet=-1, iRead;
		byte[] buf;

		buf = ResourceUtils.getReadBuf();
		iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 12);
		if (iRead < 12)
			return -2;

		if ((buf[0] != 0x33) || (buf[1] != 0))
			return -3;

		int iType = ByteUtils.convert2BytesBigEndianToInt(buf, 2);
		
		if ((iExpectedType != -1) && (iType != iExpectedType))
			return -4;

		iRet = ByteUtils.convert4BytesLittleEndianToInt(buf, 8);

		if (iRet > bufSrc.length)
			return -9;

		iRet = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iRet);

		return iRet;
	}

	/**
	 * Reads one video packet and appends its payload to bufSrc at iOffset. The 20-byte header
	 * starts with DAEH, has a little-endian payload length at bytes 4 to 7 and the channel number
	 * at byte 16. Both out-parameters are set before the size check, so they hold values even when
	 * -9 is returned.
	 */
	int getVideoPacket(InputStream is, byte[] bufSrc, int iOffset, Ptr<Integer> pChannel, Ptr<Boolean> pEndFrame) throws IOException
	{
		int iRet=-1, iRead;
		boolean bEndFrame;
		byte[] buf;

		buf = ResourceUtils.getReadBuf();
		iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 20);
		if (iRead < 20)
			return -2;

		if ((buf[0] != 'D') || (buf[1] != 'A') || (buf[2] != 'E') || (buf[3] != 'H')) 
			return -3;

		iRet = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);

		//-- if size < 10000 then "end frame"

		bEndFrame = iRet < 10000;
		pEndFrame.set(bEndFrame);

		int iCamInstance = buf[16] & 0xff;

		pChannel.set(iCamInstance);

		// With iOffset 90000 and a 20000-byte payload in a 102400-byte buffer, 110000 exceeds the
		// length, so -9 is returned and the payload stays unread.
		if (iOffset+iRet > bufSrc.length)
			iRet = -9;
		else
		{
			iRet = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iRet);
		}

		return iRet;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,  boolean bIsVisible) 
	{
		Bitmap bm = null;
		boolean bFrameOK = false;

		// The lock object is looked up per URL root and driver class, so calls for the same host
		// take turns using the socket fields.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		synchronized(hostInfo)
		{
			try 
			{
				InputStream isData, isControl;
				OutputStream osData, osControl;
				int iRead;
				String strIp;
				int iControlPort;

				boolean bNewConn = false;

				//-- create control and data conn if required
				if (_sControl == null)
					bNewConn = true;

				if (_sControl == null)
				{
					URL url = new URL(m_strUrlRoot);
					strIp = url.getHost();
					iControlPort = url.getPort();
					if (iControlPort < 0)
						iControlPort = DEFAULT_PORT;
					// With no port in the URL, control uses 1160 and data 1159.
					int iDataPort = iControlPort - 1;
					//-- connect to data first
					_sData = WebCamUtils.createSocketAndConnect(strIp, iDataPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					isData = _sData.getInputStream();
					osData = _sData.getOutputStream();
					_sControl = WebCamUtils.createSocketAndConnect(strIp, iControlPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);	
					isControl = _sControl.getInputStream();					
					osControl = _sControl.getOutputStream();

					byte[] buf = ResourceUtils.getReadBuf();

					// Handshake order: a DAEH header on data, any control packet with at least 4
					// payload bytes, the welcome on data, login and set-channel on control, then a
					// control reply of type 0x300.
					iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 20);
					if ((iRead < 20) || (buf[0] != 'D') || (buf[1] != 'A') || (buf[2] != 'E') || (buf[3] != 'H')) 
						return null;

					// An early return null still runs finally, which disconnects because bm is
					// null, so the next call reconnects from scratch.
					iRead = getControlPacket(isControl, buf, -1);
					if (iRead < 4)
						return null;

					osData.write(DATA_WELCOME);

					//-- send control login packet
					System.arraycopy(CONTROL_LOGIN_PACKET, 0, buf,  0, CONTROL_LOGIN_PACKET.length);

					// Each credential is copied as platform-default bytes and followed by a zero
					// byte: the username at offset 80 and the password at 104.
					byte[] tmp = getUsername().getBytes();
					System.arraycopy(tmp, 0, buf,  80, tmp.length);
					buf[80+tmp.length] = 0;
					tmp = getPassword().getBytes();					
					System.arraycopy(tmp, 0, buf,  104, tmp.length);
					buf[104+tmp.length] = 0;
					osControl.write(buf, 0, CONTROL_LOGIN_PACKET.length);

					//-- send control 'set channel' packet
					System.arraycopy(CONTROL_SET_CHANNEL, 0, buf,  0, CONTROL_SET_CHANNEL.length);

					//-- update control 'set channel' packet with correct cam instances
					buf[108] = (byte)_iCamInstance;
					// Instance "2" gives index 1, so byte 108 becomes 1 and byte 128 the mask 1 <<
					// 1 = 2.
					buf[128] = (byte)(1<<_iCamInstance);

					osControl.write(buf, 0, CONTROL_SET_CHANNEL.length);

					// Any reply type other than 0x300 makes getControlPacket return -4 and aborts
					// this connection.
					iRead = getControlPacket(isControl, buf, 0x300); // type 768
					if (iRead < 0)
						return null;

					if (!isCodecInited())
					{
						// The codec is set once per instance, not on every reconnection.
						setCodec(1, 0);
					}
				}

				if (_sData != null)
				{
					isData = _sData.getInputStream();					

					//-- pull video packets
					ByteBuffer bbSrc = getVideoByteBuffer(100*1024);
					byte[] bufSrc = bbSrc.array();
					int iOffsetSrc = 0, iPackets=0;
					// At most 10 packets are read per call into a 100 KB buffer; if none of them
					// completes a decodable frame, bm stays null and finally drops the connection.
					int iMaxPackets = 10;
					int iPacketSize;
					Ptr<Integer> pChannel = new Ptr<Integer>();
					Ptr<Boolean> pEndFrame = new Ptr<Boolean>();

					while ((iPackets++ < iMaxPackets) && !Thread.currentThread().isInterrupted())
					{
						iPacketSize = getVideoPacket(isData, bufSrc, iOffsetSrc, pChannel, pEndFrame);
						if (iPacketSize < 0)
						{
							break;
						}
						// A packet for another channel is still read into the buffer at the
						// current offset, but the offset does not advance, so the next packet
						// overwrites it.
						if (pChannel.get() == _iCamInstance)
						{
							iOffsetSrc += iPacketSize;
							if (pEndFrame.get())
							{
								//-- on a new connection, drop a frame whose 4th byte is 0xB6
								//	and keep reading
								if (bNewConn && (bufSrc[3] == -74)) 
									iOffsetSrc = 0;
								else
								{
									// If decoding fails, the offset resets and a new frame is
									// assembled from the remaining packet budget.
									bm = decodeVideoFrame(bbSrc, iOffsetSrc, iScreenWidth, iScreenHeight);
									if (bm != null)
										break;
									iOffsetSrc = 0;
								}
							}
						}
					}
				}

				// Reached only without an exception; a null bm from an exhausted loop is still
				// returned as null.
				bFrameOK = true;
			}
			catch(OutOfMemoryError ome)
			{
				// Frees cached bitmaps and asks for garbage collection; bFrameOK stays false, so
				// null is returned.
				LastBitmapCache.clearCache();
				System.gc();

				Log.e(TAG, ome.getClass().getSimpleName(), ome);
			}
			catch (Exception e) 
			{
				Log.d(TAG, "failed to get frame", e);
			}
			finally
			{
				// The sockets survive between calls only when a frame was decoded and the view is
				// visible; otherwise both close and the next call repeats the handshake.
				if ((bm == null) || !bIsVisible)
					disconnect();
			}
		}

		return bFrameOK ? bm : null;
	}

	/**
	 * A null _sControl tells getBitmap to reconnect; both sockets are opened together there and
	 * closed together in disconnect.
	 */
	Socket _sControl, _sData;

	void disconnect()
	{
		// Both fields are nulled after closing, so getBitmap sees _sControl == null and
		// reconnects.
		CloseUtils.close(_sControl);
		_sControl = null;
		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public void lostFocus() 
	{
		// Sockets are closed before the superclass handles the loss of focus.
		disconnect();		
		super.lostFocus();
	}

	/**
	 * Describes this driver's connection settings: a custom port labelled CMD Port, defaulting to
	 * 1160.
	 */
	public static class CameraProvider extends  CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// With the overrides below this yields "The default CMD Port is 1160."
			final String strFormat = "The default %1$s is %2$d.";
			String strComment =  String.format(strFormat, getPortLabel(), getDefaultPort());
			return strComment;
		}

		@Override
		public PROTOCOL getProtocol()
		{
			return PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel()
		{
			return "CMD Port";
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
	}
}
