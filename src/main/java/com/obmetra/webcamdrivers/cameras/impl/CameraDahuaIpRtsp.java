/*
 * Drives an IP camera over RTSP by reusing the DVR driver it extends, but treats the device as a
 * single camera: its provider reports isDvr as false and getChannelIndex returns 0. The RTSP URL
 * always asks for channel 1 and takes the stream subtype from the camera instance field. When a
 * web URL is known, it first makes sure that stream is encoded as H.264 or H.265 through the
 * configuration CGI.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDahuaIpRtsp extends CameraDahuaDvrRtsp
{
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory,strModel,CAPABILITIES);
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}


		@Override
		public String getComment()
		{
			return
				"Must set lower resolution/framerate in camera. Enter web port instead for ptz control. Enter stream number in Ch.# field.";
		}
}

	final static int CAPABILITIES = 4893;

	public static final String CAMERA_DAHUA_CAMERA_RTSP = "Dahua Camera RTSP";

	public static final String CAMERA_QSEE_CAMERA_RTSP = "Q-See Camera RTSP";

	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CameraProviderInterface.CompatibleMakeModel compatibleMakeModels[] =
		{
		         new CameraProviderInterface.CompatibleMakeModel("Dahua","Dahua DH-IPC-HFW (rtsp)",CAMERA_DAHUA_CAMERA_RTSP),
		         new CameraProviderInterface.CompatibleMakeModel("Dahua","Dahua IPC-HDB3200C",CAMERA_DAHUA_CAMERA_RTSP),
		         new CameraProviderInterface.CompatibleMakeModel("Dahua","Dahua SD6582an-hn",CAMERA_DAHUA_CAMERA_RTSP),
		         new CameraProviderInterface.CompatibleMakeModel("Q-See","Q-See QCN8001D",CAMERA_QSEE_CAMERA_RTSP),
		         new CameraProviderInterface.CompatibleMakeModel("BURGcam","BURGcam ZOOM 3061",CAMERA_DAHUA_CAMERA_RTSP),
		};
	    return compatibleMakeModels;
    }
	
	public CameraDahuaIpRtsp(
			CameraProviderInterface provider,
			String strUrlRoot,
			String strUsername,
			String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);
		
		
	}
	
	final static String TAG = CameraDahuaIpRtsp.class.getSimpleName();
	
	public static void setH264CodecIfNeeded(String strUrlRoot,int iSubStream,String strUsername,String strPassword)
	{
		// reads the Encode config and switches the stream's compression to H.264 unless it is already H.264 or H.265
		String strUrl = strUrlRoot+"/cgi-bin/configManager.cgi?action=getConfig&name=Encode";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword,15000);
		
		// Sub-stream 0 reads MainFormat and any other value reads ExtraFormat. For example,
		// sub-stream 1 gives the key Encode[0].ExtraFormat[0].Video.Compression=.
		String strKey = String.format("Encode[0].%1$s[0].Video.Compression=",iSubStream==0?"MainFormat":"ExtraFormat");
		// The value runs up to the next carriage return. An empty or missing value leaves the
		// codec unchanged, as does a value that is already H.264 or H.265.
		String strValue = StringUtils.getValueBetween(strHtml,strKey,"\r");
		if(StringUtils.isEmpty(strValue)==false && "H.264".equals(strValue)==false && "H.265".equals(strValue)==false)
		{
			// The set request reuses the read key, so the query ends in Video.Compression=H.264.
			strUrl = strUrlRoot+String.format("/cgi-bin/configManager.cgi?action=setConfig&%1$sH.264",strKey);
			WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword,15000);
		}
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth,int iScreenHeight,boolean bIsVisible)
	{
		String strResult = null;
		
		// Returns null when getPortInfo fails. Otherwise the stream path is added to _strUrlRtsp,
		// not to the URL root.
		if(getPortInfo()){
	    	int iChannel = 1;
	    	// The instance field counts from 1 and the subtype from 0, with 1 as the fallback
	    	// given to toint. A field of 2 gives subtype 1.
	    	int iStream = StringUtils.toint(m_strCamInstance,1)-1;

	    	if(_strUrlWeb != null)
	    	{
		    	// The codec check runs only when a web URL is known, because it sends HTTP
		    	// requests to the configuration CGI at the root.
		    	setH264CodecIfNeeded(m_strUrlRoot,iStream,this.getUsername(),this.getPassword());
	    	}
	    	
			String strAuth = "";
	    	String strUsername = StringUtils.toString(this.getUsername());
	    	// Credentials go into the query as authbasic=base64(user:password) only for a
	    	// non-empty username.
	    	if(strUsername.length() > 0)
			{
	    	
				String strPassword = StringUtils.toString(this.getPassword());
	    		strAuth = EncodingUtils.base64Encode((strUsername+":"+strPassword).getBytes());
	    		strAuth = "&authbasic="+strAuth;
			}
	    	
	    	String strUrl = String.format("/cam/realmonitor?channel=%1$d&subtype=%2$d%3$s",iChannel,iStream,strAuth);
	    	
	    	strUrl = _strUrlRtsp+strUrl;
	    	strResult = convertHttpUrlToRtsp(strUrl,this.getUsername(),this.getPassword(),true,false);
		}		
		return strResult;
	}
	
	/**
	 * Fixes the inherited channel index at 0.
	 */
	@Override
	int getChannelIndex()
	{
		return 0;
	}
}
