package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Etrovision EV-xx5x cameras set to the TCP stream protocol, which sends the H.264 stream on a
 * port of its own: a frame is the first key frame read from that port, decoded.
 */
public class CameraEtrovisionEvXx5x extends CameraStubMpeg4 {

	/**
	 * The stream port, which a subclass reads from the camera's settings; negative while unknown.
	 */
	int _iStreamPort = -1;

	public CameraEtrovisionEvXx5x(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		setCodec(4, 0);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Ptr<String> pHost = new Ptr<String>();
		WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, pHost, new Ptr<Integer>(), new Ptr<Boolean>());
		Socket socket = null;
		try {
			socket = WebCamUtils.createSocketAndConnect(pHost.get(), _iStreamPort, WebCamUtils.CONN_TIMEOUT,
					WebCamUtils.READ_TIMEOUT);
			ByteArrayOutputStream still = new ByteArrayOutputStream();
			if (H264Utils.readAndWriteH264StillFragment(socket.getInputStream(), still)) {
				byte[] buf = still.toByteArray();
				return decodeVideoFrame(buf, 0, buf.length, iScreenWidth, iScreenHeight);
			}
		} catch (IOException e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			CloseUtils.close(socket);
		}
		return null;
	}
}
