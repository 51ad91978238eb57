/*
 * Fetches still frames from DVRs over a TCP mobile port, logging in with a 68-byte packet whose
 * credential fields the constructor fills and whose channel byte setCamInstance sets. Replies come
 * as packets with a 4-byte header carrying a length. getBitmap either keeps one socket open in
 * _sData and feeds video packets to the inherited decoder, or falls back to getBitmapOld.
 * getBitmapOld opens a new socket for each call, saves an H.264 fragment to a temp file and has
 * the native library turn it into a BMP. Both paths hold the per-host HostInfo slot, and
 * synchronize on it, while they use the socket.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Relies on the inherited getVideoByteBuffer, isCodecInited, setCodec and decodeVideoFrame for the
 * persistent-socket path.
 */
public class CameraQseeDvr extends CameraStubMpeg4
{
	public static final String CAMERA_QSEE_DVR_MOBILE = "Q-See DVR w/ Mobile Port";
	/**
	 * The Swann, Night Owl, Elro and Zmodo names appear as driver names in getCompatibleMakeModels
	 * below.
	 */
	public static final String CAMERA_SWANN_DVR_MOBILE = "Swann DVR w/ Mobile Port";
	public static final String CAMERA_NIGHTOWL_FS_MOBILE = "Night Owl FS w/ Mobile Port";
	public static final String CAMERA_ELRO_DVR74S_MOBILE = "Elro DVR74S w/ Mobile Port";
	public static final String CAMERA_ZMODO_DVR_MOBILE = "Zmodo DVR w/ Mobile Port";
	
	static final String TAG = CameraQseeDvr.class.getSimpleName();
	
