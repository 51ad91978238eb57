/*
 * Fetches single video frames, and in one mode audio, from a networked DVR over a raw TCP
 * connection on a "Media Port" (default 9000). getBitmap may first serialise access per host
 * through HostInfo. It then calls getBitmapInternal, which either keeps a logged-in socket in
 * _sData and reads typed packets until a video frame decodes, or falls back to getBitmapOld.
 * getBitmapOld opens a fresh socket on each call, saves one H.264 still fragment to a temp file
 * and converts it with the native library. Both paths build the same 500-byte login packet, and
 * disconnect drops the shared socket so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Builds on the parent DVR class and uses its socket field _sData, default port, packet reader
 * getDataPacket and frame decoder decodeVideoFrame.
 */
public class CameraZmodoH9106 extends CameraQseeDvrMediaPort
{
	/**
	 * The constructor compares these make/model strings with provider.getCameraMakeModel(), but
	 * only two of them change behaviour in this class.
	 */
	public static final String  CAMERA_DEFENDER_SN502_002_MEDIA = "Defender SN502-4CH-002 w/ Media Port";
	public static final String  CAMERA_SVAT_DVR_MEDIA_2 = "SVAT DVR w/ Media Port (2)";
	public static final String  CAMERA_QSEE_DVR_MEDIA_2 = "Q-See DVR w/ Media Port (2)";
	public static final String  CAMERA_ZMODO_H9106_MEDIA = "Zmodo H9106 w/ Media Port";
	public static final String  CAMERA_NIGHTOWL_POSEIDON_MEDIA = "Night Owl Poseidon w/ Media Port";
	public static final String  CAMERA_NIGHTOWL_ZEUS_MEDIA = "Night Owl Zeus w/ Media Port";
	public static final String  CAMERA_KGUARD_KG_V2_MEDIA = "KGuard KG-SHA108 V2 w/ Media Port";
	public static final String  CAMERA_SWANN_DVR4_2500 = "Swann DVR4-2550";
	public static final String  CAMERA_GADSPOT_GS2x06_MEDIA = "Gadspot GS2x06 w/ Media Port";
	public static final String  CAMERA_LOREX_ECO_LH116000_MEDIA = "Lorex ECO LH116000";
	public static final String  CAMERA_DEFENDER_SN300_MEDIA = "Defender SN300 DVR";
	public static final String  CAMERA_RAYSHARP_D9104B = "Raysharp D9104B";
	
	/**
	 * Maps further makes and models onto one of the make/model strings above, so several entries
	 * share the same target and therefore the same behaviour.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CompatibleMakeModel[] {
			new CompatibleMakeModel("KGuard", "KGuard CA104/108 w/ Media Port", CAMERA_KGUARD_KG_V2_MEDIA)
			,new CompatibleMakeModel("WolfCom", "WolfCom WL8DVR w/ Media Port", CAMERA_KGUARD_KG_V2_MEDIA)
			,new CompatibleMakeModel("ALBION", "ALBION A2106 w/ Media Port", CAMERA_KGUARD_KG_V2_MEDIA)
			,new CompatibleMakeModel("Night Owl", "Night Owl 4BL-45GB w/ Media Port", CAMERA_NIGHTOWL_ZEUS_MEDIA)
			,new CompatibleMakeModel("Defender", "Defender SN301-8CH", CAMERA_DEFENDER_SN300_MEDIA)
			,new CompatibleMakeModel("Zmodo", "Zmodo H9104U", CAMERA_ZMODO_H9106_MEDIA)
			,new CompatibleMakeModel("Zmodo", "Zmodo 9216UVDH", CAMERA_ZMODO_H9106_MEDIA)
			,new CompatibleMakeModel("Zmodo", "Zmodo H9105", CAMERA_ZMODO_H9106_MEDIA)
			,new CompatibleMakeModel("SVAT", "SVAT CV301", CAMERA_SVAT_DVR_MEDIA_2)
			,new CompatibleMakeModel("KGuard", "KGuard SHA104/108 w/ Media Port", CAMERA_KGUARD_KG_V2_MEDIA)
			,new CompatibleMakeModel("iOS", "ASee", CAMERA_KGUARD_KG_V2_MEDIA)
			,new CompatibleMakeModel("Android", "Meye (3)", CAMERA_KGUARD_KG_V2_MEDIA)
			,new CompatibleMakeModel("Lorex", "Lorex ECO LH114000", CAMERA_LOREX_ECO_LH116000_MEDIA)
		};
	}
	
	static final String TAG = CameraZmodoH9106.class.getSimpleName();
	/**
	 * Passed to ClassStub by CameraProvider when the provider registers this camera type.
	 */
	static final int CAPABILITIES = 285;

