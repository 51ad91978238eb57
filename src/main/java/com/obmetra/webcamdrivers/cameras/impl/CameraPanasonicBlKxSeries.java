/*
 * Drives a family of network cameras over HTTP. Frames come from one of three sources: a
 * persistent MJPEG stream for scaled-down views, single JPEG snapshots otherwise, or, on channel 2
 * with the native library loaded, the superclass's RTP-over-HTTP player. The resolution string for
 * each stream kind is asked of the camera once and then cached on the instance. Pan, tilt, zoom,
 * presets, relay, focus, brightness, privacy and reboot are plain GET or POST commands, and each
 * one counts as successful whenever any response comes back. lostFocus tears down the MJPEG
 * connection, and getBitmap rebuilds it on its next scaled-down call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraPanasonicBlKxSeries extends CameraStubRtsp {
  /**
   * Make/model strings compared with provider.getCameraMakeModel(): the BL series selects the
   * /nphAudio audio class, and the KX series gets a second relay command in setRelay.
   */
  public final static String CAMERA_BL = "Panasonic BL Series";
  public final static String CAMERA_KX = "Panasonic KX Series";
  public final static String CAMERA_BB = "Panasonic BB Series";
  
  /**
   * Provider handing CAPABILITIES to the stub and reporting this family as not a DVR.
   */
  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String sUrlRoot, String sExtra) {
      super(sUrlRoot, sExtra, CAPABILITIES);
    }
    
    @Override
    public String getComment() {
      return "Enter 2 in Ch.# field for RTP over HTTP. Camera's HTTPS requires TLSv1.1 to be disabled in App Settings.";
    }
    
    @Override
    public boolean isDvr() {
      return false;
    }
  }
  
  public final static String CAMERA_BB_HCM547 = "Panasonic BB-HCM547";
  final static String URL_PATH_IMAGE = "/SnapshotJPEG?Resolution=%1$s";
  final static String URL_PATH_MJPEG = "/nphMotionJpeg?Resolution=%1$s";
  /**
   * Capability bitmask passed to the provider stub.
   */
  static final int CAPABILITIES = 54047;

  public CameraPanasonicBlKxSeries(CameraProviderInterface provider, String sCamInstance, String sUrlRoot, String sExtra) {
    super(provider, sCamInstance, sUrlRoot, sExtra);
    
    String sCameraMake = provider.getCameraMakeModel();
    // The BL series uses the plain /nphAudio audio class instead of the mixed-mode one.
    m_bDisableTalkToCamera = CAMERA_BL.equals(sCameraMake);
    // HCM547 starts with nphControlCamera zoom commands, so it never needs a failed Set?Func=Zoom
    // call first.
    m_nphZoomCommands = CAMERA_BB_HCM547.equals(sCameraMake);
    
    getScaleState().setInitialScaleDown(1,1);
  }
  
  boolean m_bDisableTalkToCamera;
  boolean m_nphZoomCommands;
  
  /**
   * Returns true for any 160-pixel-wide bitmap; otherwise true only when pixel (0,0) is one of two
   * opaque grays. For example, a 320-wide frame whose top-left pixel is 0xff000000 returns false
   * and is kept.
   */
  public static boolean isGray(Bitmap bitmap) {
    boolean r = true;
    if (bitmap.getWidth()!=160) {
      final int color = bitmap.getPixel(0, 0);
      // if the top left pixel is gray
      if (color!=0xffb1b1b1 && color!=0xffb2b2b2)
        r = false;
    }

    return r;
  }
  
  /**
   * Channel number from m_strCamInstance; 2 routes video and audio through the superclass's RTP
   * over HTTP. It stays 0 until setBitOptions runs, so no channel-2 path is taken before that.
   */
  int _iCamInstance;
  
  @Override
  public void setBitOptions(long bitOptions) {
    super.setBitOptions(bitOptions);
    
    // 1 is the fallback value handed to StringUtils.toint.
    _iCamInstance = StringUtils.toint(m_strCamInstance, 1);
    
    // no RTP over HTTP streaming with https
    if (_iCamInstance==2 && m_strUrlRoot.startsWith("https:"))
      _iCamInstance = 1;
  }

  /**
   * Cleared for good when the first frame of a fresh channel-2 MJPEG connection fails; after that,
   * scaled-down requests use snapshots or native RTSP.
   */
  boolean m_bUseMjpeg = true;
  
  /**
   * Resolution cache: slot 0 for the MJPEG/snapshot list, slot 1 for H264.
   */
  String[] _arrResolutionParams = new String[2];
  
  /**
   * Splits "WxH" into the two pointers, so "640x480" gives 640 and 480; any other shape returns
   * false and leaves the pointers unchanged.
   */
  boolean getResolutionWidth(String sResolution, Ptr<Integer> width, Ptr<Integer> height) {
    boolean bOK = true;
    String[] arr = sResolution.split("x");
    if (arr!=null && arr.length==2) {
      width.set(StringUtils.toint(arr[0]));
      height.set(StringUtils.toint(arr[1]));
    }
    else
      bOK = false;
    
    return bOK;
  }
  
  /**
   * Returns a "WxH" string and caches it per index (0 selects the MJPEG list, 1 the H264 list).
   * The cache is never cleared, so the size asked for by the first caller for an index fixes the
   * result for that index on this instance.
   */
  String getResolutionParam(int nResolutionIndex, int w, int h, boolean bScaledDown) {
    // step one: retrieve the largest allowed resolution
    String cachedRes = _arrResolutionParams[nResolutionIndex];
    if (cachedRes!=null)
      return cachedRes;
    
    int wRetr = 0, hRetr = 0;
    
    // The camera answers with lines starting "MJPEG:" and "H264:", each holding a comma-separated
    // list that ends at a newline.
    String sResp = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/Get?Func=ValidResolution&Kind=1"
      , getUsername(), getPassword(), 15000);
    
    String sResList = sResp!=null ? StringUtils.getValueBetween(sResp, (nResolutionIndex==1 ? "H264:" : "MJPEG:"), "\n") : null;
    if (sResList!=null) {
      sResList = sResList.trim();
      
      String[] arr = sResList.split(",");
      if (arr!=null && arr.length>0) {
        Ptr<Integer> wR = new Ptr<Integer>(0);
        Ptr<Integer> hR = new Ptr<Integer>(0);
        getResolutionWidth(arr[0], wR, hR);
        wRetr = wR.get();
        hRetr = hR.get();
        
        // Keeps the last entry before the first one that is smaller than the request in both
        // dimensions. For example, with "1280x960,640x480,320x240" and a 400x300 request, 640x480
        // is taken and 320x240 breaks the loop.
        for (int n=1; arr!=null && n<arr.length; n++) {
          getResolutionWidth(arr[n], wR, hR);
          if (wR.get()<w && hR.get()<h)
            break;
          wRetr = wR.get();
          hRetr = hR.get();
        }
      }
    }
    
    // If the query failed or nothing parsed, the requested size itself is formatted and still
    // cached, so later callers get it too.
    if (wRetr!=0 && hRetr!=0) {
      w = wRetr;
      h = hRetr;
    }
    
    final String sResolutionRet = String.format("%1$dx%2$d",w,h);
    _arrResolutionParams[nResolutionIndex] = sResolutionRet;
    return sResolutionRet;
  }
  
  @Override
  protected String getRtspUrl(int w, int h, boolean bScaledDown) {
    // Any width above 640 is replaced by 640x480, height included. Because slot 1 is cached, this
    // only shapes the first lookup.
    if (w>640) {
      w = 640;
      h = 480;
    }
    
    String sResolution = getResolutionParam(1, w, h, bScaledDown);
    // Credentials are embedded in the RTP-over-HTTP URL by addAuthToHttpUrl.
    return addAuthToHttpUrl(m_strUrlRoot
      +String.format("/rtpOverHttp?Url=nphMpeg4/nil-%1$s",sResolution)
      , getUsername(), getPassword());
  }
  
  /**
   * Persistent MJPEG connection state: created lazily in getBitmap and released by lostFocus. The
   * end marker is read from the response headers, with END_MARKER as the fallback.
   */
  WebCamUtils.CreateSocketResponse _s;
  InputStream _is;
  byte[] endMarker;
  
  @Override
  public Bitmap getBitmap(int w, int h, boolean bScaledDown) {
    if (_iCamInstance==2 && bScaledDown && isNativeLoaded())
      return super.getBitmap(w, h, bScaledDown);
    
    // Only scaled-down requests stream MJPEG; full-size requests close any open stream and fetch a
    // snapshot.
    if (bScaledDown && m_bUseMjpeg) {
      Bitmap ret = null;

      boolean bCheckForNoise = false;

      // A new connection marks its first frame for the isGray check, which discards a gray
      // placeholder frame.
      if (_s==null) {
        bCheckForNoise = true;
        
        String sResolution = getResolutionParam(0, w, h, bScaledDown);
        String sAddress = m_strUrlRoot+String.format(URL_PATH_MJPEG, sResolution);
        try {
          _s = WebCamUtils.createSocketResponse(sAddress, getUsername(), getPassword()
            , WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
          _is = _s.getInputStream();
          endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
        }
        catch(Exception e) {
          Log.d(TAG, "create mjpeg connection failed", e);
        }
      }

      if (_s!=null) {
        int nShrinkBits = getScaleState().getScaleDown(bScaledDown);
  
        try {
          ret = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, 
              nShrinkBits, endMarker, null, 0);
          if (bCheckForNoise && ret!=null && isGray(ret))
            ret = null;
        }
        catch(Exception e) {
        }
        
        // Any failed read or thread interrupt closes the stream, so the next call reconnects.
        if (ret==null || Thread.currentThread().isInterrupted())
          lostFocus();
      }

      // On channel 2 a failed first frame turns MJPEG off and retries once. The retry cannot
      // recurse again because m_bUseMjpeg is now false: it goes to native RTSP or to snapshots.
      if (ret==null && bCheckForNoise && _iCamInstance==2) {
        m_bUseMjpeg = false;
        if (!Thread.currentThread().isInterrupted())
          return getBitmap(w, h, bScaledDown);
      }
      
      return ret;
    }
    else {
      lostFocus();
    }

    final int nScaleDownBits = getScaleState().getScaleDown(bScaledDown);
    // Snapshots share cache slot 0 with the MJPEG stream, so both use the same resolution.
    String sResolution = getResolutionParam(0, w, h, bScaledDown);
    
    Bitmap ret = WebCamUtils.loadWebCamBitmapManual(m_strUrlRoot+String.format(URL_PATH_IMAGE,sResolution), getUsername(), getPassword()
        , nScaleDownBits);
    
    return ret;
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
    boolean bOK = true;
    String sResp =
      WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/nphControlCamera?Direction=HomePosition&Sync=1"
      , getUsername(), getPassword(), 15000);
    if (sResp==null)
      bOK = false;
    
    return bOK;
  }

  @Override
  public boolean gotoPreset(int nPresetId) {
    boolean bOK = true;
    // The preset id goes in Data, and Sync=1 is sent as in the other nphControlCamera calls.
    String sResp =
      WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/nphControlCamera?Direction=Preset&PresetOperation=Move&Data="+nPresetId+"&Sync=1"
      , getUsername(), getPassword(), 15000);
    if (sResp==null)
      bOK = false;
    
    return bOK;
  }
  
  @Override
  public boolean setPreset(int nPresetId) {
    String sUrl = m_strUrlRoot+"/nphPresetName";
    // POSTs the preset id as both Data and presetSelect with PreSave=Save; any non-null reply
    // counts as success.
    String sPostData = String.format("Data=%1$d&presetSelect=%1$d&PreSave=Save", nPresetId);
    
    boolean bOK;
    String sResp =
      WebCamUtils.postWebCamTextManual(sUrl
        , getUsername(), getPassword(), 15000, sPostData);
    bOK = sResp!=null;
    
    return bOK; 
  }


  @Override
  public boolean panKeyDown(PanDirection direction) {
    boolean bOK = true;
    String sUrl = null;
    // Only Left, Right, Up and Down are mapped; any other direction returns false without a
    // request.
    switch(direction) {
    case Left: sUrl="/nphControlCamera?Direction=PanLeft&Sync=1"; break;
    case Right: sUrl="/nphControlCamera?Direction=PanRight&Sync=1"; break;
    case Up: sUrl="/nphControlCamera?Direction=TiltUp&Sync=1"; break;
    case Down: sUrl="/nphControlCamera?Direction=TiltDown&Sync=1"; break;
    }
    
    if (sUrl!=null) {
      final String sResp =
          WebCamUtils.loadWebCamTextManual(m_strUrlRoot+sUrl, getUsername(), getPassword(), 15000);

      if (sResp==null)
        bOK = false;
    }
    else
      bOK = false;
    
    return bOK;
  }
  

  @Override
  public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {

    String sUrl = null;

    switch(zoom) {
    case IN:
      // Set?Func=Zoom is tried first unless nph commands are already selected.
      sUrl = m_nphZoomCommands ? "/nphControlCamera?Direction=ZoomTele" : "/Set?Func=Zoom&Kind=0&ZoomMode=4"; break;
    case OUT:
      sUrl = m_nphZoomCommands ? "/nphControlCamera?Direction=ZoomWide" : "/Set?Func=Zoom&Kind=0&ZoomMode=6"; break;
    }
    
    boolean bOK = false;
    if (sUrl!=null) {
      String sResp = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+sUrl, getUsername(), getPassword(), 15000);
      
      // A null reply or one containing "Return:-" switches this instance to nphControlCamera zoom
      // for good and retries once; the retry cannot loop because the flag is now true.
      if (!m_nphZoomCommands && (sResp==null || sResp.contains("Return:-"))) { // try again
        m_nphZoomCommands = true; // zoom with nphControlCamera commands
        return zoomKeyDown(zoom);
      }
      
      bOK = sResp!=null;
    }
      
    return bOK; 
  }

  @Override
  public boolean setRelay(int id, boolean bActive) {
    String sResp =
      WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/nphControlCamera?OutputType="
        +(bActive ? "2&OutputName=Short" : "1&OutputName=Open")
        , getUsername(), getPassword(), 15000);
    
    boolean bOK = sResp!=null;
    
    // KX cameras also receive a DigitalOutputControl request; the result is true if either request
    // got a response.
    if (CAMERA_KX.equals(getProvider().getCameraMakeModel())) {
      sResp =
        WebCamUtils.loadWebCamTextManual(m_strUrlRoot+String.format("/nphManipulateCamera?PAGE=DigitalOutputControl&DigitalOutput=%1$d&Save=Save", bActive ? 1 : 0)
        , getUsername(), getPassword(), 15000);

      if (!bOK)
        bOK = sResp!=null;
    }

    return bOK;
  }

  @Override
  public AudioStub createAudio() {
    
    // Channel 2 with the native library uses the superclass's audio; otherwise the class depends
    // on the BL check made in the constructor.
    if (_iCamInstance==2 && isNativeLoaded())
      return super.createAudio();
    
    AudioStub ret;
    
    if (m_bDisableTalkToCamera) {
      String sUrl = m_strUrlRoot+"/nphAudio";
      ret = new AudioPanasonicBlSeries(sUrl, getUsername(), getPassword());
    }
    else {
      String sUrl = m_strUrlRoot+"/nphAudio?Mode=Mixed";
      ret = new AudioPanasonicWvNpSeries(sUrl, getUsername(), getPassword(), 0);
    }
    return ret;
  }
  
  @Override
  public EXTRA_LABEL getExtraButtonLabel(int nIndex) {
    // Top-level buttons come from g_extraLabels; the PATROL, LIGHT and MORE entries open sub-lists
    // through getExtraButtonList.
    return ExtraButtons.getExtraButtonLabel(g_extraLabels, nIndex);
  }

  @Override
  public EXTRA_LABEL[] getExtraButtonList(String sListName) {
    // Unknown list names give null.
    EXTRA_LABEL[] r = null;
    
    if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(sListName))
      r = g_extraLabelsPatrol;
    else if (EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(sListName))
      r = g_extraLabelsMore;
    else if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(sListName))
      r = ExtraButtons.g_extraLabelsLight;
    
    return r;
  }

  static final EXTRA_LABEL[] g_extraLabels = {
      EXTRA_LABEL.FOCUS_DECR
      ,EXTRA_LABEL.AUTO_FOCUS
      ,EXTRA_LABEL.FOCUS_INCR
      ,EXTRA_LABEL.BRIGHTNESS_DECR
      ,EXTRA_LABEL.BRIGHTNESS_INCR
      ,EXTRA_LABEL.PATROL_OPTIONS
      ,EXTRA_LABEL.LIGHT_OPTIONS
      ,EXTRA_LABEL.MORE_OPTIONS
  };
  
  static final EXTRA_LABEL[] g_extraLabelsPatrol = {
      EXTRA_LABEL.PAN_HORZ
      ,EXTRA_LABEL.PAN_VERT
};
  
  static final EXTRA_LABEL[] g_extraLabelsMore = {
      EXTRA_LABEL.ALARM
      ,EXTRA_LABEL.PRIVACY_OFF
      ,EXTRA_LABEL.PRIVACY_ON
      ,EXTRA_LABEL.REBOOT
  };

  @Override
  public boolean extraButtonKeyDown(EXTRA_LABEL extraLabel) {
    String sUrl = null;
    
    // Most labels map to an nphControlCamera GET sent below. Privacy and reboot POST form data and
    // return at once, and unmapped labels return false.
    switch(extraLabel) {
    case FOCUS_DECR: sUrl="/nphControlCamera?Direction=FocusNear"; break;
    case AUTO_FOCUS: sUrl="/nphControlCamera?Direction=FocusAuto"; break;
    case FOCUS_INCR: sUrl="/nphControlCamera?Direction=FocusFar"; break;
    case BRIGHTNESS_DECR: sUrl="/nphControlCamera?Direction=Darker"; break;
    case BRIGHTNESS_INCR: sUrl="/nphControlCamera?Direction=Brighter"; break;
    case PAN_HORZ: sUrl="/nphControlCamera?Direction=PanScan"; break;
    case PAN_VERT: sUrl="/nphControlCamera?Direction=TiltScan"; break;
    case LIGHT_OFF: sUrl="/nphControlCamera?Direction=BacklightOff"; break;
    case LIGHT_ON: sUrl="/nphControlCamera?Direction=BacklightOn"; break;
    case ALARM: sUrl = "/nphControlCamera?Direction=Sound"; break;
    case PRIVACY_OFF: {
      String response = WebCamUtils.postWebCamTextManual(m_strUrlRoot+"/CgiPowerDown", getUsername(), getPassword(), 15000,
        "Language=0&PowerDownExec=4&Go=Disable+Privacy+Mode");
      return response!=null;
    }
    case PRIVACY_ON: {
      String response = WebCamUtils.postWebCamTextManual(m_strUrlRoot+"/CgiPowerDown", getUsername(), getPassword(), 15000,
        "page=PowerDown&Language=0&Enable=0&PowerDownExec=3&Save=++++Save++++");
      return response!=null;
    }
    case REBOOT: {
      String response = WebCamUtils.postWebCamTextManual(m_strUrlRoot+"/CgiRestart", getUsername(), getPassword(), 15000,
        "Language=0&Restart=+++Restart+++");
      return response!=null;
    }
    }
    
    final boolean bOK;
    if (sUrl!=null) {
      final String sResp =
          WebCamUtils.loadWebCamTextManual(m_strUrlRoot+sUrl, getUsername(), getPassword(), 15000);

      bOK = sResp!=null;
    }
    else
      bOK = false;
      
    return bOK; 
  }

}
