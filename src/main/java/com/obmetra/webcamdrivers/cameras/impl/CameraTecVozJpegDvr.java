/*
 * Fetches JPEG frames from a DVR over a binary TCP data channel. getBitmap runs under per-host
 * synchronized access. It reads the data port from the device's web page, or from a "DATA"
 * override, then logs in with a 42-byte packet and requests a channel. Frames are read with
 * getVideoPacket until one decodes. The socket is closed after every decoded frame as well as on
 * failure, so each call repeats connect, login and request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * For TECVOZ TEC-480/16H.
 */
public class CameraTecVozJpegDvr extends CameraInterface.Stub {
  public static final String CAMERA_TECVOZ_JPEG_DVR= "TECVOZ TEC-480/16H";
  static final int CAPABILITIES= 17;

  Socket _sData;

  /**
   * Frame request built once from the camera instance and reused on later connections.
   */
  String _strGetIFrame;

  public CameraTecVozJpegDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
    super(cameraProvider, strUrlRoot, strUsername, strPassword);
  }

  /**
   * Reads one framed packet: a 40-byte header starting "DG" whose bytes 32–39 hold the payload
   * length as text. Returns -1 on a short or unmarked header, -9 when the length is negative or
   * too big for bufSrc, else the bytes read into bufSrc from offset 0.
   */
  int getVideoPacket(InputStream is, byte[] bufSrc)
    throws IOException
  {
    byte[] buf= ResourceUtils.getReadBuf();
    int iRead= ResourceUtils.readIntoBuffer(is, buf, 0, 40);
    int iVideoSize= -1;
    if (iRead >= 40 && buf[0] == 'D' && buf[1] == 'G') {
      String strLength= new String(buf, 32, 8);
      iVideoSize= StringUtils.toint(strLength);
      if (iVideoSize < 0 || iVideoSize > bufSrc.length)
        iVideoSize= -9;
      else
        iVideoSize= ResourceUtils.readIntoBuffer(is, bufSrc, 0, iVideoSize);
    }
    return iVideoSize;
  }

  @Override
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    Bitmap bitmap= null;
    HostInfo hostInfo= HostInfo.getHostInfo(m_strUrlRoot, getClass());
    // A null start skips the camera for this call; the outer finally ends access only after it was
    // started.
    if (hostInfo.startSynchronizedAccess() == null)
      bitmap= null;
    else {
      try {
        synchronized (hostInfo) {
          try {
            if (_sData == null) {
              String strUrl= m_strUrlRoot;
              String strHtml= WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
              // The port is scraped from the page's GeneralPort VALUE attribute; a positive
              // override replaces it.
              int iDataPort= StringUtils.toint(StringUtils.getValueBetween(strHtml, "GeneralPort\" VALUE=\"", "\""), -1);
              int iPortOverride= StringUtils.toint(getPortOverrides().get("DATA"), -1);
              if (iPortOverride > 0)
                iDataPort= iPortOverride;
              if (iDataPort < 0)
                return null;
              strUrl= WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iDataPort);
              _sData= WebCamUtils.createSocketAndConnect(strUrl, iDataPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

              InputStream isData= _sData.getInputStream();
              OutputStream osData= _sData.getOutputStream();
              byte[] buf= ResourceUtils.getReadBuf();
              // Login layout: "FA", username from byte 2, password from byte 22, zero padded to 42
              // bytes.
              Arrays.fill(buf, 0, 42, (byte)0);
              buf[0]= 'F';
              buf[1]= 'A';
              byte[] field= getUsername().getBytes();
              System.arraycopy(field, 0, buf, 2, field.length);
              field= getPassword().getBytes();
              System.arraycopy(field, 0, buf, 22, field.length);
              osData.write(buf, 0, 42);

              // The reply is 64 bytes starting "FA" or "FZ"; the "FZ" form has 2 more bytes to
              // skip.
              int iBytesRead= ResourceUtils.readIntoBuffer(isData, buf, 0, 64);
              if (iBytesRead < 64 || buf[0] != 'F' || (buf[1] != 'A' && buf[1] != 'Z'))
                return null;
              if (buf[1] == 'Z')
                ResourceUtils.skipBytes(isData, 2);
              // Byte 2 other than 'O' counts as rejected credentials and is recorded as a 401.
              if (buf[2] != 'O') {
                WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                return null;
              }
              if (_strGetIFrame == null) {
                // Zero-based channel, two digits: instance 3 gives "DG02SS"; an unparsable
                // instance gives "DG00SS".
                int iCamInstance= StringUtils.toint(m_strCamInstance, 1) - 1;
                String strTemp= Integer.toString(iCamInstance);
                if (strTemp.length() < 2)
                  strTemp= "0" + strTemp;
                _strGetIFrame= "DG" + strTemp + "SS";
              }
              osData.write(_strGetIFrame.getBytes());
            }

            if (_sData != null) {
              InputStream isData= _sData.getInputStream();
              OutputStream osData= _sData.getOutputStream();
              // Frames over 100 KiB make getVideoPacket return -9 and end the loop.
              ByteBuffer bbSrc= ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100*1024);
              byte[] buf= bbSrc.array();
              // Up to 20 packets are tried per call.
              for (int iTry= 0, iMaxTries= 20; iTry < iMaxTries && !WebCamUtils.isThreadCancelled(); iTry++) {
                int iVideoSize= getVideoPacket(isData, buf);
                if (iVideoSize < 0)
                  break;

                int iScaleDown= getScaleState().getScaleDown(bIsVisible);
                bitmap= WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
                if (bitmap != null) {
                  // Closed at once, so the next call reconnects and logs in again.
                  disconnect();
                  break;
                }
              }
            }
          }
          catch (OutOfMemoryError e) {
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG,"OutOfMemoryError", e);
          }
          catch (Exception e) {
            Log.d(TAG,"failed to get frame", e);
          }
          finally {
            if (bitmap == null || !bIsVisible) {
              disconnect();
            }
          }
        }
      }
      finally {
        // Ends the host access opened above, even on early return or exception.
        hostInfo.endSynchronizedAccessViaUrlRoot();
      }
    }
    return bitmap;
  }


  void disconnect() {
    CloseUtils.close(_sData);
    _sData= null;
  }

  @Override
  public void lostFocus() {
    disconnect();
    super.lostFocus();
  }


  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String strCategory, String strModel)  {
    	super(strCategory, strModel, CAPABILITIES);
    }

    @Override
    public int getPortOverrideCount() {
      // One override, "DATA", read in getBitmap to replace the scraped data port.
      return 1;
    }

    @Override
    public String getPortOverrideName(int iOverrideIndex) {
      return "DATA";
    }
  }
}
