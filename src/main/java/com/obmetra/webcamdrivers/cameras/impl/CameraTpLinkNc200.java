/*
 * Drives a web camera that needs a form login: getToken posts the credentials to login.fcgi, keeps
 * the token and cookie, and reads the stream address and port from netconf_get.fcgi. The results
 * go into a HostInfo shared per URL root and camera class, guarded by its own lock, so every
 * instance on the same host reuses one session. getMjpegUrl and createAudio call getToken first
 * and then build their URLs from the cached stream IP and port. The extra buttons post LED and
 * motion-detection settings with the cached token and cookie. A session older than five minutes is
 * cleared so that the next getToken logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;

public class CameraTpLinkNc200 extends CameraStubMjpeg
{
	public final static String CAMERA_TPLINK_NC200 = "TP-Link NC200";
	final static String TAG = CameraTpLinkNc200.class.getSimpleName();
	final static String URL_PATH_MJPEG = "/stream/getvideo";
	final static int CAPABILITIES = 4097;
	final static EXTRA_LABEL g_extraLabels[] = {
		EXTRA_LABEL.LIGHT_OPTIONS,
		EXTRA_LABEL.MOTION_OPTIONS
		};
	
	/**
	 * Password form for this instance: 0 sends the base64 password, 1 sends the md5 hex of that
	 * base64 text. getToken switches it to 1 after a rejected login, and getPassword reads it.
	 */
	int _iPasswordType = 0;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		public String getComment()
		{
			return "Must enable UPnP in camera's settings."
				+" UPnP may fail so check setup using IE Browser from outside WAN.";
		}
		
        /**
         * The single override, named "Stream", is read by getToken and replaces the stream port it
         * finds on the camera.
         */
        public int getPortOverrideCount()
        {
        	return 1;
        }
        
        public String getPortOverrideName(int iIndex)
        {
        	return "Stream";
        }
	}
	
	public CameraTpLinkNc200(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}	
	
	void resetPaths(boolean bResetJpeg, boolean bResetMjpeg)
	{
		// Closing the shared HostInfo clears the session, so the next getToken performs a full
		// login.
		HostInfo.close(m_strUrlRoot);
		resetAudioPathsFfmpeg();
		super.resetPaths(bResetJpeg, bResetMjpeg);
	}

	void resetPathsIfNeeded()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		
		synchronized(hostInfo)
		{
        	/* Check token timeout */
        	if(hostInfo._strSessionKey != null
        		&& System.currentTimeMillis()-hostInfo._miscTime > 5*60*1000)
        	{
        		resetPaths(true, true);
        	}
		}
	}
	
	public static HostInfo getToken(String strUrlRoot, String strUsername, String strPassword, CameraInterface origCam, Ptr<Integer> piPasswordType)
	{
		HostInfo hostInfo = HostInfo.getHostInfo(strUrlRoot, origCam.getClass());
		// A _miscData of "2" marks a camera without a login page, so login is skipped for it. The
		// key is checked again under the lock so that only one thread logs in.
		if(StringUtils.equals((String)hostInfo._miscData, "2") == false
			&& hostInfo._strSessionKey == null)
		{
			synchronized(hostInfo)
			{
				if(hostInfo._strSessionKey == null)
				{
					String strToken = null;
					String strStreamIp, strUrl, strPost, strPort;
					int iStreamPort;
					ArrayList<Header> headers = null;
					ArrayList<Header> retHeaders;

					strUrl = strUrlRoot+"/login.fcgi";
					// Callers pass getPassword(), so strPassword is already encoded. The md5 retry
					// therefore matches getPasswordEncoded with type 1.
					strPost = String.format("Username=%1$s&Password=%2$s", strUsername, strPassword);
					retHeaders = new ArrayList<Header>();
					String strHtml = WebCamUtils.postWebCamTextManual(
						strUrl
						, null, null, null, 15000, strPost
						, retHeaders
						);
					
					/* Login rejected: retry once with the md5 password form */
					if(strHtml != null
						&& !StringUtils.contains(strHtml, "{\"errorCode\":0") 
						&& !StringUtils.contains(strHtml, "\"errorCode\":-1"))
					{
						// At most one retry per instance, because once the type is 1 a rejected
						// login is not posted again. A reply with errorCode -1 is not treated as a
						// rejection.
						if(piPasswordType.get()!=1)
						{
							piPasswordType.set(1);
							strPost = String.format("Username=%1$s&Password=%2$s", strUsername, EncodingUtils.md5EncodeHex(strPassword));
							strHtml = WebCamUtils.postWebCamTextManual(
								strUrl
								, null, null, null, 15000, strPost
								, retHeaders
								);
						}
					}
					
					// A null reply with status 404 means there is no login page, so the stream
					// uses the host and port of the URL root. The key stays null, and "2" stops
					// later login attempts.
					if(strHtml == null && WebCamUtils.getLastUrlResponse().getStatusCode()==404)
					{
						/* No login page: stream from the url root host and port */
						Ptr<String> pIp = new Ptr<String>();
						Ptr<Integer> pPort = new Ptr<Integer>();
						WebCamUtils.getHostAndPortFromUrl(strUrlRoot, -1, pIp, pPort, null);
						strStreamIp = pIp.get();
						iStreamPort = pPort.get();
						hostInfo._miscData = "2";
					}
					else
					{
						strToken = StringUtils.getValueBetween(strHtml, "\"token\":\"", "\"");
						// A missing token or cookie returns null and stores nothing, so the next
						// call tries the whole login again.
						if(StringUtils.isEmpty(strToken))
							return null;
						String strCookie = WebCamUtils.getHeaderValue(retHeaders, "Set-Cookie");
						if(StringUtils.isEmpty(strCookie))
							return null;
						hostInfo._miscData = "1";
						headers = new ArrayList<Header>();
						headers.add(new Header("Cookie", strCookie));
												
						/* Get stream ip */
						strUrl = strUrlRoot+"/netconf_get.fcgi";
						strPost = "";
	
						strHtml = WebCamUtils.postWebCamTextManual(
							strUrl
							, null, null, headers, 15000, strPost
							);
	
						strPort = StringUtils.getValueBetween(strHtml, "\"wlan_ip\":\"", "\"");
						// The camera sends wlan_ip as base64. If it decodes to nothing, the host
						// of the URL root is used instead.
						strStreamIp = StringUtils.toString(EncodingUtils.base64Decode(strPort));
						if(StringUtils.isEmpty(strStreamIp))
						{
							Ptr<String> pIp = new Ptr<String>();
							WebCamUtils.getHostAndPortFromUrl(strUrlRoot, -1, pIp, null, null);
							strStreamIp = pIp.get();
						}

						/* Get stream port */				
						String strPortOverride = origCam.getPortOverrides().get("Stream");
						int iPortOverride = StringUtils.toint(strPortOverride, -1);
						// Any positive override wins. An empty or non-numeric override gives -1
						// and falls through to the camera's own value.
						if(iPortOverride > 0)
							iStreamPort = iPortOverride;	
						else
						{
							strPort = StringUtils.getValueBetween(strHtml, "\"stream_wlan_port\":\"", "\"");
							strPort = StringUtils.toString(EncodingUtils.base64Decode(strPort));
							// If stream_wlan_port is absent, the port is taken from common.js as
							// the text between hostname+": and the next slash, unless the thread
							// is cancelled.
							if(strPort == null)
							{
								if(WebCamUtils.isThreadCancelled() == false)
								{
									strUrl = strUrlRoot+"/js/common/common.js";
									strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
									strPort = StringUtils.getValueBetween(
										strHtml, 
										"hostname+\":", 
										"/"
										);
								}
							}
							// A port that cannot be parsed, including null, becomes 8080.
							iStreamPort = StringUtils.toint(strPort, 8080);
						}
					}
					
					// All session fields are written together under the lock, and _miscTime starts
					// the five-minute expiry window.
					hostInfo._headers = headers;
					hostInfo._strSessionKey = strToken;
					hostInfo._miscString = strStreamIp;
					hostInfo._iMediaPort = iStreamPort;
					hostInfo._miscTime = System.currentTimeMillis();
				}
			}
		}
		return hostInfo;		
	}
	
	public String getToken()
	{
		resetPathsIfNeeded();
		Ptr<Integer> piPasswordType = new Ptr<Integer>(_iPasswordType);
		HostInfo hostInfo = getToken(m_strUrlRoot, getUsername(), getPassword(), this, piPasswordType);
		_iPasswordType = piPasswordType.get();
		String rc = null;
		if(hostInfo != null)
		{
			// The cookie headers are copied to the instance once, the first time a key exists, so
			// the inherited requests send the cookie.
			if(hostInfo._strSessionKey != null
				&& _headers == null)
			{
				_headers = hostInfo._headers;
			}
			rc = hostInfo._strSessionKey;
		}
		return rc;
	}
	
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = null;
		getToken();	

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		if(hostInfo._miscData != null)
		{
			strUrl = "http://"+hostInfo._miscString+":"+hostInfo._iMediaPort+URL_PATH_MJPEG
				;
		}
		
		return strUrl;
	}
	
	public static String getPasswordEncoded(String strPassword, int iPasswordType)
	{
		// A null password counts as empty. Type 1 takes the md5 hex of the base64 text, not of the
		// raw password.
		String strEnc = strPassword == null ? "" : strPassword;
		strEnc = EncodingUtils.base64Encode(strEnc.getBytes());
		if(iPasswordType == 1)
			strEnc = EncodingUtils.md5EncodeHex(strEnc);
		return strEnc;
	}
	
	public String getPassword()
	{
		String rc = super.getPassword();
		rc = getPasswordEncoded(rc, _iPasswordType);
		return rc;
	}	

	public static void internalLogout(String strUrlRoot, Class clz)
	{
		HostInfo hostInfo = HostInfo.getHostInfo(strUrlRoot, clz);
		if(hostInfo._strSessionKey != null)
		{
			synchronized(hostInfo)
			{
				// Cancellation is ignored so that the logout post is still sent. The finally block
				// restores that flag and closes the HostInfo even if the post throws.
				WebCamUtils.setIgnoreThreadCancelled(true);
				try
				{
					String strUrl = strUrlRoot+"/logout.fcgi";
					String strPost = "token="+hostInfo._strSessionKey;
	
					WebCamUtils.postWebCamTextManual(
						strUrl
						, null, null, hostInfo._headers, 15000, strPost
						);
				}
				finally
				{
					WebCamUtils.setIgnoreThreadCancelled(false);
					hostInfo.close();
				}
			}
		}	
	}
	
	public void logout()
	{
		internalLogout(m_strUrlRoot, getClass());
		// The camera session is ended before the base class logs out.
		super.logout();
	}
	
	public AudioStub createAudio()
	{
		getToken();

		AudioStub audio = null;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// The audio URL uses the same IP and port rule as the MJPEG URL, with the audio block path
		// in place of the video path.
		if(hostInfo._miscData != null)
		{
			String strUrl = "http://"+hostInfo._miscString+":"+hostInfo._iMediaPort
				+"/stream/getaudioblock"
				;
			audio = new AudioWavePcmMjpegBoundaries(strUrl, getUsername(), getPassword());
		}
		return audio;
	}
	
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		/* UI Extra button labels */
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL output[] = null;
		
		// Maps a group label to its list of sub-buttons. An unknown or null label returns null.
		if(EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
		{
			output = ExtraButtons.g_extraLabelsLight;
		}
		else if(EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
		{
			output = ExtraButtons.g_extraLabelsMotion;
		}
		
		return output;
	}
	
	public boolean extraButtonKeyDown(EXTRA_LABEL extra)
	{
		boolean output = false;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		String strUrl = null;
		String strPost = null;
		
		// Any other label leaves strUrl null, so nothing is sent and the method returns false.
		switch(extra)
		{
			case MOTION_ON:
			case MOTION_OFF:
				boolean bOn = EXTRA_LABEL.MOTION_ON.equals(extra);
				strUrl = m_strUrlRoot+"/mdconf.fcgi";
				// The token and headers come from the shared HostInfo as the last getToken left
				// them.
				strPost = String.format("is_enable=%1$d&token=%2$s", bOn ? 1 : 0, hostInfo._strSessionKey);
				break;
				
			case LIGHT_ON:
			case LIGHT_OFF:
				bOn = EXTRA_LABEL.LIGHT_ON.equals(extra);
				strUrl = m_strUrlRoot+"/ledsetting.fcgi";
				strPost = String.format("enable=%1$d&token=%2$s", bOn ? 1 : 0, hostInfo._strSessionKey);
				break;
		}

		if(strUrl != null)
		{
			String strHtml = WebCamUtils.postWebCamTextManual(
				strUrl
				, null, null, hostInfo._headers, 15000, strPost
				);
			// Success is decided only by errorCode":0 appearing in the reply. A null reply counts
			// as failure.
			if(StringUtils.contains(strHtml, "errorCode\":0"))
				output = true;
		}
		
		return output;
	}
}
