package com.obmetra.webcamdrivers.cameras;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioRecordListener;
import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * One camera as the viewer drives it: frames, PTZ, presets, relays, extra buttons and audio.
 * Drivers are created by CameraFactory and extend Stub. A camera also answers the questions of
 * its provider (capabilities, ports), so the provider's member types are in scope in every
 * driver.
 */
public interface CameraInterface extends CameraProviderInterface {

	public static final String TAG = "WebCamDrivers";

	/**
	 * Start of a JPEG image (SOI).
	 */
	public static final byte[] JPEG_START = { (byte) 0xFF, (byte) 0xD8 };

	/**
	 * Default end of a frame in a multipart stream whose boundary the headers don't give: the
	 * line break and dashes that start the next boundary line.
	 */
	public static final byte[] END_MARKER = { '\r', '\n', '-', '-' };

	/**
	 * Default end of a frame in a binary stream: the JPEG end-of-image marker.
	 */
	public static final byte[] END_MARKER_BINARY = { (byte) 0xFF, (byte) 0xD9 };

	public enum ZOOM {
		IN, OUT
	}

	/**
	 * One frame sized for the view, or null. bIsVisible is true for the camera that is shown
	 * large and refreshed continuously.
	 */
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible);

	public String getUrlRoot();

	public String getUsername();

	public String getPassword();

	public CameraProviderInterface getProvider();

	public void setCamInstance(String strCamInstance);

	public String getCamInstance();

	public void setBitOptions(long lBitOptions);

	public long getBitOptions();

	public boolean isOptionSet(long lBit);

	public void setPortOverrides(Map<String, String> portOverrides);

	public Map<String, String> getPortOverrides();

	public void setWakeOnLanInfo(WakeOnLanInfo wakeOnLanInfo);

	public WakeOnLanInfo getWakeOnLanInfo();

	public CameraUtils.ScaleState getScaleState();

	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo);

	public void lostFocus();

	public void logout();

	public void discard();

	public void unsynchronizedInterruptToStop(int iAutoReconnect);

	public boolean isBackgroundForegroundBitmapMethodsDifferent();

	public boolean needsPossibleDeinterlace();

	public boolean panKeyDown(PanDirection pan);

	public boolean panKeyUp(PanDirection pan);

	public boolean zoomKeyDown(ZOOM zoom);

	public boolean zoomKeyUp(ZOOM zoom);

	public boolean gotoHomePosition();

	public boolean gotoPreset(int iPreset);

	public boolean setPreset(int iPreset);

	public boolean setRelay(int iRelay, boolean bOn);

	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex);

	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel);

	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra);

	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra);

	public AudioStub createAudio();

	public boolean isMicrophoneOn();

	public void turnMicrophoneOn(AudioPlaybackListener listener);

	public void turnMicrophoneOff();

	public boolean isSpeakerOn();

	public void turnSpeakerOn(AudioRecordListener listener);

	public void turnSpeakerOff();

	public HostInfo getHostInfo();

	public HostInfoPersisted getPersistedInfo();

	public boolean set2faCode(String str2faCode);

	public String getUrlWebAdmin();

	/**
	 * Base of every driver: keeps the address, credentials, camera instance, options and audio
	 * of one camera, and answers "not supported" for every control a driver does not override.
	 */
	public abstract static class Stub implements CameraInterface, AudioPlaybackListener, AudioRecordListener {
		final CameraProviderInterface _provider;
		final String _strUsername;
		final String _strPassword;

		/**
		 * "http[s]://host[:port]" that requests are built on.
		 */
		protected String m_strUrlRoot;

		/**
		 * The camera instance ("Ch.#") as entered, e.g. "3" or "3,2" for channel and stream.
		 */
		protected String m_strCamInstance;

		/**
		 * Per-camera key that drivers build when several cameras share one address.
		 */
		protected String m_strCamHash;

		/**
		 * The running audio player, null while audio is off; guarded by _audioLock.
		 */
		protected volatile AudioStub _audio;
		protected final Object _audioLock = new Object();

		volatile long _lBitOptions;
		Map<String, String> _portOverrides = new HashMap<String, String>();
		WakeOnLanInfo _wakeOnLanInfo = new WakeOnLanInfo();
		final CameraUtils.ScaleState _scaleState = new CameraUtils.ScaleState();

		AudioPlaybackListener _playbackListener;
		AudioRecordListener _recordListener;

		static final int MAX_DOWN_CMD_WAIT_MILLIS = 15000;
		final Object _ptzLock = new Object();
		boolean _bDownCmdRunning;
		long _lDownCmdEndMillis;

		public Stub(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
			_provider = provider;
			m_strUrlRoot = strUrlRoot;
			_strUsername = strUsername;
			_strPassword = strPassword;
		}

		/**
		 * iBackgroundScaleDown: scale-down of the frames fetched for views that are not shown
		 * large.
		 */
		public Stub(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword,
				int iBackgroundScaleDown) {
			this(provider, strUrlRoot, strUsername, strPassword);
			_scaleState.setInitialScaleDown(1, iBackgroundScaleDown);
		}

		@Override
		public String getUrlRoot() {
			return m_strUrlRoot;
		}

		@Override
		public String getUsername() {
			return _strUsername;
		}

		@Override
		public String getPassword() {
			return _strPassword;
		}

		public String getUsernameUrlEncoded() {
			String strUsername = getUsername();
			return strUsername == null ? "" : EncodingUtils.urlEncode(strUsername);
		}

		public String getPasswordUrlEncoded() {
			String strPassword = getPassword();
			return strPassword == null ? "" : EncodingUtils.urlEncode(strPassword);
		}

		@Override
		public CameraProviderInterface getProvider() {
			return _provider;
		}

		@Override
		public String getCameraMakeModel() {
			return _provider.getCameraMakeModel();
		}

		@Override
		public boolean hasCapability(int iCapability) {
			return _provider.hasCapability(iCapability);
		}

		@Override
		public boolean isDvr() {
			return _provider.isDvr();
		}

		@Override
		public int getDefaultPort() {
			return _provider.getDefaultPort();
		}

		@Override
		public String getPortLabel() {
			return _provider.getPortLabel();
		}

		@Override
		public int getPortOverrideCount() {
			return _provider.getPortOverrideCount();
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return _provider.getPortOverrideName(iIndex);
		}

		@Override
		public PROTOCOL getProtocol() {
			return _provider.getProtocol();
		}

		@Override
		public String getComment() {
			return _provider.getComment();
		}

		@Override
		public String getDriverProblemString() {
			return _provider.getDriverProblemString();
		}

		@Override
		public void setCamInstance(String strCamInstance) {
			m_strCamInstance = strCamInstance;
		}

		@Override
		public String getCamInstance() {
			return m_strCamInstance;
		}

		/**
		 * Stores the option bits, then hands their low 32 bits to setBitOptions(int), which some
		 * drivers override to read their options.
		 */
		@Override
		public void setBitOptions(long lBitOptions) {
			_lBitOptions = lBitOptions;
			setBitOptions((int) lBitOptions);
		}

		public void setBitOptions(int iBitOptions) {
			_lBitOptions = (_lBitOptions & 0xFFFFFFFF00000000L) | (iBitOptions & 0xFFFFFFFFL);
		}

		@Override
		public long getBitOptions() {
			return _lBitOptions;
		}

		@Override
		public boolean isOptionSet(long lBit) {
			return (_lBitOptions & lBit) != 0;
		}

		/**
		 * Ports the user set for the names of the provider's getPortOverrideName, e.g. "RTSP".
		 */
		@Override
		public void setPortOverrides(Map<String, String> portOverrides) {
			_portOverrides = portOverrides != null ? portOverrides : new HashMap<String, String>();
		}

		@Override
		public Map<String, String> getPortOverrides() {
			return _portOverrides;
		}

		@Override
		public void setWakeOnLanInfo(WakeOnLanInfo wakeOnLanInfo) {
			_wakeOnLanInfo = wakeOnLanInfo != null ? wakeOnLanInfo : new WakeOnLanInfo();
		}

		@Override
		public WakeOnLanInfo getWakeOnLanInfo() {
			return _wakeOnLanInfo;
		}

		@Override
		public CameraUtils.ScaleState getScaleState() {
			return _scaleState;
		}

		/**
		 * How a connection test talks to the camera; null is the default probe.
		 */
		public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
			return null;
		}

		@Override
		public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
			return canConnectPort(tcpProbeInfo, -1, true, false, true);
		}

		/**
		 * Tests that the camera's port answers. The port is the one in the URL root, else
		 * iDefaultPort, else the scheme's. bHttp: the port speaks HTTP, so an https root means
		 * SSL; otherwise SSL only with bSsl. bSendRequest: probe as getTestCameraType says,
		 * else just connect.
		 */
		public boolean canConnectPort(NetworkUtils.TcpPortProbeInfo tcpProbeInfo, int iDefaultPort, boolean bHttp,
				boolean bSsl, boolean bSendRequest) {
			Ptr<String> pHost = new Ptr<String>();
			Ptr<Integer> pPort = new Ptr<Integer>();
			Ptr<Boolean> pSsl = new Ptr<Boolean>();
			WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, pHost, pPort, pSsl);
			if (pHost.get() == null) {
				return false;
			}
			int iPort = WebCamUtils.getRealPort(pPort.get() != null ? pPort.get() : -1, pSsl);
			boolean bUseSsl = bSsl || (bHttp && Boolean.TRUE.equals(pSsl.get()));
			return WebCamUtils.canConnectToHostPort(pHost.get(), iPort, bUseSsl,
					bSendRequest ? getTestCameraType() : WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST);
		}

		@Override
		public void lostFocus() {
		}

		@Override
		public void logout() {
		}

		/**
		 * Final release of the camera: stops its audio.
		 */
		@Override
		public void discard() {
			turnMicrophoneOff();
			turnSpeakerOff();
		}

		@Override
		public void unsynchronizedInterruptToStop(int iAutoReconnect) {
		}

		@Override
		public boolean isBackgroundForegroundBitmapMethodsDifferent() {
			return false;
		}

		@Override
		public boolean needsPossibleDeinterlace() {
			return false;
		}

		/**
		 * Marks the start of a move command (panKeyDown, zoomKeyDown).
		 */
		public void downCmdStart() {
			synchronized (_ptzLock) {
				_bDownCmdRunning = true;
			}
		}

		/**
		 * Marks the end of a move command; bOk tells whether the camera took it.
		 */
		public void downCmdEnd(boolean bOk) {
			synchronized (_ptzLock) {
				_bDownCmdRunning = false;
				_lDownCmdEndMillis = bOk ? System.currentTimeMillis() : 0;
				_ptzLock.notifyAll();
			}
		}

		/**
		 * Called before a stop command: waits for a move command still on its way, then until
		 * the move has run iMinMoveMillis, so that a short tap still moves the camera.
		 */
		public void upCmdStart(int iMinMoveMillis) {
			synchronized (_ptzLock) {
				try {
					long lGiveUp = System.currentTimeMillis() + MAX_DOWN_CMD_WAIT_MILLIS;
					while (_bDownCmdRunning && System.currentTimeMillis() < lGiveUp) {
						_ptzLock.wait(lGiveUp - System.currentTimeMillis());
					}
					if (_lDownCmdEndMillis > 0) {
						long lWait = _lDownCmdEndMillis + iMinMoveMillis - System.currentTimeMillis();
						if (lWait > 0) {
							_ptzLock.wait(lWait);
						}
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				_lDownCmdEndMillis = 0;
			}
		}

		@Override
		public boolean panKeyDown(PanDirection pan) {
			return false;
		}

		@Override
		public boolean panKeyUp(PanDirection pan) {
			return false;
		}

		@Override
		public boolean zoomKeyDown(ZOOM zoom) {
			return false;
		}

		@Override
		public boolean zoomKeyUp(ZOOM zoom) {
			return false;
		}

		@Override
		public boolean gotoHomePosition() {
			return false;
		}

		@Override
		public boolean gotoPreset(int iPreset) {
			return false;
		}

		@Override
		public boolean setPreset(int iPreset) {
			return false;
		}

		@Override
		public boolean setRelay(int iRelay, boolean bOn) {
			return false;
		}

		@Override
		public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex) {
			return null;
		}

		@Override
		public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
			return null;
		}

		@Override
		public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
			return false;
		}

		@Override
		public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
			return false;
		}

		/**
		 * The driver's audio player, or null when it has none. Called when audio is turned on.
		 */
		@Override
		public AudioStub createAudio() {
			return null;
		}

		/**
		 * The newest video frame of an audio player that also decodes video, handed out once;
		 * null otherwise. Drivers whose stream carries both show it instead of fetching.
		 */
		public Bitmap getLastFrameFromAudioFfmpeg() {
			AudioStub audio = _audio;
			return audio != null ? audio.getLastVideoFrame() : null;
		}

		/**
		 * Makes the audio player ask for its stream URL again on its next connect.
		 */
		public void resetAudioPathsFfmpeg() {
			AudioStub audio = _audio;
			if (audio != null) {
				audio.resetPaths();
			}
		}

		/**
		 * The running player, or a new one from createAudio when none runs; null without audio.
		 */
		AudioStub getRunningAudio() {
			AudioStub audio = _audio;
			if (audio == null || (!audio.isPlaybackOn() && !audio.isRecordOn())) {
				audio = createAudio();
				_audio = audio;
			}
			return audio;
		}

		@Override
		public boolean isMicrophoneOn() {
			AudioStub audio = _audio;
			return audio != null && audio.isPlaybackOn();
		}

		/**
		 * Plays the camera's audio; listener hears when playback fails or stops.
		 */
		@Override
		public void turnMicrophoneOn(AudioPlaybackListener listener) {
			synchronized (_audioLock) {
				_playbackListener = listener;
				AudioStub audio = getRunningAudio();
				if (audio != null) {
					audio.startPlayback(this);
				}
			}
		}

		@Override
		public void turnMicrophoneOff() {
			stopAudio(true);
		}

		@Override
		public boolean isSpeakerOn() {
			AudioStub audio = _audio;
			return audio != null && audio.isRecordOn();
		}

		/**
		 * Sends the phone's microphone to the camera; listener hears when that fails or stops.
		 */
		@Override
		public void turnSpeakerOn(AudioRecordListener listener) {
			synchronized (_audioLock) {
				_recordListener = listener;
				AudioStub audio = getRunningAudio();
				if (audio != null) {
					audio.startRecord(this);
				}
			}
		}

		@Override
		public void turnSpeakerOff() {
			stopAudio(false);
		}

		/**
		 * Stops playback or talk; the player is dropped once neither runs.
		 */
		void stopAudio(boolean bPlayback) {
			synchronized (_audioLock) {
				AudioStub audio = _audio;
				if (audio == null) {
					return;
				}
				if (bPlayback && audio.isPlaybackOn()) {
					audio.stopPlayback();
				} else if (!bPlayback && audio.isRecordOn()) {
					audio.stopRecord();
				}
				if (!audio.isPlaybackOn() && !audio.isRecordOn()) {
					_audio = null;
				}
			}
		}

		@Override
		public void playbackFailed() {
			AudioPlaybackListener listener = _playbackListener;
			if (listener != null) {
				listener.playbackFailed();
			}
		}

		@Override
		public void playbackStopped() {
			AudioPlaybackListener listener = _playbackListener;
			if (listener != null) {
				listener.playbackStopped();
			}
		}

		@Override
		public void recordFailed() {
			AudioRecordListener listener = _recordListener;
			if (listener != null) {
				listener.recordFailed();
			}
		}

		@Override
		public void recordStopped() {
			AudioRecordListener listener = _recordListener;
			if (listener != null) {
				listener.recordStopped();
			}
		}

		/**
		 * The state shared by every driver object of this class at this address.
		 */
		@Override
		public HostInfo getHostInfo() {
			return HostInfo.getHostInfo(m_strUrlRoot, getClass());
		}

		/**
		 * What the driver keeps across runs (tokens and the like); null when it keeps nothing.
		 */
		@Override
		public HostInfoPersisted getPersistedInfo() {
			return null;
		}

		/**
		 * Hands in a two-factor code the camera's service asked for; false when not used.
		 */
		@Override
		public boolean set2faCode(String str2faCode) {
			return false;
		}

		@Override
		public String getUrlWebAdmin() {
			return m_strUrlRoot;
		}
	}
}
