/*
 * Loads snapshots for traffic cameras whose image path may first have to be looked up on a listing
 * page. The provider creates camera instances, and getBitmap takes the root URL and the
 * per-instance key from the generic base class. Keys starting with "cam" or "Image" are resolved
 * through one of two static maps, each filled by scraping an HTML page and rescraped once it is
 * more than two minutes old. Any other key is used as the path directly. Both lookup methods are
 * static synchronized, so they share the class lock, and the maps and timestamps are shared by all
 * instances.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.HashMap;

public class CameraTrafficCamsUsIn extends CameraTrafficCamsGeneric
{
    /**
     * Key-to-image-path maps, one per listing page; a refresh adds or overwrites entries but never
     * removes any, so keys no longer on the page keep their last path.
     */
    static HashMap<String, String> g_mapCamsNw;
    static HashMap<String, String> g_mapCamsIn;
    /**
     * Milliseconds of the last completed scrape; these start at zero, so the first lookup in each
     * map always scrapes.
     */
    static long g_lastMapUpdateNw;
    static long g_lastMapUpdateIn;
    
    public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
    {
        public CameraProvider(final String strModel, final String filenameCameras)
        {
            super(strModel, filenameCameras);
        }

        @Override
        public CameraInterface createCamera(final Context context, final String strCameraMakeModel, final String strUrlRoot, final String strUsername, final String strPassword, final String strCamInstance)
        {
            // Checked only when assertions are enabled.
            assert(supportsCamera(strCameraMakeModel));
            CameraInterface output = new CameraTrafficCamsUsIn(context, this, strUrlRoot);
            return output;
        }
    }
    
    public CameraTrafficCamsUsIn(final Context context, final CameraProviderInterface provider, final String strUrlRoot)
    {
        super(context, provider, strUrlRoot);
    }
    
    synchronized static String getCamUrlNw(final String strCamString)
    {
        if (g_mapCamsNw == null)
            g_mapCamsNw = new HashMap<String, String>();

        // 120000 ms is two minutes. A failed download returns null without touching the timestamp,
        // so the next call tries again.
        if (System.currentTimeMillis() - g_lastMapUpdateNw > 120000)
        {
            final String strContent = WebCamUtils.loadWebCamTextManual("http://pws.trafficwise.org/ipws/nw/index.html", null, null, 15000);
            if (strContent == null)
                return null;

            int iStartIndex = 0;
            for(;;)
            {
                iStartIndex = strContent.indexOf("openPictureWindow('jpg','images/", iStartIndex);
                // Using <= 0 ends the scan on a match at index 0 as well as on no match.
                if (iStartIndex <= 0)
                    break;

                iStartIndex += "openPictureWindow('jpg','images/".length();
                int iEndIndex = strContent.indexOf("'", iStartIndex);
                // The path runs from just past the prefix to the next single quote, so
                // "openPictureWindow('jpg','images/a.jpg'" yields "a.jpg".
                String strUrl = strContent.substring(iStartIndex, iEndIndex);

                iStartIndex = iEndIndex;
                // The key is the name attribute that follows the link, so each path pairs with the
                // next name found after it.
                iStartIndex = strContent.indexOf("larger image\" name=\"", iStartIndex);
                if (iStartIndex < 0)
                    break;

                iStartIndex += "larger image\" name=\"".length();
                iEndIndex = strContent.indexOf("\"", iStartIndex);
                String strKey = strContent.substring(iStartIndex, iEndIndex);

                iStartIndex = iEndIndex;
                // Only "cam" keys are stored, matching the prefix getBitmap uses to choose this
                // map.
                if (!strKey.startsWith("cam"))
                    continue;

                g_mapCamsNw.put(strKey, strUrl);
            }

            g_lastMapUpdateNw = System.currentTimeMillis();
        }

        final String strResult = g_mapCamsNw.get(strCamString);
        return strResult;
    }
    
    synchronized static String getCamUrlIn(final String strCamString)
    {
        if (g_mapCamsIn == null)
            g_mapCamsIn = new HashMap<String, String>();

        if (System.currentTimeMillis() - g_lastMapUpdateIn > 120000)
        {
            final String strContent = WebCamUtils.loadWebCamTextManual("http://pws.trafficwise.org/ipws/ci/index.html", null, null, 15000);
            if (strContent == null)
                return null;

            int iStartIndex = 0;
            for(;;)
            {
                iStartIndex = strContent.indexOf("border=\"0\" id=\"Image", iStartIndex);
                if (iStartIndex <= 0)
                    break;

                // The skipped length leaves out "Image", so the key keeps it: id="Image12" yields
                // "Image12", matching getBitmap's prefix test.
                iStartIndex += "border=\"0\" id=\"".length();
                int iEndIndex = strContent.indexOf("\"", iStartIndex);
                String strKey = strContent.substring(iStartIndex, iEndIndex);
                
                iStartIndex = iEndIndex;
                // The path is taken from the first "','images/" after the id, up to the next
                // single quote.
                iStartIndex = strContent.indexOf("','images/", iStartIndex);
                if (iStartIndex < 0)
                    break;

                iStartIndex += "','images/".length();
                iEndIndex = strContent.indexOf("'", iStartIndex);
                String strUrl = strContent.substring(iStartIndex, iEndIndex);

                iStartIndex = iEndIndex;
                
                g_mapCamsIn.put(strKey, strUrl);
            }
            
            g_lastMapUpdateIn = System.currentTimeMillis();
        }
        
        final String strResult = g_mapCamsIn.get(strCamString);
        return strResult;
    }
    
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap bmp = null;
        
        final TrafficCamUtils.RootUrlInfo info = getRootInfo();
        if (info == null)
            return null;
        
        // The key may be null if this instance has no entry in the root info.
        final String strCamKey = info._camInstances.get(getCamInstance());
        String strInfix;
        if (strCamKey != null && strCamKey.startsWith("cam"))
            strInfix = getCamUrlNw(strCamKey);
        else if (strCamKey != null && strCamKey.startsWith("Image"))
            strInfix = getCamUrlIn(strCamKey);
        else
            strInfix = strCamKey;
        
        final String strUrl = info._strRootUrl + strInfix;
        
        // The scale-down factor depends on whether the view is visible and is passed to the bitmap
        // loader.
        final int scaleDown = getScaleState().getScaleDown(bIsVisible);
        bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaleDown);

        // Called with the bitmap even when loading returned null.
        delayIfNeeded(bmp, bIsVisible);
        return bmp;
    }
}
