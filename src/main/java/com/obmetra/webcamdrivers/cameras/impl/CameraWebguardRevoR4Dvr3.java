/*
 * Fetches one still frame from a networked recorder using the same raw TCP exchange as the
 * Panasonic driver: two greeting packets, then a login carrying the username and m_hashPassword,
 * then channel selection, then H.264 fragments written to a temporary .raw file. The last
 * requested channel is stored on the shared HostInfo. After a switch, an extra fragment is read
 * and only the last one is kept. Socket work runs under the host access slot and the HostInfo
 * lock. Native BMP conversion and decoding run after that release, under the WebCamUtils class
 * lock. The nested provider reports the default data port.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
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

public class CameraWebguardRevoR4Dvr3 extends CameraWebguard2 {
	public static final String CAMERA_REVO_R4DVR3 = "Revo R4DVR3";
	public static final String CAMERA_REVO_R16DVR4 = "Revo R16DVR4";
	static final int DEFAULT_PORT = 8016;
	static final String TAG = CameraWebguardRevoR4Dvr3.class.getSimpleName();
	/**
	 * Same layout as the other greetings but with different bytes; each is sent unchanged and
	 * followed by a response read.
	 */
	static final byte[] WELCOME_PACKET_1 = {10,16,0,0,0,20,(byte)0x8c,(byte)0x8c,25,6,0,0,56,74,0,0,0x30,0,0x33,0};
	static final byte[] WELCOME_PACKET_2 = {40,54,24,0,4,0,0,0,56,74,0,0};	
	static final int CAPABILITIES = 17;
	
	public CameraWebguardRevoR4Dvr3(final CameraProviderInterface camConfig, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(camConfig,strUrlRoot,strUsername,strPassword);

		// Sets the starting scale-down state to (1, 1); getBitmap reads it through getScaleDown
		// when building the decode options.
		getScaleState().setInitialScaleDown(1, 1);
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

		int iRead = 0;
		try {
			final byte[] buf = ResourceUtils.getReadBuf();

			final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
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
					iRead = CameraWebguard.readResponse(is,buf);
					if (iRead<0) {
						return null;
					}
					// send 2
					os.write(WELCOME_PACKET_2);

					// read response
					iRead = CameraWebguard.readResponse(is,buf);
					if (iRead<0) {
						return null;
					}

					// send login
					System.arraycopy(LOGIN_PACKET,0,buf,0,LOGIN_PACKET.length);
					byte[] bytes;
					bytes = getUsername().getBytes();
					System.arraycopy(bytes,0,buf,8,bytes.length);
					// Unlike the Panasonic driver, the password field at offset 24 carries the
					// bytes of m_hashPassword rather than an encoded password.
					bytes = m_hashPassword.getBytes();
					System.arraycopy(bytes,0,buf,24,bytes.length);
					os.write(buf,0,LOGIN_PACKET.length);

					// read response
					iRead = CameraWebguard.readResponse(is, buf);
					// Needs 12 bytes so that buf[8] is reply data, and a zero there means the
					// login was refused.
					if (iRead<12) {
						return null;
					}
					if (buf[8]==0) {
						return null;
					}

					// The channel count and index are inherited fields, not set in this class.
					CameraWebguard.setChannel(os,buf,_iNumberOfChannels,_iCamInstance);

					boolean bJustChangedChannel;
					{
						// The last channel is kept on the HostInfo shared by callers that get the
						// same host entry; a switch from "1" to "2" makes bJustChangedChannel true
						// and asks for two fragments.
						final String strKey = getCamInstance();
						bJustChangedChannel = (!strKey.equals(hostInfo._strLastChannel));
						hostInfo._strLastChannel = strKey;
					}
					
					strConvertedFilename = H264Utils.borrowTempCacheBitmapFilename();
					strRawFilepath = strConvertedFilename + ".raw";

					{
						// read an extra fragment after a channel change
						final int iFragCount = bJustChangedChannel ? 2 : 1;
						final int iFragFlags = 0;

						FileOutputStream fos = null;
						try {
							for (int iTry = 0; iTry<iFragCount; iTry++) {
								// When cancelled after a fragment was written, the loop stops early and
								// conversion goes ahead with that fragment; before any, it returns null.
								if (WebCamUtils.isThreadCancelled()) {
									if (iTry==0) {
										return null;
									}
									break;
								}
								fos = new FileOutputStream(strRawFilepath);
								if (!H264Utils.readAndWriteH264StillFragment(is,fos,50000,iFragFlags)) {
									return null;
								}
								CloseUtils.close(fos);
								fos = null;
							}
						} finally {
							CloseUtils.close(fos);
							fos = null;
						}
						// Closing the socket inside the host lock ends the session before the slot
						// is released; setting it to null stops the outer finally from closing it
						// again.
						CloseUtils.close(s);
						s = null;
					}
				}
			} finally {
				// Runs on every exit after the slot was taken, including early returns and
				// cancellation.
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}

			// convert the raw h264 still once the host access has been released
			final String strBitmapFilepath = strConvertedFilename + ".bmp";
			final File fBitmap = new File(strBitmapFilepath);
			// Deleting first makes the exists() check below reflect only this conversion's output.
			fBitmap.delete();

			final int iScaleDown = getScaleState().getScaleDown(bIsVisible); 
			final BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(iScaleDown);

			// Conversion and decoding hold the WebCamUtils class lock, so they run one at a time
			// with any other code locking that class.
			synchronized (WebCamUtils.class) {
				final NativeLib nl = NativeLib.getNativeLib();

				final int iReturn = nl.extractRawH264StillToBmp(strRawFilepath,strBitmapFilepath,0);
				if (iReturn==0 && fBitmap.exists()) {
					results = BitmapFactory.decodeFile(strBitmapFilepath,options);
				}
			}

			return results;
		} catch (OutOfMemoryError re) {
			// Frees cached bitmaps and requests a collection, then falls through to the final
			// return of null.
			LastBitmapCache.clearCache();
			System.gc();

			Log.e(TAG, "OutOfMemoryError",re);					
		} catch (Exception e) {
			Log.d(TAG, "failed to get h264 image",e);
		} finally {
			CloseUtils.close(s);
			if (strConvertedFilename!=null) {
				// Returns the borrowed base name whenever one was taken, on both success and
				// failure paths.
				H264Utils.returnTempCacheBitmapFilename(strConvertedFilename);
			}
		}

		// Reached only after a caught error, because the successful path returns inside the try.
		return null;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strCategory, final String strModel) {
			super(strCategory,strModel,CAPABILITIES);
		}
		public String getComment() {
			// Produces, for example, "Default Data Port is 8016".
			return "Default " + getPortLabel() + " is " + DEFAULT_PORT;
		}
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		public String getPortLabel() {
			return "Data Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
}
