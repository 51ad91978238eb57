/*
 * Logs in to a DVR with an HTTP POST to get a session key, then requests each snapshot from a path
 * built from that key and the camera number. getBitmap tries the newer login page first and the
 * older one only if that yields no key. Both login methods share m_strAuthKey, so once either
 * stores a key, later calls skip the POST. A failed image load clears the key, and the next call
 * logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraGeovisionServer extends CameraInterface.Stub
{
	public final static String CAMERA_GEOVISION = "Geovision Server";
	public final static String CAMERA_ACTIVE_VISION_SX500 = "Active Vision SX-500";
	public final static String CAMERA_NETZEYE = "NetZeye DVR System";
	public final static String CAMERA_DTT = "Dtt Surveillance";
	public final static String CAMERA_GEOVISION_8X = "Geovision 8.x";

	final static int CAPABILITIES = 17;

	final static String URL_PATH_IMAGE = "/%1$s/cam%2$s.jpg";

	String m_strAuthKey;

	public CameraGeovisionServer(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cp, strUrlRoot, strUsername, strPassword);

		// start with scaled down images
		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public void setCamInstance(String strCamInstance)
	{
		// The instance string is passed through decrementInteger before it is stored, so
		// getCamInstance returns the adjusted value used in the image path.
		super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
	}

	/**
	 * Returns the cached key without any request when one is held. Otherwise it posts the
	 * URL-encoded credentials to /webcam_login with a 15000 timeout and parses the HTML reply.
	 */
	String getAuthKeyNew()
	{
		if (m_strAuthKey == null)
		{
			// authkey is returned after a post
			// http://192.168.20.20/webcam_login
			// id=admin&pwd=1234

			// response looks like the following
//			<input type="hidden" name="IDKey" value="">
			// <li><a href="?IDKey=1971030767">Manual Live View</a></li>
			String strPostData = "id=" + getUsernameUrlEncoded() + "&pwd=" + getPasswordUrlEncoded();
			String strHtml = WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/webcam_login", null, null, null, 15000, strPostData);
			// A null reply gives -1, so the parsing below is skipped and the method returns null.
			int start = strHtml != null ? strHtml.indexOf("?IDKey=") : -1;
			if (start > 0)
			{
				start += "?IDKey=".length();
				int end = strHtml.indexOf("\"", start);
				// For the reply line href="?IDKey=1971030767", this takes the characters up to the
				// closing quote, giving 1971030767.
				String strAuthKey = strHtml.substring(start, end);
				if (strAuthKey.length() == 0)
				{
					// When the link carries an empty key, the key is read from the next
					// value="..." attribute after it.
					start = strHtml.indexOf("value=\"", start);
					if (start > 0)
					{
						start += "value=\"".length();
						end = strHtml.indexOf("\"", start);
						strAuthKey = strHtml.substring(start, end);
					}
				}
				// An empty key is not stored, so getBitmap goes on to try the old login.
				if (strAuthKey.length() > 0)
					m_strAuthKey = strAuthKey;
			}
		}
		return m_strAuthKey;
	}

	/**
	 * Called only when getAuthKeyNew returned null. It posts the same credentials to /phoneinfo
	 * and takes the text between the first href=" and the next slash, so href="zAuthKey55842/"
	 * yields zAuthKey55842.
	 */
	String getAuthKeyOld()
	{
		if (m_strAuthKey == null)
		{
			// authkey is returned after a post
			// http://192.168.20.20/phoneinfo
			// id=admin&pwd=1234
			// response looks like the following
			// <li><a href="zAuthKey55842/">test</a></li>
			String strPostData = "id=" + getUsernameUrlEncoded() + "&pwd=" + getPasswordUrlEncoded();
			String strHtml = WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/phoneinfo", null, null, null, 15000, strPostData);
			int start = strHtml != null ? strHtml.indexOf("href=\"") : -1;
			if (start > 0)
			{
				start += "href=\"".length();
				int end = strHtml.indexOf("/", start);
				m_strAuthKey = strHtml.substring(start, end);
			}
		}
		return m_strAuthKey;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap ret = null;
		// try both new and old authkey
		String strAuthKey = getAuthKeyNew();
		if (strAuthKey == null)
			strAuthKey = getAuthKeyOld();
		// Both logins produced no key, so null is returned and no image is requested.
		if (strAuthKey == null)
			;
		else
		{
			// For example, key zAuthKey55842 and instance "1" give root + /zAuthKey55842/cam1.jpg.
			String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, strAuthKey, getCamInstance());

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			ret = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), iScaleDown, null, null, null);
			// Dropping the key forces a fresh login on the next call, in case the session has
			// expired.
			if (ret == null)
				m_strAuthKey = null;
		}
		return ret;
	}

	@Override
	public String getUrlWebAdmin()
	{
		// Points the web admin link at the same page the old login posts to.
		return m_strUrlRoot + "/phoneinfo";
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
			return "You must enable Mobile Phone access and JPEG viewer (Create JPG pictures) in DVR setups.";
		}
	}
}
