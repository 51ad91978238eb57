/*
 * Plays a camera's RTSP stream over a single TCP socket, optionally TLS, and turns it into
 * bitmaps. connectRtsp sends DESCRIBE, and after a 401 it retries once with Basic or Digest
 * credentials. It then reads the SDP to choose a video codec and, if allowed, an audio codec,
 * sends SETUP on interleaved channels and sends PLAY. getBitmap opens the connection when needed,
 * reads interleaved RTP packets into a shared buffer, reassembles H.264, H.265, MPEG-4 or JPEG
 * frames for processFrame, and returns the first decoded picture. Audio packets reach handleAudio
 * through the RtspUtils callback and are pushed into AudioPushBlocks. The socket, session state,
 * digest challenge, channel ids and the retry type that worked are shared across calls, and
 * disconnect resets them.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.mpeg4.RtpJpegDecode;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CameraStubRtspManualOverTcp  
	extends CameraStubMpeg4
	implements RtspUtils.RtspAudioCallback
{
	public static final String CAMERA_GENERIC_RTSP_TCP_MANUAL = " Generic RTSP over TCP (w/SSL)" ;

	public static class CameraProvider extends CameraProviderInterface.ClassStub 
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.GENERIC_URL; }
		
		@Override
		public int getDefaultPort() { return DEFAULT_PORT; }
		
		@Override
		public String getComment() {
			return "Enter the full RTSP over TCP URL (eg. rtsps://x.com:554/media.sdp). Lower resolution/framerate if video/audio stutters." ;
		}
	}
	
	/**
	 * Bit mask given to the provider; it contains the 4096 bit value that connectRtsp tests
	 * through hasCapability before it picks any audio stream.
	 */
	static final int CAPABILITIES = 4097 ;
	
	public static final String TAG = CameraStubRtspManualOverTcp.class.getSimpleName() ;
	
	public static final int DEFAULT_PORT = 554 ;
	
	/**
	 * The one socket that carries RTSP requests, responses and interleaved RTP; null means not
	 * connected, and connect, connectRtsp and getBitmap all use that null check.
	 */
	Socket _sData ;
	/**
	 * Becomes STATE_PLAYING only after PLAY returns 200; disconnect sends TEARDOWN only in that
	 * state and always sets it back to STATE_DISCONNECTED.
	 */
	STATE _state ;
	/**
	 * Chosen video stream from the SDP; when null no video SETUP is sent and getBitmap passes 0xFF
	 * as the expected video payload type.
	 */
	RtspUtils.SdpResponse.Stream _videoSdp ;

	/**
	 * Holds the session id; it is passed to every getRequestAsString and recreated at the start of
	 * each connectRtsp attempt.
	 */
	RtspUtils.RtspState _rtspState ;
	/**
	 * Content-Base header from the DESCRIBE reply; when present it takes priority over the URL in
	 * the setup, play and teardown paths.
	 */
	String _strContentBase ;
	RtspUtils.VIDEO_FORMAT _videoFormat ;
	
	RtspUtils.SdpResponse.Stream _audioSdp ;
	/**
	 * Null means no audio will be set up, and createAudio then returns null.
	 */
	AudioPushBlocks.ENCODING _audioFormat ;
	/**
	 * Defaults of one channel at 8000 Hz; only the AMR and AAC branches of connectRtsp overwrite
	 * the rate, and only AAC overwrites the channel count.
	 */
	int _iChannels ;
	int _iSampleRate ;
	
	/**
	 * Interleaved channel numbers for RTP; -1 means that stream was not set up, and the server's
	 * Transport reply overrides the number requested.
	 */
	int _iVideoTransportId, _iAudioTransportId ;
	
	/**
	 * Set once the socket opens; retry types 1 and 2 only run when the previous attempt got at
	 * least that far, so a host that cannot be reached is not tried three times.
	 */
	boolean _bLastConnectOk ;
	/**
	 * When true the socket stays open between frames even while the view is hidden, and lostFocus
	 * needs two calls before it really disconnects.
	 */
	boolean _bKeepConnectionUntilLogout ;
	protected int _iLostFocusCount ;
	/**
	 * The WWW-Authenticate challenge from a 401, stored as a header line; once set, DESCRIBE,
	 * SETUP, PLAY and TEARDOWN all send Digest instead of Basic authorization.
	 */
	String _strDigestResponseHeaders ;
	
	String _strRtspUrl ;
	/**
	 * Time of the last PLAY or keep-alive; compared against _iKeepAliveMillis, which stays -1 (no
	 * keep-alives) unless a Session header carried a timeout.
	 */
	long _lastHeartBeat ;
	int _iKeepAliveMillis ;
	
	/**
	 * Set only by setAudioMode; in audio mode without video decoding, getBitmap's finally keeps
	 * the socket open even when no bitmap was produced.
	 */
	boolean _bAudioMode, _bAudioModeDecodeVideo ;
	
	HostInfo _trueHostInfo ;
	
	/**
	 * Size of the video reassembly buffer in KiB; the default 400 gives 409600 bytes, and a frame
	 * whose parameter sets would not fit makes getBitmap return null.
	 */
	int _iImageBufferKiloBytes = 400 ;

	/**
	 * Upper bound on interleaved packets read in one getBitmap call before it returns without a
	 * picture.
	 */
	int _iPacketsBeforeGivingUpOnVideo = 150 ;
	
	/**
	 * How many P frames per getBitmap call are fed to the decoder without grabbing a bitmap; the
	 * budget restarts on each call.
	 */
	int _iSkipPFrames = 0 ;
	
	boolean _bGetAudio = true ;
	/**
	 * With delayed start, audio SETUP is skipped until an _audio object exists; getBitmap's
	 * finally then drops the connection so the next connect includes audio.
	 */
	boolean _bDelayAudioStart = true ;
	
	/**
	 * -1 until an attempt succeeds; afterwards connect reuses only this retry type, and disconnect
	 * and the path getters use it to choose full-URL request targets.
	 */
	int _iRetryType = -1 ;
	
	boolean _bSupportsAudioBackChannel = false ;
	
	// -1 = not yet known, 0 = whole frames, 1 = frames split into slices
	int _iSlicedFrame = -1 ;
	
	/**
	 * Stays 0 unless the AAC fmtp gives both a bitrate and a sample rate.
	 */
	int _iBitsPerSample ;
	
	/**
	 * When set, replaces the URL path as the target of DESCRIBE and GET_PARAMETER.
	 */
	String _strForceDescribePath ;
	
	/**
	 * Extra headers from RtspUtils appended to every request this class sends.
	 */
	ArrayList<Tuple<String,String>> _requestHeaders ;
	
	public CameraStubRtspManualOverTcp(
		CameraProviderInterface cp,String strUrlRoot,
		String strUsername, String strPassword
	) {
		super(cp, strUrlRoot, strUsername, strPassword) ;
		
		_sData = null ;
		_videoSdp = null ;
		_rtspState = null ;
		_strContentBase = null ;
		_videoFormat = null ;
		_iChannels = 1 ;
		_iSampleRate = 8000 ;
		_iBitsPerSample = 0 ;
		
		_audioSdp = null ;
		_audioFormat = null ;
		
		_bLastConnectOk = false ;
		_strDigestResponseHeaders = null ;
		_bKeepConnectionUntilLogout = false ;
		_iKeepAliveMillis = -1 ;
		
		_requestHeaders = RtspUtils.createRtspHeaders() ;
	}
	
	public void setTrueHostInfo(HostInfo hi) {
		_trueHostInfo = hi ;
	}
	
	public void setSupportsAudioBackChannel(boolean bSupport) {
		_bSupportsAudioBackChannel = bSupport ;
	}
	
	public int getImageBufferKiloBytes() {
		return _iImageBufferKiloBytes ;
	}
	
	public void setImageBufferKiloBytes(int iKiloBytes) {
		_iImageBufferKiloBytes = iKiloBytes ;
	}
	
	public void setPacketsBeforeGivingUpOnVideo(int val) {
		_iPacketsBeforeGivingUpOnVideo = val ;
	}
	
	public void setSkipPFrames(int iSkip) {
		_iSkipPFrames = iSkip ;
	}
	
	public void setAudioSettings(boolean bGetAudio, boolean bDelayAudioStart) {
		_bGetAudio = bGetAudio ;
		_bDelayAudioStart = bDelayAudioStart ;
	}
	
	/**
	 * Switches to audio-centred use: packet count no longer limits reading, audio is set up on the
	 * first connect, and connectRtsp fails if the SDP offers no usable audio.
	 */
	public void setAudioMode(boolean bRetrieveVideo) {
		_bAudioMode = true ;
		_bAudioModeDecodeVideo = bRetrieveVideo ;
		_iPacketsBeforeGivingUpOnVideo = Integer.MAX_VALUE ;
		_bDelayAudioStart = false ;
	}
	
	/**
	 * Hook for subclasses; a non-null return is passed to DigestAuthUtils as the path to use in
	 * the digest hash, while null keeps the request path.
	 */
	protected String getForceRtspCmdDigestPath(String strRtspCmdUrl) {
		return null ;
	}
	
	/**
	 * Hook that lets a subclass rewrite the computed digest string before it goes into the
	 * Authorization header.
	 */
	protected String filterDigestResponse(String strResponse) {
		return strResponse ;
	}
	
	static public String convertHttpUrlToRtspTcp(String strHttpUrl)
	{
		String strOut = strHttpUrl ;
		
		strOut = WebCamUtils.replaceDefaultPort(strOut,-1) ;
		
		strOut = strOut.replaceFirst("https://", "rtsps://") ;
		strOut = strOut.replaceFirst("http://", "rtsp://") ;
		
		return strOut ;
	}
	
	/**
	 * The screen size and visibility arguments are not used here; the URL comes only from the
	 * configured root.
	 */
	protected String getRtspUrl(int iScreenWidth,int iScreenHeight,boolean bIsVisible)
	{
		String strRet = getUrlRoot() ;
		strRet = convertHttpUrlToRtspTcp(strRet) ;
		
		return strRet ;
	}
		
	protected String getRtspOptionsPath(String strRtspHttpUrl) {
		String strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl) ;
		return strRtspCmdPath ;
	}
	
	public void setForceDescribePath(String strPath) {
		_strForceDescribePath = strPath ;
	}
	
	/**
	 * A forced describe path wins; otherwise the path and everything after it is taken from the
	 * URL.
	 */
	protected String getRtspDescribePath(String strRtspHttpUrl)
	{
		String strRet = _strForceDescribePath != null ? _strForceDescribePath : WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl) ;
		return strRet ;
	}
	
	protected String getRtspSetupPath(
		String strRtspHttpUrl,boolean bFullRtspUrl,
		String strContentBase,String strTrackPath
	)
	{
		String strRtspCmdPath ;
		if (strContentBase != null) {
			strRtspCmdPath = strContentBase ;
		} else if (bFullRtspUrl) {
			strRtspCmdPath = strRtspHttpUrl ;
		} else {
			strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl) ;
		}
		
		if (!StringUtils.isEmpty(strTrackPath)) {
			if (strTrackPath.contains("://")) {
				strRtspCmdPath = strTrackPath ;
			} else {
				if (!strRtspCmdPath.endsWith("/")) {
					strRtspCmdPath += "/" ;
				}
				strRtspCmdPath += strTrackPath ;
			}
		}
		
		return strRtspCmdPath ;
	}
	
	/**
	 * Same base choice as getRtspSetupPath but with no track part, so PLAY targets the whole
	 * presentation.
	 */
	protected String getRtspPlayPath(
		String strRtspHttpUrl,boolean bFullRtspUrl,String strContentBase
	) {
		String strRtspCmdPath ;
		if (strContentBase != null) {
			strRtspCmdPath = strContentBase ;
		} else if (bFullRtspUrl) {
			strRtspCmdPath = strRtspHttpUrl ;
		} else {
			strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl) ;
		}
		return strRtspCmdPath ;
	}
	
	/**
	 * Same base choice as getRtspPlayPath, so TEARDOWN names the same target as PLAY.
	 */
	protected String getRtspTeardownPath(
		String strRtspHttpUrl,boolean bFullRtspUrl,String strContentBase
	) {
		String strRtspCmdPath ;
		if (strContentBase != null) {
			strRtspCmdPath = strContentBase ;
		} else if (bFullRtspUrl) {
			strRtspCmdPath = strRtspHttpUrl ;
		} else {
			strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl) ;
		}
		return strRtspCmdPath ;
	}
	
	protected void sendKeepAlive(String strRtspUrl) throws IOException {
		// GET_PARAMETER on the describe path keeps the session alive
		String strRtspQueryPath = getRtspDescribePath(strRtspUrl) ;
		// Only writes the request and does not read the reply; no Authorization header is added
		// here.
		RtspUtils.RtspRequest rr = new RtspUtils.RtspRequest("GET_PARAMETER",strRtspQueryPath) ;
		rr.addRequestHeaders(_requestHeaders) ;
		String strRtspRequest = rr.getRequestAsString(_rtspState) ;
		OutputStream osData = _sData.getOutputStream() ;
		osData.write(strRtspRequest.getBytes()) ;
	}
	
	public STATE getState() { return _state ; }
	
	/**
	 * Splits "Session: 12345678;timeout=60" into the id "12345678" and a keep-alive of 60 / 2 *
	 * 1000 = 30000 ms; integer division makes a timeout of 45 give 22000 ms. Without a ';' after
	 * the first character the whole value becomes the id and the keep-alive is left as it was, and
	 * a timeout that is not a number counts as 60.
	 */
	boolean extractSessionId(RtspUtils.RtspResponse response,RtspUtils.RtspState state)
	{
		boolean bFound = false ;
		String strSession = response.getFirstResponseHeader("Session") ;
		if (strSession != null) {
			int iSemicolon = strSession.indexOf(';') ;
			if (iSemicolon > 0) {
				String strTimeout = strSession.substring(iSemicolon) ;
				strSession = strSession.substring(0, iSemicolon) ;
				
				if (strTimeout.length() > 1) {
					strTimeout = strTimeout.substring(1) ;
					strTimeout = strTimeout.replaceAll(" ", "") ;
					
					strTimeout = StringUtils.getValueBetween(strTimeout, "timeout=", null) ;
					if (strTimeout != null) {
						int iTimeout = StringUtils.toint(strTimeout,60) ;
						_iKeepAliveMillis = iTimeout / 2 * 1000 ;	// send keep-alives at half the session timeout
					}
				}
			}
			
			state.setSessionId(strSession) ;
			bFound = true ;
		}
		
		return bFound ;
	}
	
	/**
	 * For "RTP/AVP/TCP;unicast;interleaved=2-3" a ';' is appended, "2-3" is cut out and "2" is
	 * parsed to 2; a missing or unparsable interleaved value gives -1.
	 */
	int extractTransportId(RtspUtils.RtspResponse response)
	{
		int iId = -1 ;
		String strTransport = response.getFirstResponseHeader("Transport") ;
		if (strTransport != null && !strTransport.endsWith(";")) {
			strTransport += ";" ;
		}
		String strInterLeaved = StringUtils.getValueBetween(strTransport,"interleaved=",";") ;
		if (strInterLeaved != null) {
			int iDash = strInterLeaved.indexOf('-') ;
			if (iDash >= 0) {
				strInterLeaved = strInterLeaved.substring(0, iDash) ;
			}
			iId = StringUtils.toint(strInterLeaved, -1) ;
		}
		return iId ;
	}
	
	/**
	 * Video is set up before audio because the audio channel number is derived from the final
	 * video channel. A failed video SETUP fails the whole step, while a failed audio SETUP only
	 * drops audio; the result is whether any reply supplied a session id.
	 */
	boolean doCmdSetup(String strRtspQueryPathVideo,String strRtspQueryPathAudio)
	throws IOException {
		InputStream isData = _sData.getInputStream() ;
		OutputStream osData = _sData.getOutputStream() ;
		
		_iVideoTransportId = -1 ;
		if (_videoSdp != null) {
			_iVideoTransportId = 0 ;
			RtspUtils.RtspRequest rr = new RtspUtils.RtspRequest("SETUP",strRtspQueryPathVideo) ;
			// Asks for RTP on the channel id and RTCP on the next one, as RTSP interleaving pairs
			// them.
			rr.addRequestHeader("Transport","RTP/AVP/TCP;unicast;interleaved="+_iVideoTransportId+"-"+(_iVideoTransportId+1)) ;
			if (_strDigestResponseHeaders != null) {
				// The digest is recomputed for each request because the method and URI are part of
				// the hash.
				String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPathVideo) ;
				String strCache = DigestAuthUtils.storeDigestCacheForResponse(
					strRtspQueryPathVideo,getUsername(),getPassword(),"SETUP",_strDigestResponseHeaders,strForceHa2Url
				) ;
				String strDigest = DigestAuthUtils.getDigestCache(strCache) ;
				strDigest = filterDigestResponse(strDigest) ;
				rr.addRequestHeader("Authorization", "Digest "+strDigest) ;
			} else {
				String strAuth = WebCamUtils.getBasicAuthString(getUsername(),getPassword()) ;
				if (strAuth != null) {
					rr.addRequestHeader("Authorization","Basic "+strAuth) ;
				}
			}
			
			rr.addRequestHeaders(_requestHeaders) ;
	
			String strRtspRequest = rr.getRequestAsString(_rtspState) ;
			osData.write(strRtspRequest.getBytes()) ;
			
			RtspUtils.RtspResponse response = RtspUtils.RtspResponse.readResponse(isData) ;
			if (
				response == null ||
				response.getStatusCode() != 200 ||
				WebCamUtils.isThreadCancelled()
			) {
				return false ;
			}
			
			// The session id from the video reply is stored in _rtspState and sent with the audio
			// SETUP that follows.
			extractSessionId(response,_rtspState) ;
			
			int iTransportId = extractTransportId(response) ;
			if (iTransportId >= 0) {
				_iVideoTransportId = iTransportId ;
			}
		}	
		
		_iAudioTransportId = -1 ;
		if (_audioSdp != null) {
			// Clearing _audioSdp while keeping _audioFormat is the signal getBitmap's finally uses
			// to reconnect once audio playback exists.
			if (_bDelayAudioStart && _audio == null) {
				_audioSdp = null ;
			} else {
				// With video on channels 0-1 audio asks for 2-3; with no video audio takes 0-1.
				_iAudioTransportId = _iVideoTransportId < 0 ? 0 : _iVideoTransportId+2 ;
				RtspUtils.RtspRequest rr = new RtspUtils.RtspRequest("SETUP", strRtspQueryPathAudio) ;
				rr.addRequestHeader("Transport","RTP/AVP/TCP;unicast;interleaved="+_iAudioTransportId+"-"+(_iAudioTransportId+1)) ;
				if (_strDigestResponseHeaders != null) {
					String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPathAudio) ;
					String strCache = DigestAuthUtils.storeDigestCacheForResponse(
						strRtspQueryPathAudio,getUsername(),getPassword(),"SETUP",_strDigestResponseHeaders,strForceHa2Url
					) ;
					String strDigest = DigestAuthUtils.getDigestCache(strCache) ;
					strDigest = filterDigestResponse(strDigest) ;
					rr.addRequestHeader("Authorization", "Digest "+strDigest) ;
				} else {
					String strAuth = WebCamUtils.getBasicAuthString(getUsername(),getPassword()) ;
					if (strAuth != null) {
						rr.addRequestHeader("Authorization","Basic "+strAuth) ;
					}
				}
				
				rr.addRequestHeaders(_requestHeaders) ;
		
				String strRtspRequest = rr.getRequestAsString(_rtspState) ;
				osData.write(strRtspRequest.getBytes()) ;
				
				RtspUtils.RtspResponse response = RtspUtils.RtspResponse.readResponse(isData) ;
				// An audio failure clears the audio stream and format but does not abort; a
				// non-null reply is still read for session and channel.
				if (
					response == null ||
					response.getStatusCode() != 200 ||
					WebCamUtils.isThreadCancelled()
				) {
					_audioSdp = null ;
					_audioFormat = null ;
				}
					
				if (response != null) {
					// Only an audio-only session takes its session id from the audio reply;
					// otherwise the video session id is kept.
					if (_rtspState.getSessionId() == null) {
						extractSessionId(response,_rtspState) ;
					}
					int iTransportId = extractTransportId(response) ;
					if (iTransportId >= 0) {
						_iAudioTransportId = iTransportId ;
					}
				}
			}
		}	
		
		return _rtspState.getSessionId() != null ;
	}
	
	/**
	 * Forwards the SDP's Range attribute, if any, as the Range header of PLAY; any reply other
	 * than 200, or a cancelled thread, returns false.
	 */
	boolean doCmdPlay(String strRtspQueryPath, RtspUtils.SdpResponse sdp)
			throws IOException {
		InputStream isData = _sData.getInputStream() ;
		OutputStream osData = _sData.getOutputStream() ;
		RtspUtils.RtspRequest rr = new RtspUtils.RtspRequest("PLAY",strRtspQueryPath) ;
		
		String strRange = sdp.getFirstAttribute("Range") ;
		if (strRange != null) {
			rr.addRequestHeader("Range",strRange) ;
		}
		
		if (_strDigestResponseHeaders != null) {
			String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPath) ;
			String strCache = DigestAuthUtils.storeDigestCacheForResponse(
				strRtspQueryPath,getUsername(),getPassword(),"PLAY",_strDigestResponseHeaders,strForceHa2Url
			) ;
			String strDigest = DigestAuthUtils.getDigestCache(strCache) ;
			strDigest = filterDigestResponse(strDigest) ;
			rr.addRequestHeader("Authorization", "Digest "+strDigest) ;
		} else {
			String strAuth = WebCamUtils.getBasicAuthString(getUsername(),getPassword()) ;
			if (strAuth != null) {
				rr.addRequestHeader("Authorization","Basic "+strAuth) ;
			}
		}
		
		rr.addRequestHeaders(_requestHeaders) ;

		String strRtspRequest = rr.getRequestAsString(_rtspState) ;
		osData.write(strRtspRequest.getBytes()) ;
		
		RtspUtils.RtspResponse response = RtspUtils.RtspResponse.readResponse(isData) ;
		if (
			response == null ||
			response.getStatusCode() != 200 ||
			WebCamUtils.isThreadCancelled()
		) {
			return false ;
		}
		
		return true ;
	}
	
	boolean connectRtsp(int iRetryType, int iScreenWidth,int iScreenHeight,boolean bIsVisible)
	{
		boolean bOK = false ;
		
		Ptr<String> pHost = new Ptr<String>() ;
		Ptr<Integer> pPort = new Ptr<Integer>() ;
		Ptr<Boolean> pSsl = new Ptr<Boolean>() ;
		try {
			// An open socket returns false without reconnecting; connect only calls this while
			// _sData is null.
			if (_sData != null) {
				return bOK ;
			}
			
			// Type 0 starts fresh; types 1 and 2 stop at once unless the previous attempt at least
			// opened the socket.
			if (iRetryType == 0) {
				_bLastConnectOk = false ;	// try all regardless
			} else if (!_bLastConnectOk) {
				return false ;
			}
			
			if (!hasCapability(2048) && isOptionSet(32L) && NetworkUtils.wasHasSpeed()) {
				_bKeepConnectionUntilLogout = true ;
			} else {
				_bKeepConnectionUntilLogout = false ;
			}
			
			// A null URL or a cancelled thread ends the attempt before any socket is opened.
			_strRtspUrl = getRtspUrl(iScreenWidth,iScreenHeight,bIsVisible) ;
			if (_strRtspUrl == null || WebCamUtils.isThreadCancelled()) {
				return bOK ;
			}
			
			WebCamUtils.getHostAndPortFromUrl(_strRtspUrl,-1,pHost,pPort,pSsl) ;
			
			_sData = WebCamUtils.createSocketAndConnect(
				pHost.get(),pPort.get(),pSsl.get(), 
				WebCamUtils.CONN_TIMEOUT,15000
			) ;
			if (WebCamUtils.isThreadCancelled()) {
				return bOK ;
			}
			
			InputStream isData = _sData.getInputStream() ;
			OutputStream osData = _sData.getOutputStream() ;
			_bLastConnectOk = true ;
			
			String strRtspQueryPath = getRtspDescribePath(_strRtspUrl) ;
			int iHa1Type = 0 ;
			switch (iRetryType)
			{
				case 1 :
					// Only DESCRIBE uses the full URL as its target here; SETUP, PLAY and TEARDOWN
					// pick full URLs through the bFullRtspUrl flag further down.
					strRtspQueryPath = _strRtspUrl.replaceFirst("rtsps://", "rtsp://") ;
					break ;
				case 2 :
					iHa1Type |= 1 ;
					break ;
			}
			
			// A fresh state per attempt keeps a session id from a failed attempt out of the new
			// requests.
			_rtspState = new RtspUtils.RtspState() ;
			
			// Describe
			RtspUtils.RtspRequest rr = new RtspUtils.RtspRequest("DESCRIBE",strRtspQueryPath) ;
			rr.addRequestHeaders(_requestHeaders) ;
			osData.write(rr.getRequestAsString(_rtspState).getBytes()) ;
			RtspUtils.RtspResponse response = RtspUtils.RtspResponse.readResponse(isData) ;
			
			// Only one retry is made after a 401; a challenge that is neither Basic nor Digest
			// leaves the 401 reply, which then fails the status check below.
			if (
				response != null &&
				response.getStatusCode() == 401
			) {
				String strAuthRequest = response.getFirstResponseHeader("WWW-Authenticate") ;
				if (
					strAuthRequest != null &&
					strAuthRequest.startsWith("Basic ")
				) {
					// Authentication = Basic b64[user:password]
					RtspUtils.RtspRequest rr2 = new RtspUtils.RtspRequest("DESCRIBE",strRtspQueryPath) ;
					String strAuth = WebCamUtils.getBasicAuthString(getUsername(),getPassword()) ;
					if (strAuth != null) {
						rr2.addRequestHeader("Authorization", "Basic "+strAuth) ;
					}
					rr2.addRequestHeaders(_requestHeaders) ;
					osData.write(rr2.getRequestAsString(_rtspState).getBytes()) ;
					
					response = RtspUtils.RtspResponse.readResponse(isData) ;
				} else if (
					strAuthRequest != null && 
					strAuthRequest.startsWith("Digest ")
				) {
					// 2nd try
					_strDigestResponseHeaders = "WWW-Authenticate: "+strAuthRequest+"\r\n" ;
					// Only this DESCRIBE passes iHa1Type; the later commands use the overload
					// without it.
					RtspUtils.RtspRequest rr2 = new RtspUtils.RtspRequest("DESCRIBE",strRtspQueryPath) ;
					String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPath) ;
					String strCache = DigestAuthUtils.storeDigestCacheForResponse(
						strRtspQueryPath,getUsername(),getPassword(),"DESCRIBE",_strDigestResponseHeaders,strForceHa2Url,iHa1Type
					) ;
					String strDigest = DigestAuthUtils.getDigestCache(strCache) ;
					strDigest = filterDigestResponse(strDigest) ;
					rr2.addRequestHeader("Authorization", "Digest "+strDigest) ;
					rr2.addRequestHeaders(_requestHeaders) ;
					osData.write(rr2.getRequestAsString(_rtspState).getBytes()) ;
					
					response = RtspUtils.RtspResponse.readResponse(isData) ;
				}
			}
			
			// DESCRIBE must return 200 with a body, because the body is the SDP that the codec
			// choice depends on.
			if (
				response == null ||
				response.getStatusCode() != 200 ||
				response.getContent() == null ||
				WebCamUtils.isThreadCancelled()
			) {
				return bOK ;
			}
			
			_strContentBase = response.getFirstResponseHeader("Content-Base") ;
			
			RtspUtils.SdpResponse sdp = RtspUtils.SdpResponse.parseSdp(response.getContent()) ;
			if (sdp == null) {
				return bOK ;
			}
			
			String strVideoControlPath = null ;
			
			// Video is skipped only in audio mode without video decoding.
			if (
				!_bAudioMode ||
				(_bAudioMode && _bAudioModeDecodeVideo)
			) {
				// A negative index leaves _videoSdp null, so only audio is set up.
				int iStream = sdp.getFirstStreamIndex(false,true) ;
				if (iStream >= 0) {
					_videoSdp = sdp.getStreams().get(iStream) ;
					strVideoControlPath = _videoSdp.getFirstAttribute("CONTROL") ;
					
					// Static payload type 26 is JPEG; numbers above 34 are matched by the encoding
					// name in rtpmap, and the decoder codec is initialised once if it is not
					// already.
					int iPayloadType = _videoSdp.getPayloadType() ;
					if (iPayloadType == 26) {
						_videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_JPEG ;
					} else if (iPayloadType > 34) {
						String strRtpMap = _videoSdp.getFirstAttribute("RTPMAP") ;
						if (StringUtils.contains(strRtpMap, "H264")) {
							_videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_H264 ;
							
							if (!isCodecInited()) {
								setCodec(0, 0) ;
							}
							
						} else if (StringUtils.contains(strRtpMap, "MP4V-ES")) {
							_videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_MPEG4 ;
						} else if (StringUtils.contains(strRtpMap, "H265")) {
							_videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_H265 ;
							if (!isCodecInited()) {
								setCodec(4, 0) ;
							}
						}
					}
					
					// A video stream whose codec is not recognised fails the attempt instead of
					// playing audio alone.
					if (_videoFormat == null) {
						return bOK ;
					}
				}
			}
			
			// Audio choice is reset on each attempt, so a previous attempt's format never carries
			// over.
			_audioSdp = null ;
			_audioFormat = null ;
			String strAudioControlPath = null ;
			
			// Audio is set up only when the view is visible or kept open, audio is enabled, and
			// the 4096 capability bit is present.
			if (
				(bIsVisible || _bKeepConnectionUntilLogout) &&
				_bGetAudio &&
				hasCapability(4096)
			) {
				int iStream = sdp.getFirstStreamIndex(true,false) ;
				if (iStream >= 0) {
					RtspUtils.SdpResponse.Stream sdpAudio = sdp.getStreams().get(iStream) ;
					String strFmtp = sdpAudio.getFirstAttribute("FMTP") ;
					int iPayloadType = sdpAudio.getPayloadType() ;
					// Static payload types 0 and 8 are G.711 mu-law and A-law; other audio with a
					// static type is ignored.
					if (iPayloadType == 0) {
						_audioSdp = sdpAudio ;
						_audioFormat = AudioPushBlocks.ENCODING.G711 ;
						strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL") ;
					} else if (iPayloadType == 8) {
						_audioSdp = sdpAudio ;
						_audioFormat = AudioPushBlocks.ENCODING.G711a ;
						strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL") ;
					} else if (iPayloadType > 34) {
						String strRtpMap = sdpAudio.getFirstAttribute("RTPMAP") ;
						if (StringUtils.contains(strRtpMap, "G726-24")) {
							_audioSdp = sdpAudio ;
							_audioFormat = AudioPushBlocks.ENCODING.G726_24K ;
							strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL") ;
						} else if (StringUtils.contains(strRtpMap, "G726-32")) {
							_audioSdp = sdpAudio ;
							_audioFormat = AudioPushBlocks.ENCODING.G726_32K ;
							strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL") ;
						} else if (StringUtils.contains(strRtpMap, "AMR/")) {
							_audioSdp = sdpAudio ;
							_audioFormat = AudioPushBlocks.ENCODING.AMR_NB ;
							// The trailing slash lets the rate be cut out either way: "AMR/8000/1"
							// and "AMR/8000" both give 8000.
							if (!strRtpMap.endsWith("/")) {
								strRtpMap += "/" ;
							}
							_iSampleRate = StringUtils.toint(StringUtils.getValueBetween(strRtpMap, "AMR/", "/")) ;
							strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL") ;
						} else if (
							strRtpMap != null &&
							StringUtils.contains(strRtpMap.toLowerCase(),"mpeg4-generic/") &&
							StringUtils.contains(strFmtp, "mode=AAC-hbr")
						) {
							_audioSdp = sdpAudio ;
							_audioFormat = AudioPushBlocks.ENCODING.AAC ;
							
							// The hex config gives the channel count, the sample rate and the
							// decoder extra data; bits per sample is bitrate over rate, so 32000 /
							// 16000 gives 2. A config that cannot be parsed fails the whole
							// attempt.
							if (!strFmtp.endsWith(";")) {
								strFmtp += ";" ;
							}
							String strConfig = StringUtils.getValueBetween(strFmtp,"config=",";") ;
							Ptr<Integer> pOutChannels = new Ptr<Integer>() ;
							Ptr<Integer> pOutSampleRate = new Ptr<Integer>() ;
							_extraData = RtspUtils.getAacConfigInfo(strConfig,pOutChannels,pOutSampleRate,null) ;
							if (_extraData == null) {
								return bOK ;
							} else {
								_iChannels = pOutChannels.get() ;
								_iSampleRate = pOutSampleRate.get() ;
								
								int iBitRate = StringUtils.toint(StringUtils.getValueBetween(strFmtp,"bitrate=",";")) ;
								if (_iSampleRate > 0 && iBitRate > 0) {
									_iBitsPerSample = iBitRate / _iSampleRate ;
								}
								
							}
							strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL") ;
						}
					} 
				}
			}
			
			// Audio mode is useless without a usable audio stream, so the attempt fails here.
			if (_audioFormat == null && _bAudioMode) {
				return bOK ;
			}
			
			// Setup (Video, Audio) 
			String strRtspQueryPathVideo = getRtspSetupPath(_strRtspUrl,false,_strContentBase,strVideoControlPath) ;
			String strRtspQueryPathAudio = getRtspSetupPath(_strRtspUrl,false,_strContentBase,strAudioControlPath) ;
			// Retry type 1 sends SETUP to full URLs, matching the full-URL DESCRIBE target.
			switch (iRetryType)
			{
				case 1 :
					strRtspQueryPathVideo = getRtspSetupPath(_strRtspUrl,true,_strContentBase,strVideoControlPath) ;
					strRtspQueryPathAudio = getRtspSetupPath(_strRtspUrl,true,_strContentBase,strAudioControlPath) ;
					break ;
			}
			if (!doCmdSetup(strRtspQueryPathVideo, strRtspQueryPathAudio)) {
				return bOK ;
			}
			
			
			// Play
			String strRtspQueryPath2 = getRtspPlayPath(_strRtspUrl,false,_strContentBase) ;
			switch (iRetryType)
			{
				case 1 :
					strRtspQueryPath2 = getRtspPlayPath(_strRtspUrl,true,_strContentBase) ;
					break ;
			}
			// Recording the retry type makes later connects skip straight to the variant that
			// worked.
			if (doCmdPlay(strRtspQueryPath2, sdp)) {
				_state = STATE.STATE_PLAYING ;
				_lastHeartBeat = System.currentTimeMillis() ;
				_iRetryType = iRetryType ;
				bOK = true ;
			}
		}
		catch (Exception err)
		{
			// A failure before the socket opened records an error in the shared last-url response
			// and stores the attempted port, or -1 if none was parsed, in the host info.
			Log.d(TAG,"connect failed",err) ;
			if (_sData == null) {
				WebCamUtils.getLastUrlResponse().set(null,-9303, null) ;
	
				HostInfo hi = _trueHostInfo != null ? _trueHostInfo : HostInfo.getHostInfo(m_strUrlRoot,this.getClass()) ;
				hi._iMediaPort = pPort.get() != null ? pPort.get() : -1 ;
			}
		}
		finally
		{
			// Runs on every failure path, including the early returns, so no half-set-up socket or
			// session is left behind.
			if (!bOK) {
				disconnect() ;
			}
		}
		
		return bOK ;
	}
	
	
	/**
	 * The first time, retry types 0, 1 and 2 are tried in order until one succeeds or the thread
	 * is cancelled; after a success only the remembered type is tried. The result is whether a
	 * socket is open.
	 */
	public boolean connect(int iScreenWidth,int iScreenHeight,boolean bIsVisible)
	{
		boolean bOK = false ;
		
		if (_sData == null)
		{
			if (_iRetryType == -1) {
				for (int i = 0 ; i <= 2 && !bOK && !WebCamUtils.isThreadCancelled() ; i++) {
					bOK = connectRtsp(i,iScreenWidth,iScreenHeight,bIsVisible) ;
				}
			} else {
				connectRtsp(_iRetryType,iScreenWidth,iScreenHeight,bIsVisible) ;
			}
		}
		
		return _sData != null ;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible)
	{
		// Budget of P frames to feed without display, restarted on each call.
		int iH264SkippedFramesLeft = _iSkipPFrames ;
	
		// iBufOffsetRtp is where the next packet is written and iBufLengthRtp is the total bytes
		// gathered; keeping a packet moves the offset, while discarding resets both to 0.
		int iBufOffsetRtp = 0 ;
		int iBufLengthRtp = 0 ;
		
		// Slice state: iSliceProgress 1 means a picture of type iSliceTargetNal is being gathered.
		int iSliceProgress = 0 ;
		int iSliceTargetNal = 0 ;
		
		Bitmap bm = null ;
		
		try
		{
			// true when this call opened the connection
			boolean bFirstIter = _sData == null ;
			if (_sData == null) {
				boolean bOK = connect(iScreenWidth,iScreenHeight,bIsVisible) ;
				if (!bOK) {
					return bm ;
				}
			}
			
			if (_sData != null) {
				InputStream isData = _sData.getInputStream() ;
				
				// The buffer is reused across calls; frames are always decoded from index 0.
				ByteBuffer bb = getVideoByteBuffer(_iImageBufferKiloBytes*1024) ;
				byte[] buf = bb.array() ;
				
				for (
					int i = 0 ;
					i < _iPacketsBeforeGivingUpOnVideo &&
					!WebCamUtils.isThreadCancelled() ;
					i++
				) {
					// In audio mode reading stops once neither playback nor recording is on.
					if (_bAudioMode && _audio != null && !_audio.isPlaybackOn() && !_audio.isRecordOn()) {
						break ;
					}
					
					// In audio mode, yielding while fewer than 512 bytes are waiting lets other
					// threads run between small reads.
					if (_bAudioMode && isData.available() < 512) {
						Thread.yield() ;
					}
					
					// Reads one interleaved RTP packet and appends video data at the offset; audio
					// packets are handed to handleAudio through this object as the callback. A
					// negative result ends reading for this call.
					int iLenInPacket = RtspUtils.getRtspOverTcpRtpPacketVideo(
						isData,buf,iBufOffsetRtp,buf.length,
						100,(byte)_iVideoTransportId,(byte)(_videoSdp != null ? _videoSdp.getPayloadType() : 0xFF),
						_videoFormat,
						(byte)_iAudioTransportId,(byte)(_audioSdp != null ? _audioSdp.getPayloadType() : 0xFF),
						this
					) ;
					if (iLenInPacket < 0) {
						break ;
					}
					
					iBufLengthRtp += iLenInPacket ;
					
					if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_H264) {
						// With a 4-byte start code at the offset, the low 5 bits of the next byte
						// are the H.264 NAL type, and bNal2 is the first byte after the NAL
						// header.
						byte bNal = (byte)(buf[iBufOffsetRtp+4]&0x1F) ; 
						byte bNal2 = buf[iBufOffsetRtp+5] ;
						
						// # delim? reset it
						if (bNal == 0) {
							// A type-0 lead is stripped once more than 100 bytes have gathered;
							// under 200 bytes remaining means wait for more data, otherwise the
							// type is read again.
							if (iBufLengthRtp > 100) {
								iBufLengthRtp = Mpeg4Utils.removeFirstNalPacketFromStart(buf, iBufOffsetRtp, iBufLengthRtp) ;
								
								if (iBufLengthRtp < 200) {
									continue ;
								} else {
									bNal = (byte)(buf[iBufOffsetRtp+4]&0x1F) ; 
								}
							}
						}
						
						// a new connection can't start decoding on a P frame
						if (bFirstIter) {
							// With whole-frame packets a P frame cannot be decoded first, so it is
							// dropped until an IDR arrives.
							if (
								bNal == 1 &&
								_iSlicedFrame == 0
							) {
								iBufOffsetRtp = iBufLengthRtp = 0 ;
								continue ;
							}
						} 

						// feed skipped P frames to the decoder without grabbing a bitmap
						if (
							!bFirstIter &&
							(
								(bNal == 1)
							)
						) {
							// Skipping is not used for sliced streams, because a lone slice is not
							// a whole frame.
							if (iH264SkippedFramesLeft > 0 && _iSlicedFrame != 1) {
								iH264SkippedFramesLeft-- ;
								processFrame(bb, 0, iBufLengthRtp, iScreenWidth, iScreenHeight) ;
								iBufOffsetRtp = iBufLengthRtp = 0 ;
								continue ;
							}
						}
						
						// keep short sps/pps/sei in front of the next frame
						if (
							bNal == 7 ||	// sps
							bNal == 8 ||	// pps
							bNal == 6	// sei
						) {
							// Short parameter packets stay in the buffer so they are decoded
							// together with the frame that follows.
							if (iBufLengthRtp < 200) {
								iBufOffsetRtp += iLenInPacket ;
								continue ;
							}
						}
						
						// add sps/pps for first 0005
						if (bFirstIter && bNal == 5 && (buf[4]&0x1F) != 7) {
							// An IDR without an SPS in front gets the two base64 sets from
							// sprop-parameter-sets, each behind 00 00 00 01; a 10-byte SPS and a
							// 4-byte PPS move the data up by 10+4+4+4 = 22 bytes. Anything other
							// than exactly two sets, or a result too big for the buffer, returns
							// null.
							String strFmtp = _videoSdp.getFirstAttribute("FMTP") ;
							String strPropSps = StringUtils.getValueBetween(strFmtp, "sprop-parameter-sets=", null) ;
							if (strPropSps != null && strPropSps.endsWith(";")) {
								strPropSps = strPropSps.substring(0,strPropSps.length()-1) ;	// chop trailing ;
							}
							
							String[] arr = strPropSps != null ? strPropSps.split(",") : null ;
							if (arr != null && arr.length == 2) {
								byte[] buf1 = EncodingUtils.base64Decode(arr[0]) ;
								byte[] buf2 = EncodingUtils.base64Decode(arr[1]) ;
								
								int iActual = buf1.length + 4 + 4 + buf2.length ;
								if (iActual + iBufLengthRtp > buf.length) {
									return null ;
								}
								System.arraycopy(buf,0,buf,iActual,iBufLengthRtp) ;	// move up old
								iBufLengthRtp += iActual ;
								
								int iIndex = 0 ;
								buf[iIndex++] = 0 ;
								buf[iIndex++] = 0 ;
								buf[iIndex++] = 0 ;
								buf[iIndex++] = 1 ;
								System.arraycopy(buf1,0,buf,iIndex,buf1.length) ;
								iIndex += buf1.length ;
								
								buf[iIndex++] = 0 ;
								buf[iIndex++] = 0 ;
								buf[iIndex++] = 0 ;
								buf[iIndex++] = 1 ;
								System.arraycopy(buf2, 0, buf, iIndex, buf2.length) ;
							} else {
								return null ;
							}
						}
						
						
						// slice handling
						if (_iSlicedFrame < 0 && bFirstIter) {
							if (iSliceProgress == 0) {
								if (bNal == 7) {
									// An SPS packet over 2000 bytes, or one whose third start code
									// is an IDR, means SPS, PPS and IDR come whole in one packet;
									// otherwise the SPS is kept and reading goes on.
									boolean bOK = true ;
									
									// make sure we aren't part-capturing
									if (iBufLengthRtp > 2000) {
										_iSlicedFrame = 0 ;
										bOK = false ;
									} else {
										int iIndex = ResourceUtils.findBytes(buf, iBufOffsetRtp+4, iBufOffsetRtp+iLenInPacket, Mpeg4Utils.H264_NAL_PREFIX) ;
										if (iIndex > 0) {
											iIndex = ResourceUtils.findBytes(buf, iIndex+4, iBufOffsetRtp+iLenInPacket, Mpeg4Utils.H264_NAL_PREFIX) ;
											if (iIndex > 0) {
												bNal2 = (byte)(buf[iIndex + 4]&0x1F) ;
												if (bNal2 == 5) {
													_iSlicedFrame = 0 ;
													bOK = false ;
												}
											}
										}
									}
									
									if (bOK) {
										iBufOffsetRtp += iLenInPacket ;
										continue ;
									}
								} else  {
									if (bNal == 5) {
										iSliceProgress = 1 ;
										iSliceTargetNal = bNal ;
									}
									
									// P slices are dropped while under 76800 bytes so decoding can
									// start on an IDR; past that size detection gives up and
									// assumes whole frames.
									if (iBufLengthRtp < 76800) {
										if (bNal == 1) {
											iBufLengthRtp -= iLenInPacket ;
											continue ;
										}
										iBufOffsetRtp += iLenInPacket ;
										continue ;
									} else {
										_iSlicedFrame = 0 ;
									}
								}
							} else if (iSliceProgress == 1) {
								// In a slice header a set top bit means the first macroblock is 0,
								// so the next packet already starts a new picture of the same type
								// and each packet held a whole frame; a continuation slice means
								// frames are sliced.
								if (bNal == iSliceTargetNal) {
									if ((bNal2&(~0x7F)) == (byte)0x80) {
										_iSlicedFrame = 0 ;
									} else {
										_iSlicedFrame = 1 ;
									}
								} else {
									_iSlicedFrame = 0 ;
								}
							}
						}
						
						// In sliced mode slices of one type are gathered until a packet of another
						// type, or one starting at macroblock 0, arrives; the buffer is then
						// decoded as the gathered type.
						if (_iSlicedFrame == 1) {
							if (iSliceProgress == 0) {
								if (bNal == 5 || bNal == 1) {
									iSliceTargetNal = bNal ;
									iSliceProgress = 1 ;
									iBufOffsetRtp += iLenInPacket ;
									continue ;
								}
							} else {
								if (bNal != iSliceTargetNal) {
									bNal = (byte)iSliceTargetNal ;
								} else {
									if ((bNal2&(~0x7F)) == (byte)0x80) {
										bNal = (byte)iSliceTargetNal ;
									} else {
										iBufOffsetRtp += iLenInPacket ;
										continue ;
									}
								}
								
								iSliceProgress = 0 ;
							}
						}
						
						// Only SPS, IDR and P types are decoded; a stale result is thrown away and
						// reading continues instead of returning an old picture.
						if (
							bNal == 7 ||
							bNal == 5 ||
							bNal == 1
						) {
							boolean bSuccess = processFrame(bb,0,iBufLengthRtp,iScreenWidth,iScreenHeight) ;
							if (bSuccess) {
								if (isVideoStale()) {
									iBufOffsetRtp = iBufLengthRtp = 0 ;
									continue ;
								}
								
								bm = grabCurrentFrame() ;
							}
						}
					} else if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_MPEG4) {	// mpeg4
						// A buffer that does not start with the 00 00 01 start code is thrown
						// away.
						if (
							(buf[0] != 0) || 
							(buf[1] != 0) || 
							(buf[2] != 1)
						) {
							iBufOffsetRtp = iBufLengthRtp = 0 ;
							continue ;
						}
						
						// After a 0xB6 VOP start code the top two bits of the next byte are the
						// coding type, and 0 is an I-VOP.
						byte bType = buf[iBufOffsetRtp+3] ;
						byte bVop = (byte)((buf[iBufOffsetRtp+4]>>6)&0x03) ;
						
						// VOP start code, not an I-VOP
						if (
							!bFirstIter &&
							((bType == (byte)0xB6)&&(bVop != 0))
						) {
							if (iH264SkippedFramesLeft > 0) {
								iH264SkippedFramesLeft-- ;
								processFrame(bb, 0, iBufLengthRtp, iScreenWidth, iScreenHeight) ;
								iBufOffsetRtp = iBufLengthRtp = 0 ;
								continue ;
							}
						}
						
						// The first I-VOP gets the hex config from fmtp in front of it; if it
						// would overflow the buffer the call returns null.
						if (bFirstIter && (bType == (byte)0xB6)&&(bVop == 0)) {
							// prepend config
							String strFmtp = _videoSdp.getFirstAttribute("FMTP") ;
							String strConfig = StringUtils.getValueBetween(strFmtp, "config=", null) ;
							byte[] bufConfig = HexUtils.hexStrToBytes(strConfig) ;
							int iMove = bufConfig.length ;
							if (iMove + iBufLengthRtp > buf.length) {
								return null ;
							}
							System.arraycopy(buf,0,buf,iMove,iBufLengthRtp) ;
							iBufLengthRtp += iMove ;
							System.arraycopy(bufConfig,0,buf,0,bufConfig.length) ;
						}
						
						boolean bSuccess = processFrame(bb,0,iBufLengthRtp,iScreenWidth,iScreenHeight) ;
						if (bSuccess) {
							if (isVideoStale()) {
								iBufOffsetRtp = iBufLengthRtp = 0 ;
								continue ;
							}
							
							bm = grabCurrentFrame() ;
						}	
					} else if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_JPEG) {
						// Each JPEG packet is rebuilt into a new buffer 1024 bytes larger than the
						// input and decoded at the current scale-down factor.
						byte[] bufOut = new byte[iBufLengthRtp+1024] ;
						RtpJpegDecode decoder = new RtpJpegDecode() ;
						decoder.decodeRtpJpeg(buf, iBufLengthRtp, bufOut, bufOut.length) ;
						
						int iShrink = getScaleState().getScaleDown(bIsVisible) ; 
						bm = WebCamUtils.decodeBitmapFromBuf(bufOut,0,iShrink) ;
					} else if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_H265) {
						// The H.265 NAL type is bits 1 to 6 of the first header byte.
						byte bNal = (byte)((buf[iBufOffsetRtp+4]>>1)&0x3F) ;
						
						// a new connection can't start decoding on a P frame
						if (bFirstIter && bNal == 1) {
							iBufOffsetRtp = iBufLengthRtp = 0 ;
							continue ;
						}
						
						// feed skipped P frames to the decoder without grabbing a bitmap
						if (!bFirstIter && bNal == 1) {
							if (iH264SkippedFramesLeft > 0) {
								iH264SkippedFramesLeft-- ;
								processFrame(bb, 0, iBufLengthRtp, iScreenWidth, iScreenHeight) ;
								iBufOffsetRtp = iBufLengthRtp = 0 ;
								continue ;
							}
						}
						
						// keep short vps/sps/pps/sei in front of the next frame
						if (
							(bNal == 32 || bNal == 33 || bNal == 34 || bNal == 39) &&
							iBufLengthRtp < 500
						) {
							iBufOffsetRtp += iLenInPacket ;
							continue ;
						}
						
						// add vps/sps/pps/sei from the sdp for the first IDR frame
						if (bFirstIter && bNal == 19 && ((buf[4]>>1)&0x3F) != 32) {
							// An IDR (19) without a VPS in front gets whichever of sprop-vps, sps,
							// pps and sei exist, each behind a 4-byte start code; a 24-byte VPS,
							// 40-byte SPS and 8-byte PPS add 28+44+12 = 84 bytes.
							String strFmtp = _videoSdp.getFirstAttribute("FMTP") ;
							int iActual = 0 ;
							
							byte[] bufVps = null ;
							String strProp = StringUtils.getValueBetween(strFmtp, "sprop-vps=", null) ;
							if (strProp != null && strProp.endsWith(";")) {
								strProp = strProp.substring(0,strProp.length()-1) ;
							}
							if (strProp != null) {
								bufVps = EncodingUtils.base64Decode(strProp) ;
								iActual += bufVps.length + 4 ;
							}
							
							byte[] bufSps = null ;
							strProp = StringUtils.getValueBetween(strFmtp, "sprop-sps=", null) ;
							if (strProp != null && strProp.endsWith(";")) {
								strProp = strProp.substring(0,strProp.length()-1) ;
							}
							if (strProp != null) {
								bufSps = EncodingUtils.base64Decode(strProp) ;
								iActual += bufSps.length + 4 ;
							}
							
							byte[] bufPps = null ;
							strProp = StringUtils.getValueBetween(strFmtp, "sprop-pps=", null) ;
							if (strProp != null && strProp.endsWith(";")) {
								strProp = strProp.substring(0,strProp.length()-1) ;
							}
							if (strProp != null) {
								bufPps = EncodingUtils.base64Decode(strProp) ;
								iActual += bufPps.length + 4 ;
							}
							
							byte[] bufSei = null ;
							strProp = StringUtils.getValueBetween(strFmtp, "sprop-sei=", null) ;
							if (strProp != null && strProp.endsWith(";")) {
								strProp = strProp.substring(0,strProp.length()-1) ;
							}
							if (strProp != null) {
								bufSei = EncodingUtils.base64Decode(strProp) ;
								iActual += bufSei.length + 4 ;
							}
							
							if (bufVps != null || bufSps != null || bufPps != null || bufSei != null) {
								if (iActual + iBufLengthRtp > buf.length) {
									return null ;
								}
								System.arraycopy(buf,0,buf,iActual,iBufLengthRtp) ;	// move up old
								iBufLengthRtp += iActual ;
								
								int iIndex = 0 ;
								if (bufVps != null) {
									buf[iIndex++] = 0 ;
									buf[iIndex++] = 0 ;
									buf[iIndex++] = 0 ;
									buf[iIndex++] = 1 ;
									System.arraycopy(bufVps,0,buf,iIndex,bufVps.length) ;
									iIndex += bufVps.length ;
								}
								if (bufSps != null) {
									buf[iIndex++] = 0 ;
									buf[iIndex++] = 0 ;
									buf[iIndex++] = 0 ;
									buf[iIndex++] = 1 ;
									System.arraycopy(bufSps,0,buf,iIndex,bufSps.length) ;
									iIndex += bufSps.length ;
								}
								if (bufPps != null) {
									buf[iIndex++] = 0 ;
									buf[iIndex++] = 0 ;
									buf[iIndex++] = 0 ;
									buf[iIndex++] = 1 ;
									System.arraycopy(bufPps,0,buf,iIndex,bufPps.length) ;
									iIndex += bufPps.length ;
								}
								if (bufSei != null) {
									buf[iIndex++] = 0 ;
									buf[iIndex++] = 0 ;
									buf[iIndex++] = 0 ;
									buf[iIndex++] = 1 ;
									System.arraycopy(bufSei,0,buf,iIndex,bufSei.length) ;
								}
							}
						}
						
						// Only VPS, IDR and P types are decoded; other NAL types are discarded
						// when the buffer resets below.
						if (bNal == 32 || bNal == 19 || bNal == 1) {
							boolean bSuccess = processFrame(bb,0,iBufLengthRtp,iScreenWidth,iScreenHeight) ;
							if (bSuccess) {
								if (isVideoStale()) {
									iBufOffsetRtp = iBufLengthRtp = 0 ;
									continue ;
								}
								
								bm = grabCurrentFrame() ;
							}
						}
					}
					
					// One picture per call: reading stops as soon as a bitmap exists.
					if (bm != null) {
						break ;
					}
					
					// reset buffer
					iBufOffsetRtp = iBufLengthRtp = 0 ;
				}
				
				// A keep-alive is sent only after a visible frame once half the session timeout
				// has passed.
				if (bm != null && bIsVisible && _sData != null && _iKeepAliveMillis > 0) {
					if (System.currentTimeMillis() - _lastHeartBeat > _iKeepAliveMillis) {
						sendKeepAlive(_strRtspUrl) ;
						_lastHeartBeat = System.currentTimeMillis() ;
					}
				}
			}
		}
		catch (Exception err)
		{
			Log.d(TAG,"get frame failed",err) ;
		}
		finally
		{
			// hold onto the connection for live views and audio-only mode
			if ((bm != null && (bIsVisible || _bKeepConnectionUntilLogout)) || (_bAudioMode && !_bAudioModeDecodeVideo)) {
				// When audio playback now exists but audio was left out of the session by delayed
				// start, the socket is dropped so the next connect sets audio up.
				if (bm != null && _audio != null && _audioFormat != null && _audioSdp == null) {	// audio needs a new session with audio set up
					disconnect() ;
				}
			} else {
				disconnect() ;
			}
		}
		
		return bm ;
	}
	
	/**
	 * A TEARDOWN is written only for a playing session, ignoring thread cancellation, and errors
	 * are swallowed; the socket is always closed and the state and lost-focus count are reset.
	 */
	void disconnect()
	{
		if (_state == STATE.STATE_PLAYING && _sData != null) {
			try
			{
				WebCamUtils.setIgnoreThreadCancelled(true) ;
				String strRtspQueryPath = getRtspTeardownPath(_strRtspUrl,false,_strContentBase) ;
				switch (_iRetryType)
				{
					case 1 :
						strRtspQueryPath = getRtspTeardownPath(_strRtspUrl,true,_strContentBase) ;
						break ;
				}
				
				RtspUtils.RtspRequest rr = new RtspUtils.RtspRequest("TEARDOWN",strRtspQueryPath) ;
				if (_strDigestResponseHeaders != null) {
					String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPath) ;
					String strCache = DigestAuthUtils.storeDigestCacheForResponse(
						strRtspQueryPath,getUsername(),getPassword(),"TEARDOWN",_strDigestResponseHeaders,strForceHa2Url
					) ;
					String strDigest = DigestAuthUtils.getDigestCache(strCache) ;
					strDigest = filterDigestResponse(strDigest) ;
					rr.addRequestHeader("Authorization", "Digest "+strDigest) ;
				} else {
					String strAuth = WebCamUtils.getBasicAuthString(getUsername(),getPassword()) ;
					if (strAuth != null) {
						rr.addRequestHeader("Authorization","Basic "+strAuth) ;
					}
				}
				rr.addRequestHeaders(_requestHeaders) ;
				
				String strRtspRequest = rr.getRequestAsString(_rtspState) ;
				OutputStream osData = _sData.getOutputStream() ;
				osData.write(strRtspRequest.getBytes()) ;
			} catch (Exception err) {
				
			} finally {
				WebCamUtils.setIgnoreThreadCancelled(false) ;
			}
		}
		
		CloseUtils.close(_sData) ;
		_sData = null ;
		_state = STATE.STATE_DISCONNECTED ;
		_iLostFocusCount = 0 ;
	}
	
	@Override
	public void lostFocus()
	{
		boolean bRealDisconnect = false ; 
		if (_bKeepConnectionUntilLogout) {
			_iLostFocusCount++ ;
			if (_iLostFocusCount >= 2) {
				bRealDisconnect = true ;
			}
		} else {
			bRealDisconnect = true ;
		}
		
		if (bRealDisconnect) {
			disconnect() ;
			super.lostFocus() ;
		}
	}
	
	@Override
	public void logout()
	{
		disconnect() ;
		super.logout() ;
	}
	
	@Override
	public void handleAudio(byte[] buf,int iBufOffset, int iLength,byte bReceivedTransportId,byte bReceivedPayloadType) {
		if ((buf != null & iLength > 0) && _audio != null && _audio.isPlaybackOn() && !_audio.isRecordOn()) {
			
			if (_audioFormat == AudioPushBlocks.ENCODING.AAC) {
				// skip the 4-byte header in front of the AAC data
				iBufOffset += 4 ;
				iLength -= 4 ;
			}
			
			synchronized (_audioLock) {
				if (_audio != null && (_audio instanceof AudioPushBlocks)) {
					AudioPushBlocks aec = (AudioPushBlocks)_audio ;

					aec.addPlaybackBlock(buf,iBufOffset,iLength) ;
				}
			}
		}
	}
	
	public AudioStub.RecordOnlyDelegate getRecordOnlyDelegate() {
		return _recordOnlyDelegate ;
	}
	
	public void setRecordOnlyDelegate(AudioStub.RecordOnlyDelegate delegate) {
		_recordOnlyDelegate = delegate ;
	}
	
	/**
	 * AAC decoder extra data built from the SDP config, passed to AudioPushBlocks by createAudio.
	 */
	byte[] _extraData = null ;
	
	AudioStub.RecordOnlyDelegate _recordOnlyDelegate ;

	/**
	 * Builds playback for the format chosen in connectRtsp, or returns null without one; a
	 * back-channel record delegate is created once, only when supported and none was supplied.
	 */
	@Override
	public AudioStub createAudio()
	{
		AudioPushBlocks aec = null ;
		
		if (_audioFormat != null) {
			aec = new AudioPushBlocks(_audioFormat,_iSampleRate,_iBitsPerSample,_iChannels,2048,_extraData) ;
			if (_recordOnlyDelegate == null && _bSupportsAudioBackChannel) {
				_recordOnlyDelegate = new AudioRtspTcps.RecordPart(_strRtspUrl,getUsername(), getPassword()) ;
			}
			aec.setRecordOnlyDelegate(_recordOnlyDelegate) ;
		}
		
		return aec ;
	}
	
	public enum STATE
	{
		STATE_DISCONNECTED,
		STATE_PLAYING
	}
}
