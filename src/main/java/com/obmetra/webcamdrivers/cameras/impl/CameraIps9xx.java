/*
 * Drives a camera that offers both an H.264 RTSP stream and a CGI JPEG snapshot. getRtspPort asks
 * the camera for its RTSP port and caches a positive answer. Both the video URL and the audio URL
 * are built by moving the HTTP root onto that port. getBitmap streams through the base class only
 * while visible with option 32 set; otherwise it closes any stream and fetches one JPEG. Pan
 * commands are POSTs to cmd.cgi whose ptz_cmd code picks the direction, and key up sends a
 * separate stop.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIps9xx extends CameraStubRtsp 
{
	public final static String CAMERA_IPS_9XX = "IPS 9xx";
	public final static String CAMERA_IPS_EYE01W = "IPS EYE01W";
	final static int CAPABILITIES = 4121;
	final static String URL_PATH_IMAGE = "/cgi-bin/net_jpeg.cgi?ch=0";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public boolean isDvr() 
		{
			return false;
		}

		@Override
		public String getComment()
		{
			return "RTSP port must be same on LAN and WAN side. Enable prefer quality in More Options to use RTSP video.";
		}
	}

	/**
	 * Cached RTSP port, where 0 or a negative value means the port is not yet known.
	 */
	int _iRtspPort;
	
	public CameraIps9xx(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		setDisableListenToCamera();
	}

	int getRtspPort()
	{
		// Only positive ports stay cached, so a lookup that produced -1 is repeated on the next
		// call.
		if (_iRtspPort <= 0)
		{
			String strUrl = m_strUrlRoot + "/cgi-bin/netinfo.cgi";
			String strPost = "opType=get";
			String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
			if (strHtml != null)
			{
				String value = StringUtils.getValueBetween(strHtml, "rtspport:\"", "\"");
				_iRtspPort = StringUtils.toint(value, -1);
			}
			else
			{
				// fall back to the older network info page
				String strUrl2 = m_strUrlRoot + "/cgi-bin/getnetinfo.cgi";
				String strHtml2 = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
				String value = StringUtils.getValueBetween(strHtml2, "rtspport=\"", "\"");
				_iRtspPort = StringUtils.toint(value, -1);
			}
		}
		return _iRtspPort;
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		int iRtspPort = getRtspPort();
		String output;
		if (iRtspPort < 0)
		{
			output = null;
		}
		else
		{
			// The instance setting is 1-based while the path is 0-based, so "2" gives /ch0_1.h264.
			// A missing or non-numeric value falls back to 1, which gives ch0_0.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;
			String strUrl = m_strUrlRoot + String.format("/ch0_%1$d.h264", iCamInstance);

			output = WebCamUtils.changePort(strUrl, iRtspPort);
			output = convertHttpUrlToRtsp(output, getUsername(), getPassword(), true, false);
		}
		return output;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		Bitmap output;
		if (bIsVisible && isOptionSet(32))
		{
			output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		else
		{
			// Closes any running RTSP stream before polling snapshots, so hiding the view or
			// clearing the option stops streaming.
			lostFocus();
			
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}

		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
		String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
		String strPost = null;
		switch (pan)
		{
			// The ptz_cmd codes are up 1, down 2, left 3 and right 4, and panKeyUp sends 5 to
			// stop.
			case Left:
				strPost = "opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=60&addr=1";
				strPost = String.format(strPost, 3);
				break;
			case Right:
				strPost = "opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=60&addr=1";
				strPost = String.format(strPost, 4);
				break;
			case Up:
				strPost = "opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=60&addr=1";
				strPost = String.format(strPost, 1);
				break;
			case Down:
				strPost = "opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=60&addr=1";
				strPost = String.format(strPost, 2);
				break;
		}
		if (strUrl != null)
		{
			// downCmdStart and downCmdEnd bracket the POST, and downCmdEnd receives whether it
			// succeeded.
			downCmdStart();
			String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
			output = strHtml != null;
			downCmdEnd(output);
		}
		return output;
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		// upCmdStart runs before the stop POST, which is the same for every direction.
		upCmdStart(100);
		String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
		String strPost = "opType=set&cmd=ptz&ptz_cmd=5&protocol=1&band=2400&speed=60&addr=1";
		String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
		return strHtml != null;
	}

	@Override
	public AudioStub createAudio() 
	{
		String strUrl;
		int iRtspPort = getRtspPort();
		AudioStub output;
		if (iRtspPort < 0)
		{
			output = null;
		}
		else
		{
			// Audio always uses the ch0_3 path regardless of camera instance, and it needs the
			// RTSP port just as video does. A port of -1 means no audio stub is created.
			strUrl = m_strUrlRoot + "/ch0_3.h264";
			strUrl = WebCamUtils.changePort(strUrl, iRtspPort);
			// The scheme is changed by plain text replacement. Here the credentials go to
			// AudioFfmpeg rather than through convertHttpUrlToRtsp.
			strUrl = strUrl.replaceAll("http://", "rtsp://");
			output = new AudioFfmpeg(strUrl, getUsername(), getPassword());
		}
		return output;
	}
}
