/*
 * Drives a network camera that serves still JPEG and MJPEG frames over HTTP, while pan, zoom,
 * presets, relays and the RTSP playback URL go through a JSON RPC session run by
 * CameraDahuaDvrRtsp.WebService30Helper. Each control method first calls loginRpc2. That method
 * keeps the session headers in the HostInfo for this URL root and class, so camera objects of this
 * class on the same host share one session. When a control call fails, logoutRpc2 drops the
 * session, and the next call logs in again. createAudio hands this object to AudioFfmpeg as its
 * playback URL callback.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraDahuaIpHttp extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback
{
	
	/**
	 * Registers this driver with the fixed capability value passed to the provider stub.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory,strModel,CAPABILITIES);
		}
	}

	final static int CAPABILITIES = 4877;

	public static final String CAMERA_DAHUA_IP_CAM_HTTP = "Dahua Camera HTTP";
	
	/**
	 * Maps each listed make and model to this driver's name, so a user's choice of model picks
	 * this class.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CameraProviderInterface.CompatibleMakeModel compatibleMakeModels[] =
		{
		         new CameraProviderInterface.CompatibleMakeModel("Winic","Winic W-IPSD3282D",CAMERA_DAHUA_IP_CAM_HTTP),
		};
	    return compatibleMakeModels;
    }
	
	public CameraDahuaIpHttp(
			CameraProviderInterface provider,
			String strUrlRoot,
			String strUsername,
			String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);
		
		// Sets the initial scale-down on the shared scale state before any frame is fetched.
		getScaleState().setInitialScaleDown(2, 4);
	}

	final static String TAG = CameraDahuaIpHttp.class.getSimpleName();
	
	final static String URL_PATH_IMAGE = "_.-*xToploVzcIGUENETpAAwIOCCcHHxhBGzMG";
	
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// The screen size and visibility arguments are ignored; the same decoded path is added to
		// the URL root on every call, and getMjpegUrl does the same.
		String strUrl = m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE);
		return strUrl;
	}
	
	final static String URL_PATH_MJPEG = "_.-*htyA4YRxUBKEd0CxMQblkzGBNWN109DRtXIlMw";
	
	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_MJPEG);
		return strUrl;
	}
	
	@Override
	public void logout()
	{
		// Closes the RPC session first, then lets the base class end the HTTP side.
		logoutRpc2();

		super.logout();
	}

	/**
	 * Reuses headers already cached in HostInfo; otherwise it tries postLogin2 and falls back to
	 * postLogin if that gives null. When both fail the cache stays null, so the next call tries
	 * both again.
	 */
	boolean loginRpc2()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,this.getClass());
		
		if(hostInfo._headers == null)
			hostInfo._headers = CameraDahuaDvrRtsp.WebService30Helper.postLogin2(m_strUrlRoot,this.getUsername(),this.getPassword());
		
		if(hostInfo._headers == null)
			hostInfo._headers = CameraDahuaDvrRtsp.WebService30Helper.postLogin(m_strUrlRoot,this.getUsername(),this.getPassword());
		
		return hostInfo._headers!=null;
	}
	/**
	 * Thread-cancel checks are switched off during the post, so a cancelled thread still reaches
	 * the camera. The finally block switches them back on even if the post throws. The cached
	 * headers are cleared only after the post returns.
	 */
	void logoutRpc2()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,this.getClass());
		
		if(hostInfo._headers != null)
		{
			try
			{
				WebCamUtils.setIgnoreThreadCancelled(true);
			
				CameraDahuaDvrRtsp.WebService30Helper.postLogout(m_strUrlRoot,hostInfo._headers);
			}
			finally
			{
				WebCamUtils.setIgnoreThreadCancelled(false);
			}
			hostInfo._headers = null;
		}
	}
	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		boolean output = false;

		if(loginRpc2())
		{
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());

			// Channel 0 is sent for every PTZ call. The JSON template has four numbered slots: the
			// session, the channel, a code string and a number.
			int iCamInstance = 0;
			
			output = CameraDahuaDvrRtsp.WebService30Helper.gotoPreset(
					m_strUrlRoot,
					hostInfo._headers,
					"{\"method\" : \"ptz.start\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 33}",
					iCamInstance,
					iPreset);

			// A failed call drops the cached session, so the next command logs in again instead of
			// reusing the same headers.
			if(output==false)
				logoutRpc2();
		}

		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;

		if(loginRpc2())
		{
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());

			int iCamInstance = 0;
			
			// Key down sends ptz.start with id 33 and key up sends ptz.stop with id 34. The last
			// argument is 3 for pan and 1 for zoom.
			output = CameraDahuaDvrRtsp.WebService30Helper.panKey(
					m_strUrlRoot,
					hostInfo._headers,
					"{\"method\" : \"ptz.start\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 33}",
					iCamInstance,
					pan,
					3);

			if(output==false)
				logoutRpc2();
		}

		return output;
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		boolean output = false;

		if(loginRpc2())
		{
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());

			int iCamInstance = 0;
			
			output = CameraDahuaDvrRtsp.WebService30Helper.panKey(
					m_strUrlRoot,
					hostInfo._headers,
					"{\"method\" : \"ptz.stop\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 34}",
					iCamInstance,
					pan,
					3);

			if(output==false)
				logoutRpc2();
		}

		return output;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean output = false;

		if(loginRpc2())
		{
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());

			int iCamInstance = 0;
			
			output = CameraDahuaDvrRtsp.WebService30Helper.zoomKey(
					m_strUrlRoot,
					hostInfo._headers,
					"{\"method\" : \"ptz.start\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 33}",
					iCamInstance,
					dir,
					1);

			if(output==false)
				logoutRpc2();
		}

		return output;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		boolean output = false;

		if(loginRpc2())
		{
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());

			int iCamInstance = 0;

			output = CameraDahuaDvrRtsp.WebService30Helper.zoomKey(
					m_strUrlRoot,
					hostInfo._headers,
					"{\"method\" : \"ptz.stop\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 34}",
					iCamInstance,
					dir,
					1);

			if(output==false)
				logoutRpc2();
		}

		return output;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		boolean output = false;

		if(loginRpc2())
		{
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,this.getClass());

			// In this template the first slot is the Mode number and the second is the session,
			// the reverse of the PTZ templates.
			output = CameraDahuaDvrRtsp.WebService30Helper.setRelay(
					m_strUrlRoot,
					hostInfo._headers,
					"{\"method\" : \"configManager.setConfig\", \"params\":{\"name\":\"AlarmOut\",\"table\":[{\"Mode\":%1$d,\"Name\":\"Noname\"}],\"options\":\"\"}, \"session\" : %2$s, \"id\" : 44}",
					iRelay,
					value);

			if(output==false)
				logoutRpc2();
		}

		return output;
	}
	
	@Override
	public String getRtspPlaybackUrl()
	{
    	// Returns null when login fails or when the port query gives no positive port; in the
    	// second case the session is also dropped.
    	String strRtspUrl = null;
		
		if(loginRpc2())
		{
	    	HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,this.getClass());

	    	int iRtspPort = CameraDahuaDvrRtsp.WebService30Helper.postGetRtspPort(m_strUrlRoot, hostInfo._headers);
	    	
	    	if(iRtspPort <= 0)
	    	{
	    		logoutRpc2();
	    	}
	    	else
	    	{
	    		int iChannel = 1;
    	    	int iStream = 1;
    	    	
    			// Credentials are added to the query only when a username is set. For example,
    			// user "a" with password "b" adds &authbasic=YTpi, the base64 of "a:b".
    			String strAuth = "";
    	    	String strUsername = StringUtils.toString(this.getUsername());
    	    	if(StringUtils.isEmpty(this.getUsername())==false)
    			{
    	    	
    				String strPassword = StringUtils.toString(this.getPassword());
    	    		strAuth = EncodingUtils.base64Encode((strUsername+":"+strPassword).getBytes());
    	    		strAuth = "&authbasic="+strAuth;
    			}
	    		
    	    	String strUrl = String.format("/cam/realmonitor?channel=%1$d&subtype=%2$d%3$s",iChannel,iStream,strAuth);

    	    	// The http URL is rewritten with the queried RTSP port, then converted to an rtsp
    	    	// URL that carries the credentials.
    	    	strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot+strUrl,iRtspPort);
    	    	strRtspUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl,this.getUsername(),this.getPassword(),true,false);
	    	}
		}		

		return strRtspUrl;
	}
	
	@Override
	public AudioStub createAudio()
	{
		AudioStub output;
		
		output = new AudioFfmpeg(this,getUsername(),getPassword());
		
		// Unless option 32 is set, the audio component also retrieves video.
		if(isOptionSet(32L)==false)
			((AudioFfmpeg)output).setRetrieveVideo(true);
		
		return output;
	}
}
