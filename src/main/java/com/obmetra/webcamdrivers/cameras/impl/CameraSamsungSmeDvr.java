/*
 * Takes snapshots from a DVR's CGI interface and sends it pan, tilt, zoom and preset commands.
 * getBitmap tries a direct JPEG endpoint first and, if that has never worked, switches to a JPEG
 * path read from the camera motion setup page; m_iUseMobileApi records which route is in use.
 * Every PTZ call builds a live.ptz request that differs only in its cmd code and parameters. For
 * two model names the channel is sent as the zero-based m_iCamInstance, and for all others as the
 * raw instance string. Only the USAG model starts a continuous move in panKeyDown that panKeyUp
 * must later stop.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSamsungSmeDvr extends CameraInterface.Stub
{
   static public final String CAMERA_SAMSUNG_DVR = "Samsung SME DVR";

   static public final String CAMERA_LOREX_L23WD = "Lorex L23WD";
   static public final String CAMERA_VITEK_VT_EH8 = "Vitek VT-EH8";
   static public final String CAMERA_AVS_TITANAPOLLOATOM = "Avs TitanApolloAtom DVR";
   static public final String CAMERA_USAG_DVR_E216480 = "USAG US-DVR-E216480";
   static public final String CAMERA_DIGIMERGE_DHU616 = "Digimerge DHU616";

   static public final String CAMERA_HONEYWELL_HREP = "Honeywell HREP";
   static public final String CAMERA_GANZ_DRNR = "GANZ DR/NR Series";
   static public final String CAMERA_KMW_SPES_NVR_IPXL = "KMW SPES-NVR-IPXL";

   /**
    * The chno placeholder takes the zero-based channel from m_iCamInstance.
    */
   static final String URL_PATH_IMAGE = "/cgi-bin/webra_fcgi.fcgi?api=get_jpeg_raw&chno=%1$d";

   static final int CAPABILITIES = 287;

   static public class CameraProvider extends CameraProviderInterface.ClassStub
   {
      public CameraProvider(String strCategory, String strModel)
      {
         super(strCategory, strModel, CAPABILITIES);
      }

      @Override
      public String getComment()
      { return "Might need an admin account."; }
   }
   
   /**
    * Each entry links another brand's model to one of the model names above; for example ABUS
    * TVVR25000 goes with CAMERA_VITEK_VT_EH8 and Videcon VXH264D goes with
    * CAMERA_USAG_DVR_E216480.
    */
   public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
   {
      return new CameraProviderInterface.CompatibleMakeModel[]
         {
            new CameraProviderInterface.CompatibleMakeModel("ABUS", "ABUS TVVR25000", CAMERA_VITEK_VT_EH8),
            new CameraProviderInterface.CompatibleMakeModel("Concept Pro", "Concept Pro VXH264", CAMERA_USAG_DVR_E216480),
            new CameraProviderInterface.CompatibleMakeModel("GPS Standard", "GPS VGRD-1630TD", CAMERA_VITEK_VT_EH8),
            new CameraProviderInterface.CompatibleMakeModel("Videcon", "Videcon VXH264D", CAMERA_USAG_DVR_E216480),
         };
   }

   /**
    * Zero-based channel derived in setCamInstance; until that runs it keeps the int default of 0.
    */
   int m_iCamInstance;

   public CameraSamsungSmeDvr(CameraProviderInterface provider, String strUrlRoot, String strUserName, String strPassword)
   { super(provider, strUrlRoot, strUserName, strPassword); }

   @Override
   public void setCamInstance(String strCamInstance)
   {
      super.setCamInstance(strCamInstance);
      // Converts the 1-based instance string with 1 as the default, so "2" gives 1 and the default
      // gives 0.
      m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
   }

   // -1 = unknown, 0 = jpeg api works, 1 = use the mobile api
   int m_iUseMobileApi = -1;

   @Override
   public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bVisible)
   {
      Bitmap bitmap = null;
      // Both -1 (unknown) and 0 (JPEG API known to work) try the direct JPEG endpoint first.
      if (m_iUseMobileApi <= 0)
      {
         String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_iCamInstance);
         int iScaledown = getScaleState().getScaleDown(bVisible);
         bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaledown);
         // A success pins the JPEG route; a failure falls back only while the route is still
         // unknown and the thread is not interrupted, so after the JPEG API has worked once, a
         // later failure just returns null.
         if (bitmap != null)
            m_iUseMobileApi = 0;
         else 
         if ((m_iUseMobileApi < 0) && !Thread.currentThread().isInterrupted())
         {
            // fall back to the mobile api
            m_iUseMobileApi = 1;
            // The flag is now 1, so this recursive call takes the setup-page branch once and
            // cannot loop.
            bitmap = getBitmap(iScreenWidth, iScreenHeight, bVisible);
         }
      }
      else
      {
         // look up the jpeg path from the motion setup page
         String strUrl = m_strUrlRoot
            + "/cgi-bin/webra_fcgi.fcgi?action=get_setup&menu=camera.motion&chno=" + m_iCamInstance;
         String strOut = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
         // If the page cannot be loaded or has no "/jpeg", null is returned and the flag stays 1,
         // so the next call reads the page again.
         if (strOut != null)
         {
            // The path runs from the first "/jpeg" up to the next "&" or the end of the text; for
            // a page holding "/jpeg/a.jpg&x" the snapshot URL becomes the root plus "/jpeg/a.jpg".
            int iOffset = strOut.indexOf("/jpeg");
            if (iOffset >= 0)
            {
               int iEnd = strOut.indexOf("&", iOffset);
               if (iEnd < 0)
                  iEnd = strOut.length();
               strUrl = strOut.substring(iOffset, iEnd).trim();
               strUrl = m_strUrlRoot + strUrl;
               int iScaledown = getScaleState().getScaleDown(bVisible);
               bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaledown);
               // A failed snapshot resets the route to unknown, so the next call tries the direct
               // JPEG endpoint again before falling back.
               if (bitmap == null)
                  m_iUseMobileApi = -1;
            }
         }
      }

      return bitmap;
   }

   @Override
   public boolean gotoHomePosition()
   {
      boolean bRval = true;
      String strCamInstance;
      String strMakeModel = getProvider().getCameraMakeModel();
      // The USAG and GANZ models get the zero-based index and the others get the instance string
      // unchanged: instance "1" is sent as channel=0 or channel=1.
      if (CAMERA_USAG_DVR_E216480.equals(strMakeModel))
         strCamInstance = Integer.toString(m_iCamInstance);
      else 
      if (CAMERA_GANZ_DRNR.equals(strMakeModel))
         strCamInstance = Integer.toString(m_iCamInstance);
      else
         strCamInstance = getCamInstance();

      // Home is sent as cmd 17 with param1 0, the same command gotoPreset uses with the preset
      // number, so home is handled as preset 0.
      String strUrl = m_strUrlRoot
         + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=17&param1=0&param2=null", strCamInstance);
      String strOut = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
      // The result is false only when the request returns no text; the content of the response is
      // not checked.
      if (strOut == null)
         bRval = false;

      return bRval;
   }

   @Override
   public boolean gotoPreset(int iPreset)
   {
      boolean bRval = true;
      String strCaminstance;
      String strMakeModel = getProvider().getCameraMakeModel();
      // The channel is chosen exactly as in gotoHomePosition.
      if (CAMERA_USAG_DVR_E216480.equals(strMakeModel))
         strCaminstance = Integer.toString(m_iCamInstance);
      else 
      if (CAMERA_GANZ_DRNR.equals(strMakeModel))
         strCaminstance = Integer.toString(m_iCamInstance);
      else
         strCaminstance = getCamInstance();
      String strUrl = m_strUrlRoot
         + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=17&param1=%2$d&param2=null", strCaminstance, iPreset);
      String strOut = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
      if (strOut == null)
         bRval = false;

      return bRval;
   }

   @Override
   public boolean panKeyDown(PanDirection panDirection)
   {
      boolean bRval = false;

      String strCamInstance;
      boolean bStartMove = false;
      String strMakeModel = getProvider().getCameraMakeModel();
      // Only the USAG model uses the continuous-move commands (cmd 24 to 27, param1 60); every
      // other model gets a step move (cmd 0 to 3, param1 2) that needs no stop.
      if (CAMERA_USAG_DVR_E216480.equals(strMakeModel))
      {
         strCamInstance = Integer.toString(m_iCamInstance);
         bStartMove = true;
      }
      else 
      if (CAMERA_GANZ_DRNR.equals(strMakeModel))
         strCamInstance = Integer.toString(m_iCamInstance);
      else
         strCamInstance = getCamInstance();

      String strUrl = null;
      if (bStartMove)
      {
         // continuous move, stopped in panKeyUp
         switch (panDirection)
         {
            case Left:
               strUrl = m_strUrlRoot
                  + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=24&param1=60&param2=null", strCamInstance);
               break;

            case Right:
               strUrl = m_strUrlRoot
                  + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=25&param1=60&param2=null", strCamInstance);
               break;

            case Up:
               strUrl = m_strUrlRoot
                  + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=26&param1=60&param2=null", strCamInstance);
               break;

            case Down:
               strUrl = m_strUrlRoot
                  + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=27&param1=60&param2=null", strCamInstance);
               break;
         }
      }
      else
      {
         switch (panDirection)
         {
            case Left:
               strUrl = m_strUrlRoot
                  + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=0&param1=2&param2=null", strCamInstance);
               break;

            case Right:
               strUrl = m_strUrlRoot
                  + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=1&param1=2&param2=null", strCamInstance);
               break;

            case Up:
               strUrl = m_strUrlRoot
                  + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=2&param1=2&param2=null", strCamInstance);
               break;

            case Down:
               strUrl = m_strUrlRoot
                  + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=3&param1=2&param2=null", strCamInstance);
               break;
         }
      }

      // A direction with no case here leaves the URL null, so no request is sent and false is
      // returned.
      if (strUrl != null)
      {
         String strOut = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
         if (strOut != null)
            bRval = true;
      }

      return bRval;
   }

   @Override
   public boolean panKeyUp(PanDirection panDirection)
   {
      // Models without a continuous move need no stop request, so key-up reports success without
      // contacting the device.
      boolean bRval = true;

      String strCamInstance;
      boolean bIsMoving = false;
      String strMakeModel = getProvider().getCameraMakeModel();
      if (CAMERA_USAG_DVR_E216480.equals(strMakeModel))
      {
         strCamInstance = Integer.toString(m_iCamInstance);
         bIsMoving = true;
      }
      else 
      if (CAMERA_GANZ_DRNR.equals(strMakeModel))
         strCamInstance = Integer.toString(m_iCamInstance);
      else
         strCamInstance = getCamInstance();

      String strUrl = null;
      if (bIsMoving)
      {
         // stop the continuous move
         strUrl = m_strUrlRoot
            + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=0&param1=1&param2=null", strCamInstance);

         // For the USAG model, success depends only on the stop request returning text.
         String strOut = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
         bRval = (strOut != null);
      }

      return bRval;
   }

   @Override
   public boolean zoomKeyDown(CameraInterface.ZOOM dir)
   {
      boolean bRval = false;

      String strCamInstance;
      String strMakeModel = getProvider().getCameraMakeModel();
      // The channel is chosen the same way as in the pan and preset methods.
      if (CAMERA_USAG_DVR_E216480.equals(strMakeModel))
         strCamInstance = Integer.toString(m_iCamInstance);
      else 
      if (CAMERA_GANZ_DRNR.equals(strMakeModel))
         strCamInstance = Integer.toString(m_iCamInstance);
      else
         strCamInstance = getCamInstance();

      String strUrl = null;
      // IN sends cmd 5 and OUT sends cmd 4, both with param1 1; any other value leaves the URL
      // null and returns false without a request.
      switch (dir)
      {
         case IN:
            strUrl = m_strUrlRoot
               + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=5&param1=1&param2=null", strCamInstance);
            break;

         case OUT:
            strUrl = m_strUrlRoot
               + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=4&param1=1&param2=null", strCamInstance);
            break;
      }

      if (strUrl != null)
      {
         String strOut = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
         // As with panning, any returned text counts as success.
         if (strOut != null)
            bRval = true;
      }

      return bRval;
   }


}
