/*
 * Fetches JPEG stills from an AVTECH DVR whose image URL has no channel parameter, so the channel
 * is switched on the server first. setCamInstance turns the instance number into a hex byte.
 * getBitmap compares the instance with the one last selected for the same URL root in a shared
 * static map. On a change it writes a serial command carrying that byte, records the new instance,
 * then loads images. All instances synchronize on the class lock, so a switch and the fetches that
 * follow it never interleave with another instance's requests.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.HashMap;

public class CameraAvTechServer extends CameraInterface.Stub {
	public static final String CAMERA_AVTECH_DVR = "AVTECH DVR";
	public static final String CAMERA_MONACOR_DMR524 = "Monacor DMR-524"; 
	public static final String CAMERA_CPCAM_CPD541D = "CPCAM CPD541D";
	
	public static class CameraProvider extends ClassStub {
		public CameraProvider(final String strCategory, final String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Upgrade to the lastest firmware and use the AVTECH DVR (2) driver. May require admin account.";
		}
	};
	
	static final int CAPABILITIES = 17;
	
	static final String URL_PATH_IMAGE = "/cgi-bin/guest/Video.cgi?media=JPEG";
	
	/**
	 * Maps each URL root to the cam instance last switched to. It is shared by all instances and
	 * is read and updated only inside the class lock in getBitmap.
	 */
	static HashMap<String, String> g_lastCamInstance;
	
	/**
	 * Hex form of the instance number plus 54; for example, instance 2 gives byte 56.
	 * setCamInstance must run before getBitmap, or the switch URL carries "null".
	 */
	String m_strChannelHex;
	
	public CameraAvTechServer(CameraProviderInterface provider, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		if (g_lastCamInstance == null)
			g_lastCamInstance  = new HashMap<String, String>();
	}	

	@Override
	public void setCamInstance(final String strCamInstance) {
		super.setCamInstance(strCamInstance);
		
		final int iCamInstance = StringUtils.toint(strCamInstance, 1);
		final StringBuilder buf = new StringBuilder();
		HexUtils.appendHex(buf, (byte) (iCamInstance + 54));
		m_strChannelHex = buf.toString();
	}		

	@Override
	public Bitmap getBitmap(final int iScreenWidth, int iScreenHeight, final boolean bIsVisible){
		Bitmap output = null;
		
		synchronized (CameraAvTechServer.class) {
			// switch the server to this instance's channel when it differs
			// from the channel last selected for this server
	
			boolean bChannelChanged = false;
			final String camInstance = this.getCamInstance();
			final String lastCamInstance = g_lastCamInstance.get(m_strUrlRoot); 
			
			// A missing entry means no switch has been made for this root yet, so the first call
			// for each root always sends one.
			if (lastCamInstance == null || !lastCamInstance.equals(camInstance)) {
				final int iCamera = StringUtils.toint(camInstance, 1);
				
				final String strUrlChangeCam = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&data=02%20" + m_strChannelHex + "%2000";
				final String strHtmlChangeCam = WebCamUtils.loadWebCamTextManual(strUrlChangeCam, getUsername(), getPassword(), 15000);
				// If the switch fails, the map is left unchanged, so the next call tries the
				// switch again.
				if (strHtmlChangeCam == null)
					return null;
				
				g_lastCamInstance.put(m_strUrlRoot, camInstance);
				bChannelChanged = true;
			}

			final String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
			
		  final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
		  output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(),
		  																						iScaleDown);
		  // After a switch, frames are fetched back to back for 2.5 seconds and only the last one
		  // is returned. An interrupt ends this early.
		  if (bChannelChanged) {
		  	// keep reloading for a while after a channel switch
		  	final long lStart = System.currentTimeMillis();
		  	while (System.currentTimeMillis() - lStart < 2500) {
		  		output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(),
		  																								iScaleDown);
		  		if (Thread.currentThread().isInterrupted())
		  			break;
		  	}
		  }
		}			

		return output;
	}
};
