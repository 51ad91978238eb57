/*
 * Fetches one still image from a networked DVR over a raw TCP protocol on a fixed port, and
 * supplies provider metadata for the driver. getBitmap serializes access per host through HostInfo
 * and logs in with a 48-byte packet. It then skips a fixed-size reply, sends a 20-byte
 * channel-select packet carrying a one-bit channel mask, and collects an H.264 fragment that the
 * inherited codec decodes. The zero-based channel index set by setCamInstance is the only
 * per-instance state getBitmap reads. After a successful login, every exit waits 2.5 seconds
 * before host access is released.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraMonopriceH264Dvr extends CameraStubMpeg4
{
    static final String TAG = CameraMonopriceH264Dvr.class.getSimpleName();

    static final int DEFAULT_PORT = 2000;


    /**
     * Zero-based channel index taken from the one-based instance string; it picks which bit of the
     * select packet's channel mask is set.
     */
    int m_iCamInstance;

    /**
     * Template for the 20-byte channel-select request with bytes 2 and 7 preset; getBitmap copies
     * it into the read buffer and sets the mask bytes on the copy.
     */
    final static byte[] PACKET1;
    static
    {
        PACKET1 = new byte[20];
        PACKET1[2] = 8;
        PACKET1[7] = 4;
    }

    public final static String CAMERA_MONOPRICE_H264 = "MonoPrice H264 DVR";
    static final int CAPABILITIES = 17;

    /**
     * Passed to the H.264 fragment reader as its limit on bytes that may come before a NAL start.
     */
    int MAX_BYTES_BEFORE_NAL_START = 4096;


    public CameraMonopriceH264Dvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1, 1);
    }

    public void setCamInstance(String strCamInstance)
    {
        super.setCamInstance(strCamInstance);

        // Turns the one-based channel string into a zero-based index, with 1 as the fallback
        // passed to toint; "3" gives 2.
        m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap b = null;

        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());

        // A null here means host access was not granted, so no connection is made; this return
        // comes before the try, so endSynchronizedAccessViaUrlRoot is not called for it.
        if (hi.startSynchronizedAccess() == null)
        {
            return null;
        }


        try
        {
            // Holding the per-host monitor limits each DVR to one session at a time across
            // threads.
            synchronized(hi)
            {

                Socket s = null;

                boolean bPauseAfterwards = false;

                try
                {
                    ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();


                    // The decoder is set up once, on first use.
                    if (!isCodecInited())
                    {
                        setCodec(0, 0);
                    }

                    s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);


                    InputStream is = s.getInputStream();
                    OutputStream os = s.getOutputStream();

                    byte[] buf = ResourceUtils.getReadBuf();

                    // 48-byte login packet: username at 0x10, password at 0x20
                    Arrays.fill(buf, 0, 48, (byte) 0);
                    // Byte 3 set to 0x80 marks the request, and byte 7 holds 32, matching the two
                    // 16-byte credential fields after the 16-byte header.
                    buf[3] = (byte) 0x80;
                    buf[7] = 32;

                    // The zero fill above leaves the unused bytes of each 16-byte credential field
                    // as zero padding.
                    byte[] baUsername = getUsername().getBytes();
                    System.arraycopy(baUsername, 0, buf, 0x10, baUsername.length);
                    byte[] baPassword = getPassword().getBytes();
                    System.arraycopy(baPassword, 0, buf, 0x20, baPassword.length);

                    os.write(buf, 0, 0x30);

                    int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
                    // Only a full 4-byte reply with 0x81 in byte 3 counts as a login; any other
                    // reply returns null without the post-login pause.
                    if (iRead < 4 || buf[3] != (byte) 0x81)
                    {
                        return null;
                    }

                    // From here on, every exit sleeps 2.5 s in finally unless the thread was
                    // cancelled, which spaces out sessions with the device.
                    bPauseAfterwards = true;


                    // The fixed-length block after the login reply is discarded; if the stream
                    // ends before 5848 bytes, the session is abandoned.
                    int iToRead = 5848;
                    iRead = ResourceUtils.skipBytes(is, iToRead);

                    if (iRead < iToRead)
                    {
                        return null;
                    }


                    System.arraycopy(PACKET1, 0, buf, 0, PACKET1.length);
                    // Channels 0-7 set a bit in byte 19 and channels from 8 up set one in byte 18;
                    // channel index 10, for example, sets bit 2, which puts 0x04 in byte 18.
                    if (m_iCamInstance < 8)
                    {
                        buf[19] = (byte) (1 << m_iCamInstance);
                    }
                    else
                    {
                        buf[18] = (byte) (1 << (m_iCamInstance-8));
                    }

                    os.write(buf, 0, PACKET1.length);

                    // One read discards the reply to the select request; only end of stream is
                    // checked, not its contents.
                    iRead = is.read(buf);
                    if (iRead < 0)
                    {
                        return null;
                    }

                    // Copies an H.264 still fragment from the socket into baBuf; the trailing
                    // constant arguments are passed through unchanged as the reader's parameters.
                    boolean bSucc = H264Utils.readAndWriteH264StillFragment(is, baBuf, MAX_BYTES_BEFORE_NAL_START, 0, (byte)0, (byte)0, (byte)9, (byte)1, 0x10);

                    if (!bSucc)
                    {
                        return null;
                    }

                    // successful socket i/o done, close it now!
                    CloseUtils.close(s);
                    // Nulling s stops the finally block from closing the socket a second time.
                    s = null;

                    byte[] baH264 = baBuf.toByteArray();
                    b = decodeVideoFrame(baH264, 0, baH264.length, iScreenWidth, iScreenHeight);

                    // Frames at least half as tall as they are wide lose their bottom half:
                    // 704x480 qualifies (960 >= 704), while 704x240 is kept whole (480 < 704).
                    if (b != null && (2 * b.getHeight()) >= b.getWidth())
                    {
                        b = WebCamUtils.removeBottomHalfOfFrame(b, true);
                    }


                }
                catch(OutOfMemoryError e)
                {
                    // Cached bitmaps are dropped and a GC is requested so later frames can
                    // allocate; b keeps whatever was assigned before the error.
                    LastBitmapCache.clearCache();
                    System.gc();
                    Log.e(TAG, "OutOfMemoryError", e);
                }
                catch(Exception e)
                {
                    Log.d(TAG, "failed to get monoprice dvr image", e);
                }
                finally
                {
                    CloseUtils.close(s);
                    if (bPauseAfterwards && !WebCamUtils.isThreadCancelled())
                    {
                        ThreadUtils.sleep(2500);
                    }
                }
            }
        }
        finally
        {
            // Reached only after startSynchronizedAccess succeeded, so every grant is released
            // exactly once.
            hi.endSynchronizedAccessViaUrlRoot();
        }

        return b;
    }


    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
    {
        return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
    }


    /**
     * Metadata for this driver: capability value 17, a custom-port protocol, and 2000 as the
     * default TCP port.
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
            return "The default TCP Port is " + DEFAULT_PORT + ". This driver has issues multiple channels.";
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol()
        {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        @Override
        public String getPortLabel()
        {
            return "TCP Port";
        }

        @Override
        public int getDefaultPort()
        {
            return DEFAULT_PORT;
        }

    }

}
