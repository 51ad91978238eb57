/*
 * Reads video from an NVR over a custom TCP protocol and turns it into bitmaps with the decoder
 * inherited from CameraStubMpeg4. The per-instance socket is opened with port -1 and goes through
 * the same login and channel-mask handshake as the VMAX480 driver. Replies are framed by
 * getDataPacket as a 0x28-byte header with type and length fields followed by a payload. Each call
 * reads up to 20 packets and decodes type-0x10 payloads whose data at 0x44 starts with 00 00 00
 * 01. A failure, or a call while hidden, closes the socket.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraDigitalWatchdogVmaxIpNvr extends CameraStubMpeg4
{
	final static String TAG = CameraDigitalWatchdogVmaxIpNvr.class.getSimpleName();

	public static final String CAMERA_DIGITAL_WATCHDOG_VMAX_IP_NVR = "Digital Watchdog VMAX IP NVR";

	static final int CAPABILITIES = 17;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel(
						"Digital Watchdog",
						"Digital Watchdog VMAX A1",
						CameraDigitalWatchdogVmaxIpNvr.CAMERA_DIGITAL_WATCHDOG_VMAX_IP_NVR)
				};
	}
	

	/**
	 * Same header template as the login packet of the VMAX480 driver; getBitmap fills in
	 * credentials and length the same way.
	 */
	static final byte[] LOGIN_PACKET = new byte[]{
		(byte)0x01,	// 0 client login
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x28,	// 7
		(byte)0x50,	// 8
		(byte)0x53,
		(byte)0x50,
		(byte)0x52,
		(byte)0x4f,	// 12
		(byte)0x54,
		(byte)0x4f,
		(byte)0x43,
		(byte)0x4f,	// 16
		(byte)0x4c,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,	// 20
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,	// 24
		(byte)0x00,
		(byte)0x00,
		(byte)0x01,	// 27
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x18	// 31 length
	};
	
	/**
	 * Bytes 0x2a and 0x2b are overwritten with the channel bitmask before sending.
	 */
	static final byte[] SET_CHANNEL_PACKET = new byte[]{
		(byte)0x01,	// 0 client set channel
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x28,	// 7
		(byte)0x50,	// 8
		(byte)0x53,
		(byte)0x50,
		(byte)0x52,
		(byte)0x4f,	// 12
		(byte)0x54,
		(byte)0x4f,
		(byte)0x43,
		(byte)0x4f,	// 16
		(byte)0x4c,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,	// 20
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,	// 24
		(byte)0x00,
		(byte)0x00,
		(byte)0x02,	// 27
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x08,	// 31 length
		(byte)0x00,	// 32
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,	// 36
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,	// 40
		(byte)0x00,
		(byte)0x00,
		(byte)0x0f,	// 43 channels
		(byte)0x00,	// 44
		(byte)0x00,
		(byte)0x00,
		(byte)0x00
	};
	
	/**
	 * Sent once after channel selection and again when a frame fails to decode with the low nibble
	 * check below.
	 */
	static final byte[] KEEP_ALIVE_PACKET = new byte[]{
		(byte)0x01,	// client keep alive
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x28,	// 7
		(byte)0x50,	// 8
		(byte)0x53,
		(byte)0x50,
		(byte)0x52,
		(byte)0x4f,	// 12
		(byte)0x54,
		(byte)0x4f,
		(byte)0x43,
		(byte)0x4f,	// 16
		(byte)0x4c,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,	// 20
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,	// 24
		(byte)0x00,
		(byte)0x01,	// 26 keep alive
		(byte)0x00,
		(byte)0x00,	// 28
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,	// 32
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,	// 36
		(byte)0x00,
		(byte)0x00,
		(byte)0x00};
	
	/**
	 * Null means no session; getBitmap runs the handshake whenever it finds null, and disconnect
	 * resets it.
	 */
	Socket _sData;

	public CameraDigitalWatchdogVmaxIpNvr(CameraProviderInterface camera, String strUrlRoot, String strUsername, String strPassword)
	{
		super(camera, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
	}
	
	/**
	 * Reads a 0x28-byte header into the shared read buffer, then the payload into bufSrc, and
	 * returns the payload length. It returns -1 for a short header or when bytes 8 to 11 differ
	 * from bytes 8 to 11 of the client templates, and -9 when the big-endian length at 0x1c
	 * exceeds bufSrc. typeOut receives the big-endian type at 0x18.
	 */
	int getDataPacket(InputStream is, byte[] bufSrc, Ptr<Integer> typeOut) throws IOException
	{
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 0x28);
		if (iRead < 0x28 || buf[8] != (byte)0x50 || buf[9] != (byte)0x53 || buf[10] != (byte)0x50 || buf[11] != (byte)0x52)
			return -1;
		
		int iType = ByteUtils.convert4BytesBigEndianToInt(buf, 0x18);
		if (typeOut != null)
			typeOut.set(iType);
		
		int iLength = ByteUtils.convert4BytesBigEndianToInt(buf, 0x1c);
		if (iLength > bufSrc.length)
			return -9;
		
		return ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
	}
	
	@Override
	public android.graphics.Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmOut = null;
		
		try
		{
			if (_sData == null)
			{
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, 
									-1,
									WebCamUtils.CONN_TIMEOUT,
									WebCamUtils.READ_TIMEOUT);
				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();

				byte[] buf = ResourceUtils.getReadBuf();
				System.arraycopy(LOGIN_PACKET, 0, buf, 0, LOGIN_PACKET.length);
				Arrays.fill(buf, 0x20, 0x50, (byte)0x00);
				int iOff = 0x29;
				byte[] bufText = getUsername().getBytes();
				buf[iOff++] = (byte)(bufText.length+1);
				System.arraycopy(bufText, 0, buf, iOff, bufText.length); iOff += bufText.length;
				iOff += 3;
				bufText = getPassword().getBytes();
				buf[iOff++] = (byte)(bufText.length+1);
				System.arraycopy(bufText, 0, buf, iOff, bufText.length); iOff += bufText.length;
				iOff += 2;
				buf[iOff++] = 2;	// unknown
				buf[iOff++] = 0;
				iOff += 4;
				// payload length after the 0x28 byte header
				buf[0x1f] = (byte)(iOff - 0x28);
				osData.write(buf, 0, iOff);
				Ptr<Integer> type = new Ptr<Integer>();
				// The login reply's payload lands at the start of buf; a nonzero first byte is
				// recorded as an HTTP 401 response.
				int iRead = getDataPacket(isData, buf, type);
				if (iRead < 0)
					return null;
				if (buf[0] != 0)
				{
					WebCamUtils.getLastUrlResponse().set(null, 401, null);
					return null;
				}

				// Same one-hot mask as the VMAX480 driver: channel "3" gives 1 << 2 = 4 in bytes
				// 0x2a and 0x2b.
				int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;
				iCamInstance = 1 << iCamInstance;
				System.arraycopy(SET_CHANNEL_PACKET, 0, buf, 0, SET_CHANNEL_PACKET.length);
				ByteUtils.writeIntTo2BytesBigEndian(iCamInstance, buf, 0x2a);
				osData.write(buf, 0, SET_CHANNEL_PACKET.length);
				iRead = getDataPacket(isData, buf, type);
				if (iRead < 0)
					return null;
				osData.write(KEEP_ALIVE_PACKET);
			}
			
			if (_sData != null)
			{
				InputStream isData = _sData.getInputStream();
				// Payloads larger than this 200 KiB buffer make getDataPacket return -9, which
				// ends the call with null.
				ByteBuffer info = getVideoByteBuffer(200 * 1024);
				byte[] buf = info.array();
				Ptr<Integer> type = new Ptr<Integer>();
				int iMaxTries = 20;
				// Up to 20 packets per call, stopping early on a decoded frame, a read error or a
				// cancelled thread.
				for (int i = 0; i < iMaxTries && !WebCamUtils.isThreadCancelled(); i++)
				{
					int iRead = getDataPacket(isData, buf, type);
					if (iRead < 0)
						return null;
					if (type.get() == 0x10 && buf[0x44] == 0 && buf[0x45] == 0 && buf[0x46] == 0 && buf[0x47] == 1)
					{
						// Decodes from payload offset 0x44; a 0x50-byte payload passes 0x0c bytes.
						bmOut = decodeVideoFrame(info, 0x44,  iRead - 0x44, iScreenWidth, iScreenHeight);
						if (bmOut != null)
							break;
						// Checks the low nibble of the byte just after the start code; a value of
						// 7 triggers a keep-alive.
						if ((buf[0x48] & 0x0f) == 7)
						{
							OutputStream osData = _sData.getOutputStream();
							osData.write(KEEP_ALIVE_PACKET);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "failed to get vmax mjpeg", e);
		}
		finally
		{
			// Closing on failure or while hidden means the next call repeats the full handshake.
			if (bmOut == null || !bIsVisible)
				disconnect();
		}
		
		return bmOut;
	}

	
	void disconnect()
	{
		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public void lostFocus()
	{
		// Leaving focus drops the socket before the base handling.
		disconnect();
		super.lostFocus();
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