	public CameraZmodoH9106(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		String strMakeModel = provider.getCameraMakeModel();
		
		// Only this make/model sets the PTZ type, here to 1; every other model keeps the parent's
		// value.
		if(CAMERA_SWANN_DVR4_2500.equals(strMakeModel))
    		_iPtzType = 1;
		
		// Makes getBitmap run its fetch under the per-host HostInfo lock, so calls for the same
		// host do not overlap.
		if(CAMERA_ZMODO_H9106_MEDIA.equals(strMakeModel))
			_bSynchronizeAccess = true;
	}

	
	/**
	 * Sent ahead of the login packet whenever _bSendStartHeader is true.
	 */
	static final byte [] START_HEADER = { '0','1','2','3','4','5','6' };
	/**
	 * These 24 bytes are copied into the login packet at offset 48, so they end exactly at offset
	 * 72, where the password starts.
	 */
	static final byte [] LOGIN_BLOCK = 
	new byte[] {
		(byte)0, (byte)0, (byte)0, (byte)0, 
		(byte)0, (byte)0, (byte)0, (byte)0,
		(byte)0xcc, (byte)0xd2, (byte)0x0b, (byte)0x03,
		0x20, (byte)0xee, (byte)0xba, 0x08,
		(byte)0xb8, (byte)0x12, (byte)0xb8, 0x08,
		(byte)0x68, (byte)0xd2, (byte)0x0b, (byte)0x03
	};
	
	/**
	 * Nothing in this class clears this flag, so both fetch paths send START_HEADER.
	 */
	boolean _bSendStartHeader = true;
     
	@Override
	Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Socket sock = null;
		OutputStream os = null;
		Bitmap ret = null;
		String strTempFilenameCache = null;
		
		try
		{
			sock = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
			
			InputStream is = sock.getInputStream();
			OutputStream out = sock.getOutputStream();

			if(_bSendStartHeader)
				out.write(START_HEADER);
				
            byte [] buf = ResourceUtils.getReadBuf();
            
            /////////////////////////////////////////////////////////////////////////
            // Login
            Arrays.fill(buf, 0, 500, (byte)0);
            // Fixed header fields of the login packet; every other byte of the 500 stays zero
            // unless set below.
            buf[3] = 1;
            buf[7] = 3;
            buf[19] = 0x68;
            buf[23] = 1;
            buf[27] = 16;

            // Sets one bit for the channel: instances 0 to 7 go in byte 31 and instances 8 and up
            // in byte 30. For example, instance 3 gives buf[31]=0x08 and instance 9 gives
            // buf[30]=0x02.
            if(m_iCamInstance > 7)
                buf[30] = (byte)(1 << (m_iCamInstance - 8));
            else
                buf[31] = (byte)(1 << m_iCamInstance);

            buf[35] = 1;

            String strTemp = getUsername();
            if(strTemp == null || strTemp.length() == 0)
                strTemp = "admin";

            // The username is written from offset 40, LOGIN_BLOCK from 48 and the password from 72
            // (48+24).
            byte [] bytes = strTemp.getBytes();
            System.arraycopy(bytes, 0, buf, 40, bytes.length);
            System.arraycopy(LOGIN_BLOCK, 0, buf, 48, LOGIN_BLOCK.length);
            bytes = getPassword().getBytes();
            System.arraycopy(bytes, 0, buf, 48 + 24, bytes.length);
            out.write(buf, 0, 500);
            // The login succeeds only if the reply has exactly 8 bytes and its first byte is 0x10;
            // otherwise the method returns null and the finally block closes the socket.
            int iRet = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
            if((iRet != 8) || (buf[0] != 0x10))
            	return null;
            	

			// The borrowed base name is handed back in the finally block, and only if it was
			// actually obtained.
			strTempFilenameCache = H264Utils.borrowTempCacheBitmapFilename();


            ///////////////////////////////////////////////////////////////////////
            // Read response
            os = new FileOutputStream(strTempFilenameCache + ".raw");
			// Writes one still H.264 fragment to "<base>.raw", the input for the native conversion
			// below.
			if(H264Utils.readAndWriteH264StillFragment(is, os) == false)
			{
				return null;
			}
			
			// Closes the file and socket before the conversion so they are not held while it runs,
			// and nulls them so the finally block has nothing left to close.
			CloseUtils.close(os); os = null;
			CloseUtils.close(sock); sock = null;
			

			///////////////////////////////////////////////////////////////////////
			String strTempFilenameBmp = strTempFilenameCache + ".bmp";
			File fBmp = new File(strTempFilenameBmp);
			// Deletes any earlier .bmp so that the exists() check after conversion can only see
			// output from this call.
			fBmp.delete();
			
			int iScaleDownExp = getScaleState().getScaleDown(bIsVisible);
			BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(iScaleDownExp);
			
			///////////////////////////////////////////////////////////////////////
			// convert using our native library
			synchronized(WebCamUtils.class)
			{
				NativeLib lib = NativeLib.getNativeLib();
				
				iRet = lib.extractRawH264StillToBmp(strTempFilenameCache + ".raw", strTempFilenameBmp, 0);
				if((iRet == 0) && fBmp.exists())
					ret = BitmapFactory.decodeFile(strTempFilenameBmp, opts);
			}
		}
	    catch(OutOfMemoryError ex)
	    {
		    // On memory exhaustion the cached bitmaps are cleared and a GC is requested, and the
		    // method returns null.
		    LastBitmapCache.clearCache();
	    	System.gc();
	    	Log.e(TAG, "OutOfMemoryError", ex);
	    }
	    catch(Exception ex)
	    {
	    	Log.d(TAG, "failed to get zmodo dvr image", ex);
	    }
		finally
		{
			CloseUtils.close(sock);
			CloseUtils.close(os);
			
			if(strTempFilenameCache != null)
				H264Utils.returnTempCacheBitmapFilename(strTempFilenameCache);
		}

