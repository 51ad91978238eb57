/*
 * Pulls a video livestream from an IP camera over one HTTP connection that carries RTP packets
 * interleaved on TCP, and turns them into bitmaps. The first getBitmap call while visible sends
 * the play request, reads two header blocks and keeps the socket open. Later calls reuse that
 * socket, gathering packet payloads in the shared video buffer until a frame is complete and
 * decoded. The buffer offset and last timestamp are fields, so a frame begun in one call is
 * finished in the next. Audio is built separately from the same resolved URL root and credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraTalosIPCameraH264LivestreamVideo extends
		CameraTalosIPCameraH264 {
	/**
	 * Open stream socket, kept between getBitmap calls while frames keep arriving; null means the
	 * next visible call must reconnect.
	 */
	Socket _s = null;
	final static String URL_PATH_VIDEO = "/livestream/1%1$d?action=play&media=video";
	final static int VIDEO_SIZE = 153600;
	final static int CAPABILITIES = 53535;

	/**
	 * Bytes of the frame being assembled in the video buffer; reset to 0 on connect and after each
	 * decode.
	 */
	int _bufVideoOffset;
	/**
	 * RTP timestamp of the packets now held in the buffer, used to detect where one frame ends.
	 */
	int _iLastTimestamp;
	boolean _bSkipPFramesIfAudioOn;

	public CameraTalosIPCameraH264LivestreamVideo(
			CameraProviderInterface driver, String strUrlRoot,
			String strUsername, String strPassword) {
		super(driver, strUrlRoot, strUsername, strPassword);
		this.getScaleState().setInitialScaleDown(1, 1);
	}

	/**
	 * Returns null when the root cannot be resolved, the handshake fails, or no frame is completed
	 * within 50 packets; when not visible it drops the stream and defers to the superclass.
	 */
	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight,
			final boolean bIsVisible) {
		Bitmap output = null;
		if (this._strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils
					.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		if (_strRealUrlRoot == null)
			return null;
		else if (!bIsVisible) {
			lostFocus();
			return super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		} else {
			int i = 0;
			try {
				if (_s == null) {
					if (!isCodecInited())
						setCodec(0, 0);
					_bufVideoOffset = 0;
					_iLastTimestamp = 0;
					this._bSkipPFramesIfAudioOn = !isOptionSet(32);

					// The stream number, defaulting to 1, fills %1$d after a literal 1, so stream
					// 2 gives the path /livestream/12.
					int iStream = StringUtils.toint(m_strCamInstance, 1);
					String strRequestParams = "Cseq: 1\r\n"
							+ "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n";

					StringBuilder bufRequest = new StringBuilder();
					bufRequest.append("GET ").append(_strRealUrlRoot)
							.append(String.format(URL_PATH_VIDEO, iStream))
							.append(" HTTP/1.1\r\n");
					bufRequest
							.append("User-Agent: HiIpcam/V100R003 VodClient/1.0.0\r\n");
					bufRequest.append("Connection: Keep-Alive\r\n");
					bufRequest.append("Cache-Control: no-cache\r\n");
					bufRequest.append("Authorization: ").append(getUsername())
							.append(" ").append(getPassword()).append("\r\n");
					// The length must count the RTSP-style body appended after the blank line.
					bufRequest.append("Content-Length: ")
							.append(strRequestParams.length()).append("\r\n");
					bufRequest.append("\r\n");
					bufRequest.append(strRequestParams);

					_s = WebCamUtils.createSocketAndConnect(_strRealUrlRoot,
							-1, WebCamUtils.CONN_TIMEOUT, 15000);
					InputStream is = _s.getInputStream();
					OutputStream os = _s.getOutputStream();
					os.write(bufRequest.toString().getBytes());
					int iStatusCode = WebCamUtils.readStatusCode(is);
					if (iStatusCode != 200) {
						return null;
					} else {
						// The first block is the HTTP response headers; a second header block
						// follows before packet data.
						String strResponseHeaders = WebCamUtils
								.readResponseHeaders(is);
						if (strResponseHeaders == null) {
							return null;
						} else {
							// second header block (RTSP headers)
							strResponseHeaders = WebCamUtils
									.readResponseHeaders(is);
							if (strResponseHeaders == null) {
								return null;
							}
						}
					}
				}

				if (_s != null) {
					InputStream is = _s.getInputStream();
					ByteBuffer bbVideo = this.getVideoByteBuffer(VIDEO_SIZE);
					byte[] bufVideo = bbVideo.array();
					byte[] buf = ResourceUtils.getReadBuf();

					int iLength;
					int iRead;
					int iMaxTries = 50;
					for (i = 0; i < iMaxTries
							&& !Thread.currentThread().isInterrupted(); i++) {
						iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
						// Each packet starts with an 8-byte prefix whose first two bytes must
						// match; anything else ends the call and, via finally, the connection.
						if (iRead < 8 || buf[0] != 0x24 || buf[1] != 0x00)
							return null;
						iLength = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
						if (iLength < 12)
							return null;
						// The length includes the 12-byte RTP header, so a value of 1412 leaves
						// 1400 payload bytes.
						iLength -= 12;

						iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 12);
						byte bType = (byte) (buf[1] & 0x7F);
						int iVideoTimestamp = ByteUtils
								.convert4BytesBigEndianToInt(buf, 4);

						// A frame is complete when buffered data exists and the new packet is not
						// video or has a new timestamp; e.g. three type-96 packets at timestamp T
						// fill the buffer, and a fourth at T2 first decodes those bytes.
						if (_bufVideoOffset > 0
								&& (bType != 96 || bType == 96
										&& _iLastTimestamp != iVideoTimestamp)) {
							output = decodeVideoFrame(bbVideo, _bufVideoOffset,
									iScreenWidth, iScreenHeight);
							_bufVideoOffset = 0;
						}

						if (bType == 96) {
							// Rejects a payload that would overflow the fixed-size video buffer.
							if (iLength > bufVideo.length - _bufVideoOffset)
								return null;
							iRead = ResourceUtils.readIntoBuffer(is, bufVideo,
									_bufVideoOffset, iLength);
							if (iRead < iLength)
								return null;
							_bufVideoOffset += iRead;
							_iLastTimestamp = iVideoTimestamp;
						} else {
							ResourceUtils.skipBytes(is, iLength);
						}

						// One decoded frame per call; remaining packets are read on the next call.
						if (output != null) {
							break;
						}
					}
				}
			} catch (OutOfMemoryError e) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
			} finally {
				// A successful visible call keeps the socket open so the next call continues the
				// same stream.
				if (output == null || !bIsVisible) {
					disconnect();
				}
			}
		}
		return output;
	}

	void disconnect() {
		CloseUtils.close(_s);
		_s = null;
	}

	@Override
	public void lostFocus() {
		disconnect();
	}

	@Override
	public AudioStub createAudio() {
		AudioStub output = null;
		AudioFoscam9820 audioOut = new AudioFoscam9820(_strRealUrlRoot,
				getUsername(), getPassword());

		RecordPart recordPart = new RecordPart(_strRealUrlRoot,
				getUsername(), getPassword(), audioOut);
		audioOut.setRecordOnlyDelegate(recordPart);

		output = audioOut;

		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}


	public static final String CAMERA_FOSCAM_FI86XX_H264 = "Foscam FI86XX (h264)";
	public static final String CAMERA_FOSCAM_FI9820_H264 = "Foscam FI9820 (h264)";

	/**
	 * Registers this driver with its fixed capability flags and the hint shown to the user.
	 */
	public static class CameraProvider extends
			CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. Lower framerate if audio stutters.";
		}
	}
}