	static final int CAPABILITIES = 17;
	/**
	 * Reported as the provider's default port, and copied into _iDefaultPort, which every connect
	 * and probe in this class uses.
	 */
	static final int DEFAULT_PORT = 18600;

	
	//------------------------------------------------------------------------------------------------
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			// With the values below this reads "The default Mobile Port is 18600".
			return "The default " + getPortLabel() + " is " + getDefaultPort();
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
	/**
	 * Several makes and models map to one driver name; the " Unknown Brand" entries keep their
	 * leading space as written.
	 */
	public static CameraProviderInterface.CompatibleMakeModel [] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel []
				{
				new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl FS-8100", CAMERA_NIGHTOWL_FS_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel("Zmodo", "ZMODO DVR-H9116UVDH", CAMERA_ZMODO_DVR_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel("SVAT", "SVAT 502", CAMERA_ELRO_DVR74S_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl o-885 DVR", CAMERA_NIGHTOWL_FS_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel("esecure", "esecure ES03A140-Q15114", CAMERA_ELRO_DVR74S_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl 4BL-45GB", CAMERA_NIGHTOWL_FS_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "APlayer", CAMERA_ELRO_DVR74S_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "KMeye", CAMERA_ELRO_DVR74S_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel("Swann", "Swann DVR8-1400", CAMERA_SWANN_DVR_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel("Gadspot", "Gadspot GS2007", CAMERA_ELRO_DVR74S_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl LTE-DVR16", CAMERA_NIGHTOWL_FS_MOBILE),
				};
	}

	
	//------------------------------------------------------------------------------------------------
	int _iDefaultPort = DEFAULT_PORT;
	//------------------------------------------------------------------------------------------------
	Socket _sData;
	//------------------------------------------------------------------------------------------------
	byte [] _bufLogin;
	//------------------------------------------------------------------------------------------------
	int _iTrimIFrame;
	
    //------------------------------------------------------------------------------------------------
    public CameraQseeDvr(CameraProviderInterface interfaceCameraProvider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(interfaceCameraProvider, strUrlRoot, strUsername, strPassword);
        
        // A null socket means no open session, so the next getBitmap connects and logs in first.
        _sData = null;
        
    	getScaleState().setInitialScaleDown(1, 1);
		// login packet: username at offset 12, password at offset 44
		_bufLogin = new byte [68];
		// Every byte not set below stays zero, so shorter credentials are zero-padded inside their
		// fields.
		Arrays.fill(_bufLogin, (byte)0);
		_bufLogin[3] = 0x40;
		_bufLogin[8] = 0x29;
		_bufLogin[10] = 0x38;
		if(strUsername != null)
		{
			final byte [] bufUsername = strUsername.getBytes();
			// The username field spans offsets 12 to 43 and longer names are cut to 32 bytes; for
			// example "admin" fills bytes 12 to 16 and leaves the rest zero. getBytes uses the
			// platform default charset.
			System.arraycopy(bufUsername, 0, _bufLogin, 12, Math.min(bufUsername.length, 32));
		}
		if(strPassword != null)
		{
			final byte [] bufPassword = strPassword.getBytes();
			// The password field spans offsets 44 to 67, which is the end of the array, and holds
			// at most 24 bytes; setCamInstance later overwrites byte 65 within this span.
			System.arraycopy(bufPassword, 0, _bufLogin, 44, Math.min(bufPassword.length, 24));
		}
    }
	//------------------------------------------------------------------------------------------------
    @Override
    public void setCamInstance(String strCamInstance)
    {
    	super.setCamInstance(strCamInstance);
    	if(strCamInstance != null && strCamInstance.length() > 0)
    	{
    		// The instance string is 1-based and the stored byte is 0-based, so "3" writes 2; a
    		// null or empty instance leaves the byte as it was.
    		_bufLogin[65] = (byte)(StringUtils.toint(strCamInstance) - 1);
    	}
    }
	//------------------------------------------------------------------------------------------------
	Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Socket sFrame = null;
		Bitmap bitmap = null;
		String strTempBmpFilename = null;
		try
		{
			final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// A null result means no access slot was granted, so the call returns without
			// connecting.
			if(hostInfo.startSynchronizedAccess() == null)
			{
				return null;
			}
			try
			{
				synchronized(hostInfo)
				{
					try
					{
						sFrame = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						InputStream is = sFrame.getInputStream();
						OutputStream os = sFrame.getOutputStream();
						os.write(_bufLogin);
						final byte [] buf = ResourceUtils.getReadBuf();
						// The reply header is 4 bytes, and only byte 3 gives the body length, so a
						// body here is 0 to 255 bytes.
						int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
						if(iRead != 4)
							return null;
						int iSize = (buf[3] & 0xFF);
						iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iSize);
						if(iRead != iSize)
							return null;
						// A 20-byte reply carries a login result in byte 16 and is followed by
						// another header, its body and 27 more bytes, all discarded before the
						// video stream. Replies of 12, 80 or 140 bytes go straight to the stream.
						if(iSize == 20)
						{
							if(buf[16] != 0x01)
							{
								Log.w(TAG, "Login failed");
								return null;
							}
							iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
							if(iRead!= 4 || buf[3] == 0)
								return null;
							iSize = (buf[3] & 0xFF);
							iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iSize);
							if(iRead!= iSize)
								return null;
							iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 27); 
							if(iRead!= 27)
								return null;
						}
						else if(iSize != 12 && iSize != 80 && iSize != 140)
						{
							return null;
						}
						// The borrowed name is the stem of both the .raw fragment and the .bmp
						// output; the outer finally returns it.
						final String strH264StillFilepath = H264Utils.borrowTempCacheBitmapFilename();
						strTempBmpFilename = strH264StillFilepath;
						final OutputStream fosTempH264Still = new FileOutputStream(strH264StillFilepath + ".raw");
						try
						{
							if(!H264Utils.readAndWriteH264StillFragment(is, fosTempH264Still))
								return null;
						}
						finally
						{
							CloseUtils.close(fosTempH264Still);
						}
					}
					finally
					{
						CloseUtils.close(sFrame);
						sFrame = null;
					}
				}
			}
			finally
			{
				// The host slot is released before the native conversion, so other callers can
				// reach the DVR while this frame decodes.
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}
			final String strBitmapFilename = strTempBmpFilename + ".bmp";
			final File fBitmap = new File(strBitmapFilename);
			// A stale BMP is removed so that the exists() check below reflects only this
			// conversion.
			fBitmap.delete();
			
			final BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
			synchronized(WebCamUtils.class)
			{
	        	final NativeLib nativeLib = NativeLib.getNativeLib();
	        	// The code counts a zero return together with an existing output file as success;
	        	// any other outcome leaves bitmap null.
	        	if(nativeLib.extractRawH264StillToBmp(strTempBmpFilename + ".raw", strBitmapFilename, 0) == 0 && fBitmap.exists())
	        	{
	        		synchronized(WebCamUtils.class)
	        		{
	        			bitmap = BitmapFactory.decodeFile(strBitmapFilename, options);
	        		}
	        	}
			}
			
		}
		catch(OutOfMemoryError e)
		{
			// On memory exhaustion the bitmap cache is cleared, a collection is requested and null
			// is returned.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
			bitmap = null;
		}
		catch(Exception e)
		{
			Log.d(TAG, "failed to get frame", e);
		}
		finally
		{
			CloseUtils.close(sFrame);
			if(strTempBmpFilename != null)
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
		}
		
		return bitmap;
	}
	//------------------------------------------------------------------------------------------------
	//returns frame length, or a negative value on error
	int getDataPacket(InputStream is, byte buf [], Ptr<Boolean> pIsVideo) throws IOException
	{
		byte x [] = ResourceUtils.getReadBuf();
		int iFrameLen = -1;
		int iRead = ResourceUtils.readIntoBuffer(is, x, 0, 4);
		// The first two header bytes must be zero; otherwise the method returns -1 without reading
		// a body.
		if(iRead >= 4 && x[0] == 0x00 && x[1] == 0x00)
		{
			// The length is big-endian in bytes 2 and 3; for example 0x01 0x2C gives 300.
			iFrameLen = (((x[2] & 0xFF) << 8) | (x[3] & 0xFF));
			int iTrim = 0;
			if(pIsVideo != null)
			{
				// Packets longer than 255 bytes count as video and lose a 24-byte prefix, so a
				// 300-byte packet yields 276 bytes in buf. With a null pIsVideo there is no
				// classification and no trim.
				boolean bIsVideo = (iFrameLen > 0xFF);
				pIsVideo.set(bIsVideo);
				iTrim = bIsVideo ? 24 : 0;
			}
			if(iTrim > 0)
			{
				ResourceUtils.skipBytes(is, iTrim);
				iFrameLen -= iTrim;
			}
			
			// -9 means the body did not fit and -10 means the read came up short. The body is left
			// unread or partly read, and every caller treats a negative result as failure.
			if(iFrameLen > buf.length)
				iFrameLen = -9;
			else if(ResourceUtils.readIntoBuffer(is, buf, 0, iFrameLen) < iFrameLen)
				iFrameLen = -10;
			else if(_iTrimIFrame > 0 && pIsVideo != null && pIsVideo.get() && buf[4] == 0x67)
			{
				// Once set, the trim drops the last _iTrimIFrame bytes of each video packet whose
				// byte 4 equals 0x67.
				iFrameLen -= _iTrimIFrame;
			}
		}

		return iFrameLen;
	}
	//------------------------------------------------------------------------------------------------
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap = null;
		
		// The persistent-socket path runs only when the global flag is set and option bit 32 is
		// clear.
		if(H264Utils.g_bUseNewerQseeCode && !isOptionSet(32L)) 
		{
			final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			if(hostInfo.startSynchronizedAccess() == null)
			{
				bitmap = null;
			}
			else
			{
				try
				{
					synchronized(hostInfo)
					{
						try
						{
							// bufSrc is the backing array of bb, so packets read into bufSrc are
							// exactly what decodeVideoFrame sees.
							final ByteBuffer bb = getVideoByteBuffer(1024 * 100);
							final byte bufSrc[] = bb.array();
							int iRead = 0;
							Ptr<Boolean> pIsVideo = new Ptr<Boolean>();
							if(_sData == null)
							{
								_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
								InputStream is = _sData.getInputStream();
								OutputStream os = _sData.getOutputStream();
								os.write(_bufLogin);
								// The instance defaults to 1. For channels 5 and up the first
								// packet goes straight into bufSrc, since it may already be video,
								// while lower channels read into the scratch buffer.
								int iInstance = StringUtils.toint(m_strCamInstance, 1);
								byte [] buf = iInstance < 5 ? ResourceUtils.getReadBuf() : bufSrc;
								iRead = getDataPacket(is, buf, pIsVideo);
								if(iRead < 0)
									return null;
								
								// a video packet already read into bufSrc is kept for decoding
								if(iInstance < 5 || !pIsVideo.get())
								{
									// The login reply size picks the handshake. 20 bytes means
									// byte 16 must be 1, then one more packet is read. 12 bytes
									// means byte 0 of 0x2F is an auth failure, otherwise one more
									// packet is read and the I-frame trim is set. 80 bytes reads
									// one more packet, 140 reads none, and any other size aborts.
									if(iRead == 20)
									{
										if(buf[16] != 0x01)
										{
											// Records HTTP-style status 401 so the caller can
											// report bad credentials.
											WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
											return null;
										}
										
										iRead = getDataPacket(is, buf, pIsVideo);
										if(iRead < 0)
											return null;
									}
									else if(iRead == 12)
									{
										if((buf[0] & 0xFF) == 0x2F)
										{
											WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
											return null;
										}
										iRead = getDataPacket(is, buf, pIsVideo);
										if(iRead < 0)
											return null;
										
										// The trim is never reset in this class, so it stays in
										// effect for the rest of this object's life.
										_iTrimIFrame = 32;
									}										
									else if(iRead == 80)
									{
										iRead = getDataPacket(is, buf, pIsVideo);
										if(iRead < 0)
											return null;
									}
									else if(iRead != 140)
										return null;
									// Zero makes the loop fetch a fresh packet; only a video
									// packet already sitting in bufSrc keeps iRead set so it is
									// decoded first.
									iRead = 0;
								}
								
							}
							// A socket left open by an earlier visible, successful call is reused
							// here without a new login.
							if(_sData != null)
							{
								InputStream is = _sData.getInputStream();
								if(!isCodecInited())
								{
									setCodec(0, 0);
								}
								final int iMaxTries = 20;
								// Each call reads at most 20 packets, and both non-video packets
								// and failed decodes use up a try; cancellation stops early and
								// leaves bitmap null.
								for(int i = 0; i < iMaxTries && !WebCamUtils.isThreadCancelled(); ++i)
								{
									if(iRead == 0)
									{
										iRead = getDataPacket(is, bufSrc, pIsVideo);
										if(iRead < 0)
											return null;
									}
									if(!pIsVideo.get())
									{
										iRead = 0;
										continue;
									}
									bitmap = decodeVideoFrame(bb, 0, iRead, iScreenWidth, iScreenHeight);
									if(bitmap != null)
										break;
									iRead = 0;
								}
							}
						}
						catch(OutOfMemoryError e)
						{
							LastBitmapCache.clearCache();
							System.gc();
							Log.e(TAG, "OutOfMemoryError", e);
							bitmap = null;
						}
						catch(Exception e)
						{
							Log.d(TAG, "failed to get frame", e);
							bitmap = null;
						}
						finally
						{
							// The socket is kept only after a decoded frame for a visible view.
							// Early returns and errors land here with bitmap null, so the next
							// call logs in again.
							if(bitmap == null || !bIsVisible)
								disconnect();
						}
					}
				}
				finally
				{
					hostInfo.endSynchronizedAccessViaUrlRoot();
				}
			}
		}
		else
		{
			bitmap = getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return bitmap;
	}
	//------------------------------------------------------------------------------------------------
	void disconnect()
	{
		// Clearing _sData is what forces the next getBitmap to reconnect and send the login packet
		// again.
		CloseUtils.close(_sData);
		_sData = null;
	}
	//------------------------------------------------------------------------------------------------
	@Override
	public void lostFocus()
	{
		// The stream socket is closed before the base class handles the lost focus.
		disconnect();
		super.lostFocus();
	}
	//------------------------------------------------------------------------------------------------
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		return canConnectPort(tcpProbeInfo, _iDefaultPort, false, false, true);
	}
	//------------------------------------------------------------------------------------------------
    @Override
    public boolean needsPossibleDeinterlace()
    {
        // Always true, whatever the camera or its output.
        return true;
    }
}
