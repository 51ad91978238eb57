/*
 * Drives Sony network cameras over HTTP. It gets frames either from one long-lived streaming
 * connection or from single-image URLs, and it sends pan, zoom, preset and alarm-output commands
 * as GET requests to CGI endpoints. getBitmap opens the stream and reads the response Content-Type
 * to choose JPEG, MPEG-4 or H.264 parsing. It keeps the connection in _s, _is and endMarker until
 * lostFocus closes and clears them. If a fresh stream yields no frame, m_bUseMjpeg is cleared and
 * later visible frames come from the single-image probe, which remembers the first working method
 * in _iBitmapMethod. AudioAxisSeries calls back setupRecordAudioAxis, which asks the camera where
 * to POST outgoing audio and in which codec.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Sony, SNC-RZ25 (pan/tilt) audio is in/out
 */
public class CameraSony extends CameraStubMpeg4 implements AudioAxisSeries.SetupRecordCallback {
	static final int CAPABILITIES = 53535;

    /**
     * Parsed in setCamInstance with 1 as the default; only values above 1 are appended to the
     * stream URL.
     */
    int m_iCamInstance;
    /**
     * Index 0..3 of the single-image method that last returned a bitmap; while it is -1, getBitmap
     * probes all four.
     */
    int _iBitmapMethod = -1;
    /**
     * Stays -1 until the first zoomKeyDown; after that it is 1 if the camera reports
     * FzMovementRange, else 0, and it is not probed again.
     */
    int _iPtzType = -1;
    /**
     * Set by setupRecordAudioAxis; once non-null, the inquiry is not repeated.
     */
    String _strUrlRecord;
    /**
     * While false, an H.264 stream is refused and frames fall back to single images.
     */
    boolean _bSupportH264 = false;
    /**
     * 0 means no supported codec was found and blocks record setup; 2 is set for g711_64 and 3 for
     * g726_32.
     */
    int _iRecordMimeType = 0;
    
    // jpeg,mjpeg (mjpeg jpeg options using this)
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    byte[] endMarker;	// rare case of end boundary marker

    /**
     * Starts at -1; if no Content-Type header arrives, it stays unrecognized and no stream branch
     * reads a frame.
     */
    int m_iVideoType;	// 0 = jpeg, 1 = mpeg4, 2 = h264
	/**
	 * Cleared when the stream is unusable; nothing here sets it back to true, so the fallback
	 * lasts for the life of this object.
	 */
	boolean m_bUseMjpeg;

    public CameraSony(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
    	super(provider, strUrlRoot, strUsername, strPassword);
    	getScaleState().setInitialScaleDown(1, 1);

    	m_bUseMjpeg = true; 
        m_iVideoType = -1;
    }

