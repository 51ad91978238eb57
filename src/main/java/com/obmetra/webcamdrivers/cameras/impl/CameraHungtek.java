/*
 * Drives a network camera: snapshots are fetched over HTTP, while pan, centering, relay and sweep
 * commands go out as fixed binary frames over one persistent TCP socket. Each control method maps
 * its input to one command byte and calls sendBinary. On first use, sendBinary builds a login
 * frame, then opens the socket and runs the handshake, then writes a command frame. The socket and
 * its streams are shared by all calls, and lostFocus or any send failure drops them so that the
 * next command reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class CameraHungtek extends CameraInterface.Stub {
    public static final String CAMERA_WIFI_CAM = "Hungtek WiFi Cam"; //$NON-NLS-1$
    /**
     * Passed unchanged to the provider base class as this model's capability value.
     */
    static final int CAPABILITIES = 523;

    /**
     * Argument 1 is the username and argument 2 the password, so credentials travel in the query
     * string.
     */
    static final String URL_PATH_IMAGE = "/snapshot.jpg?user=%1$s&pwd=%2$s"; //$NON-NLS-1$
    /**
     * First handshake frame, sent before the login frame and never modified.
     */
    static final byte[] CONN_START= { 'M', 'O', '_', 'O', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // username is written at offset 23, password at offset 36
    static final byte[] CONN_LOGIN= { 'M', 'O', '_', 'O', 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 26, 0, 0, 0, 26
            , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Third handshake frame, sent after the login reply has been read.
     */
    static final byte[] CONN_SET= { 'M', 'O', '_', 'O', 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // command byte goes at offset 23
    static final byte[] CMD_PTZ= { 'M', 'O', '_', 'O', 0xe, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0};
    static final byte CMD_RELAY_ON= 0x5e;
    static final byte CMD_RELAY_OFF= 0x5f;
    static final byte CMD_UP= 0x00; static final byte CMD_DOWN= 0x02;
    static final byte CMD_LEFT= 0x04; static final byte CMD_RIGHT= 0x06;
    static final byte CMD_CENTER= 0x19;
    static final byte CMD_PAN_HORZ= 0x1c; static final byte CMD_PAN_VERT= 0x1a;
    static final byte CMD_STOP= 0x01;

    /**
     * getExtraButtonLabel indexes into this array by button position, and extraButtonKeyDown maps
     * each label back to a command byte.
     */
    static final ExtraButtons.EXTRA_LABEL [] g_extraLabels= {
            ExtraButtons.EXTRA_LABEL.PAN_HORZ,
            ExtraButtons.EXTRA_LABEL.PAN_VERT,
            ExtraButtons.EXTRA_LABEL.STOP
    };

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
    public CameraHungtek(CameraProviderInterface Provider, String strUrlRoot, String strUsername, String strPassword) {
        super(Provider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        String strUrl= m_strUrlRoot + String.format(URL_PATH_IMAGE, Uri.encode(getUsername()), Uri.encode(getPassword()));
        // The scale-down factor depends on whether the view is visible.
        int iScaleDown= getScaleState().getScaleDown(bIsVisible);
        return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
    }

    @Override
    public boolean gotoHomePosition() {
        return sendBinary(m_strUrlRoot, getUsername(), getPassword(), CMD_CENTER);
    }


    @Override
    public boolean panKeyDown(PanDirection pan) {
        // -1 marks directions with no command byte here, and no command constant equals it. Such
        // directions return false without touching the socket.
        byte cmd= -1;
        switch(pan) {
        case Up: cmd= CMD_UP; break;
        case Down: cmd= CMD_DOWN; break;
        case Left: cmd= CMD_LEFT; break;
        case Right: cmd= CMD_RIGHT; break;
        }
        boolean bRet= false;
        if (cmd != -1) {
            // downCmdStart and downCmdEnd bracket the send, and downCmdEnd receives its result.
            downCmdStart();
            bRet= sendBinary(m_strUrlRoot, getUsername(), getPassword(), cmd);
            downCmdEnd(bRet);
        }
        return bRet;
    }

    @Override
    public boolean panKeyUp(PanDirection pan) {
        // The same stop byte is sent whichever direction was released.
        upCmdStart(500);
        return sendBinary(m_strUrlRoot, getUsername(), getPassword(), CMD_STOP);
    }

    @Override
    public boolean setRelay(int iId, boolean bOn) {
        // iId is not used; bOn alone chooses between the two relay bytes.
        return sendBinary(m_strUrlRoot, getUsername(), getPassword(), bOn ? CMD_RELAY_ON : CMD_RELAY_OFF);
    }

    @Override
    public void lostFocus() {
        // Nulling the socket makes the next sendBinary reconnect and repeat the handshake;
        // sendBinary's catch blocks call this too.
        CloseUtils.close(m_socket);
        m_socket= null;
    }

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL buttonIndex) {
        byte cmd= -1;
        switch(buttonIndex) {
        case PAN_HORZ: cmd= CMD_PAN_HORZ; break;
        case PAN_VERT: cmd= CMD_PAN_VERT; break;
        case STOP: cmd= CMD_STOP; break;
        }
        boolean bRet= false;
        if (cmd != -1) {
            bRet= sendBinary(m_strUrlRoot, getUsername(), getPassword(), cmd);
        }
        return bRet;
    }

    /**
     * Connection state shared by every command. A non-null m_socket means the handshake completed
     * without an exception.
     */
    Socket m_socket;
    InputStream m_in;
    OutputStream m_out;
    /**
     * Built only on the first sendBinary call, from the credentials passed then; later calls reuse
     * it.
     */
    byte [] m_connLogin;

    public boolean sendBinary(String strUrl, String strUsername, String strPassword, byte cmd) {
        if (m_connLogin == null) {
            m_connLogin= new byte[CONN_LOGIN.length];
            System.arraycopy(CONN_LOGIN, 0, m_connLogin, 0, CONN_LOGIN.length);
            byte [] bytesUsername= strUsername.getBytes();
            // Copies at most 7 username bytes from offset 23 and writes a zero after each one, so
            // the last byte copied is followed by a terminator. For example, "admin" fills offsets
            // 23-27 and zeroes 28.
            for(int ii= 0; bytesUsername != null && ii< bytesUsername.length && ii< 7; ++ii) {
                m_connLogin[ii + 23]= bytesUsername[ii];
                m_connLogin[ii + 1 + 23]= 0;
            }
            byte [] bytesPassword= strPassword.getBytes();
            // At most 11 password bytes go from offset 36, so the last terminator lands at 47,
            // inside the 49-byte frame.
            for(int ii= 0; bytesPassword != null && ii< bytesPassword.length && ii< 11; ++ii) {
                m_connLogin[ii + 36]= bytesPassword[ii];
                m_connLogin[ii + 1 + 36]= 0;
            }
        }

        final int RECV_BUF_SIZE= 1024;
        // One buffer receives every handshake reply and later holds the outgoing command frame.
        byte [] inBuf= new byte[RECV_BUF_SIZE];

        if (m_socket == null) {
            try {
                URL url= new URL(strUrl);
                String strIp= url.getHost();
                int iPort= url.getPort();
                // URL.getPort returns -1 when the URL gives no port, so port 80 is used.
                if (iPort < 0) iPort= 80;
                m_socket= WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, 15000);
                m_in= m_socket.getInputStream();
                m_out= m_socket.getOutputStream();
                // The frames go in the order start, login, set; each read waits for the camera's
                // reply, and its content is not checked.
                m_out.write(CONN_START);
                m_in.read(inBuf);
                m_out.write(m_connLogin);
                m_in.read(inBuf);
                m_out.write(CONN_SET);
                m_in.read(inBuf);
            }
            catch(Exception e) { lostFocus(); }
        }

        boolean bSuccess= false;
        if (m_socket != null) {
            try {
                // Overlays the 24-byte CMD_PTZ header on the start of inBuf and puts the command
                // in its last byte, offset 23; only those 24 bytes are then written.
                System.arraycopy(CMD_PTZ, 0, inBuf, 0, CMD_PTZ.length);
                inBuf[23]= cmd;
                m_out.write(inBuf, 0, CMD_PTZ.length);
                m_out.flush();
                // Success only means the write and flush threw nothing; no reply is read.
                bSuccess= true;
            }
            catch(Exception e) { lostFocus(); }
        }

        return bSuccess;
    }
}
