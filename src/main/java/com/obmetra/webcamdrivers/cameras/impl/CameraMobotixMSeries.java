/*
 * Drives a network camera for an Android viewer, producing one Bitmap per getBitmap call either
 * from a persistent MJPEG stream or from single JPEG snapshot requests. Streaming is used only
 * while the view is visible, a username is set and option 32 is clear. On entering streaming, the
 * camera's quick-control size is read and replaced by the screen size, and lostFocus closes the
 * stream and writes the saved size back. Failures fall back once: a fresh stream that yields no
 * frame switches to snapshots, and a failed sized snapshot switches to the fixed snapshot path.
 * Extra buttons send control requests for display mode, lights and signal outputs.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraMobotixMSeries extends CameraInterface.Stub
{
	/**
	 * Registers the driver under a category and model with CAPABILITIES; getComment is the note
	 * shown for this model's audio.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment()
		{
			return "Experimental audio: will stutter on slow network.";
		}
	}
	
	public			static final String		CAMERA_MOBOTIX_M_SERIES = "Mobotix M Series";
	public			static final String		CAMERA_MOBOTIX_Q_SERIES = "Mobotix Q Series";
	
	static final	int						CAPABILITIES = 4097;

	/**
	 * Open MJPEG response reused across getBitmap calls; null means no stream, and lostFocus both
	 * closes it and clears it.
	 */
	WebCamUtils.CreateSocketResponse	_s;
	/**
	 * Frame boundary taken from the stream's response headers, with END_MARKER as the fallback.
	 */
	byte[]								_endMarker;

	/**
	 * Camera's original quick-control size, non-null only while the camera has been resized for
	 * streaming; lostFocus restores it and clears it.
	 */
	String		_strSavedSize;
	/**
	 * Index into g_displayModes, -1 until the camera's current mode has been read.
	 */
	int			_iDisplayMode = -1;
	boolean 	_bIncreaseImageSize;
	boolean		_bUseJpegImageSize;
	boolean		m_bUseMjpeg;
	
	static final String URL_PATH_MJPEG = "/cgi-bin/faststream.jpg?stream=full&needlength&fps=3.0";
	static final String URL_PATH_IMAGE = "/record/current.jpg?sync=-99";
	static final String URL_PATH_IMAGE_SIZE = "/cgi-bin/image.jpg?size=%1$dx%2$d";

	public CameraMobotixMSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		_bIncreaseImageSize = CAMERA_MOBOTIX_Q_SERIES.equals(provider.getCameraMakeModel());
		// Sized snapshots are tried only when a username is set; the flag is cleared for good
		// after the first failed sized request.
		_bUseJpegImageSize = !StringUtils.isEmpty(strUsername);
	}

	public void setBitOptions(int bitOptions)
	{
		super.setBitOptions(bitOptions);
		
		// Recomputed on every option change, so it can turn streaming back on after getBitmap has
		// disabled it.
		m_bUseMjpeg = !StringUtils.isEmpty(getUsername()) && !isOptionSet(32);
	}

    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		
		if (_bIncreaseImageSize)
		{
			// Example: a 700-pixel-wide screen becomes 800x600 and a 400-wide one 600x480; widths
			// under 320 or of 800 and more pass unchanged.
			if (iScreenWidth >= 640 && iScreenWidth < 800)
			{
				iScreenWidth = 800;
				iScreenHeight = 600;
			}
			else
			if (iScreenWidth >= 320 && iScreenWidth < 640)
			{
				iScreenWidth = 600;
				iScreenHeight = 480;
			}
		}

		if (bIsVisible && m_bUseMjpeg)
		{
			// remember the camera's current size and switch it to the screen size while streaming
			if (_strSavedSize == null)
			{
				// The class-wide lock serializes this read-then-set with lostFocus's restore
				// across all instances.
				synchronized (CameraMobotixMSeries.class)
				{
					String strUrl = m_strUrlRoot + "/control/control?read&section=quickcontrol&size";
					_strSavedSize = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					
					// If the read fails, nothing is saved and the size is left alone, so the read
					// is tried again on the next call.
					if (_strSavedSize != null)
					{
						_strSavedSize = _strSavedSize.trim();
	
						strUrl = m_strUrlRoot + String.format("/control/control?set&section=quickcontrol&size=%1$dx%2$d", iScreenWidth, iScreenHeight);
						WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					}
				}
			}
			
			// Only a failure on a freshly opened stream disables MJPEG; a failure on an
			// established stream just closes it and the next call reconnects.
			boolean bNewConn = _s == null;
			
			if (_s == null)
			{
				try
				{
					String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			        _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
			        
					List<Header> l = _s.getResponseHeadersMap();
					_endMarker = CameraUtils.getEndMarkerFromHeaders(l, END_MARKER);
				}
				catch (Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed", e);
					
					lostFocus();
				}
			}
			if (_s != null)
			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);

				try
				{
			        InputStream is = _s.getInputStream();

	        		output = WebCamUtils.readBitmapFromInputStreamMjpeg(is, false, iScaleDown, _endMarker, null, 0);
				}
				catch (Exception e)
				{
				}
				
			    // A hidden view, a failed read or an interrupt closes the stream and restores the
			    // saved size.
			    if (!bIsVisible || output == null || Thread.currentThread().isInterrupted())
			    	lostFocus();
			}
			
			// MJPEG is turned off and the call repeats once in snapshot mode; the recursion stops
			// because m_bUseMjpeg is now false.
			if (bNewConn && output == null)
			{
				m_bUseMjpeg = false;
    	    	if (!Thread.currentThread().isInterrupted())
    	    	{
    	    		lostFocus();
    	    		output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
    	    	}
			}
		}
		else
		{
			// Snapshot mode must not keep a stream open or leave the camera resized.
			lostFocus();
		    
			final String strUrl;
		    if (!_bUseJpegImageSize)
		    	strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		    else
		    	strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE_SIZE, iScreenWidth, iScreenHeight);
	
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				
		    output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			
		    // Runs at most once, because the retry sees _bUseJpegImageSize false and requests
		    // URL_PATH_IMAGE instead.
		    if (output == null && _bUseJpegImageSize && !Thread.currentThread().isInterrupted())
	    	{
		    	_bUseJpegImageSize = false;
	    		output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
	    	}
		}

    	return output;
	}
	
    /**
     * Called on every failure path and when leaving the view; once _s and _strSavedSize are null,
     * a later call sends no request.
     */
    public void lostFocus()
    {
	    WebCamUtils.close(_s);
	    _s = null;
	    
		if (_strSavedSize != null)
		{
			synchronized (CameraMobotixMSeries.class)
			{
				try
				{
					// Cancellation checks are switched off around the restore and back on in
					// finally, and _strSavedSize is cleared even if the request fails, so the
					// restore is attempted only once.
					WebCamUtils.setIgnoreThreadCancelled(true);

					String strUrl = m_strUrlRoot + String.format("/control/control?set&section=quickcontrol&%1$s", _strSavedSize);
					WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				}
				finally
				{
					WebCamUtils.setIgnoreThreadCancelled(false);
					_strSavedSize = null;
				}
			}
		}
    }

    public AudioStub createAudio()
    {
    	AudioMobotix output = new AudioMobotix(this.m_strUrlRoot, getUsername(), this.getPassword());
    	return output;
    }
    
    /**
     * Top-level extra buttons addressed by index; the LIGHT_OPTIONS and TRIGGER_OPTIONS entries
     * open the sub-lists returned by getExtraButtonList.
     */
    static final ExtraButtons.EXTRA_LABEL [] g_extraLabels = new ExtraButtons.EXTRA_LABEL [] 
   		{
    		ExtraButtons.EXTRA_LABEL.MODE_INCR,
    		ExtraButtons.EXTRA_LABEL.MODE_DEFAULT,
    		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
    		ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS,
   		};
    public @Override ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	public @Override ExtraButtons.EXTRA_LABEL [] getExtraButtonList(String strLabel)
	{
		// Stays null for any other label, meaning the button has no sub-list.
		ExtraButtons.EXTRA_LABEL [] output = null;
		
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsLight;
		else if (ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsTriggers;

		return output;
	}

	// display modes cycled through by MODE_INCR
	static final String [] g_displayModes = new String [] { "simple", "lenscorr_l11" , "surround", "panorama", "pano_focus", "pano_dbl" };

	/**
	 * A request URL built in the switch is sent after it, and its reply then decides the result.
	 */
	@Override public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		
		String strUrl = null;
		
		switch(extra)
		{
			case MODE_INCR:
				// The first press only reads the camera's current mode and aligns the index to it,
				// sending no change; it returns true only if the reported mode is listed in
				// g_displayModes.
				if (_iDisplayMode < 0)
				{
					String strUrlSet = m_strUrlRoot + "/control/control?read&section=quickcontrol&display_mode";
					
					String strHtml = WebCamUtils.loadWebCamTextManual(strUrlSet, this.getUsername(), this.getPassword(), 15000);
					if (strHtml != null)
					{
						int iStart = StringUtils.indexOf(strHtml, "=", 0, true);
						if (iStart > 0)
						{
							String strCurr = strHtml.substring(iStart).trim();
							
							for (int i = 0; i < g_displayModes.length; i++)
								if (g_displayModes[i].equals(strCurr))
								{
									_iDisplayMode = i;
									output = true;
									break;
								}
						}
					}
				}
				else
				{
					// Example: at index 5, pano_dbl, the next press wraps to 0, simple.
					_iDisplayMode = (_iDisplayMode+1) % g_displayModes.length;
					strUrl = m_strUrlRoot + "/control/control?set&section=quickcontrol&display_mode=" + g_displayModes[_iDisplayMode];
				}
				break;
			case MODE_DEFAULT:
				// Only forgets the index without contacting the camera; the next MODE_INCR reads
				// the mode again.
				_iDisplayMode = -1;
				output = true;
				break;
			case LIGHT_OFF:
			case LIGHT_ON:
				strUrl = m_strUrlRoot + "/control/rcontrol?action=customfunction&action=irleds" + (extra == ExtraButtons.EXTRA_LABEL.LIGHT_ON ? "on" : "off");
				break;
			case TRIGGER2_OFF:
			case TRIGGER2_ON:
				strUrl = m_strUrlRoot + String.format("/control/rcontrol?action=sigout%1$s&time=5&outmask=0x2", extra == ExtraButtons.EXTRA_LABEL.TRIGGER2_ON ? "high" : "low");
				break;
			case TRIGGER_OFF:
			case TRIGGER_ON:
				strUrl = m_strUrlRoot + String.format("/control/rcontrol?action=sigout%1$s&time=5&outmask=0x1", extra == ExtraButtons.EXTRA_LABEL.TRIGGER_ON ? "high" : "low");
				break;
			default:
				break;
		}

		// Any non-null reply counts as success.
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
			if (strHtml != null)
				output = true;
			else
				output = false;
		}
		return output;
	}
}
