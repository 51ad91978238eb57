/*
 * Plays a camera's RTSP session carried over a WebSocket, turning it into Android bitmaps and
 * pushed audio blocks. connect and connectRtsp open the socket, then run DESCRIBE (resent once
 * with Basic or Digest credentials after a 401), parse the SDP, SETUP video and audio on
 * interleaved channels, and PLAY. On first use they try up to three path and auth variants and
 * remember the one that worked. getBitmap then reads interleaved packets and rebuilds H.264,
 * H.265, MPEG-4 or RTP/JPEG frames, feeding them to the inherited decoder until a bitmap is
 * grabbed; audio packets met in the same read reach handleAudio through the RtspAudioCallback this
 * class implements. The socket, its input stream, the RtspState, the digest challenge and the
 * channel ids are shared fields that disconnect resets after sending TEARDOWN.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.mpeg4.RtpJpegDecode;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.mpeg4.RtspUtils.RtspAudioCallback;
import com.obmetra.mpeg4.RtspUtils.RtspRequest;
import com.obmetra.mpeg4.RtspUtils.RtspResponse;
import com.obmetra.mpeg4.RtspUtils.RtspState;
import com.obmetra.mpeg4.RtspUtils.SdpResponse;
import com.obmetra.mpeg4.RtspUtils.VIDEO_FORMAT;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.WebSocketUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Frame reassembly, codec setup and bitmap grabbing come from CameraStubMpeg4 (processFrame,
 * grabCurrentFrame, isCodecInited, setCodec); this class supplies the RTSP handshake and the
 * packet loop that feeds them.
 */
public class CameraStubRtspManualOverWebSocket extends CameraStubMpeg4 implements RtspAudioCallback {

	public static final String TAG = CameraStubRtspManualOverWebSocket.class.getSimpleName();
	
	final static int CAPABILITIES = 4097;
	
	/**
	 * Registers this driver with the GENERIC_URL protocol, so the user types the whole WebSocket
	 * URL and getRtspUrl uses it unchanged as the connection target.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.GENERIC_URL;
		}
		@Override
		public String getComment() {
			return "Enter the full RTSP over WebSocket URL (eg. http://x.com:80/path). Lower resolution/framerate if video/audio stutters.";
		}
	}
	
	public CameraStubRtspManualOverWebSocket(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * When set, a failed WebSocket connect records the media port on this HostInfo instead of on
	 * the one looked up from the URL root and class.
	 */
	HostInfo _trueHostInfo;

	public void setTrueHostInfo(HostInfo hostInfo) {
		_trueHostInfo = hostInfo;
	}
	
	/**
	 * Counts lostFocus calls while the connection is being kept; disconnect resets it to zero, so
	 * a kept connection drops on the second lost focus after the last disconnect.
	 */
	protected int _iLostFocusCount;
	
	/**
	 * Size of the video reassembly buffer in kilobytes; the default of 400 gives 409600 bytes, and
	 * a frame whose parameter sets or config would overflow it ends the read loop without a
	 * bitmap.
	 */
	int _iImageBufferKiloBytes = 400;
	
	/**
	 * Upper bound on packets read per getBitmap call before it returns with no frame; setAudioMode
	 * raises it to Integer.MAX_VALUE.
	 */
	int _iPacketsBeforeGivingUpOnVideo = 150;
	
	/**
	 * Number of P frames per getBitmap call that are only fed to the decoder, without grabbing a
	 * bitmap, on an already open connection.
	 */
	int _iSkipPFrames = 0;
	
	/**
	 * With delayed start, audio is left out of SETUP until an audio object exists; getBitmap then
	 * drops the connection so the next connect sets audio up.
	 */
	boolean _bGetAudio = true;
	boolean _bDelayAudioStart = true;

	/**
	 * Audio mode keeps the connection for audio; when it does not also decode video, the video
	 * stream is not chosen, a missing audio format fails the connect, and getBitmap does not
	 * disconnect when no frame arrives.
	 */
	boolean _bAudioMode;
	boolean _bAudioModeDecodeVideo;

	public int getImageBufferKiloBytes() {
	    return _iImageBufferKiloBytes;
	}
	public void setImageBufferKiloBytes(int iKiloBytes) {
		_iImageBufferKiloBytes = iKiloBytes;
	}
	public void setPacketsBeforeGivingUpOnVideo(int value) {
		_iPacketsBeforeGivingUpOnVideo = value;
	}
	
	public void setSkipPFrames(int iSkip) {
		_iSkipPFrames = iSkip;
	}

	public void setAudioSettings(boolean bGetAudio, boolean bDelayAudioStart) {
		_bGetAudio = bGetAudio;
		_bDelayAudioStart = bDelayAudioStart;
	}

	/**
	 * Audio mode reads packets without limit and sets audio up in the first SETUP, because the
	 * read loop is what drives audio delivery.
	 */
	public void setAudioMode(boolean bRetrieveVideo) {
		_bAudioMode = true;
		_bAudioModeDecodeVideo = bRetrieveVideo;
		_iPacketsBeforeGivingUpOnVideo = Integer.MAX_VALUE;
		_bDelayAudioStart = false;
	}
	
	/**
	 * PLAYING is set only after a successful PLAY reply; disconnect sends TEARDOWN only in that
	 * state.
	 */
	public enum STATE {
		STATE_DISCONNECTED,
		STATE_PLAYING,
	}

	/**
	 * Extra headers appended to every RTSP request after any Authorization header.
	 */
	ArrayList<Tuple<String, String>> _requestHeaders = RtspUtils.createRtspHeaders(); 
	
	/**
	 * The WebSocket doubles as the "is connected" flag: connect, getBitmap and connectRtsp check
	 * it for null, and disconnect nulls it along with the input stream that RTSP replies and RTP
	 * packets are read from.
	 */
	WebSocketUtils.WebSocketConn _ws;
	WebSocketUtils.WebSocketInputStream _wsIs;

	STATE _state;
	
	RtspState _rtspState;
	
	/**
	 * Set once a type 0 attempt opens the WebSocket; attempts of types 1 and 2 are made only when
	 * it is true.
	 */
	boolean _bLastConnectOk;
	/**
	 * True only when capability 2048 is absent, option 32 is set and NetworkUtils.wasHasSpeed()
	 * reports true; it keeps the stream open, and audio allowed, while the view is not visible.
	 */
	boolean _bKeepConnectionUntilLogout;
	
	/**
	 * Retry type of the last successful connect, or -1 before any success; connect reuses it, and
	 * disconnect uses it to pick the TEARDOWN path.
	 */
	int _iRetryType = -1;
	
	/**
	 * Time of the last keep-alive or of PLAY, measured against _iKeepAliveMillis in getBitmap.
	 */
	long _lastHeartBeat;
	String _strRtspUrl;
	String _strForceDescribePath;
	/**
	 * Holds the WWW-Authenticate line from a Digest 401 reply; when non-null, every later SETUP,
	 * PLAY and TEARDOWN builds a Digest header from it instead of Basic.
	 */
	String _strDigestResponseHeaders;
	/**
	 * Content-Base header from the DESCRIBE reply; when present it takes priority over the URL for
	 * SETUP, PLAY and TEARDOWN paths.
	 */
	String _strContentBase;

