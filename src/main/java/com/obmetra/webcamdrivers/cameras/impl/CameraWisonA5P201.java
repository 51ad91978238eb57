/*
 * Streams video from a Wision IP camera as a multipart HTTP response of AVC frames and sends pan,
 * zoom, focus and iris commands as HTTP requests. getBitmap opens the stream on first use and
 * keeps it in _is, _s and endMarker. Each call reads one boundary block and decodes it with the
 * decoder inherited from CameraStubMpeg4. lostFocus closes and clears that shared connection
 * state, so the next getBitmap reconnects. Each control request counts as successful only when the
 * response body is exactly "OK"; every key-up sends the same stop command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraWisonA5P201 extends CameraStubMpeg4 {
	
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		// Lists the single make and model this driver serves, keyed by CAMERA_WISON_A5P201.
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("Wision", "Wision WS-C5V12", CAMERA_WISON_A5P201) };
	}

	public CameraWisonA5P201(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Registers this driver with the CAPABILITIES flags and reports the camera as a non-DVR
	 * device.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		String _strCategory;
		String _strModel;

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
	}
	
	public static final String CAMERA_WISON_A5P201 = "WS-A5P201";
	
	static final int CAPABILITIES = 281;
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
	};
	
	/**
	 * Main stream (instance 0) and low-resolution stream (any other instance), both requested
	 * without audio.
	 */
	static final String URL_PATH_VIDEO = "/ipcam/avc.cgi?audiostream=0";
	static final String URL_PATH_VIDEO_LOW = "/ipcam/avccif.cgi?audiostream=0";
	
	/**
	 * Cleared once the main stream answers 500; nothing in this class sets it back, so later
	 * connections use the low-res stream.
	 */
	boolean _bUseMjpeg = true;
	
	/**
	 * Open stream state shared between getBitmap and lostFocus; a null _is means no connection is
	 * open.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		if (_is == null) {
			// m_strCamInstance is 1-based, so "1" gives 0 (main stream) and "2" gives 1 (low-res).
			// A missing or unparsable value gives -1 - 1 = -2, which becomes 1.
			int iCamInstance = StringUtils.toint(m_strCamInstance, -1) - 1;
			if (iCamInstance < 0) iCamInstance = 1;
			// A hidden view always pulls the low-res stream.
			if (!bIsVisible) iCamInstance = 1;
			if (iCamInstance == 0 && !_bUseMjpeg) iCamInstance = 1;
			String strUrl = m_strUrlRoot + (iCamInstance == 0 ? URL_PATH_VIDEO : URL_PATH_VIDEO_LOW);
			
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				
				_is = _s.getInputStream();
				
				List<Header> headers = _s.getResponseHeadersMap();
				
				// The boundary marker that splits the multipart body into frames comes from the
				// response headers.
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
				
				// If the main stream returns an error, remember it and retry with the low-res stream.
				if (_s.getStatusCode() == 500 && iCamInstance == 0) {
					// Closing first leaves _is null, so the recursive call opens a new connection.
					// With _bUseMjpeg false that call picks instance 1, so this branch cannot
					// repeat.
					lostFocus();
					_bUseMjpeg = false;
					output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					return output;
				}
				
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		
		if (_is != null) {
			try {
				// The block is read into the buffer's backing array, so decodeVideoFrame sees the
				// same bytes through bbSrc.
				ByteBuffer bbSrc = getVideoByteBuffer(327680);
				byte[] buf = bbSrc.array();
				Ptr<String> pBlockHeaders = ThreadLocalVariables.getPtrString();
				int iLength = MjpegUtils.getNextBoundaryBlock(_is, endMarker, buf, 0x200000, pBlockHeaders);
				if (iLength > 0) {
					// Only blocks tagged image/avc are decoded. Any other block leaves output
					// null, which closes the connection below.
					String strMimeType = StringUtils.getValueBetween(pBlockHeaders.get(), "Content-Type: ", "\n");
					if (strMimeType.startsWith("image/avc")) {
						// The codec is set up lazily on the first AVC frame.
						if (!isCodecInited()) setCodec(0, 0);
						output = decodeVideoFrame(bbSrc, iLength, iScreenWidth, iScreenHeight);
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "read or decode video frame failed", e);
			}
			// A failed read or decode, or an interrupted thread, drops the connection so that the
			// next call starts a fresh stream.
			if (output == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}
		
		return output;
	}
	
	@Override
	public void lostFocus() {
		// Closes the stream before the socket response and clears both fields before the base
		// class cleanup runs.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		super.lostFocus();
	}
	

	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		switch (pan) {
			case Left:
				// Each direction maps to a fixed setptz command string; any direction not listed
				// sends nothing and returns false.
				strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010004200025";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010002200023";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010008002029";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010010002031";
				break;
		}
		if (strUrl != null) {
			// downCmdStart and downCmdEnd bracket the request, and downCmdEnd receives its success
			// flag.
			downCmdStart();
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = "OK".equals(text);
			downCmdEnd(output);
		}
		
		return output;
	}	

	@Override
	public boolean panKeyUp(PanDirection pan) {
		// Calls upCmdStart(100) before sending the stop command that pan, zoom and extra-button
		// key-up all share.
		upCmdStart(100);
		String strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010000000001";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = "OK".equals(text);
		return output;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		switch (dir) {
			case IN:
				strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010020000021";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010040000041";
				break;
		}
		
		if (strUrl != null) {
			downCmdStart();
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = "OK".equals(text);
			downCmdEnd(output);
		}
		
		return output;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		upCmdStart(100);
		String strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010000000001";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = "OK".equals(text);
		return output;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		// Button indexes map onto the g_extraLabels order: focus down, focus up, iris down, iris
		// up.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		// Unlike pan and zoom, extra-button presses are not bracketed by downCmdStart and
		// downCmdEnd.
		boolean output = false;
		
		String strUrl = null;
		
		switch (extra) {
			case IRIS_DECR:
				strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010400000005";
				break;
			case IRIS_INCR:
				strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010200000003";
				break;
			case FOCUS_DECR:
				strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010100000002";
				break;
			case FOCUS_INCR:
				strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010080000081";
				break;
		}
		
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = "OK".equals(strHtml);
		}
		
		return output;
	}
	
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		
		String strUrl = null;
		
		// All four extra buttons stop with the same command; any other label returns false without
		// a request.
		switch (extra) {
			case IRIS_DECR:
			case IRIS_INCR:
			case FOCUS_DECR:
			case FOCUS_INCR:
				strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010000000001";
				break;
		}
		
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = "OK".equals(strHtml);
		}
		
		return output;
	}
	
}
