/*
 * Drives a family of IP cameras that share one CGI command set. Snapshots come from the frame the
 * stream last decoded or, failing that, from a JPEG fetched over HTTP at a root resolved once
 * through a redirect check. Pan, zoom, presets, light, focus, iris, patrol and motion detection
 * are each a single GET whose success means only that a reply arrived. createAudio picks the
 * listening path by option 32 and attaches a RecordPart, which negotiates a talk-back session with
 * two POSTs on a raw socket and then streams encoded microphone blocks, each after a fixed 20-byte
 * header. The command methods and createAudio read the root that getBitmap resolves, so they
 * depend on getBitmap having run first.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Camera driver built on the MPEG-4 stub; the model name constants below also identify which makes
 * and models this driver serves.
 */
public class CameraTalosIPCameraH264 extends CameraStubMpeg4
{
	public static final String CAMERA_FOSCAM_FI9820 = "Foscam FI9820";
	public static final  String CAMERA_FOSCAM_FI8608 = "Foscam FI8608";
	public static final String CAMERA_FOSCAM_FI8602 = "Foscam FI8602";
	public static final String CAMERA_FOSCAM_FI8620 = "Foscam FI8620";
	public static final String CAMERA_SMARTEYE_NC530 = "SmartEye NC530";
	public static final String CAMERA_VONNIC_C909IP = "Vonnic C909IP";
	public static final String CAMERA_LOFTEK_HDX2640 = "Loftek HDX 2640";
	public static final String CAMERA_WANSVIEW_NC530 = "Wansview NC530";
	public static final String CAMERA_TIMHILLONE_UC7008WH = "Timhillone UC7008WH";	
	public static final String CAMERA_EASYN_HS691 = "EasyN HS-691";	
	public static final String CAMERA_TALOS_IPCAM_H264 = "Talos IP Camera H264";	
	public static final String CAMERA_ICAM_H264 = "ICam+ H264";	
	public static final String CAMERA_EASYSE_H2 = "EasySE H2";	
	public static final String CAMERA_PROCCTV_H5523W = "PROCCTV H5523w";	
	public static final String CAMERA_DERICAM_H501 = "Dericam H501";	
	
	
	/**
	 * Provider for these models; the two-argument form uses the class CAPABILITIES, and isDvr is
	 * always false.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory,strModel,CAPABILITIES);
		}

		public CameraProvider(String strCategory,String strModel,int iCapabilities) {
			super(strCategory,strModel,iCapabilities);
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}


	/**
	 * Maps further makes and models to the constant of the camera they behave like; several
	 * entries can share one constant, for example two entries map to CAMERA_ICAM_H264.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel("EasyN","EasyN H Series",CAMERA_EASYN_HS691),
				new CameraProviderInterface.CompatibleMakeModel("Wansview","Wansview NC536",CAMERA_WANSVIEW_NC530),
				new CameraProviderInterface.CompatibleMakeModel("ENSIDIO","ENSIDIO IP202WN",CAMERA_ICAM_H264),
				new CameraProviderInterface.CompatibleMakeModel("Agasio","Agasio A522W",CAMERA_EASYSE_H2),
				new CameraProviderInterface.CompatibleMakeModel("EasyN","EasyN H3-186V",CAMERA_EASYN_HS691),
				new CameraProviderInterface.CompatibleMakeModel("PROCCTV","PROCCTV H002w",CAMERA_ICAM_H264),
		};
	}
	
	static final String URL_PATH_IMAGE = "/snap.jpg";
	static final String URL_PATH_IMAGE_SMALL = "/tmpfs/auto.jpg";
	
	/**
	 * Root after following any HTTP 302 redirect of m_strUrlRoot; it stays null until a getBitmap
	 * call resolves it, and each call retries while it is null.
	 */
	String _strRealUrlRoot;

	/**
	 * Cleared for good once a full-size snapshot fails, after which getBitmap always asks for the
	 * small image.
	 */
	boolean _bSnapAvailable = true;
	
	/**
	 * Capability bits handed to CameraProvider when no value is given.
	 */
	static final int CAPABILITIES = 53535;
	
