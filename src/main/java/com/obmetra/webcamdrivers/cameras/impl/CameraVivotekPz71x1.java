/*
 * Driver for a pan/tilt/zoom camera family, extending CameraDlinkDcs5610 and controlled through
 * HTTP CGI URLs under m_strUrlRoot. getBitmap first takes a frame decoded from the RTSP audio
 * stream. Failing that, it reads from an MJPEG connection kept open in _is and _s across calls, or
 * fetches single JPEG images. lostFocus closes that connection so the next visible call reopens
 * it. Pan, zoom, preset, home and extra-button presses each build one camctrl URL and send a
 * single text request. Option 32 both drops the resolution query from image URLs and stops the
 * audio stream from also retrieving video.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraVivotekPz71x1 extends CameraDlinkDcs5610
{
	static final int CAPABILITIES = 4895;
	public static final String CAMERA_VIVOTEK_PT8133 = "Vivotek PT8133";
	public static final String LEVEL1_FCS1040 = "LevelOne FCS-1040";
	public static final String CAMERA_VIVOTEK_PZ71X1 = "Vivotek PZ-71x1";
	public static final String CAMERA_VIVOTEK_PZ7122 = "Vivotek PZ-7122";
	public static final String CAMERA_VIVOTEK_SD7313 = "Vivotek SD-7313";
	public static final String CAMERA_TOSHIBA_IK_WR14A = "Toshiba IK-WR14A";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}	

		@Override public String getComment()
		{
			return "Enter stream number in the Ch.# field. For better audio, set stream to h.264, standard quality, low frame rate. Audio can take some time to start.";
		}

		@Override public boolean isDvr()
		{
			return false;
		}

	}
	
	static final String URL_PATH_IMAGE="/cgi-bin/viewer/video.jpg";
	/**
	 * The %1$s slot takes the stream suffix, which is empty for stream 1 and the number otherwise,
	 * so stream 2 gives /video2.mjpg.
	 */
	static final String URL_PATH_MJPEG="/video%1$s.mjpg";
	/**
	 * Filled with width and height, so 640 by 480 gives ?resolution=640x480.
	 */
	static final String RESOLUTION_POSTFIX="?resolution=%1$dx%2$d";
	
	/**
	 * Starts true and is only ever set false in this class, so after one failed MJPEG attempt
	 * every later frame comes from JPEG URLs.
	 */
	boolean m_bUseMjpeg=true;
	
	public CameraVivotekPz71x1(final CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Null until the first getBitmap call, then fixed from option 32. A later change to that
	 * option is not picked up by this instance.
	 */
	Boolean _bUseResolutionPostfix=null;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]
				{
				new CameraProviderInterface.CompatibleMakeModel("Vivotek", "Vivotek IP8362", CAMERA_VIVOTEK_PT8133)
				};
	}	
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels=new ExtraButtons.EXTRA_LABEL[]
	{
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
	};


	/**
	 * _is, _s and endMarker describe one open MJPEG connection shared across getBitmap calls;
	 * lostFocus releases _is and _s.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	@Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// see if it's available through audio
		Bitmap output=getLastFrameFromAudioFfmpeg();
		// A frame already decoded from the RTSP stream takes priority over any HTTP image request.
		if (output==null)
		{
			// determine if it's necessary to add accomodations for firmware that doesn't support resolution postfix on urls
			if (_bUseResolutionPostfix==null)
				_bUseResolutionPostfix=!isOptionSet(32);

			// use mjpeg if using mjpeg, otherwise use jpg frames
			if (bIsVisible && m_bUseMjpeg)
			{
				boolean bNewConn=false;
				// startup on demand
				if (_is==null)
				{
					bNewConn=true;
					try
					{
						// A missing or non-numeric channel falls back to 1, which maps to the
						// unsuffixed URL.
						final int iCamInstance=StringUtils.toint(getCamInstance(), 1);
						String strCamInstance;
						if (iCamInstance==1)
							strCamInstance="";
						else
							strCamInstance=""+iCamInstance;
						String strUrl=String.format(URL_PATH_MJPEG, strCamInstance);
						// The path is formatted twice: first with the stream suffix, then with the
						// optional postfix and the screen size. For example, stream 3 at 320x240
						// with the postfix gives m_strUrlRoot + "/video3.mjpg?resolution=320x240".
						// Without the postfix the unused size arguments are ignored.
						strUrl=m_strUrlRoot+String.format(strUrl+((_bUseResolutionPostfix.booleanValue())?RESOLUTION_POSTFIX:""), iScreenWidth, iScreenHeight);
						_s=WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);					
						_is=_s.getInputStream();
						
						List<Header> headers=_s.getResponseHeadersMap();
						// The frame boundary comes from the response headers, with END_MARKER as
						// the fallback passed in.
						endMarker=CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					}
					catch(Exception e)
					{
						// _is stays null, so this call returns null and the next call goes
						// straight to JPEG.
						Log.d(TAG,  "create mjpeg connection failed", e);
						// try again using jpg urls only
						m_bUseMjpeg=false;
					}
				}
				
				if (_is!=null)
				{				
					final int iScaleDown=getScaleState().getScaleDown(bIsVisible);					
					try
					{
						output=WebCamUtils.readBitmapFromInputStreamMjpeg(_is,
								false,
								iScaleDown,
								endMarker,
								null,
								0);
					}
					catch(Exception e)
					{
					}
					// A failed or interrupted read drops the connection so the next call opens a
					// fresh one.
					if (output==null || Thread.currentThread().isInterrupted())
						lostFocus();

					// check for first time error, retry using jpg urls
					if (bNewConn && output==null)
					{
						m_bUseMjpeg=false;
						if (!Thread.currentThread().isInterrupted())
							output=getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
			else	// jpg based urls
			{
				// Closes any MJPEG connection left over from visible mode before polling single
				// images.
				lostFocus();
				
				// With the postfix at 320x240 this gives
				// /cgi-bin/viewer/video.jpg?resolution=320x240.
				String strUrl=String.format(URL_PATH_IMAGE+((_bUseResolutionPostfix.booleanValue())?RESOLUTION_POSTFIX:""), iScreenWidth, iScreenHeight);
				strUrl=m_strUrlRoot+strUrl;
				final int iScaleDown=getScaleState().getScaleDown(bIsVisible);
				output=WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			}
		}
		
		return output;
	}
	
	@Override public void lostFocus() 
	{
		// close any mjpeg connection
		CloseUtils.close(_is);
		_is=null;
		WebCamUtils.close(_s);
		_s=null;
	}
	
	static final String URL_PATH_HOME="/cgi-bin/camctrl/camctrl.cgi?move=home";
	/**
	 * The recall request repeats the preset name in both the presetname and recall parameters.
	 */
	static final String URL_PATH_PRESET="/cgi-bin/camctrl/recall.cgi?presetname=";//&recall=xxxx
	@Override public boolean gotoHomePosition()
	{
		String strUrl=m_strUrlRoot+URL_PATH_HOME;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	/**
	 * Caches up to 20 looked-up names at index iPreset-1, so iPreset must be 1 to 20. A null
	 * lookup result is stored as null and retried on the next call.
	 */
	String[] _presetNames=new String[CameraUtils.MAX_PRESETS];
	@Override public boolean gotoPreset(int iPreset) 
	{
		String strPresetName=_presetNames[iPreset-1];
		if (strPresetName==null)
			_presetNames[iPreset-1]=strPresetName=CameraUtils.getPresetName(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAME_TYPE.CAMCTRL_C0_PRESET, iPreset);
		// With no name found, the number itself is used, so preset 3 becomes
		// presetname=3&recall=3.
		if (strPresetName==null)
			strPresetName=Integer.toString(iPreset);
		String strUrl=m_strUrlRoot+URL_PATH_PRESET+strPresetName+"&recall="+strPresetName;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	static final String URL_PATH_PAN_LEFT="/cgi-bin/camctrl/camctrl.cgi?move=left";
	static final String URL_PATH_PAN_RIGHT="/cgi-bin/camctrl/camctrl.cgi?move=right";
	static final String URL_PATH_PAN_UP="/cgi-bin/camctrl/camctrl.cgi?move=up";
	static final String URL_PATH_PAN_DOWN="/cgi-bin/camctrl/camctrl.cgi?move=down";
	/**
	 * Directions other than the four cases leave strUrl null, send nothing and return false.
	 */
	@Override public boolean panKeyDown(PanDirection dir)
	{
		boolean bHandled=false;
		String strUrl=null;
		switch (dir)
		{
		case Left:
			strUrl=m_strUrlRoot+URL_PATH_PAN_LEFT;
			break;

		case Right:
			strUrl=m_strUrlRoot+URL_PATH_PAN_RIGHT;
			break;

		case Up:
			strUrl=m_strUrlRoot+URL_PATH_PAN_UP;					
			break;

		case Down:
			strUrl=m_strUrlRoot+URL_PATH_PAN_DOWN;
			break;
		}
		if (strUrl!=null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bHandled=true;
		}
		return bHandled;
	}

	static final String URL_PATH_ZOOM_IN="/cgi-bin/camctrl/camctrl.cgi?zoom=tele";
	static final String URL_PATH_ZOOM_OUT="/cgi-bin/camctrl/camctrl.cgi?zoom=wide";
	/**
	 * Any zoom value other than IN or OUT sends nothing and returns false.
	 */
	@Override public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean bHandled=false;
		String strUrl=null;
		switch (dir)
		{
		case IN:
			strUrl=m_strUrlRoot+URL_PATH_ZOOM_IN;
			break;

		case OUT:
			strUrl=m_strUrlRoot+URL_PATH_ZOOM_OUT;
			break;
		}
		if (strUrl!=null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bHandled=true;
		}
		return bHandled;
	}

	/**
	 * Uses the same stream suffix rule as the MJPEG path, so stream 1 gives /live.sdp and stream 2
	 * gives /live2.sdp.
	 */
	static final String URL_PATH_AUDIO="/live%1$s.sdp";
	@Override public AudioStub createAudio()
	{
		final int iCamInstance=StringUtils.toint(getCamInstance(), 1);
		String strCamInstance;
		if (iCamInstance==1)
			strCamInstance="";
		else
			strCamInstance=""+iCamInstance;
		String strUrl=String.format(URL_PATH_AUDIO, strCamInstance);
		strUrl=m_strUrlRoot+strUrl;
		AudioStub output=new AudioFfmpeg(strUrl, getUsername(), getPassword());
		
		// also retrieve video from the stream unless option 32 is set
		if (!isOptionSet(32))
			((AudioFfmpeg)output).setRetrieveVideo(true);

		return output;
	}

	@Override public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}
	
	static final String URL_PATH_PAN_HORZ="/cgi-bin/camctrl/camctrl.cgi?auto=pan";
	static final String URL_PATH_PATROL="/cgi-bin/camctrl/camctrl.cgi?auto=patrol";
	static final String URL_PATH_STOP="/cgi-bin/camctrl/camctrl.cgi?auto=stop";

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol=new ExtraButtons.EXTRA_LABEL[]
	{
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	/**
	 * Only the PATROL_OPTIONS label opens a sub-list, holding pan, patrol and stop. Every other
	 * label returns null.
	 */
	@Override public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] output=null;
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
		{
			output=g_extraLabelsPatrol;
		}
		return output;
	}

	/**
	 * All paths here are relative and the root is prepended once below. Labels without a case
	 * return false.
	 */
	@Override public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean bHandled=false;
		String strUrl=null;
		switch (extra)
		{
		case FOCUS_DECR:
			strUrl="/cgi-bin/camctrl/camctrl.cgi?focus=near";
			break;

		case AUTO_FOCUS:
			strUrl="/cgi-bin/camctrl/camctrl.cgi?focus=auto";
			break;

		case FOCUS_INCR:
			strUrl="/cgi-bin/camctrl/camctrl.cgi?focus=far";
			break;

		case PAN_HORZ:
			strUrl=URL_PATH_PAN_HORZ;
			break;

		case PATROL:
			strUrl=URL_PATH_PATROL;
			break;

		case STOP:
			strUrl=URL_PATH_STOP;
			break;
		}
		if (strUrl!=null)
		{
			strUrl=m_strUrlRoot+strUrl;
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bHandled=true;
		}
		return bHandled;
	}

	/**
	 * Returns true because the bitmap source depends on visibility: the MJPEG stream is used only
	 * when bIsVisible is true, and single JPEG fetches are used otherwise.
	 */
	@Override public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}
}
