/*
 * Drives a networked DVR: it pulls MJPEG frames from one module and channel over a socket that
 * stays open between calls, and sends pan, zoom, focus, light, patrol, preset, home and relay
 * commands as one-shot CGI GET requests. setCamInstance turns the user's channel text into the
 * module number and zero-based channel index that every URL builder reads, so it must run before
 * any request is built. getBitmap opens the stream lazily and lostFocus closes it; together they
 * share inputStream, socketResponse and endMarker. Every command counts as successful whenever the
 * request returns any text at all.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraFlexWatch extends CameraInterface.Stub
{
	//================================================================================
    // CameraProvider
    //================================================================================
	public static final String CAMERA_SAMSUNG_SMT_DVR = "Samsung SMT DVR";		
	public static final String CAMERA_MAKE_MODEL = "FlexWatch DVR";		
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		// Lists the Samsung model that this driver also serves, filed under the
		// CAMERA_SAMSUNG_SMT_DVR model name.
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("Samsung", "Samsung SMO-152QN", CAMERA_SAMSUNG_SMT_DVR) };
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);			
		}

		@Override
		public String getComment()
		{
			return "In Ch.# field: Enter 0,1 for Module 0 Channel 1. Enter 1,2 for Module 1 Channel 2.  Must also disable Encryption and Header Compression Mode in DVR.";
		}
	}
	//================================================================================
	// CameraInterface
	//================================================================================
	public CameraFlexWatch(CameraProviderInterface cameraProvider, String strUrlRoot,
	        String username, String password)
    {
	    super(cameraProvider, strUrlRoot, username, password);
    }

	// Accepts "module,channel" or just "channel"; the channel is 1-based
	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		
		// The module part is set only when a comma is present. For "1,2" the module becomes 1 and
		// the text left to parse is "2".
		if (strCamInstance.contains(","))
		{
			int i = strCamInstance.indexOf(",");
			String strModInstance = strCamInstance.substring(0, i);
			this.m_iModInstance = StringUtils.toint(strModInstance, 0);
			strCamInstance = strCamInstance.substring(i + 1);
		}
		
		// Stores a zero-based index: "2" gives 1, and text that is not a number falls back to 1,
		// giving 0. The URLs later add 1 back wherever a one-based CameraId or PtzId is needed.
		this.m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}	
		
	
	
	/**
	 * Stream state shared by getBitmap and lostFocus. All three are non-null only while a
	 * connection is open.
	 */
	InputStream inputStream;
	WebCamUtils.CreateSocketResponse socketResponse;
	byte[] endMarker;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap img = null;
				
		// A null socketResponse means this is the first frame or the stream was closed, so a new
		// MJPEG request is opened. If opening fails, the fields stay null and the method returns
		// null.
		if (socketResponse == null)
		{
			// With module 1 and channel index 1, this gives ServerId=1, PortId=1 and CameraId=2.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_iModInstance, m_iCamInstance, m_iCamInstance + 1);
			
			try
			{
				socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);				
                inputStream = socketResponse.getInputStream();
                
                List<Header> headers = socketResponse.getResponseHeadersMap();
	            
	            // The frame boundary is taken from the response headers, with the shared
	            // END_MARKER passed as the default.
	            endMarker = CameraUtils.getEndMarkerFromHeaders(headers, CameraInterface.Stub.END_MARKER);
			}			
			catch (Exception e)
			{
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		
		if (socketResponse != null)
		{				
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);		
			
			try
			{
				// Reads one frame per call, scaled down by the factor from the current scale
				// state. A read exception is swallowed and leaves img null.
				img = WebCamUtils.readBitmapFromInputStreamMjpeg(inputStream, false, iScaleDown, endMarker, null, 0);				
			}
			catch (Exception e2) {}			
							
			// The connection is dropped when the view is hidden, a frame fails or the thread is
			// interrupted, so the next call reconnects from scratch.
			if (!bIsVisible || img == null || Thread.currentThread().isInterrupted())
				lostFocus();
		}
		
		return img;
	}

	@Override
	public void lostFocus()
	{
		// Both fields are cleared after closing, which is the signal getBitmap uses to reopen the
		// stream.
		CloseUtils.close(inputStream);
		inputStream = null;
		WebCamUtils.close(socketResponse);
		socketResponse = null;
	}	

	@Override
    public boolean gotoHomePosition()
    {
		// The home command uses the FwModId, PortId and CameraId parameters, not the ServerId and
		// PtzId used by the pan and zoom commands.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?FwModId=%1$d&PortId=%2$d&CameraId=%3$d&PtzCode=260&PtzParm=0&RcvData=NO&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance, m_iCamInstance + 1);
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		boolean bOk = strHtml != null;
		
		return bOk;
    }

	@Override
    public boolean gotoPreset(int iPosition)
    {
		// Presets are one-based here but sent zero-based: preset 3 becomes PtzParm=2.
		String strUrl = m_strUrlRoot + "/cgi-bin/fwptzctr.cgi?FwModId=" + m_iModInstance + "&PortId=" + m_iCamInstance + "&CameraId=" + (m_iCamInstance + 1) + "&PtzCode=274&PtzParm=" + (iPosition - 1) +"&RcvData=NO&FwCgiVer=0x0001";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		boolean bOk = strHtml != null;
		
		return bOk;
    }

	int m_iModInstance;
	int m_iCamInstance;

	/**
	 * Format arguments are the module, the zero-based channel index and the one-based channel
	 * number, in that order.
	 */
	static final String URL_PATH_MJPEG = "/cgi-bin/fwstream.cgi?ServerId=%1$d&AppKey=0x00006784&PortId=%2$d&CameraId=%3$d&PauseTime=0&FwCgiVer=0x0001";
	
	@Override
    public boolean panKeyDown(PanDirection direction)
    {
		boolean bOk;
		
		String strUrl = null;
				
		// Each direction maps to its own PtzCmd code. Any direction other than these four leaves
		// strUrl null and returns false without a request.
		switch (direction)
		{
			case Left:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=4&Weight=7&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
							
			case Right:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=6&Weight=7&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);				
				break;
				
			case Up:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=8&Weight=7&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
				
			case Down:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=2&Weight=7&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
		}
		
		if (strUrl != null)
		{						
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			bOk = strHtml != null;
		}
		else
			bOk = false;
		
		return bOk;
    }

	@Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoomDir)
    {		
	    boolean bOk;
		
		String strUrl = null;
				
		// Only IN and OUT build a URL; any other value returns false.
		switch (zoomDir)
		{
			case IN:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=I&Weight=7&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
							
			case OUT:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=O&Weight=7&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
		}
		
		if (strUrl != null)
		{						
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			bOk = strHtml != null;
		}
		else
			bOk = false;
		
		return bOk;
    }

	@Override
    public boolean setRelay(int iRelay, boolean bOn)
    {
		boolean bOk;
		
		// The relay state goes only to the module, and the channel is not included. %d formats bOn
		// as 1 or 0, so DoData becomes 0x01 or 0x00.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/fwdoctr.cgi?ServerId=%1$d&DoData=0x0%2$d&FwCgiVer=0x0001", m_iModInstance, bOn ? 1 : 0);
		
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
				
		if (strText != null)
		{					
			bOk = true;
		}
		else
			bOk = false;
		
	    return bOk;
    }
	
	//================================================================================
    // CameraInterface - ExtraButtons
    //================================================================================
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
	};

	static final int CAPABILITIES = 799;
		
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
	}	
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraButton)
	{					
		String strUrl = null;
		
		// These commands send Weight=0, while pan and zoom send Weight=7. Each label maps to its
		// own PtzCmd letter, and LIGHT_OFF and LIGHT_ON differ only in letter case.
		switch (extraButton)
		{
			case FOCUS_DECR:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=F&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;				

			case FOCUS_INCR:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=N&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
				
			case LIGHT_OFF:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=L&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;				

			case LIGHT_ON:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=l&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
				
			case STOP:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=S&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
				
			case PATROL:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=A&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;				
		}
		
		// The result reports only whether any response text came back within the 15000 timeout.
		// The body is not inspected.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bOk;
		if (strHtml != null)
		{ 
			bOk = true;
		}
		else
			bOk = false;
		
		return bOk;
	}

	@Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
    {
	    // The reachability check is delegated to the shared port probe with port -1 and the flags
	    // shown.
	    return canConnectPort(tcpProbeInfo, -1, true, false, true);
    }
	
}
