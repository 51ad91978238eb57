/*
 * Drives a camera that serves single JPEG snapshots and an MJPEG stream over HTTP, plus an RTSP
 * session for audio. getBitmap first asks getLastFrameFromAudioFfmpeg for a frame. If there is
 * none, it fetches a one-off snapshot when the view is hidden, or reads the next frame from the
 * persistent MJPEG connection held in _s and _is when visible. lostFocus closes that connection,
 * and getBitmap reopens it lazily on the next visible call. Extra buttons open light and motion
 * menus whose entries map to camera form URLs.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraYCam extends CameraInterface.Stub
{
	public static final String CAMERA_YCAM = "Y-Cam";
	public static final String CAMERA_YCAM_AAC = "Y-Cam (amr)";
	public static final String CAMERA_YCAM_BULLET_SD = "Y-Cam Bullet SD";

	static final int CAPABILITIES = 4097;
	
	static final String URL_PATH_IMAGE = "/snapshot.jpg";
	static final String URL_PATH_MJPEG = "/stream.jpg";
	/**
	 * Fallback marker passed to CameraUtils.getEndMarkerFromHeaders together with the stream's
	 * response headers.
	 */
	static final byte END_MARKER[] = "--vi".getBytes();
	
	/**
	 * Top-level extra buttons; each label opens a submenu that getExtraButtonList resolves.
	 */
	static final EXTRA_LABEL g_extraLabels[] = {
		EXTRA_LABEL.LIGHT_OPTIONS, 
		EXTRA_LABEL.MOTION_OPTIONS
	};

	static final EXTRA_LABEL g_extraLabelsLight[] = {
		EXTRA_LABEL.LIGHT_OFF, 
		EXTRA_LABEL.LIGHT_ON, 
		EXTRA_LABEL.LIGHT_AUTO, 
	};

	public CameraYCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() { 
			return "Select AMR audio codec in camera settings. Audio may take some time to start.";
		}

	};

	/**
	 * Open MJPEG connection and its stream, shared across getBitmap calls; null means nothing is
	 * open, so the next visible getBitmap creates one.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	
	/**
	 * Frame boundary for the current connection, recomputed each time a connection opens.
	 */
	byte endMarker[];
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		Bitmap bmp = getLastFrameFromAudioFfmpeg();
		
        if(bmp == null)
        {
	        if(!bIsVisible)
	        {
				// in background, fetch single snapshots instead of keeping the stream open
				lostFocus();
	
	            String strUrl = m_strUrlRoot + URL_PATH_IMAGE;

	            int iScaleDown = getScaleState().getScaleDown(bIsVisible);   
	        	bmp = WebCamUtils.loadWebCamBitmapManual(
	        			strUrl, 
	        			getUsername(), 
	        			getPassword(), 
	        			iScaleDown
	        			);
	        }
	        else
	        {
	    		// Connect only when no connection is open; a failure leaves _s null, so this call
	    		// returns null and the next one retries.
	    		if(_s == null)
	    		{
	    			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
	    			
	    			try{
	    				_s = WebCamUtils.createSocketResponse(
	    						strUrl, 
	    						getUsername(), 
	    						getPassword(), 
	    						null, 
	    						WebCamUtils.READ_TIMEOUT,
	    						null, 
	    						true
	    						);
	    				
			        	_is = _s.getInputStream();	        	
			        	
			    		List<Header> headers = _s.getResponseHeadersMap();
			    		endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);

	    			}catch(Exception ex){
	    				Log.d(TAG, "create mjpeg connection failed", ex);
	    			}
	    		}    	
	    		
	        	if(_s != null)
	        	{	            	
	                int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	                
	        		// Read errors are swallowed; bmp stays null and the check below drops the
	        		// connection.
	        		try{
	           			bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(
		        		_is, 
		        		false, 
		        		iScaleDown, 
		        		endMarker,
		        		null,
		        		0
		        		);
		        	}catch(Exception ex){
		        	}

	        		
		    		// Closing on a null frame or an interrupt forces a fresh connection next time
		    		// instead of reading on from a broken or half-read stream.
		    		if(bmp == null || Thread.currentThread().isInterrupted())
		    			lostFocus();
	        	}	
	        }
        }

		return bmp;
	}
	
	@Override
	public void lostFocus() 
	{
		// The stream is closed before the socket response, and both are nulled so getBitmap knows
		// to reconnect.
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public AudioStub createAudio() {
		// Chooses between two SDP paths depending on NetworkUtils.wasHasSpeed().
		String strUrl = m_strUrlRoot + (NetworkUtils.wasHasSpeed() ? "/live_mpeg4.sdp" : "/live_mpeg4_1.sdp");
		AudioFfmpeg audioStubNew = new AudioFfmpeg(strUrl, getUsername(), getPassword());
		// Video retrieval is turned on unless option 32 is set.
		if(!isOptionSet(32))
			audioStubNew.setRetrieveVideo(true);
		return audioStubNew;
	}
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int iButton) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// Any label other than the two menus in g_extraLabels yields null.
		EXTRA_LABEL[] extras = null;

		if(EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			extras = g_extraLabelsLight;

		else if(EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			extras = ExtraButtons.g_extraLabelsMotion;

		return extras;
	}
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		String strUrl = null;

		// Each light mode sets BWCTRL and LEDCTRL to the same value (0, 1 or 2), while motion
		// toggles ENABLE between 0 and 1.
		switch(extra)
		{
		case LIGHT_OFF: strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=0&LEDCTRL=0"; break;
		case LIGHT_ON: strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=1&LEDCTRL=1"; break;
		case LIGHT_AUTO: strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=2&LEDCTRL=2"; break;

		case MOTION_OFF: strUrl = m_strUrlRoot + "/form/setAlarm?ENABLE=0"; break;
		case MOTION_ON: strUrl = m_strUrlRoot + "/form/setAlarm?ENABLE=1"; break;
		}
		
		// Success means only that a response body came back within 15000 ms; its content is not
		// checked.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		boolean bOk = strHtml != null;
		
		return bOk;
	}	
	
	/**
	 * True because hidden and visible views take different fetch paths, snapshot versus stream.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

}
