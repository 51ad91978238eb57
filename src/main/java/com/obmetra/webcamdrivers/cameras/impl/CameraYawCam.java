/*
 * Drives a camera that serves an MJPEG stream and single JPEG snapshots over HTTP. getBitmap reads
 * from a persistent stream while _bUseMjpeg holds. The first null frame turns that flag off,
 * closes the stream and reruns getBitmap, which from then on fetches snapshots. Snapshots are
 * gated by loginOk, which calls a login URL at most once per 15 seconds. lostFocus closes the
 * stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraYawCam extends CameraInterface.Stub
{
	public static final String CAMERA_MAKE_MODEL = "Yawcam Webcam";

	static final int CAPABILITIES = 1;
	
	static final String URL_PATH_IMAGE = "/out.jpg?id=0.5";
	static final String URL_PATH_MJPEG = "/video.mjpg?q=30&fps=33&id=0.5";
	
	public CameraYawCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	};

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	
	byte endMarker[];
	
	/**
	 * Time in ms of the last successful login or snapshot; 0 forces loginOk to contact the server.
	 */
	long _lastLogin;

	/**
	 * Nothing in this class sets it back to true, so one failed stream read switches this object
	 * to snapshots for good.
	 */
	boolean _bUseMjpeg = true;

	public boolean loginOk()
	{
		boolean bOk = false;
		
		// a successful login is reused for 15 seconds
		long lCurr = System.currentTimeMillis();
		// Example: a login at t=100000 and a call at t=110000 give 10000 < 15000, so no request is
		// sent.
		if(lCurr - _lastLogin < 15000)
		{			
			bOk = true;
		}else{
			String strUrl = m_strUrlRoot + "/get?id=0.5";
			// Credentials go in the query string only when a non-blank username is set; the
			// request itself is sent without any.
			if(getUsername() != null && getUsername().trim().length() > 0)
				strUrl += String.format("&u=%1$s&p=%2$s", Uri.encode(getUsername()), Uri.encode(getPassword()));
			
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			// A null response, or text containing "404" or "ok", counts as a successful login.
			bOk = strHtml == null || strHtml.contains("404") || strHtml.contains("ok");
			
			if(bOk)
				_lastLogin = lCurr;
		}

		return bOk;
	}
		
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		Bitmap bmp = null;

		if(_bUseMjpeg)
		{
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
		    		// END_MARKER_BINARY is the fallback passed along with the response headers.
		    		endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);

    			}catch(Exception ex){
    				Log.d(TAG, "create mjpeg connection failed", ex);
    			}
    		}    	
    		
        	if(_s != null)
        	{	            	
                int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                
	        	try{

		        	// Read errors are swallowed, so the null-frame check below handles them.
		        	bmp = WebCamUtils.readBitmapFromInputStream(
		        		_is, 
		        		false, 
		        		iScaleDown, 
		        		endMarker,
		        		null,
		        		-1
		        		);
		        }catch(Exception ex){
		        }
			}
			
    		// mjpeg failed, fall back to single snapshots from now on
    		if(_bUseMjpeg && bmp == null)
    		{
    			// Clearing the flag first makes the recursive call skip the stream branch and go
    			// straight to snapshots, so the recursion stops after one level.
    			_bUseMjpeg = false;
    			
    			lostFocus();    			
    			// An interrupted thread gets null instead of a snapshot attempt.
    			bmp = !Thread.currentThread().isInterrupted() ? getBitmap(iScreenWidth, iScreenHeight, bIsVisible) : null;
    			
    			return bmp;
    		}
		}

		if(loginOk())
		{
			String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmp = WebCamUtils.loadWebCamBitmapManual(
				strUrlSmallImage, 
				getUsername(), 
				getPassword(), 
				iScaleDown
				);

			// A good snapshot extends the 15-second login window; a failed one zeroes it so the
			// next call logs in again.
			if(bmp != null) 
				_lastLogin = System.currentTimeMillis();
			else
				_lastLogin = 0;
		}

		return bmp;
	}

	@Override
	public void lostFocus() 
	{
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

}