	VIDEO_FORMAT _videoFormat;
	SdpResponse.Stream _videoSdp;
	
	AudioPushBlocks.ENCODING _audioFormat;
	SdpResponse.Stream _audioSdp;
	
	/**
	 * Interleaved channel numbers used to separate video and audio packets on the shared stream;
	 * -1 means that stream was not set up.
	 */
	int _iVideoTransportId;
	int _iAudioTransportId;
	
	/**
	 * Keep-alive period derived from the Session timeout, or -1 when the server gave none, which
	 * disables GET_PARAMETER keep-alives.
	 */
	int _iKeepAliveMillis = -1;
	
	
	/**
	 * @return the URL to connect the WebSocket to
	 */
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Ignores screen size and visibility and returns the configured root URL; subclasses can
		// override it to pick a stream URL.
		String strUrl = getUrlRoot();
		return strUrl;
	}

	/**
	 * @return path used for OPTIONS (e.g. /abcd)
	 */
	protected String getRtspOptionsPath(String strRtspHttpUrl) {
		// Returns the path-and-beyond part of the URL as computed by
		// WebCamUtils.getUrlPathAndBeyond.
		String strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
		return strRtspCmdPath;
	}

	public void setForceDescribePath(String strForceDescribePath) {
		_strForceDescribePath = strForceDescribePath;
	}
	
	/**
	 * @return path used for DESCRIBE (e.g. /abcd)
	 */
	protected String getRtspDescribePath(String strRtspHttpUrl) {
		// A path forced through setForceDescribePath wins over the path taken from the URL;
		// keep-alives reuse this path too.
		return _strForceDescribePath != null ? _strForceDescribePath : WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
	}
	
	protected String getRtspSetupPath(String strRtspHttpUrl, boolean bFullRtspUrl, String strContentBase, String strTrackPath) {
		String strRtspCmdPath;
		if (strContentBase != null) {
			strRtspCmdPath = strContentBase;
		} else if (bFullRtspUrl) {
			strRtspCmdPath = strRtspHttpUrl;
		} else {
			strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
		}
		if (!StringUtils.isEmpty(strTrackPath)) {
			// A track control that is already an absolute URL replaces the base entirely; a
			// relative one is joined with exactly one slash, and an empty or null track leaves the
			// base unchanged.
			if (strTrackPath.contains("://")) {
				strRtspCmdPath = strTrackPath;
			} else {
				if (!strRtspCmdPath.endsWith("/"))
					strRtspCmdPath += "/";
				strRtspCmdPath += strTrackPath;
			}
		}
		return strRtspCmdPath;
	}
	
	protected String getRtspPlayPath(String strRtspHttpUrl, boolean bFullRtspUrl, String strContentBase) {
		String strRtspCmdPath;
		// Same precedence as the SETUP path, without appending a track.
		if (strContentBase != null) {
			strRtspCmdPath = strContentBase;
		} else if (bFullRtspUrl) {
			strRtspCmdPath = strRtspHttpUrl;
		} else {
			strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
		}

		return strRtspCmdPath;
	}
	
	protected String getRtspTeardownPath(String strRtspHttpUrl, boolean bFullRtspUrl, String strContentBase) {
		String strRtspCmdPath;
		// Same precedence as the PLAY path; disconnect calls it with bFullRtspUrl true only for
		// retry type 1.
		if (strContentBase != null) {
			strRtspCmdPath = strContentBase;
		} else if (bFullRtspUrl) {
			strRtspCmdPath = strRtspHttpUrl;
		} else {
			strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
		}

		return strRtspCmdPath;
	}

	
	protected void sendKeepAlive(String strRtspUrl) throws IOException {
		// Sends GET_PARAMETER to the DESCRIBE path without reading a reply, so any answer stays in
		// the stream for the packet reader to meet.
		String strRtspQueryPath = getRtspDescribePath(strRtspUrl);
		RtspRequest rtspRequest = new RtspRequest("GET_PARAMETER", strRtspQueryPath);
		rtspRequest.addRequestHeaders(_requestHeaders);
		String strRtspRequest = rtspRequest.getRequestAsString(_rtspState);
		_ws.sendMessageString(strRtspRequest);
	}
	

	protected String getForceRtspCmdDigestPath(String strRtspCmdUrl) {
		// Hook returning null here; the value is passed to the digest helper as the forced URL for
		// its hash on every digest-signed request.
		return null;
	}
	protected String filterDigestResponse(String strDigestResponse) {
		// Hook applied to each Digest header value before it is sent; returns it unchanged here.
		return strDigestResponse;
	}
	
	public STATE getState() {
		return _state;
	}
	
	boolean extractSessionId(RtspResponse rtspResponse, RtspState rtspState) {
		boolean bFound = false;
		// A Session header such as "ABC123;timeout=60" yields session "ABC123"; a reply without
		// the header leaves the state untouched and returns false.
		String rtspSession = rtspResponse.getFirstResponseHeader("Session");
		if (rtspSession != null) {
			int iSemicolon = rtspSession.indexOf(';');
			// Requires the semicolon past index 0, so a value starting with ';' is stored whole as
			// the session id.
			if (iSemicolon > 0) {
				String strTimeout = rtspSession.substring(iSemicolon);
				rtspSession = rtspSession.substring(0, iSemicolon);
				if (strTimeout.length() > 1) {
					strTimeout = strTimeout.substring(1);
					// Spaces are removed so "ABC123; timeout = 60" parses the same as the compact
					// form.
					strTimeout = strTimeout.replaceAll(" ", "");
					strTimeout = StringUtils.getValueBetween(strTimeout, "timeout=", null);
					if (strTimeout != null) {
						// Keep-alives go out at half the timeout using integer division: timeout
						// 45 gives 22 * 1000 = 22000 ms, and 60 is the fallback passed to toint.
						int iTimeout = StringUtils.toint(strTimeout, 60);
						_iKeepAliveMillis = (iTimeout / 2) * 1000;
					}
				}
			}
			rtspState.setSessionId(rtspSession);
			bFound = true;
		}
		return bFound;
	}

	int extractTransportId(RtspResponse rtspResponse) {
		int output = -1;
		// A trailing semicolon is added so the value after "interleaved=" is delimited even when
		// it ends the header.
		String rtspTransport = rtspResponse.getFirstResponseHeader("Transport");
		if (rtspTransport != null && !rtspTransport.endsWith(";"))
			rtspTransport = rtspTransport + ";";
		String strInterleaved = StringUtils.getValueBetween(rtspTransport, "interleaved=", ";");
		if (strInterleaved != null) {
			// For "interleaved=2-3" only the first channel, 2, is kept; a value that is not a
			// number gives -1, so the caller keeps its requested channel.
			int iTo = strInterleaved.indexOf('-');
			if (iTo >= 0) {
				strInterleaved = strInterleaved.substring(0, iTo);
			}
			output = StringUtils.toint(strInterleaved, -1);
		}
		
		return output;
	}
	
	boolean doCmdSetup(String strRtspQueryPathVideo, String strRtspQueryPathAudio) throws IOException { 
		// Video asks for channels 0-1; a different first channel granted by the server replaces
		// it, since packets are later filtered by this id.
		_iVideoTransportId = -1;
		if (_videoSdp != null) {
			_iVideoTransportId = 0;
			RtspRequest rtspRequest = new RtspRequest("SETUP", strRtspQueryPathVideo);
			rtspRequest.addRequestHeader("Transport", "RTP/AVP/TCP;unicast;interleaved=" + _iVideoTransportId + "-" + (_iVideoTransportId+1));
			if (_strDigestResponseHeaders != null) {
				String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPathVideo);
				String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(strRtspQueryPathVideo, getUsername(), getPassword(), "SETUP", _strDigestResponseHeaders, strForceHa2Url);
				String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
				strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
				rtspRequest.addRequestHeader("Authorization", "Digest " + strDigestHeaderValue);
			} else {
				String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
				if (encoding != null) {
					rtspRequest.addRequestHeader("Authorization", "Basic " + encoding);
				}
			}
			rtspRequest.addRequestHeaders(_requestHeaders);
			String strRtspRequest = rtspRequest.getRequestAsString(_rtspState);
			_ws.sendMessageString(strRtspRequest);
			RtspResponse rtspResponse = RtspResponse.readResponse(_wsIs);
			// Any video SETUP failure or cancellation aborts the whole setup, unlike audio below.
			if (rtspResponse == null || rtspResponse.getStatusCode() != 200 || WebCamUtils.isThreadCancelled()) return false;
			extractSessionId(rtspResponse, _rtspState);
			int iTransportId = extractTransportId(rtspResponse);
			if (iTransportId >= 0) {
				_iVideoTransportId = iTransportId;
			}
		}

		// -1 marks audio as absent for the packet filter.
		_iAudioTransportId = -1;
		if (_audioSdp != null) {
			// With delayed start, audio is set up only once an audio object already exists;
			// otherwise _audioSdp is cleared while _audioFormat is kept, and getBitmap uses that
			// combination to reconnect with audio later.
			if (!_bDelayAudioStart || _audio != null) {
				// Audio takes the pair after video: video on 0-1 gives audio 2-3, video granted 4
				// gives 6-7, and with no video it starts at 0.
				_iAudioTransportId = _iVideoTransportId < 0 ? 0 : _iVideoTransportId + 2;
				RtspRequest rtspRequest = new RtspRequest("SETUP", strRtspQueryPathAudio);
				rtspRequest.addRequestHeader("Transport", "RTP/AVP/TCP;unicast;interleaved=" + _iAudioTransportId + "-" + (_iAudioTransportId+1));
				if (_strDigestResponseHeaders != null) {
					String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPathAudio);
					String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(strRtspQueryPathAudio, getUsername(), getPassword(), "SETUP", _strDigestResponseHeaders, strForceHa2Url);
					String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
					strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
					rtspRequest.addRequestHeader("Authorization", "Digest " + strDigestHeaderValue);
				} else {
					String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
					if (encoding != null) {
						rtspRequest.addRequestHeader("Authorization", "Basic " + encoding);
					}
				}
				rtspRequest.addRequestHeaders(_requestHeaders);
				String strRtspRequest = rtspRequest.getRequestAsString(_rtspState);
				_ws.sendMessageString(strRtspRequest);
				RtspResponse rtspResponse = RtspResponse.readResponse(_wsIs);
				// A failed audio SETUP drops audio but not the connection, clearing both the SDP
				// and the format so no reconnect for audio is triggered.
				if (rtspResponse == null || rtspResponse.getStatusCode() != 200 || WebCamUtils.isThreadCancelled()) {
					_audioSdp = null;
					_audioFormat = null;
				}
				// The session id is taken from the audio reply only if video did not supply one,
				// which covers audio-only streams.
				if (rtspResponse != null && _rtspState.getSessionId() == null) {
					extractSessionId(rtspResponse, _rtspState);
				}
				int iTransportId = rtspResponse != null ? extractTransportId(rtspResponse) : -1;
				if (iTransportId >= 0) {
					_iAudioTransportId = iTransportId;
				}
			} else {
				_audioSdp = null;
			}
		}
		// Success means some SETUP produced a session id; the audio reply counts even when it was
		// not 200.
		return _rtspState.getSessionId() != null;
	}
	
	boolean doCmdPlay(String strRtspQueryPath, SdpResponse sdp) throws IOException { 

		RtspRequest rtspRequest = new RtspRequest("PLAY", strRtspQueryPath);
		// Echoes the SDP Range attribute, when the SDP has one, as the PLAY Range header.
		String strRange = sdp.getFirstAttribute("Range");
		if (strRange != null) {
			rtspRequest.addRequestHeader("Range", strRange);
		}
		// Authorization follows the same rule as SETUP: Digest when a challenge was stored,
		// otherwise Basic when credentials give an encoding.
		if (_strDigestResponseHeaders != null) {
			String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPath);
			String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(strRtspQueryPath, getUsername(), getPassword(), "PLAY", _strDigestResponseHeaders, strForceHa2Url);
			String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
			strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
			rtspRequest.addRequestHeader("Authorization", "Digest " + strDigestHeaderValue);
		} else {
			String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
			if (encoding != null) {
				rtspRequest.addRequestHeader("Authorization", "Basic " + encoding);
			}
		}
		rtspRequest.addRequestHeaders(_requestHeaders);
		String strRtspRequest = rtspRequest.getRequestAsString(_rtspState);
		_ws.sendMessageString(strRtspRequest);
		RtspResponse rtspResponse = RtspResponse.readResponse(_wsIs);
		// Only a 200 reply without cancellation counts; connectRtsp then marks the state as
		// playing.
		return (rtspResponse != null && rtspResponse.getStatusCode() == 200 && !WebCamUtils.isThreadCancelled());
	}

	
	
	/**
	 * @param iRetryType 0: relative paths; 1: full rtsp:// URLs; 2: digest auth with bit option 1
	 */
	boolean connectRtsp(int iRetryType, int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// output becomes true only immediately before the success return, so the finally block
		// disconnects on every failed return and every exception, leaving no half-open socket.
		boolean output = false;
		try {
			if (_ws != null) return output;
			
			// Type 0 starts a fresh sequence; types 1 and 2 are tried only if the type 0 attempt
			// reached the server, since they change the request paths or digest options rather
			// than the transport.
			if (iRetryType == 0) {
				_bLastConnectOk = false;
			} else if (_bLastConnectOk != true) {
				return false;
			}
			
			if (hasCapability(2048) || !isOptionSet(32L) || !NetworkUtils.wasHasSpeed()) {
				_bKeepConnectionUntilLogout = false;
			} else {
				_bKeepConnectionUntilLogout = true;
			}
			_strRtspUrl = getRtspUrl(iScreenWidth, iScreenHeight, bIsVisible);
			if (_strRtspUrl == null) return false;
			
			_ws = WebSocketUtils.connect(_strRtspUrl, getUsername(), getPassword(), "binary");
			
			// On socket failure the last URL response is set to -9303 and the media port parsed
			// from the URL is recorded on the host info before returning.
			if (_ws == null) {
				Ptr<Integer> pPort = new Ptr<Integer>();
				WebCamUtils.getHostAndPortFromUrl(_strRtspUrl, -1, null, pPort, null);
				WebCamUtils.getLastUrlResponse().set(null, -9303, null);
				HostInfo hostInfo;
				if (_trueHostInfo != null)
					hostInfo = _trueHostInfo;
				else 
					hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				hostInfo._iMediaPort = pPort != null ? pPort.get() : -1;
				return false;
			}
			if (WebCamUtils.isThreadCancelled()) return false;
			
			_wsIs = new WebSocketUtils.WebSocketInputStream(_ws);

			// Set as soon as the socket is open, so later retry types are allowed even if DESCRIBE
			// or SETUP then fail.
			_bLastConnectOk = true;
			
			//
			// DESCRIBE
			//
			String str_ha2_query = getRtspDescribePath(_strRtspUrl);
			int iDigestBitOptions = 0;
			switch (iRetryType) {
			case 1:
				str_ha2_query = _strRtspUrl.replaceFirst("http://", "rtsp://");
				str_ha2_query = str_ha2_query.replaceFirst("https://", "rtsp://");
				break;
			case 2:
				iDigestBitOptions |= 1;
				break;
			}

			// A new RtspState per attempt starts with no session id; it is passed to every later
			// request when it is serialized and gets the session id during SETUP.
			_rtspState = new RtspState();
			
			RtspResponse rtspResponse;
			RtspRequest rtspRequest = new RtspRequest("DESCRIBE", str_ha2_query);
			rtspRequest.addRequestHeaders(_requestHeaders);
			String strRtspRequest = rtspRequest.getRequestAsString(_rtspState);
			_ws.sendMessageString(strRtspRequest);
			rtspResponse = RtspResponse.readResponse(_wsIs);

			
			//
			// Check for digest auth
			//
			if (rtspResponse != null && rtspResponse.getStatusCode() == 401) {
				// Only one authenticated retry is made, and only for Basic or Digest challenges;
				// other challenges leave the 401 reply to fail the check below.
				String strAuthRequest = rtspResponse.getFirstResponseHeader("WWW-Authenticate");
				if (strAuthRequest != null && strAuthRequest.startsWith("Basic ")) {
					RtspRequest rtspLoopRequest = new RtspRequest("DESCRIBE", str_ha2_query);
					String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
					if (encoding != null) {
						rtspLoopRequest.addRequestHeader("Authorization", "Basic " + encoding);
					}
					rtspLoopRequest.addRequestHeaders(_requestHeaders);
					strRtspRequest = rtspLoopRequest.getRequestAsString(_rtspState);
					_ws.sendMessageString(strRtspRequest);
					rtspResponse = RtspResponse.readResponse(_wsIs);
				} else if (strAuthRequest != null && strAuthRequest.startsWith("Digest ")) {
					// The challenge is stored as a header line so the digest helper can recompute
					// the header for each later method and path.
					_strDigestResponseHeaders = "WWW-Authenticate: " + strAuthRequest + "\r\n";
					RtspRequest rtspLoopRequest = new RtspRequest("DESCRIBE", str_ha2_query);
					String strForceHa2Url = getForceRtspCmdDigestPath(str_ha2_query);
					String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(str_ha2_query, getUsername(), getPassword(), "DESCRIBE", _strDigestResponseHeaders, strForceHa2Url, iDigestBitOptions);
					String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
					strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
					rtspLoopRequest.addRequestHeader("Authorization", "Digest " + strDigestHeaderValue);
					rtspLoopRequest.addRequestHeaders(_requestHeaders);
					strRtspRequest = rtspLoopRequest.getRequestAsString(_rtspState);
					_ws.sendMessageString(strRtspRequest);
					rtspResponse = RtspResponse.readResponse(_wsIs);
				}
			}
			
			// DESCRIBE must end with a 200 reply carrying an SDP body; anything else fails this
			// attempt.
			if (rtspResponse == null || rtspResponse.getStatusCode() != 200 || rtspResponse.getContent() == null || WebCamUtils.isThreadCancelled()) {
				return false;
			}
			_strContentBase = rtspResponse.getFirstResponseHeader("Content-Base");
			SdpResponse sdp = SdpResponse.parseSdp(rtspResponse.getContent());
			
			
			if (sdp == null) return false;
			
			String strVideoControlPath = null;
			// Video is chosen unless running in audio mode without video decoding.
			if (!_bAudioMode || _bAudioMode && _bAudioModeDecodeVideo) {
				// VIDEO
				int iVideoStream = sdp.getFirstStreamIndex(false, true);
				if (iVideoStream >= 0) {
					_videoSdp = sdp.getStreams().get(iVideoStream);
					strVideoControlPath = _videoSdp.getFirstAttribute("CONTROL");
					int iVideoPayloadType = _videoSdp.getPayloadType();
					// Static RTP payload 26 is JPEG; numbers above 34 are outside the static range
					// and are identified by their rtpmap codec name.
					if (iVideoPayloadType == 26) {
						_videoFormat = VIDEO_FORMAT.VIDEO_JPEG;
					} else if (iVideoPayloadType > 34) {
						String strRtpMap = _videoSdp.getFirstAttribute("RTPMAP");
						if (StringUtils.contains(strRtpMap, "H264")) {
							_videoFormat = VIDEO_FORMAT.VIDEO_H264;
							// H.264 readies the inherited codec with zero dimensions unless it is
							// already initialised.
							if (!isCodecInited())
								setCodec(0, 0);
						} else if (StringUtils.contains(strRtpMap, "MP4V-ES")) {
							_videoFormat = VIDEO_FORMAT.VIDEO_MPEG4;
						}
					}
					// A video stream in a format this code does not handle fails the attempt
					// rather than running audio-only.
					if (_videoFormat == null) {
						return false;
					}
				}
			}
			
			
			// AUDIO
			_audioFormat = null;
			_audioSdp = null;
			String strAudioControlPath = null;
			// Audio is considered only while visible or kept connected, when audio is enabled, and
			// when capability 4096 is present.
			if ((bIsVisible || _bKeepConnectionUntilLogout) && _bGetAudio && hasCapability(4096)) {
				int iAudioStream = sdp.getFirstStreamIndex(true, false);
				if (iAudioStream >= 0) {
					SdpResponse.Stream audioSdp = sdp.getStreams().get(iAudioStream);
					String strFmtp = audioSdp.getFirstAttribute("FMTP");
					int iAudioPayloadType = audioSdp.getPayloadType(); 
					// Static payload types 0 and 8 are PCMU and PCMA and need no parameters from
					// the SDP.
					if (iAudioPayloadType == 0) {
						_audioSdp = audioSdp;
						_audioFormat = AudioPushBlocks.ENCODING.G711; // PCMU
						strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
					} else if (iAudioPayloadType == 8) {
						_audioSdp = audioSdp;
						_audioFormat = AudioPushBlocks.ENCODING.G711a; // PCMA
						strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
					} else if (iAudioPayloadType > 34) {
						String strRtpMap = audioSdp.getFirstAttribute("RTPMAP");
						if (StringUtils.contains(strRtpMap, "G726-24")) {
							_audioSdp = audioSdp;
							_audioFormat = AudioPushBlocks.ENCODING.G726_24K;
							strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
						} else if (StringUtils.contains(strRtpMap, "G726-32")) {
							_audioSdp = audioSdp;
							_audioFormat = AudioPushBlocks.ENCODING.G726_32K;
							strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
						} else if (StringUtils.contains(strRtpMap, "AMR/")) {
							_audioSdp = audioSdp;
							_audioFormat = AudioPushBlocks.ENCODING.AMR_NB;
							String amrInfo = strRtpMap;
							// A trailing slash is added so the rate is delimited: "AMR/8000/1"
							// becomes "AMR/8000/1/" and "AMR/8000" becomes "AMR/8000/", both
							// giving 8000.
							if (!amrInfo.endsWith("/"))
								amrInfo += "/";
							_iSampleRate = StringUtils.toint(StringUtils.getValueBetween(amrInfo, "AMR/", "/"));
							strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
						} else if (strRtpMap != null && StringUtils.contains(strRtpMap.toLowerCase(), "mpeg4-generic/") && StringUtils.contains(strFmtp, "mode=AAC-hbr")) {
							_audioSdp = audioSdp;
							_audioFormat = AudioPushBlocks.ENCODING.AAC;
							// The fmtp gets a trailing semicolon so the config and bitrate values
							// can be cut out with ';' as their end.
							String strAacConfig = strFmtp;
							if (!strAacConfig.endsWith(";")) {
								strAacConfig += ";";
							}
							String strConfig = StringUtils.getValueBetween(strAacConfig, "config=", ";");
							Ptr<Integer> pChannels = new Ptr<Integer>();
							Ptr<Integer> pSampleRate = new Ptr<Integer>();
							// The config string gives the decoder extra data plus channel count
							// and sample rate; if it cannot be parsed the whole attempt fails.
							_extraData = RtspUtils.getAacConfigInfo(strConfig, pChannels, pSampleRate, null);
							if (_extraData == null) {
								return false;
							}
							_iChannels = pChannels.get();
							_iSampleRate = pSampleRate.get();
				            int iBitRate = StringUtils.toint(StringUtils.getValueBetween(strAacConfig, "bitrate=", ";"));
				            // Bits per sample is bitrate over sample rate in integer math, for
				            // example bitrate=64000 at 16000 Hz gives 4; it stays unset if either
				            // value is missing.
				            if (_iSampleRate > 0 && iBitRate > 0) {
				            	_iBitsPerSample = iBitRate / _iSampleRate;
				            }
							strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
				        } 
					}
				}
			}
			// Without a usable audio format, normal mode carries on with video only, but audio
			// mode fails the attempt.
			if (_audioFormat == null) {
				if (_bAudioMode) {
					return false;
				}
			}
			
			
			//
			// SETUP
			//
			String strRtspQueryPathVideo = getRtspSetupPath(_strRtspUrl, false, _strContentBase, strVideoControlPath);
			// With no Content-Base and an empty control attribute, the SETUP path is just the URL
			// path.
			String strRtspQueryPathAudio = getRtspSetupPath(_strRtspUrl, false, _strContentBase, strAudioControlPath);
			// Retry type 1 builds SETUP paths from the full URL as given instead of its path.
			switch (iRetryType) {
			case 1:
				strRtspQueryPathVideo = getRtspSetupPath(_strRtspUrl, true, _strContentBase, strVideoControlPath);
				strRtspQueryPathAudio = getRtspSetupPath(_strRtspUrl, true, _strContentBase, strAudioControlPath);
				break;
			}

			//
			// Send SETUP command(s) for video / audio
			//
			if (!doCmdSetup(strRtspQueryPathVideo, strRtspQueryPathAudio))
				return false;


			//
			// PLAY 
			//
			String strRtspQueryPath = getRtspPlayPath(_strRtspUrl, false, _strContentBase);
			switch (iRetryType) {
			case 1:
				strRtspQueryPath = getRtspPlayPath(_strRtspUrl, true, _strContentBase);
				break;
			}

			// Recording the retry type only on success lets connect reuse it on later reconnects.
			if (doCmdPlay(strRtspQueryPath, sdp)) {
				_state = STATE.STATE_PLAYING;
				_lastHeartBeat = System.currentTimeMillis();
				_iRetryType = iRetryType;
				output = true;
				return true;
			}
			return false;
		
		} catch (Exception e) {
			Log.d(TAG, "connection error", e);
		} finally {
			if (output == false) 
				disconnect();
		}
		return false;
	}

	
	public boolean connect(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		boolean output = false;
		// An open socket is reused as is; otherwise the first connect tries types 0, 1 and 2 in
		// order and stops at the first success or on cancellation, and later connects use the
		// remembered type only.
		if (_ws == null) {
			if (_iRetryType == -1) {
				// try each retry type until one connects
				for (int iRetry=0; iRetry <= 2 && !output && !WebCamUtils.isThreadCancelled(); ++iRetry) {
					output = connectRtsp(iRetry, iScreenWidth, iScreenHeight, bIsVisible);
				}
			} else {
				connectRtsp(_iRetryType, iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		
		// The result is whether a socket is open, since a failed connectRtsp closes and nulls it.
		if (_ws == null) return false; 
		
		return true;
	}

	/**
	 * Audio parameters filled from the SDP during connectRtsp and read by createAudio; the
	 * defaults mean mono at 8000 Hz.
	 */
	byte[] _extraData = null;
	int _iChannels = 1;
	int _iSampleRate = 8000;
	int _iBitsPerSample = 0;
	
	/**
	 * Persists across frames and connections: -1 until the H.264 stream shape is known, 0 when
	 * each packet holds a whole picture, 1 when pictures are split into several slice packets that
	 * must be joined.
	 */
	int _iSlicedFrame = -1;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		try {
			// A fresh connection must start decoding at a key frame, so packets that depend on
			// earlier frames are dropped and parameter sets are prepended until one is decoded.
			boolean bNewConn = (_ws == null);
			if (!(_ws != null)) {
				boolean bOK = connect(iScreenWidth, iScreenHeight, bIsVisible);
				if (!bOK) return null;
			}
	
			if (_ws != null) {
				// Packets are accumulated in place in the backing array: iOffset is where the next
				// packet is written and iLength is the total held, so headers that arrive as
				// separate packets stay in front of the frame they belong to.
				ByteBuffer bbSrc = getVideoByteBuffer(_iImageBufferKiloBytes * 1024);
				byte[] buf = bbSrc.array();
				int iOffset = 0;
				int iLength = 0;
				int iSliceFrameCount = 0;
				byte bSliceNalOrig = 0;
				// skip frames
				int iSkipPFrames = _iSkipPFrames;
				
				int iNumTries = 0;
				for (iNumTries = 0; iNumTries < _iPacketsBeforeGivingUpOnVideo && !WebCamUtils.isThreadCancelled(); ++iNumTries) {
					// In audio mode the loop ends once the audio object is neither playing nor
					// recording.
					if (_bAudioMode && _audio != null && !_audio.isPlaybackOn() && !_audio.isRecordOn())
						break;
					// Reads one video packet at iOffset, with the channel ids and payload types
					// used to tell video from audio; 0xFF stands for an absent stream, and a
					// negative result ends the loop without a frame.
					int iRead = RtspUtils.getRtspOverTcpRtpPacketVideo(_wsIs, buf, iOffset, buf.length, 100
							, (byte)_iVideoTransportId, (byte)(_videoSdp != null ? _videoSdp.getPayloadType() : 0xFF)
							, _videoFormat
							, (byte)_iAudioTransportId, (byte)(_audioSdp != null ? _audioSdp.getPayloadType() : 0xFF)
							, this);
					if (iRead < 0) {
						break;
					}
					iLength += iRead;
					
					if (_videoFormat == VIDEO_FORMAT.VIDEO_H264) {
						// The low five bits of the byte after each packet's four-byte start code
						// are the H.264 NAL type: 1 non-IDR slice, 5 IDR, 6 SEI, 7 SPS, 8 PPS.
						byte bNal = (byte)(buf[4 + iOffset] & 0x1F);
						byte bFirstData = buf[5 + iOffset];
						// On a new connection of a whole-frame stream a P slice has no reference
						// frame, so the buffer is reset and reading goes on.
						if (bNewConn && bNal == 1 && _iSlicedFrame == 0) {
							// bad -- restart
							iOffset = 0;
							iLength = 0;
							continue;
						}
						// With _iSkipPFrames at 2, the first two P frames are decoded but not
						// grabbed and the third reaches the normal path; sliced streams are
						// excluded because their slices must be joined first.
						if (!bNewConn && bNal == 1) {
							--iSkipPFrames;
							if (iSkipPFrames >= 0 && _iSlicedFrame != 1) {
								processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
								iOffset = 0;
								iLength = 0;
								continue;
							}
						}
						// Small SEI, SPS or PPS packets are kept and the next packet is written
						// after them, so the decoder sees the headers together with the frame.
						if ((bNal == 7 || bNal == 8 || bNal == 6) && iLength < 200) {
							// Merge SPS and PPS into the regular frame so it can be decoded (SPS/PPS should come before the I frame)
							iOffset += iRead;
							continue;
						}
						// An IDR on a new connection that does not start with an SPS gets the SDP
						// sprop-parameter-sets prepended; the attribute must hold exactly two
						// comma-separated parts, and it must fit in the buffer, or the read loop
						// ends.
						if (bNewConn && bNal == 5 && (buf[4] & 0x1F) != 7) {
							String strAttr = _videoSdp.getFirstAttribute("FMTP");
							strAttr = StringUtils.getValueBetween(strAttr, "sprop-parameter-sets=", null);
							if (strAttr != null && strAttr.endsWith(";"))
								strAttr = strAttr.substring(0, strAttr.length() - 1);
							String[] strParams = strAttr != null ? strAttr.split(",") : null;
							if (strParams == null || strParams.length != 2)
								break;
							byte[] bufSps = EncodingUtils.base64Decode(strParams[0]);
							byte[] bufPps = EncodingUtils.base64Decode(strParams[1]);
							
							// The frame is shifted right by two start codes plus both decoded
							// sets, for example 4+10+4+4 = 22 bytes for a 10-byte SPS and 4-byte
							// PPS, then SPS and PPS are written in front.
							int iAddOffset = 4+bufSps.length + 4+bufPps.length;
							if (iLength + iAddOffset > buf.length)
								break;
							System.arraycopy(buf, 0, buf, iAddOffset, iLength);
							iLength += iAddOffset;
							iAddOffset = 0;
							buf[iAddOffset++] = 0;
							buf[iAddOffset++] = 0;
							buf[iAddOffset++] = 0;
							buf[iAddOffset++] = (byte)1;
							System.arraycopy(bufSps, 0, buf, iAddOffset, bufSps.length);
							iAddOffset += bufSps.length;
							buf[iAddOffset++] = 0;
							buf[iAddOffset++] = 0;
							buf[iAddOffset++] = 0;
							buf[iAddOffset++] = (byte)1;
							System.arraycopy(bufPps, 0, buf, iAddOffset, bufPps.length);
						}
						// Classifies the stream once, from the first packets of the first new
						// connection that sees them.
						if (_iSlicedFrame < 0 && bNewConn) {
							if (iSliceFrameCount == 0) {
								if (bNal == 7) {
									// First frame is SPS.  If it's huge, it will be sliced into multiple packets.  If so, assume this is a
									// slice stream and carry on!  Also have to scan x264 slice streams which are not sliced like this.
									boolean bContinue = true;
									// An accumulated SPS packet above 2000 bytes, or one whose
									// third start code leads to an IDR, is taken to carry a whole
									// picture and marks the stream unsliced; otherwise it is kept
									// and reading continues.
									if (iLength > 2000) {
										_iSlicedFrame = 0;
										bContinue = false;
									} else {
										int iFoundNal = ResourceUtils.findBytes(buf, 4 + iOffset, iOffset + iRead, Mpeg4Utils.H264_NAL_PREFIX);
										if (iFoundNal > 0) {
											// look for a third NAL unit in the same packet
											iFoundNal = ResourceUtils.findBytes(buf, iFoundNal + 4, iOffset + iRead, Mpeg4Utils.H264_NAL_PREFIX);
											if (iFoundNal > 0) {
												bNal = (byte)(buf[4 + iFoundNal] & 0x1F);
												if (bNal == 5) {
													_iSlicedFrame = 0;
													bContinue = false;
												}
											}
										}
									}
									if (bContinue) {
										iOffset += iRead;
										continue;
									}
								} else {
									// An IDR is remembered so the next packet can show whether it
									// continues the same picture.
									if (bNal == 5) {
										iSliceFrameCount = 1;
										bSliceNalOrig = bNal;
									}
									// Until 76800 (320*240) bytes have gathered, P slices are
									// discarded by rolling iLength back without moving iOffset, so
									// the next read overwrites them, while other packets are kept;
									// past that size the stream is marked unsliced.
									if (iLength < 320*240) {
										if (bNal == 1) {
											// this might be an I frame; so, consider it for slice hint in case this is a non x264 encoder that also uses
											// cabac
											iLength -= iRead;
											continue;
										}
										iOffset += iRead;
										continue;
									}
									_iSlicedFrame = 0;
								}
							} else if (iSliceFrameCount == 1) {
								// If second frame is immediate follow-up slice, assume it's a sliced stream
								if (bNal == bSliceNalOrig) {
									// A set top bit in the byte after the NAL header is the
									// Exp-Golomb code for first_mb_in_slice 0, meaning a new
									// picture starts, so a set bit marks the stream unsliced and a
									// clear bit marks it sliced.
									if ((bFirstData & 0x80) == 0x80) {
										_iSlicedFrame = 0;
									} else {
										_iSlicedFrame = 1;
									}
								} else {
									_iSlicedFrame = 0;
								}
							}
						}
						// In a sliced stream, packets are joined until a packet of a different NAL
						// type arrives or one whose top bit starts a new picture; the joined frame
						// is then decoded under the first packet's type.
						if (_iSlicedFrame == 1) {
							if (iSliceFrameCount == 0) {
								// While waiting for first I or P
								if (bNal == 5 || bNal == 1) {
									bSliceNalOrig = bNal;
									iSliceFrameCount = 1;
									iOffset += iRead;
									continue;
								}
							} else {
								// Slicing
								if (bNal != bSliceNalOrig) {
									// Bad packet so close as fast as possible to resync
									bNal = bSliceNalOrig;
								} else if ((bFirstData & 0x80) != 0x80) {
									iOffset += iRead;
									continue;
								} else {
									// Got complete frame
									bNal = bSliceNalOrig;
								}
							}
							iSliceFrameCount = 0;
						}
						// Only SPS, IDR and P slice packets reach the decoder; other NAL types
						// fall through and the buffer is reset.
						if (bNal == 7 || bNal == 5 || bNal == 1) {
							boolean bGrabFrame = processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
							if (bGrabFrame == true) {
								// A stale result is discarded and reading continues, so a returned
								// bitmap comes from current data.
								if (isVideoStale()) {
									iOffset = 0;
									iLength = 0;
									continue;
								}
								output = grabCurrentFrame();
							}
						}
					} else if (_videoFormat == VIDEO_FORMAT.VIDEO_MPEG4) {
						// Each MPEG-4 packet must begin with the 00 00 01 start code or it is
						// dropped.
						if (buf[0] != 0 || buf[1] != 0 || buf[2] != 1) {
							iOffset = 0;
							iLength = 0;
							continue;
						}
						// check for P frame; while skipping frames, P frames are only fed to the decoder
						byte bType = buf[3 + iOffset];
						byte bVopType = (byte)((buf[4 + iOffset] >> 6) & 3);
						if (!bNewConn && bType == (byte)0xB6 && bVopType != 0) {
							--iSkipPFrames;
							if (iSkipPFrames >= 0) {
								processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
								iOffset = 0;
								iLength = 0;
								continue;
							}
						}
						if (bNewConn && bType == (byte)0xB6 && bVopType == 0) {
							String strEncoded = _videoSdp.getFirstAttribute("FMTP");
							byte[] bufHeader = HexUtils.hexStrToBytes(StringUtils.getValueBetween(strEncoded, "config=", null));
							// shift the bytes over and prepend with header info:
							int iAddOffset = bufHeader.length;
							if (iLength + iAddOffset > buf.length)
								break;
							System.arraycopy(buf, 0, buf, iAddOffset, iLength);
							iLength += iAddOffset;
							iAddOffset = 0;
							System.arraycopy(bufHeader, 0, buf, iAddOffset, bufHeader.length);
						}
						boolean bGrabFrame = processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
						if (bGrabFrame == true) {
							if (isVideoStale()) {
								iOffset = 0;
								iLength = 0;
								continue;
							}
							output = grabCurrentFrame();
						}
					} else if (_videoFormat == VIDEO_FORMAT.VIDEO_JPEG) {
				        // Each JPEG packet is rebuilt into a fresh buffer with 1024 bytes beyond
				        // the payload length, then decoded straight to a bitmap at the sample size
				        // the scale state gives for the current visibility.
				        byte[] bufJpeg = new byte[iLength + 1024];
				        RtpJpegDecode jpegDecode = new RtpJpegDecode();
				        jpegDecode.decodeRtpJpeg(buf, iLength, bufJpeg, bufJpeg.length);
				        // Decode to size
						int iInSampleSize = getScaleState().getScaleDown(bIsVisible);
			            output = WebCamUtils.decodeBitmapFromBuf(bufJpeg, 0, iInSampleSize);
			        } else if (_videoFormat == VIDEO_FORMAT.VIDEO_H265) {
						// The H.265 NAL type is bits 1 to 6 of the first header byte.
						byte bNal = (byte)((buf[4 + iOffset] >> 1) & 0x3F);
						if (bNewConn && bNal == 1) {
							// bad -- restart
							iOffset = 0;
							iLength = 0;
							continue;
						}
						if (!bNewConn && bNal == 1) {
							--iSkipPFrames;
							if (iSkipPFrames >= 0) {
								processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
								iOffset = 0;
								iLength = 0;
								continue;
							}
						}
						// VPS (32), SPS (33), PPS (34), SEI (39)
						if ((bNal == 32 || bNal == 33 
							  || bNal == 34 || bNal == 39) 
						 && iLength < 500) {
							// Merge with the following frame
							iOffset += iRead;
							continue;
						}
						// IDR (19) without a preceding VPS
						if (bNewConn && bNal == 19 && (buf[4] >> 1 & 0x3F) != 32) {
							byte[] bufVps = null;
							byte[] bufSps = null;
							byte[] bufPps = null;
							byte[] bufSei = null;
							// Stick the headers from the SDP on before the frame start
							String strAttr = _videoSdp.getFirstAttribute("FMTP");
							int iExtraLength = 0;
							{
								String strAttr2 = StringUtils.getValueBetween(strAttr, "sprop-vps=", null);
								if (strAttr2 != null && strAttr2.endsWith(";"))
									strAttr2 = strAttr2.substring(0, strAttr2.length() - 1);
								if (strAttr2 != null) {
									bufVps = EncodingUtils.base64Decode(strAttr2);
									iExtraLength += 4 + bufVps.length;
								}
							}
							{
								String strAttr2 = StringUtils.getValueBetween(strAttr, "sprop-sps=", null);
								if (strAttr2 != null && strAttr2.endsWith(";"))
									strAttr2 = strAttr2.substring(0, strAttr2.length() - 1);
								if (strAttr2 != null) {
									bufSps = EncodingUtils.base64Decode(strAttr2);
									iExtraLength += 4 + bufSps.length;
								}
							}
							{
								String strAttr2 = StringUtils.getValueBetween(strAttr, "sprop-pps=", null);
								if (strAttr2 != null && strAttr2.endsWith(";"))
									strAttr2 = strAttr2.substring(0, strAttr2.length() - 1);
								if (strAttr2 != null) {
									bufPps = EncodingUtils.base64Decode(strAttr2);
									iExtraLength += 4+bufPps.length;
								}
							}
							{
								String strAttr2 = StringUtils.getValueBetween(strAttr, "sprop-sei=", null);
								if (strAttr2 != null && strAttr2.endsWith(";"))
									strAttr2 = strAttr2.substring(0, strAttr2.length() - 1);
								if (strAttr2 != null) {
									bufSei = EncodingUtils.base64Decode(strAttr2);
									iExtraLength += 4+bufSei.length;
								}
							}
							
							// With a 24-byte VPS, 40-byte SPS and 7-byte PPS and no SEI, the frame
							// shifts by 28+44+11 = 83 bytes; if it would not fit, the read loop
							// ends.
							if (bufVps != null || bufSps != null || bufPps != null || bufSei != null) {
								if (iLength + iExtraLength > buf.length)
									break;
								System.arraycopy(buf, 0, buf, iExtraLength, iLength);
								iLength += iExtraLength;
								int iAddOffset = 0;
								if (bufVps != null) {
									buf[iAddOffset++] = 0;
									buf[iAddOffset++] = 0;
									buf[iAddOffset++] = 0;
									buf[iAddOffset++] = (byte)1;
									System.arraycopy(bufVps, 0, buf, iAddOffset, bufVps.length);
									iAddOffset += bufVps.length;
								}
								if (bufSps != null) {
									buf[iAddOffset++] = 0;
									buf[iAddOffset++] = 0;
									buf[iAddOffset++] = 0;
									buf[iAddOffset++] = (byte)1;
									System.arraycopy(bufSps, 0, buf, iAddOffset, bufSps.length);
									iAddOffset += bufSps.length;
								}
								if (bufPps != null) {
									buf[iAddOffset++] = 0;
									buf[iAddOffset++] = 0;
									buf[iAddOffset++] = 0;
									buf[iAddOffset++] = (byte)1;
									System.arraycopy(bufPps, 0, buf, iAddOffset, bufPps.length);
									iAddOffset += bufPps.length;
								}
								if (bufSei != null) {
									buf[iAddOffset++] = 0;
									buf[iAddOffset++] = 0;
									buf[iAddOffset++] = 0;
									buf[iAddOffset++] = (byte)1;
									System.arraycopy(bufSei, 0, buf, iAddOffset, bufSei.length);
									iAddOffset += bufSei.length;
								}
							}
						}
						// VPS, IDR and P slice packets reach the decoder; other types only reset
						// the buffer.
						if ((bNal == 32 || bNal == 19 || bNal == 1)) {
							boolean bGrabFrame = processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
							if (bGrabFrame == true) {
								if (isVideoStale()) {
									iOffset = 0;
									iLength = 0;
									continue;
								}
								output = grabCurrentFrame();
							}
						}
					}
					
					if (output != null) {
						break;
					}
					// Without a bitmap the buffer is cleared so the next packet starts a new
					// frame.
					iOffset = 0;
					iLength = 0;
				}

				// Keep-alives are sent only after a frame was returned while visible, and only
				// when the server gave a session timeout.
				if (output != null && bIsVisible && _ws != null && _iKeepAliveMillis > 0
						&& System.currentTimeMillis() - _lastHeartBeat > _iKeepAliveMillis) {
					sendKeepAlive(_strRtspUrl);
					_lastHeartBeat = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "get frame failed", e);
		} finally {
			// The connection is dropped when no frame came back or when the view is hidden and not
			// kept, except in audio mode without video decoding, where the stream carries audio on
			// its own.
			if ((output == null || (!bIsVisible && !_bKeepConnectionUntilLogout))
					&& (!_bAudioMode || (_bAudioMode && _bAudioModeDecodeVideo))
					)  {
				disconnect();
			} else if (output != null && _audio != null && _audioFormat != null && _audioSdp == null) {
				disconnect();
			}
		}

		return output;
	}

	void disconnect() {
		if (_state == STATE.STATE_PLAYING && _ws != null) {
			try {
				// Cancellation is ignored while TEARDOWN is sent, so it can still go out when the
				// calling thread was cancelled; the reply is not read and send errors are dropped.
				WebCamUtils.setIgnoreThreadCancelled(true);
				
				String str_ha2_query = getRtspTeardownPath(_strRtspUrl, false, _strContentBase);
				switch (_iRetryType) {
				case 1:
					str_ha2_query = getRtspTeardownPath(_strRtspUrl, true, _strContentBase);
					break;
				}
				RtspRequest rtspRequest = new RtspRequest("TEARDOWN", str_ha2_query);
				if (_strDigestResponseHeaders != null) {
					String strForceHa2Url = getForceRtspCmdDigestPath(str_ha2_query);
					String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(str_ha2_query, getUsername(), getPassword(), "TEARDOWN", _strDigestResponseHeaders, strForceHa2Url);
					String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
					strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
					rtspRequest.addRequestHeader("Authorization", "Digest " + strDigestHeaderValue);
				} else {
					String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
					if (encoding != null) {
						rtspRequest.addRequestHeader("Authorization", "Basic " + encoding);
					}
				}
				rtspRequest.addRequestHeaders(_requestHeaders);
				String strRtspRequest = rtspRequest.getRequestAsString(_rtspState);
				_ws.sendMessageString(strRtspRequest);
			} catch (Exception e) {
			} finally {
				WebCamUtils.setIgnoreThreadCancelled(false);
			}
		}
		// The socket is closed and every connection field reset whether or not TEARDOWN was sent,
		// so the next getBitmap reconnects from scratch.
		WebSocketUtils.close(_ws);
		_ws = null;
		_wsIs = null;
		_state = STATE.STATE_DISCONNECTED;
		_iLostFocusCount = 0;
	}

	@Override
	public void lostFocus() {
		boolean bDisconnect = false;
		// A kept connection survives the first lost focus after a disconnect and drops on the
		// second; without keeping, any lost focus disconnects.
		if (_bKeepConnectionUntilLogout) {
			++_iLostFocusCount;
			if (_iLostFocusCount >= 2) {
				bDisconnect = true;
			}
		} else {
			bDisconnect = true;
		}
		if (bDisconnect) {
			disconnect();
			super.lostFocus();
		}
	}
	
	@Override
	public void logout() {
		// Tears down the RTSP session and socket before the base class logs out.
		disconnect();
		super.logout();
	}

	/**
	 * Passed to each AudioPushBlocks created here, so it must be set before createAudio to take
	 * effect.
	 */
	AudioStub.RecordOnlyDelegate _recordOnlyDelegate;
	
	public AudioStub.RecordOnlyDelegate getRecordOnlyDelegate() {
		return _recordOnlyDelegate;
	}
	public void setRecordOnlyDelegate(AudioStub.RecordOnlyDelegate recordOnlyDelegate) {
		_recordOnlyDelegate = recordOnlyDelegate;
	}
	@Override
	public AudioStub createAudio() {
		// Builds an AudioPushBlocks from the format and parameters the last DESCRIBE chose, with
		// 2048 as the size argument; returns null when no audio format was found.
		AudioPushBlocks output = null;
		if (_audioFormat != null) {
			output = new AudioPushBlocks(_audioFormat, _iSampleRate, _iBitsPerSample, _iChannels, 2048, _extraData);
			output.setRecordOnlyDelegate(_recordOnlyDelegate);
		}
		return output;
	}
	@Override
	public void handleAudio(byte[] buf, int iBufOffset, int iLength, byte bReceivedTransportId, byte bReceivedPayloadType) {
		// Audio is pushed only while playback is on and recording is off; other packets are
		// dropped.
		if ((iLength > 0) & (buf != null) 
				&& _audio != null && _audio.isPlaybackOn() && !_audio.isRecordOn()) {
			if (_audioFormat == AudioPushBlocks.ENCODING.AAC) {
				// skip the 4 byte AU header
				iBufOffset += 4;
				iLength -= 4;
			}
			// The audio object is checked again under the lock because it can change between the
			// first check and the push.
			synchronized (_audioLock) {
				if (_audio != null && _audio instanceof AudioPushBlocks) {
					AudioPushBlocks audioPushBlocks = (AudioPushBlocks)_audio;
					audioPushBlocks.addPlaybackBlock(buf, iBufOffset, iLength);
				}
			}
		}
	}
}
