/*
 * Fetches H.264 frames from an ACTi NVR for one camera instance over a raw TCP socket held in
 * _sData. On the first call getBitmap posts an SQL query to the NVR's web page and cuts out the
 * XML record for this camera to learn its streaming port and settings. It then connects and sends
 * a login packet, a set-camera packet built from those settings and a start-video command. Each
 * call then reads up to 20 packets through getDataPacket and hands the first usable one to the
 * inherited video decoder. The socket is kept across calls only while frames decode and the view
 * is visible; lostFocus and any failure close it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraActiNvrH264 extends CameraStubMpeg4 {
	
	public static final String CAMERA_ACTI_NVR_H264 = "ACTi NVR H.264";
	
	final static int CAPABILITIES = 17;
	
	/**
	 * Fixed 12-byte header of the login packet; getBitmap overwrites byte 0 with the body length.
	 */
	final static byte[] DATA_LOGIN_PACKET_PREFIX =
	{
		(byte) 0x13,0,0,0,(byte) 0x02,0,0,0,(byte) 0x01,0,0,0x10,	//followed by 4 bytes for username len,username,4 bytes for password len,password
	};
	
	final static byte[] DATA_SET_CAMERA_PREFIX =
	{
		(byte) 0xd8,0x1,0,0,0x2,0,0,0,0x2,0,0,0x10,	
	};
	
	final static byte[] DATA_START_VIDEO =
	{
		0x1,0,0,0,0x2,0,0,0,0x4,0,0,0x30,1
	};
	
	/**
	 * Open data connection; null means getBitmap must fetch settings and log in again on its next
	 * call.
	 */
	Socket _sData;
	public CameraActiNvrH264(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword) {
		super(provider,strUrlRoot,strUsername,strPassword);
	}

	//pType is ptr because we pass by ref - might not be used
	int getDataPacket(InputStream is,byte[] bufSrc,Ptr<Integer> pType) throws IOException {
	    // Reads one packet into bufSrc at offset 0 and returns its payload length, or a negative
	    // code: -1 for a short 12-byte header, -2 for an unrecognised header, -3 when the 44 extra
	    // bytes of a type-3 header can't be skipped, -9 when the payload won't fit. The length is
	    // the little-endian int in header bytes 0-3 and the type is byte 4; for type 3 the skipped
	    // bytes are subtracted, so a header length of 1044 reads 1000 payload bytes.
	    byte[] buf = ResourceUtils.getReadBuf();
	    
	    int iRead = ResourceUtils.readIntoBuffer(is,buf, 0, 12);
	    if (iRead < 12)
	    	return -1;
	    
	    // Accepts type-3 packets, or any packet whose little-endian length has zero in bytes 1-3,
	    // that is, below 256.
	    if (buf[4] == 3 || (buf[1] == 0 && buf[2] == 0 && buf[3] == 0)) {
	    	if (pType != null)
	    		pType.set(new Integer(buf[4]));
	    	int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 0);
	    	
	    	if (buf[4] == 3) {
	    		iRead = ResourceUtils.skipBytes(is, 44);
	    		if (iRead < 44)
	    			return -3;
	    		
	    		iLength -= iRead;
	    	}
	    	
	    	if (iLength <= bufSrc.length)
	    		return ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
	    	
	    	return -9;
	    }
	    
	    return -2;
	}
	
    @Override
	public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
    	Bitmap output = null;
    	try {
    		// Captured before connecting so the frame loop can tell a freshly opened stream apart.
    		boolean bNewConn = _sData == null;
	    	if (_sData == null) {
	    		String strUrl = (m_strUrlRoot + "/customization/asp/utility_get_setting_data_xml.asp?SQL=Select%20*%20From%20CAMERA_CONFIGURATION%20Where%20CAMERA_ID%20%3D%20CAMERA_ID%20Order%20By%20CAMERA_ID");
	    		String strPost = "SQL=undefined&CURPAGE=1&PAGESIZE=0&FORMAT=XML&TITLE=";
	    		String strCamInfo = WebCamUtils.postWebCamTextManual(strUrl, null,null, 15000, strPost);
	    		// Keeps only the XML between this camera's CAMERA_ID entry and the next </DATA>,
	    		// so the later tags are read from this camera's record.
	    		strCamInfo = StringUtils.getValueBetween(strCamInfo, String.format("<CAMERA_ID><![CDATA[%1$s]]>",getCamInstance()),"</DATA>");
	    		if (strCamInfo != null) {
		    		int iDataPort = StringUtils.toint(StringUtils.getValueBetween(strCamInfo, "<STREAMING_ENGINE_VIDEO_PORT><![CDATA[","]]>"),-1);
		    		// A missing or non-numeric port gives -1 and skips the connection, leaving
		    		// _sData null so the call returns null.
		    		if (iDataPort > 0) {
		    			strUrl = WebCamUtils.changePort(m_strUrlRoot, iDataPort);
		    			_sData = WebCamUtils.createSocketAndConnect(strUrl, iDataPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		    			InputStream isData = _sData.getInputStream();
		    			OutputStream osData = _sData.getOutputStream();
		    			
		    			byte[] buf = ResourceUtils.getReadBuf();
		    			System.arraycopy(DATA_LOGIN_PACKET_PREFIX, 0,buf,0,DATA_LOGIN_PACKET_PREFIX.length);
		    			Arrays.fill(buf,12, 64, (byte) 0x00);
		    			// Body layout: username length at byte 12 and username from byte 16, then
		    			// password length and password right after; with a 5-byte user and 6-byte
		    			// password iCurr ends at 19, byte 0 becomes 19 and 31 bytes are sent.
		    			int iCurr = 0;
		    			byte[] field = getUsername().getBytes();
		    			buf[iCurr+12] = (byte) field.length;	//write std int 32 as little endian - length of username
		    			System.arraycopy(field, 0,buf,iCurr+0x10,field.length);	//copy username into user name slot
		    			iCurr += 4+field.length;
		    			field = getPassword().getBytes();
		    			buf[iCurr+12] = (byte) field.length;	//write std int 32 as little endian - length of password
		    			System.arraycopy(field, 0,buf,iCurr+0x10,field.length);	//copy password into password slot
		    			iCurr += 4+field.length;
		    			buf[0] = (byte) iCurr;
		    			osData.write(buf,0,iCurr+12);
		    			
		    			int iRead = getDataPacket(isData, buf,null);
		    			// Zero or negative means no reply packet arrived; a reply whose first
		    			// payload byte is non-zero is reported as a 401.
		    			if (iRead < 1)
		    				return null;
		    			
		    			if (buf[0] != 0) {
		    				WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
		    				return null;
		    			}
		    			
	    				System.arraycopy(DATA_SET_CAMERA_PREFIX, 0,buf,0,DATA_SET_CAMERA_PREFIX.length);
	    				Arrays.fill(buf,12, 512, (byte) 0x0);
	    				int iValue;
	    				
	        			buf[12] = 0x5;
	        			buf[16] = 0x01;
	        			
	        			// Slots are filled from this camera's XML record: server IP in 288 bytes
	        			// from offset 20, then username and password in 64 bytes each from 0x134
	        			// and 0x174.
	        			field = StringUtils.getValueBetween(strCamInfo, "<SERVER_IP><![CDATA[","]]>").getBytes();
	        			copyField(field, buf, 20, 0x134 - 20);
	        			field = StringUtils.getValueBetween(strCamInfo, "<USERNAME><![CDATA[","]]>").getBytes();
	        			copyField(field, buf, 0x134, 0x174 - 0x134);
	        			field = StringUtils.getValueBetween(strCamInfo, "<PASSWORD><![CDATA[","]]>").getBytes();
	        			copyField(field, buf, 0x174, 0x1b4 - 0x174);
	        			
	        			// Ports go in little-endian at 0x1b4, 0x1b8 and 0x1bc; Integer.valueOf
	        			// throws on a non-numeric value, which the outer catch logs before the
	        			// finally block disconnects.
	        			iValue = Integer.valueOf(StringUtils.getValueBetween(strCamInfo, "<REGISTER_PORT><![CDATA[","]]>"));
	        			ByteUtils.writeIntTo4BytesLittleEndian(iValue, buf, 0x1b4);
	        			
	        			iValue = Integer.valueOf(StringUtils.getValueBetween(strCamInfo, "<STREAMING_PORT><![CDATA[","]]>"));
	        			ByteUtils.writeIntTo4BytesLittleEndian(iValue, buf, 0x1b8);
	        			
	        			iValue = Integer.valueOf(StringUtils.getValueBetween(strCamInfo, "<CONTROL_PORT><![CDATA[","]]>"));
	        			ByteUtils.writeIntTo4BytesLittleEndian(iValue, buf, 0x1bc);
	        			
	        			buf[0x1dc] = 0x05;
	        			
	        			// Only the first 0x1e4 (484) bytes of the 512 zeroed ones are sent.
	        			osData.write(buf,0,0x1e4);
	        			
	        			// Only a failed read aborts here; the reply content is not checked.
	        			if (getDataPacket(isData, buf,null) < 0)
	        				return null;
	        			
	        			osData.write(DATA_START_VIDEO);
	                	// The codec is set up once, after the stream is started.
	                	if (!isCodecInited())
	            			setCodec(0, 0);
		    		}
	    		}
	    		
	    	}
	    	if (_sData != null) {
    			InputStream isData = _sData.getInputStream();
	        	ByteBuffer bbSrc = getVideoByteBuffer(153600);
	        	byte[] buf = bbSrc.array();
	        	
	        	// Reads at most 20 packets per call and stops early on a read error, a decoded
	        	// bitmap or thread interruption.
	        	int iMaxTries = 20;
	        	Ptr<Integer> pType = new Ptr<Integer>();
	        	for (int i=0;i < iMaxTries && !Thread.currentThread().isInterrupted();i++) {
	        		int iLength = getDataPacket(isData, buf, pType);
		        	if (iLength < 0)
		        		break;
		        	// Only type-3 packets starting with 00 00 00 01 are decoded; on a new
		        	// connection, packets whose fifth byte is 0x41 are also skipped.
		        	if (pType.get() == 3 && buf[0] == 0x00 && buf[1] == 0x00 && buf[2] == 0x00 && buf[3] == 0x01 && (!bNewConn || buf[4] != 0x41)) {
		        		output = decodeVideoFrame(bbSrc,iLength, iScreenWidth, iScreenHeight);
		        		if (output != null)
		        			break;
		        	}
	        	}
	    	}
    	}catch(OutOfMemoryError e) {
    		// On memory exhaustion the bitmap cache is dropped and a collection requested, and the
    		// call returns null.
    		LastBitmapCache.clearCache();
    		System.gc();
    		Log.e(TAG, "OutOfMemoryError",e);
    		
    	}
    	catch(Exception e) {
    		Log.d(TAG, "failed to get frame",e);
    	}finally {
    		// Closes the socket whenever no frame was produced or the camera is off screen, so the
    		// next call reconnects and logs in again.
    		if (output == null || !bIsVisible)
    			disconnect();
    	}
    	return output;
    }
    
    /**
     * Copies at most iSlotLen bytes so a long value can't spill into the next slot.
     */
    private static void copyField(byte[] field, byte[] buf, int iOffset, int iSlotLen) {
    	int iLen = Math.min(field.length, iSlotLen);
    	System.arraycopy(field, 0, buf, iOffset, iLen);
    }

    void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;    	
    }

    @Override
    public void lostFocus() {
    	// Closes the stream before the inherited focus handling runs.
    	disconnect();
    	super.lostFocus();
    }

public static class CameraProvider extends CameraProviderInterface.ClassStub {
	
	public CameraProvider(String strCategory,String strModel) {
		super(strCategory,strModel,CAPABILITIES);
	}
	

}

}
