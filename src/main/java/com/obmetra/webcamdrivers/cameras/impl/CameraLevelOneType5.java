/*
 * Drives a family of network cameras over HTTP CGI calls: getBitmap serves video frames, and the
 * other overrides send one-shot pan, zoom, preset, relay, focus and IR requests. getBitmap first
 * uses a frame already decoded by the RTSP audio/video pipeline built in createAudio. Without one,
 * it uses an MJPEG stream whose port it reads from the camera's settings page. If that fails, it
 * falls back to single JPEG snapshots for good. The open stream and socket are kept between calls
 * and released by lostFocus, so the next MJPEG read reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraLevelOneType5 extends CameraInterface.Stub {
  public static final String CAMERA_LEVELONE_TYPE5 = "LevelOne 1131/1141/3071/3081/5051";
  public static final String CAMERA_BEWARD_BD_SERIES = "Beward BD Series";
  public static final String CAMERA_PLANET_ICA_HM620 = "Planet ICA-HM620";  
  public static final String CAMERA_ALLNET_2295 = "Allnet ALL2295";    
  /**
   * Capability flags handed to every CameraProvider through the base class constructor.
   */
  static final int CAPABILITIES = 37647;    
  /**
   * Starts true and is only ever cleared, so once MJPEG fails every later getBitmap call goes
   * straight to snapshots.
   */
  boolean m_bUseMjpeg = true;
  /**
   * Filled in lazily from the settings page on the first visible MJPEG request, then reused.
   */
  String m_strMjpegUrl;
  InputStream _is;
  WebCamUtils.CreateSocketResponse _s;
  byte[] endMarker;
  /**
   * Fallback frame delimiter for the MJPEG reader, used unless the response headers give a
   * boundary of their own.
   */
  static final byte[] END_MARKER = "--nes".getBytes();
  /**
   * Set by the settings-page read in getBitmap or createAudio, where it defaults to 554; createAudio
   * builds its RTSP address from it.
   */
  int _iRtspPort;
  static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
      ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON };
  static final String URL_PATH_IMAGE = "/cgi-bin/jpg/image.cgi";
  /**
   * Lists other brands' models that reuse the Allnet entry's behaviour, so they can be offered to
   * the user under their own names.
   */
  public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("PROCCTV", "PROCCTV CamView FH Series",
        CAMERA_ALLNET_2295), new CameraProviderInterface.CompatibleMakeModel("OpenEye", "OpenEye VS-201", CAMERA_ALLNET_2295),
        new CameraProviderInterface.CompatibleMakeModel("Optica", "Optica B204", CAMERA_ALLNET_2295),
        new CameraProviderInterface.CompatibleMakeModel("Optica", "Optica D104", CAMERA_ALLNET_2295),        
        new CameraProviderInterface.CompatibleMakeModel("Grundig", "Grundig GCI-K0779P", CAMERA_ALLNET_2295)
    	}; 	    
  }    
  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String strCategory, String strModel) {
      super(strCategory, strModel, CAPABILITIES);
    }
    @Override
    public String getComment() {
      return "In camera settings, select 'h264+h264+mjpeg', RTSP(TCP), disable H.264 CBR mode, and lower resolution/framerate.";
    }
  }

  public CameraLevelOneType5(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
    super(provider, strUrlRoot, strUsername, strPassword);
  }
  @Override
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    // Frames decoded by the RTSP pipeline win, so no HTTP image request is made while one is
    // available.
    Bitmap bitmap = getLastFrameFromAudioFfmpeg();
    if (bitmap == null) {
      // MJPEG is tried only while the view is visible and option 32 is clear; otherwise the
      // snapshot branch below runs.
      if (bIsVisible && m_bUseMjpeg && (isOptionSet(32) == false)) {
        if (m_strMjpegUrl == null) {
          String strUrl = m_strUrlRoot + "/cgi-bin/ret.cgi";
          String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
          // Reads the port from the settings HTML, for example a page holding jpegoverhttpport"
          // value="8081" gives 8081, and uses 8008 when the field is missing or not a number.
          int iPort = StringUtils.toint(StringUtils.getValueBetween(strHtml, "jpegoverhttpport\" value=\"", "\""), 8008);
          m_strMjpegUrl = WebCamUtils.changePort(m_strUrlRoot, iPort);
          _iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strHtml, "reconnectRTSPport\" value=\"", "\""), 554);
          // If no stream address could be built, MJPEG is turned off and the call repeats itself.
          // Because the flag is now false, the repeat lands in the snapshot branch, so it recurses
          // only once.
          if (m_strMjpegUrl == null)
          {
            if (m_bUseMjpeg)
            {
              m_bUseMjpeg = false;
              if (!Thread.currentThread().isInterrupted()) {
                return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
              }
            }
            return null;
          }
        }
        // A stream is reused across calls; it is opened only after lostFocus or a failed read has
        // cleared it.
        if (_is == null) {
          String strUrl = m_strMjpegUrl;
          try {
            _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
            _is = _s.getInputStream();
            List<Header> headers = _s.getResponseHeadersMap();
            // The frame delimiter comes from the response headers when they name one, otherwise
            // from END_MARKER.
            endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
          } catch (Exception e) {
            Log.d(TAG, "create mjpeg connection failed", e);
          }
        }
        if (_is != null) {
          int iScaleDown = getScaleState().getScaleDown(bIsVisible);
          try {
            // Read failures are swallowed so that a null bitmap takes the fallback path below.
            bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
          } catch (Exception e) { }
          // A failed read or an interrupt drops the connection, so a broken stream is never
          // reused.
          if ((bitmap == null) || Thread.currentThread().isInterrupted()) {
            lostFocus();
          }
        }
        // mjpeg failed: switch to snapshot mode and retry
        if ((bitmap == null) && m_bUseMjpeg) {
          m_bUseMjpeg = false;
          if (!Thread.currentThread().isInterrupted()) {
            bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
          }
        }
      } else {
        // Closes any leftover MJPEG connection before switching to per-frame requests.
        lostFocus();
        // URL_PATH_IMAGE has no format specifiers, so String.format returns it unchanged and the
        // screen size is ignored.
        String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl , getUsername(), getPassword(), iScaleDown);
      }
    }
    return bitmap;
  }
  @Override
  public void lostFocus() {
    CloseUtils.close(_is);
    _is = null;
    WebCamUtils.close(_s);
    _s = null;
  }
  @Override
  public boolean gotoHomePosition() {
    boolean bResult;
    String strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=home";
    String strLoaded = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);    
    // Success means only that the camera sent some response body; its content is never checked.
    bResult = (strLoaded != null);
    return bResult;
  }
  @Override
  public boolean gotoPreset(int iPreset) {
    boolean bResult;
    String strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?gotoserverpresetno=" + iPreset;
    String strLoaded = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);    
    bResult = (strLoaded != null);
    return bResult;
  }  
  @Override
  public boolean setPreset(int iPreset) {
    boolean bResult;
    String strUrl = m_strUrlRoot + "/cgi-bin/com/ptzconfig.cgi?setserverpresetno=" + iPreset;
    String strLoaded = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);    
    bResult = (strLoaded != null);
    return bResult;
  }  
  @Override
  public boolean panKeyDown(PanDirection pan) {
    boolean bResult = false;
    String strUrl = null;
    switch (pan) {
      case Left:
        strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=left";
        break;
      case Right:
        strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=right";        
        break;
      case Up:
        strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=up";        
        break;
      case Down:
        strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=down";        
        break;        
    }
    if (strUrl != null) {
      String strLoaded = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);        
      bResult = (strLoaded != null);
    }
    return bResult;
  }
  @Override
  public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
    boolean bResult = false;
    String strUrl = null;
    switch (dir) {
      case IN:
        // Relative zoom step: positive zooms in, negative zooms out, and each key press moves one
        // fixed step.
        strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=1000";
        break;
      case OUT:
        strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=-1000";
        break;
    }
    if (strUrl != null) {
      String strLoaded = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
      bResult = (strLoaded != null);
    }
    return bResult;
  }
  @Override
  public boolean setRelay(int iRelay, boolean bOn) {
    boolean bResult = false;
    // The request depends only on bOn: it sends a forward slash when switching on and a backslash
    // when switching off.
    String strUrl = m_strUrlRoot + "/cgi-bin/io/output.cgi?action=1:" + (bOn ? "/" : "\\");
    String strLoaded = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    bResult = (strLoaded != null);    
    return bResult;
  }
  @Override
  public AudioStub createAudio() {
    String strUrl = m_strUrlRoot + "/h264_2";
    // The RTSP port comes from the settings page read by getBitmap, or read here if that has not
    // happened yet, so the two share state through _iRtspPort.
    if (_iRtspPort == 0) {
      String strHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/ret.cgi", getUsername(), getPassword(), 15000);
      _iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strHtml, "reconnectRTSPport\" value=\"", "\""), 554);
    }
    strUrl = WebCamUtils.changePort(strUrl, _iRtspPort);
    strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
    AudioStub audio = new AudioFfmpeg(strUrl, getUsername(), getPassword());
    // Unless option 32 is set, the audio pipeline also decodes video, which is what getBitmap
    // collects through getLastFrameFromAudioFfmpeg.
    if (isOptionSet(32) == false) {
      ((AudioFfmpeg) audio).setRetrieveVideo(true);
    }
    return audio;
  }
  @Override
  public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonNum) {
    // The button index selects from g_extraLabels, so that array's order defines the button layout
    // that extraButtonKeyDown handles.
    return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonNum);
  }
  @Override
  public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eButtonLabel) {
    boolean bResult = false;
    String strUrl = null;
    switch (eButtonLabel) {
      case FOCUS_DECR:
        strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=-2500";
        break;
      case AUTO_FOCUS:
        strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&autofocus=on";
        break;
      case FOCUS_INCR:
        strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=2500";
        break;
      case LIGHT_OFF:
        strUrl = m_strUrlRoot + "/cgi-bin/ir.cgi?ir_choice=3";
        break;
      case LIGHT_ON:
        strUrl = m_strUrlRoot + "/cgi-bin/ir.cgi?ir_choice=4";
        break;
    }
    // A single request per press; true means the camera answered, not that focus or IR actually
    // changed.
    String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    bResult = (strHtml != null);
    return bResult;  
  }
}
