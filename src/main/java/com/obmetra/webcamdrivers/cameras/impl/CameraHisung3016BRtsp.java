/*
 * Streams video over RTSP from a DVR or a single camera, and drives pan, tilt, zoom and presets
 * over a separate TCP control session through CameraHisung3016B helpers. setCamInstance splits the
 * instance text into a 0-based channel and stream; getRtspUrl turns these into the RTSP path, and
 * the PTZ methods pass the channel. The control socket, its session ids and the keep-alive time
 * are shared state. preparePtz opens them on first PTZ use, getBitmap sends keep-alives while
 * frames are fetched, and a failed keep-alive or lostFocus closes the socket. The two providers
 * differ only in whether the instance text holds a channel.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.net.Socket;

public class CameraHisung3016BRtsp extends CameraStubRtsp {
	public static final String CAMERA_HISUNG_DVR_RTSP = "HISUNG 3016B DVR w/ RTSP Port";	
	public static final String CAMERA_ICSEE_APP_RTSP = "ICSee Camera (RTSP)";
	
	/**
	 * Format arguments are the URL-encoded username and password, the 1-based channel, and the
	 * stream number exactly as getRtspUrl passes it.
	 */
	static final String URL_PATH_RTSP = "/user=%1$s&password=%2$s&channel=%3$d&stream=%4$d.sdp?real_stream--rtp-caching=100";
	
	static final String TAG = CameraHisung3016BRtsp.class.getSimpleName(); 

	static final int CAPABILITIES = 37149;

	/**
	 * Zero-based stream index from the instance text; getRtspUrl inserts it unchanged for the
	 * visible stream.
	 */
	int _iStream0Based;
	/**
	 * Zero-based channel kept as text; the PTZ calls send it 0-based, and getRtspUrl adds one.
	 */
	String m_strChannel0Based;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel oCompatibleMakeModels[] = {
				new CameraProviderInterface.CompatibleMakeModel("Anran", "VGB101-IP", CAMERA_HISUNG_DVR_RTSP),
				new CameraProviderInterface.CompatibleMakeModel("Anran", "Anran 24NB-IP", CAMERA_HISUNG_DVR_RTSP),
				new CameraProviderInterface.CompatibleMakeModel("ELP", "ELP-IP1881", CAMERA_ICSEE_APP_RTSP),
		};

		return oCompatibleMakeModels;
	}
	  
	/**
	 * DVR provider; its single port override, "TCP", is the key preparePtz reads for the control
	 * port.
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
	    	super(strCategory, strModel, CAPABILITIES);
	    }    
	    
		@Override
		public String getComment() {
			return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
		}			
	    
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		  
		@Override
	    public String getPortOverrideName(int iIndex) { 
	    	return "TCP";
	    }		
	}

	/**
	 * Single-camera variant: isDvr() returning false makes setCamInstance fix the channel at 0 and
	 * read the instance text as the stream.
	 */
	static public class CameraProvider2 extends CameraProvider {
		 public CameraProvider2(String strCategory, String strModel) {
		    	super(strCategory, strModel);
	    }    

		@Override
		public boolean isDvr() {
			return false;
		}		
		
		@Override
		public String getComment() {
			return "Enter stream in Ch.# field.";
		}		
	}	

	/**
	 * Control connection opened on first use for PTZ and keep-alives; null means closed, and
	 * preparePtz reopens it.
	 */
	Socket _sControl = null;
	byte[] m_byteSessionId;
	String m_strSessionId;
	/**
	 * Time of the last successful keep-alive or control connect, in milliseconds; 0 until the
	 * first connect.
	 */
	long lLastKeepAlive = 0;
	
	public CameraHisung3016BRtsp(CameraProviderInterface oProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(oProvider, strUrlRoot, strUsername, strPassword);
	}
	
	
    @Override
    public void setCamInstance(String strCamInstance) {
    	super.setCamInstance(strCamInstance);
    	   	
    	if(getProvider().isDvr()) {
    		Ptr<Integer> oStream = new Ptr<Integer>();
    		// If "3,2" yields channel 3 and stream 2 as the provider comment describes, the fields
    		// become "2" and 1, and the URL carries channel=3&stream=1.
    		int iChannel = CameraUtils.getChannelAndStream(strCamInstance, oStream, 1, 2)-1;
    		m_strChannel0Based = StringUtils.toString(iChannel);
    		
    		_iStream0Based = oStream.get()-1;
    	} else {
    		m_strChannel0Based = StringUtils.toString(0);
    		// Non-DVR: the channel is fixed at 0, and the entered number minus one becomes the
    		// stream index.
    		_iStream0Based = CameraUtils.getChannelAndStream(strCamInstance, null, 2, 1)-1;
    	}
    }    
	
	@Override
	protected String getRtspUrl(int w, int h, boolean bIsVisible) {
		
		int iChannel = StringUtils.toint(m_strChannel0Based)+1;
		// Frames fetched while not visible always use stream index 1, whatever stream was
		// configured.
		int iStream = bIsVisible ? _iStream0Based : 1;
		
		String strUrl = m_strUrlRoot+String.format(URL_PATH_RTSP, getUsernameUrlEncoded(), getPasswordUrlEncoded(), iChannel, iStream);
		// Rewrites the HTTP-style root into an RTSP URL; the credentials are also placed in the
		// path by the format above.
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}
	
	@Override
	public Bitmap getBitmap(int w, int h, boolean bIsVisible) {
		Bitmap bm = super.getBitmap(w, h, bIsVisible);

		try {			
			// Keeps the PTZ session alive during frame fetches: at most one keep-alive per 15 s,
			// and only while a control connection is open.
			if(_sControl != null && System.currentTimeMillis()-lLastKeepAlive > 15*1000) {
				// No response is read when no keep-alive time has been recorded yet.
				boolean bReadResponse = lLastKeepAlive != 0;
				
				HostInfo oHostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				synchronized(oHostInfo) {
					boolean bOk = CameraHisung3016B.sendKeepAlive(oHostInfo, _sControl, m_byteSessionId, m_strSessionId, bReadResponse);
					
					// A failed or throwing keep-alive drops the connection; the next PTZ call
					// reconnects through preparePtz.
					if(!bOk) {
						CloseUtils.close(_sControl);
						_sControl = null;
					} else {
						lLastKeepAlive = System.currentTimeMillis();
					}
				}
			}
		} catch(IOException e) {
			CloseUtils.close(_sControl);
			_sControl = null;
		}
		return bm ;
	}
	
	@Override
	public void lostFocus() {
		// The control connection is closed before the superclass's own cleanup.
		CloseUtils.close(_sControl);
		_sControl = null;
		
		super.lostFocus();
	}

	/**
	 * Ensures a control connection exists, with double-checked locking on the per-host object so
	 * concurrent callers open only one; returns false if opening fails.
	 */
	boolean preparePtz() {
		if(_sControl == null) {
			HostInfo oHostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			synchronized(oHostInfo) {
				if(_sControl == null) {
		    		String strTCPPort = getPortOverrides().get("TCP");
		    		
		    		// The "TCP" override selects the control port, or 34567 when it is absent or
		    		// not numeric.
		    		int iTCPPort = StringUtils.toint(strTCPPort, 34567);
		    		
		    		String strUrlRoot = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iTCPPort);
		    		
					Ptr<byte[]> byteSessionId = new Ptr<byte[]>();
					Ptr<String> strSessionId = new Ptr<String>();
					_sControl = CameraHisung3016B.openControlConnection(getProvider(), strUrlRoot, 34567, getUsername(), getPassword(), byteSessionId, strSessionId);
					if(_sControl == null)
						return false;
				
					m_byteSessionId = byteSessionId.get();
					m_strSessionId = strSessionId.get();
					// Starting the keep-alive clock here delays the first keep-alive until 15 s
					// after connecting, and makes that keep-alive read a response.
					lLastKeepAlive = System.currentTimeMillis();
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Each PTZ method below follows one pattern: ensure the control session, then pass the 0-based
	 * channel and session ids to the matching CameraHisung3016B helper.
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		if(!preparePtz())
			return false;

		HostInfo oHostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iChannel = StringUtils.toint(m_strChannel0Based);
		return CameraHisung3016B.internalGotoPreset(oHostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel, iPreset);
	}

	@Override
	public boolean setPreset(int iPreset) {
		if(!preparePtz())
			return false;

		HostInfo oHostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iChannel = StringUtils.toint(m_strChannel0Based);
		return CameraHisung3016B.internalSetPreset(oHostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel, iPreset);
	}	
	
	@Override
	public boolean panKeyDown(PanDirection dir) {
		if(!preparePtz())
			return false;
		
		HostInfo oHostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iChannel = StringUtils.toint(m_strChannel0Based);
		return CameraHisung3016B.internalPanKeyDown(oHostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel, dir);
	}

	@Override
	public boolean panKeyUp(PanDirection dir) {
		if(!preparePtz())
			return false;
		
		HostInfo oHostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iChannel = StringUtils.toint(m_strChannel0Based);
		return CameraHisung3016B.internalPanKeyUp(oHostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel, dir);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		if(!preparePtz())
			return false;
		
		HostInfo oHostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iChannel = StringUtils.toint(m_strChannel0Based);
		return CameraHisung3016B.internalZoomKeyDown(oHostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel, dir);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		if(!preparePtz())
			return false;
		
		HostInfo oHostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iChannel = StringUtils.toint(m_strChannel0Based);
		return CameraHisung3016B.internalZoomKeyUp(oHostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel, dir);
	}	
}
