/*
 * Streams live video from a DVR channel by getting a session key from the device's CGI interface
 * and placing it in a media URL that the RTSP-over-HTTP base class plays. getSessionKey must
 * succeed before a URL exists: with no key, getRtspHttpUrl returns null. The key is stored in the
 * HostInfo shared by every instance of this class with the same URL root, so those instances reuse
 * one device session until logout deletes it. Each RTSP request path is derived from that media
 * URL by applying default port 554 and switching the scheme to rtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraSamsungSdr5102 extends CameraStubRtspManualOverHttp
{
   static public final String TAG = CameraSamsungSdr5102.class.getSimpleName();

   static public final String CAMERA_SAMSUNG_SDR5102 = "Samsung SDR-5102";
   static public final String CAMERA_SAMSUNG_SDR_ALT = "Samsung SDR (alt)";
   static public final String CAMERA_SAMSUNG_SDS_SERIES = "Samsung SDS Series";
   static public final String CAMERA_SAMSUNG_SDR3100 = "Samsung SDR-3100";

   static final int CAPABILITIES = 4113;

   static public class CameraProvider extends CameraProviderInterface.ClassStub
   {
      public CameraProvider(String strCategory, String strModel)
      {
         super(strCategory, strModel, CAPABILITIES);
      }
   }

   public CameraSamsungSdr5102(CameraProviderInterface provider,
                               String strUrlRoot,
               String strUsername, String strPassword)
   {
      super(provider, strUrlRoot, strUsername, strPassword);

      setImageBufferKiloBytes(100);

      setPacketsBeforeGivingUpOnVideo(200);
      setSkipPFrames(3);

      _bSendHost = false;
   }

   // session key is created once per host and cached in its HostInfo
   String getSessionKey()
   {
      // The HostInfo is looked up by URL root and class, so every instance of this driver aimed at
      // the same root sees one cached key.
      HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
      String strSessionKey = hostInfo._strSessionKey;
      // The unlocked read is the fast path once a key exists; the second check inside the lock
      // makes a single thread send the create request while others wait for its result.
      if (strSessionKey == null)
      {
         synchronized (hostInfo)
         {
            if (hostInfo._strSessionKey == null)
            {
               String strUrl = m_strUrlRoot
                        + String.format("/cgi-bin/sdk/system.cgi?msubmenu=mobilesession&action=add&id=%1$s&key=12345", getUsername());
               String strOut = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
               strOut = StringUtils.getValueBetween(strOut, "rnd_skey = ", "\r\n");
               // When extraction yields null nothing is stored, so this call returns null and a
               // later call asks the device again.
               if (strOut != null)
               {
                  strSessionKey = strOut;

                  hostInfo._strSessionKey = strSessionKey;
               }
            }
            // Rereading after the lock also picks up a key that another thread stored while this
            // one waited.
            strSessionKey = hostInfo._strSessionKey;
         }
      }
      return strSessionKey;
   }

   @Override
   protected String getRtspHttpUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
   {
      String strRval = null;
      String strSessionKey = getSessionKey();
      // Without a session key the result stays null and no stream URL is offered.
      if (strSessionKey != null)
      {
         // Camera instances are 1-based and the ch parameter is 0-based: instance "3" gives ch=2,
         // and the default of 1 gives ch=0.
         int iChannel = StringUtils.toint(m_strCamInstance, 1) - 1;
         String strUrl = m_strUrlRoot + String.format("/media.smp?ch=%1$d&type=live&sessionkey=%2$s&iframeonly=false", iChannel, strSessionKey);
         strRval = strUrl;

         String strMakeModel = getProvider().getCameraMakeModel();
         // Only the alternate model swaps the host name for an address; if resolution returns an
         // empty string, the host-name URL is kept.
         if (CAMERA_SAMSUNG_SDR_ALT.equals(strMakeModel))
         {
            // use the resolved ip address instead of the host name
            Ptr<String> pstrHost = new Ptr<>();
            WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, pstrHost, null, null);

            String strIpAddress = NetworkUtils.resolveIpAddressIfNeeded(pstrHost.get());
            if (!StringUtils.isEmpty(strIpAddress))
            {
               String strOtherUrl = WebCamUtils.changeHost(strUrl, strIpAddress);
               strRval = strOtherUrl;
            }
         }
      }
      return strRval;
   }

   @Override
   protected String getRtspOptionsPath(String strRtspHttpUrl)
   {
      // The OPTIONS path is the media URL passed through replaceDefaultPort with 554 and then
      // given the rtsp scheme; DESCRIBE, SETUP and PLAY all start from this same result.
      strRtspHttpUrl = WebCamUtils.replaceDefaultPort(strRtspHttpUrl, 554);
      String strOptions = WebCamUtils.replaceUrlScheme(strRtspHttpUrl, "rtsp");
      return strOptions;
   }

   @Override
   protected String getRtspDescribePath(String strRtspHttpUrl)
   { return getRtspOptionsPath(strRtspHttpUrl); }

   @Override
   protected String getRtspSetupPath(String strRtspHttpUrl, boolean bSetupHasUrl, String strContentBase, String strSetupPath)
   {
      // Content base and the has-URL flag are ignored; the setup path is appended after a slash to
      // the whole OPTIONS URL.
      String strSetup = getRtspOptionsPath(strRtspHttpUrl);
      strSetup += "/" + strSetupPath;
      return strSetup;
   }

   @Override
   protected String getRtspPlayPath(String strRtspHttpUrl, boolean bPlayHasUrl, String strContentBase)
   {
      return getRtspOptionsPath(strRtspHttpUrl);
   }

   @Override
   public void logout()
   {
      HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
      // The device session is deleted only when a key is cached; the base logout still runs in
      // every case.
      if (hostInfo._strSessionKey != null)
      {
         synchronized (hostInfo)
         {
            try
            {
               // let the session delete request go through even if the thread is cancelled
               WebCamUtils.setIgnoreThreadCancelled(true);
               String strUrl = m_strUrlRoot + String.format("/cgi-bin/sdk/system.cgi?msubmenu=mobilesession&action=del&sid=%1$s",
                        hostInfo._strSessionKey);
               String strOut = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            }
            finally
            {
               // Runs even if the delete request throws, so the cancellation override is always
               // switched off again and the HostInfo is always closed.
               WebCamUtils.setIgnoreThreadCancelled(false);
               hostInfo.close();
            }
         }
      }
      super.logout();
   }

   @Override
   public boolean needsPossibleDeinterlace()
   { return true; }

}
