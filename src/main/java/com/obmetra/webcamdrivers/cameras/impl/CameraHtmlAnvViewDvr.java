/*
 * Fetches one still frame from a DVR over a raw TCP connection on the data port (2002 by default)
 * and decodes it into a Bitmap. setCamInstance must run before getBitmap, because it turns the
 * one-based channel number into a bit mask whose two low bytes are patched into the request.
 * getBitmap logs in with the username and password, then sends the request. It copies the H.264
 * reply into a borrowed temporary .raw file. The native library then turns that file into a .bmp,
 * which BitmapFactory decodes at the current scale-down. Network work runs inside the per-host
 * HostInfo access window, and native decoding runs afterwards under a lock on WebCamUtils.class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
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
import java.util.Arrays;

public class CameraHtmlAnvViewDvr extends CameraInterface.Stub {
	static final String TAG = CameraHtmlAnvViewDvr.class.getSimpleName();		
	public final static String CAMERA_SST_JES_K8004 = "SST-JES-K8004";
	public final static String CAMERA_HTMLADVVIEW_DVR = "HtmlAnvView DVR";
	
	static final int DEFAULT_PORT = 2002;
	
	static final int CAPABILITIES = 17;

	/**
	 * Describes the driver to the provider list as a custom-port protocol whose port field is
	 * labelled "Data Port" and defaults to DEFAULT_PORT.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment() {
			return "The default Data Port is " + DEFAULT_PORT + ".";
		}
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		public String getPortLabel() {
			return "Data Port";
		}
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	};

	/**
	 * Low and high bytes of the channel bit mask built in setCamInstance; getBitmap writes them
	 * into three places of the request body.
	 */
	int m_iCamInstanceLow;
	int m_iCamInstanceHigh;
		
	public CameraHtmlAnvViewDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);		
		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Turns the one-based channel text into a zero-based index, using the fallback 1 passed to
		// StringUtils.toint, then into a single set bit. Channel 1 gives mask 1 (low 0x01, high
		// 0x00), and channel 10 gives 1 << 9 = 512 (low 0x00, high 0x02). Only channels 1 to 16
		// land inside the two bytes kept.
		int iCamInstance = StringUtils.toint(strCamInstance, 1)-1;		
		iCamInstance = 1 << iCamInstance;
		m_iCamInstanceLow = (iCamInstance) & 0xFF;
		m_iCamInstanceHigh = (iCamInstance >> 8) & 0xFF;
	}
	
	/**
	 * Fixed 20-byte block written just before the 20-byte credential body during login.
	 */
	static final byte[] LOGIN_BLOCK = new byte[20];
	static {
		LOGIN_BLOCK[0] = 0x12;
		LOGIN_BLOCK[4] = 0x14;
		LOGIN_BLOCK[8] = (byte)0xe4;
		LOGIN_BLOCK[9] = (byte)0xd1;
		LOGIN_BLOCK[10] = (byte)0xea;
		LOGIN_BLOCK[11] = (byte)0x04;	
		LOGIN_BLOCK[16] = (byte)0xd2;
		LOGIN_BLOCK[17] = (byte)0x07;	
	}

	/**
	 * Fixed 20-byte block written just before the 80-byte request body built from PACKET2.
	 */
	static final byte[] PACKET1 = new byte[20];
	static {
		PACKET1[0] = 0xf;
		PACKET1[4] = (byte)0xe0;
		PACKET1[5] = 0x1;
		PACKET1[8] = 0x10;
		PACKET1[16] = 0x28;
		PACKET1[17] = (byte)0xcf;
		PACKET1[18] = (byte)0xea;
		PACKET1[19] = 0x04;	
	}	
	
	/**
	 * Template for the 80-byte request body. getBitmap copies it into the read buffer and replaces
	 * the 0xff pairs at offsets 12-13, 52-53 and 76-77 with the channel mask, so the static array
	 * itself stays unchanged.
	 */
	static final byte[] PACKET2 = new byte[80];
	static {
		PACKET2[0] = (byte)11;
		PACKET2[4] = (byte)1;
		PACKET2[6] = (byte)5;
		// 12 camera instance
		PACKET2[12] = (byte)0xff;
		PACKET2[13] = (byte)0xff;
		PACKET2[14] = (byte)0xff;
		PACKET2[15] = (byte)0xff;	
		PACKET2[16] = (byte)0x31;
		PACKET2[17] = (byte)0xdf;
		PACKET2[18] = (byte)0x04;	
		PACKET2[19] = (byte)0x10;

		PACKET2[20] = (byte)0x0c;
		PACKET2[24] = (byte)0xe0;
		PACKET2[25] = (byte)0x60;
		PACKET2[26] = (byte)0xa7;
		PACKET2[27] = (byte)0x05;
		PACKET2[28] = (byte)0xa8;
		PACKET2[29] = (byte)0x3f;	
		PACKET2[30] = (byte)0x77;
		PACKET2[31] = (byte)0x6;	

		PACKET2[32] = (byte)0x50;
		PACKET2[33] = (byte)0x6f;
		PACKET2[34] = (byte)0x77;
		PACKET2[35] = (byte)0x6;	
		PACKET2[36] = (byte)0x25;
		PACKET2[37] = (byte)0xd9;
		PACKET2[38] = (byte)0x04;	
		PACKET2[39] = (byte)0x10;

		PACKET2[40] = (byte)0x0b;
		PACKET2[44] = (byte)0x10;
		PACKET2[45] = (byte)0xd0;
		PACKET2[46] = (byte)0xea;
		PACKET2[47] = (byte)0x04;	

		PACKET2[52] = (byte)0xff;
		PACKET2[53] = (byte)0xff;
		PACKET2[56] = (byte)0xa8;
		PACKET2[57] = (byte)0x3f;
		PACKET2[58] = (byte)0x77;
		PACKET2[59] = (byte)0x6;	
		PACKET2[60] = (byte)0x13;	

		PACKET2[68] = (byte)0xa8;
		PACKET2[69] = (byte)0x3f;
		PACKET2[70] = (byte)0x77;
		PACKET2[71] = (byte)0x6;	

		PACKET2[72] = (byte)0x4d;
		PACKET2[73] = (byte)0xd9;
		PACKET2[74] = (byte)0x4;
		PACKET2[75] = (byte)0x10;

		PACKET2[76] = (byte)0xff;
		PACKET2[77] = (byte)0xff;
	}	
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		final int TIMEOUT_RAW_H264 = 50000;
		Bitmap bitmap = null;
		Socket socket = null;
		OutputStream rawOutputStream = null;
		String strTempBmpFilename = null;
	
		try {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// A null from startSynchronizedAccess means no access window was opened, so the method
			// returns before entering the try whose finally would end one.
			if (hostInfo.startSynchronizedAccess() == null)
				return null;

			String strRawFilepath;
			try {
				synchronized(hostInfo) {
					socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream inputStream = socket.getInputStream();
					OutputStream outputStream = socket.getOutputStream();			
					byte[] buf = ResourceUtils.getReadBuf();
					
					// login body: username at offset 0, password at offset 10
					Arrays.fill(buf, 0, 20, (byte)0);
					byte[] byHostname = getUsername().getBytes();
					System.arraycopy(byHostname, 0, buf, 0, byHostname.length);
					byte[] byPassword = getPassword().getBytes();
					System.arraycopy(byPassword, 0, buf, 10, byPassword.length);		
					outputStream.write(LOGIN_BLOCK);
					outputStream.write(buf, 0, 20);			
					
					// The login reply must arrive as at least 20 bytes in this single read, with
					// byte 4 equal to 1; anything else ends the attempt with null.
					if (inputStream.read(buf) >= 20) {
						if (buf[4] != 0x1)
							return null;
					} else
						return null;		
					
					System.arraycopy(PACKET2, 0, buf, 0, PACKET2.length);
					// Patches the mask into the copied template; for example, channel 10 writes
					// 0x00 at offsets 12, 52 and 76 and 0x02 at 13, 53 and 77.
					buf[12] = buf[52] = buf[76] = (byte)m_iCamInstanceLow;
					buf[13] = buf[53] = buf[77] = (byte)m_iCamInstanceHigh;
					outputStream.write(PACKET1);
					outputStream.write(buf, 0, PACKET2.length);
					
					// The reply to the request is read into buf and not inspected; only end of
					// stream stops the attempt here.
					if (inputStream.read(buf) < 0)
						return null;
					
					// The borrowed base name is handed back in the outer finally, and both the
					// .raw and the .bmp paths derive from it.
					strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
					strRawFilepath = strTempBmpFilename + ".raw";
					rawOutputStream = new FileOutputStream(strRawFilepath);
				
					if (!H264Utils.readAndWriteH264StillFragment(inputStream, rawOutputStream, TIMEOUT_RAW_H264, 0))
						return null;
					
					// The raw file is closed before the native decoder reads it, and the socket
					// before the access window ends. Nulling both keeps the outer finally from
					// closing them a second time.
					CloseUtils.close(rawOutputStream);
					rawOutputStream = null;
					CloseUtils.close(socket);
					socket = null;
				}
			} finally {
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}
			
			String strBitmapFilepath = strTempBmpFilename + ".bmp";
			File fBitmap = new File(strBitmapFilepath);
			// Removes any .bmp left from an earlier use of the same temporary name, so the exists
			// check below reflects only this decode.
			fBitmap.delete();

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(iScaleDown);	
			// Native decoding is serialized on WebCamUtils.class; a nonzero result or a missing
			// output file leaves bitmap null.
			synchronized (WebCamUtils.class) {
				NativeLib nativeLib = NativeLib.getNativeLib();
				int iResult = nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);
				if (iResult == 0 && fBitmap.exists())
					bitmap = BitmapFactory.decodeFile(strBitmapFilepath, options);				
			}

			return bitmap;
		} catch (OutOfMemoryError error) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", error);
		} catch (Exception e) {
			Log.d(TAG, "failed to get h.264 frame", e);
		} finally {
			CloseUtils.close(socket);
			CloseUtils.close(rawOutputStream);
			if (strTempBmpFilename != null)
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
		}
		
		return bitmap;
	}	

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
		return canConnectPort(tcpPortProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
