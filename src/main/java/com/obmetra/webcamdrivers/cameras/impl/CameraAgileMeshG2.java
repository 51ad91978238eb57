/*
 * Reads frames from an AgileMesh G2 video server over a raw TCP socket kept in s. The first call
 * connects to the URL's host and port (7000 if none), sends a 21-byte login and checks the
 * one-byte answer. Every call then reads one FRME-framed packet through getDataPacket and decodes
 * it either as a JPEG or through the inherited video decoder, depending on its leading bytes. The
 * socket is closed after any call that yields no bitmap or runs while not visible, and on
 * lostFocus. The nested provider advertises a custom port whose default is the same 7000.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraAgileMeshG2 extends CameraStubMpeg4 {
	
	public static final String CAMERA_AGILEMESH_G2 = "AgileMesh G2";
	
	final static int CAPABILITIES = 1;
	
	final static int DEFAULT_PORT = 7000;
	
	/**
	 * Size requested for the video buffer; packets longer than it are rejected.
	 */
	final static int PACKET_SIZE = 100*1024;
	
	Socket s = null;
	
	public CameraAgileMeshG2(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword) {
		super(provider,strUrlRoot,strUsername,strPassword);
	}

	/**
	 * Reads an 8-byte header that must start with FRME, takes bytes 4-7 as a big-endian length (00
	 * 00 04 00 gives 1024) and reads that many bytes into bufSrc from index 0. Returns the count
	 * read, -9 if iOffset plus the length exceeds the buffer, or -2 for a short or unrecognised
	 * header.
	 */
	int getDataPacket(InputStream is,byte[] bufSrc,int iOffset) throws IOException {
	    byte[] buf = ResourceUtils.getReadBuf();
	    
	    int iRead = ResourceUtils.readIntoBuffer(is,buf, 0, 8);
	    if (iRead >= 8 && buf[0] == 'F' && buf[1] == 'R' && buf[2] == 'M' && buf[3] == 'E') {
	    	int iLength = (int) (((0xffL & buf[7]) | ((buf[6] & 0xff) << 8) | ((buf[5] & 0xff) << 16) | ((buf[4] & 0xff) << 24)) & 0xffffffff);
	    	if (iOffset+iLength <= bufSrc.length)
	    		return ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
	    	
	    	return -9;
	    }
	    
	    return -2;
	}
	
    @Override
	public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
    	Bitmap output = null;
    	try {
	    	if (s == null) {
	        	// The codec is set up before connecting, only if not already initialised.
	        	if (!isCodecInited())
	    			setCodec(0, 0);
	        	
	        	URL url = new URL(m_strUrlRoot);
	        	String strIp = url.getHost();
	        	int iPort = url.getPort();
	        	if (iPort < 0)
	        		iPort = DEFAULT_PORT;
	        	
				s = WebCamUtils.createSocketAndConnect(strIp,iPort,false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream is = s.getInputStream();
				OutputStream out = s.getOutputStream();
				byte[] buf = ResourceUtils.getReadBuf();
				// Login layout: username from byte 0, password from byte 10, a 1 in byte 20, all
				// other bytes zero.
				Arrays.fill(buf,0,21,(byte) 0);
				byte[] field = getUsername().getBytes();
				System.arraycopy(field,0,buf,0,field.length);
				field = getPassword().getBytes();
				System.arraycopy(field,0,buf,10,field.length);
				buf[20] = 1;
				out.write(buf,0,21);
				// The reply is a single byte: 0 accepts, 1 is a failed login reported as 401, 2 a
				// rejected connection reported as -9301; end of stream or any other value returns
				// null, and the finally block then closes the socket.
				int iRead = is.read();
				if (iRead < 0)
					return null;
				
				if (iRead == 1) {
					//login failed
					WebCamUtils.getLastUrlResponse().set(null, 401,-1, null);
					return null;
				}
				else if (iRead == 2) {
					//server rejected the connection
					WebCamUtils.getLastUrlResponse().set(null, -9301,-1, null);
					return null;
				}
				else if (iRead != 0)
					return null;
			}
	    	if (s != null) {
    			InputStream isData = s.getInputStream();
	        	ByteBuffer bbSrc = getVideoByteBuffer(PACKET_SIZE);
	        	byte[] buf = bbSrc.array();
	        	int iLength = getDataPacket(isData, buf, 0);
	        	if (iLength >= 0) {
		        	// A first byte of 0xFF is treated as JPEG and decoded with the
		        	// visibility-based scale-down; otherwise only payloads with 0 at byte 0 and 1
		        	// at byte 3 go to the video decoder.
		        	if (buf[0] == -1) {
		        		//jpeg
		    			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		    			output =  WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
		        	}
		        	else {
		        		//mpeg4?
		        		if (buf[0] == 0 && buf[3] == 1)
		        			output = decodeVideoFrame(bbSrc,iLength, iScreenWidth, iScreenHeight);
		        	}
	        	}
	    	}
    	}catch(OutOfMemoryError e) {
    		LastBitmapCache.clearCache();
    		System.gc();
    		Log.e(TAG, "OutOfMemoryError",e);
    		
    	}
    	catch(Exception e) {
    		Log.d(TAG, "failed to get frame",e);
    	}finally {
    		// Any call that yields no bitmap, or runs off screen, drops the connection so the next
    		// call logs in again.
    		if (output == null || !bIsVisible)
    			disconnect();
    	}
    	return output;
    }
    
    void disconnect() {
		CloseUtils.close(s);
		s = null;    	
    }

    @Override
    public void lostFocus() {
    	disconnect();
    	super.lostFocus();
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
    	// Probes the fixed default port rather than the one in the URL.
    	return canConnectPort(tcpProbeInfo,DEFAULT_PORT,false,false,true);
    }

public static class CameraProvider extends CameraProviderInterface.ClassStub {
	
	public CameraProvider(String strCategory,String strModel) {
		super(strCategory,strModel,CAPABILITIES);
	}
	
	@Override
	public String getComment() {
		// With the overrides below this yields "The default Video Port is 7000."
		return String.format("The default %1$s is %2$d.",getPortLabel(),getDefaultPort());
	}
	
	@Override
	public CameraProviderInterface.PROTOCOL getProtocol() {
		return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
	}
	
	@Override
	public String getPortLabel() {
		return "Video Port";
	}

	@Override
	public int getDefaultPort() {
		return DEFAULT_PORT;
	}
}


}