	    return ret;
	}
    
	Bitmap getBitmapInternal(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap ret = null;
		
		// The persistent-socket path runs only when the global flag is on and option bit 32 is
		// off; otherwise each frame uses a fresh connection through getBitmapOld.
		if(H264Utils.g_bUseNewerQseeCode && isOptionSet(32L) == false)
		{
			try
			{
				// Logs in only when no socket is open; later calls reuse the same stream and go
				// straight to reading packets.
				if(_sData == null)
				{
					_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
					InputStream is = _sData.getInputStream();
			        OutputStream os = _sData.getOutputStream();
					
					if(_bSendStartHeader)
						os.write(START_HEADER);
					
		            byte [] buf = ResourceUtils.getReadBuf();
		            
		            /////////////////////////////////////////////////////////////////////////
		            // Login
		            Arrays.fill(buf, 0, 500, (byte)0);
		            buf[3] = 1;
		            buf[7] = 3;
		            buf[19] = 0x68;
		            buf[23] = 1;
		            buf[27] = 16;
		
		            if(m_iCamInstance > 7)
		                buf[30] = (byte)(1 << (m_iCamInstance - 8));
		            else
		                buf[31] = (byte)(1 << m_iCamInstance);
		
		            buf[35] = 1;
		
		            String strTemp = getUsername();
		            if(strTemp == null || strTemp.length() == 0)
		                strTemp = "admin";
		
		            byte [] bytes = strTemp.getBytes();
		            System.arraycopy(bytes, 0, buf, 40, bytes.length);
		            System.arraycopy(LOGIN_BLOCK, 0, buf, 48, LOGIN_BLOCK.length);
		            bytes = getPassword().getBytes();
		            System.arraycopy(bytes, 0, buf, 48 + 24, bytes.length);
		            os.write(buf, 0, 500);
		            int iRet = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
		            // This path also requires buf[4] to be 0. An 8-byte reply that starts with 8
		            // is recorded as HTTP 401 in the last URL response before returning null.
		            if((iRet != 8) || (buf[0] != 0x10) || (buf[4] != 0))
		            {
		            	if((iRet == 8) && (buf[0] == 8))
		            	{
		            		WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
		            	}
		            	
		            	
		            	return null;
		            }

		            // After an accepted reply, 8 more bytes are discarded; a short skip counts as
		            // a failed login.
		            int iNumBytes = ResourceUtils.skipBytes(is, 8);
		            if(iNumBytes < 8)
		            	return null;
				}

				if(_sData != null)
				{
					InputStream is = _sData.getInputStream();
					
					// One reusable 102400-byte buffer receives every packet read in the loop
					// below.
					ByteBuffer bb = getVideoByteBuffer(102400);
					byte [] buf = bb.array();
					Ptr<Byte> byType = new Ptr<Byte>();
					int iWait	= 50;
					int iLength;
					
					// Reads up to 50 packets. An audio packet resets the count, so the loop ends
					// when a frame decodes, a read returns a negative length, the thread is
					// cancelled, or 50 packets pass without audio.
					for(int i = 0;i < iWait && WebCamUtils.isThreadCancelled() == false;i++)
					{
						iLength = getDataPacket(is, buf, 0, byType);
						if(iLength < 0)
							return null;
						
						if(byType.get() == 'H')
						{
							// A video packet that does not decode yet, for example before a key
							// frame, just lets the loop read the next packet.
							ret = decodeVideoFrame(bb, 0, iLength, iScreenWidth, iScreenHeight);
							if(ret != null)
								break;
						}
						else if(byType.get() == 'w')
						{
							// audio packet: restart the try count and queue it for playback
							i = 0;
							
							if(_audio != null)
							{
								synchronized(_audioLock)
								{
									// Checked again inside the lock because the first check is
									// made outside it.
									if(_audio != null)
									{
										if(_audio instanceof AudioPushBlocks)
											((AudioPushBlocks)_audio).addPlaybackBlock(buf, 0, iLength);
									}
								}
							}
						}
					}
				}
			}
			catch(OutOfMemoryError ex)
			{
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", ex);
			}
			catch(Exception ex)
			{
				Log.d(TAG, "failed to get frame", ex);
			}
			finally
			{
				// The socket stays open only after a successful frame while visible and not
				// interrupted; any failure forces a fresh login on the next call.
				if((ret == null) || (bIsVisible == false) || Thread.currentThread().isInterrupted())
					disconnect();

				// When the view is hidden and a frame was still returned, waits 500 ms to slow
				// down background polling.
				if((ret != null) && (bIsVisible == false) && (Thread.currentThread().isInterrupted() == false))
					ThreadUtils.sleep(500);
			}
		}
		else
		{
			ret = getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return ret;
	}
	
	boolean _bSynchronizeAccess;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap ret = null;
		
		if(_bSynchronizeAccess == false)
		{
			ret = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
		}
		else
		{
			// If synchronized access cannot be started, returns null without contacting the
			// camera.
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			if(hi.startSynchronizedAccess() == null)
				return ret;
			
			try
			{
				synchronized(hi)
				{
					ret = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
			finally
			{
				// Runs only after startSynchronizedAccess succeeded, so each start is paired with
				// exactly one end.
				hi.endSynchronizedAccessViaUrlRoot();
			}
		}
		
		return ret;
	}
	
	@Override
	void disconnect()
	{
		// Closes this class's socket before the parent's own cleanup runs.
		CloseUtils.close(_sData); _sData = null;
		super.disconnect();
	}

	public static class CameraProvider extends ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() 
		{ 
			// For example, this yields "The default Media Port is 9000."
			return String.format("The default %1$s is %2$d.", getPortLabel(), this.getDefaultPort());
		}

		@Override
		public PROTOCOL getProtocol()
		{
			return PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel()
		{
			return "Media Port";
		}

		@Override
		public int getDefaultPort()
		{
			return 9000;
		}
	}
	
	@Override
	public void lostFocus()
	{
		// Dropping the socket here means the next getBitmap call has to log in again.
		disconnect();
		
		super.lostFocus();
	}
	
	
	@Override
	public AudioStub createAudio()
	{
		// Audio blocks taken from 'w' packets in getBitmapInternal are pushed into this player,
		// decoded as G.726 at 16K.
		AudioPushBlocks ret = new AudioPushBlocks(AudioPushBlocks.ENCODING.G726_16K, 1024);
		return ret;
	}
	
	@Override
	public boolean needsPossibleDeinterlace()
	{
		return true;
	}

	
}
