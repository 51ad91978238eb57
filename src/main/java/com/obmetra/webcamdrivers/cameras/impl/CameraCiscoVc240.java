/*
 * Camera driver that logs in to get a session cookie and then pulls frames from the camera's MJPEG
 * stream, or single snapshot JPEGs once MJPEG has failed. The cookie and user-agent headers are
 * cached in a static map keyed by URL root, so all instances for the same camera share one
 * session. getHeaders builds that cache, logout tears it down, and every request method (frames,
 * relay, day/night buttons) depends on it. The open MJPEG socket and stream stay alive between
 * getBitmap calls until lostFocus closes them.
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraCiscoVc240 extends CameraInterface.Stub {
	public final static String CAMERA_CISCO_VC220 = "Cisco VC220";
	public final static String CAMERA_CISCO_VC240 = "Cisco VC240";

	/**
	 * The first placeholder is the width and the second the height, so 640 and 480 give
	 * resolution=640x480.
	 */
	final static String URL_PATH_IMAGE = "/cgi-bin/viewer/snapshot.jpg?resolution=%1$dx%2$d";
	
	//MJPEG stream, served on stream 2
	final static String URL_PATH_MJPEG = "/video2.mjpg";

	/**
	 * Once cleared after a failed MJPEG attempt, it is never set again, so this instance uses
	 * snapshots from then on.
	 */
	boolean m_bUseMjpeg = true;
	/**
	 * The socket, stream and end marker are kept across getBitmap calls so frames keep coming from
	 * one connection; lostFocus releases the socket and stream.
	 */
	WebCamUtils.CreateSocketResponse socketResponse;
	InputStream inputStream;
	byte[] endMarker;
	
	//Session headers per camera url root
	static ConcurrentHashMap<String, List<Header>> g_headers;

	public CameraCiscoVc240(CameraProviderInterface cpi,
			String urlRoot,	String username, String password) {
		super(cpi, urlRoot, username, password);
		
		// The static map is created by the first instance and shared by every later one.
		if(g_headers == null)
			g_headers = new ConcurrentHashMap<String, List<Header>>();
	}

	/**
	 * Returns the cached headers for this URL root, or logs in and caches new ones. It returns
	 * null when the login reply has no cookie containing "sessioncookie". The whole login runs
	 * under the map's lock, so concurrent callers for the same camera log in once.
	 */
	List<Header> getHeaders() {
		synchronized(g_headers) {
		    List<Header> headers = g_headers.get(m_strUrlRoot);
		    if(headers != null)
		    	return headers;
		    
			// The millisecond clock is rounded down to an even value, so 1001 becomes 1000.
			String strUrl =
				m_strUrlRoot +
					"/login.html?_=" + ((System.currentTimeMillis() / 2) * 2);

			//First request without credentials
			WebCamUtils.getCookieManual(strUrl, null, null, null);

			//Then request with credentials to get the session cookie
    		String strCookie =
    			WebCamUtils.getCookieManual(strUrl,
    					getUsername(), getPassword(), null);
    		if(strCookie == null || !strCookie.contains("sessioncookie"))
    			return null;
    		
    		headers = new ArrayList<Header>();
    		headers.add(new Header("User-Agent",
    				"Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
            headers.add(new Header("Cookie", strCookie));
            
            g_headers.put(m_strUrlRoot, headers);
            
    		return headers;
		}
	}
	
	@Override
	public Bitmap getBitmap(
			int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// A frame decoded from the audio/video stream, when present, takes priority over any HTTP
		// fetch.
		Bitmap bmp = getLastFrameFromAudioFfmpeg();
		if(bmp != null)
			return bmp;

		List<Header> headers = getHeaders();
		if(headers == null)
			return null;
		
		// Non-visible calls and cameras without MJPEG always go to the snapshot branch.
		if(bIsVisible && m_bUseMjpeg) {
			boolean bNewConn = false;
			
			if(inputStream == null) {
				bNewConn = true;
				
	    		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
	    		try {
					socketResponse =
							WebCamUtils.createSocketResponse(
									strUrl,	getUsername(), getPassword(), headers,
									WebCamUtils.READ_TIMEOUT, null, true);
					inputStream = socketResponse.getInputStream();
					List<Header> responseHeaders = socketResponse.getResponseHeadersMap();
					endMarker =
						CameraUtils.getEndMarkerFromHeaders(
								responseHeaders, CameraInterface.Stub.END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					m_bUseMjpeg = false;
				}						
			}
    		
    		if(inputStream != null) {
    			// The scale-down factor is passed to the MJPEG reader so it decodes frames at
    			// reduced size.
    			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
    			try {
    				bmp =
    					WebCamUtils.readBitmapFromInputStreamMjpeg(
    							inputStream, false, iScaleDown, endMarker, null, 0);
    			} catch(Exception e) {}
    			// A failed read or an interrupted thread drops the connection, so the next call
    			// reopens it.
    			if(bmp == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
    			}
    		}
    		
    		// Logging out clears the cached cookie, so the next request logs in again with a fresh
    		// session.
    		if(bmp == null)
    			logout();
    		
    		// The retry happens only when this call opened the connection. With m_bUseMjpeg now
    		// false, the recursive call takes the snapshot branch, so it recurses at most once.
    		if(bNewConn && bmp == null) {
    			//This might be a jpeg-only camera. Try it with non-mjpeg code.
    			m_bUseMjpeg = false;
    			if(!Thread.currentThread().isInterrupted())
    				bmp = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
    		}
		} else {
			// Any open stream is closed, because snapshot mode does not read it.
			lostFocus();

    		String strUrl =
    			m_strUrlRoot +
		    		String.format(
		    				URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
    		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
    		bmp = WebCamUtils.loadWebCamBitmapManual(
    				strUrl, getUsername(),getPassword(), iScaleDown, null, headers);
    		if(bmp == null)
    			logout();
		}
		
		return bmp;
	}

	@Override
	public void lostFocus() {
		// Both fields are nulled so that getBitmap sees no open stream and reconnects.
		CloseUtils.close(inputStream);
		inputStream = null;
		WebCamUtils.close(socketResponse);
		socketResponse = null;
	}

	@Override
	public void logout() {
		// The logout request is sent only if a session is cached. Thread cancellation is ignored
		// during the request and always restored in finally.
		synchronized(g_headers) {
		    List<Header> headers = g_headers.get(m_strUrlRoot);
		    if(headers != null) {
		    	String strUrl =
		    		m_strUrlRoot +
		    			"/login.html?logout";
		    	try {
		    		WebCamUtils.setIgnoreThreadCancelled(true);
		    		WebCamUtils.loadWebCamTextManual(
		    				strUrl, getUsername(), getPassword(), headers, 15000);
		    	} finally {
		    		WebCamUtils.setIgnoreThreadCancelled(false);
		    	}
		    	
		    	g_headers.remove(m_strUrlRoot);
		    }
		}

	}

	static final int CAPABILITIES = 4609;
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String category, String model) {
			super(category, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Set MJPEG for stream 2 in camera settings.";
		}
	}

	@Override
	public boolean setRelay(int number, boolean bActivate) {
		List<Header> headers = getHeaders();
		if(headers == null)
			return false;
		
		String strUrl =
			m_strUrlRoot +
				"/cgi-bin/dido/setdo.cgi?do0=" + (bActivate ? "1" : "0");
		
		String strHtml =
			WebCamUtils.loadWebCamTextManual(
					strUrl, getUsername(), getPassword(), headers, 15000);
		return strHtml != null;
	}

	@Override
	public AudioStub createAudio() {
        // The RTSP source is also asked for video, which supplies the frames that getBitmap checks
        // first.
        String strUrl =	m_strUrlRoot + "/live.sdp";
        AudioFfmpeg audio = new AudioFfmpeg(
        		strUrl, getUsername(), getPassword());		
        audio.setRetrieveVideo(true);
        
        return audio;
	}

	/**
	 * A button index maps to its position in this array: 0 is day mode and 1 is night mode.
	 */
	static final ExtraButtons.EXTRA_LABEL[]
	     g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.DAY_MODE,
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
	};
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		boolean bRet = false;
		
		List<Header> headers = getHeaders();
		if(headers == null)
			return bRet;
		
		String path = null;
		// Any other label leaves path null, so no request is sent and false is returned.
		switch(label) {
		case DAY_MODE:
			path = "/cgi-bin/admin/valset.cgi?ircutcontrol_mode=day";
			break;
		case NIGHT_MODE:
			path = "/cgi-bin/admin/valset.cgi?ircutcontrol_mode=night";
			break;
		default:
			break;
		}
		if(path != null) {
			String strUrl = m_strUrlRoot + path;
			
			String strHtml =
				WebCamUtils.loadWebCamTextManual(
						strUrl, getUsername(), getPassword(), headers, 15000);
			
			bRet = strHtml != null;
		}
		
		return bRet;
	}
}
