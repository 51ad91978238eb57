/*
 * Fetches still images from a DVR over a custom TCP protocol, by default on port 9010, reading one
 * image per call up to a fixed end marker. The socket and streams live on a HostInfo shared by
 * every instance with the same URL root and class, so access is serialized through
 * startSynchronizedAccess and a lock on that object. On first use, or after a channel change,
 * getBitmap connects, sends a login packet built from the credentials, sends eleven keep-alives,
 * checks the reply, then selects the channel with a one-hot bitmask. Each decoded image is
 * answered with a keep-alive; a failed read or a hidden view closes the shared connection.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.BufferedInputStream;
import java.util.Arrays;

public class CameraDigitalWatchdogVmax480Dvr extends CameraInterface.Stub
{
	final static String TAG = CameraDigitalWatchdogVmax480Dvr.class.getSimpleName();

	public static final String CAMERA_DIGITAL_WATCHDOG_VMAX480 = "Digital Watchdog VMAX480 DVR";

	static final int CAPABILITIES = 17;
	
	/**
	 * Used for the socket, for the port probe in canConnect and as the provider's default port.
	 */
	static final int DEFAULT_PORT = 9010;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel(
						"Android",
						"DW Vmax",
						CameraDigitalWatchdogVmax480Dvr.CAMERA_DIGITAL_WATCHDOG_VMAX480)
				};
	}
	

	/**
	 * Header template: getBitmap copies these 32 bytes, zeroes 0x20 to 0x4f, writes the
	 * credentials from 0x29 on and replaces byte 0x1f with the real payload length.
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
	 * getBitmap overwrites bytes 0x2a and 0x2b with the channel bitmask, so the 0x0f at byte 43
	 * never reaches the wire.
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
	 * Sent eleven times right after login and once after every decoded image.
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
	 * Passed to readBitmapFromInputStream as the byte sequence that ends each image on the stream.
	 */
	static final byte[] END_MARKER = new byte[]{
		(byte)0xff,
		(byte)0xd9,
		(byte)0x01,
		(byte)0x00
	};
	/**
	 * One-hot channel mask set by setCamInstance: bit n marks channel n+1.
	 */
	int m_iCamInstance;
	
	public CameraDigitalWatchdogVmax480Dvr(CameraProviderInterface camera, String strUrlRoot, String strUsername, String strPassword)
	{
		super(camera, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		// The 1-based channel string becomes a zero-based shift count, with 1 passed to toint as
		// its fallback; "3" gives 2 and then mask 1 << 2 = 4. Only the low 16 bits are written to
		// the packet, so only channels 1 to 16 map to distinct bits.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1)-1;
		m_iCamInstance = 1 << m_iCamInstance;
	}

	@Override
	public android.graphics.Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmOut = null;
		
		HostInfo host = HostInfo.getHostInfo(m_strUrlRoot, getClass());

		// If access is not granted, nothing is read and null is returned, but the finally block
		// still releases it.
		if (host.startSynchronizedAccess() != null)
			try
			{
				synchronized(host)
				{
					// The channel is selected only during the handshake, so a different channel on
					// the shared connection forces a reconnect.
					if (!StringUtils.equals(m_strCamInstance, host._strLastChannel))
					{
						host.closeData();
						host._strLastChannel = m_strCamInstance;
					}
					
					try
					{
						if (host._sData == null)
						{
							host._sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
							host._isData = host._sData.getInputStream();
							// BufferedInputStream supports mark and reset, so the stream is
							// wrapped only when the socket stream lacks them.
							if (!host._isData.markSupported())
								host._isData = new BufferedInputStream(host._isData, ResourceUtils.READBUF_SIZE);
							
							host._osData = host._sData.getOutputStream();

							byte[] buf = ResourceUtils.getReadBuf();
							System.arraycopy(LOGIN_PACKET, 0, buf, 0, LOGIN_PACKET.length);
							// Clears whatever an earlier use of the shared buffer left past the
							// template.
							Arrays.fill(buf, 0x20, 0x50, (byte)0x00);
							// Layout: length byte (text length + 1) at 0x29, username, 3 gap
							// bytes, length byte, password, 2 gap bytes, bytes 2 and 3, 4 zero
							// bytes. With "admin"/"1234": 0x29=6, name at 0x2a to 0x2e, 0x32=5,
							// password at 0x33 to 0x36, 0x39=2, 0x3a=3, ending at 0x3f, so byte
							// 0x1f gets 0x3f - 0x28 = 23.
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
							buf[iOff++] = 3;
							iOff += 4;
							// payload length after the 0x28 byte header
							buf[0x1f] = (byte)(iOff - 0x28);
							host._osData.write(buf, 0, iOff);
							for (int i = 0; i < 0xb; i++)
							{
								host._osData.write(KEEP_ALIVE_PACKET);
							}
							
							// The reply must be exactly 0x34 bytes with zero at 0x28 and 0x2b.
							// Otherwise null is returned, and the finally blocks below still
							// disconnect and release access.
							iOff = ResourceUtils.readIntoBuffer(host._isData, buf, 0, 0x34);
							if (iOff < 0x34 || buf[0x28] != 0 || buf[0x2b] != 0)
								return null;
							
							System.arraycopy(SET_CHANNEL_PACKET, 0, buf, 0, SET_CHANNEL_PACKET.length);
							ByteUtils.writeIntTo2BytesBigEndian(m_iCamInstance, buf, 0x2a);
							host._osData.write(buf, 0, SET_CHANNEL_PACKET.length);
							// The reply to the channel packet is read once into buf and thrown
							// away; only end of stream stops the call.
							if (host._isData.read(buf) < 0)
								return null;
						}
						
						int iScaleDown = getScaleState().getScaleDown(bIsVisible);
						// Reads one image up to END_MARKER, scaled down by the factor the scale
						// state gives for the current visibility.
						bmOut = WebCamUtils.readBitmapFromInputStream(host._isData, false, iScaleDown, END_MARKER, null, -1);
						if (bmOut != null)
						{
							host._osData.write(KEEP_ALIVE_PACKET);
						}
					}
					catch (Exception e)
					{
						Log.d(TAG, "failed to get vmax mjpeg", e);
					}
					finally
					{
						// Dropping the connection on failure or when hidden makes the next call
						// log in again from scratch.
						if (bmOut == null || !bIsVisible)
							disconnect();
					}
				}
			}
			finally
			{
				host.endSynchronizedAccessViaUrlRoot();
			}
		
		return bmOut;
	}

	/**
	 * Closes the HostInfo every instance on this URL root shares, so all of them reconnect on
	 * their next call.
	 */
	public void disconnect()
	{
		HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(info)
		{
			info.close();
		}
	}
	
	@Override
	public void logout()
	{
		disconnect();
		
		super.logout();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo probeInfo)
	{
		return canConnectPort(probeInfo, DEFAULT_PORT, false, false, true);
	}
	
	@Override
	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType()
	{
		return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
	}
	
	/**
	 * Describes the camera to the UI as a custom-port protocol with the "Mobile Port" label and
	 * DEFAULT_PORT.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Set dvr to mjpeg mode. Default Mobile Port is 9010. 'cctv-link.net' is NOT dns/dyndns.";
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel()
		{
			return "Mobile Port";
		}
		
		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
	}
}
