/*
 * Frames reach callers only through getBitmap, which holds the per-host access from HostInfo and a
 * class-wide lock while it drives the rest. setChannel logs in on first use and selects the
 * channel, the data socket is opened lazily on the port the login reported, and each frame read is
 * preceded by pollControl on the control socket. Frames of other channels are not dropped but
 * stored in LastBitmapCache under their own channel key. Every failure goes through
 * closeConnections, which resets the static session so the next call starts a fresh login.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Driver that logs in and selects channels with text commands on a control port, then reads frames
 * of all channels interleaved on a separate data port. The session is static, so all channels of
 * this class share one connection, to one device at a time.
 */
public class CameraEverfocusEdsrSeries extends CameraInterface.Stub
{
    public final static String CAMERA_EDSR = "Everfocus EDSR Series";
    final static String TAG = CameraEverfocusEdsrSeries.class.getSimpleName();          
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		// Lists a device of another make that this driver serves, mapped to CAMERA_EDSR as its
		// driver model.
		return new CameraProviderInterface.CompatibleMakeModel[]
        {
            new CameraProviderInterface.CompatibleMakeModel("Maxvision", "Maxvision MVDRS400", CAMERA_EDSR),
        };
	}

    final static int CAPABILITIES = 17;    

    /**
     * Describes the driver to the provider list: a custom control port with one port override
     * named "Data", whose value setChannel reads back with the same key to replace the data port
     * the device reports.
     */
    static public class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment()
        {
            return "Default port is 6666. Use a non-admin user because only one admin user can be logged in.";
        }        

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol()
        {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        @Override
        public String getPortLabel()
        {
            return "Control Port";
        }
        
        @Override
        public int getDefaultPort()
        {
            return DEFAULT_PORT;
        }        

        @Override
        public int getPortOverrideCount()
        {
            return 1;
        }

        @Override
        public String getPortOverrideName(int iIndex)
        {
            // Every index gets the same name, which matches while getPortOverrideCount returns 1;
            // the name must stay equal to the key looked up in setChannel.
            return "Data";
        }
    }

    /**
     * Passed as the port both when probing in canConnect and when opening the control socket in
     * setChannel.
     */
    final static int DEFAULT_PORT = 6666;
    /**
     * Port of the data stream, parsed from the device's ACKSTART reply at login unless the "Data"
     * override replaces it; it is read only when the data socket is opened after a successful
     * login.
     */
    static int _dataPort;

    /**
     * These sockets and the data stream are static, so every instance reads and writes the same
     * session; getBitmap touches them only under the class lock, and a null _controlSocket means
     * no session is logged in.
     */
    static Socket _controlSocket;
    static Socket _dataSocket;
    static InputStream _isData;

    /**
     * Zero-based channel index, compared with the channel byte that precedes each frame and used
     * as the digit position in the XSETCAM command.
     */
    byte m_bChannel;

    public CameraEverfocusEdsrSeries(CameraProviderInterface provider,  String strUrlRoot, String strUsername, String strPassword)
    {
    	// username and password are sent in capital letters
    	super(provider, strUrlRoot, strUsername != null ? strUsername.toUpperCase() : null, strPassword != null ? strPassword.toUpperCase() : null);
    }

    /**
     * Instance string whose channel was last selected; setChannel skips XSETCAM when it matches,
     * and closeConnections clears it so a new session selects again.
     */
    static String _lastCamInstance;
    /** The root of the device that the shared session is logged in to. */
    static String _strSessionUrlRoot;

    @Override
    public boolean needsPossibleDeinterlace()
    {
    	return true;
    }
    
    @Override
    public void setCamInstance(String strCamInstance)
    {
    	super.setCamInstance(strCamInstance);
    	// A 1-based instance becomes a 0-based channel wrapped to 16 channels: "3" gives 2 and
    	// "17" gives 0, while a value StringUtils.toint cannot read falls back to 1 and so to
    	// channel 0.
    	m_bChannel = (byte)((StringUtils.toint(strCamInstance, 1) - 1) % 16);        
    }

    @Override
    public void lostFocus()
    {
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
    {
        return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap bmp = null;        
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);        
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        // Without host access, null is returned and the session is not touched.
        if(hostInfo.startSynchronizedAccess() == null)
        {
            return bmp;
        }
        
        try
        {
            // One lock for all devices, as they share the static session.
            synchronized(CameraEverfocusEdsrSeries.class)
            {
                // A session of another device is closed, so that this one logs in to its own.
                if(_controlSocket != null && !m_strUrlRoot.equals(_strSessionUrlRoot))
                {
                    closeConnections();
                }
                // Recorded before setChannel, because setChannel closes everything on failure; a
                // failure on an existing session is retried once, a failure on a fresh login is
                // final.
                boolean bWasAlreadyConnected = _controlSocket  != null;
                boolean bIsStreaming = setChannel();

                if(!bIsStreaming && bWasAlreadyConnected)
                {
                    // the old connection failed and was closed, so retry with a fresh one
                    if(!Thread.currentThread().isInterrupted())
                    {
                        // The recursive call starts with _controlSocket null, so its own
                        // bWasAlreadyConnected is false and it cannot recurse again; Java monitors
                        // are reentrant, so re-entering the class lock does not block.
                        return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                    }
                    return null;
                }
                if(bIsStreaming)
                {
                    if(!Thread.currentThread().isInterrupted())
                    {
                        try
                        {
                            if(_dataSocket == null)
                            {
                                // Connects to the same host as the control session but on
                                // _dataPort, with 15000 passed alongside the connect timeout.
                                String strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _dataPort);
                                _dataSocket = WebCamUtils.createSocketAndConnect(strUrl, _dataPort, WebCamUtils.CONN_TIMEOUT, 15000);
                                _isData = _dataSocket.getInputStream();
                                // Wrapped when needed so the stream handed to
                                // readBitmapFromInputStreamMjpeg supports mark and reset.
                                if(!_isData.markSupported())
                                {
                                    _isData = new BufferedInputStream(_isData, ResourceUtils.READBUF_SIZE);
                                }
                            }

                            // frames of several channels arrive interleaved, so try a limited number of
                            // times to get a frame with our channel id

                            int iTries = 16;

                            // now we're streaming, so see if there's another frame available
                            while(!Thread.currentThread().isInterrupted() && _dataSocket != null)
                            {
                                // A rejected poll ends the session; an IOException from the poll
                                // reaches the catch below, which also closes.
                                boolean b = pollControl();
                                if(!b)
                                {
                                    closeConnections();
                                    return null;
                                }
                                // Reset for each frame, so only a 0x12 read during this search
                                // counts as the first marker byte.
                                int iLast = 0;

                                // a frame starts after the bytes 0x12 '4'
                                if(true)
                                {
                                    int iCounter = 0;
                                    // move to start

                                    for(;;)
                                    {
                                        // End of stream, interruption or a session closed
                                        // elsewhere ends the call with null after closing.
                                        int iByte = _isData.read();
                                        if(iByte < 0 || Thread.currentThread().isInterrupted() || _dataSocket == null)
                                        {
                                            closeConnections();
                                            return null;
                                        }
                                        if(iByte == '4' && iLast == 0x12) break;
                                        iLast = iByte;

                                        // After 40000 bytes without the two-byte marker the stream
                                        // is treated as out of step and the session is dropped.
                                        if(++iCounter > 40000)
                                        {
                                            closeConnections();
                                            return null;
                                        }
                                    }
                                }

                                // channel of this frame
                                int iByte = _isData.read();

                               // The byte read just after the marker is the 0-based channel of the
                               // frame; the JPEG that follows is read up to END_MARKER_BINARY,
                               // passing iScaleDown.
                               bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_isData, false, iScaleDown, END_MARKER_BINARY, null, 0);
                                if(bmp == null)
                                {
                                    closeConnections();
                                    return null;
                                }
                                // The key uses the 1-based number, so channel byte 2 is stored
                                // under the root followed by "/3", the same number an instance set
                                // to "3" uses.
                                String strCamHash = m_strUrlRoot + "/" + (iByte + 1);
                                if(iByte != m_bChannel)
                                {
                                    // cache frames of other channels after applying image options
                                    bmp = CameraUtils.performImageOptions(this, bmp);
                                    LastBitmapCache.setBitmap(strCamHash, bmp);
                                }

                                if(iByte == m_bChannel)
                                {
                                    break;                                    
                                }

                                // After 16 frames of other channels the loop stops waiting and
                                // returns the last cached bitmap for this root.
                                if(--iTries == 0)
                                {
                                    // no frame of our channel arrived, fall back to the last cached bitmap
                                    bmp = LastBitmapCache.getLastBitmap(getUrlRoot());
                                    // The cache's loading and not-available placeholders become
                                    // null so they are not returned as a frame.
                                    if(bmp == LastBitmapCache.getBitmapLoading(null) || bmp == LastBitmapCache.getBitmapNotAvailable(null))
                                    {
                                        bmp = null;
                                    }
                                    break;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // Any read or decode exception drops both sockets, so the next call
                            // logs in again.
                            Log.d(TAG, "failed to get everfocus edsr image", e);
                            closeConnections();
                        }
                    }
                    else
                    {
                        // An interrupted thread gets no frame even though the channel was
                        // selected.
                        bmp = null;
                    }
                }
            }
        }
        finally
        {
            // Released in finally so early returns and exceptions still free the host access.
            hostInfo.endSynchronizedAccessViaUrlRoot();
        }

        return bmp;
    }

    /**
     * Returns true once a session is logged in and this instance's channel is selected, false
     * after any failure, in which case the shared session has already been closed.
     */
    boolean setChannel()
    {
        try
        {
            // _controlSocket tells whether the session has already been set up
            if(_controlSocket == null)
            {
                _controlSocket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, 15000);
                // Stored with the login so getBitmap can tell when another device is asked for.
                _strSessionUrlRoot = m_strUrlRoot;
                InputStream isControl = _controlSocket.getInputStream();
                OutputStream osControl = _controlSocket.getOutputStream();

                // authenticate
                String strPasswordCommand = "PASSWD                 \n";

                byte[] byteCommand = strPasswordCommand.getBytes();

                // The username is copied over the blanks from offset 7 and the password from
                // offset 15, leaving the username eight bytes before the password field; both were
                // upper-cased in the constructor.
                byte[] byUsername = getUsername().getBytes();
                System.arraycopy(byUsername, 0, byteCommand, 7, byUsername.length);
                byte[] byPassword = getPassword().getBytes();
                System.arraycopy(byPassword, 0, byteCommand, 15, byPassword.length);
                osControl.write(byteCommand);
                osControl.flush();

                byte[] byteReadBuf = ResourceUtils.getReadBuf();
                int iReadBuf = isControl.read(byteReadBuf);
                if (iReadBuf <= 0)
                {
                    closeConnections();
                    return false;
                }
                // The trimmed reply must begin with "ACKPASSWD 1", otherwise the login counts as
                // rejected.
                String strLine = new String(byteReadBuf, 0, iReadBuf).trim();
                if (strLine != null && !strLine.startsWith("ACKPASSWD 1"))
                {
                    closeConnections();
                    return false;
                }

                // get port used for data stream socket
                osControl.write("START\n".getBytes());
                // A read of -1 here makes the String constructor throw, which the catch below
                // turns into a closed session and false.
                iReadBuf = isControl.read(byteReadBuf);
                strLine = new String(byteReadBuf, 0, iReadBuf).trim();
                // The reply must start with "ACKSTART" and end with the data port: for "ACKSTART
                // 6667" the text after the last space gives 6667, and a non-numeric tail throws
                // into the catch.
                if (strLine != null && !strLine.startsWith("ACKSTART"))
                {
                    closeConnections();
                    return false;
                }

                // extract 2nd part of string and get port from it
                // the last space before the end is the position of the start of the 2nd part
                _dataPort = Integer.parseInt(strLine.substring(strLine.lastIndexOf(' ') + 1));

                // allow the user to override the data port
                _dataPort = StringUtils.toint(getPortOverrides().get("Data"), _dataPort);
            }

            if(_controlSocket != null)
            {
                String strCamInstance = getCamInstance();

                // A null or empty instance skips selection and still returns true.
                if(strCamInstance != null && strCamInstance.length() > 0)
                {
                    // Skipping a repeated selection saves a control round trip per frame; the
                    // field is static, so this holds per session, not per instance.
                    if (strCamInstance.equals(_lastCamInstance))
                    {
                        return true;
                    }

                    InputStream isControl = _controlSocket.getInputStream();
                    OutputStream osControl = _controlSocket.getOutputStream();
                    byte[] byteReadBuf = ResourceUtils.getReadBuf();

                    // select the channel, one flag digit per channel
                    byte[] byteCommand = "XSETCAM 1 0000000000000000\n".getBytes();
                    // "XSETCAM 1 " is ten bytes, so the 16 digits start at index 10 and this
                    // channel's digit becomes '1': channel 2 gives "XSETCAM 1 0010000000000000".
                    byteCommand[10 + m_bChannel] = 1 + '0';

                    osControl.write(byteCommand);

                    int iReadBuf = isControl.read(byteReadBuf);
                    if(iReadBuf < 0)
                    {
                        closeConnections();
                        return false;
                    }
                    String strLine = new String(byteReadBuf, 0, iReadBuf);
                    // Only a reply starting with "ACKXSETCAM 1" records the instance; any other
                    // reply closes the session.
                    if (strLine.startsWith("ACKXSETCAM 1"))
                    {
                        _lastCamInstance = strCamInstance;
                    }
                    else
                    {
                        closeConnections();
                        return false;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "set channel error", e);
            closeConnections();
            return false;
        }

        return true;
    }

    /**
     * Sends POLL before each frame and reads a 9-byte reply through ResourceUtils.readIntoBuffer,
     * accepting it when the first byte is 'A' or the second is 'C'; it needs a live
     * _controlSocket.
     */
    boolean pollControl() throws IOException
    {
        OutputStream osControl = _controlSocket.getOutputStream();
        osControl.write("POLL\n".getBytes());

        byte[] byteReadBuf = ResourceUtils.getReadBuf();
        InputStream isControl = _controlSocket.getInputStream();
        ResourceUtils.readIntoBuffer(isControl, byteReadBuf, 0, 9);

        return byteReadBuf[0] == 'A' || byteReadBuf[1] == 'C';
    }

    /**
     * Closes the data side before the control side and nulls both sockets; clearing
     * _lastCamInstance forces XSETCAM after the next login. _isData is replaced whenever the data
     * socket reopens, and _strSessionUrlRoot is only compared while _controlSocket is non-null.
     */
    public void closeConnections()
    {
        CloseUtils.close(_dataSocket);
        CloseUtils.close(_isData);
        _dataSocket = null;

        CloseUtils.close(_controlSocket);
        _controlSocket = null;
        _lastCamInstance = null;
    }
}
