/*
 * Drives a network camera over HTTP. getBitmap reads frames from a multipart stream that mixes
 * video, audio and JPEG parts, and falls back to one still-image request per frame. Pan, zoom,
 * focus, preset, home and relay actions are each a single authenticated GET, and the reply decides
 * success. Stream state lives in the socket _s and its boundary marker, which lostFocus tears
 * down. createAudio picks push-fed audio only after getBitmap has already met an audio part;
 * otherwise it probes once for an RTSP session description and falls back to an HTTP audio path.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraApproLc74xx extends CameraStubMpeg4 {
	public static final String CAMERA_DLINK_DCS_3710 = "DLink DCS-3710";
	public static final String CAMERA_APPRO_LC74XX = "Appro LC-74xx";
	public static final String CAMERA_DLINK_DCS_6815 = "DLink DCS-6815";
	public static final String CAMERA_HDL_HMEG_70P_70DVIR = "HDL HMEG-70P/70DVIR";
	public static final String CAMERA_HDL_HMS1 = "HDL HMS1 Video Server";
	public static final String CAMERA_HDL_HMEG_80PIR = "HDL HMEG-80PIR";
	public static final String CAMERA_ENEO_GXC_1606M = "eneo GXC-1606M-IR";
	
	// ***********
	// Inner Classes
	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
		
		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}
	}

	// ***********
	// Static Members
	static final int CAPABILITIES = 4895;
	/**
	 * The %1$d placeholder is filled with m_iCamInstance, so the Ch.# value selects the profile
	 * id.
	 */
	static final String URL_PATH_IMAGE = "/dms?nowprofileid=%1$d";		
	/**
	 * Each part of this stream carries its own content type, and getBitmap dispatches on that
	 * type.
	 */
	static final String URL_PATH_MJPEG = "/ipcam/stream.cgi?nowprofileid=%1$d&audiostream=1";
	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() 
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {};
	}
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,			
	};

	
	// ***********
	// Members
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Boundary bytes taken from the stream's response headers, with END_MARKER as the fallback; it
	 * only has meaning while _s is open.
	 */
	byte[] endMarker;
	/**
	 * Set on the first audio part and never cleared here, so once set, createAudio keeps choosing
	 * push-fed audio.
	 */
	boolean _bHasAudioInVideoStream;
	/**
	 * Cleared after a stream failure; no shown code sets it back, so later frames always come from
	 * still-image requests.
	 */
	boolean m_bUseMjpeg = true;
	/**
	 * Fetched lazily by gotoPreset; if the fetch yields null it stays null and is tried again on
	 * the next call.
	 */
	String[] _presetNames;
	int m_iCamInstance;
	/**
	 * Tri-state: -1 not yet probed, 0 no RTSP, 1 RTSP available.
	 */
	int _bUseRtsp = -1;

	// ***********
	// Methods
	public CameraApproLc74xx(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// The value 2 is passed as the fallback to toint.
		m_iCamInstance = StringUtils.toint(strCamInstance, 2);		
	}
	
	// ***********
	// CameraInterface
	
    @Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// A frame from the parent's ffmpeg audio path takes precedence, and then no HTTP request
		// is made.
		Bitmap output = getLastFrameFromAudioFfmpeg();
		if (output == null) {
			if (bIsVisible && m_bUseMjpeg) {
				// Only a failure on a connection opened by this call disables MJPEG; a failure on
				// a reused connection just closes it, so the next call reconnects as a new one.
				boolean bNewConn = _s == null;
				try {
					if (_s == null) {
						String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_iCamInstance);
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						
						List<Header> headers = _s.getResponseHeadersMap();
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					}
					if (_s != null) {
						InputStream isData = _s.getInputStream();
						final int iMaxTries = 5;
						Ptr<String> pBlockHeader = new Ptr<String>(); 
						// At most five parts are read per call, and the loop stops early if the
						// thread is interrupted.
						for (int i = 0; i < iMaxTries && !Thread.currentThread().isInterrupted(); i++) {
							// Each part is capped at 100*1024 bytes; a null return ends the loop
							// with no frame.
							ByteArrayOutputStream baBuf = MjpegUtils.getNextBoundaryBlock(isData, endMarker, 100*1024, pBlockHeader);
							if (baBuf == null)
								break;
	
							byte[] buf = baBuf.toByteArray();
							// The codec is fixed by the first video part seen: setCodec(0,0) for
							// H.264 and setCodec(1,0) for MPEG-4. Once it is set, it is not
							// changed.
							if (pBlockHeader.get().contains("video/x-h264")) {
								if (!isCodecInited())						
									setCodec(0, 0);
								output = decodeVideoFrame(buf, buf.length, iScreenWidth, iScreenHeight);
							}
	
							else if (pBlockHeader.get().contains("image/mpeg4")) {
								if (!isCodecInited())
									setCodec(1, 0);
								output = decodeVideoFrame(buf, buf.length, iScreenWidth, iScreenHeight);
							}
	
							else if (pBlockHeader.get().contains("audio/x-mulaw")) {
								_bHasAudioInVideoStream = true;
								// audio blocks don't count against the tries for a video frame
								i = 0;
								if (_audio != null) {
									synchronized (_audioLock) {
										// _audio is checked again inside the lock because it may
										// change between the outer test and taking the lock.
										if (_audio != null && _audio instanceof AudioPushBlocks) {
											AudioPushBlocks apb = (AudioPushBlocks)_audio;
											apb.addPlaybackBlock(buf, 0, buf.length);
										}
									}
								}
							}
							else if (pBlockHeader.get().contains("image/jpeg")) {
								// JPEG parts skip the codec and are decoded straight into a bitmap
								// at the current scale-down factor.
								int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
								output = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);						
							}
							if (output != null)
								break;
						}
						// Closing here makes the next call open a fresh connection, which then
						// counts as new.
						if (output == null || Thread.currentThread().isInterrupted()) {
							lostFocus();
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "get frame failed", e);
					// Any exception turns MJPEG off for the life of this object.
					m_bUseMjpeg = false;
				}
				
				// m_bUseMjpeg is now false, so the recursive call takes the still-image branch and
				// the recursion goes only one level deep.
				if (bNewConn && output == null) {
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted())
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
			else {
				// This branch is also taken when the view is not visible, so a hidden camera never
				// holds the stream open.
				lostFocus();	// close the stream if it was open.
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_iCamInstance);
				int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			}
		}
		return output;
	}

	@Override
	public void lostFocus() {
		// _s is set to null so that getBitmap reopens the stream and rereads endMarker.
		WebCamUtils.close(_s);	_s = null;
		
		super.lostFocus();
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() { return true; }

	@Override
	public boolean gotoHomePosition() 
	{
		boolean output = false;
		String strUrl = m_strUrlRoot + "/cgi-bin/viscahome.cgi?action=gohome";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null,15000);
		// Any reply counts as success here; the body is not checked for "OK" as it is in the pan
		// and zoom calls.
		output = strHtml != null;
		return output;
	}
	@Override
	public boolean gotoPreset(int iPreset) 
	{
		boolean output = false;
		
		String strPresetName = null;
		if (_presetNames == null)
			_presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAMES_TYPE.PTZ_DLINK_JS);
		// Presets are numbered from 1, so preset 1 reads _presetNames[0].
		strPresetName = _presetNames == null || iPreset > _presetNames.length ? null : _presetNames[iPreset-1];
		// With no usable name, the number itself is sent as the name, for example name=3&number=3.
		if (strPresetName == null || strPresetName.length() == 0) {
			strPresetName = Integer.toString(iPreset);
		}

		String strUrl = m_strUrlRoot + "/cgi-bin/viscapreset.cgi?action=goto&name=" + Uri.encode(strPresetName) + "&number=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
		output = strHtml != null;
		return output;
	}
	@Override
	public boolean panKeyDown(PanDirection pan) 
	{
		boolean output = false;							
		String strUrl = null;
		// Directions other than these four leave strUrl null, and the method returns false without
		// sending a request.
		switch (pan) {
			case Left:
				strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=5e00040400";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=5f00040400";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=5c00040400";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=5d00040400";
				break;
		}
		
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null && strHtml.startsWith("OK");
		}
		return output;
	}
	@Override
	public boolean panKeyUp(PanDirection pan) {
		// One stop command ends movement in every direction, so pan is ignored.
		String strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=6400000000";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = strHtml != null && strHtml.startsWith("OK");
		return output;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) 
	{
		boolean output = false;
		String strUrl = null;
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=0100000000";
			break;
			
		case OUT:
			strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=0200000000";
			break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null && strHtml.startsWith("OK");
		}
		return output;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) 
	{
		// One stop command ends zoom in either direction.
		String strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=0000000000";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = strHtml != null && strHtml.startsWith("OK");
		return output;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		boolean output = false;
		// iRelay is ignored. true sends giooutalwayson=1:1 and false sends 1:0.
		String OUTPUT_TYPE_ALWAYS_ON = "1";
		String strOn = OUTPUT_TYPE_ALWAYS_ON + ":" + (value ? "1" : "0");
		String strUrl = m_strUrlRoot + "/vb.htm?language=ie&giooutalwayson=" + strOn;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		output = strHtml != null && strHtml.startsWith("OK");
		return output;
	}

	@Override
	public AudioStub createAudio() {
		AudioStub output = null;
		if (_bHasAudioInVideoStream)
			output = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 2048);
		else {
			// The probe runs only once: _bUseRtsp is set to 0 before the request, so a failed
			// probe is not repeated.
			if (_bUseRtsp < 0) {
				_bUseRtsp = 0;
				String strUrl = m_strUrlRoot + "/live2.sdp";
				int status = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
				// Any status other than 200 leaves _bUseRtsp at 0, and the HTTP audio path is
				// used.
				if (status == 200)
					_bUseRtsp = 1;
			}
			if (_bUseRtsp == 1) {
				String strUrl = m_strUrlRoot + "/live2.sdp";
				output = new AudioFfmpeg(strUrl, getUsername(), getPassword());
			}
			else {
				output = new AudioDlinkDcs6815(m_strUrlRoot, "/ipcam/audio.cgi", null, getUsername(), getPassword());				
			}
		}
		return output;
	}
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		// Indexes g_extraLabels, so button positions follow the array order decrease, auto,
		// increase.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eExtra) {
		boolean output = true;

		String strFocusUrlIncr = null;
		String strFocusUrlDecr = null;
		switch (eExtra) {
			case FOCUS_DECR:
				strFocusUrlIncr = m_strUrlRoot + "/vb.htm?ipncvisca=0d00000000";
				strFocusUrlDecr = m_strUrlRoot + "/vb.htm?ipncvisca=0c00000000";
				break;
			case FOCUS_INCR:
				strFocusUrlIncr = m_strUrlRoot + "/vb.htm?ipncvisca=0e00000000";
				strFocusUrlDecr = m_strUrlRoot + "/vb.htm?ipncvisca=0c00000000";
				break;
			case AUTO_FOCUS:
				strFocusUrlIncr = m_strUrlRoot + "/vb.htm?ipncvisca=1200000000";
				break;
			default:
				break;
		}

		// strFocusUrlIncr holds the command sent first for every button; strFocusUrlDecr holds the
		// follow-up sent after it.
		String strHtml = WebCamUtils.loadWebCamTextManual(strFocusUrlIncr, getUsername(), getPassword(), 15000);
		output = strHtml != null;

		// For focus, make sure to set the camera back to a "stop focus", otherwise it will continue focusing in the direction it was set to.
		if (strFocusUrlDecr != null && output) {
			// The follow-up is sent 200 ms later and only if the first request got a reply.
			// AUTO_FOCUS has no follow-up command.
			try { Thread.sleep(200); } catch(Exception e) {}
			WebCamUtils.loadWebCamTextManual(strFocusUrlDecr, getUsername(), getPassword(), 15000);
		}
		
		return output;
	}		
}
