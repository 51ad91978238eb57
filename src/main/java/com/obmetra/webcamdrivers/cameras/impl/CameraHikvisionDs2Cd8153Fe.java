/*
 * Drives a family of network cameras over HTTP and RTSP. Video comes either from an HTTP snapshot
 * endpoint, found by trying fixed paths and remembering the first that works, or from the parent
 * RTSP class through getRtspUrl. That method takes the RTSP port from a shared HostInfo cache, a
 * user port override or the camera's own XML status pages, and checks that the port can be
 * reached. Camera controls (pan, tilt, zoom, presets, relay, focus, iris, IR-cut, light, motion
 * detection, patrol) are hand-built HTTP/1.0 PUT requests over raw sockets, retried with digest
 * auth on a 401. Nearly every request is built on _strRealUrlRoot, resolved through
 * getRealUrlRootIfNeeded, and sendCmd learns for each object whether "/PSIA/" paths must be
 * rewritten to "/ISAPI/".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.net.Socket;
import java.net.URL;

/**
 * getRtspUrl, getBitmap and createAudio override the RTSP stub parent, and getBitmap and
 * createAudio still call the parent versions for the RTSP path.
 */
public class CameraHikvisionDs2Cd8153Fe extends CameraStubRtsp {
	static final String TAG = "CameraHikvisionDs2Cd8153Fe";

	/**
	 * Make/model names compared with the provider's getCameraMakeModel(). The first three get the
	 * larger image buffer in the constructor, and the second and third also default to stream 2 in
	 * getRtspUrl.
	 */
	public static final String CAMERA_HIKVISION_DS2CD8153FE = "Hikvision DS-2CD8153F-E";
	public static final String CAMERA_HIKVISION_DS2CD2432FI = "Hikvision DS-2CD2432F-I";
	public static final String CAMERA_HIKVISION_RTSP_CAM = "Hikvision IP Camera (RTSP)";

	/**
	 * The TV-IP312 name is the one in this block that changes behaviour here: the constructor
	 * disables snapshot URLs for it.
	 */
	public static final String CAMERA_TRENDNET_TVIP310_RTSP = "TRENDnet TV-IP310 (RTSP)";
	public static final String CAMERA_TRENDNET_TVIP262_RTSP = "TRENDnet TV-IP262 Series";
	public static final String CAMERA_TRENDNET_TVIP312_RTSP = "TRENDnet TV-IP312 (RTSP)";
	public static final String CAMERA_TRENDNET_TVIP326_RTSP = "TRENDnet TV-IP326 (RTSP)";
	public static final String CAMERA_TRENDNET_TVIP450_RTSP = "TRENDnet TV-IP450 (RTSP)";
	public static final String CAMERA_LTS_PLATINUM_IP_CAMERA = "LTS Platinum IP Camera";

	/**
	 * Passed unchanged to the provider base class as its capability value.
	 */
	static final int CAPABILITIES = 54047;

	/**
	 * The stream number is appended after the literal "10", so stream 1 gives ".../channels/101"
	 * and stream 2 gives ".../channels/102", while stream 12 would give ".../channels/1012".
	 */
	static final String URL_PATH_RTSP = "/PSIA/streaming/channels/10%1$d";
	
	/**
	 * Indexed 0, 1 and 2 by the switch in getBitmapSnapshotInternal, and the first index that
	 * returns a bitmap is kept in _iSnapshotType.
	 */
	static final String URL_PATH_IMAGE = "/Streaming/channels/1/picture";
	static final String URL_PATH_IMAGE2 = "/onvif/snapshot";
	static final String URL_PATH_IMAGE3 = "/ISAPI/Streaming/channels/1/picture";

	/**
	 * Exposes one port override slot to the user. Its name is the key that getRtspUrl reads back
	 * through getPortOverrides().get("RTSP").
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Requires RTSP for higher quality and audio. Enter stream number in Ch.# field. Lower resolution/framerate if audio stutters.";
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			// Every index yields "RTSP". The count above is 1, and the string must stay equal to
			// the lookup key used in getRtspUrl.
			return "RTSP";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}

	/**
	 * Maps further make/model names onto one of this class's constants, so those cameras reuse the
	 * buffer, scale and default-stream choices keyed on that constant.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-2CD7153-E", CAMERA_HIKVISION_DS2CD8153FE),
				new CameraProviderInterface.CompatibleMakeModel("Infinity", "Infinity IP Camera", CAMERA_HIKVISION_DS2CD8153FE),				
				new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-2CD3332-I", CAMERA_HIKVISION_DS2CD8153FE),

				new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-2DF7284-D", CAMERA_HIKVISION_DS2CD2432FI),
				new CameraProviderInterface.CompatibleMakeModel("TRENDnet", "TRENDnet TV-IP311 (RTSP)", CAMERA_TRENDNET_TVIP310_RTSP),

				new CameraProviderInterface.CompatibleMakeModel("Veditec", "Veditec VED-2CD7153-E", CAMERA_HIKVISION_DS2CD2432FI),
				
				new CameraProviderInterface.CompatibleMakeModel("HiWatch", "HiWatch DS-i114", CAMERA_HIKVISION_DS2CD8153FE),
		};
	}

	public CameraHikvisionDs2Cd8153Fe(CameraProviderInterface cpmm, String strUrl, String strUserName, String strPassword) {
		super(cpmm, strUrl, strUserName, strPassword);
		// Read once here. getRtspUrl reads the make/model again on each call because it keys a
		// different choice.
		String strMakeModel = cpmm.getCameraMakeModel();

		if (CAMERA_HIKVISION_DS2CD8153FE.equals(strMakeModel)
				||
			CAMERA_HIKVISION_DS2CD2432FI.equals(strMakeModel)
				||
			CAMERA_HIKVISION_RTSP_CAM.equals(strMakeModel)
			) {
			// Parent state: a 450 KB image buffer and an initial scale-down of (2, 4) for these
			// three names only.
			_iImageBufferKiloBytes = 450;
			getScaleState().setInitialScaleDown(2, 4);
		}
		
		// With _iHasImage at 0, getBitmap skips both snapshot attempts unless the RTSP port turned
		// out to be unreachable.
		if (CAMERA_TRENDNET_TVIP312_RTSP.equals(strMakeModel)) {
			// snapshot urls are not used for this model.
			_iHasImage = 0;
		}
	}
	
	/**
	 * Stays null until a redirect lookup succeeds. Request builders concatenate it directly, so
	 * entry points call getRealUrlRootIfNeeded first and return early while it is still null.
	 */
	String _strRealUrlRoot;

