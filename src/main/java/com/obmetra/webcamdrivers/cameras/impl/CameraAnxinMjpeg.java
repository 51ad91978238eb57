/*
 * Streams still images from a network camera and drives its pan, tilt, zoom, focus, iris, preset
 * and light controls, using a custom binary protocol over two TCP connections. The data connection
 * (_sData) and the Ptz control connection (_sControl) each open lazily on first use and log in
 * with a 112-byte packet that carries the encoded username and password. Every login reply and
 * image chunk is read through getPacket, which checks a two-byte magic and a length field in a
 * fixed-size header. getBitmap collects chunks into one JPEG buffer and decodes it; on failure it
 * closes its connection so the next call logs in again. The outer class forwards preset, pan, zoom
 * and extra-button calls to its Ptz instance, and lostFocus closes both connections.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

public class CameraAnxinMjpeg extends CameraInterface.Stub
{
    public static final String CAMERA_GT_DVS_WH900 = "GOING GT-DVS-WH900";
    public static final String CAMERA_GT_NMS_D2W = "GOING GT-NMS-D2W";
    public static final String CAMERA_BEWARD_B_SERIES_MJPEG = "Beward B Series (MJPEG)";
	static final String TAG = CameraAnxinMjpeg.class.getSimpleName();
    /**
     * Capability flags that CameraProvider passes to its base class; DvrProvider adds 0x10 to
     * them.
     */
    static final int CAPABILITIES = 33037;
    /**
     * Used as the data port when the camera URL has no port, as the only port of the control
     * connection, and as the port canConnect probes.
     */
    static final int DEFAULT_PORT = 5000;

	/**
	 * All three entries map to the CAMERA_GT_NMS_D2W model string, so they share this driver under
	 * one model name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() { return new CameraProviderInterface.CompatibleMakeModel[] {
														new CameraProviderInterface.CompatibleMakeModel("Anxin", "AX-HD420SIR/HD520SIR", CAMERA_GT_NMS_D2W),
														new CameraProviderInterface.CompatibleMakeModel("Kong Electronics", "CMP-NWIPCAM11", CAMERA_GT_NMS_D2W),
														new CameraProviderInterface.CompatibleMakeModel("GOING", "GOING GT-NMS-DIR80W", CAMERA_GT_NMS_D2W),
														};}

    /**
     * Owns the control connection on its own socket, separate from the image stream, so PTZ
     * commands can be sent while frames are being read.
     */
    public static class Ptz
    {
		/**
		 * A template: gotoPreset and setPreset copy it and overwrite byte 1 with the preset
		 * number.
		 */
		static final byte[] PRESET_GOTO = new byte[] { 0x14, 0x01, 0x00 };
		static final byte[] PRESET_SET = new byte[] { 0x13, 0x01, 0x00 };
        /**
         * Each command is three bytes, appended at offset 31 of the command packet built in
         * sendCmd; every movement command has a matching *_STOP command that the key-up handlers
         * send.
         */
        static final byte[] PTZ_LEFT = new byte[] { 0x03, 0x32, 0x00 };
        static final byte[] PTZ_LEFT_STOP = new byte[] { 0x20, 0x00, 0x00 };
        static final byte[] PTZ_RIGHT = new byte[] { 0x04, 0x32, 0x00 };
        static final byte[] PTZ_RIGHT_STOP = new byte[] { 0x21, 0x00, 0x00 };
        static final byte[] PTZ_UP = new byte[] { 0x01, 0x00, 0x32 };
        static final byte[] PTZ_UP_STOP = new byte[] { 0x1e, 0x00, 0x00 };
        static final byte[] PTZ_DOWN = new byte[] { 0x02, 0x00, 0x32 };
        static final byte[] PTZ_DOWN_STOP = new byte[] { 0x1f, 0x00, 0x00 };
        static final byte[] PTZ_ZOOMIN = new byte[] { 0x09, 0x00, 0x00 };
        static final byte[] PTZ_ZOOMIN_STOP = new byte[] { 0x26, 0x00, 0x00 };
        static final byte[] PTZ_ZOOMOUT = new byte[] { 0x0a, 0x00, 0x00 };
        static final byte[] PTZ_ZOOMOUT_STOP = new byte[] { 0x27, 0x00, 0x00 };
        static final byte[] LIGHT_ON = new byte[] { 0x0e, 0x00, 0x00 };
        static final byte[] LIGHT_OFF = new byte[] { 0x0d, 0x00, 0x00 };
        static final byte[] FOCUS_PLUS = new byte[] { 0x05, 0x00, 0x00 };
        static final byte[] FOCUS_PLUS_STOP = new byte[] { 0x22, 0x00, 0x00 };
        static final byte[] FOCUS_MINUS = new byte[] { 0x06, 0x00, 0x00 };
        static final byte[] FOCUS_MINUS_STOP = new byte[] { 0x23, 0x00, 0x00 };
        static final byte[] IRIS_PLUS = new byte[] { 0x07, 0x00, 0x00 };
        static final byte[] IRIS_PLUS_STOP = new byte[] { 0x24, 0x00, 0x00 };
        static final byte[] IRIS_MINUS = new byte[] { 0x08, 0x00, 0x00 };
        static final byte[] IRIS_MINUS_STOP = new byte[] { 0x25, 0x00, 0x00 };
		/**
		 * The four labels offered as extra buttons; extraButtonKeyDown and extraButtonKeyUp handle
		 * exactly these four and return false for any other label.
		 */
		static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR };
		
		String _strUrlRoot;
		String _strUsername;
		String _strPassword;
		/**
		 * Null means not connected or not logged in; sendCmd opens it on demand and sets it back
		 * to null after any failure.
		 */
		Socket _sControl;
		
		public Ptz(String strUrlRoot, String strUsername, String strPassword)
		{
			_strUrlRoot = strUrlRoot;
			_strUsername = strUsername;
			_strPassword = strPassword;
		}
		
		/**
		 * Logs in first if there is no control socket, then sends one command and waits for a
		 * reply with a 28-byte header; returns true only when that reply passes getPacket's
		 * checks.
		 */
		boolean sendCmd(byte[] bufCmd)
		{
			boolean bSuccess = false;
			try
			{
				if (_sControl == null)
				{
					// log in on the control connection first
					_sControl = WebCamUtils.createSocketAndConnect(_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isControl = _sControl.getInputStream();
					OutputStream osControl = _sControl.getOutputStream();
					byte[] buf = new byte[1024];
					// Only the first 112 bytes are cleared and sent; byte 4, which LOGIN_PART1
					// sets to 1, is then forced to 0 for the control login, and LOGIN_PART2 is not
					// added here.
					Arrays.fill(buf, 0, 112, (byte) 0);
					System.arraycopy(LOGIN_PART1, 0, buf, 0, LOGIN_PART1.length);
					buf[4] = 0;
					byte[] bufUsername = PasswordUtils.encodeSzGoingCn(_strUsername);
					System.arraycopy(bufUsername, 0, buf, 12, bufUsername.length);
					byte[] bufPassword = PasswordUtils.encodeSzGoingCn(_strPassword);
					System.arraycopy(bufPassword, 0, buf, 29, bufPassword.length);
					osControl.write(buf, 0, 112);
					// The login reply must start with the protocol magic and carry a length that
					// fits buf; otherwise getPacket returns -1.
					int iRead = getPacket(isControl, 28, buf, 0);
					if (iRead < 0)
					{
						// Closing and clearing the socket makes the next sendCmd log in again from
						// scratch.
						CloseUtils.close(_sControl);
						_sControl = null;
						return false;
					}
				}
				if (_sControl != null)
				{
					InputStream isControl = _sControl.getInputStream();
					OutputStream osControl = _sControl.getOutputStream();
					byte[] buf = new byte[1024];
					// Command packet layout: the magic header, fixed bytes at 4, 5, 12, 24 and 30,
					// then the 3-byte command at 31, for 34 bytes sent in all.
					Arrays.fill(buf, 0, 48, (byte) 0);
					System.arraycopy(LOGIN_PART1, 0, buf, 0, LOGIN_PART1.length);
					buf[4] = 5;
					buf[5] = 4;
					buf[12] = 3;
					buf[24] = 6;
					buf[30] = (byte) 0xff;
					System.arraycopy(bufCmd, 0, buf, 31, bufCmd.length);
					osControl.write(buf, 0, 31 + bufCmd.length);
					int iRead = getPacket(isControl, 28, buf, 0);
					if (iRead < 0)
					{
						bSuccess = false;
						// A bad reply drops the connection, so the following command reconnects
						// and logs in again.
						CloseUtils.close(_sControl);
						_sControl = null;
					}
					else
						bSuccess = true;
				}
			}
			catch (Exception e)
			{
					// Any exception, including a failed connect, leaves bSuccess false and resets
					// the connection.
					CloseUtils.close(_sControl);
					_sControl = null;
			}
			return bSuccess;
		}

		public void close()
		{
			CloseUtils.close(_sControl);
			_sControl = null;
		}
    	
    	public boolean gotoPreset(int iPreset)
    	{
            byte[] buf = new byte[PRESET_GOTO.length];
            System.arraycopy(PRESET_GOTO, 0, buf, 0, PRESET_GOTO.length);
            // Only the low 8 bits of the preset number are kept; preset 5 gives {0x14, 0x05,
            // 0x00}.
            buf[1] = (byte) iPreset;
            return sendCmd(buf);
    	}

    	public boolean setPreset(int iPreset)
    	{
            byte[] buf = new byte[PRESET_SET.length];
            System.arraycopy(PRESET_SET, 0, buf, 0, PRESET_SET.length);
            buf[1] = (byte) iPreset;
            return sendCmd(buf);
    	}

    	/**
    	 * Sends the start-moving command for the direction; directions other than the four handled
    	 * return false and send nothing.
    	 */
    	public boolean panKeyDown(PanDirection pan)
    	{
    		boolean bHandled;
            switch (pan)
            {
                case Left:
                	bHandled = sendCmd(PTZ_LEFT);
                    break;
                case Right:
                	bHandled = sendCmd(PTZ_RIGHT);
                    break;
                case Up:
                	bHandled = sendCmd(PTZ_UP);
                    break;
                case Down:
                	bHandled = sendCmd(PTZ_DOWN);
                    break;
                default:
                	bHandled = false;
                	break;
            }
            return bHandled;
    	}

    	/**
    	 * Sends the stop command matching the direction that panKeyDown started.
    	 */
    	public boolean panKeyUp(PanDirection pan)
    	{
    		boolean bHandled;
            switch (pan)
            {
                case Left:
                	bHandled = sendCmd(PTZ_LEFT_STOP);
                    break;
                case Right:
                	bHandled = sendCmd(PTZ_RIGHT_STOP);
                    break;
                case Up:
                	bHandled = sendCmd(PTZ_UP_STOP);
                    break;
                case Down:
                	bHandled = sendCmd(PTZ_DOWN_STOP);
                    break;
                default:
                	bHandled = false;
                	break;
            }
            return bHandled;
    	}

    	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
    	{
    		boolean bHandled;
            switch (dir)
            {
                case IN:
                	bHandled = sendCmd(PTZ_ZOOMIN);
                    break;
                case OUT:
                	bHandled = sendCmd(PTZ_ZOOMOUT);
                    break;
                default:
                	bHandled = false;
                	break;
            }
            return bHandled;
    	}

    	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
    	{
    		boolean bHandled;
            switch (dir)
            {
                case IN:
                	bHandled = sendCmd(PTZ_ZOOMIN_STOP);
                    break;
                case OUT:
                	bHandled = sendCmd(PTZ_ZOOMOUT_STOP);
                    break;
                default:
                	bHandled = false;
                	break;
            }
            return bHandled;
    	}

		/**
		 * The relay is the camera's light.
		 */
		public boolean setRelay(int iRelay, boolean bOn)
		{
			// iRelay is not read, so every relay index sends the same on or off command.
			return sendCmd(bOn ? LIGHT_ON : LIGHT_OFF);
		}

		public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
		{
			return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
		}

		/**
		 * The extra buttons have no sub-lists.
		 */
		public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
		{
			return null;
		}
		
		public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
		{
	        boolean bHandled;
	        switch (extra)
	        {
	            case FOCUS_DECR:
	            	bHandled = sendCmd(FOCUS_MINUS);
	                break;
	            case FOCUS_INCR:
	            	bHandled = sendCmd(FOCUS_PLUS);
	                break;
	            case IRIS_DECR:
	            	bHandled = sendCmd(IRIS_MINUS);
	                break;
	            case IRIS_INCR:
	            	bHandled = sendCmd(IRIS_PLUS);
	                break;
                default:
                	bHandled = false;
                	break;
	        }
	        return bHandled;
		}
		
		public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra)
		{
	        boolean bHandled;
	        switch (extra)
	        {
	            case FOCUS_DECR:
	            	bHandled = sendCmd(FOCUS_MINUS_STOP);
	                break;
	            case FOCUS_INCR:
	            	bHandled = sendCmd(FOCUS_PLUS_STOP);
	                break;
	            case IRIS_DECR:
	            	bHandled = sendCmd(IRIS_MINUS_STOP);
	                break;
	            case IRIS_INCR:
	            	bHandled = sendCmd(IRIS_PLUS_STOP);
	                break;
                default:
                	bHandled = false;
                	break;
	        }
	        return bHandled;
		}
    }

	static final byte[] END_MARKER = new byte[] {
		0x67, 0x45, 0, 0
	};
	
	/**
	 * Its first two bytes, 0x67 0x45, are the magic that getPacket requires at the start of every
	 * header.
	 */
	static final byte[] LOGIN_PART1 = new byte[] {
			0x67, 0x45, 0,0,1
	};
	
	/**
	 * Copied to offset 46 of the data-connection login only.
	 */
	static final byte[] LOGIN_PART2 = new byte[] {
		100, 126, 114, 118, 21, 21, 19, 109
	};
	
	/**
	 * Null means the data connection is not logged in; getBitmap then connects and logs in before
	 * reading frames.
	 */
	Socket _sData;
	Ptz _ptz;
	/**
	 * Holds one assembled JPEG, 320*240*2 = 153600 bytes; getPacket refuses any packet that would
	 * run past its end.
	 */
	byte[] _bufImage = new byte[320 * 240 * 2];
	InputStream isData;
	OutputStream osData;

    public CameraAnxinMjpeg(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		
		_ptz = new Ptz(strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Reads a fixed-length header into the shared read buffer, then the payload into bufPacket at
	 * iOffset, and returns the payload byte count or -1.
	 */
	public static int getPacket(InputStream is, int iHeaderLength, byte[] bufPacket, int iOffset) throws IOException
	{
		int iRead = -1;
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead2 = ResourceUtils.readIntoBuffer(is, buf, 0, iHeaderLength);
		// A short header read or a wrong magic returns -1 without reading any payload.
		if (iRead2 >= iHeaderLength && buf[0] == 0x67 && buf[1] == 0x45)
		{
				// payload length is little-endian, 4 bytes before the end of the header
				int iLength = (buf[iHeaderLength - 4] & 0xff) | (((buf[iHeaderLength - 3] & 0xff) << 8));
				// Payloads over 16000 bytes, or ones that would not fit between iOffset and the
				// end of bufPacket, are refused with -1.
				if (iLength > 16000 || iOffset < 0 || iOffset > bufPacket.length || iLength > bufPacket.length - iOffset)
					iRead = -1;
				else
					iRead = ResourceUtils.readIntoBuffer(is, bufPacket, iOffset, iLength);
		}
		return iRead;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmapFrame = null;
		boolean bQuitWhenDone = false;
		try
		{
			if (_sData == null)
			{
				// The host and port come from the camera URL; a URL without a port gives -1 from
				// getPort, so DEFAULT_PORT is used.
				URL url = new URL(m_strUrlRoot);
	            String strIp = url.getHost();
	            int iPort = url.getPort();
	            if (iPort < 0)
	            	iPort = DEFAULT_PORT;
	        	_sData = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	        	isData = _sData.getInputStream();
	        	osData = _sData.getOutputStream();
				byte[] buf = ResourceUtils.getReadBuf();
				// Login layout: magic header at 0, encoded username at 12, encoded password at 29,
				// LOGIN_PART2 at 46, 112 bytes sent.
				Arrays.fill(buf, 0, 112, (byte) 0);
				System.arraycopy(LOGIN_PART1, 0, buf, 0, LOGIN_PART1.length);
				System.arraycopy(LOGIN_PART2, 0, buf, 46, LOGIN_PART2.length);
				byte[] bufUsername = PasswordUtils.encodeSzGoingCn(getUsername());
				System.arraycopy(bufUsername, 0, buf, 12, bufUsername.length);
				byte[] bufPassword = PasswordUtils.encodeSzGoingCn(getPassword());
				System.arraycopy(bufPassword, 0, buf, 29, bufPassword.length);
				if (getProvider().isDvr())
				{
					// The camera instance is 1-based and defaults to 1; byte 8 takes the 0-based
					// channel, so instance "3" writes 2.
					int iCamInstance = StringUtils.toint(m_strCamInstance, 1);
					iCamInstance--;
					buf[8] = (byte) iCamInstance;
				}
				osData.write(buf, 0, 112);
				int iRead = getPacket(isData, 28, buf, 0);
				// A failed login skips frame reading, and the finally block disconnects.
				if (iRead < 0)
					bQuitWhenDone = true;
			}
			if (bQuitWhenDone == false)
			{
				// Chosen before the loop and passed to the decoder, so the whole frame is decoded
				// at one scale.
				int iWhichRes = getScaleState().getScaleDown(bIsVisible);
				boolean bHaveImage = false;
				byte[] buf = ResourceUtils.getReadBuf();
				int iReadTotal = 0;
				int iSkipTotal = 0;
				while (true)
				{
					// Each chunk is written right after the bytes gathered so far, so the buffer
					// fills with one contiguous JPEG.
					int iRead = getPacket(isData, 32, _bufImage, iReadTotal);
					if (iRead < 0)
					{
						bQuitWhenDone = true;
						break;
					}
					// the first jpeg packet has a 44 byte header before the SOI marker
					if (iReadTotal != 0 || _bufImage[44] == (byte) 0xff && _bufImage[45] == (byte) 0xd8)
					{
						boolean bFirstPacket = false;
						// The 44 header bytes are shifted out of the first chunk; a 1024-byte
						// first chunk leaves 980 JPEG bytes at offsets 0 to 979.
						if (iReadTotal == 0)
						{
							bFirstPacket = true;
							System.arraycopy(_bufImage, 44, _bufImage, 0, iRead - 44);
							iReadTotal -= 44;
						}
						iReadTotal += iRead;
						int iLength = iReadTotal;
						// The first chunk never completes a frame; a later chunk does when the
						// data ends with the JPEG end marker 0xff 0xd9 or the chunk is shorter
						// than 1024 bytes.
						if (!bFirstPacket && (_bufImage[iLength - 2] == (byte) 0xff && _bufImage[iLength - 1] == (byte) 0xd9 || iRead < 1024))
						{
							bHaveImage = true;
							break;
						}
						// An interrupt or a full buffer ends the read without a frame and drops
						// the connection.
						if (Thread.currentThread().isInterrupted() || iReadTotal >= _bufImage.length)
						{
							bQuitWhenDone = true;
							break;
						}
					}
					else
					{
						// Chunks that come before a frame start are discarded; more than 10000
						// skipped bytes gives up on this connection.
						iSkipTotal += iRead;
						if (iSkipTotal > 10000)
						{
							bQuitWhenDone = true;
							break;
						}
					}
				}
				if (bHaveImage)
					bitmapFrame = WebCamUtils.decodeBitmapFromBuf(_bufImage, iWhichRes);
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "failed to get anxin mjpeg", e);
		}
		finally
		{
			// Dropping the connection whenever no frame came back means the next call starts with
			// a fresh login rather than a stream left in an unknown position.
			if (bitmapFrame == null || bQuitWhenDone)
				disconnect();
		}
		return bitmapFrame;
	}

	/**
	 * Clearing _sData is what makes getBitmap log in again on its next call.
	 */
	void disconnect()
	{
		CloseUtils.close(isData);
		CloseUtils.close(osData);
		CloseUtils.close(_sData);
		_sData = null;
	}

	/**
	 * Closes both the data and control connections; the next frame or PTZ command reconnects on
	 * its own.
	 */
	@Override
	public void lostFocus()
	{
		disconnect();
		_ptz.close();
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		return _ptz.gotoPreset(iPreset);
	}

	@Override
	public boolean setPreset(int iPreset)
	{
		return _ptz.setPreset(iPreset);
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		return _ptz.panKeyDown(pan);
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		return _ptz.panKeyUp(pan);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		return _ptz.zoomKeyDown(dir);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		return _ptz.zoomKeyUp(dir);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return _ptz.getExtraButtonLabel(buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		return _ptz.extraButtonKeyDown(extra);
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra)
	{
		return _ptz.extraButtonKeyUp(extra);
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		// Checks reachability on DEFAULT_PORT, not on any port taken from the camera URL.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

    /**
     * Describes this driver to the camera list: a custom-port protocol whose port field is
     * labelled "Data Port" and defaults to DEFAULT_PORT.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
    	public CameraProvider(String strCategory, String strModel)
    	{
    		super(strCategory, strModel, CAPABILITIES);
    	}
    	
		@Override
		public String getComment()
		{
			return "Must use MJPEG coding in camera settings for stream 1. Default Data Port is " + DEFAULT_PORT + ".";
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel()
		{
			return "Data Port";
		}
		
		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
	}
	
	/**
	 * Same provider with 0x10 added to the inherited capability flags.
	 */
	public static class DvrProvider extends CameraProvider
	{
    	public DvrProvider(String strCategory, String strModel)
    	{
    		super(strCategory, strModel);
    		_iCapabilities |= 0x10;
    	}
	}
}
