/*
 * Pulls still images for one camera of an NVR over HTTP while keeping a raw control socket open to
 * the same host. On the first call, getBitmap reads a session key from the GetSession page and
 * stores it on the shared HostInfo. It then opens the socket, repeats GetSession on it and asks
 * for an image refresh through triggerUpdate. The camera's image path is read once from a
 * live-view page and cached. Each call loads the bitmap from that path and requests the next
 * refresh. Any failure clears the socket and path, so the next call starts over.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraDigieverDsDigistorNvr extends CameraInterface.Stub
{
	public static final String CAMERA_DIGIEVER_DS_DIGISTOR_NVR = "Digiever DS Digistor NVR";

	final static int CAPABILITIES = 0x11;
	
	/**
	 * Image path for the selected camera, read once from the live-view page and cleared by
	 * disconnect.
	 */
	String _strImagePath = null;
	/**
	 * Raw socket kept open across calls; triggerUpdate writes through it, so it must be connected
	 * before triggerUpdate runs.
	 */
	Socket _sControl = null;

	public CameraDigieverDsDigistorNvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);
		
		getScaleState().setInitialScaleDown(1,1);
	}

	// asks the NVR to refresh the image of the selected camera (one flag per camera, 16 cameras)
	boolean triggerUpdate() throws IOException
	{
		boolean bRet = false;
		
		// Zero-based camera index; for example, Ch.# "3" gives 2.
		final int iCamInstance = StringUtils.toint(getCamInstance(),1) - 1;

		StringBuilder buf = new StringBuilder("GET /mobilect?function=StartGet&camera=");
		
		// Writes 16 comma-terminated flags and then a final 0. For camera index 2, the list is
		// 0,0,1 followed by fourteen more zeros, 17 values in all; an index outside 0–15 gives all
		// zeros.
		for(int i=0;i<16;i++)
		{
			buf.append(i == iCamInstance ? 1 : 0).append(",");
		}
		
		buf.append(0);
		buf.append(" HTTP/1.1\r\n\r\n");
		
		InputStream isControl = _sControl.getInputStream();
		OutputStream osControl = _sControl.getOutputStream();		
		osControl.write(buf.toString().getBytes());

		final byte[] bufRead = ResourceUtils.getReadBuf();
		// A single read that only checks the server did not close the connection; the reply body
		// is not inspected.
		int iRead = isControl.read(bufRead);

		if(iRead >= 0) bRet = true;
		
		return bRet;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap ret = null;
		HostInfo host = HostInfo.getHostInfo(m_strUrlRoot,getClass());

		if(host.startSynchronizedAccess() == null) return ret;

		try
		{	
			synchronized(host)
			{
				try
				{
					if(_sControl == null)
					{
						String strUrl = m_strUrlRoot + String.format("/mobilect?function=GetSession");
						String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15*1000);

						// The session is the text after "Session=", with no end marker; a missing
						// value aborts the call.
						String strSession = StringUtils.getValueBetween(strHtml,"Session=",null);
						if(strSession == null) return null;

						// Stored on the per-host HostInfo so the live-view URL below can carry it.
						host._strSessionKey = strSession;

						_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot,-1,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
						
						InputStream isControl = _sControl.getInputStream();
						OutputStream osControl = _sControl.getOutputStream();
											
						StringBuilder buf = new StringBuilder();
						buf.append("GET /mobilect?function=GetSession HTTP/1.1\r\n");
						buf.append("Content-Type: application/x-www-form-urlencoded\r\n");
						buf.append("Host: 10.1.1.134\r\n");
						buf.append("Content-Length: 0\r\n");
						buf.append("\r\n");
						
						osControl.write(buf.toString().getBytes());

						final byte[] bufRead = ResourceUtils.getReadBuf();
						// Only checks that a reply arrived before the connection closed.
						int iRead = isControl.read(bufRead);

						if(iRead < 0) return null;

						// Asks for the first refresh right after the session is set up; failure
						// returns null, and the finally block then disconnects.
						if(!triggerUpdate()) return null;
					}
					
					if(_sControl != null)
					{
						if(_strImagePath == null)
						{
							String strUrl = m_strUrlRoot + String.format("/cgi-bin/cgi_main.cgi?cgiName=activex_get.cgi&action=phone_liveview&sessionNum=%1$s&username=%2$s",host._strSessionKey,getUsername());
							String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15*1000);

							// the image path follows "&IPCamImageURL_NN=" where NN is the two-digit camera number
							String strBefore = String.format("&IPCamImageURL_%1$s=",StringUtils.toStringMinPlaces(getCamInstance(),2,'0'));

							// For example, Ch.# "3" searches for "&IPCamImageURL_03=", and the
							// path runs to the next "&".
							String strPath = StringUtils.getValueBetween(strHtml,strBefore,"&");

							if(strPath == null) return null;

							_strImagePath = strPath;
						}

						String strUrl = m_strUrlRoot + _strImagePath;

						// The scale-down factor depends on whether the view is visible.
						final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
						
						ret = WebCamUtils.loadWebCamBitmapManual(strUrl,getUsername(),getPassword(),iScaleDown);

						// Requests the refresh for the next call; if that fails, the image just
						// loaded is discarded so the connection is reset.
						if(!triggerUpdate()) { ret = null; return null; }
					}
				}
				catch(OutOfMemoryError e)
				{
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG,"OutOfMemoryError",e);
				}
				catch(Exception e) { Log.d(TAG,"failed to get frame",e); }
				finally
				{
					// Any failed fetch resets the socket and image path, so the next call redoes
					// the session setup.
					if(ret == null) disconnect();
				}
			}
		}
		finally
		{
			host.endSynchronizedAccessViaUrlRoot();
		}
		
		return ret;
	}

	void disconnect()
	{
		CloseUtils.close(_sControl); _sControl = null;
		// Clearing the path makes the next connection reload the live-view page.
		_strImagePath = null;
	}

	@Override
	public void lostFocus()
	{
		// Unlike logout, losing focus leaves the control socket and image path in place.
		super.lostFocus();
	}

	@Override
	public void logout()
	{
		disconnect();
		super.logout();
	}

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory,strModel,CAPABILITIES);
		}
	};

}
