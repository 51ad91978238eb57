/*
 * Streams video from the camera by holding one socket open to the "/vdata.v" path, reading
 * length-prefixed packets into a shared video buffer and decoding the accumulated bytes once a
 * frame-ending packet arrives. The open connection lives in socketResponse across getBitmap calls
 * and is closed through lostFocus whenever no bitmap was produced or the view is hidden, so the
 * next call reconnects. Pan, zoom, iris, focus, scan and preset actions each send one ptzcmd
 * request built from the URL root. Key-down and key-up send different param1 codes, and each
 * release code is one above its press code.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraHeeToo extends CameraStubMpeg4 {
	static final String TAG = CameraHeeToo.class.getSimpleName();
	
	public static final String CAMERA_HEETOO_HT8260 = "HeeToo HT8260";
	static final String URL_PATH_MPEG4 = "/vdata.v";		
	static final int CAPABILITIES = 269;
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub {    	
        public CameraProvider(String strCategory, String strModel) {
        	super(strCategory, strModel, CAPABILITIES);
        }
    }		
    
    public CameraHeeToo(CameraProviderInterface camProvider, String strUrlRoot,
                 String strUsername, String strPassword) {
    	super(camProvider, strUrlRoot, strUsername, strPassword);
    }
        
    /**
     * Array order sets the button index, so index 0 maps to IRIS_DECR and index 5 to STOP.
     */
    static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.AUTO_SCAN,
		ExtraButtons.EXTRA_LABEL.STOP
	};
    
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
    	return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }
    
    /**
     * Connection reused across getBitmap calls; null means the next call must open a new one.
     */
    WebCamUtils.CreateSocketResponse socketResponse = null;    
    
    /**
     * Returns the payload length read into bufSrc at iOffset, or a negative code: -1 short header,
     * -2 wrong magic, -9 payload would overrun bufSrc, -3 short payload. The header goes into the
     * shared read buffer, so bufSrc is never overwritten by it.
     */
    int getPacket(InputStream is, byte[] bufSrc, int iOffset, Ptr<Integer> pType) throws IOException {
    	byte[] bufMsg = ResourceUtils.getReadBuf();
    	int iRead = ResourceUtils.readIntoBuffer(is, bufMsg, 0, 16);
    	if (iRead < 16) {
    		return -1;
    	}
    	// 16-byte header: magic 00 00 01 a5, payload length at bytes 5-6 (little endian), packet type at byte 8
    	if (bufMsg[0] != 0 || bufMsg[1] != 0 ||
    			bufMsg[2] != 1 || bufMsg[3] != (byte)0xa5) {
    		return -2;
    	}
    	// Low byte first, so header bytes 5-6 of 0x00, 0x04 give 1024; the largest possible length
    	// is 65535.
    	int iLength = (0xff & bufMsg[5]) | ((0xff & bufMsg[6]) << 8);	
    	// The type byte is kept as a signed Java byte, so the 0x65 test in getBitmap matches it
    	// directly.
    	pType.set(new Integer(bufMsg[8]));
    	// Checked before reading, so an oversized length never writes past the end of the frame
    	// buffer.
    	if (iOffset+iLength > bufSrc.length) {
    		return -9;
    	}
    	iRead = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLength);
    	if (iRead < iLength) {
    		return -3;
    	}
    	return iLength;
    }
    
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    	Bitmap bm = null;
        try {
        	final int iBufSize = 100*1024;
        	int iOffset = 0;
        	// Runs once; the do/while(false) only lets break skip the rest of the body when no
        	// connection can be opened.
        	do {
        		if (socketResponse == null) {
        			String strUrl = m_strUrlRoot+URL_PATH_MPEG4;
        			socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true/*bBlock*/);
        		}
        		if (socketResponse == null) {
        			break;
        		}
        		InputStream is = socketResponse.getInputStream();
        		ByteBuffer bbSrc = getVideoByteBuffer(iBufSize);
                byte[] bufSrc = bbSrc.array();
                int iLength = 0;
                Ptr<Integer> pType = new Ptr<Integer>();
                // Packets are appended end to end, so iOffset is the size of the frame built so
                // far; a packet error, an interrupt or a full buffer ends the loop with no bitmap.
                while(iOffset < bufSrc.length && !Thread.currentThread().isInterrupted()) {
                	iLength = getPacket(is,bufSrc,iOffset,pType);
                	if (iLength < 0) {
                		break;
                	}
                	iOffset+= iLength;
                	// a short packet of type 0x65 ends the accumulated frame
                	if (pType.get() == 0x65 && iLength < 1024) {
                		if (Thread.currentThread().isInterrupted()) {
                    		break;
                    	}
                		bm = decodeVideoFrame(bbSrc, iOffset,iScreenWidth,iScreenHeight);
                		if (bm == null) {
                			// A failed decode discards the collected bytes and keeps reading on
                			// the same socket for the next frame.
                			iOffset = 0;
                			continue;
                		}
                		return bm;
                	}
                }
        	}while (false);
        } catch (java.lang.OutOfMemoryError e) {
        	// Dropping cached bitmaps before the collection gives the garbage collector memory it
        	// can reclaim.
        	LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
            Log.d(TAG, "failed to get frame", e);            
        } finally {
        	// Also runs after the return inside the loop, so a frame fetched while hidden still
        	// closes the stream.
        	if (bm == null || !bIsVisible) {
        		lostFocus();
        	}
        }
        return bm;
    }

	@Override
	public void lostFocus() {
		WebCamUtils.close(socketResponse);
		socketResponse = null;		
	}   	
	
	@Override
	public boolean gotoPreset(int iPreset) {
		// Returns true whatever the camera answers, since the response text is ignored.
		String strUrl = m_strUrlRoot+"/ptzcmd&param1=165&param2="+iPreset;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
		return true;
	}    
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		// Directions other than the four handled leave strUrl null, so nothing is sent and false
		// is returned.
		String strUrl = null;
		boolean bStarted = false;
		switch(pan) {
		case Left:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=146&param2=8";
			break;
		case Right:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=148&param2=8";
			break;
		case Up:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=142&param2=8";
			break;
		case Down:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=144&param2=8";
			break;
		}
		if (strUrl != null) {		
			// The request is bracketed by downCmdStart and downCmdEnd, and bStarted is set just
			// before downCmdEnd reports it.
			downCmdStart();
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
			bStarted = true;
			downCmdEnd(bStarted);
		}
        return bStarted;
	}	

	@Override
	public boolean panKeyUp(PanDirection pan) {
		String strUrl = null;
		switch(pan) {
		case Left:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=147&param2=8";
			break;
		case Right:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=149&param2=8";
			break;
		case Up:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=143&param2=8";
			break;
		case Down:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=145&param2=8";
			break;
		}
		if (strUrl != null) {
			// The 250 ms delay goes to upCmdStart before the release command is sent.
			int iDelayMs = 250;
			upCmdStart(iDelayMs);
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
			return true;
		}		
		return false;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null;		
		switch(extra) {
		case IRIS_DECR:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=156&param2=8";
			break;
		case IRIS_INCR:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=154&param2=8";
			break;
		case FOCUS_DECR:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=160&param2=8";
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=158&param2=8";
			break;
		case AUTO_SCAN:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=162&param2=8";
			break;
		// STOP and AUTO_SCAN act on press only and have no entry in extraButtonKeyUp.
		case STOP:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=163&param2=8";
			break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
			return true;
		}		
		return false;
	}
	
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		// AUTO_SCAN and STOP have no release code, so those buttons return false here.
		String strUrl = null;
		switch(extra) {
		case IRIS_DECR:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=157&param2=8";
			break;
		case IRIS_INCR:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=155&param2=8";
			break;
		case FOCUS_DECR:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=161&param2=8";
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=159&param2=8";
			break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
			return true;
		}		
		return false;
	}
	
	@Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		String strUrl = null;
		boolean bStarted = false;
		switch(dir) {
		case IN:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=150&param2=8";
			break;
		case OUT:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=152&param2=8";
			break;
		}
		// Only IN and OUT build a URL; any other value sends nothing and returns false.
		if (strUrl != null) {
			downCmdStart();
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
			bStarted = true;
			downCmdEnd(bStarted);
		}
		return bStarted;
	}
    
    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		String strUrl = null;
		switch(dir) {
		case IN:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=151&param2=8";
			break;
		case OUT:
			strUrl = m_strUrlRoot+"/ptzcmd&param1=153&param2=8";
			break;
		}
		if (strUrl != null) {
			int iDelayMs = 250;
			upCmdStart(iDelayMs);
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probing is delegated to canConnectPort with fixed flags and -1 as its port argument.
		return canConnectPort(tcpProbeInfo, -1, true, false, true);
	}
}
