/*
 * Fetches one still frame from a networked H.264 DVR over a raw TCP protocol. getBitmap takes the
 * per-host lock, connects to the data port, and sends a fixed request header patched with the
 * numeric password and a one-bit channel mask. It then checks a 4-byte reply and saves the H.264
 * fragment that follows to a borrowed temp file. After the host lock is released, a native routine
 * converts that file to a .bmp under a global lock, and BitmapFactory decodes it with the current
 * scale-down. setCamInstance must run first to choose the channel; the nested provider supplies
 * the default port and the "Data" port override name.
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
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraGlobeTeckH264Dvr extends CameraInterface.Stub {
	final static String TAG = CameraGlobeTeckH264Dvr.class.getSimpleName();
	
	public static final String CAMERA_GLOBETECK_DVR4CH_INET = "GlobeTeck DVR4CH-iNet";
	public static final String CAMERA_ACTIVE_VISION_SX360 = "Active Vision SX-360";
	public static final String CAMERA_GRANDSEC_8200 = "GrandSec 8200 H.264 DVR";
	
	static final int CAPABILITIES = 17;
	
	static final int DEFAULT_PORT = 3357;
	
	// request header; bytes 4-7 get the numeric password, bytes 10-11 the channel bit mask
	static final byte[] START_BLOCK = {
		0x03, (byte)0xce, (byte)0xfa, (byte)0xdb, 
		0x00, 0x00, 0x05, 0x7d, 
		0x00, 0x00, 0x00, 0x01,
		0x00, 0x00, 0x00, 0x04,
		 
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
	
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,

		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		(byte)0xe9, (byte)0xc5, (byte)0xa6, 0x2c, 
	};
	
	/**
	 * Zero-based channel index set by setCamInstance; it picks the single bit set in the request's
	 * channel mask.
	 */
	int m_iCamInstance; 

	public CameraGlobeTeckH264Dvr(CameraProviderInterface oProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(oProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

    @Override
    public void setCamInstance(String strCamInstance) {
    	super.setCamInstance(strCamInstance);
		// Converts the 1-based instance text to 0-based; text that does not parse falls back to 1
		// and so to channel 0.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1)-1;
    }    
    
	@Override
	public Bitmap getBitmap(int w, int h, boolean bIsVisible) {
		Bitmap oBitmap = null;
		
		Socket s = null;
		String strTempCacheBitmapFilename = null;
		OutputStream os = null;
		
		try {
			HostInfo oHostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// Work proceeds only when access to this host is granted; otherwise the method returns
			// null without touching the network.
			if(oHostInfo.startSynchronizedAccess() != null) {
				try {
					synchronized(oHostInfo) {
						Ptr<String> oHostPtr = new Ptr<String>();
						Ptr<Integer> oPortPtr = new Ptr<Integer>();
						Ptr<Boolean> oUseSslPtr = new Ptr<Boolean>();
						int iDefaultPort = getProvider().getDefaultPort();
						WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, oHostPtr, oPortPtr, oUseSslPtr);
						
						// The stream connection uses one below the port resolved from the URL
						// (with the provider default passed as fallback), unless a numeric "Data"
						// override replaces it.
						int iPort = oPortPtr.get()-1;
						
						String strCtrlPort = getPortOverrides().get("Data");
						iPort = StringUtils.toint(strCtrlPort, iPort);
						
						iPort = WebCamUtils.getRealPort(iPort, oUseSslPtr);
						
						s = WebCamUtils.createSocketAndConnect(oHostPtr.get(), iPort, oUseSslPtr.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						
						InputStream is = s.getInputStream();
						OutputStream os0 = s.getOutputStream();

						long lPassword = StringUtils.tolong(getPassword());
						
		                byte[] readBuf = ResourceUtils.getReadBuf();
						System.arraycopy(START_BLOCK, 0, readBuf, 0, START_BLOCK.length);
						// The password text is parsed as a number and stored big-endian in bytes
						// 4-7, so only its low 32 bits are sent.
						readBuf[4] = (byte)(lPassword >> 24);
						readBuf[5] = (byte)(lPassword >> 16);
						readBuf[6] = (byte)(lPassword >> 8);
						readBuf[7] = (byte)(lPassword);
						
						// Channels 0-7 set one bit of byte 11 and channels 8-15 one bit of byte
						// 10; e.g. instance "10" gives index 9, so byte 10 = 0x02 and byte 11 = 0.
						readBuf[10] = m_iCamInstance >= 8 ? ((byte)(1<<(m_iCamInstance-8))) : 0;
						readBuf[11] = m_iCamInstance < 8 ? ((byte)(1<<m_iCamInstance)) : 0;
						
						os0.write(readBuf, 0, START_BLOCK.length);
						int iRead = ResourceUtils.readIntoBuffer(is, readBuf, 0, 4);
						// A short reply, or a third byte other than 0x01, returns null; the
						// finally block still closes the socket and hands back any borrowed
						// filename.
						if(iRead < 4 || readBuf[2] != 0x01) 
							return null;
						
						// The borrowed base name is reused with .raw for the H.264 data and .bmp
						// for the decoded frame, and it is returned in the finally block.
						strTempCacheBitmapFilename = H264Utils.borrowTempCacheBitmapFilename();
						String strH264TempFilename = strTempCacheBitmapFilename+".raw";
						
						os = new FileOutputStream(strH264TempFilename);
						if(!H264Utils.readAndWriteH264StillFragment(is, os))
							return null;

						// File and socket are closed and nulled here so the host lock is released
						// only after the network work ends, and the finally block does not close
						// them again.
						CloseUtils.close(os);
						os = null;
						CloseUtils.close(s);
						s = null;
					}
				} finally {
					oHostInfo.endSynchronizedAccessViaUrlRoot();
				}

				String strBitmapFilepath = strTempCacheBitmapFilename+".bmp";
				
				File oBitmapFile = new File(strBitmapFilepath);
				// Removes any bitmap left from an earlier use of this temp name, so the exists()
				// check below only sees fresh output.
				oBitmapFile.delete();

		    	BitmapFactory.Options oOptions = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
				
				// Native extraction runs under a class-wide lock, serializing decoding across
				// cameras; a non-zero return or a missing .bmp leaves the result null.
				synchronized(WebCamUtils.class) {
					NativeLib oNativeLib = NativeLib.getNativeLib();
					String strTempH264Filepath = strTempCacheBitmapFilename + ".raw";
					int iRet = oNativeLib.extractRawH264StillToBmp(strTempH264Filepath, strBitmapFilepath, 0);
					if(iRet == 0 && oBitmapFile.exists())
				    	oBitmap = BitmapFactory.decodeFile(strBitmapFilepath, oOptions);
				}		
			}
		} catch(java.lang.OutOfMemoryError e) {
			// On out-of-memory, cached bitmaps are dropped and a collection is requested before
			// returning, with the bitmap still null unless decoding had finished.
			LastBitmapCache.clearCache();
			Runtime r = Runtime.getRuntime();
			r.gc();
			Log.e(TAG, "OutOfMemoryError", e);
			return oBitmap;
		} catch(Exception e) {
			// Other failures are only logged, and the method returns whatever was decoded,
			// normally null.
			Log.d(TAG, "failed to get h264 dvr image", e);
		}	finally {
			CloseUtils.close(s);
			CloseUtils.close(os);
			if(strTempCacheBitmapFilename != null) {
				H264Utils.returnTempCacheBitmapFilename(strTempCacheBitmapFilename);
			}
		}
		
		return oBitmap;
	}
	
	@Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo oTcpPortProbeInfo) {
    	// Probes the fixed DEFAULT_PORT rather than the port configured in the URL.
    	return canConnectPort(oTcpPortProbeInfo, DEFAULT_PORT, false, false, true);
    }
	
	/**
	 * Describes this driver to the camera list: a custom-port protocol labelled "Ctrl Port" with
	 * default 3357 and one override named "Data", the key getBitmap reads to choose the stream
	 * port.
	 */
	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Default CtrlPort is 3357";
		}		
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "Ctrl Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int iPortIndex) {
			return "Data";
		}
	}
}
