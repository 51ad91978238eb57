/*
 * Grabs one frame per call from a DVR that serves live video as framed packets after a login. It
 * resolves the redirected URL root, gets a session id, and opens the live stream for the channel.
 * It then reads packet headers to find a payload and decodes it with decodeBitmapFromBuf or the
 * inherited decodeVideoFrame. The session id lives on the HostInfo for this URL root and class,
 * guarded by its lock: getThreadId sets it, and lostFocus closes the socket, logs out and clears
 * it. Once host access is granted, getBitmap runs the whole sequence between
 * startSynchronizedAccess and endSynchronizedAccessViaUrlRoot and calls lostFocus in a finally
 * before leaving.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.ByteUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraSpecoThMpeg4 extends CameraStubMpeg4 {
    
	static final int CAPABILITIES = 17;

	public static final String CAMERA_SPECO_TN_MPEG4 = "Speco Tech TN(mpeg4) DVR";
	public static final String CAMERA_DYNACOLOR_DYNAGUARD100 = "DynaColor DynaGuard 100";
	public static final String CAMERA_ARM_ELECTRONICS_DVR16640CD120 = "Arm Electronics DVR16640CD120";
	public static final String CAMERA_AVERTX_HDIP_NVR = "AvertX HDIP NVR";

	 /**
	  * Paths appended to the resolved root for the login, live video and logout requests.
	  */
	 String _strUrlLoginPath = "/auth/login";
	 String _strUrlVideoPath = "/video.vdo";
	 String _strUrlLogoutPath = "/Forcekick.set";

	 String _strRealUrlRoot;

    /**
     * Extra make and model names that map onto model constants of this driver.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    	return new CameraProviderInterface.CompatibleMakeModel[]{
    			new CameraProviderInterface.CompatibleMakeModel("Speco Tech", "Speco Tech TL", CAMERA_SPECO_TN_MPEG4),
    			new CameraProviderInterface.CompatibleMakeModel("AvertX", "Averx Go Camera", CAMERA_AVERTX_HDIP_NVR),
    	};
    }
    

    public CameraSpecoThMpeg4(CameraProviderInterface cameraData, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraData, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1, 1);
    }

        
    /**
     * Returns the session id stored on the HostInfo, or logs in to obtain one, under the HostInfo
     * lock so that callers sharing that HostInfo reuse one session; returns null, with nothing
     * stored, on a failed request, an "another administrator" reply or a reply without an id.
     */
    String getThreadId() throws InterruptedException {
        String output = null;
    	HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
    	synchronized (hostInfo) {
            output = hostInfo._strSessionKey;
            if (output == null) {
                String strUrl = _strRealUrlRoot + _strUrlLoginPath;
                String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), 15000);
                if (strHtml != null) {
                	if (strHtml.contains("another administrator")) { // "another administrator has already logged in. please try again later..."
                		// Records the same -9301 code as the connecting-full case below and
                		// returns at once.
                		WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);             
                		return null;
                	}
                    int iStart = strHtml.indexOf("ID=["); 
                    if (iStart <= 0) {         
                        output = null;
                        if (strHtml.contains("connecting full")) { // server has no free connection slots
                            WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);             
                        }
                    }
                    else {
                        // Example: a reply containing ID=[77] stores and returns "77".
                        iStart += "ID=[".length(); 
                        int iEnd = strHtml.indexOf(']', iStart);
                        
                        output = strHtml.substring(iStart, iEnd);
                        hostInfo._strSessionKey = output;
                    }
                }
            }

    	}
            
            return output;
    }        

    /**
     * Live stream connection, kept from the open in getBitmap until lostFocus closes it; getBitmap
     * opens one only when this is null.
     */
    WebCamUtils.CreateSocketResponse s = null;
    
    /**
     * Reads 32-byte headers until one announces a video payload and returns the payload bytes left
     * to read; returns -1 on a short read, a text reply or an unknown header, or after 32 headers
     * without a payload.
     */
    int getVideoPacketLength(InputStream is) throws IOException {
    	byte[] buf = ResourceUtils.getReadBuf();
    	for (int i=0; i < 32; i++) {
    		int iResult = ResourceUtils.readIntoBuffer(is, buf, 0, 32);
    		if (iResult < 32) {
    			logout();
    			return -1;
    		}
    		int iLength;
    		// The length field is bytes 4 to 7, read big-endian when byte 4 is zero and byte 5
    		// below 16, otherwise little-endian; both 00 00 12 34 and 34 12 00 00 give 4660.
    		if ((buf[4] == 0) && (buf[5] < 16)) {
    			iLength = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
    		}
    		else {
    			iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
    		}
    		if ((buf[0] == 0x3c) && (buf[13] == 0x41)) { // text reply instead of a packet header
    			// The session is ended before returning -1, as on the short read above.
    			logout();
    			return -1;
    		}
    		else if ((buf[0] == 0) && (buf[1] == 0) && (buf[2] == 0) && (buf[3] == -16)) { // 0xf0
    			// Packets of this type are skipped whole using the length just read, and the loop
    			// reads the next header.
    			ResourceUtils.skipBytes(is, iLength);
    		}
    		else if (buf[0] == 64) {
    			// A header with first byte 64 and length 0 carries nothing, so the loop moves on
    			// to the next header.
    			if (iLength != 0) {
	    			// skip remainder of the packet header
	    			if (ResourceUtils.readIntoBuffer(is, buf, 0, 32) < 32) {
	    				return -1;
	    			}
	    			// The announced length includes the second 32-byte block, so 1000 leaves 968
	    			// bytes of frame data for the caller.
	    			return iLength - 32;
    			}
    		}
    		else {
    			// unknown packet type
    			return -1;
    		}
    	} // end for
    	
    	return -1;
    }

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmapResult = null;
		if (_strRealUrlRoot == null) {
	       _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		if (_strRealUrlRoot == null) {
		    // error recorded already
		}
		else {
	        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
	        
	        if (hostInfo.startSynchronizedAccess() == null) {
	        	// error recorded already
	        }
	        else {
	        	try {
			        synchronized (hostInfo) {
			 
	        			boolean bNewConn;
	        			bNewConn = true;
	        			try {
	        				String strThreadId = getThreadId();
	        				if (strThreadId != null) {
	        					// True when this call opens the socket; only then are gray decodes
	        					// skipped.
	        					bNewConn = s == null;
	                            if (s == null) {
	                                String strUrl = _strRealUrlRoot + _strUrlVideoPath + "?action=live&ch" + getCamInstance() + "=1&THREAD_ID=" + strThreadId;
	                                s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
	                            }
	                            
	                            if (s != null) {
	                                InputStream is = s.getInputStream();
	                                // Requests a buffer for 640*480/2 = 153600 bytes; each payload
	                                // is read into it from offset 0.
	                                ByteBuffer byteBuffer = getVideoByteBuffer(640*480/2);
	                                byte[] ab = byteBuffer.array();
	                                int iStart, iLength;
	                                
	                                // Up to 20 packets are tried; a cancelled thread stops early
	                                // and returns whatever bitmapResult holds.
	                                int iMaxTries = 20;
									for (int i=0; i < iMaxTries; i++) {
										if (WebCamUtils.isThreadCancelled()) {
											break;
										}
										iLength = getVideoPacketLength(is);
										if (iLength < 0) {
											// error
											return null;
										}
										// A payload longer than the buffer's capacity ends the
										// call with null rather than being read.
										if (iLength > byteBuffer.capacity()) {
											return null;
										}
										iStart = 0;
										int iResult = ResourceUtils.readIntoBuffer(is, ab, iStart, iLength);
										if (iResult < 0) {
										    // error recorded already
											return null;
										}

										// The scale-down factor is fetched on each try and only
										// applies to the decodeBitmapFromBuf branch.
										int iScaleDown = getScaleState().getScaleDown(bIsVisible);
										// The payload kind is chosen by its first bytes, checked
										// in this order: 0xff at byte 0, then 0x01 at byte 2, then
										// 0x01 at byte 3.
										if (ab[0] == (byte)0xff) {
		                                    bitmapResult = WebCamUtils.decodeBitmapFromBuf(ab, iScaleDown);
										} 
										else if (ab[2] == 0x01) {
											bitmapResult = decodeVideoFrame(byteBuffer, 0, iLength, iScreenWidth, iScreenHeight);
											// bogus gray here after login?  try again if new conn
											if (bitmapResult != null) {
												if (bNewConn) {
													// bitmapResult keeps the skipped gray frame, so it
													// is returned if no later try replaces it.
													if (Mpeg4Utils.isFfmpegGray(bitmapResult)) {
														continue;
													}
												}
											}
										}
		                                else if (ab[3] == 0x01) {
	        	                           // Only the byte-3 case sets up the codec, with
	        	                           // setCodec(0, 0), when it is not yet initialised.
	        	                           if (!isCodecInited()) {
	        	                               setCodec(0, 0);
	        	                           }
	        	                           bitmapResult = decodeVideoFrame(byteBuffer, 0, iLength, iScreenWidth, iScreenHeight);
		                                }
										if (bitmapResult != null) {
											break;
										}

									} // end for
	                            } // end socket
	                            // Returning from inside the synchronized block still runs
	                            // lostFocus, then endSynchronizedAccessViaUrlRoot.
	                            return bitmapResult;
	                        }
	        				// Reached when no session id could be obtained.
	        				return null;
	                    } catch (OutOfMemoryError e) {
	                        // Frees the bitmap cache and requests a collection; the method then
	                        // returns whatever bitmapResult holds.
	                        LastBitmapCache.clearCache();
	                        System.gc();
	                        android.util.Log.e(TAG, "OutOfMemoryError", e);
	                    } catch (Exception e) {
	                    	android.util.Log.d(TAG, "failed to get frame", e);
	    	            } finally {
	        				// Closing and logging out on every exit means the next call starts
	        				// with s null and logs in again.
	        				lostFocus();
	        			}
			        } // end synchronize
	        	} // try
	        	finally
	        	{
	                hostInfo.endSynchronizedAccessViaUrlRoot();
	        	}
	        }
		}

		return bitmapResult;
    }

    /**
     * Closes the live stream, then, under the HostInfo lock, sends the logout for the stored
     * session id and clears it; without a stored id only the socket is closed.
     */
    @Override
    public void lostFocus() {
    	WebCamUtils.close(s);
   		s = null;
    	HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
    	synchronized (hostInfo) {
            if (hostInfo._strSessionKey != null) {
                String strUrl = _strRealUrlRoot + _strUrlLogoutPath + "?ITSELF&THREAD_ID=" + hostInfo._strSessionKey + "&Logout=Logout";
                try {
                	// Cancellation is ignored around the logout request so a cancelled thread
                	// still ends its session; the finally restores the flag.
                	WebCamUtils.setIgnoreThreadCancelled(true);
                    WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
                }
                finally {
                	WebCamUtils.setIgnoreThreadCancelled(false);
                }
                hostInfo._strSessionKey = null;
            }
    	}
    }
    

    @Override
    public boolean needsPossibleDeinterlace() {
    	return true;
    }
    
    
    
    /**
     * Registers a make and model with the CAPABILITIES value and supplies the advice text about
     * the admin account.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }
        
        @Override
        public String getComment() { return "Don't use admin account because only 1 admin accout is allowed online at a time."; }        

        
    }
}
