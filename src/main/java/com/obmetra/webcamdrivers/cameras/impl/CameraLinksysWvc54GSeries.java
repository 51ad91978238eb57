/*
 * Streams MJPEG frames from the camera over one HTTP connection that is kept open between
 * getBitmap calls. Each call reads the next frame. The stream is closed when the view is hidden, a
 * read fails or the thread is interrupted, and the next call then opens it again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraLinksysWvc54GSeries extends CameraInterface.Stub {
	public static final String CAMERA_LINKSYS_WVC54G = "Linksys WVC54G Series";
	public static final String CAMERA_PLANET_ICA150 = "Planet ICA-150";
	
	static final int CAPABILITIES = 1;

	/**
	 * Default boundary prefix for splitting frames, used when the response headers give no
	 * boundary.
	 */
	static final byte END_MARKER[] = "--Se".getBytes();
	static final String URL_PATH_MJPEG = "/img/mjpeg.jpg";

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Boundary bytes for the current connection, taken from the response headers at connect time.
	 */
	byte endMarker[];

	public CameraLinksysWvc54GSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		// Connects only when no stream is open, so successive calls keep reading the same MJPEG
		// response.
		if(_is == null){
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			try {
				/* create a socket to have direct access to it **/
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				List<Header> headers = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		if(_s != null){
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			try{
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			}
			catch(Exception e){};
			// Closing on any of these conditions means the next call starts with a fresh
			// connection, not a half-read stream.
			if(!bIsVisible || bitmap == null || Thread.currentThread().isInterrupted()){
				lostFocus();
			}
		}
		return bitmap;
	}

	@Override
	public void lostFocus(){
		// Closes the input stream before the socket response, and nulls both so getBitmap
		// reconnects.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public void logout() {
	}

  public static class CameraProvider extends CameraProviderInterface.ClassStub {
  	public CameraProvider(String strCategory, String strModel) {
  		super(strCategory, strModel, CAPABILITIES);
  	}
  	@Override
  	public String getComment(){
  		return "May require an admin account.";
	  }
   }
}
