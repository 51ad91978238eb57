/*
 * Fetches one bitmap from a DVR channel. If the channel last switched to on the shared HostInfo
 * differs from this camera's, a CGI call switches it first. A raw socket then sends a hand-built
 * GET line carrying Basic credentials, and one bitmap is read from the reply. All of this runs
 * under the host's access pair and a lock on the HostInfo.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraMeritLilinPdr400 extends CameraInterface.Stub {
	public static final String CAMERA_MERIT_LILIN_PDR400 = "Merit Lilin PDR-400";
	static final int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}

	static final String URL_PATH_IMAGE = "/cgi-bin/Stream?Video";
	static final String TAG = CameraMeritLilinPdr400.class.getSimpleName();

	public CameraMeritLilinPdr400(CameraProviderInterface iProvider,
			String urlRoot, String strUsername, String strPassword) {
		super(iProvider, urlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScaledWidth, int iScaledHeight,
			boolean bIsVisible) {
		Bitmap bitmap = null;
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		if (hi.startSynchronizedAccess() == null) {
			return null;
		}
		try {
			synchronized (hi) {
				boolean bChangeChannel = false;
				// _strLastChannel is shared by cameras on the same host. It is cleared before the
				// switch request and set only after that request returns, so a throwing request
				// leaves it null and the next call switches again.
				String strLastCam = hi._strLastChannel;
				if (!getCamInstance().equals(strLastCam)) {
					bChangeChannel = true;
					String strUrl = m_strUrlRoot + "/cgi/dvr?cmd=call_camera_"
							+ getCamInstance();
					hi._strLastChannel = null;
					WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
							getPassword(), 15000);
					hi._strLastChannel = getCamInstance();
					if (Thread.currentThread().isInterrupted()) {
						return null;
					}
				}

				// Two tries follow a channel switch and one otherwise. An exception is logged and
				// the next try runs.
				for (int iTries = 0, iTriesRange = bChangeChannel ? 2 : 1; iTries < iTriesRange; iTries++) {
					Socket s = null;
					InputStream is = null;
					OutputStream os = null;
					try {
						s = WebCamUtils.createSocketAndConnect(m_strUrlRoot,
								-1, WebCamUtils.CONN_TIMEOUT,
								WebCamUtils.READ_TIMEOUT);
						is = s.getInputStream();
						// The stream is wrapped when needed so that it supports mark for the
						// bitmap reader.
						if (!is.markSupported()) {
							is = new BufferedInputStream(is,
									ResourceUtils.READBUF_SIZE);
						}
						os = s.getOutputStream();

						// Decoded username and password are joined with a colon and
						// Base64-encoded, the form Basic authorization uses.
						String strValue = EncodingUtils
								.decodeVar(getUsername())
								+ ":"
								+ EncodingUtils.decodeVar(getPassword());
						strValue = EncodingUtils.base64Encode(strValue
								.getBytes());

						// request the video stream with basic authorization
						String strHeader = "GET " + URL_PATH_IMAGE
								+ " Authorization: Basic " + strValue
								+ "?webcamPWD=UserCookie00000\r\n\r\n";
						byte[] bufCmdToWrite = strHeader.getBytes();
						os.write(bufCmdToWrite);

						int iScaledown = getScaleState()
								.getScaleDown(bIsVisible);
						bitmap = WebCamUtils.readBitmapFromInputStream(is,
								true, iScaledown, END_MARKER_BINARY, null,
								-1);
						// A null bitmap ends the call at once, skipping any second try.
						if (bitmap == null) {
							return null;
						}
						// If the thread is not interrupted and a channel switch happened, the loop
						// reads a second frame, which replaces this one.
						if (Thread.currentThread().isInterrupted()) {
							return bitmap;
						}
					} catch (Exception e) {
						Log.d(TAG, "create input stream failed", e);
					} finally {
						// Each try closes its own streams and socket, whether it succeeded or
						// failed.
						CloseUtils.close(is);
						CloseUtils.close(os);
						CloseUtils.close(s);
					}
				}
			}
		} finally {
			hi.endSynchronizedAccessViaUrlRoot();
		}
		return bitmap;
	}
}
