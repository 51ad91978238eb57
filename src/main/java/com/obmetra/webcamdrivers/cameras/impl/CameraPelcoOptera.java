/*
 * Fetches one tall JPEG strip from a Pelco Optera host, cuts it into four stacked cells, and
 * serves one cell per camera channel. The host is shared through HostInfo: callers get exclusive
 * access, and a lock is held on the HostInfo object. Each channel reads its cell from a four-slot
 * per-channel cache. A single fetch fills all four slots, so the other channels can be served
 * without another request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

/**
 * Pelco optera cams return a 4 image long piece of data
 */
public class CameraPelcoOptera extends CameraStubMjpeg {
	public static final String CAMERA_PELCO_OPTERA = "Pelco Optera";
	
	static final int CAPABILITIES = 17;
	static final String URL_PATH_IMAGE = "/jpeg";
	
	WebCamUtils.RotateMirror _rotate90 = new WebCamUtils.RotateMirror(1, false);
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}
    }

    
	public CameraPelcoOptera(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

    
    @Override
    public String getUrlRoot() {
        // Built once from the root plus the camera instance, so each channel on the same host gets
        // its own key.
        if (m_strCamHash == null) {
            m_strCamHash = m_strUrlRoot + "/" + getCamInstance();
        }
        return m_strCamHash;
    }
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

		// The size and visibility arguments are ignored; the URL depends only on the root.
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;

	}
	
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    	
    	Bitmap output = null;
        
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (hostInfo.startSynchronizedAccess() != null){
	        try {
	        	synchronized (hostInfo){
		        	// cache the first returned image
		        	int iChannel = StringUtils.toint(m_strCamInstance, 1) - 1;
		        	if (iChannel > 3)
		        		iChannel = 3;	// otherwise too many cached bitmaps
		        	
		        	HostInfo.PerChannel perChannel = hostInfo.getPerChannel(4, iChannel);
		    		output = perChannel.getBitmap();
		    		if (output == null){
		    			// Requests a strip scaled to the screen width; for example, a width of 864
		    			// asks for a height of 2680.
		    			int iStripHeight = (iScreenWidth * 2680) / 864;
			    		Bitmap bitmapStrip = super.getBitmap(iScreenWidth, iStripHeight, bIsVisible);
		    			if (bitmapStrip != null){
		    				final int ANALOG_HEIGHT = 600;
		    				final int DIFFERENT_ASPECT_RATIO_HEIGHT = 2680;
		    				// For a strip 2680 pixels high, each cell is 600 pixels high and
		    				// starts at 0, 600, 1200 and 1800.
		    				int iCellHeight = (bitmapStrip.getHeight() * ANALOG_HEIGHT) / DIFFERENT_ASPECT_RATIO_HEIGHT;
		    				
		    				Bitmap b = Bitmap.createBitmap(bitmapStrip, 0, 0, bitmapStrip.getWidth(), iCellHeight);
			    			hostInfo.getPerChannel(4, 0).setBitmap(b);
	    					
    						b = Bitmap.createBitmap(bitmapStrip, 0, iCellHeight, bitmapStrip.getWidth(), iCellHeight);
			    			hostInfo.getPerChannel(4, 1).setBitmap(b);

	    					b = Bitmap.createBitmap(bitmapStrip, 0, iCellHeight * 2, bitmapStrip.getWidth(), iCellHeight);
			    			hostInfo.getPerChannel(4, 2).setBitmap(b);

			    			// The fourth cell takes everything left over, so in the 2680 example
			    			// it is 880 pixels high, not 600. It then passes through _rotate90
			    			// before it is cached.
			    			b = Bitmap.createBitmap(bitmapStrip, 0, iCellHeight * 3, bitmapStrip.getWidth(), bitmapStrip.getHeight() - (iCellHeight * 3));
	    					b = _rotate90.rotateAndMirror(b, true);
			    			hostInfo.getPerChannel(4, 3).setBitmap(b);

			    			output = perChannel.getBitmap();
		    			}
		    		}

		    		// clean up the cache
		    		if (output != null){
		    			// Only this channel's slot is cleared. Its next call fetches a fresh
		    			// strip, while the other slots keep their cells until their channels read
		    			// them.
		    			perChannel.setBitmap(null);
		    		}
	        	}
	        } finally {
    			// Releases the host access on every path, including when the fetch throws.
    			hostInfo.endSynchronizedAccessViaUrlRoot();
    		}
        }
		return output;
    }

    
    
}
