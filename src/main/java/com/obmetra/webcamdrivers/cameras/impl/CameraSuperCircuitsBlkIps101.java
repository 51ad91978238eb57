/*
 * Drives a network camera over HTTP: snapshots come from a CGI endpoint sized to the screen, and
 * pan, tilt, zoom, focus and iris are sent as ptz2.fcgi query strings appended to m_strUrlRoot,
 * using the stored credentials. Each key-down sends a continuous move wrapped by downCmdStart and
 * downCmdEnd. The matching key-up calls upCmdStart(200) and then sends a zero-speed move to stop.
 * A request counts as successful when the text load returns non-null, and the response body is
 * never read.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSuperCircuitsBlkIps101 extends CameraInterface.Stub {

  /**
   * Passes CAPABILITIES to the base so the registered model advertises the same flags the driver
   * class uses.
   */
  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String strCategory, String strModel) {
      super(strCategory, strModel, CAPABILITIES);
    }
  }

  public static final String CAMERA_SC_BLK_IPS101 = "SuperCircuits BLK-IPS101";

  final static int CAPABILITIES = 269;

  /**
   * getBitmap fills %1$d and %2$d with the screen size, so 640 by 480 yields width=640&height=480,
   * while quality stays fixed at 70.
   */
  final static String URL_PATH_IMAGE    = "/nvc-cgi/operator/snapshot.fcgi?channel=0&name=snapshot&resolution=CUSTOM&quality=70&width=%1$d&height=%2$d";

  /**
   * Order matters because getExtraButtonLabel maps button indexes onto this array: index 0 is
   * FOCUS_DECR and index 3 is IRIS_INCR.
   */
  static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
     ExtraButtons.EXTRA_LABEL.FOCUS_DECR,ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
     ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR
  };

  public CameraSuperCircuitsBlkIps101( CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword ) {
    super( provider,strUrlRoot,strUsername,strPassword );
  }

  @Override
  public Bitmap getBitmap(int iScreenWidth,int iScreenHeight, boolean bIsVisible) {
    String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE,iScreenWidth,iScreenHeight);
    // The scale-down factor comes from the shared scale state, depends on whether the view is
    // visible, and is handed to the loader with the URL.
    int iScaleDown = getScaleState().getScaleDown(bIsVisible);
    Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrl,getUsername(),getPassword(),iScaleDown );
    return output;
  }

  @Override
  public boolean gotoPreset(int iPreset) {
    // The preset number goes into the query unchecked, and any non-null reply counts as success.
    String strUrl = m_strUrlRoot;
    strUrl += "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&gotodevicepreset=" + iPreset;
    String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(), 15000 );
    return strHtml != null;
  }

  @Override
  public boolean panKeyDown(PanDirection pan) {
    boolean output = false;
    String strUrl = null;
    // Speeds are sent as a pan,tilt pair, so Left is -100,0 and Up is 0,100; any other direction
    // leaves strUrl null, nothing is sent and false is returned.
    switch(pan) {
      case Left: {
        strUrl = m_strUrlRoot;
        strUrl += "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=-100,0";
      } break;
      case Right: {
        strUrl = m_strUrlRoot;
        strUrl += "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=100,0";
      } break;
      case Up: {
        strUrl = m_strUrlRoot;
        strUrl += "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=0,100";
      } break;
      case Down: {
        strUrl = m_strUrlRoot;
        strUrl += "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=0,-100";
      } break;
    }
    if( strUrl!=null ) {
      // The move request is bracketed by downCmdStart and downCmdEnd, and downCmdEnd receives
      // whether the request succeeded.
      downCmdStart();
      String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(), 15000 );
      output = strHtml!=null;
      downCmdEnd(output);
    }
    return output;
  }

  @Override
  public boolean panKeyUp(PanDirection pan) {
    // The stop uses 0,0, which halts both axes, so the released direction is ignored.
    upCmdStart(200);
    String strUrl = m_strUrlRoot;
    strUrl += "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=0,0";
    String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
    return strHtml!=null;
  }

  @Override
  public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
    boolean output = false;
    String strUrl = null;
    // IN sends +100 and OUT sends -100; any other value sends nothing and returns false.
    switch(dir) {
      case IN: {
        strUrl = m_strUrlRoot;
        strUrl += "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&czoommove=100";
      } break;
      case OUT: {
        strUrl = m_strUrlRoot;
        strUrl += "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&czoommove=-100";
      } break;
    }
    if( strUrl!=null ) {
      downCmdStart();
      String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
      output = strHtml!=null;
      downCmdEnd(output);
    }
    return output;
  }

  @Override
  public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
    // The same stop pattern as panKeyUp, with czoommove=0; dir is unused.
    upCmdStart(200);
    String strUrl = m_strUrlRoot;
    strUrl += "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&czoommove=0";
    String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
    return strHtml!=null;
  }

  @Override
  public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
    return ExtraButtons.getExtraButtonLabel(g_extraLabels,buttonIndex);
  }

  @Override
  public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
    boolean output = false;
    // strUrl2, if set, stops the continuous move started by strUrl
    String strUrl = null,strUrl2=null;
    switch(extra) {
       // FOCUS_DECR moves at +100 and FOCUS_INCR at -100, and both set a zero-speed stop URL.
       case FOCUS_DECR: {
         strUrl = m_strUrlRoot;
         strUrl += "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=100";
         strUrl2 = m_strUrlRoot;
         strUrl2 += "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=0";
       } break;
       case FOCUS_INCR: {
         strUrl = m_strUrlRoot;
         strUrl += "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=-100";
         strUrl2 = m_strUrlRoot;
         strUrl2 += "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=0";
       } break;
       // Iris uses single stepmove commands, so no stop URL is set for it.
       case IRIS_DECR: {
         strUrl = m_strUrlRoot;
         strUrl += "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&stepmove=irisclose";
       } break;
       case IRIS_INCR: {
         strUrl = m_strUrlRoot;
         strUrl += "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&stepmove=irisopen";
       } break;
       default: break;
    }
    if( strUrl!=null ) {
      downCmdStart();
      String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
      output = strHtml!=null;
      downCmdEnd(output);
      // For focus, the stop follows the move within this same call after upCmdStart(200). Its
      // reply is ignored and never changes output.
      if( strUrl2!=null ) {
        upCmdStart(200);
        WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(),15000);
      }
    }
    return output;
  }
}
