/*
 * Streams video and audio from a camera that speaks a binary control protocol on one socket and
 * sends media on a second data socket. getBitmap first decodes any frame already cached for this
 * channel. If no control socket exists yet, it logs in by sending the user packet and then the
 * password packet, sets the socket mode, asks for the data port, opens the data socket and sends
 * the start-video packet. It then reads packets through getDataPacket: audio for its own channel
 * goes to the audio player, video for other channels is kept in their per-channel buffers, and the
 * first decodable frame of its own channel is returned. Sockets and buffers live in the HostInfo
 * shared by url root and class, and are touched only while synchronized on it; a null result
 * disconnects unless the thread was interrupted.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.Ptr;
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
import java.util.Arrays;

public class CameraGeDigia2 extends CameraStubMpeg4 {
	/**
	 * CameraProvider.getDefaultPort returns this value, and canConnect probes it.
	 */
	static final int DEFAULT_PORT = 1600; // hardcoded, but port overrides are allowed
	public static final String CAMERA_GE_DIGIA_2 = "GE Digia 2";

	static final int CAPABILITIES = 4113;
	/**
	 * Passed as the channel count to every hostInfo.getPerChannel call.
	 */
	static final int MAX_CHANNELS = 16;

	// 28-byte header (plus any payload); first byte is the length of the payload that follows the header
	static final byte[] LOGIN_USER_PACKET = new byte[] {
			0x04, 0x00,0x04,0x02,(byte)0xEA,(byte)0xC0,0x29,(byte)0xE2,(byte)0xF3,(byte)0x82,0x37,(byte)0x85,(byte)0xD6,0x0F,0x7C,(byte)0xB2, (byte)0xD3,(byte)0x8B,0x63,0x5C,0x30,0x30,0x30,0x31, 0x00,0x00,0x00,0x00 };

	/**
	 * Sent unchanged; its first byte 0x0e is 14, the fixed length of the zero-padded password
	 * field that getBitmap writes right after it.
	 */
	static final byte[] LOGIN_PASSWORD_PACKET = new byte[] {
			0x0e, 0x00,0x05,0x02,(byte)0xE2,(byte)0xEE,(byte)0xCA,0x0A,0x76,0x19,(byte)0xA5,(byte)0xA4,(byte)0x82,0x25,0x2A,0x0A, (byte)0x92,0x67,(byte)0x8C,(byte)0xF0,0x30,0x30,0x30,0x31, 0x00,0x00,0x00,0x00, };

	/**
	 * Written whole: its first byte 1 matches the single payload byte that follows the 28-byte
	 * header.
	 */
	static final byte[] SET_SOCKET_MODE = new byte[] {
			0x01, 0x00,0x0D,0x02,0x43,(byte)0xB4,0x75,0x41,0x36,0x02,0x7E,0x00,(byte)0xBC,(byte)0xBD,(byte)0x93,0x2B, 0x78,(byte)0x8C,(byte)0xC4,(byte)0xCE,0x30,0x30,0x30,0x31, 0x00,0x00,0x00,0x00, 0x00, };

	/**
	 * Header byte 0 is 4, matching the four payload bytes after the header; the reply carries the
	 * data port as text.
	 */
	static final byte[] GET_DATA_PORT = new byte[] {
			0x04, 0x00,0x01,0x01,(byte)0xFB,(byte)0xE1,0x72,(byte)0xF0,0x7B,(byte)0xCE,0x39,(byte)0xD2, (byte)0xF5,(byte)0x89,(byte)0xC1,(byte)0x94,
			 0x33,0x61,0x04,(byte)0xE2, 0x30,0x30,0x30,0x31, 0x00,0x00,0x00,0x00, (byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,  };

	/**
	 * Header only, with a zero payload length; its reply is read but not inspected.
	 */
	static final byte[] START_VIDEO = new byte[] {
			0x00, 0x00,0x0B,0x02,0x09,(byte)0xD0,(byte)0xC6,0x13,0x15,0x13,0x10,0x24,0x41,(byte)0xD1,0x21,0x4A,
			(byte)0xD5,0x18,0x33,0x2D,0x30,0x30,0x30,0x31, 0x00,0x00,0x00,0x00, };

	/**
	 * Header only; written by disconnect on the control socket before the HostInfo is closed.
	 */
	static final byte[] LOGOUT = new byte[] {
			0x00, 0x00,0x06,0x02,0x0F,(byte)0xF5,0x4E,(byte)0xE1,(byte)0xDC,(byte)0xDB,(byte)0xAF,0x4A,(byte)0xB1,(byte)0xC9,0x68,(byte)0xF3,
			(byte)0xB8,(byte)0x97,0x2C,(byte)0xB6,  0x30,0x30,0x30,0x31, 0x00,0x00,0x00,0x00, };

	/**
	 * Zero-based channel index; selects which channel's frames this instance decodes and which
	 * audio it plays.
	 */
	int _iCamInstance;

	public CameraGeDigia2(CameraProviderInterface driver, String strUrlRoot, String strUsername, String strPassword) {
		super(driver, strUrlRoot,strUsername,strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Camera instance strings are one-based: "3" gives channel 2, and a missing or non-numeric
		// value defaults to 1, giving channel 0.
		_iCamInstance = StringUtils.toint(strCamInstance,1)-1;
	}

	/**
	 * Reads the fixed 28-byte header, then the payload whose length is header byte 0, into bufDest
	 * at iDestOffset; returns the payload count, -2 on a short header or -3 on a bad marker.
	 */
	int getControlPacket(InputStream is, byte[] bufDest, int iDestOffset) throws IOException {
		// header bytes 20-22 must be 0x30 (header bytes 20-23 are text "0001")
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead;
		iRead = ResourceUtils.readIntoBuffer(is,buf,0,28);
		if(iRead<28) {
			return -2;
		}
		if(buf[20]!=0x30 ||  buf[21]!=0x30 || buf[22]!=0x30) { // something is wrong
			return -3;
		}
		// Masked so a length byte such as 0x90 reads as 144 rather than -112; a payload is
		// therefore at most 255 bytes.
		int iLen = 0xff & buf[0];
		iRead = ResourceUtils.readIntoBuffer(is, bufDest, iDestOffset, iLen);
		// Callers compare this count to the minimum reply size they need.
		return iRead;
	}

	/**
	 * doesn't decode in place, reads frame data into the channel's buffer
	 * outputs the channel number and type (1==audio, -1==video)
	 * @param iTempFrameBufferSize offset into the channel's buffer
	 */
	int getDataPacket(InputStream is, HostInfo hostInfo, int iTempFrameBufferSize, Ptr<Integer> pChan, Ptr<Integer> pType) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead;
		// The 74-byte data header holds a 4-byte magic at 0-3, the channel at byte 5, a big-endian
		// size at 10-11 and the type at byte 71.
		iRead = ResourceUtils.readIntoBuffer(is,buf,0,74);
		if(iRead<74)
			return -2;
		if(buf[0]==(byte)0xA7 && buf[1]==0x4F && buf[2]==(byte)0x80 && buf[3]==(byte)0xE6) {
			// Example: bytes 0x01 0x2C give 300, so 300-28 = 272 payload bytes are read into the
			// channel buffer.
			int iFrameSizeHdr =  (0xff & buf[10])<<8 | 0xff & buf[11];
			pChan.set(new Integer(buf[5]));
			// 4*17+3 is header byte 71; the byte is signed, so 0xFF arrives as -1, the video type.
			pType.set(new Integer(buf[4*17+3]));
			int iFrameSize = iFrameSizeHdr-28;
			HostInfo.PerChannel perChannel = hostInfo.getPerChannel(MAX_CHANNELS, pChan.get());
			// The first packet for a channel allocates its 100 KiB buffer, which is kept both in
			// direct form for the decoder and as the backing array for reads.
			if(perChannel._data==null) {
				perChannel._dataDirect = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100*1024);
				perChannel._data = perChannel._dataDirect.array();
			}
			// Example: offset 0 plus 110000 bytes exceeds the 102400-byte buffer, giving -9
			// without reading the payload; getBitmap treats any negative result as failure.
			if(iTempFrameBufferSize+iFrameSize>perChannel._data.length) { // frame doesn't fit in buffer
				return -9;
			}
			iRead = ResourceUtils.readIntoBuffer(is,perChannel._data,iTempFrameBufferSize,iFrameSize);
			return iRead;
		}

		// The magic didn't match, so the packet is rejected.
		return -3;
	}



	/**
	 * Returns a decoded frame for _iCamInstance, the last cached bitmap of this url once 48 frames
	 * of other channels were read without one, or null on failure.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		boolean bNewConn;
		Bitmap bitmap = null;
		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,getClass());
		// If access isn't granted, returns null without touching the connection; once it is
		// granted, the outer finally always ends it.
		if(hostInfo.startSynchronizedAccess()==null)
			return null;
		try {
			// per channel data is accessed while synchronized on hostInfo
			synchronized (hostInfo)  {
				try {
					HostInfo.PerChannel perChannelCached = hostInfo.getPerChannel(MAX_CHANNELS, _iCamInstance);
					// A frame that another instance stored for this channel is decoded first, with
					// no network read; its length is reset so that it is used only once.
					if(perChannelCached._data!=null && perChannelCached._dataLength>0) {
						bitmap = decodeVideoFrame(perChannelCached._dataDirect, 0, perChannelCached._dataLength, iScreenWidth, iScreenHeight);
						perChannelCached._dataLength = 0;
						if(bitmap!=null) {
							return bitmap;
						}
					}

					// Remembered so that a fresh connection drops P-frames until the first
					// I-frame.
					bNewConn = hostInfo._sControl==null;
					if(hostInfo._sControl==null) {

						final Ptr<String> pHost = new Ptr<String>();
						final Ptr<Integer> pPort = new Ptr<Integer>();
						final Ptr<Boolean> pIsHttps = new Ptr<Boolean>();
						// The provider's port is used when the url names none.
						int iDefPort = getProvider().getDefaultPort();
						WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefPort, pHost, pPort, pIsHttps);

						// connect
						hostInfo._sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pIsHttps.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						InputStream isControl = hostInfo._sControl.getInputStream();
						OutputStream osControl = hostInfo._sControl.getOutputStream();

						// get 1 byte with socket opened
						int b = isControl.read();
						if(b<0) { // eof
							return null;
						}
						if(b==-1) { // most likely a server busy
							WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);
							return null;
						}

						String strUsername = getUsername().toLowerCase(); // must be lowercase
						// send username
						byte[] buf = ResourceUtils.getReadBuf();
						System.arraycopy(LOGIN_USER_PACKET, 0, buf, 0, LOGIN_USER_PACKET.length);
						// Header byte 0 carries the payload length, so "admin" sets it to 5, and
						// the 5 name bytes follow the header.
						buf[0] = (byte) strUsername.length(); // use valid length instead of always 0x04
						osControl.write(buf,0,LOGIN_USER_PACKET.length);
						osControl.write(strUsername.getBytes());

						// read reply 
						if(getControlPacket(isControl, buf, 0)<0 || buf[0]!=0x48) { // not 'H'
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
							return null;
						}

						// send password
						Arrays.fill(buf, 0, 14, (byte)0);
						byte[] bytes = getPassword().getBytes();
						System.arraycopy(bytes, 0, buf, 0, bytes.length);
						osControl.write(LOGIN_PASSWORD_PACKET);
						osControl.write(buf,0,14);

						// read reply - check return code
						int iRead = getControlPacket(isControl, buf, 0);
						// Success requires at least 3 payload bytes, with the first one equal to
						// 0.
						if(iRead<3 || buf[0]!=0x00) {
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
							return null;
						}

						// set socket mode
						osControl.write(SET_SOCKET_MODE);

						// read reply
						iRead = getControlPacket(isControl, buf, 0);
						// The mode reply must hold at least 27 bytes, with byte 26 equal to 0x50.
						if(iRead<27 || buf[26]!=0x50)
							return null;

						// get data port
						osControl.write(GET_DATA_PORT);

						// read reply and parse to get data port
						iRead = getControlPacket(isControl, buf, 0);
						if(iRead<13)
							return null;
						// The reply is text whose characters from index 10 on are the data port;
						// parseInt throws on anything else, and the catch below then disconnects.
						String strReply = new String(buf,0,iRead);
						int iDataPort = Integer.parseInt(strReply.substring(10));

						// A numeric "Data" port override replaces the port reported by the camera.
						iDataPort = StringUtils.toint(getPortOverrides().get("Data"), iDataPort);

						iDataPort = WebCamUtils.getRealPort(iDataPort, pIsHttps);

						// open data socket
						hostInfo._sData = WebCamUtils.createSocketAndConnect(pHost.get(), iDataPort, pIsHttps.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						OutputStream osData = hostInfo._sData.getOutputStream();
						osData.write("1".getBytes());

						// send and read start video
						osControl.write(START_VIDEO);
						iRead = getControlPacket(isControl, buf, 0);
						// Only a failed read of the start reply aborts; its contents are ignored.
						if(iRead<0)
							return null;
					}

					// On later calls both sockets already exist, so this reads straight from the
					// data socket.
					if(hostInfo._sData!=null) { // opened successfully
						InputStream is = hostInfo._sData.getInputStream();

						// read frames until one for this channel decodes
						Ptr<Integer> pChan = new Ptr<Integer>();
						Ptr<Integer> pType = new Ptr<Integer>();

						// Caps how many frames of other channels are read. Audio, skipped P-frames
						// and failed decodes of own frames don't advance i, so the loop otherwise
						// ends only on success, cancellation or a read failure.
						int iMaxIterations=48;
						int i;
						for(i=0;i<iMaxIterations && !WebCamUtils.isThreadCancelled() ;) { // only frames of other channels count as tries
							// Each packet lands at offset 0 of its channel's buffer and overwrites
							// any earlier unconsumed frame of that channel.
							int iBytes = getDataPacket(is, hostInfo, 0, pChan, pType);
							if(iBytes<0) {
								return null;
							}
							int iChan = pChan.get();
							HostInfo.PerChannel perChannel = hostInfo.getPerChannel(MAX_CHANNELS, iChan);
							if(pType.get()!=-1) { // not video
								// Audio is queued only for this instance's channel, only while
								// visible and only when a player exists; _audio is checked again
								// under _audioLock before use.
								if(pType.get()==1 && iChan==_iCamInstance && bIsVisible && _audio!=null) {
									synchronized(_audioLock) {
										if(_audio!=null)
											((AudioPushBlocks)_audio).addPlaybackBlock(perChannel._data, 0, iBytes-28);
									}
								}
								continue; // keep going until video
							}
							
							if(bNewConn || !bIsVisible) { // throw out everything until IFrame
								// Payload byte 3 being nonzero marks a P-frame; while not visible,
								// every P-frame is dropped, not only the leading ones.
								if(perChannel._data[3]!=0) { // PFrame
									continue;
								}
							}
							
							if(iChan!=_iCamInstance) { // other channel, keep frame for later
								// Stored so that the instance for that channel decodes it on its
								// next call without reading the socket.
								perChannel._dataLength = iBytes;
								bitmap = null;
								i++;
								continue;
							}
							bitmap = decodeVideoFrame(perChannel._dataDirect, 0, iBytes, iScreenWidth, iScreenHeight);
							// The length is reset so this frame is not decoded again from the
							// cache.
							perChannel._dataLength = 0;
							if(bitmap!=null) {
								break;
							}

						}

						// Reaching the cap without a frame returns this url's cached bitmap, if
						// one exists; a non-null result also keeps the connection open.
						if(i>=iMaxIterations) {
							if(bitmap==null)
								bitmap = LastBitmapCache.getLastBitmap(getUrlRoot());
						}
					}
				} catch(OutOfMemoryError e) {
					// The bitmap stays null here, so the finally block disconnects.
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG,"OutOfMemoryError",e);
				} catch(Exception e) {
					Log.d(TAG,"failed to get frame",e);
				} finally {
					// A null result closes the connection, so the next call logs in again; an
					// interrupted thread keeps it open.
					if(bitmap==null && !Thread.currentThread().isInterrupted()) {
						disconnect();
					}
				}
			}
		} finally {
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
		return bitmap;
	}

	/**
	 * Sends LOGOUT if a control socket exists, ignoring any error, then closes the HostInfo shared
	 * by every instance of this url root and class.
	 */
	void disconnect() {
		
		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,getClass());
		synchronized (hostInfo) {
			if(hostInfo._sControl!=null) {
				try {
					// Cancellation is ignored so the logout write can proceed from a cancelled
					// thread; the finally block restores it.
					WebCamUtils.setIgnoreThreadCancelled(true);
					OutputStream os = hostInfo._sControl.getOutputStream();
					os.write(LOGOUT);
				} catch(Exception e) { // don't show error for this connection
					
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
			hostInfo.close();
		}
		
	}

	@Override
	public void logout() {
		disconnect();
		// The connection is torn down before the base class logout runs.
		super.logout();
	}


	@Override
	public AudioStub createAudio() {
		// getBitmap pushes G.711 blocks from the data socket into this player through
		// addPlaybackBlock.
		AudioStub audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 2560);
		return audio;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Detection probes DEFAULT_PORT.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	/**
	 * Registers the driver with the custom-port protocol and a single port override named "Data",
	 * the key getBitmap reads from getPortOverrides.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Control Port";
		}

		@Override
		public int getDefaultPort() {  // technically this is 0x640=1600
			return DEFAULT_PORT;
		}


		@Override
		public String getComment() {
			return "Enter 'User' as username and Network Pass Code as password. The default "+getPortLabel()+" is "+getDefaultPort();
		}

		@Override
		public int getPortOverrideCount() {
			// One override, named "Data" for any index.
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "Data";
		}

	}


}
