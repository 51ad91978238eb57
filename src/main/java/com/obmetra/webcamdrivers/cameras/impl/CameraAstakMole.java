/*
 * Drives a pan/tilt network camera over HTTP. getBitmap first tries the base class's last ffmpeg
 * frame and otherwise fetches a JPEG snapshot, and createAudio opens an RTSP stream. Pan, preset,
 * scan and infrared actions each send one authenticated GET under m_strUrlRoot, and any non-null
 * reply counts as success. The nested provider registers the model with its capability mask and a
 * note shown to users.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAstakMole extends CameraInterface.Stub {

	public static final String CAMERA_ASTAK_MOLE = "Astak Mole"; 
	/**
	 * Snapshot path appended to m_strUrlRoot, fetched only when no stream frame is available.
	 */
	static final String URL_PATH_IMAGE = "/tmpfs/auto.jpg";
	
	/**
	 * Capability bit mask passed unchanged to the provider base class.
	 */
	static final int CAPABILITIES = 36879;
	
	/**
	 * Array order sets the extra-button index mapping: index 0 gives PAN_HORZ and index 4 gives
	 * LIGHT_ON.
	 */
	static final EXTRA_LABEL[] g_extraLabels = {
    	EXTRA_LABEL.PAN_HORZ,
    	EXTRA_LABEL.PAN_VERT,
    	EXTRA_LABEL.STOP,
    	EXTRA_LABEL.LIGHT_OFF,
    	EXTRA_LABEL.LIGHT_ON,
	};	
	
	public CameraAstakMole(CameraProviderInterface cameraProvider,
			String strUrlRoot, 
			String strUsername,
			String strPassword) {		
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		
	}


	@Override	
	public Bitmap getBitmap(int iScreenWidth,
						    int iScreenHeight,
						    boolean bIsVisible){		
		
		// Prefer the latest frame from the stream; fall back to a snapshot.
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();
		// A null frame means no stream frame is ready, so an HTTP snapshot is loaded instead.
		if (bitmap == null) {
			String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
			// The scale-down factor depends on whether the view is visible and is passed to the
			// loader to shrink the decoded image.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);			
		
		}
		return bitmap;

	}


	@Override
	public boolean gotoHomePosition() {
		// Home is preset number 0, so this sends the same request as gotoPreset(0).
		String strUrl = m_strUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=0";
		String strReply = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		// Only a non-null reply is checked, not its content, with a timeout of 15*1000 (15000).
		return (strReply != null);
	}
	
	@Override
	public boolean gotoPreset(int id) {
		String strUrl = m_strUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=" + id;
		String strReply = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		return (strReply != null);
	}	
	
	@Override
	public boolean setPreset(int id) {
		String strUrl = m_strUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=1&-number=" + id;
		String strReply = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15*1000);
		return (strReply != null);
	}		
	
	@Override
	public boolean panKeyDown(PanDirection direction){
		boolean retVal = false;
		String strUrl = null;
		// Any direction other than the four listed leaves strUrl null, so no request is sent and
		// false is returned.
		switch (direction) {
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzctrlleft.cgi";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzctrlright.cgi";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzctrlup.cgi";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzctrldown.cgi";
			break;
		}
		
		if (strUrl != null){
			String strReply = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			retVal = (strReply != null) ? true : false;
		}			
		return retVal;
	}	        
	
	
    @Override
    public AudioStub createAudio(){
    	String strUrl = m_strUrlRoot + "/iphone.mov";	
    	AudioFfmpeg audioStub = new AudioFfmpeg(strUrl, getUsername(), getPassword());
	    // Unless option 32 is set, the stream is also told to retrieve video.
	    if (!isOptionSet(32))
	    	audioStub.setRetrieveVideo(true);	    	
    	return audioStub;
    }	
	
    
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int index){
		// Maps a button index onto g_extraLabels through the shared helper.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}	    
	
	@Override
    public boolean extraButtonKeyDown(EXTRA_LABEL eLabel) {
		boolean bRet = false;
		String strUrl = null;

		switch(eLabel){
        case PAN_HORZ:		
        	// The scan commands use step=0, and STOP sends act=stop.
        	strUrl = m_strUrlRoot + "/ptzctrl.cgi?-step=0&-act=hscan"; 
			break;			
		case PAN_VERT:
        	strUrl = m_strUrlRoot + "/ptzctrl.cgi?-step=0&-act=vscan"; 
			break;			
		case STOP:
        	strUrl = m_strUrlRoot + "/ptzctrl.cgi?-step=0&-act=stop"; 
			break;			
		case LIGHT_OFF:
        	strUrl = m_strUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=close"; 
			break;
		case LIGHT_ON:
        	strUrl = m_strUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=open"; 
			break;
			
		default:
			break;		
		}
		// All labels share this single request, and success is judged only by a non-null reply.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		bRet = (strHtml != null) ? true : false;	
		
		return bRet;
	}
	
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory,
				String strModel) {
			super(strCategory,
				  strModel,
				  CAPABILITIES);	
		}
		@Override
		public String getComment(){
			// Note shown for this model, since the RTSP audio stream can be slow to start.
			return "Audio may take some time to start.";
		}
	}



}
