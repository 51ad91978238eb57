/*
 * Fetches frames from a DVR over a binary TCP protocol on port 9998 and decodes them with the
 * MPEG-4 stub's decoder. On the first call, getBitmap logs in on a short-lived control socket. If
 * the reply starts with 00 00 10 C8, it opens a data socket, kept in _sData across calls, and
 * sends a channel-select packet. Each call then reads framed packets through getPacket until one
 * decodes or 20 have been read. Per-host access is serialized through HostInfo and a synchronized
 * block. disconnect drops the data socket when no frame results, when the view is hidden, or on
 * lostFocus.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraDaliDvr404D extends CameraStubMpeg4
{
	public static final String CAMERA_DALI_DVR404D = "Dali DVR40xD";
	final static int CAPABILITIES = 17;
	final static int DEFAULT_PORT = 9998;

	/**
	 * First four bytes of the 52-byte login packet; getBitmap fills in the rest.
	 */
	final static byte[] CONTROL_LOGIN_PREFIX = { 0, 0, 0x10, 0x01 };
	/**
	 * Channel-select packet for the data socket; getBitmap overwrites index 7 with the zero-based
	 * channel before sending it.
	 */
	final static byte[] DATA_SET_CHANNEL = { 0, 0, 0x10, 0x03, 0, 0, 0, 0, 0x01, 0, 0 };
	
	/**
	 * Data connection reused between getBitmap calls so later calls skip the login; null means not
	 * connected and forces a fresh login.
	 */
	Socket _sData;

	public CameraDaliDvr404D(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);
		setCodec(0, 0);
	}	
	
	// reads a 24-byte header (magic 55 AA AA 55, payload length at offset 20) followed by the payload
	int getPacket(InputStream is, byte[] bufSrc) throws IOException
	{
		final byte[] buf = ResourceUtils.getReadBuf();
		// Stays -1 when fewer than 24 header bytes arrive or the magic does not match; callers
		// treat any negative result as failure.
		int iPayloadLength = -1;
		
		int iRead = ResourceUtils.readIntoBuffer(is,buf,0,24);
		
		if(iRead >= 24 && buf[0] == (byte)0x55 && buf[1] == (byte)0xaa && buf[2] == (byte)0xaa && buf[3] == (byte)0x55)
		{
			iPayloadLength = ByteUtils.convert4BytesBigEndianToInt(buf, 20);
			// A payload longer than bufSrc yields -9 without being read, which leaves the stream
			// mid-packet; getBitmap then drops the connection.
			if(iPayloadLength > bufSrc.length) iPayloadLength = -9;
			else
			{
				iRead = ResourceUtils.readIntoBuffer(is,bufSrc,0,iPayloadLength);
				// A stream that ends before the full payload yields -10.
				if(iRead < iPayloadLength) iPayloadLength = -10;
			}
		}

		return iPayloadLength;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap ret = null;
		HostInfo host = HostInfo.getHostInfo(m_strUrlRoot,getClass());

		// If the host cannot be claimed, no frame is fetched and null is returned.
		if(host.startSynchronizedAccess() == null) return ret;
		
		try
		{

			synchronized(host)
			{

				Socket sControl = null;
				
				try
				{
					// Records whether this call made the connection; only then are type 0x61
					// frames skipped in the read loop below.
					boolean bNewConn = (_sData == null);
					
					if(_sData == null)
					{
						final byte[] buf = ResourceUtils.getReadBuf();
						// The control socket is used only for the login exchange and is closed in
						// the finally block on every call.
						sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT,WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						InputStream isControl = sControl.getInputStream();
						OutputStream osControl = sControl.getOutputStream();
		
						// login packet: prefix, username at offset 4, password at offset 36
						Arrays.fill(buf,0,52,(byte)0);
						// The 52 bytes were zeroed first, so the username field is bytes 4–35 and
						// the password field bytes 36–51, zero-padded.
						System.arraycopy(CONTROL_LOGIN_PREFIX,0,buf,0,CONTROL_LOGIN_PREFIX.length);
						byte[] src = getUsername().getBytes();
						System.arraycopy(src,0,buf,4,src.length);
						src = getPassword().getBytes();
						System.arraycopy(src,0,buf,36,src.length);
		
						osControl.write(buf,0,52);
						
						// Only the first four bytes of the reply are checked; any other reply
						// leaves _sData null, so nothing is read and null is returned.
						int iRead = ResourceUtils.readIntoBuffer(isControl,buf,0,84);
		
						if(iRead >= 0 && buf[0] == 0 && buf[1] == 0 && buf[2] == 0x10 && buf[3] == (byte)0xc8)
						{		
							// The data socket goes to the same host and port and is opened while
							// the logged-in control socket is still open.
							_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT,WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
							InputStream isData = _sData.getInputStream();
							OutputStream osData = _sData.getOutputStream();
		
							System.arraycopy(DATA_SET_CHANNEL,0,buf,0,DATA_SET_CHANNEL.length);
							// Ch.# is one-based with 1 as the default, so for example "3" puts
							// byte 2 into the packet.
							buf[7] = (byte)(StringUtils.toint(m_strCamInstance,1) - 1);
							osData.write(buf,0,DATA_SET_CHANNEL.length);
							
							// A valid acknowledgement is at least 23 bytes with the 00 00 10 C8
							// prefix; anything else returns null, and the finally block then
							// closes the new data socket.
							iRead = ResourceUtils.readIntoBuffer(isData,buf,0,23);							
		
							if(iRead < 23 || buf[0] != 0 || buf[1] != 0 || buf[2] != 0x10 || buf[3] != (byte)0xc8)
							{
								return null;
							}
						}
					}

					if(_sData != null)
					{
						InputStream isData = _sData.getInputStream();
		
						
						final int MAX_BUF = 100*1024;
		
						ByteBuffer bbSrc = getVideoByteBuffer(MAX_BUF);
	
						byte[] bufSrc = bbSrc.array();
						
						int iXfer;
						
						// At most 20 packets per call; the loop also stops when the worker thread
						// is cancelled. Skipped packets count toward the 20.
						int i,iNumTries = 20;
						
						for(i=0;i<iNumTries && !WebCamUtils.isThreadCancelled();i++)
						{
							iXfer = getPacket(isData,bufSrc);
	
							if(iXfer < 0)
							{
								// Any framing error drops the data connection, so the next call
								// logs in again.
								disconnect();
								return null;
							}

							
							// Only payloads whose byte 3 is 0x01 reach the decoder; other packets
							// are read and discarded.
							if(bufSrc[3] == (byte)0x01)
							{
								// on a new connection, skip frames of type 0x61
								if(bNewConn && bufSrc[4] == (byte)0x61) continue;
								
								ret = decodeVideoFrame(bbSrc,0,iXfer,iScreenWidth,iScreenHeight);
							}
							
							if(ret != null) break;
						}
					}
				}
				catch(OutOfMemoryError e)
				{
					// On memory exhaustion, clears cached bitmaps and requests garbage collection
					// instead of failing the caller.
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG,"OutOfMemoryError",e);
				}
				catch(Exception e) { Log.d(TAG,"failed to get frame",e); }
				finally
				{
					// Closes the control socket every call; it is null when the data connection
					// was reused.
					CloseUtils.close(sControl);
				
					// The data connection is kept only after a successful frame for a visible
					// view, so hidden or failing cameras hold no socket.
					if(ret == null || bIsVisible == false) disconnect();
				}
			}

		}
		finally
		{
			// Runs even on the early returns inside, so the host is always released.
			host.endSynchronizedAccessViaUrlRoot();
		}
		
		return ret;
	}

	/**
	 * Closes and clears the data socket; the next getBitmap then performs the full login and
	 * channel selection.
	 */
	void disconnect()
	{
		CloseUtils.close(_sData); _sData = null;
	}
	
	@Override
	public void lostFocus()
	{
		disconnect();
		super.lostFocus();

	}	
	
	/**
	 * Registers the driver with the custom-port protocol, labelling the port field "Server Port"
	 * with 9998 as its default.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory,strModel, CAPABILITIES);
			
		}
		
		/**
		 * Produces, for example, "The default Server Port is 9998."
		 */
		@Override public String getComment() { return String.format("The default %1$s is %2$d.",getPortLabel(),getDefaultPort()); }
		@Override public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }
		@Override public String getPortLabel() { return "Server Port"; }
		@Override public int getDefaultPort() { return DEFAULT_PORT; }
	};

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		return canConnectPort(tcpProbeInfo,DEFAULT_PORT,false,false,true);
	}

}
