/*
 * Drives an eneo network camera over HTTP and RTSP. Video comes from the RTSP stream of the base
 * class and falls back to JPEG snapshots. Pan, zoom, focus, iris, presets and patrol are sent as
 * GET requests to the camera's PTZ control page on channel 1. Microphone audio is sent over a raw
 * socket: recordSocketPlay is called repeatedly to send one packet per call, recordSocketStop
 * closes the connection, and recordAudioDispose releases the recorder.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.OutputStream;
import java.net.Socket;

public class CameraEneoNld1401 extends CameraStubRtsp {
	static final String TAG = CameraEneoNld1401.class.getSimpleName();

    // QUALIFIER rtsp://localhost/1/stream1

	public static final String CAMERA_ENEO_N_SERIES = "eneo NLD/NXC/NXD camera";
    static final int CAPABILITIES = 54045;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        /**
         * Shown to the user because getRtspUrl puts the camera instance number into the stream
         * path.
         */
        public String getComment() { return "Enter stream number in Ch.# field."; }
        public boolean isDvr() { return false; }
	}

    public CameraEneoNld1401(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(camProvider, strUrlRoot, strUsername, strPassword);
    }

    static final String URL_PATH_RTSP = "/1/stream%1$s";
    static final String URL_PATH_IMAGE = "/snapshot/1/snapshot.jpg";

    /**
     * The camera instance picks the stream, so instance 2 gives m_strUrlRoot + "/1/stream2", which
     * is then turned into an rtsp URL with the credentials.
     */
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
        return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
    }

	/**
	 * Starts true and is only ever set to false, so one failed stream attempt switches this
	 * instance to snapshots for good.
	 */
	boolean _bUseMjpeg = true;

	/**
	 * Visible views try the stream first; hidden views, or a camera whose stream has failed,
	 * always use snapshots.
	 */
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;

		if (bIsVisible && _bUseMjpeg) {
			bmp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			if (bmp == null) {
				// fall back to snapshots if streaming fails
				if (_bUseMjpeg && !Thread.currentThread().isInterrupted()) {
					_bUseMjpeg = false;
					bmp = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}
		else {
			// Called in the snapshot path, so the stream side is told it is not in use while
			// snapshots are loaded.
			lostFocus();
			// The scale-down factor depends on visibility and is passed to the loader so snapshots
			// can be decoded smaller.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

            String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
            bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}

		return bmp;
    }

    public boolean gotoPreset(int iPreset) {
        String strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&preset=" + iPreset;
        // Success only means the HTTP request returned text; the camera's reply is not checked.
        // This holds for every command method here.
        return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
    }

    public boolean setPreset(int iPreset) {
        String strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&presetsave=" + iPreset;
        return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
    }

    public boolean panKeyDown(PanDirection pan) {
        boolean bOk = false;
        String strUrl = null;

        // Any direction without a case leaves strUrl null, so no request is sent and false is
        // returned.
        switch (pan) {
            case Left: strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=left"; break;
            case Right: strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=right"; break;
            case Up: strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=up"; break;
            case Down: strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=down"; break;
        }

        if (strUrl != null) {
            // downCmdStart and downCmdEnd bracket the move request, and downCmdEnd gets its
            // result, so the base class can track the pending key-down.
            downCmdStart();
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bOk = strHtml != null;
            downCmdEnd(bOk);
        }

        return bOk;
    }

    public boolean panKeyUp(PanDirection pan) {

        // Called before the stop request, as in zoomKeyUp.
        upCmdStart(100);
        String strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=stop";
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strHtml != null;
    }

    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean bOk = false;
        String strUrl = null;

        switch (dir) {
            case IN: strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&zoom=tele"; break;
            case OUT: strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&zoom=wide"; break;
        }

        if (strUrl != null) {
            downCmdStart();
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bOk = strHtml != null;
            downCmdEnd(bOk);
        }

        return bOk;
    }

    public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        upCmdStart(100);
        String strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&zoom=stop";
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strHtml != null;
    }

    public boolean setRelay(int iRelay, boolean on) {
        String strUrl = m_strUrlRoot + String.format("/event/trigger.php?app=set&make_trigger=%1$d", iRelay) + (on ? "1" : "0");
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strHtml != null;
    }

    // commands
    static final ExtraButtons.EXTRA_LABEL g_extraLabels[] =
    {
        ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
	    ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	    ExtraButtons.EXTRA_LABEL.IRIS_DECR,
	    ExtraButtons.EXTRA_LABEL.IRIS_INCR,
	    ExtraButtons.EXTRA_LABEL.PATROL,
    };

    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
    }

    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL sel) {
        boolean bOk = false;
        String strUrl = null;

        switch (sel) {
            // Each button starts a continuous action, except PATROL, which starts tour 1.
            case FOCUS_DECR:
                strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&focus=near";
                break;
            case FOCUS_INCR:
                strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&focus=far";
                break;
            case IRIS_DECR:
                strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&iris=close";
                break;
            case IRIS_INCR:
                strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&iris=open";
                break;
            case PATROL:
                strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&tour=1";
                break;
        }

        if (strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bOk = strHtml != null;
        }

        return bOk;
    }

    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL sel) {
        boolean bOk = false;
        String strUrl = null;

        // PATROL has no case here, so its key-up sends nothing and returns false.
        switch (sel) {
            case FOCUS_DECR:
                strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&focus=stop";
                break;
            case FOCUS_INCR:
                strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&focus=stop";
                break;
            case IRIS_DECR:
                strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&iris=stop";
                break;
            case IRIS_INCR:
                strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&iris=stop";
                break;
        }

        if (strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bOk = strHtml != null;
        }

        return bOk;
    }

    /**
     * The recorder buffer size, at least 256, which also sizes the input and output buffers.
     */
    int _recMinSize;
    short[] _record_in_buf;
    byte[] _record_out_buf;

    NativeLib _recordNativeLib;
    /**
     * The socket and stream are opened together on the first recordSocketPlay and cleared together
     * by recordSocketStop. The recorder is kept until recordAudioDispose.
     */
    Socket _recordSocket = null;
    OutputStream _recordOutputStream = null;
    AudioRecord _record = null;

    /**
     * Written in front of every audio packet.
     */
    static final byte AUDIO_HEADER[] = {
            '$',(byte)0x00,1,12,
            (byte)(256-0x80),'a', 0,0,
            0,0,0,0,
            'O',4,'G','0'
    };

    /**
     * Counted in 16-bit samples, not bytes. After encoding, each sample is one μ-law byte, so a
     * full packet is 256 bytes of payload.
     */
    static final int PACKET_BYTE_SIZE = 256;

    /**
     * Each call sends at most one packet, so the caller has to loop. It returns true even when
     * nothing was read. It returns false only when the new recorder does not report
     * STATE_INITIALIZED or does not start recording; that recorder is then released.
     */
    public boolean recordSocketPlay() throws Exception {
        boolean bOk = false;

        if (_recordNativeLib == null) {
            _recordNativeLib = NativeLib.getNativeLib();
        }

        if (_recordSocket == null) {
            if (_record == null) {
                // Raised to at least 256 so that one full packet fits in the buffers.
                _recMinSize = AudioRecord.getMinBufferSize(8000, 2, 2);
                _recMinSize = Math.max(PACKET_BYTE_SIZE, _recMinSize);

                _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
                _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);

                _record = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        8000,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        _recMinSize);

                int iStat = _record.getState();
                if (iStat == AudioRecord.STATE_INITIALIZED)
                    _record.startRecording();
                if (iStat != AudioRecord.STATE_INITIALIZED
                        || _record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    _record.release();
                    _record = null;
                    return bOk;
                }
            }

            // The recorder is set up before the socket. This way a recorder that fails leaves no
            // socket open, and a later call will try again to connect.
            _recordSocket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
            _recordOutputStream = _recordSocket.getOutputStream();
        }

        int iSamplesRead = 0;
        do {
            // Reads into the rest of the buffer, asking only for the samples still needed to fill
            // a packet. Example: if 100 samples are already in, it asks for 156 more at offset
            // 100.
            int iReadSize = _record.read(_record_in_buf, iSamplesRead, PACKET_BYTE_SIZE-iSamplesRead);
            if (iReadSize < 0) {
                Log.e(TAG, "not enough audiorecord samples!");
                break;
            }

            iSamplesRead += iReadSize;

            if (iSamplesRead >= PACKET_BYTE_SIZE)
                break;

            // Stops waiting for a full packet once both microphone and speaker are off, and sends
            // whatever partial packet was read.
            if (!isMicrophoneOn() && !isSpeakerOn())
                break;

        } while (true);

        if (iSamplesRead > 0) {
            // Encodes iSamplesRead samples into the same number of μ-law bytes, so the write below
            // uses that count as its length.
            _recordNativeLib.g711_linear2ulawBlock(_record_in_buf, iSamplesRead, _record_out_buf);

            _recordOutputStream.write(AUDIO_HEADER);
            _recordOutputStream.write(_record_out_buf, 0, iSamplesRead);
        }

        return true;
    }

    public void recordSocketStop() {
        // Both references are always set to null, so a second call does nothing and the next
        // recordSocketPlay will reconnect.
        if (_recordOutputStream != null || _recordSocket != null) {
            CloseUtils.close(_recordOutputStream);
            _recordOutputStream = null;
            CloseUtils.close(_recordSocket);
            _recordSocket = null;
        }
    }

    public void recordAudioDispose() {
        if (_record != null) {
            // Errors from stop or release are ignored, so the field is cleared and a later play
            // call builds a new recorder either way.
            try { _record.stop(); _record.release(); }
            catch (Exception e) {}
            _record = null;
        }
    }
}
