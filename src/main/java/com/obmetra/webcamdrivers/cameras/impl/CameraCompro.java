/*
 * Drives a family of network cameras through authenticated HTTP CGI requests for frames, pan,
 * zoom, presets, relay, brightness, focus, IR light and audio. getBitmap first asks
 * getLastFrameFromAudioFfmpeg for a frame and fetches over HTTP only when none is available. It
 * starts on the MJPEG path and, after one failure, moves to the snapshot path, which needs a
 * priming request first. Each control method builds one URL, sends it with a 15-second timeout and
 * counts any non-null reply as success. The brightness level and the flip mode read from the
 * camera are kept per instance and reused across calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraCompro extends CameraInterface.Stub {

	static final String URL_PATH_IMAGE_H264_MODE = "/snapshot.jpg";
	static final String URL_PATH_IMAGE_MJPEG_MODE = "/mjpegStreamer.cgi";
	
	public static final String CAMERA_PROCCTV_P_SERIES = "PROCCTV CamView P Series";
	public static final String CAMERA_COMPRO_IP350 = "Compro IP350";
	public static final String CAMERA_COMPRO_IP50_70 = "Compro IP50/70";
	public static final String CAMERA_COMPRO_IP55_60 = "Compro IP55/60";
	public static final String CAMERA_COMPRO_IP530 = "Compro IP530";
	public static final String CAMERA_COMPRO_IP540 = "Compro IP540";
	public static final String CAMERA_COMPRO_IP570 = "Compro IP570";
	public static final String CAMERA_COMPRO_NC150_420_500 = "Compro NC150/420/500";
	public static final String CAMERA_ZYXEL_IPC36XX_46XX = "ZyXEL IPC36xx/46xx";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel){
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Audio requires RTSP to be port forwarded. Audio may take some time to start.";
		}
	}
	
    /**
     * Builds a new array on every call, so callers cannot change a shared table; the one entry
     * maps another make and model onto the IP50/70 model string.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels(){
  		final CameraProviderInterface.CompatibleMakeModel[] g_compatibleMakeModels = {
  			new CameraProviderInterface.CompatibleMakeModel("APER","APER IP60/70/540", CAMERA_COMPRO_IP50_70),
  		};
  		return g_compatibleMakeModels;
    }
	
	/**
	 * Capability mask that CameraProvider passes for every model registered through this class, so
	 * all the listed models share one feature set.
	 */
	final static int CAPABILITIES = 21263;
		
	public CameraCompro(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword){
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * True selects the snapshot path instead of the MJPEG path. setBitOptions sets it from option
	 * 32, and getBitmap sets it after an MJPEG failure; it then stays true until setBitOptions
	 * runs again.
	 */
	boolean _bUseBackupUrl = false;
	
	@Override
	public void setBitOptions(int iBitOptions) {
		super.setBitOptions(iBitOptions);
		// Recomputed here, so setting new options also undoes a fallback that getBitmap chose
		// earlier.
		_bUseBackupUrl = isOptionSet(32);
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bIsVisible){
		Bitmap bitmap;
		bitmap = getLastFrameFromAudioFfmpeg();
		if(bitmap == null){
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE_MJPEG_MODE;
			if(_bUseBackupUrl){
				strUrl = m_strUrlRoot + URL_PATH_IMAGE_H264_MODE;
				// In snapshot mode ss.cgi is requested before the image. If that request returns
				// nothing, this frame is abandoned with null. The reply text itself is never read.
				String strUpdate = m_strUrlRoot + "/cgi-bin/view/ss.cgi";
				String strText = WebCamUtils.loadWebCamTextManual(strUpdate, getUsername(), getPassword(), 15000);
				if(strText == null)
					return null;
			}
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			// fall back to the snapshot url when the mjpeg url fails
			if(bitmap == null && !_bUseBackupUrl){
				// The flag is set before the recursive call, so the nested call takes the snapshot
				// branch and cannot recurse again; the recursion is at most one level deep. An
				// interrupted thread skips the retry and returns null.
				_bUseBackupUrl = true;
				if(!Thread.currentThread().isInterrupted()){
					if(!Thread.currentThread().isInterrupted())
						bitmap = getBitmap(iWidth, iHeight, bIsVisible);
				}
			}
		}
		return bitmap;
	}
	
	@Override
	public boolean gotoHomePosition(){
		String strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=home";
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return(strText != null);
	}

	@Override
	public boolean gotoPreset(int iPreset){
		String strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?gotoPresetPoint=" + iPreset;
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return(strText != null);
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bSuccess; 
		
		String strUrl = null;
		// Any direction other than these four leaves strUrl null, so the method returns false
		// without sending a request.
		switch(pan){
			case Left:
				strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=left";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=right";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=up";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=down";
				break;
		}
		
		if(strUrl != null){
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = (strText != null);
		}else{
			bSuccess = false;
		}
		
		return bSuccess;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean bSuccess; 
		
		String strUrl = null;
		// A zoom value other than IN or OUT sends nothing and yields false.
		switch(zoom){
			case IN:
				strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=rZoomIn";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=rZoomOut";
				break;
		}
		
		if(strUrl != null){
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = (strText != null);
		}else{
			bSuccess = false;
		}
		
		return bSuccess;
	}

	@Override
	public boolean setRelay(int iIndex, boolean on) {
		// The relay state maps to Enable=1 for on and Enable=0 for off.
		String strUrl = m_strUrlRoot + "/cgi-bin/view/digitalio.cgi?device=0&Enable=" + (on ? "1" : "0");
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return(strText != null);
	}
	
	@Override
	public AudioStub createAudio() {
		String strRecordUrl = m_strUrlRoot + "/cgi-bin/fifo.cgi";
		// The fifo.cgi record URL, the root and the credentials are handed to AudioComproIpSeries,
		// which handles the audio connection from then on.
		AudioComproIpSeries audioStub = new AudioComproIpSeries(m_strUrlRoot, strRecordUrl, getUsername(), getPassword());
		return audioStub;
	}
	
	/**
	 * Local brightness level. It starts at 10, moves in steps of 10 and is clamped to 10..100.
	 * From 10, a decrease gives max(10, 0) = 10; from 100, an increase gives min(100, 110) = 100.
	 */
	int m_iBrightness = 10;
	
	/**
	 * The array order fixes the index that getExtraButtonLabel maps to each label.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
		ExtraButtons.EXTRA_LABEL.PATROL,
	};
	
	/**
	 * -1 means the flip setting has not been read yet. After the first successful read it holds 0 or 1 and is
	 * not fetched again for this instance.
	 */
	int _iFlipMode = -1;
	
	// reads the camera's flip setting once, so it can be sent along with other camera settings
	String getFlipModeAppend(){
		String strFlipModePost = "";
		if(_iFlipMode < 0){
			String strUrl = m_strUrlRoot + "/cgi-bin/camera/camera.cgi";
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// The mode is 1 only when the text after the flip checkbox's value="0" attribute, up
			// to "/>", equals "checked". Otherwise it is 0. When no reply arrives it stays unread.
			String strFlipTrue = StringUtils.getValueBetween(strText, "flip\" type=\"checkbox\" value=\"0\" ", "/>");
			if(strText != null)
				_iFlipMode = (StringUtils.equals(strFlipTrue, "checked") ? 1 : 0);
		}
		// In mode 1 a "flip=0" line, ending in CRLF, is returned for the caller to append to its
		// POST body. In mode 0 an empty string is returned.
		if(_iFlipMode == 1)
			strFlipModePost = "flip=0\r\n";
		return strFlipModePost;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean bSuccess;
		String strText = null;
   	  String strParams = null;
   	  String strPost = null;
    	  
    	  boolean bBrightness = false;
		switch(extraLabel){
			case FOCUS_DECR:
				strParams = "/cgi-bin/view/cammove.cgi?move=nFocus";
				break; 
			case FOCUS_INCR:
				strParams = "/cgi-bin/view/cammove.cgi?move=fFocus";
				break; 
			case BRIGHTNESS_DECR:
				bBrightness = true;
				m_iBrightness = Math.max(10, m_iBrightness - 10);
				break; 
			case BRIGHTNESS_INCR:
				bBrightness = true;
				m_iBrightness = Math.min(100, m_iBrightness + 10);
				break;
			case LIGHT_OFF:
				// IR light changes are POSTed as CRLF-separated lines. The first one triggers the
				// one-time flip-mode read.
				strPost = "ir_control=0\r\n" + getFlipModeAppend();
				break; 
			case LIGHT_ON:
				strPost = "ir_control=1\r\n" + getFlipModeAppend();
				break; 
			case PATROL:
				strParams = "/cgi-bin/view/cammove.cgi?move=patrol";
				break;
			// Labels without a case return false before any request is sent.
			default:
				return false;
		}
    	  
		// Brightness is sent as a GET to bright.cgi, focus and patrol as GETs to cammove.cgi, and
		// the IR light as a POST to camera_setting.cgi. m_iBrightness has already changed even
		// when the request fails, so the local level can drift from the camera's.
		if(bBrightness){
	   	  String strUrl = m_strUrlRoot + "/cgi-bin/view/bright.cgi?b=" + m_iBrightness;
	   	  strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	   	  bSuccess = (strText != null);
		}else if(strParams != null){
	   	  String strUrl = m_strUrlRoot + strParams;
	   	  strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	   	  bSuccess = (strText != null);
		}else if(strPost != null){
		  String strUrl = m_strUrlRoot + "/cgi-bin/camera/camera_setting.cgi";
		  strText = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
		  bSuccess = (strText != null);
		}else{
		  bSuccess = false;
		}
		
		return bSuccess;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent(){
		return true;
	}
}
