/*
 * Logs in to a family of network cameras through a JSON-style "ccm" web API and turns the
 * resulting session into snapshot, RTMP stream, pan/tilt/zoom and image-mode requests. getNid
 * first detects the API version from which script the camera serves, then runs a Diffie-Hellman
 * exchange, derives a session id ("nid") and an encrypted password from the shared key, and logs
 * in. The session id, the serial number and the creation time are cached on the HostInfo for
 * getUrlRoot(), so instances with the same root share one session, and it is rebuilt after five
 * minutes. Every request method calls getNid first and relies on the _iApiVersion and
 * _strUrlRootReal values it sets.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CameraAnnkeSpi extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback
{
	public static final String CAMERA_ANNKE_API = "Annke SPI Camera";
	public static final String CAMERA_MIPC_APP = "MIPC App";

	/**
	 * Capability mask handed to every provider built from CameraProvider; CameraProviderV2 ORs bit
	 * 0x10 on top of it.
	 */
	static final int CAPABILITIES = 4361;

	/**
	 * encodeNid indexes these tables with values 0 to 63, so only their first 64 characters can
	 * appear; the two share the first 62 and differ after that.
	 */
	static final String LOOKUP_E = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_.-";
	static final String LOOKUP_v = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

	/**
	 * Sent verbatim as the modulus and generator in the cacs_dh_req request, and used locally for
	 * both modPow steps, so both sides compute in the same group.
	 */
	static final String PRIME = "791658605174853458830696113306796803";
	static final int ROOT = 5;

	/**
	 * Root used for every ccm request; equals m_strUrlRoot unless a version-2 gateway lookup in
	 * getNid finds another host.
	 */
	String _strUrlRootReal;
	/**
	 * -1 until getNid probes the camera, then 0, 1 or 2; it selects URL formats, escaping, login
	 * user and PTZ command style.
	 */
	int _iApiVersion = -1;

	public CameraAnnkeSpi(CameraProviderInterface cameraProviderInterface, String strUrl, String strUsername, String strPassword)
	{
		super(cameraProviderInterface, strUrl, strUsername, strPassword);

	}

	/**
	 * Computes the HostInfo key once and caches it in m_strCamHash; for a DVR with capability 16
	 * the username and instance are appended, so each channel gets its own session entry.
	 */
	@Override
	public String getUrlRoot()
	{
		if (m_strCamHash == null)
		{
			// capability 16: several cameras behind one root, keyed by username and camera instance
			if (getProvider().hasCapability(16))
			{
				if (getProvider().isDvr())
					m_strCamHash = m_strUrlRoot+"/"+getUsername()+"/"+getCamInstance();
				else
					m_strCamHash = m_strUrlRoot;
			}
			else
				m_strCamHash = m_strUrlRoot;
		}
		return m_strCamHash;
	}

	/**
	 * Returns i as big-endian bytes with leading zero bytes dropped: 1 gives {0x01}, 300 gives
	 * {0x01, 0x2C}. Zero or a negative value gives an empty array.
	 */
	byte[] intToMinBytes(int i)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int iBits = 24; iBits>=0; iBits-=8)
		{
			if (i >= 1<<iBits)
			{
				baos.write((i>>iBits)&255);				
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Only under API version 2 are '.' and '_' percent-encoded, so "a_b.c" becomes "a%5fb%2ec";
	 * other versions and null pass through unchanged.
	 */
	String escapeParam(String s)
	{
		if (null!=s)
		{
			if (_iApiVersion == 2)
			{
				s = s.replaceAll("\\.", "%2e").replaceAll("_","%5f");
			}
		}
		return s;
	}

	/**
	 * Base64-style encoding without padding: every 3 input bytes become 4 table characters, and a
	 * shorter tail of n bytes yields ceil(8n/6) characters. For bytes 0x4D 0x61 0x6E the 24 bits
	 * split into 19, 22, 5, 46, giving "TWFu" with either table.
	 */
	String encodeNid(byte[] bufIn, int iLookup)
	{
        BigInteger bi = new BigInteger("0");
        BigInteger B2 = null;
        int iIn=0;

        int iBits=0, iValue, iBit;
        
        StringBuilder sbOut = new StringBuilder();

        String sLookup = LOOKUP_v;
        if (iLookup==1)
        	sLookup = LOOKUP_E;
       
		int iEnd = bufIn.length;
        while(iIn < iEnd)
        {
        	// collect up to 24 bits, then emit them 6 bits at a time
        	for (iBits=0; 24>iBits && iIn< iEnd; iBits+=8, iIn++)
        	{
        		bi = bi.shiftLeft(8);
        		iValue = bufIn[iIn]&0xff;

				B2 = BigInteger.valueOf(iValue);
				bi = bi.add(B2);
        	}
        	// iBits holds how many bits (8, 16 or 24) this group collected; a group of fewer than
        	// 24 bits stops emitting once iBit reaches iBits.
        	iBit = 0;
        	while(24 > iBit)
        	{
        		// A negative shift means fewer than 6 bits remain, so they are shifted left to
        		// fill the high end of the last 6-bit index.
        		iValue = iBits-iBit-6;
        		if (iBit < iBits)
        		{
        			if (iValue < 0)
        				B2 = bi.shiftLeft(-iValue);
        			else
        				B2 = bi.shiftRight(iValue);
        			sbOut.append(sLookup.charAt(B2.intValue()));
        		}

        		iBit+=6;
        		// Masks bi down to the bits not yet emitted, which keeps the next shifted value
        		// below 64 and leaves bi at zero after a full 24-bit group.
        		B2 = BigInteger.valueOf((1 << (iBits-iBit))-1);
        		bi = bi.and(B2);
        	}
        }
		return sbOut.toString();
	}

	/**
	 * Builds tagged fields (tag byte = base + length): sequence with base 64, the hex-decoded lid
	 * with base 96, and iB with base 128; a field whose bytes are empty is omitted. The result is
	 * a 48-prefixed MD5 of those fields plus the shared key, followed by the fields themselves,
	 * encoded with LOOKUP_E. Any exception returns null.
	 */
	String createNidBaseLid(int iSeq, String sLid, BigInteger share_key, int iB, String sL, String sF)
	{
		String sNid = null;
		try
		{
			byte[] B1 = intToMinBytes(iSeq);
			// The first two characters of the lid are skipped and the rest is parsed as hex.
			byte[] B2 = HexUtils.hexStrToBytes(sLid.substring(2));
			byte[] B3 = intToMinBytes(iB);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (B1.length>0)
			{
				baos.write(64 + B1.length);
				baos.write(B1);
			}
			if (B2.length>0)
			{
				baos.write(96 + B2.length);
				baos.write(B2);
			}
			if (B3.length>0)
			{
				baos.write(128 + B3.length);
				baos.write(B3);
			}
			byte[] B = baos.toByteArray();

			baos = new ByteArrayOutputStream();
			baos.write(B);

			// The shared key enters the digest as its decimal string with a one-byte length
			// prefix; only the low 8 bits of the length are written.
			byte[] B5 = share_key.toString().getBytes();
			if (B5.length>0)
			{
				baos.write(0 + B5.length);
				baos.write(B5);
			}

			byte[] C = baos.toByteArray();

			MessageDigest sDigester = MessageDigest.getInstance( "MD5" );
			sDigester.update(C);
			byte[] SMd5 = sDigester.digest();

			baos = new ByteArrayOutputStream();
			baos.write(32+SMd5.length);
			baos.write(SMd5);
			baos.write(B);

			byte []sNidBytes = baos.toByteArray();
			sNid = encodeNid(sNidBytes, 1);		
		}
		catch (Exception e)
		{
		}
		return sNid;
	}

	/**
	 * The DES key is the first 8 bytes of the MD5 of the shared key's decimal string, with a zero
	 * IV. The plaintext is the 16-byte MD5 of the password, a whole number of DES blocks, so
	 * NoPadding works and the output is 32 lowercase hex characters. Any exception returns null.
	 */
	String encodePass(String strPass, BigInteger share_key)
	{
		String sPass = null;

		byte[] bufIv = HexUtils.hexStrToBytes("0000000000000000");

		try
		{
			MessageDigest sDigester = MessageDigest.getInstance( "MD5" );
			byte[] bufSecretKey;
			sDigester.update(share_key.toString().getBytes());
			bufSecretKey = sDigester.digest();
			
			SecretKey keySpec = new SecretKeySpec(bufSecretKey, 0, 8, "DES");
			IvParameterSpec iv = new IvParameterSpec(bufIv);
			Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);

			sDigester = MessageDigest.getInstance( "MD5" );
			sDigester.update(strPass.getBytes());
			byte []bufBytes = sDigester.digest();
			
			byte[] bufValue = new byte[cipher.getOutputSize(bufBytes.length)];
			int iLen = cipher.update(bufBytes, 0, bufBytes.length, bufValue, 0);
			cipher.doFinal(bufValue, iLen);
			
			sPass = HexUtils.bytesToHexStr(bufValue, 0, bufValue.length, false);
			sPass = sPass.toLowerCase();
		}
		catch (Exception e)
		{
		}

		return sPass;
	}
	
	/**
	 * Drops the cached session for this root and the ffmpeg audio paths before the base reset, so
	 * the next getNid logs in again.
	 */
	@Override
	void resetPaths(boolean bRestart, boolean bPeriodSpecified)
	{
		HostInfo.close(getUrlRoot());
		resetAudioPathsFfmpeg();
		super.resetPaths(bRestart, bPeriodSpecified);
	}

	void resetPathsIfNeeded()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(getUrlRoot(), getClass());
		synchronized (hostInfo)
		{
			if (null!=hostInfo._strSessionKey)
			{
				// Sessions older than 5 minutes (300000 ms since _miscTime) are discarded and
				// rebuilt on this call.
				if (System.currentTimeMillis() - hostInfo._miscTime > 1000*60*5)
					resetPaths(true, true);
			}		
		}
	}

	/**
	 * Returns the cached session id or runs the whole login, returning null at any failed step.
	 * Version probing runs once per instance; session creation uses double-checked locking on the
	 * shared HostInfo, so only one thread logs in per root.
	 */
	String getNid()
	{
		resetPathsIfNeeded();
		if (_iApiVersion == -1)
		{
			_iApiVersion = 0;
			_strUrlRootReal = m_strUrlRoot;
			String strUrl = m_strUrlRoot+ "/scripts/mipc.min.js";
			String sResp = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			// Version 2 when the minified script names the snapshot endpoint, 1 when only the v2n
			// script does, otherwise 0.
			if (StringUtils.contains(sResp, "ccm_pic_get.jpg"))
			{
				_iApiVersion = 2;
				if (getProvider() instanceof CameraProviderV2)
				{
					strUrl = m_strUrlRoot+"/cmipcgw/cmipcgw_get_req.js?handle=0.16788544921445636&dclient=1&dclient_param__x_countz_=1&dclient_param=1&dclient_param_name=appid&dclient_param_value=mipcm%2ecom";
					sResp = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
					// The gateway reply's signal list supplies an http URL; only its scheme, host
					// and port are kept, as the new request root.
					String s = StringUtils.getValueBetween(sResp, "{signal:[", "]");
					if (null!=s)
					{
						s = StringUtils.getValueBetween(s, "http://", "\"");
						s = "http://"+s;
						s = WebCamUtils.replaceUrlPath(s, "/");
						if (null!=s)
							_strUrlRootReal = s;
					}
				}					
			}
			else
			{
				strUrl = m_strUrlRoot+ "/scripts/mipc.v2n.min.js";
				sResp = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
				if (StringUtils.contains(sResp, "ccm_pic_get.jpg"))
				{
					_iApiVersion = 1;				
				}
			}
		}

		HostInfo hostInfo = HostInfo.getHostInfo(getUrlRoot(), getClass());
		if (null==hostInfo._strSessionKey)
		{
			synchronized (hostInfo)
			{
				if (null==hostInfo._strSessionKey)
				{
					String strUrlRoot = _strUrlRootReal;

					Ptr<String> pStrHost = new Ptr<String>();
					WebCamUtils.getHostAndPortFromUrl(strUrlRoot, -1, pStrHost, null, null);

					String strUrl = strUrlRoot+"/ccm/CcmGetDeviceRequest.js?hfrom_handle=723704&";
					String strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
					String sSerialNumber = StringUtils.getValueBetween(strText, "SerialNumber:\"", "\"");
					// The serial number is required and is cached in _miscString, which later
					// calls send as the device serial.
					if (StringUtils.isEmpty(sSerialNumber))
						return null;
					hostInfo._miscString = sSerialNumber;

					// Versions 0 and 1 log in with the serial number as the user, version 2 with
					// the configured username.
					String strB_username = sSerialNumber;
					if (_iApiVersion == 2)
						strB_username = getUsername();

					// Diffie-Hellman key exchange with the camera
					BigInteger prime = new BigInteger(PRIME);
					BigInteger root = BigInteger.valueOf(ROOT);
					SecureRandom random = new SecureRandom();
					BigInteger rand = new BigInteger(64, random);
					BigInteger gen_public = root.modPow(rand, prime);

					strUrl = strUrlRoot+String.format("/ccm/cacs_dh_req.js?hfrom_handle=723705&dbnum_prime=%1$s&droot_num=%2$d&dkey_a2b=%3$s&dtid=0x7921a66", PRIME, ROOT, gen_public.toString());
					strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
					String sLid = StringUtils.getValueBetween(strText, ",lid:\"", "\"");
					String sKey_b2a = StringUtils.getValueBetween(strText, "key_b2a:\"", "\"");
					if (StringUtils.isEmpty(sLid) || StringUtils.isEmpty(sKey_b2a))
						return null;
					
					BigInteger B_key_b2a = new BigInteger(sKey_b2a);
					// Shared secret = key_b2a^rand mod PRIME, matching the camera's gen_public^b,
					// so only the camera and this call know it.
					BigInteger share_key = B_key_b2a.modPow(rand, prime);

					// The first session id uses sequence 1, the returned lid, and an iB of 2.
					String sNid = createNidBaseLid(1, sLid, share_key, 2, null, null);
					String sPass = getPassword(); 
					sPass = encodePass(sPass, share_key);

					strUrl = strUrlRoot+String.format("/ccm/cacs_login_req.js?hfrom_handle=723706&dlid=%1$s&dNid=%2$s&duser=%3$s&dpass=%4$s&dsession_req=1&dparam__x_countz_=1&dparam=1&dparam_name=appid&dparam_value=%5$s", sLid, escapeParam(sNid), strB_username, sPass, escapeParam(pStrHost.get()));
					strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
					// A rejected login records HTTP 401 as the last URL response before returning
					// null.
					if (StringUtils.contains(strText, "invalid")
						|| (_iApiVersion==2 && StringUtils.contains(strText, "accounts.user.unknown")) )
					{
						WebCamUtils.getLastUrlResponse().set(null, 401, null);
						return null;
					}
					String sSid = StringUtils.getValueBetween(strText, "sid:\"", "\"");
					// The sequence is parsed up to the next comma; a missing or non-numeric value
					// becomes -1 and aborts.
					String sSeq = StringUtils.getValueBetween(strText, ",seq:", ",");
					int iSeq = StringUtils.toint(sSeq, -1);
					if (StringUtils.isEmpty(sSid) || iSeq < 0)
						return null;
					
					if (_iApiVersion == 2)
					{
						// Version 2 rebuilds the session id from the sid with the next sequence
						// number and no third field before listing sub-devices.
						iSeq++;
						sNid = createNidBaseLid(iSeq, sSid, share_key, 0, null, null);
						strUrl = strUrlRoot+String.format("/ccm/CcmGetSubDevicesRequest.js?hfrom_handle=723709&dSession=1&dSession_Nid=%1$s&dSession_SerialNumber=%2$s&dStart=0&dCounts=128", escapeParam(sNid), sSerialNumber);
						strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
						if (StringUtils.contains(strText, "InvalidSession"))
							return null;
						// The camera instance is 1-based and defaults to 1; instance "3" selects
						// the third ",Status:" entry (index 2).
						int iRequiredChannel = StringUtils.toint(m_strCamInstance, 1)-1;
						int iChannel = 0;
						Ptr<Integer> pIoffset = new Ptr<Integer>(0);
						// Cleared first so that a missing channel or a cancelled loop leaves it
						// null and aborts the login.
						hostInfo._miscString = null;
						while (!WebCamUtils.isThreadCancelled())
						{
							String sInfo = StringUtils.getValueBetween(strText, ",Status:", ",Param:", pIoffset);
							if (null==sInfo)
								break;
							else
							{
								if (iRequiredChannel==iChannel)
								{
									sSerialNumber = StringUtils.getValueBetween(sInfo, "SerialNumber:\"", "\"");
									hostInfo._miscString = sSerialNumber;
									break;
								}
								iChannel++;
							}
							
						}
						if (null==hostInfo._miscString)
							return null;
					}

					// The key and timestamp are set last, so other threads see a session only
					// after every step succeeded.
					hostInfo._strSessionKey = sNid;
					hostInfo._miscTime = System.currentTimeMillis();
				}				
			}
		}

		return hostInfo._strSessionKey;
	}

	/**
	 * Width, height and mobile flag are not used; the URL format depends only on the detected API
	 * version.
	 */
	@Override
	protected String getJpegUrl(int iWidth, int iHeight, boolean bMobileVersion)
	{
		String sUrl = null;
		String sNid = getNid();
		if (sNid == null)
			return null;

		HostInfo hostInfo = HostInfo.getHostInfo(getUrlRoot(), getClass());
		String sSerialNumber = hostInfo._miscString;

		String strUrlRoot = _strUrlRootReal;

		switch (_iApiVersion)
		{
			case 1:
				sUrl = strUrlRoot+String.format("/ccm/ccm_pic_get.jpg?hfrom_handle=887330&dsess=1&dsess_nid=%1$s&dsess_sn=%2$s&dtoken=p0_xxxxxxxxxx", escapeParam(sNid), sSerialNumber);
				break;
			case 2:
				sUrl = strUrlRoot+String.format("/ccm/ccm_pic_get.jpg?hfrom_handle=887330&dsess=1&dsess_nid=%1$s&dsess_sn=%2$s&dtoken=p1_xxxxxxxxxx", escapeParam(sNid), sSerialNumber);
				break;
			default:
				sUrl = strUrlRoot+String.format("/ccm/CcmGetImageRequest.jpg?hfrom_handle=887330&dSession=1&dSession_Nid=%1$s&dSession_SerialNumber=%2$s&dtoken=p0_xxxxxxxxxx", escapeParam(sNid), sSerialNumber);
				break;
		}
		return sUrl;
	}

	/**
	 * Asks the camera for its stream URI, then keeps only its port and path and moves them onto
	 * the request root. The port comes from the reply (7010 if it has none) or from a positive
	 * "RTMP" port override, and the scheme is always rtmp.
	 */
	@Override
	public String getRtspPlaybackUrl()
	{
		String strPlaybackUrl = null;

		String sNid = getNid();
		if (sNid == null)
			return null;

		HostInfo hostInfo = HostInfo.getHostInfo(getUrlRoot(), getClass());
		String sSerialNumber = hostInfo._miscString;
		String strUrl;
		String strText;

		String strUrlRoot = _strUrlRootReal;

		switch (_iApiVersion)
		{
			case 1:
			case 2:
				strUrl = strUrlRoot+String.format("/ccm/ccm_play.js?hfrom_handle=413632&hqid=36610983071&dsess=1&dsess_nid=%1$s&dsess_sn=%2$s&dsetup=1&%3$s", escapeParam(sNid), sSerialNumber,
					"dsetup_stream=RTP%5fUnicast&dsetup_trans=1&dsetup_trans_proto=rtmp&dtoken=p0");
				strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
				// Versions 1 and 2 answer with either a url or a Uri field, so both are tried.
				strPlaybackUrl = StringUtils.getValueBetween(strText, "{url:\"", "\"");
				if (null==strPlaybackUrl)
					strPlaybackUrl = StringUtils.getValueBetween(strText, "{Uri:\"", "\"");

				break;
			default:
				strUrl = strUrlRoot+String.format("/ccm/GetStreamUriRequest.js?hfrom_handle=245377&dSession=1&dSession_Nid=%1$s&dSession_SerialNumber=%2$s&dStreamSetup=1&%3$s", escapeParam(sNid), sSerialNumber,
					"dStreamSetup_Stream=RTP%5fUnicast&dStreamSetup_Transport=1&dStreamSetup_Transport_Protocol=rtmp&dProfileToken=p0");
				strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
				strPlaybackUrl = StringUtils.getValueBetween(strText, "{Uri:\"", "\"");
				break;
		}
		if (StringUtils.isEmpty(strPlaybackUrl))
			return null;

		Ptr<Integer> pIport = new Ptr<Integer>();
		WebCamUtils.getHostAndPortFromUrl(strPlaybackUrl, 7010, null, pIport, null);
		int iPortOverride = StringUtils.toint(getPortOverrides().get("RTMP"), -1);
		if (iPortOverride > 0)
			pIport.set(iPortOverride);
		String strPath = WebCamUtils.getUrlPathAndBeyond(strPlaybackUrl);
		String strNewUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrlRoot, pIport.get());
		strPlaybackUrl = strNewUrl+strPath;

		strPlaybackUrl = WebCamUtils.replaceUrlScheme(strPlaybackUrl, "rtmp");
		return strPlaybackUrl;
	}
	

	/**
	 * Version-0 relative move: the first argument fills the pan x translation, the second the tilt
	 * y, the third the zoom x, at a fixed speed of 30. Success means the reply contains
	 * RelativeMoveResponse.
	 */
	boolean sendPtzCmdV1(String strOrigin, String strZoom, String strIris)
	{
		boolean bRet = false;

		String sNid = getNid();
		if (sNid == null)
			return bRet;

		HostInfo hostInfo = HostInfo.getHostInfo(getUrlRoot(), getClass());
		String sSerialNumber = hostInfo._miscString;
		String strUrl;
		String strParams;
		String strText;

		String strUrlRoot = _strUrlRootReal;
		strUrl = strUrlRoot+String.format("/ccm/RelativeMoveRequest.js?hfrom_handle=887330&dSession=1&dSession_Nid=%1$s&dSession_SerialNumber=%2$s", escapeParam(sNid), sSerialNumber);
		strParams = "&dTranslation=1&dTranslation_PanTilt=1&dTranslation_PanTilt_x="+strOrigin+"&dTranslation_PanTilt_y="+strZoom
				+"&dTranslation_PanTilt_space=http%3a%2f%2fwww%2eonvif%2eorg%2fver10%2ftptz%2fPanTiltSpaces%2fSphericalTranslationSpace%20Degrees"
				+"&dTranslation_Zoom=1&dTranslation_Zoom_x="+strIris
				+"&dTranslation_Zoom_space=&dSpeed=1&dSpeed_PanTilt=1&dSpeed_PanTilt_x=30&dSpeed_PanTilt_y=30&dSpeed_PanTilt_space=&dSpeed_Zoom=1&dSpeed_Zoom_x=0&dSpeed_Zoom_space=";

		strText = WebCamUtils.loadWebCamTextManual(strUrl+strParams, null, null, 15000);
		if (StringUtils.contains(strText, "RelativeMoveResponse"))
			bRet = true;
		return bRet;
	}

	/**
	 * Versions 1 and 2 use the same three translation values with pan/tilt and zoom speeds of 30;
	 * success means the reply contains the ccm_ptz_ctl ack.
	 */
	boolean sendPtzCmdV2(String strOrigin, String strZoom, String strIris)
	{
		boolean bRet = false;

		String sNid = getNid();
		if (sNid == null)
			return bRet;

		HostInfo hostInfo = HostInfo.getHostInfo(getUrlRoot(), getClass());
		String sSerialNumber = hostInfo._miscString;
		String strUrl;
		String strParams;
		String strText;

		String strUrlRoot = _strUrlRootReal;
		strUrl = strUrlRoot+String.format("/ccm/ccm_ptz_ctl.js?hfrom_handle=216049&hqid=45964631146&dsess=1&dsess_nid=%1$s&dsess_sn=%2$s", escapeParam(sNid), sSerialNumber);
		strParams = "&dtrans=1&dtrans_pan_tilt=1&dtrans_pan_tilt_x="+strOrigin+"&dtrans_pan_tilt_y="+strZoom
				+"&dspeed=1&dspeed_pan_tilt=1&dspeed_pan_tilt_x=30&dspeed_pan_tilt_y=30"
				+"&dtrans_zoom=1&dtrans_zoom_x="+strIris+"&dspeed_zoom=1&dspeed_zoom_x=30";

		strText = WebCamUtils.loadWebCamTextManual(strUrl+strParams, null, null, 15000);
		if (StringUtils.contains(strText, "ccm_ptz_ctl_ack"))
			bRet = true;
		return bRet;
	}

	/**
	 * The choice depends on _iApiVersion, which getNid sets; either path calls getNid itself.
	 */
	boolean sendPtzCmd(String strOrigin, String strZoom, String strIris)
	{
		boolean bRet;
		if (_iApiVersion == 1 || _iApiVersion == 2)
			bRet = sendPtzCmdV2(strOrigin, strZoom, strIris);
		else
			bRet = sendPtzCmdV1(strOrigin, strZoom, strIris);
		return bRet;
	}

	/**
	 * "%2d" is the percent-encoded minus sign: Left pans -15, Right +15, Up tilts +12, Down -12.
	 * Other directions send nothing and return false.
	 */
	@Override
	public boolean panKeyDown(PanDirection ePanDirection)
	{
		boolean bSent = false;
		switch (ePanDirection)
		{
			case Left:
				bSent = sendPtzCmd("%2d15", "0", "0");
				break;
			case Right:
				bSent = sendPtzCmd("15", "0", "0");
				break;
			case Up:
				bSent = sendPtzCmd("0", "12", "0");
				break;
			case Down:
				bSent = sendPtzCmd("0", "%2d12", "0");
				break;
		}
		return bSent;
	}

	/**
	 * Zoom steps are +1 for IN and -1 (percent-encoded) for OUT in the zoom slot.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoomDirection)
	{
		boolean bSent = false;
		switch (zoomDirection)
		{
			case IN:
				bSent = sendPtzCmd("0", "0", "1");
				break;
			case OUT:
				bSent = sendPtzCmd("0", "0", "%2d1");
				break;
		}
		return bSent;
	}

	/**
	 * The serial number cached by getNid is required, so this returns null until a login has
	 * succeeded for this root.
	 */
	@Override
	public AudioStub createAudio()
	{
		AudioStub audioStub = null;

		HostInfo hostInfo = HostInfo.getHostInfo(getUrlRoot(), getClass());
		if (hostInfo._miscString == null)
			return null;

		// Passes this instance as the playback URL callback along with the serial number and
		// password, and asks ffmpeg to retrieve video too.
		audioStub = new AudioFfmpeg(this, hostInfo._miscString, getPassword());
		((AudioFfmpeg)audioStub).setRetrieveVideo(true);
		return audioStub;
	}

	/**
	 * Reads the current image settings and sends them back with the new mode, so the set request
	 * carries the present values; a value not found in the reply is left out.
	 */
	boolean sendImgSet(String strType)
	{
		boolean bOk = false;

		String sNid = getNid();
		if (sNid == null)
			return bOk;

		HostInfo hostInfo = HostInfo.getHostInfo(getUrlRoot(), getClass());
		String sSerialNumber = hostInfo._miscString;
		String strUrl;
		String strParams;
		String strText;

		String strUrlRoot = _strUrlRootReal;
		strUrl = strUrlRoot+String.format("/ccm/ccm_img_get.js?hfrom_handle=216049&hqid=45964631146&dsess=1&dsess_nid=%1$s&dsess_sn=%2$s", escapeParam(sNid), sSerialNumber);
		strParams = "&dtoken=vs0";
		strText = WebCamUtils.loadWebCamTextManual(strUrl+strParams, null, null, 15000);
		String sBrightness = StringUtils.getValueBetween(strText, "brightness:", ",");
		String sSaturation = StringUtils.getValueBetween(strText, "color_saturation:", ",");
		String sContrast = StringUtils.getValueBetween(strText, "contrast:", ",");
		// Sharpness is read up to the closing brace because it ends the returned object.
		String sSharpness = StringUtils.getValueBetween(strText, "sharpness:", "}");

		strUrl = strUrlRoot+String.format("/ccm/ccm_img_set.js?hfrom_handle=216049&hqid=45964631146&dsess=1&dsess_nid=%1$s&dsess_sn=%2$s", escapeParam(sNid), sSerialNumber);
		strParams = "&dtoken=vs0&dconf=1";
		if (null!=sBrightness)
			strParams += "&dconf_brightness="+sBrightness;			
		if (null!=sContrast)
			strParams += "&dconf_contrast="+sContrast;			
		if (null!=sSaturation)
			strParams += "&dconf_color_saturation="+sSaturation;			
		if (null!=sSharpness)
			strParams += "&dconf_color_sharpness="+sSharpness;			
		strParams += "&dconf_mode="+strType;
		strText = WebCamUtils.loadWebCamTextManual(strUrl+strParams, null, null, 15000);
		if (StringUtils.contains(strText, "ccm_img_set_ack"))
			bOk = true;
		return bOk;
	}

	/**
	 * Top-level extra buttons: a single entry that opens the light submenu.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
	{
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
	};

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight =
	{
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
		ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
	}

	/**
	 * Only the LIGHT_OPTIONS label has a submenu; any other field returns null.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strDataField)
	{
		ExtraButtons.EXTRA_LABEL[] extraLabels = null;

		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strDataField))
			extraLabels = g_extraLabelsLight;
		return extraLabels;
	}

	/**
	 * Off, on and auto map to the image modes "day", "night" and "auto"; other labels send nothing
	 * and return false.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel)
	{
		boolean bSent = false;
		switch (extraLabel)
		{
			case LIGHT_OFF:
				bSent = sendImgSet("day");
				break;
			case LIGHT_ON:
				bSent = sendImgSet("night");
				break;
			case LIGHT_AUTO:
				bSent = sendImgSet("auto");
				break;
		}
		return bSent;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strManufacturer, String strModel)
		{
			super(strManufacturer, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Enter device id or username in username field. For audio, camera's RTSP port must be accessible from WAN.";
		}

		/**
		 * The single override is named "RTMP", the key getRtspPlaybackUrl reads from
		 * getPortOverrides().
		 */
		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex)
		{
			return "RTMP";
		}
	}

	public static class CameraProviderV2 extends CameraProvider
	{
		public CameraProviderV2(String strManufacturer, String strModel)
		{
			super(strManufacturer, strModel);
			// Bit 0x10 is capability 16: with a DVR it keys sessions per user and instance in
			// getUrlRoot, and it lets getNid look up the real root via the gateway.
			_iCapabilities |= 0x10;
		}

		@Override
		public int getPortOverrideCount()
		{
			return 0;
		}

		@Override
		public String getComment()
		{
			return "Enter website, like 'mipcm.com', into IP field.";
		}
	}

	/**
	 * Each of the eight make/model entries maps to the CAMERA_ANNKE_API camera name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]
		{
			new CameraProviderInterface.CompatibleMakeModel("Sundirect", "Sundirect F006", CAMERA_ANNKE_API),
			new CameraProviderInterface.CompatibleMakeModel("Dulcii", "Dulcii IPC8", CAMERA_ANNKE_API),
			new CameraProviderInterface.CompatibleMakeModel("DBPOWER", "DBPOWER FI368", CAMERA_ANNKE_API),
			new CameraProviderInterface.CompatibleMakeModel("Enklov", "Enklov F132", CAMERA_ANNKE_API),
			new CameraProviderInterface.CompatibleMakeModel("Avue", "Avue AVP562W", CAMERA_ANNKE_API),
			new CameraProviderInterface.CompatibleMakeModel("Yatwin", "Yatwin CA-Alien-WE", CAMERA_ANNKE_API),
			new CameraProviderInterface.CompatibleMakeModel("Yatwin", "Yatwin CP1-X 2MP", CAMERA_ANNKE_API),
			new CameraProviderInterface.CompatibleMakeModel("Inkerscoop", "Inkerscoop Wifi Camera", CAMERA_ANNKE_API),
		};
	}

}
