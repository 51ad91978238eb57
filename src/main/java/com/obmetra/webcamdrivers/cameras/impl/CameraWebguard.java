/*
 * Fetches one still image from a networked recorder over a raw TCP data port. getBitmap opens a
 * socket, sends two fixed greeting packets, logs in with the username and encoded password, and
 * selects one channel. It then captures an H.264 still fragment into a temporary .raw file. All
 * socket work happens while the per-host HostInfo access is held and the hostInfo monitor is
 * locked. Decoding to .bmp and then to a Bitmap happens after that access ends, under a lock on
 * WebCamUtils.class. readResponse and setChannel are static helpers that work on the caller's
 * buffer.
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraWebguard extends CameraInterface.Stub {
	
	public static final String CAMERA_ADT_ADT4HS2 = "ADT A-ADT4HS2";
	public static final String CAMERA_ADT_ADT8H = "ADT A-ADT8H/16H";
	
	static final int CAPABILITIES = 17;
	
	static final int DEFAULT_PORT = 8016;
	
	
	
	final static byte WELCOME_PACKET_1[] = new byte[] {
		(byte)0x0a, 0x10, 0, 0, 0,
		0x14, (byte)0x8c, (byte)0x8c, 0x19, 0x06,
		0, 0, (byte)0xf0, 0x55,
		0, 0, 0x30, 0x31, 0x30,
		0x30,
	};
	final static byte WELCOME_PACKET_2[] = new byte[] {
		0x28, 0x36, 0x18, 0, 0x04,
		0, 0, 0, (byte)0xf0, 0x55,
		0, 0,
	};
	// username goes at offset 8, encoded password at offset 24
	final static byte LOGIN_PACKET[] = new byte[] {
		0x28, 0x36, 0, 0, 0x1a,
		0, 0, 0, 0, 0,
		0, 0, 0, 0, 0,
		0, 0, 0, 0, 0,
		0, 0, 0, 0,
		0x61, (byte)0xb0, (byte)0xff, 0x4e, (byte)0x9d, (byte)0xec, (byte)0xda, 0x29,
		0x78, (byte)0xc7, 
	};
	final static byte SET_CHANNEL_PACKET[] = new byte[] {
		0x28, 0x36, 0x07,
	};
	
	
	static final String TAG = CameraWebguard.class.getSimpleName();
	
	
	/**
	 * Written into every channel packet as the channel count, and sets how many per-channel flag
	 * bytes follow offset 8.
	 */
	int numberOfChannels = 8;
	
	
	/**
	 * A value of -1 means unresolved. After the first successful login it holds a zero-based
	 * channel index, which later calls reuse unchanged.
	 */
	int camInstance = -1;
	
	
	
	
	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment() {
			return "Default " + getPortLabel() + " is " + DEFAULT_PORT;
		}
		@Override
		public PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
		}
		@Override
		public String getPortLabel() {
			return "Data Port";
		}
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
	}
	
	
	
	
	
	
	public CameraWebguard(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	
	// reads an 8 byte header plus its payload, returns total size or -1
	public static int readResponse(InputStream is, byte buf[]) throws IOException {
		int ret = -1;
		if ( ResourceUtils.readIntoBuffer(is, buf, 0, 8) >= 8 &&
				buf[0] == 0x28 ) {
			// Bytes 4 and 5 hold the payload length low byte first, so 0x10 and 0x01 give 16 + 256
			// = 272.
			int len = (buf[4] & 0xff) + ((buf[5] & 0xff) << 8);
			// A payload that would not fit after the 8-byte header makes the method return -1
			// without reading it.
			if ( len <= buf.length - 8 &&
					ResourceUtils.readIntoBuffer(is, buf, 8, len) >= len ) {
				ret = 8 + len;
			}
		}
		return ret;
	}
	public static void setChannel(OutputStream os, byte buf[], int numberOfChannels, int camInstance) throws IOException {
		// The packet is 3 template bytes, 5 more header bytes and one flag per channel, so 8
		// channels give 16 bytes. Zeroing clears whatever the shared buffer held from earlier
		// responses.
		int sizeOfPkt = SET_CHANNEL_PACKET.length + 5 + numberOfChannels;
		Arrays.fill(buf, 0, sizeOfPkt, (byte)0);
		System.arraycopy(SET_CHANNEL_PACKET, 0, buf, 0, SET_CHANNEL_PACKET.length);
		buf[4] = (byte)numberOfChannels;
		// Channel flags start at offset 8, so camInstance 2 sets buf[10] and leaves every other
		// flag zero.
		buf[8+camInstance] = 1;
		os.write(buf, 0, sizeOfPkt);
	}
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		Socket dataSocket = null;
		OutputStream rawFileOut = null;
		String strTempBmpFilename = null;
		try {
			byte buf[] = ResourceUtils.getReadBuf();
			
			
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// If this returns null, no connection is attempted and null is returned.
			if ( hostInfo.startSynchronizedAccess() != null ) {
				String rawFilepath = null;
				boolean bGotStill = false;
				try {
					synchronized ( hostInfo ) {
						// The single-pass loop lets each failed protocol step break straight to
						// cleanup with bGotStill still false.
						do {
							dataSocket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, 
									WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
							InputStream is = dataSocket.getInputStream();
							OutputStream os = dataSocket.getOutputStream();
							
							os.write(WELCOME_PACKET_1);
							int size = readResponse(is, buf);
							if ( size < 0 ) break;
							os.write(WELCOME_PACKET_2);
							size = readResponse(is, buf);
							if ( size < 0 ) break;
							
							// login
							System.arraycopy(LOGIN_PACKET, 0, buf, 0, LOGIN_PACKET.length);
							byte tmp[] = getUsername().getBytes();
							System.arraycopy(tmp, 0, buf, 8, tmp.length);
							tmp = PasswordUtils.encodeWebguard(getPassword());
							System.arraycopy(tmp, 0, buf, 24, tmp.length);
							os.write(buf, 0, LOGIN_PACKET.length);
							size = readResponse(is, buf);
							// Login counts as successful only if the reply is at least 12 bytes
							// long and byte 8 is nonzero.
							if ( size < 12 || buf[8] == 0 ) break;
							
							if ( camInstance < 0 ) {
								// A camera instance of "3" gives index 2, and an unparsable value
								// falls back to 1, giving index 0. The cap at 7 matches the eight
								// channel flags.
								camInstance = StringUtils.toint(getCamInstance(), 1) - 1;
								camInstance = Math.min(camInstance, 7);
							}
							setChannel(os, buf, numberOfChannels, camInstance);
							
							// first fragment is skipped, second one is kept
							strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
							rawFilepath = strTempBmpFilename + ".raw";
							rawFileOut = new FileOutputStream(rawFilepath);
							if ( H264Utils.readAndWriteH264StillFragment(is, rawFileOut) ) {
								CloseUtils.close(rawFileOut); rawFileOut = null;
								
								// Reopening the same path truncates it, so the first fragment's
								// bytes are discarded.
								rawFileOut = new FileOutputStream(rawFilepath);
								if ( H264Utils.readAndWriteH264StillFragment(is, rawFileOut, 100000, 0) ) {
									CloseUtils.close(rawFileOut); rawFileOut = null;
									// The socket is closed before the host access is released
									// because the stream is no longer needed.
									CloseUtils.close(dataSocket); dataSocket = null;
									bGotStill = true;
								}
							}
						} while ( false );
					}
				} finally {
					hostInfo.endSynchronizedAccessViaUrlRoot();
				}
				
				if ( bGotStill ) {
					String bitmapFilepath = strTempBmpFilename + ".bmp";
					File fBmp = new File(bitmapFilepath);
					// Deleting any leftover .bmp makes the exists check below reflect only this
					// decode.
					fBmp.delete(); 
					
					
					BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
					
					// native decoder is not thread safe
					synchronized ( WebCamUtils.class ) {
						NativeLib nativeLib = NativeLib.getNativeLib();
						// A return of zero means success. The scale-down options depend on whether
						// the view is visible.
						if ( nativeLib.extractRawH264StillToBmp(rawFilepath, bitmapFilepath, 0) == 0 ) {
							if ( fBmp.exists() ) {
								
								bm = BitmapFactory.decodeFile(bitmapFilepath, opts);
							}
							
						}
					}
				}
			}
			
			
		} catch ( OutOfMemoryError ex ) {
			// On memory exhaustion, cached bitmaps are dropped and collection is requested, and
			// null is returned.
			LastBitmapCache.clearCache();
			System.gc();
			
			Log.e(TAG, "OutOfMemoryError", ex);
		} catch ( Exception ex ) {
			Log.d(TAG, "failed to get h264 image", ex);
			
		} finally {
			CloseUtils.close(rawFileOut);
			CloseUtils.close(dataSocket); dataSocket = null;
			// Once a temp filename has been borrowed, it goes back to the pool on every exit path,
			// whether or not a still was captured.
			if ( strTempBmpFilename != null ) {
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
			}
		}
		return(bm);
	}
	
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Reachability is probed only on the fixed data port.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
	public boolean needsPossibleDeinterlace() {
		return(true);
	}
	
	
	
}
