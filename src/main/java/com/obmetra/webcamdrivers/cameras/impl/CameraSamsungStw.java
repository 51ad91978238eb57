/*
 * Shows live video from the camera and drives its pan, zoom, focus and presets. Video arrives as
 * MJPEG over HTTP from a CGI path chosen by channel, while movement commands go as fixed-size
 * binary packets over a separate TCP socket to the same host. getBitmap opens the video stream the
 * first time it is needed and keeps it across calls until lostFocus closes it. sendCmd logs in
 * once per command socket, keeps the two-byte session from the login reply and writes it into
 * every later PTZ packet. Any failed command closes that socket, so the next command logs in
 * again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraSamsungStw extends CameraInterface.Stub
{
	public static final String CAMERA_SAMSUNG_CAMERA_STW = "Samsung STW Camera";
	public static final String CAMERA_SAMSUNG_SNP3301 = "Samsung SNP-3301";
	final static int CAPABILITIES = 285;
	
	/**
	 * Button order here is the index order served by getExtraButtonLabel; extraButtonKeyDown
	 * handles both labels.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] =
		{
			ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
			ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		};

	/**
	 * The %1$s placeholder is filled with getCamInstance() when the stream is opened.
	 */
	final static String URL_PATH_MJPEG = "/public/video.cgi?ch=%1$s";
	
	/**
	 * Frame delimiter taken from the stream's response headers, with END_MARKER passed as the
	 * default.
	 */
	byte endMarker[];
	/**
	 * While _is is non-null the MJPEG stream is reused; lostFocus sets it back to null so the next
	 * frame reconnects.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	
	Socket _socketCmd;
	/**
	 * Two session bytes from the login reply, copied into offsets 10 and 11 of each PTZ packet.
	 */
	byte _bufSession[];
	/**
	 * Login template, with byte offsets in the trailing comments. sendCmd copies it into a buffer,
	 * then writes the username from offset 24 and up to 8 password bytes from offset 16.
	 */
	static final byte CMD_LOGIN[] = new byte[]{
		'S','D','V','R',						//00
		0x00,									//04
		0x20,									//05
		0x0C,									//06
		0x00,									//07
		0x11,//cmd								//08
		0x71,//cmd								//09
		0x00,0x00,//session						//10
		0x14,									//12
		0x00,									//13
		0x00,									//14
		0x01,									//15

		0x00,//pass								//16
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,

		0x00,//user								//24
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
	};
	
	/**
	 * PTZ template. sendCmd replaces bytes 10 and 11 with the session and bytes 16 to 20 with the
	 * command and its four parameters; every other byte is sent as shown.
	 */
	static final byte CMD_PTZ[] = new byte[]{
		'S','D','V','R',						//00
		0x00,									//04
		0x10,									//05
		0x0C,									//06
		0x00,									//07
		0x11,//cmd								//08
		0x61,//cmd								//09
		0x00,(byte)0x82,//session				//10
		0x0E,									//12
		0x00,									//13
		0x01,									//14
		0x00,									//15

		0x02,									//16
		0x02,									//17
		0x00,									//18
		0x40,									//19
		0x00,									//20
		0x00,
		0x00,
		
		(byte)0xFD,								//23
		(byte)0xFF,
		0x3F,
	};
	
    /***********************************
	* ClassStub
	***********************************/
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String strCategory, String strModel) {
    		super(strCategory, strModel, CAPABILITIES);
    	}
    	
    }
    
    
	/***********************************
	* CameraInterface
	***********************************/
	public CameraSamsungStw(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		if (_is == null) {
			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				List<Header> responseHeaders = _s.getResponseHeadersMap();
				
				endMarker = CameraUtils.getEndMarkerFromHeaders(responseHeaders, END_MARKER);
			}
			catch (Exception ex) {
				Log.d(TAG, "create mjpeg connection failed", ex);
			}
		}
		
		if (_is != null) {
			// The scale-down factor depends on whether the view is visible.
			int scaleDown = getScaleState().getScaleDown(bIsVisible);
			try {
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
			}
			catch (Exception ex) {
			}
			// When the view is hidden, a frame fails or the thread is interrupted, both
			// connections are dropped so the next call starts fresh.
			if (!bIsVisible || (bitmap == null) || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}			
		}

		return(bitmap);
	}

	@Override
	public void lostFocus() {
		// Closes the command socket as well, so the next PTZ command logs in again.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		CloseUtils.close(_socketCmd);
		_socketCmd = null;
	}
	
	/**
	 * Reads a 13-byte header whose byte 12 holds the reply length, then reads length minus one
	 * bytes into the start of the same buffer. For example, a length byte of 0x0E reads 13 more
	 * bytes and returns 13; a short read returns -1.
	 */
	int readResponse(InputStream is, byte[] bufOut) throws IOException {
		int ret = -1;
		int read = ResourceUtils.readIntoBuffer(is, bufOut, 0, 13);
		if (read >= 13) {
			int responseLength = bufOut[12];
			int remLength = responseLength - 1;
			read = ResourceUtils.readIntoBuffer(is, bufOut, 0, remLength);
			if (read >= remLength) {
				ret = remLength;
			}
		}
		return(ret);
	}

	boolean sendCmd(byte cmd, byte param1, byte param2, byte param3, byte param4, boolean expectTwoResponses) {
		boolean ret = false;
		byte[] bufOut = ResourceUtils.getReadBuf();
		
		try {
			if (_socketCmd == null) {
				URL url = new URL(m_strUrlRoot);
				String ip = url.getHost();
				int port = url.getPort();
				// URL.getPort() gives -1 when the URL has no port, so port 80 is used then.
				if (port < 0) {
					port = 80;
				}
				
				_socketCmd = WebCamUtils.createSocketAndConnect(ip, port, false /*useCache*/, WebCamUtils.CONN_TIMEOUT, 15000 /*SO_TIMEOUT*/);
				InputStream is = _socketCmd.getInputStream();
				OutputStream os = _socketCmd.getOutputStream();
				
				System.arraycopy(CMD_LOGIN, 0, bufOut, 0, CMD_LOGIN.length);
				byte[] bytes = getUsername().getBytes();
				System.arraycopy(bytes, 0, bufOut,  24, bytes.length);
				bytes = getPassword().getBytes();
				// The password field is 8 bytes wide (offsets 16 to 23), so longer passwords are
				// cut to their first 8 bytes.
				System.arraycopy(bytes, 0, bufOut,  16, Math.min(bytes.length, 24 - 16));
				
				os.write(bufOut, 0, CMD_LOGIN.length);
				// A login reply shorter than 18 bytes counts as failure; a non-zero byte 14 is
				// recorded as HTTP 401.
				int read = ResourceUtils.readIntoBuffer(is, bufOut, 0, 18);
				if (read < 18) {
					return(false);
				}
				if (bufOut[14] != 0) {
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return(false);
				}
				_bufSession = new byte[2];
				_bufSession[0] = bufOut[10];
				_bufSession[1] = bufOut[11];
			}
			
			InputStream is = _socketCmd.getInputStream();
			OutputStream os = _socketCmd.getOutputStream();
			
			// The PTZ packet is built in the same buffer the login used, so the template copy must
			// come first.
			System.arraycopy(CMD_PTZ, 0, bufOut, 0, CMD_PTZ.length);
			bufOut[10] = _bufSession[0];
			bufOut[11] = _bufSession[1];

			bufOut[16] = cmd;
			bufOut[17] = param1;
			bufOut[18] = param2;
			bufOut[19] = param3;
			bufOut[20] = param4;
			
			os.write(bufOut, 0, CMD_PTZ.length);
			int read = readResponse(is, bufOut);
			if (read >= 0) {
				// A second reply is read only when asked for; every caller in this class passes
				// false.
				if (!expectTwoResponses || (readResponse(is, bufOut) >= 0)) {
					ret = true;
				}
			}
		}
		catch (Exception ex) {
		}
		finally {
			// Also runs when an exception was thrown, so a broken socket is never reused.
			if (!ret) {
				CloseUtils.close(_socketCmd);
				_socketCmd = null;
			}
		}
		
		return(ret);
	}
	
	
	@Override
	public boolean gotoPreset(int preset) {
		boolean ret;
		// The preset number is cast to a byte, so only its low 8 bits are sent.
		ret = sendCmd((byte)0x0F, (byte)preset, (byte)0, (byte)0, (byte)0, false);
		return(ret);
	}
	

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean ret = false;
		// Directions not listed here send nothing and return false.
		switch (pan) {
		case Up:
			// Vertical moves set the direction in the second parameter and 0x34 in the fourth;
			// horizontal moves set it in the first parameter and 0x34 in the third.
			ret = sendCmd((byte)2, (byte)0, (byte)(8), (byte)0, (byte)0x34, false);
			break;
		case Down:
			ret = sendCmd((byte)2, (byte)0, (byte)(0x10), (byte)0, (byte)0x34, false);
			break;
		case Left:
			ret = sendCmd((byte)2, (byte)4, (byte)(0), (byte)0x34, (byte)0, false);
			break;
		case Right:
			ret = sendCmd((byte)2, (byte)2, (byte)(0), (byte)0x34, (byte)0, false);
			break;
		}
		
		return(ret);
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean ret;
		// Command 1 with zero parameters stops the motion whatever the direction; zoom and focus
		// key-up send the same packet.
		ret = sendCmd((byte)1, (byte)0, (byte)(0), (byte)0, (byte)0, false);
		return(ret);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoomDir) {
		boolean ret = false;
		switch (zoomDir) {
		case IN:
			// Zoom in and zoom out differ only in the command byte; both pass 0xA as the second
			// parameter.
			ret = sendCmd((byte)0x33, (byte)0, (byte)(0xA), (byte)0, (byte)0, false);
			break;
		case OUT:
			ret = sendCmd((byte)0x34, (byte)0, (byte)(0xA), (byte)0, (byte)0, false);
			break;
		}

		return(ret);
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoomDir) {
		boolean ret;
		ret = sendCmd((byte)1, (byte)0, (byte)(0), (byte)0, (byte)0, false);
		return(ret);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);		
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean ret = false;
		switch (extraLabel) {
		case FOCUS_DECR:
			// Focus uses commands 0x35 and 0x36 with no parameters; any other label returns false.
			ret = sendCmd((byte)0x35, (byte)0, (byte)0, (byte)0, (byte)0, false);
			break;
		case FOCUS_INCR:
			ret = sendCmd((byte)0x36, (byte)0, (byte)0, (byte)0, (byte)0, false);
			break;
		}
		
		return(ret);
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean ret;
		ret = sendCmd((byte)1, (byte)0, (byte)(0), (byte)0, (byte)0, false);
		return(ret);
	}

}
