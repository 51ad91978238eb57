/*
 * Pulls H.264 video from a DVR over a raw TCP socket on the provider's default port and decodes it
 * to bitmaps. On first use, getBitmap opens the socket, logs in and requests the selected
 * channel's stream. It then reads framed packets through getDataPacket until it holds a key frame
 * and at least 8192 bytes, and hands these to the decoder. The socket is kept between calls, and
 * access per host goes through HostInfo. disconnect closes the socket after a failed frame, when
 * the view is not visible, or when focus is lost.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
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

public class CameraDahuaIpTcp2 extends CameraStubMpeg4
{
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory,strModel,CAPABILITIES);
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
	
		@Override
		public String getPortLabel()
		{
			return "TCP Port";
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}

		@Override
		public String getComment()
		{
			return String.format("The default %1$s is %2$d.",getPortLabel(),getDefaultPort());
		}		
	}

	
	final static int CAPABILITIES = 17;

	public static final String CAMERA_D7116_TCP = "D-7116 DVR";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CameraProviderInterface.CompatibleMakeModel compatibleMakeModels[] =
		{
		         new CameraProviderInterface.CompatibleMakeModel("Android","iMEye",CAMERA_D7116_TCP),
		};
	    return compatibleMakeModels;
    }
	
	public CameraDahuaIpTcp2(
			CameraProviderInterface provider,
			String strUrlRoot,
			String strUsername,
			String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);

		this.setCodec(0, 0);
	}
	
	final static String TAG = CameraDahuaIpTcp2.class.getSimpleName();	
	
	final static int DEFAULT_PORT = 9001;
	/**
	 * The open data socket, kept across getBitmap calls. Null means there is no session, so the
	 * next call connects and logs in again.
	 */
	Socket _sData = null;

	/**
	 * Reads one packet: a 32-byte header whose first four bytes must be -68, 0, 0, 0 and whose
	 * bytes 4 to 7 hold the payload length in little-endian order, then that payload into bufSrc
	 * at iOffset. Returns the length, or -1 for a short or mismatched header, -9 if the payload
	 * would overrun bufSrc, and -10 if the stream ends early.
	 */
	int getDataPacket(InputStream is,byte bufSrc[],int iOffset) throws IOException
	{
		int iResult = -1;
		byte buf[] = ResourceUtils.getReadBuf();
		
		int iLen = ResourceUtils.readIntoBuffer(is, buf, 0, 32);
		if(iLen < 32)
		{
			iResult = -1;
		}
		else if(buf[0] != -68 || buf[1] != 0 || buf[2] != 0 || buf[3] != 0)
		{
			iResult = -1;
		}
		else
		{
			iResult = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
			// For example, offset 100000 with length 4000 would pass the end of a 102400-byte
			// buffer, so -9 is returned without reading the payload.
			if(iOffset + iResult > bufSrc.length)
			{
				iResult = -9;
			}
			else
			{
				iLen = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iResult);
				if(iLen < iResult)
					iResult = -10;
			}
		}
		
		return iResult;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible)
	{
		Bitmap output = null;
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		// A null here means this call gets no access to the host, so no frame is fetched and the
		// matching end call is skipped.
		if(hostInfo.startSynchronizedAccess()==null)
		{
			output = null;
		}
		else
		{
			try
			{
						
				synchronized(hostInfo)
				{
				
					try
					{
					
						if( _sData==null)
						{
							int iPort = this.getProvider().getDefaultPort();
							
				            _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, iPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				            
							InputStream isData = _sData.getInputStream();
							OutputStream osData = _sData.getOutputStream();
							
							byte buf[] = ResourceUtils.getReadBuf();
							// The read buffer is reused, so the header bytes are zeroed before the
							// login fields are written.
							Arrays.fill(buf,0,32, (byte)0);

							// login packet: 32 byte header followed by base64(user)&&base64(password)
							String strLoginData = EncodingUtils.base64Encode(getUsername().getBytes())+"&&"+EncodingUtils.base64Encode(getPassword().getBytes());
							byte bufLoginData[] = strLoginData.getBytes();
							System.arraycopy(bufLoginData, 0, buf, 32, bufLoginData.length);

							// Byte 4 holds only the low byte of the login length, so the value is
							// exact for logins shorter than 256 bytes.
							buf[4] = (byte)bufLoginData.length;
							buf[0] = (byte)0xf6;

							buf[24] = 1;
							buf[25] = 1;
							buf[26] = 35;
							buf[27] = 1;

							osData.write(buf,0,32+bufLoginData.length);

							int iLen = ResourceUtils.readIntoBuffer(isData, buf, 0, 32);
							// A short reply, or one whose first byte differs from the login
							// packet's, drops the socket without recording an error.
							if(iLen < 32 || buf[0] != (byte)0xf6)
							{
								disconnect();
							}
							else if(buf[8] != 0)
							{
								// login rejected
								WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
								disconnect();
							}
							else
							{
			        	    	// The 0-based channel index sets a flag byte in two places of the
			        	    	// 48-byte request. For example, channel 3 sets bytes 10 and 34.
			        	    	int iCamInstance = StringUtils.toint(m_strCamInstance,1)-1;

			        	    	// request the video stream of the selected channel
								Arrays.fill(buf,0,48, (byte)0);

								buf[0] = 17;
								buf[4] = 16;
								buf[8 + iCamInstance] = 1;
								buf[32 + iCamInstance] = 1;

								osData.write(buf,0,48);
							}
						}

						{
							// Also runs on the call that just logged in, so the first frame is
							// read right after the stream request.
							if(_sData!=null)
							{

								InputStream isData = _sData.getInputStream();
								
								
								ByteBuffer bbSrc = getVideoByteBuffer(102400);
								byte bufSrc[] = bbSrc.array();
								int iRetry=0,iSrcLen = -1;
								// skip packets until one holds an H.264 key frame
								for(iRetry=0; iRetry<20 && WebCamUtils.isThreadCancelled()==false; iRetry++)
								{
									int iDataLen = getDataPacket(isData,bufSrc,0);
									// Any packet error ends the search with no frame; the search
									// gives up after 20 packets without a key frame.
									if(iDataLen < 0)
									{
										break;
									}

									
									// The key frame can start partway through a packet, so the
									// bytes before the match are dropped by moving the rest to the
									// start of the buffer.
									int iOffset = ResourceUtils.findBytes(bufSrc,0, iDataLen, Mpeg4Utils.H264_START_IFRAME);
									if(iOffset < 0)
										continue;
									
									iSrcLen = iDataLen-iOffset;
									System.arraycopy(bufSrc, iOffset, bufSrc, 0, iSrcLen);
									
									break;
									
								}
								
								if(iSrcLen > 0)
								{
									// Later packets are added until at least 8192 bytes are held.
									// For example, a 3000-byte key-frame tail followed by packets
									// of 4000 and 2000 bytes stops at 9000. Any packet error
									// discards the whole frame.
									while(iSrcLen < 8192)
									{
										int iDataLen = getDataPacket(isData,bufSrc,iSrcLen);
										if(iDataLen < 0)
										{
											iSrcLen = -1;
											break;
										}
										iSrcLen += iDataLen;
									}
									
									if(iSrcLen > 0)
									{
										output = decodeVideoFrame(bbSrc,0,iSrcLen,iScreenWidth,iScreenHeight);
										// After one failed decode, the decoder is restarted and
										// the same data is decoded once more.
										if(output==null)
										{
											this.restartDecoder();

											output = decodeVideoFrame(bbSrc,0,iSrcLen,iScreenWidth,iScreenHeight);
										}
									}
								}
							}
						}
					
					}
					catch(OutOfMemoryError e)
					{
						// Frees cached bitmaps and asks for garbage collection so the next call
						// has memory to work with.
						LastBitmapCache.clearCache();
						System.gc();
						Log.e(TAG,"OutOfMemoryError",e);
					}
					catch(Exception e)
					{
						Log.d(TAG,"failed to get frame",e);
					}
					finally
					{
						// When the view is not visible, the stream is not kept open between calls,
						// and the next visible call logs in again.
						if(output==null || bIsVisible==false)
						{
							disconnect();
						}
					}
				}
			}
			finally
			{
				// Host access is released even when the frame fetch throws.
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}
		}
        return output;
	}

    void disconnect()
    {
        // Setting the field to null makes the next getBitmap call reconnect and log in again.
        CloseUtils.close(_sData);
        _sData = null;
    }

	@Override
	public void lostFocus()
	{
		disconnect();
		
		super.lostFocus();
	}

    @Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		// Probes the fixed DEFAULT_PORT.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT,false,false,true);
	}
}
