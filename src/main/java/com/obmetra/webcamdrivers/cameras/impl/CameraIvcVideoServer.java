/*
 * Connects to a relay server that fronts several cameras: it builds the video URL for one of them
 * and sends it pan, zoom and preset commands. The first call to getRtspUrl fetches the server
 * inventory XML and reads the server RTSP port. It then picks a camera id by matching each feed
 * name against the entered instance, and notes whether that feed uses continuous PTZ. The id and
 * PTZ mode are kept in fields that every control method formats into its command path, so those
 * methods rely on getRtspUrl having run first. The provider type chosen at construction decides
 * between an RTSP stream and an HTTP MP4 stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIvcVideoServer extends CameraStubRtsp {
	
	/**
	 * Plain provider: instances it creates use the HTTP MP4 stream, because the constructor below
	 * only picks RTSP for the subclass.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter camera name or id into Ch.# field.";
		}
	}
	
	/**
	 * Selecting this provider makes the camera stream over RTSP. Its single port override is read
	 * in getRtspUrl under the key "RTSP".
	 */
	public static class CameraProviderRtsp extends CameraProvider {

		public CameraProviderRtsp(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
		
		@Override
		public int getPortOverrideCount() { return 1; } 
		
		// get the name of the requested port
		@Override
        public String getPortOverrideName(int iIndex)   { 
        	// The index is ignored because getPortOverrideCount reports just one override.
        	return "RTSP"; 
        }
	}

	
	public static final String CAMERA_IVC_VIDEO_SERVER = "IVC Relay Server";
	public static final String CAMERA_IVC_VIDEO_SERVER_RTSP = "IVC Relay Server (RTSP)";

	
	// a camera id is part of all urls, it is looked up from /info/0/getvar&ivcinventory
	static final int CAPABILITIES = 4383;
	/**
	 * %1$s is replaced by the camera id found in the inventory, or by the fallback id.
	 */
	static final String URL_PATH_VIDEO = "/video/%1$s/0/format=mp4";
	static final String URL_PATH_RTSP = "/video/%1$s/0";
	
	/**
	 * Null until resolved. It stays null after a failed fetch when no instance was entered, so the
	 * lookup is retried on the next call.
	 */
	String _strCameraId;
	/**
	 * Set true only when the matched feed reports "continuous". It stays false when the camera
	 * falls back to an entered or first id.
	 */
	boolean _bContinuousPtz;
	boolean _bUseRtsp;
	/**
	 * Stays -1 until the inventory is read, and is also -1 when the tag is missing or not a
	 * number. It serves as the fallback when no RTSP port override is entered.
	 */
	int _iServerRtspPort;
	
	public CameraIvcVideoServer(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		_bUseRtsp = (provider instanceof CameraProviderRtsp);
		_iServerRtspPort = -1;
	}
	
	// look up the server rtsp port and the camera id
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The lookup runs only until an id is resolved, and later calls reuse the cached id.
		if (_strCameraId == null) {
			String strFirstId = null;
			
			String strUrl = m_strUrlRoot + "/info/0/getvar&ivcinventory";
			
			String strXml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// A null reply means the request failed. The fallback below still applies, so the
			// entered instance can serve as the id.
			if (strXml != null) {

				// get the RTSP port
				{
					String strRtspPort = StringUtils.getValueBetween(strXml, "<rtsphttpport>", "</rtsphttpport>");
					_iServerRtspPort = StringUtils.toint(strRtspPort, -1);
				}

				// get the list of camera ids
				String strSection = StringUtils.getValueBetween(strXml, "<feedList", "</feedList>");
				int iStart = StringUtils.indexOf(strSection, "<feed>", 0, false);
				// Each pass moves iStart to the end of the previous feed, so the feeds are scanned
				// in document order until a name matches.
				for (int i = 0; iStart >= 0 ; i++) {
					int iEnd = StringUtils.indexOf(strSection, "</feed>", iStart, true);
					if (iEnd < 0)
						break;
					
					String strFeed = strSection.substring(iStart, iEnd);
					
					String strName = StringUtils.getValueBetween(strFeed, "<name>", "</name>");
					String strId = StringUtils.getValueBetween(strFeed, "<id>", "</id>");
					String strPtzControl = StringUtils.getValueBetween(strFeed, "<ptzControlUIOption>", "</ptzControlUIOption>");
					
					// The first feed's id is remembered as the fallback when no instance was
					// entered.
					if (i == 0)
						strFirstId = strId;
					
					if (StringUtils.equals(strName, m_strCamInstance)) {
						_strCameraId = strId;
						_bContinuousPtz = StringUtils.equals(strPtzControl, "continuous");
						break;
					}
					
					iStart = iEnd;
				}
			}
			
			// if didn't find the camera by name, use the entered id, or else the first one.
			if (_strCameraId == null)
				_strCameraId = StringUtils.isEmpty(m_strCamInstance) ? strFirstId : getCamInstance();
		}

		String strUrl;
		if (_bUseRtsp) {
			strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, _strCameraId);
			
			// An entered override wins. For example, "8554" gives port 8554, while an empty
			// override falls back to the server port, such as 554 read from the tag.
			int iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), _iServerRtspPort);
            strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
			strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		}
		else {
			strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO, _strCameraId);
			// Credentials go into the HTTP URL because the player gets only this string.
			strUrl = addAuthToHttpUrl(strUrl, getUsername(), getPassword());
		}
		
		return strUrl;
	}

	@Override
	public boolean gotoHomePosition() {
		// Preset 0 is used as the home position.
		String strUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=dir&dir=p&presetnumber=0", _strCameraId);
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Success needs a reply whose text lacks "not supported", since the server can answer an
		// unsupported command without failing the request.
		boolean bSuccess = (text != null && !StringUtils.contains(text, "not supported"));
		return bSuccess;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=dir&dir=p&presetnumber=%2$d", _strCameraId, iPreset);
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bSuccess = (text != null && !StringUtils.contains(text, "not supported"));
		return bSuccess;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		
		String strUrl = null;
		
		// Continuous mode sends a velocity (±5000 on x or y) that keeps moving until panKeyUp
		// sends zero. Step mode sends a single fixed-distance move.
		if (_bContinuousPtz) {
			switch (pan) {
			case Left:	strUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=c&xy=-5000,0", _strCameraId);		break;
			case Right:	strUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=c&xy=5000,0", _strCameraId);			break;
			case Up:	strUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=c&xy=0,-5000", _strCameraId);			break;							
			case Down:	strUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=c&xy=0,5000", _strCameraId);			break;
			}
		}
		else {
			switch (pan) {
			case Left:	strUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=dir&dir=l&dist=0.5", _strCameraId);				break;
			case Right:	strUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=dir&dir=r&dist=0.5", _strCameraId);				break;
			case Up:	strUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=dir&dir=u&dist=0.5", _strCameraId);				break;							
			case Down:	strUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=dir&dir=d&dist=0.5", _strCameraId);				break;
			}
		}

		// strUrl stays null for any direction other than the four handled, and the method then
		// returns false without a request.
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			output = (text != null);
		}
		
		return output;
	}
	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean output = false;
		
		String strUrl = null;
		
		// Only continuous mode has motion to stop. Step moves end on their own, so key release
		// reports success without a request.
		if (_bContinuousPtz) {
			strUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=c&xy=0,0", _strCameraId);
		}
		else
			output = true;		// do nothing
		
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null)
				output = true;
			else
				output = false;
		}
		
		return output;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		
		String strUrl = null;
		
		// Continuous zoom uses a signed speed (-5000 in, 5000 out) that zoomKeyUp resets to 0.
		if (_bContinuousPtz) {
			switch (dir) {
			case IN:	strUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=c&z=-5000", _strCameraId);		break;
			case OUT:	strUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=c&z=5000", _strCameraId);		break;
			}
		}
		else {
			switch (dir) {
			case IN:	strUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=dir&dir=z&dist=11", _strCameraId);		break;
			case OUT:	strUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=dir&dir=z&dist=0", _strCameraId);			break;
			}
		}

		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null)
				output = true;
			else
				output = false;
		}
		
		return output;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		boolean output = false;
		
		String strUrl = null;
		
		// Stops continuous zoom. In step mode nothing is sent and the call reports success.
		if (_bContinuousPtz) {
			strUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=c&z=0", _strCameraId);
		}
		else
			output = true;		// do nothing
		
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null)
				output = true;
			else
				output = false;
		}
		
		return output;
	}
}
