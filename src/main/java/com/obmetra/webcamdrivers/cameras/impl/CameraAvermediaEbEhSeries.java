/*
 * Fetches JPEG frames from a camera over a raw text command protocol on a TCP socket, and sends
 * pan and zoom commands over separate one-shot connections. getBitmap opens one control socket per
 * root URL and driver class, keeps it in the shared HostInfo, and optionally logs in on that
 * socket. It then requests a frame, parses the length from a 32-byte header and decodes that many
 * body bytes. logout closes that shared socket, so the next getBitmap reconnects from scratch.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class CameraAvermediaEbEhSeries extends CameraInterface.Stub {
	static final String TAG = CameraAvermediaEbEhSeries.class.getSimpleName();
	
	public static final String CAMERA_AVERMEDIA_EB_EH = "Avermedia EB/EH Series";
	static final int CAPABILITIES = 281;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) { super(strCategory, strModel, CAPABILITIES); }
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] output = {
			new CameraProviderInterface.CompatibleMakeModel("Luxon", "Luxon LIN16-480", CAMERA_AVERMEDIA_EB_EH),
		};
		return output;
	}
	
	// shared instance variables. 
	byte[] bHeader = new byte[32];
	/**
	 * bHeader receives each 32-byte reply header and bImage the JPEG body; frames of 256000 bytes
	 * or more are never read.
	 */
	byte[] bImage = new byte[256000];

	public CameraAvermediaEbEhSeries(CameraProviderInterface camMan, String strUrlHost, String strUsername, String strPassword) {
		super(camMan, strUrlHost, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		try {
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// HostInfo is shared per root URL and class, so instances for the same host reuse one
			// control socket and take turns on it under this lock.
			synchronized (hi) {
				if (hi._sControl == null) {
					// open the shared control socket and log in if credentials are set.
					URL url = new URL(m_strUrlRoot);
					String strHost = url.getHost();
					int iPort = url.getPort();
					// URL.getPort returns -1 when the URL names no port, so the default HTTP port
					// 80 is used.
					if (iPort < 0)
						iPort = 80;
					
					hi._sControl = WebCamUtils.createSocketAndConnect(strHost, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isControl = hi._sControl.getInputStream();
					OutputStream osControl = hi._sControl.getOutputStream();
					// Login is sent only when both username and password are non-empty; otherwise
					// the socket is used without it.
					if (getUsername().length() > 0 && getPassword().length() > 0) {
						String strPswEncoded = EncodingUtils.base64Encode(getPassword().getBytes());
						// Trailing base64 padding is stripped, so an encoding ending in "==" is
						// sent without those two characters.
						while (strPswEncoded.charAt(strPswEncoded.length()-1) == '=') {
							strPswEncoded = strPswEncoded.substring(0, strPswEncoded.length()-1);
						}
						String strBackPhones = "MOBILE_JAVA_STREAM "+getUsername()+" "+strPswEncoded;
						osControl.write(strBackPhones.getBytes());
						int iRead = ResourceUtils.readIntoBuffer(isControl, bHeader, 0, bHeader.length);
						String strResponse = new String(bHeader, 0, iRead);
						// Any reply not starting with OK closes the shared socket and returns
						// null, so the next call retries the login.
						if (!strResponse.startsWith("OK")) {
							logout();
							return null;
						}
					}
				}

				if (hi._sControl != null) {
					InputStream isControl = hi._sControl.getInputStream();
					OutputStream osControl = hi._sControl.getOutputStream();
					
					String strResponse = null;
					// Up to 10 requests are made, stopping early if the thread is interrupted or
					// the socket is no longer connected.
					for (int ii = 0; ii < 10 && !Thread.currentThread().isInterrupted() && hi._sControl.isConnected(); ++ii) {
						String strCmd = "GET_JPEG_FRAME "+getCamInstance()+"                         ";
						// The command is space-padded so that exactly 32 bytes can be written, the
						// same size as the reply header.
						osControl.write(strCmd.getBytes(), 0, 32);
						int iRead = ResourceUtils.readIntoBuffer(isControl, bHeader, 0, bHeader.length);
						// A negative count means the stream ended, so the shared socket is closed.
						if (iRead < 0) {
							logout();
							return null;
						}
						strResponse = new String(bHeader);
						// With NO DATA the loop waits one second and asks again, so one call can
						// block for about ten seconds.
						if (strResponse.startsWith("NO DATA")) {
							Thread.sleep(1000);
							continue;
						} else if (!strResponse.startsWith("JPEGLength:")) {
							// no idea what this is. 
							logout();
							// An unrecognised reply closes the shared socket and breaks out, and
							// the JPEGLength check below then leaves output null.
							Thread.sleep(1000);
						}
						break;
					}
					if (strResponse != null && strResponse.startsWith("JPEGLength:")) {
						// extract the length.
						int iStart = 11;
						// The number follows the first space after the prefix: for "JPEGLength:
						// 4810 ", iStart becomes 12, iEnd 16, and 4810 is parsed.
						iStart = strResponse.indexOf(" ", iStart) + 1;
						int iEnd = strResponse.indexOf(" ", iStart);
						int iLength = Integer.parseInt(strResponse.substring(iStart, iEnd));
						if (iLength > 0 && iLength < bImage.length) {
							int iRead = ResourceUtils.readIntoBuffer(isControl, bImage, 0, iLength);
							// A short body read returns null and leaves the socket open.
							if (iRead < iLength) {
								return null;
							}
							BitmapFactory.Options bitmapOptions = WebCamUtils
									.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
							// Decodes that lock WebCamUtils.class run one at a time.
							synchronized (WebCamUtils.class) {
								try {
									output = BitmapFactory.decodeByteArray(bImage, 0, iLength, bitmapOptions);
								} catch (OutOfMemoryError err) {
									LastBitmapCache.clearCache();
									System.gc();
									Log.e(TAG, "OutOfMemoryError", err);
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any failure, including a bad length field or an interrupt during sleep, closes the
			// shared connection and yields null.
			logout();
		}

		return output;
	}

	@Override
	public void logout() {
		// This closes the connection for every instance sharing this root URL and class, not just
		// this one.
		HostInfo hiShared = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hiShared) {
			hiShared.close();
		}
	}
	/**
	 * Each command uses its own connection, writes the first 32 bytes and closes it; failures are
	 * only logged, so callers are not told.
	 */
	void sendCmd(String strCmd) {
		Socket sSocket = null;
		try {
			URL url = new URL(m_strUrlRoot);
			String strHost = url.getHost();
			int iPort = url.getPort();
			if (iPort < 0)
				iPort = 80;
			
			sSocket = WebCamUtils.createSocketAndConnect(strHost, iPort, false, WebCamUtils.CONN_TIMEOUT, 15000);
			sSocket.getInputStream();
			OutputStream osControl = sSocket.getOutputStream();
			osControl.write(strCmd.getBytes(), 0, 32);
		} catch (Exception ex) {
			Log.d(TAG, "failed to command avermedia eb/eh: "+strCmd, ex);
		} finally {
			CloseUtils.close(sSocket);
		}
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean output = false;
		
		String strCmd = null;
		switch (dir) {
		case Left:
			strCmd = "PTZ_Left "+getCamInstance()+"                                ";
			break;
		case Right:
			strCmd = "PTZ_Right "+getCamInstance()+"                                ";
			break;
		case Up:
			strCmd = "PTZ_Up "+getCamInstance()+"                                ";
			break;
		case Down:
			strCmd = "PTZ_Down "+getCamInstance()+"                                ";
			break;
		default:
			break;
		}
		// True means a command was built and passed to sendCmd, not that the camera moved.
		if (strCmd != null) {
			sendCmd(strCmd);
			output = true;
		}
		return output;
	}
	
	@Override
	public boolean zoomKeyDown(ZOOM zoom) {
		boolean output = false;
		
		String strCmd = null;
		switch (zoom) {
		case IN:
			strCmd = "PTZ_ZoomIn "+getCamInstance()+"                                ";
			break;
		case OUT:
			strCmd = "PTZ_ZoomOut "+getCamInstance()+"                                ";
			break;
		}
		// As with panning, true does not confirm the command reached the camera.
		if (strCmd != null) {
			sendCmd(strCmd);
			output = true;
		}
		return output;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpInfo) {
		return canConnectPort(tcpInfo, -1, true, false, true);
	}
}
