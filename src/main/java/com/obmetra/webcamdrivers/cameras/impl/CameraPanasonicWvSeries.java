/*
 * Drives Panasonic network cameras over HTTP. Frames come from one of three sources: the
 * superclass's RTSP-over-HTTP stream, a motion-JPEG socket, or single JPEG snapshots. PTZ,
 * presets, focus, patrol, motion alerts and the relay are authenticated CGI requests, and any
 * non-null reply counts as success. getBitmap picks the frame source on each call from shared
 * state: _bUseRtsp from setCamInstance, m_iCamUrlScale from setBitOptions or a timed first
 * snapshot, and m_iUseMjpeg from whichever MJPEG URL connects. The resolution string is queried
 * once per kind and cached, and lostFocus closes the MJPEG stream so the next fast frame
 * reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

/**
 * Panasonic WV series: snapshot, MJPEG and RTSP over HTTP video, PTZ, presets, relay and audio.
 */
public class CameraPanasonicWvSeries extends CameraStubRtspManualOverHttp
    {
    /**
     * Make/model names compared with the provider's getCameraMakeModel() to choose the RTSP URL,
     * the frame scale, the audio class and the motion-alarm command; names not listed in a branch
     * get that branch's default.
     */
    public static final String CAMERA_WV_SC385         = "Panasonic WV-SC385",
                               CAMERA_PANASONIC_WV_SW559 = "Panasonic WV-SW559",
                               CAMERA_PANASONIC_WV_SW155_175 = "Panasonic WV SW155/175";
    public static final String CAMERA_PANASONIC_WV_SW174 = "Panasonic WV SW174",
                                CAMERA_PANASONIC_BL_VT164WU = "Panasonic BL-VT164",
                                CAMERA_PANASONIC_BL_VP104 = "Panasonic BL-VP104",
                                CAMERA_PANASONIC_BL_VP101 = "Panasonic BL-VP101",
                                CAMERA_PANASONIC_WV_SPW531 = "Panasonic WV-SPW531",
                                CAMERA_PANASONIC_BB_SC384 = "Panasonic BB-SC384",
                                CAMERA_WV_SERIES          = "Panasonic WV Series";
    public static final String CAMERA_PANASONIC_BB_ST162 = "Panasonic BB-ST162",
                                CAMERA_PANASONIC_WV_ST165 = "Panasonic WV-ST165",
                                CAMERA_PANASONIC_WV_SP305 = "Panasonic WV-SP305",
                                CAMERA_PANASONIC_WV_SFV481 = "Panasonic WV-SFV481",
                                CAMERA_PANASONIC_WV_SF138 = "Panasonic WV-SF138",
                                CAMERA_DG_SC385 = "Panasonic DG-SC385",
                                CAMERA_WV_NW964 = "Panasonic WV-NW964",
                                CAMERA_WV_NS202 = "Panasonic WV-NS202";

    /**
     * Each path takes one format argument: the RTSP path gets the cam instance string, the others
     * a "WxH" string built by getResolutionParam.
     */
    final static String URL_PATH_RTSP = "/MediaInput/h264/stream_%1$s";
    final static String URL_PATH_MJPEG = "/nphMotionJpeg?Resolution=%1$s";
    final static String URL_PATH_IMAGE = "/SnapshotJPEG?Resolution=%1$s";
    /**
     * Second MJPEG variant, tried before URL_PATH_MJPEG on a new connection; it asks for a fixed 5
     * frames per second.
     */
    final static String URL_PATH_MJPEG_2 = "/cgi-bin/mjpeg?resolution=%1$s&framerate=5";
    static final int CAPABILITIES = 54047;
    /**
     * Extra make/model pairs this driver accepts, each handled as the model constant in its third
     * argument, so for example a WV-SW158 gets the WV SW155/175 audio setup.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
        {
        return new CameraProviderInterface.CompatibleMakeModel[]
        {
                new CameraProviderInterface.CompatibleMakeModel("Panasonic", "Panasonic WV-SW158", CAMERA_PANASONIC_WV_SW155_175),
                new CameraProviderInterface.CompatibleMakeModel("Panasonic", "Panasonic WV-SFN130", CAMERA_PANASONIC_WV_SF138),
                new CameraProviderInterface.CompatibleMakeModel("Panasonic", "Panasonic BB-SW172", CAMERA_PANASONIC_BB_ST162)
        };
        }

    /**
     * Buttons in position order for getExtraButtonLabel; the two *_OPTIONS entries open the
     * sub-lists returned by getExtraButtonList.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]
        {
        ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
        ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
        ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
        ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
        ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS
        };

    /**
     * Sub-list shown for PATROL_OPTIONS; each entry maps to a camctrl atmode value in
     * extraButtonKeyDown.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[]
        {
            ExtraButtons.EXTRA_LABEL.PATROL,
            ExtraButtons.EXTRA_LABEL.PAN_HORZ,
            ExtraButtons.EXTRA_LABEL.AUTO_TRACK,
            ExtraButtons.EXTRA_LABEL.STOP,
        };


    public CameraPanasonicWvSeries(CameraProviderInterface cpi, String strServer, String username, String password)
        {
		super(cpi, strServer, username, password);
		getScaleState().setInitialScaleDown(1, 1);
		_iRetryType = 2;             // Overriding Stub class
		}

    @Override
    public void setBitOptions(long lBitOptions)
        {
        super.setBitOptions(lBitOptions);
        // The WV-SFV481 is pinned to scale 3 (1280x960 frames). Other models use the requested
        // size when option bit 0x20 is set, otherwise -1, so the first snapshot taken by getBitmap
        // is timed to pick a scale.
        if (CAMERA_PANASONIC_WV_SFV481.equals(getProvider().getCameraMakeModel()))
            {
            m_iCamUrlScale = 3;
            }
        else
            {
            m_iCamUrlScale = isOptionSet(0x20) ? 1 : -1;
            }
        }

	@Override
	public void setCamInstance(String strCamInstance)
		{
		super.setCamInstance(strCamInstance);
		// Any instance that parses to a positive integer turns on RTSP for fast frames and for
		// audio; empty or non-numeric text parses to -1 and keeps snapshots or MJPEG.
		_bUseRtsp = StringUtils.toint(strCamInstance, -1) > 0;
		}

	int m_iCamUrlScale = -1; // -1 -> None yet, 1 -> requested size, 2 -> 640x480, 3 -> 1280x960
	int m_iUseMjpeg = -1; // 1 -> URL_PATH_MJPEG, 2 -> URL_PATH_MJPEG_2, 0 -> SnapshotJPEG
	boolean _bUseRtsp = false;
	/**
	 * Per-kind cache filled by getResolutionParam; once set, an entry is returned for every later
	 * size, and nothing in this class clears it.
	 */
	String[] _arrResolutionParams = new String[2];  // 0-image, 1-video

	// 640x480
	// 640x360
	boolean getResolutionWidth(String strResolution, Ptr<Integer> w, Ptr<Integer> h)
		{
		// Parses "WxH" into w and h and returns true; a string that does not split into exactly
		// two parts returns false and leaves w and h unchanged.
		String[] arr = strResolution.split("x");
		boolean bGood = true;
		if (arr == null || arr.length != 2)
			bGood = false;
		else
			{
			w.set(StringUtils.toint(arr[0]));
			h.set(StringUtils.toint(arr[1]));
			}
		return bGood;
		}

	String getResolutionParam(int iKind, int iW, int iH, boolean bFast)
		{
		// A cached string is returned at once, so only the first call per kind reaches the camera
		// and the arguments of later calls have no effect.
		String strResult = _arrResolutionParams[iKind];
		if (strResult == null)
			{
			// Walk the listed resolutions until one is smaller than the requested size in both dimensions
			String strH264 = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/Get?Func=ValidResolution&Kind=1", getUsername(), getPassword(), 15*1000);
			int iFitW = 0, iFitH = 0;
			if (strH264 != null)
				{
				String strValues = StringUtils.getValueBetween(strH264, (iKind == 1) ? "H264:" : "MJPEG:", "\n");
				if (strValues != null)
					{
					String[] arrWH = strValues.trim().split(",");
					if (arrWH != null && arrWH.length > 0)
						{
						Ptr<Integer> w = new Ptr<Integer>(), h = new Ptr<Integer>();
						w.set(0);
						h.set(0);
						// The first listed entry is the starting fit even if it is smaller than
						// requested. Example with "1280x960,640x480,320x240" and 600x400
						// requested: start at 1280x960, take 640x480 since 640 >= 600, stop at
						// 320x240, result "640x480".
						getResolutionWidth(arrWH[0], w, h);
						iFitW = w.get();
						iFitH = h.get();
						for (int i = 1; arrWH != null && i < arrWH.length; ++i)
							{
							getResolutionWidth(arrWH[i], w, h);
							int iTW = w.get(), iTH = h.get();
							if (iTW >= iW || iTH >= iH)
								{
								iFitW = iTW;
								iFitH = iTH;
								continue;
								}
							break;
							}
						}
					}
				}
			// A missing reply, a missing section or an unparsable first entry leaves a zero
			// dimension, and the requested size is used instead; that fallback is cached too.
			strResult = String.format("%1$dx%2$d", (iFitW == 0 || iFitH == 0) ? iW : iFitW, (iFitW == 0 || iFitH == 0) ? iH : iFitH);
			_arrResolutionParams[iKind] = strResult;
			}
		return strResult;
		}

	@Override
	protected String getRtspHttpUrl(int iW, int iH, boolean bFast)
		{
		String strUrl;
		if (CAMERA_PANASONIC_WV_SPW531.equals(getProvider().getCameraMakeModel()))
			{
			// Maps Ch.# 1 to 5 onto ONVIF profiles 3, 4, 5, 1, 2, so instance "2" requests
			// 3_def_profile4; a missing instance counts as channel 1, and channels above 5 are
			// used unchanged.
			int[] arrProfiles = new int[]{3, 4, 5, 1, 2};
			int iChannel = StringUtils.toint(m_strCamInstance, 1);
			if (iChannel <= arrProfiles.length)
				iChannel = arrProfiles[iChannel - 1];
			strUrl = m_strUrlRoot + String.format("/ONVIF/MediaInput?profile=3_def_profile%1$d&http", iChannel);
			}
		else
			{
			// Other models put the cam instance text straight into the stream path, e.g.
			// "/MediaInput/h264/stream_1".
			strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
			}
		return convertHttpUrlToRtspHttp(strUrl);
		}

	/**
	 * Frame size sent to the camera, -1 until adjustResolution first runs.
	 */
	int _iScreenWidth = -1, _iScreenHeight = -1;

	public void adjustResolution(int w, int h, boolean bFast)
		{
		// Runs once: later calls keep the first size even if the screen size changes. Scale 2 or 3
		// replaces the screen size with 640x480 or 1280x960; any other scale keeps the given size.
		if (_iScreenWidth < 0)
			{
			switch (m_iCamUrlScale)
				{
				case 2:
					_iScreenWidth = 640;
					_iScreenHeight = 480;
					break;
				case 3:
					_iScreenWidth = 1280;
					_iScreenHeight = 960;
					break;
				default:
					_iScreenWidth = w;
					_iScreenHeight = h;
					break;
				}
			getScaleState().setInitialScaleDown(1, 1);
			}
		}

	// Overriding Stub class behavior
	@Override
	public Bitmap getBitmap(int screenWidth, int screenHeight, boolean bFast)
		{
		Bitmap bm = null;

		// Fast frames with RTSP enabled come from the superclass stream at the fixed size from
		// adjustResolution.
		if (bFast && _bUseRtsp)
			{
			adjustResolution(screenWidth, screenHeight, bFast);
			bm = super.getBitmap(_iScreenWidth, _iScreenHeight, bFast);
			}
		else if (!bFast || m_iCamUrlScale < 0 || m_iUseMjpeg == 0)
			{
			// Snapshot path, used for slow frames, before a scale is chosen, or once MJPEG has
			// failed; any open MJPEG stream is closed first, and the next MJPEG frame reconnects.
			lostFocus();
			int iScale = getScaleState().getScaleDown(bFast);
			// Probe: times one snapshot at the screen size. Over 4 seconds picks scale 2
			// (640x480), or 3 (1280x960) when bit 0x20 is set; otherwise scale 1. Because the
			// resolution string is cached here, later snapshots keep asking for this first size.
			if (m_iCamUrlScale < 0)
				{
				String strResolution = getResolutionParam(0, screenWidth, screenHeight, bFast);
				String strURL = m_strUrlRoot + String.format(URL_PATH_IMAGE, strResolution);
				long lStartTime = System.currentTimeMillis();
				bm = WebCamUtils.loadWebCamBitmapManual(strURL, getUsername(), getPassword(), iScale);
				if (System.currentTimeMillis() - lStartTime > 1000*4)
					m_iCamUrlScale = !isOptionSet(0x20) ? 2 : 3;
				else
					m_iCamUrlScale = 1;
				}
			else
				{
				adjustResolution(screenWidth, screenHeight, bFast);
				String strResolution = getResolutionParam(0, _iScreenWidth, _iScreenHeight, bFast);
				String strURL = m_strUrlRoot + String.format(URL_PATH_IMAGE, strResolution);
				bm = WebCamUtils.loadWebCamBitmapManual(strURL, getUsername(), getPassword(), iScale);
				}
			}
		else
			{
			// MJPEG path, reached only for fast frames without RTSP, once a scale is set and MJPEG
			// has not been ruled out.
			boolean bDetectGray = false;
			if (_s == null)
				{
				// New connection: reject a gray first frame and fall back to snapshots on failure
				bDetectGray = true;
				// URL_PATH_MJPEG_2 is tried first unless an earlier connection showed that only
				// URL_PATH_MJPEG works (m_iUseMjpeg 1).
				if (m_iUseMjpeg == -1 || m_iUseMjpeg == 2)
					{
                    adjustResolution(screenWidth, screenHeight, bFast);
					String strResolution = getResolutionParam(0, _iScreenWidth, _iScreenHeight, bFast);
					String strURL = m_strUrlRoot + String.format(URL_PATH_MJPEG_2, strResolution);
					try
						{
						_s = WebCamUtils.createSocketResponse(strURL, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(),
																  WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						// Frame boundary marker taken from the response headers, with END_MARKER
						// passed in as the default.
						endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
						m_iUseMjpeg = 2;
						}
					catch (Exception e)
						{
						lostFocus();
						}
					}

				// Falls back to URL_PATH_MJPEG when the first attempt threw or was skipped.
				if (_s == null)
					{
                    adjustResolution(screenWidth, screenHeight, bFast);
					String strResolution = getResolutionParam(0, _iScreenWidth, _iScreenHeight, bFast);
					String strURL = m_strUrlRoot + String.format(URL_PATH_MJPEG, strResolution);
					try
						{
						_s = WebCamUtils.createSocketResponse(strURL, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(),
																		 WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
						m_iUseMjpeg = 1;
						}
					catch (Exception e)
						{
						lostFocus();
						Log.d(TAG, "create mjpeg connection failed", e);
						}
					}

				// Neither URL connected: 0 sends every later call to the snapshot path, and
				// nothing in this class sets it back.
				if (_s == null)
					m_iUseMjpeg = 0;
				}

			if (_s != null)
				{
				int iScale = getScaleState().getScaleDown(bFast);
				try
					{
					// Reads the next JPEG from the open stream; exceptions are swallowed and leave
					// bm null.
					bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScale, endMarker, null, 0);
					if (bDetectGray && bm != null && CameraPanasonicBlKxSeries.isGray(bm))
						{
						bm = null;
						}
					}
				catch (Exception e)
					{}

				// A failed read or an interrupted thread closes the stream, so the next call
				// reconnects.
				if (bm == null || Thread.currentThread().isInterrupted())
					lostFocus();
				}

			// Only a brand-new connection that produced nothing switches to snapshots. The
			// recursive call then takes the snapshot branch, because m_iUseMjpeg is 0 and RTSP is
			// off here, so it recurses at most once.
			if (bm == null && bDetectGray)
				{
				m_iUseMjpeg = 0;
				if (!Thread.currentThread().isInterrupted())
					return getBitmap(screenWidth, screenHeight, bFast);
				}
			}
		return bm;
		}

	////////////////////////////////////////////////////////////////////////////////////
	// MJPEG
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;

	@Override
	public void lostFocus()
		{
		// Closes the MJPEG stream and socket and clears both; getBitmap treats a null _s as the
		// signal to open a new connection.
		super.lostFocus();
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		}

	@Override
	public boolean gotoHomePosition()
		{
		boolean bSuccess = false;
		String strData = null;
		// Home is preset 0, the same request gotoPreset(0) sends.
		String strURL = m_strUrlRoot + "/cgi-bin/camctrl?preset=0&Language=0";
		strData = WebCamUtils.loadWebCamTextManual(strURL, getUsername(), getPassword(), 15*1000);
		if (strData != null)
			bSuccess = true;
		return bSuccess;
		}

	@Override
	public boolean gotoPreset(int iPresetZeroBased)
		{
		boolean bSuccess = false;
		String strData = null;
		// The zero-based index is sent unchanged as camctrl's preset number.
		String strURL = m_strUrlRoot + "/cgi-bin/camctrl?preset=" + iPresetZeroBased + "&Language=0";
		strData = WebCamUtils.loadWebCamTextManual(strURL, getUsername(), getPassword(), 15*1000);
		if (strData != null)
			bSuccess = true;
		return bSuccess;
		}

	@Override
	public boolean setPreset(int iPresetOneBased)
		{
		boolean bSuccess = false;
		String strData = null;
		String strURL = m_strUrlRoot + "/cgi-bin/set_preposi?Language=0", strCmd = "preno=%1$d&preposiid_display=%2$d&preposiid=++++++++++++++++&maskarea=&Language=0";
		// preno takes the one-based number and preposiid_display the zero-based one, e.g. preset 3
		// posts preno=3&preposiid_display=2. Success means the POST returned any text.
		strCmd = String.format(strCmd, iPresetOneBased, iPresetOneBased-1);
		strData = WebCamUtils.postWebCamTextManual(strURL, getUsername(), getPassword(), 15*1000, strCmd);
		if (strData != null)
			bSuccess = true;
		return bSuccess;
		}

	@Override
	public boolean panKeyDown(PanDirection pd)
		{
		boolean bSuccess = false;
		String strData = null;
		String strURL = null;
		// One step per key press: left/right move pan by -1/+1 with tilt 0, up/down move tilt by
		// -1/+1; any other direction sends nothing and returns false.
		switch (pd)
			{
			case Left:
				strURL = m_strUrlRoot + "/cgi-bin/camctrl?pan=-1&tilt=0&Language=0";
				break;
			case Right:
				strURL = m_strUrlRoot + "/cgi-bin/camctrl?pan=1&tilt=0&Language=0";
				break;
			case Up:
				strURL = m_strUrlRoot + "/cgi-bin/camctrl?pan=0&tilt=-1&Language=0";
				break;
			case Down:
				strURL = m_strUrlRoot + "/cgi-bin/camctrl?pan=0&tilt=1&Language=0";
				break;
			}
		if (strURL != null)
			{
			strData = WebCamUtils.loadWebCamTextManual(strURL, getUsername(), getPassword(), 15*1000);
			if (strData != null)
				bSuccess = true;
			}
		return bSuccess;
		}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
		{
		boolean bSuccess = false;
		String strData = null;
		String strURL = null;
		// Zoom steps by 2 either way through directctrl; other values return false without a
		// request.
		switch (zoom)
			{
			case IN:
				strURL = m_strUrlRoot + "/cgi-bin/directctrl?zoom=2";
				break;
			case OUT:
				strURL = m_strUrlRoot + "/cgi-bin/directctrl?zoom=-2";
				break;
			}
		if (strURL != null)
			{
			strData = WebCamUtils.loadWebCamTextManual(strURL, getUsername(), getPassword(), 15*1000);
			if (strData != null)
				bSuccess = true;
			}
		return bSuccess;
		}

	@Override
	public boolean setRelay(int iCombo, boolean bClose)
		{
		boolean bSuccess = false;
		String strData = null;
		// bClose selects almtrm=nc, otherwise no.
		String strURL = m_strUrlRoot + "/cgi-bin/pioctrl?almtrm=" + (bClose ? "nc" : "no");
		strData = WebCamUtils.loadWebCamTextManual(strURL, getUsername(), getPassword(), 15*1000);
		if (strData != null)
			bSuccess = true;
		return bSuccess;
		}

	@Override
	public AudioStub createAudio()
		{
		AudioStub a;
		// With RTSP on, audio comes from the superclass; otherwise the model decides the class and
		// URLs.
		if (_bUseRtsp)
			{
			a = super.createAudio();
			}
		else
			{
			String strAudioUrlIn, strAudioUrlOut;
            String strCameraMakeModel = getProvider().getCameraMakeModel();
            // These models get the two-way class with a separate audio_out URL. The same list
            // picks alarm_mail in extraButtonKeyDown, so a model added here may need adding there
            // too.
            if (CAMERA_PANASONIC_BL_VT164WU.equals(strCameraMakeModel) || CAMERA_PANASONIC_BB_SC384.equals(strCameraMakeModel) ||
                    CAMERA_PANASONIC_WV_SW174.equals(strCameraMakeModel) || CAMERA_PANASONIC_BL_VP101.equals(strCameraMakeModel) ||
                    CAMERA_PANASONIC_WV_SW559.equals(strCameraMakeModel) || CAMERA_PANASONIC_BB_ST162.equals(strCameraMakeModel) ||
                    CAMERA_PANASONIC_WV_SPW531.equals(strCameraMakeModel))
                {
                strAudioUrlIn = m_strUrlRoot + "/cgi-bin/audio?connect=start&protocol=http&mode=in";        // Unicast
                strAudioUrlOut = m_strUrlRoot + "/cgi-bin/audio_out?Language=0";
                a = new AudioPanasonicWvBlSeries(strAudioUrlIn, strAudioUrlOut, getUsername(), getPassword(), 0);
                // These two models also set a record size of 80 * 32 = 2560 bytes.
                if (CAMERA_PANASONIC_WV_SW174.equals(strCameraMakeModel) || CAMERA_PANASONIC_WV_SW559.equals(strCameraMakeModel))
                    ((AudioPanasonicWvBlSeries)a).setRecordBytes(80 * 32);
                }
            else if (CAMERA_WV_NS202.equals(strCameraMakeModel) || CAMERA_PANASONIC_WV_SW155_175.equals(strCameraMakeModel) ||
                    CAMERA_PANASONIC_WV_ST165.equals(strCameraMakeModel) || CAMERA_PANASONIC_WV_SP305.equals(strCameraMakeModel) ||
                    CAMERA_WV_SC385.equals(strCameraMakeModel) || CAMERA_PANASONIC_WV_SF138.equals(strCameraMakeModel))
                {
                // This group listens on the same cgi-bin audio URL with no output URL, and uses
                // packing alignment 1.
                strAudioUrlIn = m_strUrlRoot + "/cgi-bin/audio?connect=start&protocol=http&mode=in";        // Unicast
                a = new AudioPanasonicWvNpSeries(strAudioUrlIn, getUsername(), getPassword(), 0);
                ((AudioPanasonicWvNpSeries)a).setPackingAlignment(1);
                }
            else
                {
                // Any other model, including unknown names, falls back to the nphAudio mixed-mode
                // URL.
                strAudioUrlIn = m_strUrlRoot + "/nphAudio?Mode=Mixed";
                a = new AudioPanasonicWvNpSeries(strAudioUrlIn, getUsername(), getPassword(), 0);
                }
            }
		return a;
		}

    /**
     * Provider for this driver: reports the fixed CAPABILITIES flags, is never a DVR, and returns
     * a setup hint from getComment.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
        {
        public CameraProvider(String make, String model)
            {
            super(make, model, CAPABILITIES);
            }

        @Override
        public boolean isDvr()
            {
            return false;
            }

        @Override
        public String getComment()
            {
            return "Select g726 32kbps audio in camera's settings. Enter stream number in Ch.# field.";
            }
        }

 	@Override
 	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iPos)
	    {
 		// Position-to-label lookup in g_extraLabels.
 		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iPos);
	    }

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
		{
		ExtraButtons.EXTRA_LABEL[] arrLabels = null;
		// Only the two *_OPTIONS labels open a sub-list; any other label returns null.
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			arrLabels = g_extraLabelsPatrol;
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			arrLabels = ExtraButtons.g_extraLabelsMotion;
		return arrLabels;
		}

	@Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL el)
		{
		boolean b = false;
		String strData = null;

		String strURL = null;
		// Each label maps to one GET request. Labels without a case, such as the *_OPTIONS
		// entries, leave strURL null and return false without a request.
		switch (el)
			{
			// Focus steps by 3 either way through directctrl; AUTO_FOCUS turns camctrl autofocus
			// on.
			case FOCUS_DECR:
				strURL = m_strUrlRoot + "/cgi-bin/directctrl?focus=-3";
				break;
			case FOCUS_INCR:
				strURL = m_strUrlRoot + "/cgi-bin/directctrl?focus=3";
				break;
			case AUTO_FOCUS:
				strURL = m_strUrlRoot + "/cgi-bin/camctrl?af=on";
				break;
			// Patrol buttons set camctrl atmode to seq, atpan or attrack, and STOP sets it to off.
			case PATROL:
				strURL = m_strUrlRoot + "/cgi-bin/camctrl?atmode=seq";
				break;
			case PAN_HORZ:
				strURL = m_strUrlRoot + "/cgi-bin/camctrl?atmode=atpan";
				break;
			case AUTO_TRACK:
				strURL = m_strUrlRoot + "/cgi-bin/camctrl?atmode=attrack";
				break;
			case STOP:
				strURL = m_strUrlRoot + "/cgi-bin/camctrl?atmode=off";
				break;
			case MOTION_OFF:
			case MOTION_ON:
				boolean bOn = el == ExtraButtons.EXTRA_LABEL.MOTION_ON;
				String strCameraMakeModel = getProvider().getCameraMakeModel();
				// Models in the same list as createAudio's two-way group use alarm_mail; others
				// use jpeg_alarm, with 1 for on and 0 for off.
				if (CAMERA_PANASONIC_BL_VT164WU.equals(strCameraMakeModel) || CAMERA_PANASONIC_BB_SC384.equals(strCameraMakeModel) ||
					CAMERA_PANASONIC_WV_SW174.equals(strCameraMakeModel) || CAMERA_PANASONIC_BL_VP101.equals(strCameraMakeModel) ||
					CAMERA_PANASONIC_WV_SW559.equals(strCameraMakeModel) || CAMERA_PANASONIC_BB_ST162.equals(strCameraMakeModel) ||
                    CAMERA_PANASONIC_WV_SPW531.equals(strCameraMakeModel))
					{
					strURL = m_strUrlRoot + String.format("/cgi-bin/alarm_mail?mail=%1$s",!bOn ? "0" : "1");
					}
				else
					{
					strURL = m_strUrlRoot + String.format("/cgi-bin/jpeg_alarm?cmd_alarm=%1$s",!bOn ? "0" : "1");
					}
				break;
			}

		if (strURL != null)
			{
			strData = WebCamUtils.loadWebCamTextManual(strURL, getUsername(), getPassword(), 15*1000);
			if (strData != null)
				b = true;
			}
		return b;
		}
	}