	/**
	 * A non-null result is cached for the object's lifetime, but a null result leaves the field
	 * null, so the next call looks it up again.
	 */
	void getRealUrlRootIfNeeded() {
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
	}
	
	/**
	 * -1 means not yet known, 1 means a snapshot path returned a bitmap, and 0 means none did or
	 * the constructor disabled snapshots. It is written only while it is still negative.
	 */
	int _iHasImage = -1;
	/**
	 * -1 until a snapshot path works; after that it holds index 0 to 2 and only that path is
	 * tried.
	 */
	int _iSnapshotType = -1;
	/**
	 * -1 before the first lookup. After a lookup, a value of 0 or less means no port was found,
	 * and the value is mirrored into HostInfo._iMediaPort for this root and class.
	 */
	int _iRtspPort = -1;
	/**
	 * Set when a port was found but a plain TCP connect to it failed. getBitmap then prefers
	 * snapshots, and getRtspUrl returns null.
	 */
	boolean _bRtspPortNotForwarded;

	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForSnapshot) {
		
		String strMakeModel = getProvider().getCameraMakeModel();
		boolean bOne = false;
		// These two names default to stream 2 instead of stream 1.
		if (CAMERA_HIKVISION_DS2CD2432FI.equals(strMakeModel)
				||
			CAMERA_HIKVISION_RTSP_CAM.equals(strMakeModel)
			) {
			bOne = true;
		}

		// default stream number depends on the model.
		int iRtsp = 1;
		if (bOne) 
			iRtsp = 2;
		// The channel instance string replaces the default stream, with iRtsp passed as the
		// default value. For one of the bOne models with the default in effect, the path ends
		// ".../channels/102".
		int iRtspNum = StringUtils.toint(m_strCamInstance, iRtsp);

		// Still an http URL at this point. The port and the rtsp scheme with credentials are
		// applied at the end of the method.
		String strUrl = _strRealUrlRoot + String.format(URL_PATH_RTSP, iRtspNum);
		
		// HostInfo is shared for this root and class, so a port found by another instance is
		// reused without probing.
		if (_iRtspPort < 0) {
			HostInfo hi = HostInfo.getHostInfo(_strRealUrlRoot, getClass());
			_iRtspPort = hi._iMediaPort;
		}
		// Lookup order: the user's "RTSP" override, then the external port in the first UPnP
		// status page, then rtspPortNo in the channels page, then the external port in the second
		// UPnP status page. Each page request waits up to 15000 ms. A failed result of -1 is
		// cached too, so the next call repeats this whole probe.
		if (_iRtspPort <= 0) {
			_bRtspPortNotForwarded = false;
			int iRtspPort = -1;
			String strPortOverride = getPortOverrides().get("RTSP");
			int iPort = StringUtils.toint(strPortOverride, -1);
			
			if (iPort > 0)
				iRtspPort = iPort;
			
			if (iRtspPort <= 0) {
				String strPath = "/PSIA/Custom/SelfExt/UPnP/ports/status";
				String strBody = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + strPath, getUsername(), getPassword(), 15000);
				// Narrows the search to start at "rtsp", so the <externalPort> read next belongs
				// to the RTSP mapping rather than an earlier port entry.
				String strInfo = StringUtils.getValueBetween(strBody, "rtsp", null);
				// <externalPort>19325</externalPort>
				iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strInfo, "<externalPort>", "<"), -1);
				if (iRtspPort < 0) {
					strPath = "/PSIA/Streaming/channels";
					strBody = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + strPath, getUsername(), getPassword(), 15000);
					// <rtspPortNo>10116</rtspPortNo>
					iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strBody, "<rtspPortNo>", "<"), -1);
					if (iRtspPort < 0) {
						strPath = "/ISAPI/System/Network/UPnP/ports/status";
						strBody = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + strPath, getUsername(), getPassword(), 15000);
						strInfo = StringUtils.getValueBetween(strBody, "rtsp", null);
						// <externalPort>19325</externalPort>
						iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strInfo, "<externalPort>", "<"), -1);
					}
				}
			} 
			// Stored even when the result is -1, which keeps the method from building a URL with a
			// bad port.
			_iRtspPort = iRtspPort;
			// Only the reachability of the found port is tested, on the host taken from the
			// resolved root. No request is sent.
			if (_iRtspPort > 0) {
				Ptr<String> ptrHost = new Ptr<String>();
				WebCamUtils.getHostAndPortFromUrl(_strRealUrlRoot, -1, ptrHost, null, null);				
				if (!WebCamUtils.canConnectToHostPort(ptrHost.get(), _iRtspPort, false, WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST)) {
					_bRtspPortNotForwarded = true;
				}
			}
			HostInfo hi = HostInfo.getHostInfo(_strRealUrlRoot, getClass());
			hi._iMediaPort = _iRtspPort;
		}
		// Returns null both when no port is known and when the port is unreachable. Only the
		// unreachable case records the -9303 code as the last URL response.
		if (_iRtspPort <= 0 || _bRtspPortNotForwarded) {
			if (_bRtspPortNotForwarded) {
				WebCamUtils.getLastUrlResponse().set(null, -1, -9303, null);
			}
			return null;
		}

		// The discovered port goes into the URL first, and convertHttpUrlToRtsp then switches the
		// scheme and embeds the username and password.
		String strRet = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, _iRtspPort);
		strRet = convertHttpUrlToRtsp(strRet, getUsername(), getPassword(), true, false);

		return strRet;
	}

	/**
	 * An index outside 0 to 2 leaves the path null and returns null without a request. The scale
	 * shift comes from the parent's scale state, and it differs for snapshots and live frames.
	 */
	Bitmap getBitmapSnapshotInternal(int iSnapshotType, boolean bForSnapshot) {
		Bitmap bmp = null;
		String strPathImage = null;
		switch (iSnapshotType) {
			case 0:				
				strPathImage = URL_PATH_IMAGE;
				break;
			case 1:
				strPathImage = URL_PATH_IMAGE2;
				break;
			case 2:
				strPathImage = URL_PATH_IMAGE3;
				break;
			}

		if (strPathImage != null) {
			int iScaleShift = getScaleState().getScaleDown(bForSnapshot);				
			bmp = WebCamUtils.loadWebCamBitmapManual(_strRealUrlRoot + strPathImage, getUsername(), getPassword(), iScaleShift);
			if (bmp != null) {
				// Remembering the index makes later calls use this one path directly.
				_iSnapshotType = iSnapshotType;
			}
		}
		return bmp;
	}

	Bitmap getBitmapSnapshot(int iWidth, int iHeight, boolean bForSnapshot) {		
		Bitmap bmp = null;
		// Once an index has worked, only that index is tried from then on, even if it later fails.
		if (_iSnapshotType != -1) {
			bmp = getBitmapSnapshotInternal(_iSnapshotType, bForSnapshot);
		} else {
			// try each snapshot url until one works.
			for (int iSnapshot = 0; iSnapshot <= 3 && bmp == null; iSnapshot++) {
				bmp = getBitmapSnapshotInternal(iSnapshot, bForSnapshot);
			} 
		}			
		if (_iHasImage < 0) {
			// Decided by the first call alone. For example, if every path fails the first time,
			// _iHasImage becomes 0, and getBitmap stops trying snapshots unless the RTSP port is
			// unreachable.
			_iHasImage = (bmp != null) ? 1 : 0;
		}
		return bmp;
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForSnapshot) {
		Bitmap bmp = null;
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
			return null;
	
		// Live frames try the HTTP snapshot first while snapshots are not ruled out, and an
		// unreachable RTSP port forces this path for snapshots too. A cancelled thread returns at
		// once instead of going on to RTSP.
		if ((!bForSnapshot && (_iHasImage < 0 || _iHasImage == 1)) || _bRtspPortNotForwarded) {
			bmp = getBitmapSnapshot(iWidth, iHeight, bForSnapshot);
			if (bmp != null || WebCamUtils.isThreadCancelled()) 
				return bmp;
		}
		
		// The RTSP path runs through the parent, which relies on getRtspUrl above.
		bmp = super.getBitmap(iWidth, iHeight, bForSnapshot);
		// An authorization failure from the RTSP attempt ends the call with null and skips the
		// snapshot fallback.
		if (bmp == null && WebCamUtils.getLastUrlResponse().getStatusCode() == 401) {
			return null;
		}

		// Fallback mainly for bForSnapshot calls, which skipped the first block. For example, with
		// bForSnapshot true and _iHasImage at -1, RTSP is tried first, and the snapshot paths are
		// tried only if RTSP returned null for a reason other than a 401.
		if (bmp == null && !WebCamUtils.isThreadCancelled() && (_iHasImage < 0 || _iHasImage == 1)) {
			bmp = getBitmapSnapshot(iWidth, iHeight, bForSnapshot);
		}

		return bmp;
	}

	/**
	 * pUseIsapiPath is three-valued: -1 means not yet known, 0 means keep "/PSIA/" paths, and 1
	 * means rewrite them. The PTZ and settings methods pass one shared Ptr for each camera object,
	 * so what is learned on the first command applies to all later ones. The Ptr must hold a
	 * non-null Integer.
	 */
	public static boolean sendCmd(String strUrl, String strUserName, String strPassword, String strBody, Ptr<Integer> pUseIsapiPath) {
		boolean bRet = false;
		String strUrlToUse = strUrl;
		String strRet = null;
		Socket socket = null;
		
		// Only the "/PSIA/PTZ/" and "/PSIA/System/" prefixes are rewritten. Other "/PSIA/" paths,
		// such as "/PSIA/Custom/", are sent unchanged even in mode 1.
		if (pUseIsapiPath.get().intValue() == 1) {
			if (strUrlToUse.contains("/PSIA/PTZ/")) {
				strUrlToUse = strUrlToUse.replace("/PSIA/PTZ/", "/ISAPI/PTZCtrl/");
			} else if (strUrlToUse.contains("/PSIA/System/")) {
				strUrlToUse = strUrlToUse.replace("/PSIA/System/", "/ISAPI/System/");
			}
		}

		// Adds the XML declaration unless the body already carries one. A null body stays null and
		// is sent with Content-Length 0.
		if (strBody != null && !StringUtils.contains(strBody, "<?xml ")) {
			strBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + strBody;
		}
		
		try {
			URL url = new URL(strUrlToUse);
			boolean bSsl = url.getProtocol().startsWith("https"); 
			String strHost = url.getHost();
			int iPort = url.getPort();
			// When the URL has no explicit port, 443 is used for https and 80 otherwise.
			if (iPort < 0) {
				iPort = bSsl ? 443 : 80;
			}
			String strQuery = url.getQuery();
			if (strQuery != null)
				strQuery = "?" + strQuery;
			else
				strQuery = "";
			String strPath = url.getPath() + strQuery;
			StringBuilder sb = new StringBuilder();
			// HTTP/1.0 with Connection: close, so reading the stream to its end yields the whole
			// response.
			String strMethod = "PUT";
			sb.append(String.format(strMethod + " %1$s HTTP/1.0\r\n", strPath));
			sb.append("Content-Type: text/xml; charset=UTF-8\r\n");
			sb.append(String.format("User-Agent: %1$s\r\n", WebCamUtils.BROWSER_USERAGENT_DEFAULT));
			sb.append(String.format("Host: %1$s:%2$d\r\n", strHost, iPort));
			sb.append("Connection: close\r\n");
			sb.append(String.format("Content-Length: %1$d\r\n", (strBody != null ? strBody.length() : 0)));

			// Uses a cached digest for this URL and method when one exists, and otherwise Basic
			// auth. If neither is available, no Authorization line is sent.
			String strHeader = DigestAuthUtils.calculateDigestForClientResponseFromCache(strUrlToUse, strUserName, strPassword, strMethod, null);
			if (strHeader != null) {
				sb.append("Authorization: ");
				sb.append(strHeader);
				sb.append("\r\n");
			} else {
				strHeader = WebCamUtils.getBasicAuthString(strUserName, strPassword);
				if (strHeader != null) {
					sb.append("Authorization: Basic ");
					sb.append(strHeader);
					sb.append("\r\n");
				}
			}
			
			// The blank line ends the headers, and the body follows immediately.
			sb.append("\r\n");
			
			if (strBody != null && strBody.length() > 0) {
				sb.append(strBody);
			}			

			socket = WebCamUtils.createSocketAndConnect(strHost, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			InputStream is = socket.getInputStream();
			socket.getOutputStream().write(sb.toString().getBytes());
			strRet = ResourceUtils.readAsStringFromInputStream(is);

			// The challenge headers, between the status line and the blank line, are stored in the
			// digest cache. Then only the Authorization line of the original request is swapped,
			// and the request is resent on a new connection with a 15000 ms read timeout.
			if (StringUtils.contains(strRet, "401 Unauthorized")) {
				// retry with digest auth computed from the challenge.
				CloseUtils.close(socket);
				String strAuthInfo = StringUtils.getValueBetween(strRet, "\r\n", "\r\n\r\n");
				String strNonce = DigestAuthUtils.storeDigestCacheForResponse(strUrlToUse, strUserName, strPassword, strMethod, strAuthInfo, 0);
				strHeader = DigestAuthUtils.calculateDigestForClientResponseFromCache(strNonce, null);			

				String strFull = sb.toString();
				
				int iStart = StringUtils.indexOf(strFull, "Authorization: ", 0, false);
				int iEnd = StringUtils.indexOf(strFull, "\r\n", iStart, true);
				String strRemove = strFull.substring(iStart, iEnd);
				String strReplace = "Authorization: " + strHeader + "\r\n";			
				strFull = strFull.replace(strRemove, strReplace);
				socket = WebCamUtils.createSocketAndConnect(strHost, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);				
				is = socket.getInputStream();
				socket.getOutputStream().write(strFull.getBytes());
				strRet = ResourceUtils.readAsStringFromInputStream(is);
			}
			
			// Success requires the reply to contain <statusCode>1</statusCode>. Any other reply,
			// including an HTTP success without that element, counts as failure.
			bRet = StringUtils.contains(strRet, "<statusCode>1</statusCode>");
			
	} catch (Exception err) {
		CloseUtils.close(socket);
	} finally {
		CloseUtils.close(socket);
	}

		// on first use, detect whether the camera needs ISAPI paths instead of PSIA.
		if (pUseIsapiPath.get() == -1 && StringUtils.contains(strUrlToUse, "/PSIA/")) {
			if (!bRet) {
				if (StringUtils.contains(strRet, "<statusString>Invalid Operation</statusString>")
						||
						StringUtils.contains(strRet, "405 Method Not Allowed")) { 
					pUseIsapiPath.set(1);
					bRet = sendCmd(strUrl, strUserName, strPassword, strBody, pUseIsapiPath);
				}
			} else {			
				pUseIsapiPath.set(0);
			}
		}

		return bRet;
	}
	
	//Content-Type: text/xml; charset=UTF-8
	//Content-Length: 114
	//<?xml version="1.0" encoding="UTF-8"?>
	//<PTZData><zoom>60</zoom></PTZData>

	Ptr<Integer> _pUseIsapiPath = new Ptr<Integer>(-1);

	@Override
	public boolean gotoHomePosition() {
		String strUrl;
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
			return false;
		
		boolean bRet = false;
		strUrl = _strRealUrlRoot + "/PSIA/PTZ/channels/1/homeposition/goto";		
		// No body is sent, so the request has Content-Length 0 and no XML declaration.
		bRet = sendCmd(strUrl, getUsername(), getPassword(), null, _pUseIsapiPath);		
		return bRet;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
			return false;

		// The preset number is inserted as given, with no range check here.
		String strUrl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/1/presets/%1$d/goto", iPreset);
		boolean bRet = sendCmd(strUrl, getUsername(), getPassword(), null, _pUseIsapiPath);
		return bRet;
	}

	@Override
	public boolean setPreset(int iPreset) {
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
			return false;

		String strUrl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/1/presets/%1$d", iPreset);
		// The preset is stored under the name "Preset N". For example, iPreset 3 gives id 3 and
		// the name "Preset 3".
		String strBody = String.format("<PTZPreset><id>%1$d</id><presetName>Preset %2$d</presetName></PTZPreset>", iPreset, iPreset);
		boolean bRet = sendCmd(strUrl, getUsername(), getPassword(), strBody, _pUseIsapiPath);
		return bRet;
	}
	
	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
			return false;

		String strUrl;
		
		String strBody = null;
		// Pan and tilt speeds are ±60 for continuous motion until panKeyUp sends zero. Any other
		// direction builds no body and returns false without a request.
		switch (panDirection) {
		default:
			break;
		case Left:
			strBody = String.format("<PTZData><pan>%1$d</pan><tilt>0</tilt></PTZData>", -60);
			break;
		case Right: 
			strBody = String.format("<PTZData><pan>%1$d</pan><tilt>0</tilt></PTZData>", 60);
			break;
		case Up: 
			strBody = String.format("<PTZData><pan>0</pan><tilt>%1$d</tilt></PTZData>", 60);
			break;
		case Down: 
			strBody = String.format("<PTZData><pan>0</pan><tilt>%1$d</tilt></PTZData>", -60);
			break;
		}
		
		if (strBody != null) {
			strUrl = _strRealUrlRoot + "/PSIA/PTZ/channels/1/continuous";
			boolean bRet = sendCmd(strUrl, getUsername(), getPassword(), strBody, _pUseIsapiPath);
			return bRet;
		}
		return false;
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection) {
		// Sends zero pan and tilt to stop the continuous move. It does not resolve the root itself
		// and expects panKeyDown to have done so.
		String strUrl = _strRealUrlRoot + "/PSIA/PTZ/channels/1/continuous";
		String strBody = "<PTZData><pan>0</pan><tilt>0</tilt></PTZData>";
		boolean bRet = sendCmd(strUrl, getUsername(), getPassword(), strBody, _pUseIsapiPath);
		return bRet;
	}
	
	// <zoom>60</zoom>
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
			return false;

		String strUrl;
		
		String strBody = null;
		// IN sends zoom speed 60 and OUT sends -60. Any other value returns false without a
		// request.
		switch (zoom) {
		default:
			break;
		case IN: 
			strBody = String.format("<PTZData><zoom>%1$d</zoom></PTZData>", 60);
			break;
		case OUT: 
			strBody = String.format("<PTZData><zoom>%1$d</zoom></PTZData>", -60);
			break;
		}
		
		if (strBody != null) {
			strUrl = _strRealUrlRoot + "/PSIA/PTZ/channels/1/continuous";
			boolean bRet = sendCmd(strUrl, getUsername(), getPassword(), strBody, _pUseIsapiPath);
			return bRet;
		}
		return false;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		// Sends zoom 0 to stop. Like panKeyUp, it relies on the root that was already resolved.
		String strUrl = _strRealUrlRoot + "/PSIA/PTZ/channels/1/continuous";
		String strBody = "<PTZData><zoom>0</zoom></PTZData>";
		boolean bRet = sendCmd(strUrl, getUsername(), getPassword(), strBody, _pUseIsapiPath);
		return bRet;
	}
	
	@Override
	public boolean setRelay(int iIndex, boolean bOn) {
		String strUrl;
		//		<?xml version="1.0" encoding="UTF-8"?>
		//		<IOPortData version="2.0"
		//		xmlns="http://www.isapi.org/ver20/XMLSchema">
		//		<outputState>high</outputState>  - turns on
		//		<outputState>low</outputState>  - turns off
		//		</IOPortData>
		//
		strUrl = _strRealUrlRoot + String.format("/ISAPI/SYSTEM/IO/outputs/%1$d/trigger", iIndex + 1);
		// Outputs are 1-based on the camera, so iIndex 0 addresses ".../outputs/1/trigger". The
		// path starts with "/ISAPI/", so sendCmd neither rewrites it nor runs its PSIA/ISAPI
		// detection for it.
		String strBody = String.format(
				"<IOPortData version=\"2.0\" xmlns=\"http://www.isapi.org/ver20/XMLSchema\">\n" + 
				"<outputState>%1$s</outputState>\n" + 
				"</IOPortData>",
				(bOn ? "high" : "low"));
		boolean bRet = sendCmd(strUrl, getUsername(), getPassword(), strBody, _pUseIsapiPath);
		return bRet;
	}
	
	@Override 
	public AudioStub createAudio() {
		AudioStub as = super.createAudio();
		if (as != null) {
			// Assumes the parent returns an AudioPushBlocks. A RecordPart built on the resolved
			// root and credentials is attached as its record-only delegate.
			AudioPushBlocks apb = (AudioPushBlocks) as;
			apb.setRecordOnlyDelegate(new CameraHikvisionSdkPlay.RecordPart(_strRealUrlRoot, getUsername(), getPassword(), apb));
		}
		return as;
	}
	
	/**
	 * Top-level extra buttons. The *_OPTIONS entries are submenu headings that getExtraButtonList
	 * expands.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,				
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,				
		ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
	};
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsAcMode = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.MODE_DEFAULT,
		ExtraButtons.EXTRA_LABEL.DAY_MODE,
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
	};

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// Matches on the label text. The light and motion submenus are shared lists from
		// ExtraButtons, and any other label returns null.
		if (ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel)) {
			return g_extraLabelsAcMode;
		} else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			return ExtraButtons.g_extraLabelsLight;
		} else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			return ExtraButtons.g_extraLabelsMotion;
		} else if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			return g_extraLabelsPatrol;
		}
		return null;
	}

	//<IrcutFilter version="2.0" xmlns="http://www.isapi.org/ver20/XMLSchema">
	//<IrcutFilterType>night</IrcutFilterType>
	//</IrcutFilter>

	boolean turnMdOnOff2(boolean bEnable) {
		// Fallback motion-detection path on the "motionDetectionExt" endpoint. It reads the
		// current XML, returns false if there is no <enabled> element, and returns true without a
		// request if the state already matches. Otherwise it writes the whole document back with
		// the value changed.
		String strUrl = _strRealUrlRoot + "/ISAPI/System/Video/inputs/channels/1/motionDetectionExt";
		String strBody = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bRet = true;
		if (StringUtils.contains(strBody, "<enabled>")) {
			// already configured
		} else {
			bRet = false;
			return bRet;
		}

		// Tests the literal text, so any spacing or casing other than "<enabled>true</enabled>"
		// counts as off.
		boolean bIsOn = strBody.contains("<enabled>true</enabled>");
		if (bIsOn != bEnable) {
			// Only the first <enabled> element is changed. The new value is spliced between it and
			// the next </enabled>; for example, "<enabled>false</enabled>" with bEnable true
			// becomes "<enabled>true</enabled>".
			int iStart = StringUtils.indexOf(strBody, "<enabled>", 0, true);
			String strFirstHalf = strBody.substring(0, iStart);
			String strSecondHalf = strBody.substring(StringUtils.indexOf(strBody, "</enabled>", iStart, false));
			String strMiddle;
			if (bEnable) {
				strMiddle = "true";
			} else {
				strMiddle = "false";
			}
			strBody = strFirstHalf + strMiddle + strSecondHalf;			
			StringBuilder sb = new StringBuilder();
			String strMethod = "PUT";
			// The request line is fixed to the same path that was read. The same
			// cached-digest-or-Basic header choice as in sendCmd follows.
			sb.append(String.format(strMethod + " /ISAPI/System/Video/inputs/channels/1/motionDetectionExt HTTP/1.0\r\n"));			
			String strHeader = DigestAuthUtils.calculateDigestForClientResponseFromCache(strUrl, getUsername(), getPassword(), strMethod, null);
			if (strHeader != null) {
				sb.append("Authorization: ");
				sb.append(strHeader);
				sb.append("\r\n");
			} else {
				strHeader = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
				if (strHeader != null) {
					sb.append("Authorization: Basic ");
					sb.append(strHeader);
					sb.append("\r\n");
				}
			}
			sb.append("Content-Length: " + strBody.length() + "\r\n");
			sb.append("Connection: close\r\n");
			sb.append("\r\n");
			sb.append(strBody);
			
			Socket socket = null;
			try {
				// The socket is opened from the resolved root with no explicit port and a 15000 ms
				// read timeout.
				socket = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
				InputStream is = socket.getInputStream();
				socket.getOutputStream().write(sb.toString().getBytes());
				strBody = ResourceUtils.readAsStringFromInputStream(is);
				
				// Same challenge-and-resend step as in sendCmd: the digest challenge is stored,
				// only the Authorization line is replaced, and a fresh connection is used.
				if (StringUtils.contains(strBody, "401 Unauthorized")) {
					CloseUtils.close(socket);
					String strAuthInfo = StringUtils.getValueBetween(strBody, "\r\n", "\r\n\r\n");
					String strNonce = DigestAuthUtils.storeDigestCacheForResponse(strUrl, getUsername(), getPassword(), strMethod, strAuthInfo, 0);
					strHeader = DigestAuthUtils.calculateDigestForClientResponseFromCache(strNonce, null);			
					String strFull = sb.toString();
					
					int iFirst = StringUtils.indexOf(strFull, "Authorization: ", 0, false);
					int iSecond = StringUtils.indexOf(strFull, "\r\n", iFirst, true);					
					String strRemove = strFull.substring(iFirst, iSecond);
					String strReplace = "Authorization: " + strHeader + "\r\n";					
					strFull = sb.toString().replace(strRemove, strReplace);					
					socket = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);					
					is = socket.getInputStream();
					socket.getOutputStream().write(strFull.getBytes());
	
					strBody = ResourceUtils.readAsStringFromInputStream(is);
				}
				
				// Success here is judged by <subStatusCode>ok</subStatusCode> rather than the
				// <statusCode> that sendCmd checks.
				bRet = StringUtils.contains(strBody, "<subStatusCode>ok</subStatusCode>");
				
			} catch (Exception err) {
				bRet = false;
			} finally {
				CloseUtils.close(socket);			
			}

		}		

		return bRet;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		String strUrl;
		
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
			return false;

		boolean bRet = false;
		String strBody = null;
		// Labels not handled here leave bRet false and send nothing.
		switch (label) {
		default:
			break;
			
		case FOCUS_INCR:
			// Focus and iris move continuously at ±60 until extraButtonKeyUp sends 0 for the same
			// control.
			strUrl = _strRealUrlRoot + "/PSIA/System/Video/inputs/channels/1/focus";
			strBody = String.format("<FocusData><focus>%1$d</focus></FocusData>", 60);
			bRet = sendCmd(strUrl, getUsername(), getPassword(), strBody, _pUseIsapiPath);
			break;
		case FOCUS_DECR:
			strUrl = _strRealUrlRoot + "/PSIA/System/Video/inputs/channels/1/focus";
			strBody = String.format("<FocusData><focus>%1$d</focus></FocusData>", -60);
			bRet = sendCmd(strUrl, getUsername(), getPassword(), strBody, _pUseIsapiPath);
			break;
			
		case IRIS_INCR:
			strUrl = _strRealUrlRoot + "/PSIA/System/Video/inputs/channels/1/iris";
			strBody = String.format("<IrisData><iris>%1$d</iris></IrisData>", 60);
			bRet = sendCmd(strUrl, getUsername(), getPassword(), strBody, _pUseIsapiPath);
			break;
		case IRIS_DECR:
			strUrl = _strRealUrlRoot + "/PSIA/System/Video/inputs/channels/1/iris";
			strBody = String.format("<IrisData><iris>%1$d</iris></IrisData>", -60);
			bRet = sendCmd(strUrl, getUsername(), getPassword(), strBody, _pUseIsapiPath);
			break;

		case MODE_DEFAULT:
		case DAY_MODE:
		case NIGHT_MODE:
			strUrl = _strRealUrlRoot + "/ISAPI/Image/channels/1/ircutFilter";

			// MODE_DEFAULT maps to "auto", DAY_MODE to "day", and anything else that reaches here
			// (NIGHT_MODE) to "night".
			String strType = ExtraButtons.EXTRA_LABEL.MODE_DEFAULT == label
				? "auto"
						: ExtraButtons.EXTRA_LABEL.DAY_MODE == label
						? "day"
								: "night";
			strBody = String.format("<IrcutFilter><IrcutFilterType>%1$s</IrcutFilterType></IrcutFilter>", strType);
			bRet = sendCmd(strUrl, getUsername(), getPassword(), strBody, _pUseIsapiPath);
			break;

		case LIGHT_ON:
		case LIGHT_OFF:			
			// Tries the "/PSIA/Custom/" light path first. sendCmd never rewrites that prefix, so
			// the path is the same in every mode.
			bRet = sendCmd(_strRealUrlRoot + 
					 "/PSIA/Custom/SelfExt/PTZ/channels/1/Light/" + (label == ExtraButtons.EXTRA_LABEL.LIGHT_ON ? "start" : "stop"), getUsername(), getPassword(), null, _pUseIsapiPath);			
			if (!bRet) {
				// fall back to the ISAPI aux control
				strUrl = _strRealUrlRoot + "/ISAPI/PTZCtrl/channels/1/auxcontrols/1";
				strBody = String.format("<PTZAux><id>1</id><type>LIGHT</type><status>%1$s</status></PTZAux>", 
						(label == ExtraButtons.EXTRA_LABEL.LIGHT_ON ? "on" : "off"));			
				bRet = sendCmd(strUrl, getUsername(), getPassword(), strBody, _pUseIsapiPath);
			}
			break;
			
		case MOTION_ON:
		case MOTION_OFF:
			// Starts as true so that an unchanged state reports success without a request.
			bRet = true;
			boolean bEnable = (label == ExtraButtons.EXTRA_LABEL.MOTION_ON);
			strUrl = _strRealUrlRoot + "/ISAPI/System/Video/inputs/channels/1/motionDetection";
			strBody = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// A device without <enabled> in this document is handed to turnMdOnOff2 and its
			// endpoint, and that result is returned.
			if (StringUtils.contains(strBody, "<enabled>")) {
				// already configured
			} else {
				bRet = turnMdOnOff2(bEnable);
				break;
			}
			
			boolean bIsOn = strBody.contains("<enabled>true</enabled>");
			if (bIsOn != bEnable) {
				int iStart = StringUtils.indexOf(strBody, "<enabled>", 0, true);
				String strFirstHalf = strBody.substring(0, iStart);
				String strSecondHalf = strBody.substring(StringUtils.indexOf(strBody, "</enabled>", iStart, false));
				String strMiddle;
				if (bEnable) {
					strMiddle = "true";
				} else {
					strMiddle = "false";
				}
				strBody = strFirstHalf + strMiddle + strSecondHalf;
				// When the state changes, a sensitivity of exactly 0 is raised to 40 in the same
				// write. This happens on both enable and disable, and other values are kept.
				strBody = strBody.replace("<sensitivityLevel>0</sensitivityLevel>", "<sensitivityLevel>40</sensitivityLevel>");
				
				StringBuilder sb = new StringBuilder();
				// A raw PUT of the edited document, with the same auth choice, 401 retry and
				// subStatusCode test as turnMdOnOff2.
				sb.append(String.format("PUT /ISAPI/System/Video/inputs/channels/1/motionDetection HTTP/1.0\r\n"));
				
				String strHeader = DigestAuthUtils.calculateDigestForClientResponseFromCache(strUrl, getUsername(), getPassword(), "PUT", null);
				if (strHeader != null) {
					sb.append("Authorization: ");
					sb.append(strHeader);
					sb.append("\r\n");
				} else {
					strHeader = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
					if (strHeader != null) {
						sb.append("Authorization: Basic ");
						sb.append(strHeader);
						sb.append("\r\n");
					}
				}
				sb.append("Content-Length: " + strBody.length() + "\r\n");
				sb.append("Connection: close\r\n");
				sb.append("\r\n");
				sb.append(strBody);
				
				Socket socket = null;
				try {
					socket = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
					InputStream is = socket.getInputStream();
					socket.getOutputStream().write(sb.toString().getBytes());
					strBody = ResourceUtils.readAsStringFromInputStream(is);
					
					if (StringUtils.contains(strBody, "401 Unauthorized")) {
						CloseUtils.close(socket);
						String strAuthInfo = StringUtils.getValueBetween(strBody, "\r\n", "\r\n\r\n");
						String strNonce = DigestAuthUtils.storeDigestCacheForResponse(strUrl, getUsername(), getPassword(), "PUT", strAuthInfo, 0);
						strHeader = DigestAuthUtils.calculateDigestForClientResponseFromCache(strNonce, null);			
						String strFull = sb.toString();
						
						int iFirst = StringUtils.indexOf(strFull, "Authorization: ", 0, false);
						int iSecond = StringUtils.indexOf(strFull, "\r\n", iFirst, true);					
						String strRemove = strFull.substring(iFirst, iSecond);
						String strReplace = "Authorization: " + strHeader + "\r\n";					
						strFull = sb.toString().replace(strRemove, strReplace);					
						socket = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);					
						is = socket.getInputStream();
						socket.getOutputStream().write(strFull.getBytes());
		
						strBody = ResourceUtils.readAsStringFromInputStream(is);
					}
					
					bRet = StringUtils.contains(strBody, "<subStatusCode>ok</subStatusCode>");
					
				} catch (Exception err) {
					bRet = false;
				} finally {
					CloseUtils.close(socket);			
				}

			} else {
				bRet = true;
			}
			
			break;
			
		case PATROL:
			// Starts patrol 1 only. STOP ends it, and key-up does nothing for these labels.
			bRet = sendCmd(_strRealUrlRoot + 
					String.format("/ISAPI/PTZCtrl/channels/1/patrols/%1$d/start", 1), getUsername(), getPassword(), null, _pUseIsapiPath);

			break;
			
		case STOP:
			bRet = sendCmd(_strRealUrlRoot + 
					String.format("/ISAPI/PTZCtrl/channels/1/patrols/%1$d/stop", 1), getUsername(), getPassword(), null, _pUseIsapiPath);
			
			break;

		}
		
		return bRet;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label) {
		String strUrl;
		boolean bRet = false;
		String strBody = null;
		// Only focus and iris need a stop, which is a zero-speed command. Other labels return
		// false without a request, and the root is expected to be resolved by the matching
		// key-down.
		switch (label) {
		default:
			break;
			
		case IRIS_INCR: 
		case IRIS_DECR:		
			strUrl = _strRealUrlRoot + "/PSIA/System/Video/inputs/channels/1/iris";
			strBody = String.format("<IrisData><iris>%1$d</iris></IrisData>", 0);
			bRet = sendCmd(strUrl, getUsername(), getPassword(), strBody, _pUseIsapiPath);
			break;

		case FOCUS_INCR:
		case FOCUS_DECR:
			strUrl = _strRealUrlRoot + "/PSIA/System/Video/inputs/channels/1/focus";
			strBody = String.format("<FocusData><focus>%1$d</focus></FocusData>", 0);
			bRet = sendCmd(strUrl, getUsername(), getPassword(), strBody, _pUseIsapiPath);
			break;
		}
		
		return bRet;
	}


}
