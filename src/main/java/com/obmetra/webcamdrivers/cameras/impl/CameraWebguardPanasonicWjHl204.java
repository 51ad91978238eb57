/*
 * Fetches one still frame from a networked recorder over a raw TCP session. It sends two fixed
 * greeting packets, logs in with the username and an encoded password, selects a channel and saves
 * one H.264 fragment to a temporary .raw file. All socket work happens while holding the per-host
 * access slot and the HostInfo lock. Both are released before the native library turns the raw
 * file into a BMP, which BitmapFactory then decodes with scale-down options. The nested
 * CameraProvider reports this model's capabilities, port label and default port.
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
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraWebguardPanasonicWjHl204 extends CameraWebguard {
	public static final String CAMERA_PANASONIC_WJ_HL204 = "Panasonic WJ-HL204";
	static final int DEFAULT_PORT = 8016;
	static final String TAG = CameraWebguardPanasonicWjHl204.class.getSimpleName();
	/**
	 * Sent in order, WELCOME_PACKET_1 then WELCOME_PACKET_2, and each is followed by a response
	 * read before the login is sent; the bytes go out unchanged.
	 */
	static final byte[] WELCOME_PACKET_1 = {10,16,0,0,0,20,(byte)0x8c,(byte)0x8c,25,6,0,0,8,82,0,0,0x30,0x31,0x30,0x30};
	static final byte[] WELCOME_PACKET_2 = {40,54,24,0,4,0,0,0,8,82,0,0};
	static final int CAPABILITIES = 17;

	/**
	 * Zero-based channel, worked out on the first frame; -1 until then.
	 */
	int _iCamInstance = -1;
	/**
	 * Set to 4 by the constructor and passed to setChannel together with the channel index.
	 */
	int _iNumberOfChannels;
		
	public CameraWebguardPanasonicWjHl204(final CameraProviderInterface camConfig, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(camConfig,strUrlRoot,strUsername,strPassword);
	
		_iNumberOfChannels = 4;
	}
	
	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}
	
	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {
		Bitmap results = null;
		
		Socket s = null;
		InputStream is = null;
		OutputStream os = null;
		String strConvertedFilename = null;
		FileOutputStream fos = null;
		
		try {
			final byte[] buf = ResourceUtils.getReadBuf();
			
			int iRead = 0;
			
			final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// A null here means no access slot was granted, so no connection is made and the
			// finally that releases the slot is never entered.
			if (hostInfo.startSynchronizedAccess()==null) {
				return null;
			}

			String strRawFilepath;
			try {
				synchronized(hostInfo) {
					s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					is = s.getInputStream();
					os = s.getOutputStream();
					
					os.write(WELCOME_PACKET_1);
					// read response
					iRead = readResponse(is,buf);
					if (iRead<0) {
						return null;
					}
					// send 2
					os.write(WELCOME_PACKET_2);

					// read response
					iRead = readResponse(is,buf);
					if (iRead<0) {
						return null;
					}

					// send login
					System.arraycopy(LOGIN_PACKET,0,buf,0,LOGIN_PACKET.length);
					byte[] bytes;
					bytes = getUsername().getBytes();
					System.arraycopy(bytes,0,buf,8,bytes.length);
					bytes = PasswordUtils.encodeWebguardPanasonic(getPassword());
					System.arraycopy(bytes,0,buf,24,bytes.length);
					os.write(buf,0,LOGIN_PACKET.length);
					
					// read response
					iRead = readResponse(is, buf);
					// At least 12 bytes must arrive so that buf[8] holds reply data, and a zero
					// there is taken as a refused login.
					if (iRead<12) {
						return null;
					}
					if (buf[8]==0) {
						return null;
					}
					
					// Worked out on the first frame only, e.g. a cam instance of "3" gives index
					// 2, while "12" gives 11 and is capped to 7.
					if (_iCamInstance<0) {
						_iCamInstance = StringUtils.toint(getCamInstance(),1) - 1;
						_iCamInstance = Math.min(_iCamInstance,7);
					}
					setChannel(os,buf,_iNumberOfChannels,_iCamInstance);
					
					// The borrowed base name is returned in the outer finally, and both the .raw
					// and .bmp paths are derived from it.
					strConvertedFilename = H264Utils.borrowTempCacheBitmapFilename();
					strRawFilepath = strConvertedFilename + ".raw";
					fos = new FileOutputStream(strRawFilepath);
					if (!H264Utils.readAndWriteH264StillFragment(is,fos)) {
						return null;
					}
					// Closing the file and socket inside the host lock ends the session before
					// others get access; setting them to null keeps the outer finally from closing
					// them again.
					CloseUtils.close(fos);
					fos = null;
					CloseUtils.close(s);
					s = null;
				}
			} finally {
				// Runs on every exit after the slot was taken, early returns included.
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}

			// convert the raw h264 still once the host access has been released
			final String strBitmapFilepath = strConvertedFilename + ".bmp";
			final File fBitmap = new File(strBitmapFilepath);
			// Deleting any earlier BMP makes the exists() check below reflect only this
			// conversion's output.
			fBitmap.delete();
			
			final BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));

			// Conversion and decoding hold the WebCamUtils class lock, so they run one at a time
			// with any other code locking that class.
			synchronized (WebCamUtils.class) {
				final NativeLib nl = NativeLib.getNativeLib();

				int iReturn = nl.extractRawH264StillToBmp(strRawFilepath,strBitmapFilepath,0);

				if (iReturn==0 && fBitmap.exists()) {
					results = BitmapFactory.decodeFile(strBitmapFilepath,options);
				}
				
	        }
			
			return results;
		} catch (OutOfMemoryError re) {
			LastBitmapCache.clearCache();
			System.gc();
			
			Log.e(TAG, "OutOfMemoryError",re);					
		} catch (Exception e) {
			Log.d(TAG, "failed to get h264 image",e);
		} finally {
			CloseUtils.close(fos);
			CloseUtils.close(s);
			if (strConvertedFilename!=null) {
				H264Utils.returnTempCacheBitmapFilename(strConvertedFilename);
			}
		}

		return results;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(final String strCategory, final String strModel) {
			super(strCategory,strModel,CAPABILITIES);
		}
		public String getComment() {
			// Produces, for example, "Default Watch Port is 8016".
			return "Default " + getPortLabel() + " is " + DEFAULT_PORT;
		}
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		public String getPortLabel() {
			return "Watch Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
}
