/*
 * Fetches one still image per call from a DVR that needs a login session. It resolves the
 * redirected URL root, logs in to get a thread id, and streams the channel's live video over a
 * socket into a temporary raw file. It then logs out and converts that raw H.264 fragment to a
 * bitmap through the native library. The thread id is cached per URL root in a static map shared
 * by all instances under the class lock; getThreadId fills it and lostFocus sends the logout and
 * clears it, so every frame uses a fresh session. Host access is bracketed by HostInfo start/end
 * calls and the HostInfo lock, and each frame is padded to take at least two seconds.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

public class CameraSpecoThDvr extends CameraInterface.Stub {
    
	static final int CAPABILITIES = 17;
    
    public static final String CAMERA_SPECO_TH_OLDER 	= "Speco Tech TH(older) DVR";
    public static final String CAMERA_GE_TRUVISION_30 	= "GE Truvision 30 DVR";
    public static final String CAMERA_DYNAMIC_CCTV_EZH 	= "Dynamic CCTV EZH/D DVR";
    public static final String CAMERA_SPECO_DVR4TL250 	= "Speco Tech DVR4TL250";
    public static final String CAMERA_Y3K_XVISION_X8D 	= "y3k XVision X8D";
    public static final String CAMERA_OKINA_ECO 		= "Okina Eco H.264 DVR";

    /**
     * Root URL after following an HTTP 302 redirect; resolved on the first getBitmap call and
     * reused, and also used to build the logout URL in lostFocus.
     */
    String _strRealUrlRoot;
    
    public CameraSpecoThDvr(CameraProviderInterface cameraData, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraData, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1, 1);
    }

    /**
     * Thread ids keyed by the configured URL root and shared by all instances; created lazily and
     * read or changed while holding the CameraSpecoThDvr.class lock, apart from the null check in
     * lostFocus.
     */
    static HashMap<String, String>  m_hostInfo;
        
    /**
     * Returns the cached thread id for this URL root, or logs in through /auth/login to get one;
     * returns null when the request fails or the reply holds no id, and the class lock keeps
     * concurrent callers from both logging in for one root.
     */
    String getThreadId() throws InterruptedException {
        synchronized (CameraSpecoThDvr.class) {
            String output = null;
            
            
            if (m_hostInfo == null) {
                m_hostInfo = new HashMap<String, String>();
            }
            output = m_hostInfo.get(m_strUrlRoot);
            if (output == null) {
                String strUrl = _strRealUrlRoot + "/auth/login";
                String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), 15000);
                if (strHtml != null) {
                    // The id is the text between "ID=[" and the next ']': a reply containing
                    // ID=[5123] yields "5123".
                    int iStart = strHtml.indexOf("ID=["); 
                    if (iStart <= 0) {         
                        output = null;
                        if (strHtml.contains("connecting full")) { // server has no free connection slots
                            // Records code -9301 in the shared last-response holder; the method
                            // still returns null.
                            WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);             
                        }
                    }
                    else {
                        iStart += "ID=[".length(); 
                        int iEnd = strHtml.indexOf(']', iStart);
                        
                        output = strHtml.substring(iStart, iEnd);
                        // Cached so later calls skip the login until lostFocus removes the entry.
                        m_hostInfo.put(m_strUrlRoot, output);
                    }
                }
            }
            
            return output;
        }
    }        
    
    @Override
    public boolean needsPossibleDeinterlace() {
    	return true;
    }
    
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bitmapResult = null;
        // Resolved once per instance; a null result leaves the field null, so the next call tries
        // again.
        if (_strRealUrlRoot == null) {
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        }
        if (_strRealUrlRoot == null) {
            // error recorded already
        }
        else {
            Socket s = null;
            OutputStream osOut = null;
            String strTempBmpFilename = null;
        	try {
        		HostInfo hostInfo =HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
        	
        		// A null here ends the call with a null bitmap; the matching end call in the
        		// finally below only runs once access has started.
        		if (hostInfo.startSynchronizedAccess() == null) {
        			// error recorded already
        		}
        		else {
        			try {
        				String strRawFilepath;
        				
        				// Holding the HostInfo lock across login, download and logout serialises
        				// this sequence with any other code that locks the same HostInfo.
        				synchronized (hostInfo) {
        				try {

        					String strThreadId = getThreadId();
        					if (strThreadId != null) {
        						// Example: camera instance 2 and thread id 5123 give
        						// "/video.vdo?action=live&ch2=1&THREAD_ID=5123".
        						String strUrl = _strRealUrlRoot + "/video.vdo?action=live&ch" + getCamInstance() + "=1&THREAD_ID=" + strThreadId;
        						s = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null);
        						InputStream is = s.getInputStream();
        						// Status line and headers must be consumed so that only stream
        						// bytes reach readAndWriteH264StillFragment.
        						WebCamUtils.readStatusCode(is);

        						WebCamUtils.readResponseHeaders(is);

        						// The borrowed name is the base for both the .raw and .bmp files
        						// and is handed back in the outer finally on every path, including
        						// the early returns.
        						strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();

        						strRawFilepath = strTempBmpFilename + ".raw";
        						osOut = new FileOutputStream(strRawFilepath);
        						// On failure null is returned; the finally blocks still log out,
        						// end host access, close the socket and stream, and return the
        						// file name.
        						if (!H264Utils.readAndWriteH264StillFragment(is, osOut, 10000, 0)) {
        							return null;
        						}
        						// Closing here makes the raw file complete before the native
        						// converter reads it, and nulling the fields keeps the outer
        						// finally from closing them again.
        						CloseUtils.close(osOut); 
        						osOut = null;
        						CloseUtils.close(s);
        						s = null;
        						logout();
        					}
        					else {
        						return null;
        					}
        				} finally {
        					// The session is logged out before the host lock is released.
        					lostFocus();
        				}
        				}
        			} finally {
        				hostInfo.endSynchronizedAccessViaUrlRoot();
        			}
        		
        			// Timing starts after host access ends, so only the conversion counts toward
        			// the two-second minimum.
        			long lStart = System.currentTimeMillis();
                
        			// convert the raw file to bitmap
        			String strBitmapFilepath = strTempBmpFilename + ".bmp";
        			File fBitmap = new File(strBitmapFilepath);
        			// Deleting any old .bmp means the exists check below only sees a file written
        			// by this conversion.
        			fBitmap.delete();
        		
        			BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
        		
        			// The native conversion runs under the WebCamUtils class lock, one at a time
        			// among callers that hold that lock.
        			synchronized (WebCamUtils.class) {
        				NativeLib nativeLib = NativeLib.getNativeLib();
        				// A zero return is treated as success, and the bitmap is decoded with the
        				// scale-down options only if the .bmp file was produced.
        				if (nativeLib.extractRawH264StillToBmp(strTempBmpFilename + ".raw", strBitmapFilepath, 0) == 0) {
        					if (fBitmap.exists()) {
        						bitmapResult = BitmapFactory.decodeFile(strBitmapFilepath, options);
        					}
        				}
        			}
                
        			// make each frame take at least 2 seconds
 	               long lDuration = System.currentTimeMillis()-lStart;
 	               // Example: a 600 ms conversion sleeps 1400 ms more; a cancelled thread skips
 	               // the sleep.
 	               if (lDuration < 2000) {
 	            	   if (!WebCamUtils.isThreadCancelled()) {
 	            		   ThreadUtils.sleep(2000-lDuration);
 	            	   }
 	               }
               }
            } catch (OutOfMemoryError e) {
                // Frees the bitmap cache and requests a collection; the method then returns
                // whatever bitmapResult holds.
                LastBitmapCache.clearCache();
                System.gc();
                android.util.Log.e(TAG, "OutOfMemoryError", e);
            } catch (Exception e) {
                android.util.Log.d(TAG, "failed to get speco dvr image", e);
            } finally {
                CloseUtils.close(s);
                CloseUtils.close(osOut);
                if (strTempBmpFilename != null) {
                   H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
                }
            }
        }

        return bitmapResult;
    }

    @Override
    public void lostFocus() {
        // Sends the Forcekick logout for the cached thread id and removes it, so the next
        // getThreadId logs in again; does nothing when no id is cached.
        if (m_hostInfo != null) {
            synchronized (CameraSpecoThDvr.class) {
                String strThreadId = m_hostInfo.get(m_strUrlRoot);
                if (strThreadId != null) {
                    String strUrl = _strRealUrlRoot + "/Forcekick.set?ITSELF&THREAD_ID=" + strThreadId + "&Logout=Logout";
                    try {
                    	// Cancellation is ignored around the logout request so a cancelled thread
                    	// still ends its session; the finally restores the flag.
                    	WebCamUtils.setIgnoreThreadCancelled(true);
                    	WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
                    }
                    finally {
                    	WebCamUtils.setIgnoreThreadCancelled(false);
                    }
                    m_hostInfo.remove(m_strUrlRoot);
                }
            }
        }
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
