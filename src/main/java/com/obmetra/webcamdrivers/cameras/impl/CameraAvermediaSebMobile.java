/*
 * Fetches one JPEG snapshot per call over a fresh socket. It sends a MOBILE_JAVA_STREAM handshake
 * with the username and a padding-stripped base64 password, waits for "OK", sends a 32-byte
 * GET_JPEG_FRAME command for the camera instance and reads a single JPEG from the reply. Access is
 * serialized per host through `HostInfo` and `synchronized(info)`, and the socket is closed at the
 * end of every call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** support for basic JPEG snapshots on Avermedia SEB via the mobile stream protocol
 *
 */
public class CameraAvermediaSebMobile extends CameraAvermediaEbEhSeries
{    
    final static String TAG = CameraAvermediaSebMobile.class.getSimpleName();
    
    public final static String CAMERA_AVERMEDIA_SEB_MOBILE = "Avermedia SEB w/Mobile"; 
    
    static final int CAPABILITIES = 281;
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment()
        {
            return "Supports MPEG4 models.";
        }
    }
    
    public CameraAvermediaSebMobile(CameraProviderInterface provider, String strUrlRoot,
                             String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
        
        getScaleState().setInitialScaleDown(1, 1);
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap bm = null;

        HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (info.startSynchronizedAccess() == null)
            return null;

        try
        {
            // synchronize on info object
            // so only 1 connection is ever used to this instance of DVR
            synchronized (info)
            {
                Socket s = null;
                try
                {
                    // Uses a 15000 ms read timeout instead of the shared default.
                    s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
    
                    InputStream is = s.getInputStream();
                    // Wrapping guarantees mark/reset support on the stream handed to the MJPEG
                    // reader.
                    if (!is.markSupported())
                        is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);
                    OutputStream os = s.getOutputStream();
    
                    // With no username or no password nothing is sent and the method returns null.
                    if (getUsername().length() > 0 && getPassword().length() > 0)
                    {
                        String strBase64Password = EncodingUtils.base64Encode(getPassword().getBytes());
                        // Strips base64 padding, e.g. "abcd" becomes "YWJjZA==" and is sent as
                        // "YWJjZA".
                        while (strBase64Password.charAt(strBase64Password.length()-1) == '=')
                            strBase64Password = strBase64Password.substring(0, strBase64Password.length()-1);
    
                        String strHandshake = "MOBILE_JAVA_STREAM " + getUsername() + " " +  strBase64Password;
                        os.write(strHandshake.getBytes());
                        os.flush();
    
                        // Verify "OK" was received
                        byte buf[] = ResourceUtils.getReadBuf();
                        // A single read must begin with "OK" for the frame request to be sent.
                        int iLen = is.read(buf);
    
                        if (iLen >= 0 && buf[0] == 'O' && buf[1] == 'K') 
                        {
                            String strCamInstance = getCamInstance();                      
                            final int GET_IMAGE_CMD_LENGTH = 32;
                            // The command is cut to exactly 32 bytes; for instance "2",
                            // "GET_JPEG_FRAME 2" is 16 characters, the padding makes 41 and the
                            // first 32 are written.
                            int iLimit = GET_IMAGE_CMD_LENGTH;
                            String strGetImageCmd = "GET_JPEG_FRAME " + strCamInstance + 
                                                        "                         "; // padded with spaces, only the first 32 bytes are sent
                            os.write(strGetImageCmd.getBytes(), 0, iLimit);
                            os.flush();
    
                            int iScaleDown = getScaleState().getScaleDown(bIsVisible);                          
                            // The scale-down factor depends on visibility and is applied while the
                            // one JPEG is decoded from the stream.
                            bm = WebCamUtils.readBitmapFromInputStreamMjpeg(is, true, iScaleDown, END_MARKER_BINARY, null, 2097152);                            
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.d(TAG, "failed to get avermedia seb mpeg4 image", e);
                }
                finally
                {   
                    // The connection is never reused; each call logs in again.
                    CloseUtils.close(s);
                }
            }
        }
        finally {
            info.endSynchronizedAccessViaUrlRoot();
        }

        return bm;
    }
}
