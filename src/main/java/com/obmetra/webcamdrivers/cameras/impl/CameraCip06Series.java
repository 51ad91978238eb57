package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * CIP-06 series cameras, the MJPEG forerunners of the Shixin IP-109H family: JPEG snapshots from
 * /snapshot.jpg, with the user and password in the query as the family's later models take them
 * (CameraShixin109HRtsp). Pan and zoom are the subclasses'.
 */
public class CameraCip06Series extends CameraStubMjpeg {

	static final String URL_PATH_IMAGE = "/snapshot.jpg?user=%1$s&pwd=%2$s";

	public CameraCip06Series(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bSetLastJpegTime) {
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded());
	}
}
