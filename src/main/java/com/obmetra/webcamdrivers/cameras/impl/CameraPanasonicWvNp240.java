/*
 * Fetches video from a Panasonic network camera over HTTP and sends its pan, tilt, zoom, preset,
 * relay and patrol commands. When the view is visible, getBitmap reads MJPEG frames from a stream
 * it keeps open across calls. When the view is hidden, or the stream has failed, it fetches single
 * JPEG snapshots instead. The stream and socket fields are shared with lostFocus, which closes
 * both and nulls them so that the next visible call reconnects. Each control method builds a CGI
 * URL for the channel from getCamInstance() and sends one authenticated text request.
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

public class CameraPanasonicWvNp240 extends CameraInterface.Stub
{
	public static final String CAMERA_WV_NM100 = "Panasonic WV-NM100";
	public static final String CAMERA_WV_NP1000 = "Panasonic WV-NP1000";
	public static final String CAMERA_WV_NP240 = "Panasonic WV-NP240";
	public static final String CAMERA_WV_NP244 = "Panasonic WV-NP244";
	public static final String CAMERA_WV_NS324 = "Panasonic WV-NS324";
	public static final String CAMERA_WV_NW484 = "Panasonic WV_NW484";
	
	// the url path will be formatted with 1 arg, the camera index
	// NOTE: camera indexes start at 1
	static final String URL_PATH_IMAGE = "/cgi-bin/camera?ch=%1$s&resolution=";
	/**
	 * The resolution is appended after formatting, just as for URL_PATH_IMAGE.
	 */
	static final String URL_PATH_MJPEG = "/cgi-bin/jpeg?connect=start&vmdinfo=none&UID=9&ch=%1$s&resolution=";
	
	/**
	 * Only ever set to false in this class, so after one stream failure every later frame on this
	 * instance comes from snapshots.
	 */
	boolean m_bUseMjpeg = true;
	/**
	 * Open MJPEG stream and the socket it came from; both are non-null only between a successful
	 * connect and lostFocus.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Frame boundary taken from the stream's response headers, reused for every frame read on that
	 * connection.
	 */
	byte[] endMarker;

	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = { ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PATROL };
	final static int CAPABILITIES = 21263;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		@Override
		public String getComment()
		{
			return "For audio, select 32kbps g726 audio in the camera settings.";
		}
		
		public CameraProvider(String strCategory, String strModel)
		{
			// Passes the same capability value as CAPABILITIES.
			super(strCategory, strModel, 21263);
		}
		
		public CameraProvider(String strCategory, String strModel, int capabilities)
		{
			super(strCategory, strModel, capabilities);
		}
	}
	public CameraPanasonicWvNp240(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Channel is fixed to 1, the first channel, since indexes start at 1.
	 */
	public String getCamInstance()
	{
		return "1";
	}

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		Bitmap output = null;
		
		// Closing any open stream first keeps a stream opened while visible from lingering during
		// snapshot polling.
		if (!bIsVisible || !m_bUseMjpeg)
		{
			lostFocus();

			// Widths above 320 ask for 640, so 480 gives "640" and 320 gives "320".
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance()) + (iScreenWidth > 320 ? "640" : "320");
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
						
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		else
		{
			boolean bNewConn = false;
			
			if (_is == null)
			{
				bNewConn = true;
				
				// Only reached when bIsVisible is true, so the stream is always requested at 640.
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance()) + (bIsVisible ? "640" : "320");
				try
				{
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}
				catch (Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed", e);
					// _is stays null here, so the code skips the read and drops to the snapshot
					// fallback below.
					m_bUseMjpeg = false;
				}
			}
			if (_is != null)
			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try
				{
					// A read exception is swallowed and leaves output null, which closes the
					// stream and triggers the fallback.
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					
					// the first frame of a new connection may be a blank gray image
					if (bNewConn && (output != null) && CameraPanasonicBlKxSeries.isGray(output))
					{
						// Only the first frame of a fresh connection is checked; a null here also
						// closes the new stream below.
						output = null;
					}
				}
				catch (Exception e)
				{
					
				}

				// Closing on failure or interrupt makes the next visible call open a new
				// connection.
				if ((output == null) || Thread.currentThread().isInterrupted())
				{
					lostFocus();
				}
			}
			
			// fall back to single image mode
			if ((output == null) && !Thread.currentThread().isInterrupted())
			{
				// Disabling MJPEG first stops the recursive call from re-entering this branch, so
				// it takes the snapshot path exactly once. This fallback is skipped when the
				// thread is interrupted.
				m_bUseMjpeg = false;
								
				output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		
		return output;
	
	}
	
	
	/**
	 * Both fields end up null, which getBitmap treats as "no stream, reconnect".
	 */
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}

	public boolean gotoHomePosition() 
	{
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&preset=0", getCamInstance());
	
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Returns true whatever the camera answers.
		return true;
	}

	public boolean gotoPreset(int iPreset) 
	{
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&preset=", getCamInstance()) + iPreset;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	public boolean panKeyDown(PanDirection eDir) 
	{
		boolean output = false;
		String strUrl = null;
		
		// Any other direction leaves strUrl null, so no request is sent and the method returns
		// false.
		switch (eDir)
		{
		case Left:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&pan=-1", getCamInstance());
			break;
			
		case Right:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&pan=1", getCamInstance());
			break;
			
		case Up:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&tilt=-1", getCamInstance());
			break;
			
		case Down:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&tilt=1", getCamInstance());
			break;
		}
		
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		
		return output;
	}

	public boolean zoomKeyDown(CameraInterface.ZOOM dir) 
	{
		boolean output = false;
		String strUrl = null;
		
		switch (dir)
		{
		case IN:
			// IN and OUT send steps of +2 and -2. Success means the camera returned text.
			strUrl = m_strUrlRoot + String.format("/cgi-bin/directctrl?ch=%1$s&zoom=2", getCamInstance());
			break;
			
		case OUT:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/directctrl?ch=%1$s&zoom=-2", getCamInstance());
			break;
		}
		
		if (strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null)
				output = true;
			else
				output = false;
		}
		
		return output;
	}

	public boolean setRelay(int iRelay, boolean bState) 
	{
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/auxoutput?ch=%1$s&aux=", getCamInstance()) + (bState ? "0" : "1");
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Success means the camera returned any text.
		return (text != null);
	}

	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex) 
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
	}

	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eExtra) 
	{
		String strUrl = null;
		switch (eExtra)
		{
			case PAN_HORZ:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&pan=scan", getCamInstance());
				break;
				
			case PATROL:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&preset=scan", getCamInstance());
				break;
		}
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		boolean output = (strHtml != null);
		return output;
	}
	
	
	@Override public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// Matches getBitmap, which streams when visible and fetches snapshots otherwise.
		return true;
	}

	@Override public AudioStub createAudio() 
	{
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/audio?connect=start&protocol=http&ch=%1$s", getCamInstance());
		// Audio is taken from the same channel as the video.
		AudioStub output = new AudioPanasonicWvNpSeries(strUrl, getUsername(), getPassword(), 0);
		return output;
	}
	
}