	public CameraTalosIPCameraH264(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);		
	}	
	
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// When the stream supplies a frame, no HTTP request is made at all.
		Bitmap bmp = getLastFrameFromAudioFfmpeg();
		if (bmp!=null)
			return bmp;
						
		if (_strRealUrlRoot==null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		
		// Without a resolved root no snapshot URL can be built, so the caller gets null and the
		// next call tries the redirect again.
		if (_strRealUrlRoot==null) return null;
		
		String strUrlPath;		
		// Example: at width 320 with the snapshot still available the URL is root plus /snap.jpg;
		// at width 160 or below, or once _bSnapAvailable is false, it is root plus
		// /tmpfs/auto.jpg.
		if (iScreenWidth>160 && _bSnapAvailable)			
			strUrlPath = URL_PATH_IMAGE;		
		else
			strUrlPath = URL_PATH_IMAGE_SMALL;
		String strUrl = _strRealUrlRoot + strUrlPath;

		int iWidth;
		// The scale-down value depends on whether the view is visible and is passed to the loader
		// as the width argument.
		iWidth = getScaleState().getScaleDown(bIsVisible);		
		
		bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(),iWidth);
		
		// full-size snapshot failed, fall back to the small image from now on
		if (bmp==null && _bSnapAvailable && !Thread.currentThread().isInterrupted())
		{
			_bSnapAvailable = false;
			// Resets the scale state before retrying; the recursion goes only one level deep
			// because _bSnapAvailable is now false, so the condition above cannot hold on the
			// inner call.
			getScaleState().setInitialScaleDown(1, 1);
			bmp = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}	
		
		return bmp;
	}
	
	@Override
	public boolean gotoHomePosition() {
		// Home is the camera's preset number 0.
		String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=" + 0;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);	
		
		return strHtml!=null;
	}
	@Override
	public boolean gotoPreset(int iPreset) {
		
		// Each user preset maps to two camera slots: preset 1 sends number 30 and then 0, and
		// preset 3 sends 34 and then 2. Only the second reply decides the result.
		String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=" + (30+((iPreset-1)*2));
		String strHtml = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(),null,15000);
		strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=" + (iPreset-1); 
		strHtml = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(),null,15000);		
		
		return strHtml!=null;

	}
	@Override
	public boolean setPreset(int iPreset) {
		
		// Writes the same pair of slots that gotoPreset recalls, so a preset set here is found
		// there.
		String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=1&-number=" + (30+((iPreset-1)*2));
		String strHtml = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(),null,15000);		
		strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=1&-number=" + (iPreset-1); 
		strHtml = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(),null,15000);
		
		return strHtml!=null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bRet = false;		
		String strUrl = null;
		switch(pan)
		{
			case Left: strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=left"; break;
			case Right: strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=right"; break;
			case Up: strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=up"; break;
			case Down: strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=down"; break;
		
		}
		if (strUrl!=null)
		{
			// downCmdStart and downCmdEnd bracket the request, and the end call is told whether it
			// succeeded.
			downCmdStart();
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);	
	   		bRet = strHtml!=null;
	   		downCmdEnd(bRet);
   		}
 		return bRet;
	}
	
	@Override
	public boolean panKeyUp(PanDirection dir) 
	{
		upCmdStart(200);			
		
		// Stop is the same request for every direction, so dir is not consulted.
		String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop";
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);	
   		boolean bRet = strHtml!=null;

 		return bRet;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean bRet = false;
		String strUrl = null;
		switch(zoom)
		{		
			case IN: strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=zoomin"; break;
			case OUT: strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=zoomout"; break;
		
		}
		if (strUrl!=null)
		{
			downCmdStart();
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);	
	   		bRet = strHtml!=null;
	   		downCmdEnd(bRet);
   		}
 		return bRet;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) 
	{
		upCmdStart(200);				
		// Zoom stops with the same request that ends panning.
		String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);	
   		boolean bRet = strHtml!=null;
 		return bRet;
	}
	
	
	@Override
	public AudioStub createAudio() {
		final AudioStub p;

		// Option 32 picks between the two listening paths; either way a RecordPart is attached as
		// the talk-back delegate.
		if (!isOptionSet(32))
		{			
			final AudioFoscam9820 fs = new AudioFoscam9820(_strRealUrlRoot,getUsername(),getPassword());
			p = fs;

			// The stub is passed as parent so RecordPart's read loop can check whether playback or
			// recording is still on.
			RecordPart r = new RecordPart(_strRealUrlRoot,getUsername(),getPassword(),p);
			fs.setRecordOnlyDelegate(r);
		}
		else
		{
			// The instance follows "/iphone/1" directly, and the credentials go in the query as
			// user:password followed by "&".
			final String strUrl = _strRealUrlRoot + String.format("/iphone/1%1$s?%2$s:%3$s&", getCamInstance(), getUsername(), getPassword());

			AudioFfmpeg a = new AudioFfmpeg(strUrl, getUsername(), getPassword());
			p = a;

			// Asks the stream to carry video as well as audio.
			a.setRetrieveVideo(true);

			RecordPart r = new RecordPart(_strRealUrlRoot,getUsername(),getPassword(),p);
			a.setRecordOnlyDelegate(r);
		}
		
		return p;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// Any label other than the three option labels yields null.
		ExtraButtons.EXTRA_LABEL[] aLabel = null;
		
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			aLabel = ExtraButtons.g_extraLabelsLight;	
		else if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			aLabel = g_extraLabelsPatrol;
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			aLabel = ExtraButtons.g_extraLabelsMotion;
		
		return aLabel;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL el) {
		String strHtml = null;
		String strUrl = null;
		switch(el)
		{
			case LIGHT_ON:			
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=open"; 
				break;
			case LIGHT_OFF:			
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=close"; 
				break;
			case FOCUS_DECR:			
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=focusout"; 
				break;	
			case FOCUS_INCR:			
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=focusin"; 
				break;	
			case IRIS_DECR:			
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=apertureout"; 
				break;	
			case IRIS_INCR:			
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=aperturein"; 
				break;	
			case PAN_HORZ:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-act=hscan";
				break;
			case PAN_VERT:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-act=vscan";
				break;
			case STOP:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop";
				break;
			case MOTION_ON:
			case MOTION_OFF:
				// The same request serves both labels; enable is 1 for MOTION_ON and 0 for
				// MOTION_OFF.
				strUrl = _strRealUrlRoot + String.format("/web/cgi-bin/hi3510/param.cgi?cmd=setmdattr&-name=1&-enable=%1$d&-chn=1", el == ExtraButtons.EXTRA_LABEL.MOTION_ON ? 1 : 0);
				break;
				
		}
		strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
	
		boolean bRet = false;				
		// Success means only that some reply arrived; the body is not inspected.
		if (strHtml!=null)
			bRet = true;
		return bRet;
	}
	
	
	// 20-byte headers written before each outgoing audio frame
	static final byte[] AUDIO_HEADER_G711;
	static final byte[] AUDIO_HEADER_G726_16K;
	
	/**
	 * Main extra-button list; the three *_OPTIONS entries open the submenus returned by
	 * getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
	{
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
	};
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol =
	{
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
		ExtraButtons.EXTRA_LABEL.STOP
	};
	
	/**
	 * The two headers differ only at index 3 and index 0x12; every other byte is equal, and unset
	 * bytes are zero.
	 */
	static
	{		
		AUDIO_HEADER_G711 = new byte[20];
		AUDIO_HEADER_G711[0] = 0x24;  AUDIO_HEADER_G711[3] = (byte)0xb0;  AUDIO_HEADER_G711[4] = (byte)0x80; AUDIO_HEADER_G711[5] = 0x61;
		AUDIO_HEADER_G711[0x11] = 1; AUDIO_HEADER_G711[0x12] = 80;
		
		AUDIO_HEADER_G726_16K = new byte[20];
		AUDIO_HEADER_G726_16K[0] = 0x24;  AUDIO_HEADER_G726_16K[3] = 0x38;  AUDIO_HEADER_G726_16K[4] = (byte)0x80; AUDIO_HEADER_G726_16K[5] = 0x61;
		AUDIO_HEADER_G726_16K[0x11] = 1; AUDIO_HEADER_G726_16K[0x12] = 20;
	}

	/**
	 * Talk-back codec, chosen during the invite exchange.
	 */
	enum ENCODING { G711,G726_16K };
	
	// sends microphone audio to the camera's talk-back endpoint
	public static class RecordPart implements AudioStub.RecordOnlyDelegate
	{
		/**
		 * A non-null socket means a session is already negotiated, so recordSocketPlay skips the
		 * handshake and only sends audio.
		 */
		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		AudioRecord _record = null;
		NativeLib _recordNativeLib;
		/**
		 * Buffer size in samples, never below SAMPLE_SIZE so a whole frame fits.
		 */
		int _recMinSize;
		short[] _record_in_buf;
		byte[] _record_out_buf;

		/**
		 * Samples per frame sent. At 8000 Hz that is 20 ms, and with A-law at one byte per sample
		 * it becomes 160 payload bytes.
		 */
		static final int SAMPLE_SIZE = 160;

		/**
		 * Used to initialise the G.726 encoder, while _recordNativeLib does the per-frame
		 * encoding.
		 */
		NativeLib nativeLib = NativeLib.getNativeLib();
		String _strUrlRoot;
		String _strUsername;
		String _strPassword;
		AudioStub _parent;
		/**
		 * Stays G711 unless the first invite gets no status line and the G.726 invite succeeds.
		 */
		ENCODING _encoding = ENCODING.G711;
		
		
		public RecordPart(String strUrlRoot,String strUsername,String strPassword,AudioStub parent)
		{
			_strUrlRoot = strUrlRoot;
			_strUsername = strUsername;
			_strPassword = strPassword;
			_parent = parent;
		}
		
		/**
		 * Called repeatedly. A call with no socket opens the microphone if needed and negotiates a
		 * session, and every call then sends up to one frame. It returns false when the recorder
		 * cannot initialise or the camera refuses, and socket errors propagate as exceptions.
		 */
		@Override
		public boolean recordSocketPlay() throws Exception
		{
			if (_recordNativeLib==null)
				_recordNativeLib = NativeLib.getNativeLib();

			if (_recordSocket==null)
			{
				if (_record ==null)
				{					
					// 8000 Hz mono 16-bit PCM, matching the rate both codecs encode.
					_recMinSize = AudioRecord.getMinBufferSize(8000,
										AudioFormat.CHANNEL_CONFIGURATION_MONO,
										AudioFormat.ENCODING_PCM_16BIT);
					_recMinSize = Math.max(SAMPLE_SIZE,_recMinSize);
					_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
					// The output buffer gets twice the sample count.
					_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize*2);
						
					_record = new AudioRecord(
							MediaRecorder.AudioSource.MIC,
							8000,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT,
							_recMinSize);
					// A recorder that failed to initialise is released and cleared, so the next
					// call builds a new one.
					if (_record.getState()!=AudioRecord.STATE_INITIALIZED)
					{
						_record.release();
						_record = null;
						return false;
					}
					// The recorder outlives the socket: recordSocketStop closes only the socket,
					// so a later call renegotiates but keeps the running recording.
					_record.startRecording();
				}
				
				_recordSocket = WebCamUtils.createSocketAndConnect(_strUrlRoot,-1,WebCamUtils.CONN_TIMEOUT,15000);				
				InputStream recordInputStream = _recordSocket.getInputStream();
				_recordOutputStream = _recordSocket.getOutputStream();
								
				// first try G.711, retry with G.726 if the camera drops the connection
				StringBuilder request = new StringBuilder();
				request.append("POST " + _strUrlRoot + "/call_invite HTTP/1.1\r\n");
				request.append("User-Agent: hisilicon-Client\r\n");
				request.append("Content-Type: application/octet-stream\r\n");
				// 109 is the byte count of the four body lines after the blank line: 19 + 36 + 36
				// + 18.
				request.append("Content-Length: 109\r\n");				
				// The credentials go as plain user and password separated by a space, not in Basic
				// encoding.
				request.append("Authorization: " + _strUsername + " " + _strPassword + "\r\n");
				request.append("\r\n");
				request.append("Audio-Channel: 12\r\n");
				request.append("AEnc-Ability: g711A 2115901700 0 1\r\n");
				request.append("Transport-Ability: udp RTP/tcp RTP\r\n");
				request.append("Audio-Port: 1200\r\n");
				_recordOutputStream.write(request.toString().getBytes());   		

				// A status of -1 leads to the G.726 retry on a fresh socket, and any other non-200
				// status ends the attempt.
				int iStatusCode = WebCamUtils.readStatusCode(recordInputStream);
				if (iStatusCode==-1)
				{
					// The first socket is closed before reconnecting so only one stays open.
					CloseUtils.close(_recordOutputStream);_recordOutputStream =null;
					CloseUtils.close(_recordSocket); _recordSocket = null;

					_recordSocket = WebCamUtils.createSocketAndConnect(_strUrlRoot,-1,WebCamUtils.CONN_TIMEOUT,15000);
					recordInputStream = _recordSocket.getInputStream();
					_recordOutputStream = _recordSocket.getOutputStream();

					request.setLength(0);
					request.append("POST " + _strUrlRoot + "/call_invite HTTP/1.1\r\n");
					request.append("User-Agent: hisilicon-Client\r\n");
					request.append("Content-Type: application/octet-stream\r\n");
					// 104 bytes: the codec line is 31 bytes instead of 36, and the other three
					// lines are unchanged.
					request.append("Content-Length: 104\r\n");
					request.append("Authorization: " + _strUsername + " " + _strPassword + "\r\n");
					request.append("\r\n");
					request.append("Audio-Channel: 12\r\n");
					request.append("AEnc-Ability: g726 245636 0 1\r\n");
					request.append("Transport-Ability: udp RTP/tcp RTP\r\n");
					request.append("Audio-Port: 1200\r\n");
					_recordOutputStream.write(request.toString().getBytes());
					iStatusCode = WebCamUtils.readStatusCode(recordInputStream);
					if (iStatusCode!=200)
						return false;
					else
						_encoding = ENCODING.G726_16K;					
				}
				else if (iStatusCode!=200)
				{
					return false;
				}

				switch(_encoding)
				{
					case G711: break;
					// The G.726 encoder state is set up once per negotiation and kept in a static
					// field of NativeLib; G.711 needs no state.
					case G726_16K: NativeLib._g726EncoderState = nativeLib.g726_init(NativeLib._g726EncoderState,16000,0,2); break;
					default: return false;
				}
				
				// The invite reply needs a positive Content-Length and a body holding a session
				// id; otherwise negotiation fails.
				String strHeaders = WebCamUtils.readResponseHeaders(recordInputStream);
				String strLength = WebCamUtils.getHeaderValue(WebCamUtils.getHeaders(strHeaders),"Content-Length");
				
				int iLength = StringUtils.toint(strLength,  -1);
				if (iLength<=0) return false;
				
				String strHtml = ResourceUtils.readAsStringFromInputStream(recordInputStream, iLength,iLength);				
				// Takes the text between "Session-ID: " and the next carriage return.
				String strSessionId = StringUtils.getValueBetween(strHtml, "Session-ID: ", "\r");
				if (strSessionId==null)
					return false;
				
				request.setLength(0);			
				request.append("POST " + _strUrlRoot + "/call_ack HTTP/1.1\r\n");
				request.append("User-Agent: hisilicon-Client\r\n");			
				request.append("Content-Type: application/octet-stream\r\n");
				request.append("Authorization: " + _strUsername + " " + _strPassword + "\r\n");
				request.append("\r\n");
				request.append("Session-ID : " + strSessionId + "\r\n");			
				request.append("\r\n");
				
				// No reply to the acknowledgement is read; audio frames follow on the same stream.
				_recordOutputStream.write(request.toString().getBytes());
	   		}
			
			// Fills one frame and stops early if a read fails or the parent has both playback and
			// recording off. Example: reads of 100 and then 60 samples give one full frame of 160.
			int iSampleSize=0;
			do
			{
				int iCount = SAMPLE_SIZE - iSampleSize;
				int iRecord = _record.read(_record_in_buf,iSampleSize,iCount);	    
		   		if (iRecord<0)
		   		{
		   			Log.e(TAG,"not enough audiorecord samples!");
		   			break;
		   		}
		   		iSampleSize += iRecord;
		   	} while (iSampleSize<SAMPLE_SIZE &&
		   			(_parent.isPlaybackOn() || _parent.isRecordOn()));
		   		
		   	boolean bRet = true;
			// A partial frame is still encoded and sent; an empty one sends nothing and still
			// returns true.
			if (iSampleSize>0)
			{
		   		int iBytes;
		   		
		   		switch(_encoding)
		   		{
		   			case G711: 	
		   				// A-law gives one byte per sample, so iSampleSize bytes follow the header.
		   				_recordNativeLib.g711_linear2alawBlock(_record_in_buf, iSampleSize, _record_out_buf);
		   				_recordOutputStream.write(AUDIO_HEADER_G711);
		   				_recordOutputStream.write(_record_out_buf,0,iSampleSize);   				
		   				break;
		   			case G726_16K:
		   				// G.726 output is shorter than the input, so the encoder's returned byte
		   				// count sets the write length.
		   				iBytes = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, iSampleSize);
		   				_recordOutputStream.write(AUDIO_HEADER_G726_16K);	   			
		   				_recordOutputStream.write(_record_out_buf,0,iBytes);
		   				break;
		   			default: bRet = false;
		   		}		   		   							 	 					
		   	}
			
			return bRet;
		}

		@Override
		public void recordSocketStop()
		{
			// Closes only the network side, leaving the recorder running until recordAudioDispose.
			if (_recordOutputStream!=null || _recordSocket!=null)
			{			
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;
				CloseUtils.close(_recordSocket);
				_recordSocket = null;
			}
		}

		@Override
		public void recordAudioDispose() {
			if (_record!=null)
			{
				try
				{
					// Exceptions from stop or release are ignored so _record is always cleared.
					_record.stop();
					_record.release();
				}
				catch(Exception ignore)
				{
				}
				_record = null;
			}
		}
	}	
	

}
