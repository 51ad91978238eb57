/*
 * Drives a family of network cameras over HTTP. It fetches frames, sends pan, preset and home
 * commands, opens two-way audio, and maps extra buttons to camera settings requests. While the
 * view is visible, frames come from a kept-open MJPEG stream; otherwise they come from single JPEG
 * snapshots. The open stream, its input stream and its frame end marker stay in fields between
 * getBitmap calls until lostFocus releases them. A failed or empty first stream read turns
 * streaming off for this instance until setBitOptions runs again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraHamaEdimaxLogilink extends CameraInterface.Stub {
	public static final String CAMERA_HAMA_M360 = "Hama M360";
	public static final String CAMERA_EDIMAX_IC7000 = "Edimax IC-7000";
	public static final String CAMERA_EDIMAX_IC7010 = "Edimax IC-7010PTn";
	public static final String CAMERA_EDIMAX_IC1520 = "Edimax IC-1520";
	public static final String CAMERA_PLANET_ICA	= "Planet ICA-M220";
	public static final String CAMERA_PLANEX_CSWMV04 = "Planex CS-WMV04";
	public static final String CAMERA_PROCCTV_CAMVIEW_H = "PROCCTV CamView H Series";
	public static final String CAMERA_INTELLINET_NSC18	= "Intellinet NSC18";
	public static final String CAMERA_LOGILINK_WC0004	= "Logilink WC0004A";
	public static final String CAMERA_LOGILINK_WC0007	= "Logilink WC0007";	
	
	public static final String CAMERA_MICRONET_SP5532SPSW = "Micronet SP5532SP/SW";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Intellinet", "Intellinet NSC18", "Planet ICA-M220"),
				new CameraProviderInterface.CompatibleMakeModel("Planet", "Planet HM220W", "Planet ICA-M220")
		};
	}
	
	/**
	 * Passed unchanged to every CameraProvider built from this class.
	 */
	final static int CAPABILITIES = 20495;
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub
    {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
    }	    

	/**
	 * Neither path has format specifiers, so the String.format calls in getBitmap return them
	 * unchanged and ignore the username and password arguments.
	 */
	static final String URL_PATH_MJPEG = "/snapshot.cgi";
	static final String URL_PATH_IMAGE = "/snapshot.jpg";
	
	public CameraHamaEdimaxLogilink(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Only the starting factor; getBitmap asks the scale state for the current factor on every
		// call.
		getScaleState().setInitialScaleDown(2, 2);
	}
	
	/**
	 * Picks stream or snapshot. Starts true, and is cleared by option bit 32 in setBitOptions or
	 * by a failed or empty first stream read in getBitmap.
	 */
	boolean m_bUseMjpeg = true ;

	@Override
	public void setBitOptions(int bitOptions) {
		super.setBitOptions(bitOptions);
		// Recomputed on each call, so setting options again turns streaming back on after a
		// fallback unless bit 32 is set.
		m_bUseMjpeg = !isOptionSet(32);
	}

	/**
	 * Stream state shared by getBitmap and lostFocus: a non-null _s means a connection is open,
	 * and _is and endMarker belong to it.
	 */
	WebCamUtils.CreateSocketResponse _s;	
	InputStream _is;
	byte[] endMarker;
		
	/**
	 * Returns one frame or null. When visible with streaming on, it reuses or opens the stream and
	 * reads the next frame; otherwise it closes any stream and downloads one snapshot at the
	 * current scale.
	 */
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		Bitmap b = null;

		if (bIsVisible && m_bUseMjpeg) {
			boolean bNewConn = false;
			if (_s==null) {
				bNewConn = true;
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword());
				
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// Taken from the response headers so the frame reader knows where each image
					// ends.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, CameraInterface.END_MARKER_BINARY);
				} catch (Exception ex) {
					Log.d(TAG, "create mjpeg connection failed", ex);
					// _s stays null, so the read block below is skipped and this call returns
					// null; later calls take the snapshot branch.
					m_bUseMjpeg = false;
				}
			}
			
			if (_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					b = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception ex) {
					
				}
				// A failed read or an interrupted thread closes the connection, so the next call
				// opens a fresh one instead of reading from an unknown stream position.
				if (b==null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
				// a fresh mjpeg connection that yields nothing: fall back to single snapshots
				if (bNewConn && b==null) {
					m_bUseMjpeg = false;
					// The nested call sees m_bUseMjpeg false and takes the snapshot branch, so it
					// recurses at most once; it is skipped when interrupted so a stopping thread
					// starts no new download.
					if (!Thread.currentThread().isInterrupted()) {
						b = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}				
		}
		else {
			// Closes any open stream so none is left idle while snapshots are used, for example
			// when the view is hidden.
			lostFocus();
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			b = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}

		return b;
	}
	
	@Override
	public void lostFocus() {
		// Nulling the fields after closing is what makes getBitmap open a new connection next
		// time.
		CloseUtils.close(_is); _is = null;
		WebCamUtils.close(_s); _s = null;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// True because getBitmap streams only when bIsVisible is true and takes a snapshot
		// otherwise.
		return true;
	}
	
	@Override
	public boolean gotoHomePosition() {
    	String strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=center";
    	int TIMEOUT = 15000;
    	String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, TIMEOUT);
    	// Success only means some response text came back; its content is not checked.
    	boolean bSuccess = strResponse != null;
		return bSuccess;
	}
    
	@Override
	public boolean gotoPreset(int iPresetOneBased) {
    	// The camera index is zero-based: preset 1 sends 0, preset 3 sends 2.
    	String strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?gotoserverpresetIndex=" + (iPresetOneBased-1);
    	int TIMEOUT = 15000;
    	String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, TIMEOUT);
    	boolean bSuccess = strResponse != null;
		return bSuccess;
	}  
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bHandled = false;
		
		String strUrl = null;
        switch (pan) {
        case Left:
        	strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=left&ptspeed=20";
        	break;	        	
        case Right:
        	strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=right&ptspeed=20";
        	break;	        	
        case Up:
        	strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=up&ptspeed=20";
        	break;	        	
        case Down:
        	strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=down&ptspeed=20";
        	break;	        	
        }
        
        // Only the four listed directions build a URL; any other returns false with no request.
        // The response is ignored, so true only means a request was sent.
        if (strUrl != null) {
        	int TIMEOUT = 15000;
        	WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, TIMEOUT);
        	bHandled = true;
        }
    	
		return bHandled;
	}
	
	@Override
	public AudioStub createAudio() {
		// Playback and record use separate endpoints, both handed to AudioEdimaxGsm0610 with the
		// same credentials.
		String strUrlPlayback = m_strUrlRoot + "/camera-cgi/audio/receive.cgi";
		String strUrlRecord = m_strUrlRoot + "/camera-cgi/audio/transmit.cgi";
		AudioStub audio = new AudioEdimaxGsm0610(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		return audio;
	}
	
	///////////////////////////////////////
	// EXTRA BUTTONS
	
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MORE_OPTIONS
	};
	/**
	 * Maps a one-based button position onto the three top-level labels; MORE_OPTIONS leads to the
	 * sub-list below.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndexOneBased) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndexOneBased);
	}

	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsMore = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.MODE_DECR,
		ExtraButtons.EXTRA_LABEL.MODE_INCR
	};
		
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strExtraLabel) {
		// Returns null for any string that matches none of the three top-level labels. The motion
		// and light lists are shared from ExtraButtons, while the more list belongs to this
		// driver.
		ExtraButtons.EXTRA_LABEL[] labels = null;
		if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strExtraLabel)) {
			labels = ExtraButtons.g_extraLabelsMotion;
		}
		else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strExtraLabel)) {
			labels = ExtraButtons.g_extraLabelsLight;
		}
		else if (ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strExtraLabel)) {
			labels = g_extraLabelsMore;
		}

		return labels;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		String strUrl = null;
		// Light and motion buttons write camera settings through the form endpoint; MODE_DECR and
		// MODE_INCR reuse the PTZ endpoint with zoom values 0 and 1.
		switch (extraLabel) {
		case LIGHT_OFF: {
			strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=0";
		}
		break;			
		case LIGHT_ON: {
			strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=1";
		}
		break;		
		case MOTION_OFF: {
			strUrl = m_strUrlRoot + "/form/enet?enet_source=md.asp&enet_avs_md_enable=No";
		}
		break;	
		case MOTION_ON: {
			strUrl = m_strUrlRoot + "/form/enet?enet_source=md.asp&enet_avs_md_enable=Yes";
		}
		break;	
		case MODE_DECR: {
			strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?zoom=0";
		}
		break;	
		case MODE_INCR: {
			strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?zoom=1";
		}
		break;			
		default:
			break;
		}
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Always reports true; the outcome of the request is not checked.
		return true;
	}
}
