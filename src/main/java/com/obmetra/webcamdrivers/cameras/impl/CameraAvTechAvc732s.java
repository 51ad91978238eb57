/*
 * Fetches video frames from the camera over a raw TCP protocol of fixed 108-byte requests. A login
 * request on its own short-lived socket returns a session id, a second short-lived socket sends
 * the set-channel request, and a long-lived data socket sends the start-video request and then
 * streams framed packets. The session key, last channel and data socket live in a HostInfo looked
 * up by URL root and class, so they carry over between getBitmap calls. Any call that ends without
 * a bitmap closes that HostInfo unless the thread was cancelled.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraAvTechAvc732s extends CameraInterface.Stub
{
	public static final String CAMERA_AVTECH_AVC732S = "AVTECH AVC732S";

	/////////////////////////////////////////

	static final byte[] DATA_PACKET_PREFIX = {0x72, 0x6F, 0x6D, 0x61, 0x69, 0x6E, 0x6B, 0x65, 0x76, 0x69, 0x6E, 0x00};		// Written at position 0 and position 96 of each request.

	// Written at position 32 of the set channel request; byte 4 gets replaced by the channel character.
	static final byte[] DATA_SET_CHANNEL_PART = {0x05, (byte) 0xFF, (byte) 0xC0, 0x00, 0x34, 0x7F, 0x01, 0x23};

	static final int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	/////////////////////////////////////////

	public CameraAvTechAvc732s(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(1, 1);
	}

	/////////////////////////////////////////

	String getSessionId() throws IOException
	{
		String token = null;
		Socket sConnection = null;
		try
		{
			// Opens a socket used only for this login exchange; finally closes it whether the
			// reply is good, bad or throws.
			sConnection = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			InputStream is = sConnection.getInputStream();
			OutputStream os = sConnection.getOutputStream();

			byte[] buf = ResourceUtils.getReadBuf();
			// The shared read buffer is reused, so the whole 108-byte request is zeroed first to
			// keep earlier data out of the unused gaps.
			Arrays.fill(buf, 0, 108, (byte) 0);

			System.arraycopy(DATA_PACKET_PREFIX, 0, buf, 0, DATA_PACKET_PREFIX.length);
			System.arraycopy(DATA_PACKET_PREFIX, 0, buf, 96, DATA_PACKET_PREFIX.length);

			// Login request with the credentials
			String strTemp = String.format("1.0.0.1;%1$s;%2$s;1;1;2", getUsername(), getPassword());
			byte[] field = strTemp.getBytes();
			// The credential text goes at offset 32, between the two prefix copies at 0 and 96.
			System.arraycopy(field, 0, buf, 32, field.length);

			os.write(buf, 0, 108);

			int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 14);
			// A reply shorter than 14 bytes or not starting with 'A','V' yields null, and
			// getBitmap then returns null.
			if (iRead < 14 || buf[0] != 'A' || buf[1] != 'V') return null;

			// Header byte 12 gives the payload length minus one, e.g. 20 means 21 more bytes are
			// read; they overwrite the header in buf.
			int iLength = buf[12] + 1;
			iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iLength);

			// Session id follows "AVTECH" and ends at ";"
			String strSessionId = new String(buf, 0, iRead);
			// Only the text between the first "AVTECH" and the following ";" in the payload is
			// kept as the session id.
			token = StringUtils.getValueBetween(strSessionId, "AVTECH", ";");
		}
		finally
		{
			CloseUtils.close(sConnection);
		}

		return token;
	}

	/////////////////////////////////////////

	boolean setChannel(String strSessionId, String strChannel) throws IOException
	{
		// Stays false unless a 15-byte reply starting with 'A','V' arrives; a short or mismatched
		// reply returns false before the flag is set.
		boolean bSuccess = false;

		Socket sConnection = null;
		try
		{
			sConnection = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			InputStream is = sConnection.getInputStream();
			OutputStream os = sConnection.getOutputStream();

			byte[] buf = ResourceUtils.getReadBuf();
			Arrays.fill(buf, 0, 108, (byte) 0);

			System.arraycopy(DATA_PACKET_PREFIX, 0, buf, 0, DATA_PACKET_PREFIX.length);
			System.arraycopy(DATA_PACKET_PREFIX, 0, buf, 96, DATA_PACKET_PREFIX.length);

			// Set Channel
			buf[12] = 0x0B;
			String strTemp = "AVTECH" + strSessionId;
			byte[] field = strTemp.getBytes();
			System.arraycopy(field, 0, buf, 16, field.length);
			System.arraycopy(DATA_SET_CHANNEL_PART, 0, buf, 32, DATA_SET_CHANNEL_PART.length);
			// Overwrites index 4 of the channel part (buffer offset 32 + 4); only the first
			// character of strChannel is sent.
			buf[36] = (byte) strChannel.charAt(0);

			os.write(buf, 0, 108);

			int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 15);
			if (iRead < 15 || buf[0] != 'A') return false;
			if (buf[1] != 'V') return false;

			bSuccess = true;
		}
		finally
		{
			CloseUtils.close(sConnection);
		}

		return bSuccess;
	}

	/////////////////////////////////////////

	int getVideoPacket(InputStream is, byte[] bufSrc) throws IOException
	{
		// Reads a 32-byte header into the read buffer, then the payload into bufSrc; returns the
		// payload byte count, -1 for a short or bad header, or -9 when the payload would not fit.
		byte[] buf = ResourceUtils.getReadBuf();
		int i = 0;
		int iResult = -1;
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 32);
		int iLength;

		// Should begin with: ****
		if (	iRead >= 32
				&& buf[i++] == '*'
				&& buf[i++] == '*'
				&& buf[i++] == '*'
				&& buf[i++] == '*'
				)
		{
			// Bytes 4 and 5 are little-endian, e.g. 0x00 then 0x30 give 0x3000 = 12288 bytes,
			// which fits the 50 KiB buffer getBitmap passes.
			iLength = ByteUtils.convert2BytesLittleEndianToInt(buf, 4);
			if (iLength > bufSrc.length) iResult = -9;
			else
			{
				iResult = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
			}
		}

		return iResult;
	}

	/////////////////////////////////////////

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap = null;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// When access cannot be started, returns null at once; the inner finally and its
		// disconnect are not reached.
		if (hostInfo.startSynchronizedAccess() == null) return null;
		try
		{
			synchronized	(hostInfo)
			{

				try
				{
					boolean bDropInitialFrames = false;
					if (hostInfo._sData == null) bDropInitialFrames = true;

					// A new session id is fetched only when there is no data socket; an open
					// socket reuses the stored key.
					if (hostInfo._sData == null)
					{
						String strSessionId = getSessionId();
						if (strSessionId == null) return null;
						hostInfo._strSessionKey = strSessionId;
					}

					int iLength;
					String strChannel;

					int iCamInstance = StringUtils.toint(m_strCamInstance, 1);

					// Channel numbers map to one character: 1 to 9 give '1' to '9', 10 gives 'A',
					// 12 gives 'C'.
					if (iCamInstance < 10) strChannel = String.format("%c", iCamInstance + '0');
					else strChannel = String.format("%c", iCamInstance - 10 + 'A');
					// The set-channel request is sent only when the channel differs from the last
					// one sent for this host, and frames are then dropped as after a new
					// connection.
					if (	hostInfo._strLastChannel == null
							|| (hostInfo._strLastChannel.equals(strChannel)) == false)
					{
						setChannel(hostInfo._strSessionKey, strChannel);
						hostInfo._strLastChannel = strChannel;
						bDropInitialFrames = true;
					}

					if (hostInfo._sData == null)
					{
						// The data socket is opened once and kept in hostInfo; the start-video
						// request goes out only on this first open.
						hostInfo._sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						OutputStream osData = hostInfo._sData.getOutputStream();

						byte[] buf = ResourceUtils.getReadBuf();
						Arrays.fill(buf, 0, 108, (byte) 0);

						System.arraycopy(DATA_PACKET_PREFIX, 0, buf, 0, DATA_PACKET_PREFIX.length);
						System.arraycopy(DATA_PACKET_PREFIX, 0, buf, 96, DATA_PACKET_PREFIX.length);

						// Start video request
						buf[12] = 0x01;
						String strTemp = "AVTECH" + hostInfo._strSessionKey;
						byte[] field = strTemp.getBytes();
						System.arraycopy(field, 0, buf, 16, field.length);

						osData.write(buf, 0, 108);
					}

					if (hostInfo._sData == null) return null;
					InputStream isData = hostInfo._sData.getInputStream();

					// A packet larger than these 50 KiB makes getVideoPacket return -9, so this
					// call returns null and disconnects.
					ByteBuffer bbSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(50 * 1024);		// Direct buffer with array access, if possible.
					byte[] buf = bbSrc.array();

					// After connecting or changing channels, discard at least 3 frames
					// and keep discarding for 2.5 seconds, unless cancelled.
					if (bDropInitialFrames)
					{
						long lStartTime = System.currentTimeMillis();
						int iKicks = 0;
						do
						{
							iLength = getVideoPacket(isData, buf);
							if (iLength < 0) return null;
							// E.g. with a packet every 100 ms, about 25 packets are discarded
							// before the 2.5 s pass; one further packet is then read below for
							// decoding.
							if	(		(++iKicks >= 3 && (System.currentTimeMillis() - lStartTime) >= (1000 * 2.5))
										|| WebCamUtils.isThreadCancelled()
									)
								break;
						} while (true);
					}

					iLength = getVideoPacket(isData, buf);
					if (iLength < 0) return null;

					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					bitmap = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
				}
				catch	(OutOfMemoryError e)
				{
					// Clears the bitmap cache and requests garbage collection; bitmap stays null,
					// so the finally below also disconnects.
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG, "OutOfMemoryError", e);
				}
				catch (Exception e) 
				{
					Log.d(TAG, "failed to get frame", e);
				}
				finally
				{
					// Covers the early returns inside this try as well, so a failed login, a bad
					// packet or an oversized packet all close the host's connection.
					if (bitmap == null)
					{
						if (WebCamUtils.isThreadCancelled() == false)
							disconnect();
					}
				}
			}
		}
		finally
		{
			// Runs on every path after access was started, including returns from inside the
			// synchronized block.
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}

		return bitmap;
	}

	/////////////////////////////////////////

	void disconnect()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Locks the same HostInfo as getBitmap, so closing cannot overlap frame reading on that
		// host.
		synchronized	(hostInfo)
		{
			hostInfo.close();
		}
	}

	/////////////////////////////////////////

	@Override public void logout()
	{
		// Closes the host connection before the base class logout runs.
		disconnect();
		super.logout();
	}

	/////////////////////////////////////////

	@Override public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		// Probes the provider's default port.
		return canConnectPort(tcpProbeInfo, getProvider().getDefaultPort(), false, false, true);
	}

	/////////////////////////////////////////
}
