/*
 * Loads still images from a networked recorder over HTTP using a session UID and a selected
 * channel, both stored on a HostInfo object. getBitmap first gains the host's synchronized access.
 * It then fetches a UID from a page if none is held, and sends a channel-select request only when
 * the wanted channel differs from the last one recorded. Finally it loads the image, scaled down
 * by the scale state. A failed image load clears the UID and channel, so the next call repeats the
 * whole handshake. The nested provider registers the class with its fixed capability value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraPanasonicWjHd500 extends CameraInterface.Stub
{
  public static final String CAMERA_WJ_HD500 = "Panasonic WJ-HD500";

  static final int CAPABILITIES = 17;

  static final String URL_PATH_IMAGE = "/cgi-bin/camera?UID=%1$s";

  //***************************************************************************

  public CameraPanasonicWjHd500(CameraProviderInterface providerInstance, String strUrlRoot, String strUsername, String strPassword)
  {
    super(providerInstance, strUrlRoot, strUsername, strPassword);
    getScaleState().setInitialScaleDown(1, 1);
  }

  @Override
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
  {
    Bitmap bmRet = null;
    HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
    // A null result skips all requests and the method returns null; the finally block releases
    // access only after it was granted.
    if (hi.startSynchronizedAccess() != null)
    {
      try
      {
        synchronized (hi)
        {
          // Get the session key (kept until an image load fails)
          if (hi._strSessionKey == null)
          {
            String strUrl = m_strUrlRoot + "/cgi-bin/getuid?PAGE=1332724907026&FILE=hdrindex.html";
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            // The UID is the text between "UID=" and "&" in the returned HTML; if it is not found,
            // no image is requested on this call.
            hi._strSessionKey = StringUtils.getValueBetween(strHtml, "UID=", "&");
          }

          // Off we go
          if (hi._strSessionKey != null)
          {
            // Select the channel first
            String strChannel = getCamInstance();
            // Repeated frames on an unchanged channel cost only the image request.
            if (!StringUtils.equals(hi._strLastChannel, strChannel))
            {
              String strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?UID=%1$s&CHSEL=%2$s", hi._strSessionKey, strChannel);
              WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
              // The response is not checked; the channel is recorded as soon as the request is
              // sent.
              hi._strLastChannel = strChannel;
            }

            String strUrl = m_strUrlRoot + String.format("/cgi-bin/camera?UID=%1$s", hi._strSessionKey);
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            bmRet = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
            if (bmRet == null)
            {
              // Clearing both fields forces a new UID and a fresh channel selection next time.
              hi._strSessionKey = null;
              hi._strLastChannel = null;
            }
          }
        }
      }
      finally
      {
        hi.endSynchronizedAccessViaUrlRoot();
      }
    }
    if (bmRet != null)
    {
      return (bmRet);
    }
    return (null);
  }

  @Override
  public boolean needsPossibleDeinterlace()
  {
    return true;
  }

  // ************************************************************************
  // ************************************************************************
  // ************************************************************************
  
  public static class CameraProvider extends CameraProviderInterface.ClassStub
  {
    public CameraProvider(String strCategory, String strName)
    {
      super(strCategory, strName, CAPABILITIES);
    }
  }
}
