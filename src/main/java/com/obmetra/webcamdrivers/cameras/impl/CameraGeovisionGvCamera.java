/*
 * Plays a Geovision camera's RTSP stream at /CH00<channel>.sdp after learning the real RTSP port
 * by logging into the camera's web interface and reading its streaming settings page. The port is
 * cached per instance in _iRealRtspPort; while it stays negative, every call repeats the
 * discovery. getSnapshot loads a JPEG from an encoded path template once discovery has not left
 * the port at -1. getBitmap combines snapshot and RTSP according to visibility and _iUseSnapshot.
 * CameraProviderDvr carries the capability value, and CameraProvider adds one "RTSP" port
 * override.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

public class CameraGeovisionGvCamera extends CameraStubRtsp
{
	static final String TAG=CameraGeovisionGvCamera.class.getSimpleName();
	public static final String CAMERA_GEOVISION_GV="Geovision GV Camera";
	public static final String CAMERA_GEOVISION_GV_VS="Geovision GV Video Server";
	public static final String CAMERA_CELIUS_IN_B="Celius CEL-iN Series B";
	static final int CAPABILITIES=4113;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Geovision", "Geovision GV-CB220", CAMERA_GEOVISION_GV),
			new CameraProviderInterface.CompatibleMakeModel("Geovision", "Geovision GV-BL220D", CAMERA_GEOVISION_GV),
			new CameraProviderInterface.CompatibleMakeModel("Geovision", "Geovision GV-FE110", CAMERA_GEOVISION_GV),
			new CameraProviderInterface.CompatibleMakeModel("Geovision", "Geovision GV-FE520", CAMERA_GEOVISION_GV),
			new CameraProviderInterface.CompatibleMakeModel("Geovision", "Geovision GV-VS04A", CAMERA_GEOVISION_GV_VS),
			new CameraProviderInterface.CompatibleMakeModel("Geovision", "Geovision GV-BX110D", CAMERA_GEOVISION_GV),
		};
	}

	final static String URL_PATH_RTSP="/CH00%1$s.sdp";
	final static String URL_PATH_IMAGE="_.-*ziG1PbVTkuUiQXCAwEUCQBEkckVjldDxoiQz4DFwx6FGFGCU83UCMRDQY1VW1HSE00FzMKGwcpVDxfX1pjQnYGGx0mbiQbCgx6AXYRDgwmXB4NR1k=";
	/**
	 * -1 means not yet found, so the next call retries. 0 means the root answered 405, and the
	 * URL's own port is kept. A positive value is the discovered or overridden port.
	 */
	int _iRealRtspPort=-1;
	/**
	 * -1 means untried, 0 means the first snapshot failed, and 1 means it succeeded. Only the
	 * first attempt sets it, so later failures never change it.
	 */
	int _iUseSnapshot=-1;

	public CameraGeovisionGvCamera(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
		String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		_iPacketsBeforeGivingUpOnVideo=150;
		_fMaxAnalyzeDurationMultiplier=5f;
	}

	// logs in with md5-hashed credentials and reads the configured RTSP port from the web UI
	int getRealRtspPort()
	{
		if (_iRealRtspPort<0) {
			// Probes the root without credentials. Only 200 leads to a login and 405 sets port 0;
			// any other code leaves -1 for a retry.
			int iStatusCode=WebCamUtils.getStatusCode(m_strUrlRoot+"/", null, null);
			if (iStatusCode==200) {
				String strHtml=WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/ssi.cgi/Login.htm", null, null, 15000);
				final String CC1="cc1=\"";
				final String CC2="cc2=\"";
				// Both quoted values must be present in the login page, or no login is posted and
				// the port stays -1.
				String strCc1=StringUtils.getValueBetween(strHtml, CC1, "\"");
				String strCc2=StringUtils.getValueBetween(strHtml, CC2, "\"");
				if (strCc1!=null && strCc2!=null) {
					// Sends hex MD5 hashes in place of the plain fields, which are left empty. The
					// user hash is MD5(cc1 + lowercased username + cc2), and the password hash is
					// MD5(cc2 + lowercased password + cc1).
					String strUser=EncodingUtils.md5EncodeHex(strCc1+getUsername().toLowerCase()+strCc2);
					String strPass=EncodingUtils.md5EncodeHex(strCc2+getPassword().toLowerCase()+strCc1);
					String strPost=String.format("username=&password=&Apply=Apply&umd5=%1$s&pmd5=%2$s&browser=1", strUser, strPass);
					String strUrl=m_strUrlRoot+"/LoginPC.cgi";
					strHtml=WebCamUtils.postWebCamTextManual(strUrl, null, null, WebCamUtils.getFirefoxRequestHeader(), 15000, strPost, null);
					if (strHtml!=null && strHtml.contains("Invalid user")) {
						// Marks the last response as 401 so callers can report bad credentials.
						// The port stays -1.
						WebCamUtils.getLastUrlResponse().set(null, 401, null);
						return _iRealRtspPort;
					}
					final String CLIENT_ID="GetClientId() {return ";
					// The client id returned by the page's GetClientId script is sent back as the
					// CLIENT_ID cookie to read the settings page.
					String strValue=StringUtils.getValueBetween(strHtml, CLIENT_ID, ";");
					if (strValue!=null) {
						ArrayList<Header> headers=new ArrayList<Header>();
						headers.add(new Header("Cookie", String.format("CLIENT_ID=%1$s", strValue)));
						strHtml=WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/ssi.cgi/QT_modify.htm?cam=1", null, null, headers, 15000);
						strValue=StringUtils.getValueBetween(strHtml, "\nShow3gppCfg(", ")");
						// Takes the text between the first ", " and the next "," inside
						// Show3gppCfg(...). For example, "Show3gppCfg(1, 8554, 0)" gives "8554".
						// Unparseable text gives 554.
						strValue=StringUtils.getValueBetween(strValue, ", ", ",");
						int iRtspPort=StringUtils.toint(strValue, 554);
						// A user port override takes precedence over the discovered port.
						iRtspPort=StringUtils.toint(getPortOverrides().get("RTSP"), iRtspPort);
						_iRealRtspPort=iRtspPort;
					}
				}
			}
			else if (iStatusCode==405) {
				_iRealRtspPort=0;
			}
		}
		return _iRealRtspPort;
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl=m_strUrlRoot+String.format(URL_PATH_RTSP, getCamInstance());
		int iRealRtspPort=getRealRtspPort();
		// With 0 or -1, the URL keeps whatever port it already carries.
		if (iRealRtspPort>0) {
			strUrl=WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRealRtspPort);
		}
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}

	Bitmap getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output=null;
		int iRealRtspPort=getRealRtspPort();
		// Snapshots are attempted only when the port is 0 or positive. While discovery keeps
		// failing, this returns null without any request.
		if (iRealRtspPort>=0) {
			// The decoded template is formatted with the username, password and channel.
			String strUrl=m_strUrlRoot+String.format(EncodingUtils.decodeVar(URL_PATH_IMAGE), getUsername(), getPassword(), getCamInstance());
			int iScaleDown=getScaleState().getScaleDown(bIsVisible);
			output=WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			if (_iUseSnapshot<0) {
				_iUseSnapshot=output==null ? 0 : 1;
			}
		}
		return output;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// For a hidden view, the snapshot is tried unless the first attempt already failed.
		if (!bIsVisible && _iUseSnapshot!=0) {
			Bitmap output=getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
			if (output!=null) return output;
		}

		Bitmap output=super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		// After an RTSP failure, the snapshot is tried unless it is known to fail and the thread
		// was not cancelled.
		if (output==null && !WebCamUtils.isThreadCancelled() && _iUseSnapshot!=0) {
			output=getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
		}
		return output;
	}

	/**
	 * Reports isDvr false even though it extends the Dvr provider, which supplies only the
	 * capability value.
	 */
	public static class CameraProvider extends CameraProviderDvr
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}

		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field. May not work with admin account.";
		}
		
		@Override
		public boolean isDvr()
		{
			return false;
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}	
	
	public static class CameraProviderDvr extends CameraProviderInterface.ClassStub
	{
		public CameraProviderDvr(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