    @Override
    public void setCamInstance(String strCamInstance) {
    	super.setCamInstance(strCamInstance);

		m_iCamInstance = StringUtils.toint(strCamInstance, 1);
    }
    
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    	return new CameraProviderInterface.CompatibleMakeModel[] { 
    		new CameraProviderInterface.CompatibleMakeModel("GTC", "GTC SNC series", CAMERA_SONY_IP_CAM),
    		};
	}

    public static final String CAMERA_SONY_WEB_CAM = "Sony Web Cam";
    public static final String CAMERA_SONY_IP_CAM = "Sony IP Camera";
    public static final String CAMERA_SONY_SNC_RZ25 = "Sony SNC-RZ25";
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
        @Override
        public String getComment() {
        	return "Set JPEG and g726 32kbps audio codec in camera settings.";
        }
        @Override
        public boolean isDvr() {
        	return false;
        }
    }
    
    /**
     * %1$s is filled with getCamInstance() as given, unlike URL_PATH_MJPEG, which gets the parsed
     * number.
     */
    static final String URL_PATH_IMAGE_ONESHOT_RESOLUTION = "/oneshotimage%1$s";
    static final String URL_PATH_IMAGE_ONESHOT_RESOLUTION_1 = "/oneshotimage.jpg?resolution=%1$dx%2$d";
    static final String URL_PATH_IMAGE_VISIBLE = "/jpeg/vga.jpg";
    static final String URL_PATH_IMAGE_NOT_VISIBLE = "/jpeg/qvga.jpg";
    static final String URL_PATH_MJPEG = "/image%1$s";
    /**
     * Fetches one JPEG by method 0..3: the instance-suffixed oneshot URL, the oneshot URL with the
     * screen size as resolution, the QVGA path, or the VGA path. Any other index returns null
     * without a request. A success is recorded so later calls skip the probe.
     */
    public Bitmap getBitmapMethod(int iBitmapMethod, int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
     	Bitmap output = null;
     	String strUrl = null;
         switch(iBitmapMethod) {
         case 0:
            strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE_ONESHOT_RESOLUTION, getCamInstance());
            break;
         case 1:
            strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE_ONESHOT_RESOLUTION_1, iScreenWidth, iScreenHeight);
            break;
         case 2:
        	strUrl = m_strUrlRoot + URL_PATH_IMAGE_NOT_VISIBLE;
            break;
         case 3:
         	strUrl = m_strUrlRoot + URL_PATH_IMAGE_VISIBLE;
           break;
         }
	     if(strUrl != null) {
	    	 int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	        output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	        if(output != null)
	        	_iBitmapMethod = iBitmapMethod;
	     }
	    
        return output;
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    	Bitmap output = null;
    	
    	if(bIsVisible && m_bUseMjpeg) {
    		boolean bNewConn = false;
        	if(_s == null) {
        		bNewConn = true;
        		// Instance 1 or lower gives an empty suffix and the URL "/image"; instance 3 gives
        		// "/image3".
        		String strCamInstance = (m_iCamInstance > 1) ? Integer.toString(m_iCamInstance) : "";
        		String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, strCamInstance);
        		try {
	    			_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
	    			// Only the bare "/image" is retried as "/image1" after a 404; a URL that
	    			// already has a suffix is not retried.
	    			if(_s.getStatusCode() == 404 && StringUtils.equals(strCamInstance, "")) {
	    				// retry with explicit first camera instance
	    				WebCamUtils.close(_s);
		    			strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, "1");
		    			_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
	    			}
	    			_is = _s.getInputStream();
	    			List<Header> headers = _s.getResponseHeadersMap();
	    			endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
	    			String strContentType = WebCamUtils.getHeaderValue(headers, "Content-Type");
	    			// Matched by prefix, so parameters after the type are allowed; text/plain and
	    			// unknown types turn streaming off.
	    			if(strContentType != null) {
	    				if(strContentType.startsWith("text/plain")) {
	    					m_bUseMjpeg = false;
	    				}
	    				else if(strContentType.startsWith("image/jpeg")) {
	    					m_iVideoType = 0;
	    				}
	    				else if(strContentType.startsWith("video/mpeg")) {
	    					m_iVideoType = 1;
	    				}
	    				else if(strContentType.startsWith("video/h264")) {
	    					if(!_bSupportH264) {
	    						m_bUseMjpeg = false;
	    					}
	    					else {
	    						m_iVideoType = 2;
	    						setCodec(0, 0);
	    					}
	    				}
	    				else {
	    					m_bUseMjpeg = false;
	    				}
	    			}
        		}
        		catch(Exception e) {
        			Log.d(TAG, "create mjpeg connection failed", e);
    				lostFocus();
        		}
        	}
    		// m_bUseMjpeg is checked again because the header check above may have just cleared
    		// it.
    		if(_s != null && m_bUseMjpeg) {
    			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	    		try {
	    			if(m_iVideoType == 0) {
	    				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
	    			}
	    			else if(m_iVideoType == 1) {
	    				ByteBuffer bbSrc = getVideoByteBuffer(153600);
	    				byte[] buf = bbSrc.array();
	    				// The stream's first start code is discarded on a new connection and
	    				// written back at buf[0..2] on every call, so each decode begins with a
	    				// start code.
	    				if(bNewConn) {
	    					// skip the leading start code
	    					int iRead = ResourceUtils.skipBytes(_is, 3);
	    					if(iRead < 3)
	    						throw new EOFException();
	    				}
	    				buf[0] = 0;
	    				buf[1] = 0;
	    				buf[2] = 1;
	    				int iLength = 3;
	    				// A new connection gets two tries because its first decode may come out
	    				// gray; an existing one gets one.
	    				int iMaxTries = bNewConn ? 2 : 1;
	    				for(int i = 0; i < iMaxTries && !WebCamUtils.isThreadCancelled(); i++) {
	    					// Reads up to the MPEG-4 VOP start code (00 00 01 B6), then up to the
	    					// next pattern match; the decode leaves out the trailing 3 bytes.
	    					int iRead = ResourceUtils.readIntoBufferUntilBytes(_is, buf, iLength, (byte) 0, (byte) 0, (byte) 1, (byte) -74);
	    					if(iRead < 0)
	    						break;
	    					iLength += iRead;
	    					iRead = ResourceUtils.readIntoBufferUntilBytes(_is, buf, iLength, (byte) 0, (byte) 0, (byte) 1, (byte) -1);
	    					if(iRead < 0)
	    						break;
	    					iLength += iRead;
	    					output = decodeVideoFrame(bbSrc, 0, iLength - 3, iScreenWidth, iScreenHeight);
	    					// A new connection rejects a gray frame and tries again; an existing
	    					// connection accepts any non-null frame.
	    					if(output != null && (!bNewConn || !Mpeg4Utils.isFfmpegGray(output)))
	    						break;
	    				}
	    			}
	    			else if(m_iVideoType == 2) {
	    				ByteBuffer bbSrc = getVideoByteBuffer(1024000);
	    				byte[] buf = bbSrc.array();
	    				if(bNewConn) {
	    					// skip the leading start code
	    					int iRead = ResourceUtils.skipBytes(_is, 4);
	    					if(iRead < 4)
	    						throw new EOFException();
	    				}
	    				buf[0] = 0;
	    				buf[1] = 0;
	    				buf[2] = 0;
	    				buf[3] = 1;
	    				int iLength = 4;
	    				// Reads at most 25 NAL units per call, each delimited by the next 00 00 00
	    				// 01 start code.
	    				int iMaxTries = 25;
	    				for(int i = 0; i < iMaxTries && !WebCamUtils.isThreadCancelled(); i++) {
	    					int iRead = ResourceUtils.readIntoBufferUntilBytes(_is, buf, iLength, (byte) 0, (byte) 0, (byte) 0, (byte) 1);
	    					if(iRead < 0)
	    						break;
	    					// NAL type is the low 5 bits of the first byte after the start code,
	    					// taken before iLength moves past the unit; for example 0x06 gives 6
	    					// (SEI) and 0x67 gives 7.
	    					byte bNal = (byte) (buf[iLength] & 0x1f);
	    					iLength += iRead;
	    					// decode accumulated NAL units once an SEI unit follows enough data
	    					if(bNal == 6 && iLength >= 1000) {
	    						output = decodeVideoFrame(bbSrc, 0, iLength - 4, iScreenWidth, iScreenHeight);
	    						// Accumulated units are dropped after every decode attempt, even a
	    						// failed one; buf[0..3] still holds the start code.
	    						iLength = 4;
	    						if(output != null && (!bNewConn || !Mpeg4Utils.isFfmpegGray(output)))
	    							break;
	    					}
	    				}
	    			}
	    		}
	    		catch(Exception e) {
	    			Log.d(TAG, "read sony h264 failed", e);
	    			lostFocus();
				}
    		}
    		// Only a fresh connection triggers the fallback. The recursive call cannot loop,
    		// because m_bUseMjpeg is now false and it goes to the single-image branch.
    		if(output == null && bNewConn) {
    			// fall back on single jpeg requests
    			m_bUseMjpeg = false;
    			lostFocus();
    			if(!Thread.currentThread().isInterrupted()) {
    				output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
    			}
    		}
        }
        else if(_iBitmapMethod == -1) {
        	for(int i = 0; i <= 3; i++) {
		        output = getBitmapMethod(i, iScreenWidth, iScreenHeight, bIsVisible);
	    		if(output != null)
	    			break;
        	}
        }
        else {
            // A failing remembered method returns null but stays remembered.
            return getBitmapMethod(_iBitmapMethod, iScreenWidth, iScreenHeight, bIsVisible);
       }
        return output;
    }

    @Override
    public void lostFocus() {
    	// Both are nulled so the next visible getBitmap reconnects with bNewConn true and re-reads
    	// the headers.
    	CloseUtils.close(_is);
    	_is = null;
    	WebCamUtils.close(_s);
    	_s = null;
    }

   @Override
    public boolean gotoHomePosition() {
	   String strUrl = m_strUrlRoot + "/command/presetposition.cgi?HomePos=ptz-recall";
        // Success means only that response text came back; its content is not checked.
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        boolean bRet = (strHtml != null);
        return bRet;
    }
    @Override
    public boolean gotoPreset(int iPreset) {
    	String strUrl = m_strUrlRoot + "/command/presetposition.cgi?PresetCall=" + iPreset + ",10";
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        boolean bRet = (strHtml != null);
        return bRet;
    }
    @Override
    public boolean setPreset(int iPreset) {
    	String strName = "Preset" + iPreset;
    	// Stores the preset under the name "PresetN"; for iPreset 3 this sends
    	// PresetSet=3%2CPreset3, where %2C is a URL-encoded comma.
    	String strUrl = m_strUrlRoot + "/command/presetposition.cgi?PresetSet=" + iPreset + "%2C" + strName + "&PresetClear=&PresetNo=" + iPreset + "&prename=" + strName;
    	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        boolean bRet = (strHtml != null);
        return bRet;
    }

    @Override
    public boolean panKeyDown(PanDirection pan) {
    	boolean bRet = false;
    	String strUrl = null;
    	// Any direction other than these four returns false without a request.
    	switch(pan) {
    	case Left:
    		strUrl = m_strUrlRoot + "/command/ptzf.cgi?relative=0405";
    		break;
    	case Right:
    		strUrl = m_strUrlRoot + "/command/ptzf.cgi?relative=0605";
    		break;
    	case Up:
    		strUrl = m_strUrlRoot + "/command/ptzf.cgi?relative=0805";
    		break;
    	case Down:
    		strUrl = m_strUrlRoot + "/command/ptzf.cgi?relative=0205";
    		break;
    	}
    	if(strUrl != null) {
	        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	        bRet = (strHtml != null);
    	}
		return bRet;
    }
    
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
    	boolean bRet = false;
    	// If the inquiry fails, the null text gives type 0, and that choice also sticks.
    	if(_iPtzType < 0) { 
        	// determine capabilities
        	String strUrl = m_strUrlRoot + "/command/inquiry.cgi?inqjs=focuszoom";
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if(StringUtils.contains(strHtml, "FzMovementRange")) {
            	_iPtzType = 1;
            }
            else {
            	_iPtzType = 0;
            }
    	}
    	String strUrl = null;
    	// Type 1 zooms through focuszoom.cgi by ±1000 relative steps; type 0 uses ptzf.cgi codes.
    	if(_iPtzType == 1) {
	    	switch(dir) {
	    	case IN:
	    		strUrl = m_strUrlRoot + "/command/focuszoom.cgi?FzMove=zoom,relative,1000";
	    		break;
	    	case OUT:
	    		strUrl = m_strUrlRoot + "/command/focuszoom.cgi?FzMove=zoom,relative,-1000";
	    		break;
	    	}
    	}
    	else {
    		switch(dir) {
	    	case IN:
	    		strUrl = m_strUrlRoot + "/command/ptzf.cgi?Relative=1101";
	    		break;
	    	case OUT:
	    		strUrl = m_strUrlRoot + "/command/ptzf.cgi?Relative=1001";
	    		break;
	    	}
    	}
    	if(strUrl != null) {
	        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	        bRet = (strHtml != null);
    	}
    	return bRet;
    }
    
    @Override
    public void setupRecordAudioAxis() {
    	// Passed to initializeRecord as the record sample size.
    	final int iRecordSampleSize = 500;
    	// determine where to POST audio
		if(_strUrlRecord == null) { 
	    	String strUrl = m_strUrlRoot + "/command/inquiry.cgi?inqjs=system&inqjs=camera";
	        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	        // <InquiryReply result="ok">AudioOutFunc="1"</InquiryReply>
	        int iAudioTypeIndex = StringUtils.toint(StringUtils.getValueBetween(strHtml, "AudioOutFunc=\"", "\""), -1) - 1;
	        if(iAudioTypeIndex >= 0) {
	        	String strAudioOutTypes = StringUtils.getValueBetween(strHtml, "AudioOutSupportedCodec=\"", "\"");
	        	if(strAudioOutTypes != null) {
	                String[] arr = strAudioOutTypes.split("/");	//"g726_32/g711_64/permission"
	                if(arr != null && iAudioTypeIndex < arr.length) {
	            		String strAudioType = arr[iAudioTypeIndex];
	            		// The URL is kept even for an unsupported codec such as "permission"; type
	            		// stays 0, so setup is skipped and never retried.
	            		_strUrlRecord = m_strUrlRoot + String.format("/audio-out/%1$s.cgi", strAudioType);
	                	if("g726_32".equals(strAudioType)) {
	                		_iRecordMimeType = 3;
	                	}
	                	if("g711_64".equals(strAudioType)) {
	                		_iRecordMimeType = 2;
	                	}
	                }
	        	}
	        }
		}
        if(_strUrlRecord != null && _iRecordMimeType != 0) {
        	// The cast relies on _audio having come from createAudio, which builds an
        	// AudioAxisSeries.
        	AudioAxisSeries audio = (AudioAxisSeries)_audio;
        	audio.initializeRecord(_strUrlRecord, _iRecordMimeType, iRecordSampleSize);
        }
    }
    
    @Override
    public AudioStub createAudio() {
    	String strUrlPlayback = m_strUrlRoot + "/audio";
    	// Default record URL for g726_32; it is used until setupRecordAudioAxis finds the camera's
    	// own codec through the callback registered below.
    	String strUrlRecord = m_strUrlRoot + "/audio-out/g726_32.cgi";
    	AudioAxisSeries output = new AudioAxisSeries(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
    	output.setSetupRecordCallback(this);
    	return output;
    }
    
    /**
     * Two extra buttons, mapped to alarm outputs 1 and 2 in extraButtonKeyDown.
     */
    final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
    	ExtraButtons.EXTRA_LABEL.TRIGGER_ON, ExtraButtons.EXTRA_LABEL.TRIGGER2_ON,
    	};
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
    	return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
    	boolean bRet = false;
    	String strUrl = null;
    	// Any other label returns false without sending a request.
    	switch(extra) {
    	case TRIGGER_ON:
    		strUrl = m_strUrlRoot + "/command/main.cgi?Trigger=alarmout1";
    		break;
    	case TRIGGER2_ON:
    		strUrl = m_strUrlRoot + "/command/main.cgi?Trigger=alarmout2";
    		break;
    	}
    	if(strUrl != null) {
	        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	        bRet = (strHtml != null);
    	}
    	
    	
    	return bRet;
    }
    
}
