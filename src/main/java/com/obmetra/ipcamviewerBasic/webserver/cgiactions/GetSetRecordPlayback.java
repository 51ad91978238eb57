/*
 * Answers authenticated web-server requests whose key starts with "record_playback." by reading
 * recorded motion-event markers and stepping through recorded images. serve checks the caller's
 * user level first, then the upgrade state, and then dispatches on the key, handling GET actions
 * only: listing recent motion events as text or as an HTML template, returning a frame reached by
 * stepping from a motion frame, stepping a playback session, or running a playback search.
 * Playback position is kept across requests in a static cache of PlaybackTracker objects, keyed by
 * a frame id or a playback id, and each lookup or insertion happens while holding the cache's
 * lock. Every branch writes its reply into one StringBuilder, which is sent as a single
 * fixed-length response at the end.
 */
package com.obmetra.ipcamviewerBasic.webserver.cgiactions;

import android.content.Context;
import android.text.TextUtils;

import com.obmetra.WebCamViewerCommon.MiniTemplator.MiniTemplator;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.LRUCache;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewerBasic.PlaybackTracker;
import com.obmetra.ipcamviewerBasic.PlaybackViewActivity;
import com.obmetra.ipcamviewerBasic.R;
import com.obmetra.ipcamviewerBasic.RecordSettings;
import com.obmetra.ipcamviewerBasic.UpgradeUtils;
import com.obmetra.ipcamviewerBasic.background.BackgroundRecord;
import com.obmetra.ipcamviewerBasic.background.MotionEventMarkers;
import com.obmetra.ipcamviewerBasic.webserver.CgiAction;
import com.obmetra.ipcamviewerBasic.webserver.CgiAuthUtils;
import com.obmetra.ipcamviewerBasic.webserver.IpCamWebServerSingleton;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GetSetRecordPlayback extends CgiAction.GetSetHandlerStub
{
    /**
     * The four keys are built from this prefix when the class initializes, for example
     * "record_playback.get_motion_frame". These fields are not final, so assigning KEY_SECTION
     * later would leave the derived keys unchanged.
     */
    public static String KEY_SECTION = "record_playback";
    public static String KEY_LIST_RECENT_MOTION = KEY_SECTION + ".list_recent_motion";
    public static String KEY_GET_MOTION_FRAME = KEY_SECTION + ".get_motion_frame";
    public static String KEY_GET_PLAYBACK_FRAME = KEY_SECTION + ".get_playback_frame";
    public static String KEY_PLAYBACK_SEARCH = KEY_SECTION + ".playback_search";

    /**
     * serve relies on requestInfo.authInfo holding a CgiAuthUtils.USER_TYPE and casts it without a
     * type check.
     */
    @Override
    public boolean isAuthRequired() { return true; }

    /**
     * Accepts a key only if it carries the prefix followed by a dot: "record_playback" alone and
     * null are rejected. An unknown suffix such as "record_playback.other" is accepted, matches no
     * branch in serve, and produces an empty reply body.
     */
    @Override
    public boolean supports(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo)
    {
        boolean bSupports = false;
        if ((strKey != null) && 
            strKey.startsWith(KEY_SECTION + "."))
            bSupports = true;
        return bSupports;
    }
    
    /**
     * Text for a JSON string in the replies, which go out as text/html: the quote and backslash
     * are escaped, and so are the angle brackets, so that request text can't open markup.
     */
    static String escapeJson(String str)
    {
        return str.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c").replace(">", "\\u003e");
    }

    /**
     * Motion frame ids (get_motion_frame) and playback ids (the other two keys) share this one
     * map, which is constructed with 50 as its size argument. An id that equals an existing key of
     * the other kind therefore reuses that tracker.
     */
    static final LRUCache<String, PlaybackTracker> g_lruCachePlaybackTrackers = new LRUCache<String, PlaybackTracker>(50);

    /**
     * Builds the list of camera directory names used by the playback searches and the camera
     * options. Each database row is turned into a directory name by BackgroundRecord, and the
     * names keep the order of the rows.
     */
    List<String> getCamNames(Context ctx)
    {
        ArrayList<String> camNames = new ArrayList<String>();
        // If open or fetchAllRows throws, the exception leaves this method, and serve, after the
        // finally block closes the helper.
        WebCamCamerasDb dbHelper = new WebCamCamerasDb(ctx);
        try
        {
            dbHelper.open();
            ArrayList<CameraRow> arrCameras = (ArrayList<CameraRow>)dbHelper.fetchAllRows(false);
            for(int i = 0; i < arrCameras.size(); i++)
            {
                CameraRow row = arrCameras.get(i);
                String strCamDirName = BackgroundRecord.createDirNameForCameraRow(row);
                camNames.add(strCamDirName);
            }
        } finally
        {
            // Failures from close are swallowed so that they cannot replace the result or an
            // exception already in flight.
            try { dbHelper.close(); } catch(Exception ex) {}
        }
        return camNames;
    }
    

    /**
     * Returns null when supports rejects the key. Otherwise it always builds a response, with a
     * possibly empty body.
     */
    @Override
    public NanoHTTPD.Response serve(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo)
    {
        NanoHTTPD.Response res = null;
        if(supports(strKey, strAction, requestInfo))
        {
            StringBuilder buf = new StringBuilder();
            CgiAuthUtils.USER_TYPE user = (CgiAuthUtils.USER_TYPE)requestInfo.authInfo;
            // Callers below the VIEWER level get a 401 with a minimal body, and CgiAuthUtils adds
            // a header asking the client for credentials.
            if (user.getLevel() < CgiAuthUtils.USER_TYPE.VIEWER.getLevel())
            {
                buf.append("{ result : 0 }");
                res = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.UNAUTHORIZED, "text/html", buf.toString());
                CgiAuthUtils.addHeaderRequestAuth(res);
            } else
            {
                Context ctx = IpCamWebServerSingleton.getApplicationContext();
                // Without the upgrade, the body is just the localized string resource, with no
                // JSON structure.
                if(!UpgradeUtils.isUpgraded(ctx))
                {
                    res = NanoHTTPD.newFixedLengthResponse(ctx.getString(R.string.determine_type_upgrade));
                } else
                {
                    // The record path from these settings is the root that every branch below uses
                    // to find markers and to turn image paths into frame ids.
                    RecordSettings recordSettings = RecordSettings.getSingleton(ctx);
    
                    // Any other action skips every branch and reaches the final response with an
                    // empty buffer.
                    if(CgiAction.ACTION_GET.equals(strAction))
                    {
                        if (strKey.equals(KEY_LIST_RECENT_MOTION))
                        {
                            String strOutputType = requestInfo.parms.get("outputType");
                            // A missing outputType, or any value other than "html", selects the
                            // text listing.
                            if(!"html".equals(strOutputType))
                            {
                                buf.append("{ result : 1");
                                // The loop walks this array from its last element to its first, so
                                // the output lists markers in reverse of the order they are
                                // returned.
                                String[] arrEvents = MotionEventMarkers.getMotionEventMarkers(recordSettings.getRecordPath());
                                buf.append(",\r\n");
                                buf.append(" ").append(KEY_LIST_RECENT_MOTION).append(" : [\r\n");
                                StringBuilder bufDateTime = new StringBuilder();
                                StringBuilder bufName = new StringBuilder();
                                // j counts the entries already written, so a separator goes only
                                // between entries. With three events, i runs 2,1,0 and j runs
                                // 0,1,2, giving commas before the second and third entries. An
                                // empty array yields an empty list.
                                for(int i = arrEvents.length - 1, j = 0; i >= 0; i--, j++)
                                {
                                    String event = arrEvents[i];
                                    // Both buffers are cleared so that each getEventParts call
                                    // starts empty and nothing from the previous event can remain.
                                    bufDateTime.setLength(0);
                                    bufName.setLength(0);
                                    MotionEventMarkers.getEventParts(event, bufDateTime, bufName);
                                    
                                    if(j > 0)
                                        buf.append(",\r\n");
                                    buf.append("  { frameId : \"").append(event).append("\", dateTime : \"").append(bufDateTime).append("\", name : \"").append(bufName).append("\" }");
                                }    
                                buf.append("\r\n ]");
                                buf.append("\r\n}");
                            } else
                            {
                                // If loading, filling or generating the template throws, the
                                // exception is swallowed before anything is appended, so the reply
                                // body is empty.
                                try
                                {
                                    MiniTemplator t = MiniTemplator.buildFromStringContent
                                        (StringUtils.toString(IpCamWebServerSingleton.getSingleton().getCachedStaticContent("/templates/recent_motion_events.xhtml", 10 * 1024)));
                                    // The encoded viewer credentials are placed in the page so
                                    // that links it builds carry them.
                                    t.setVariable("webroot", "");
                                    t.setVariable("encUser", IpCamWebServerSingleton.getLoginInfo()._strViewerNameEncoded);
                                    t.setVariable("encPass", IpCamWebServerSingleton.getLoginInfo()._strViewerPwdEncoded);
                                    
                                    String[] arrEvents = MotionEventMarkers.getMotionEventMarkers(recordSettings.getRecordPath());
                                    // Same reverse order as the text listing. Each pass sets the
                                    // two variables and then adds one copy of the "event" block,
                                    // so the variables must be set before addBlock.
                                    for(int i = arrEvents.length - 1; i >= 0; i--)
                                    {
                                        String event = arrEvents[i];
                                        String strDescr = MotionEventMarkers.prettyPrintEventTitle(event, false, true);
                                        
                                        t.setVariable("motionFrameId", event);
                                        t.setVariable("eventTitle", strDescr);
                                        t.addBlock("event");
                                    }
                                    
                                    String strHtml = t.generateOutput();
                                    buf.append(strHtml);
                                } catch(Exception ex) { }                            
                            }
                        } else
                        if (strKey.equals(KEY_GET_MOTION_FRAME))
                        {
                            String strError = null;
                            String strMotionFrameId = requestInfo.parms.get("motionFrameId");
                            // A null or empty id stops the request before any tracker work.
                            if(StringUtils.isEmpty(strMotionFrameId))
                                strError = "motionFrameId is required";
                            else
                            if (strMotionFrameId.startsWith("..") || strMotionFrameId.endsWith("..") || strMotionFrameId.indexOf("../") >= 0)
                                strError = "motionFrameId is invalid";

                            // Starts as the requested id. It is replaced by the id of the frame
                            // reached after stepping, or kept as is when no step happens, in which
                            // case the reply describes the requested frame itself.
                            String strFrameId = strMotionFrameId;
                
                            // -99999 means no step direction was given
                            int iDir = StringUtils.toint(requestInfo.parms.get("direction"), -99999);
                            // Tracker work happens only when a direction was given and the id
                            // passed validation.
                            if((iDir != -99999) && (strError == null))
                            {
                                PlaybackTracker playbackTracker = null;
                                // The lock covers lookup, creation and stepping, so two requests
                                // with the same id cannot step one tracker at the same time.
                                synchronized(g_lruCachePlaybackTrackers)
                                {
                                    // The tracker is cached under the starting frame id, not the
                                    // frame it has reached. A later request with the same
                                    // motionFrameId and a direction therefore steps on from where
                                    // the previous request stopped.
                                    playbackTracker = g_lruCachePlaybackTrackers.get(strFrameId);
                                    if(playbackTracker == null)
                                    {
                                        Ptr<String> pDatePart = new Ptr<String>();
                                        Ptr<String> pCameraName = new Ptr<String>();
                                        Ptr<Integer> pHour = new Ptr<Integer>();
                                        Ptr<Integer> pMinute = new Ptr<Integer>();
                                        Ptr<String> pImageName = new Ptr<String>();
                
                                        // Splits the marker into its date folder, camera, hour,
                                        // minute and image name through the Ptr out-parameters. If
                                        // parsing fails, no tracker exists and no error is set, so
                                        // the reply describes the requested id unchanged.
                                        if(MotionEventMarkers.getMotionEventMarkerInfo(strMotionFrameId, pDatePart, pCameraName, pHour, pMinute, pImageName))
                                        {
                                            String strDatePart = pDatePart.get();
                                            String strCameraName = pCameraName.get();
                                            int iHour = pHour.get();
                                            int iMinute = pMinute.get();
                                            String strImageName = pImageName.get();
                                            
                                            playbackTracker = new PlaybackTracker(recordSettings);
                                            
                                            // Finds the position of the marker's date among the
                                            // tracker's date folders by comparing folder names;
                                            // the first match wins.
                                            int iDateIndex = -1;
                                            List<File> filesDate = playbackTracker.getFilesDate();
                                            for(int i = 0; i < filesDate.size(); i++)
                                            {
                                                if(strDatePart.equals(filesDate.get(i).getName()))
                                                {
                                                    iDateIndex = i;
                                                    break;
                                                }
                                            }
                
                                            // When the date is not found, the tracker is not
                                            // cached, so the next request with this id builds and
                                            // searches a new one.
                                            if(iDateIndex < 0)
                                            {
                                                strError = "frame not found";
                                            }
                
                                            if (strError == null)
                                            {
                                                // The search positions the tracker on the marker's
                                                // image before it is cached and stepped.
                                                playbackTracker.doSearch(strCameraName, iDateIndex, iHour, iMinute, strImageName);
                                                g_lruCachePlaybackTrackers.put(strFrameId, playbackTracker);
                                            }
                                        }
                                    }
                
                                    if ((playbackTracker != null) && (strError == null))
                                    {
                                        boolean bOk = true;
                                        // The sign of direction chooses the step direction and its
                                        // size gives the number of images. For example, -3 calls
                                        // imageStepBackward(3), and 0 steps nowhere and reports
                                        // the current frame.
                                        if(iDir > 0)
                                            bOk = playbackTracker.imageStepForward(iDir);
                                        else
                                        if(iDir < 0)
                                            bOk = playbackTracker.imageStepBackward(-iDir);
                                            
                                        // A failed step leaves the tracker cached at its current
                                        // position and replies with an error instead of a frame.
                                        if(!bOk)
                                        {
                                            strError = "no more data";
                                        }
                                    }
                
                                    if ((playbackTracker != null) && (strError == null))
                                    {                
                                        // The current image's absolute path is turned back into a
                                        // marker-style id relative to the record path. If there is
                                        // no current image, the id stays as requested.
                                        File fImage = playbackTracker.getCurrentImageFile();
                                        if(fImage != null)
                                        {
                                            String strFramePath = fImage.getAbsolutePath();
                                            strFrameId = MotionEventMarkers.getMotionEventMarkerFromFramePath(recordSettings.getRecordPath(), strFramePath);
                                        }
                                    }
                                }
                            }
                            
                            
                            // Builds the success reply with quoted keys. The frame id, date-time
                            // and name are passed through escapeJson because they come from the
                            // request or from file names.
                            if(strError == null)
                            {
                                StringBuilder bufDateTime = new StringBuilder();
                                StringBuilder bufName = new StringBuilder();
                                MotionEventMarkers.getEventParts(strFrameId, bufDateTime, bufName);
                
                                buf.append("{ \"result\" : 1,\r\n");
                                buf.append(" \"frameId\" : \"").append(escapeJson(strFrameId)).append("\",\r\n");
                                buf.append(" \"dateTime\" : \"").append(escapeJson(bufDateTime.toString())).append("\",\r\n");
                                buf.append(" \"name\" : \"").append(escapeJson(bufName.toString())).append("\",\r\n");
                                // The link points at the playback frame stream and carries the
                                // frame id and the encoded viewer credentials as query parameters.
                                String strImageLink = String.format("/v1/stream/playback_frame.jpg?frameId=%1$s&user=%2$s&pass=%3$s",
                                    strFrameId, IpCamWebServerSingleton.getLoginInfo()._strViewerNameEncoded, IpCamWebServerSingleton.getLoginInfo()._strViewerPwdEncoded);
                                buf.append(" \"imagePath\" : \"").append(escapeJson(strImageLink)).append("\"\r\n");
                                buf.append("}");
                            }
                            
                            // strError only ever holds one of the fixed messages set above.
                            if(strError != null)
                                buf.append("{ \"result\" : 0, \"error\" : \"").append(strError).append("\" }");
                                
                        } else
                        if (strKey.equals(KEY_GET_PLAYBACK_FRAME))
                        {
                            String strError = null;
                            // With no playbackId a new session starts under the current time in
                            // milliseconds, and the reply returns that id so that the client can
                            // send it back.
                            String strPlaybackId = requestInfo.parms.get("playbackId");
                            if(StringUtils.isEmpty(strPlaybackId))
                                strPlaybackId = StringUtils.toString(System.currentTimeMillis());
                            
                            String strFrameId = null;
                
                            // Without a direction, no tracker is touched and strFrameId stays
                            // null, so the request ends with "no more data". direction=0 returns
                            // the current frame without stepping.
                            int iDir = StringUtils.toint(requestInfo.parms.get("direction"), -99999);
                            if((iDir != -99999) && (strError == null))
                            {
                        		PlaybackTracker playbackTracker = null;
                                synchronized(g_lruCachePlaybackTrackers)
                                {
			                        playbackTracker = g_lruCachePlaybackTrackers.get(strPlaybackId);
	                                if(playbackTracker == null)
	                                {
                                        // A new session runs a default search over all camera
                                        // directories and is cached under the playback id. The
                                        // database read and the search run while the cache lock is
                                        // held.
                                        List<String> camNames = getCamNames(ctx);
                                        
                                        playbackTracker = new PlaybackTracker(recordSettings);
                                        PlaybackViewActivity.SearchUtil searchUtil = new PlaybackViewActivity.SearchUtil(recordSettings, camNames, playbackTracker);
                                        searchUtil._bFindDefaultSettings = true;
                                        searchUtil.doSearch();
                                        g_lruCachePlaybackTrackers.put(strPlaybackId, playbackTracker);
	                                }
	                                
                                    // Stepping follows the same sign rule as the motion-frame
                                    // branch: positive values go forward and negative values go
                                    // backward by their absolute value.
                                    if ((playbackTracker != null) && (strError == null))
                                    {
                                        boolean bOk = true;
                                        if(iDir > 0)
                                            bOk = playbackTracker.imageStepForward(iDir);
                                        else
                                        if(iDir < 0)
                                            bOk = playbackTracker.imageStepBackward(-iDir);
                                            
                                        if(!bOk)
                                        {
                                            strError = "no more data";
                                        }
                                    }
                
                                    if ((playbackTracker != null) && (strError == null))
                                    {                
                                        File fImage = playbackTracker.getCurrentImageFile();
                                        if(fImage != null)
                                        {
                                            String strFramePath = fImage.getAbsolutePath();
                                            strFrameId = MotionEventMarkers.getMotionEventMarkerFromFramePath(recordSettings.getRecordPath(), strFramePath);
                                        }
                                    }
                                }
                            }

                            // This one message covers three cases: no direction given, a failed
                            // step whose error is already set, and a tracker with no current
                            // image.
                            if(strFrameId == null)
                                strError = "no more data";
                            
                            if(strError == null)
                            {
                                StringBuilder bufDateTime = new StringBuilder();
                                StringBuilder bufName = new StringBuilder();
                                MotionEventMarkers.getEventParts(strFrameId, bufDateTime, bufName);
                
                                buf.append("{ \"result\" : 1,\r\n");
                                // Only playbackId is passed through escapeJson in this reply.
                                buf.append(" \"playbackId\" : \"").append(escapeJson(strPlaybackId)).append("\",\r\n");
                                buf.append(" \"dateTime\" : \"").append(bufDateTime).append("\",\r\n");
                                buf.append(" \"name\" : \"").append(bufName).append("\",\r\n");
                                String strImageLink = String.format("/v1/stream/playback_frame.jpg?frameId=%1$s&user=%2$s&pass=%3$s",
                                    strFrameId, IpCamWebServerSingleton.getLoginInfo()._strViewerNameEncoded, IpCamWebServerSingleton.getLoginInfo()._strViewerPwdEncoded);
                                buf.append(" \"imagePath\" : \"").append(strImageLink).append("\"\r\n");
                                buf.append("}");
                            }
                            
                            if(strError != null)
                                buf.append("{ \"result\" : 0, \"error\" : \"").append(strError).append("\" }");
                        } else
                        if (strKey.equals(KEY_PLAYBACK_SEARCH))
                        {
                            String strError = null;

                            // playbackId names the session to reuse; camera, date, hour and minute
                            // name an explicit search position.
                            String strPlaybackId = requestInfo.parms.get("playbackId");
                            
                            String strCameraDir = requestInfo.parms.get("camera");
                            int iDateIndex = StringUtils.toint(requestInfo.parms.get("date"), -1);
                            int iHourIndex = StringUtils.toint(requestInfo.parms.get("hour"), -1);
                            int iMinuteIndex = StringUtils.toint(requestInfo.parms.get("minute"), -1);
                            
                            // Any missing part forces a default search: an empty id or camera, or
                            // an index that is negative or that StringUtils.toint gives its
                            // default of -1. For example, camera, date and hour without minute
                            // start a default search.
                            boolean bNewSearch = (StringUtils.isEmpty(strPlaybackId) || 
                                                  StringUtils.isEmpty(strCameraDir) ||
                                                  (iDateIndex < 0) ||
                                                  (iHourIndex < 0) ||
                                                  (iMinuteIndex < 0));
                            
                            // Camera names are read from the database on every request, before the
                            // lock is taken.
                            List<String> camNames = getCamNames(ctx);
                            
                            PlaybackTracker playbackTracker = null;
                
                            String strFrameId = null;
                
                            if(strError == null)
                            {
                                // A generated id here means that bNewSearch is already true, so a
                                // fresh session always starts with a default search.
                                if(StringUtils.isEmpty(strPlaybackId))
                                    strPlaybackId = StringUtils.toString(System.currentTimeMillis());
                                
                                // Unlike the step branch, the tracker is created empty and cached
                                // at once under the lock. The search that fills it runs
                                // afterwards, outside the lock.
                                synchronized(g_lruCachePlaybackTrackers)
                                {
                                    playbackTracker = g_lruCachePlaybackTrackers.get(strPlaybackId);
                                    if(playbackTracker == null)
                                    {
                                        playbackTracker = new PlaybackTracker(recordSettings);
                                        g_lruCachePlaybackTrackers.put(strPlaybackId, playbackTracker);
                                    }
                                }
                                
                                // SearchUtil either finds default settings or is given the
                                // explicit position with a minute offset of 0. Its search
                                // positions the shared tracker either way.
                                PlaybackViewActivity.SearchUtil searchUtil = new PlaybackViewActivity.SearchUtil(recordSettings, camNames, playbackTracker);
                                if (bNewSearch)
                                {
                                    searchUtil._bFindDefaultSettings = true;
                                } else
                                {
                                    searchUtil._strCameraDirName = strCameraDir;
                                    searchUtil._iDateIndex = iDateIndex;
                                    searchUtil._iHourIndex = iHourIndex;
                                    searchUtil._iMinuteIndex = iMinuteIndex;
                                    searchUtil._iMinuteOffset = 0;
                                }

                                searchUtil.doSearch();

                                // The position is read back from SearchUtil, so that the JSON and
                                // the selected HTML options show where the search actually
                                // settled; after a default search these are the values it chose.
                                strCameraDir = searchUtil._strCameraDirName;
                                iDateIndex = searchUtil._iDateIndex;
                                iHourIndex = searchUtil._iHourIndex;
                                iMinuteIndex = searchUtil._iMinuteIndex;
                                
                                // The current image of the searched tracker becomes the frame id.
                                // If there is no image, the request ends with "no data found".
                                File fImage = playbackTracker.getCurrentImageFile();
                                if(fImage != null)
                                {
                                    String strFramePath = fImage.getAbsolutePath();
                                    strFrameId = MotionEventMarkers.getMotionEventMarkerFromFramePath(recordSettings.getRecordPath(), strFramePath);
                                }
                            }
                            
                            if((strError == null) && (strFrameId == null))
                                strError = "no data found";
                            
                            if(strError == null)
                            {
                                StringBuilder bufDateTime = new StringBuilder();
                                StringBuilder bufName = new StringBuilder();
                                MotionEventMarkers.getEventParts(strFrameId, bufDateTime, bufName);

                                // The link is built once and used by both the JSON and the HTML
                                // output.
                                String strImageLink = String.format("/v1/stream/playback_frame.jpg?frameId=%1$s&user=%2$s&pass=%3$s",
                                    strFrameId, IpCamWebServerSingleton.getLoginInfo()._strViewerNameEncoded, IpCamWebServerSingleton.getLoginInfo()._strViewerPwdEncoded);
                                
                                String strOutputType = requestInfo.parms.get("outputType");
                                if(!"html".equals(strOutputType))
                                {                                    
                                    buf.append("{ \"result\" : 1,\r\n");
                                    buf.append(" \"cameraDir\" : \"").append(escapeJson(strCameraDir)).append("\",\r\n");
                                    // The indices are written as quoted strings, for example
                                    // "dateIndex" : "2". A client sends them back as the date,
                                    // hour and minute parameters to repeat this exact search.
                                    buf.append(" \"dateIndex\" : \"").append(iDateIndex).append("\",\r\n");
                                    buf.append(" \"hourIndex\" : \"").append(iHourIndex).append("\",\r\n");
                                    buf.append(" \"minuteIndex\" : \"").append(iMinuteIndex).append("\",\r\n");
                                    buf.append(" \"playbackId\" : \"").append(escapeJson(strPlaybackId)).append("\",\r\n");
                                    buf.append(" \"dateTime\" : \"").append(bufDateTime).append("\",\r\n");
                                    buf.append(" \"name\" : \"").append(bufName).append("\",\r\n");
                                    buf.append(" \"imagePath\" : \"").append(strImageLink).append("\"\r\n");
                                    buf.append("}");
                                } else
                                {
                                    // Any exception from the template is swallowed before anything
                                    // is appended, leaving an empty body.
                                    try
                                    {
                                        MiniTemplator t = MiniTemplator.buildFromStringContent
                                            (StringUtils.toString(IpCamWebServerSingleton.getSingleton().getCachedStaticContent("/templates/playback_view.xhtml", 10 * 1024)));
                
                                        t.setVariable("webroot", "");
                                        t.setVariable("encUser", IpCamWebServerSingleton.getLoginInfo()._strViewerNameEncoded);
                                        t.setVariable("encPass", IpCamWebServerSingleton.getLoginInfo()._strViewerPwdEncoded);
                                        // The playback id may come straight from the request, so
                                        // it is HTML-encoded before it goes into the page.
                                        t.setVariable("playbackId", TextUtils.htmlEncode(strPlaybackId));
                
                                        t.setVariable("spanTitle", bufDateTime + " - " + bufName);
                                        // The link is inserted with surrounding double quotes.
                                        t.setVariable("strImagePath", strImageLink == null ? "null" : ("\"" + strImageLink + "\""));

                                        {
                                            // Each camera directory becomes one "optionCamera"
                                            // block, and only the one equal to the searched camera
                                            // gets "selected".
                                            for( String strName : camNames)
                                            {
                                                t.setVariable("cameraDir", strName);
                                                t.setVariable("selected", strName.equals(strCameraDir) ? "selected" : "");
                                                t.addBlock("optionCamera");
                                            }
                                        }
                                        
                                        // Date options use their list position as the value, which
                                        // matches the dateIndex the search uses. The option at
                                        // iDateIndex is marked selected.
                                        if (playbackTracker != null)
                                        {                                    
                                            List<String> arrDates = playbackTracker.getFilenamesDate();
                                            for(int i = 0; i < arrDates.size(); i++)
                                            {
                                                String strDate = arrDates.get(i);
                                                t.setVariable("dateValue", i);
                                                t.setVariable("selected", i == iDateIndex ? "selected" : "");
                                                t.setVariable("dateName", strDate);
                                                t.addBlock("optionDate"); 
                                            }
                                        }
                                        
                                        {
                                            // Hour options come from the resource arrays.
                                            // Selection compares the list position i with
                                            // iHourIndex, so the hour index is a position in this
                                            // list, not the hour value itself.
                                            List<SpinnerUtils.Option<String>> hours = SpinnerUtils.loadSpinnerOptions
                                                (ctx, R.array.playback_hour_entries, R.array.playback_hour_values, String.class);
                                            for(int i = 0; i < hours.size(); i++)
                                            {
                                                SpinnerUtils.Option<String> option = hours.get(i);
                                                
                                                t.setVariable("hourValue", option.value);
                                                t.setVariable("selected", i == iHourIndex ? "selected" : "");
                                                t.setVariable("hourName", option.label);
                                                t.addBlock("optionHour"); 
                                            }
                                        }
                
                                        {
                                            // Minute options follow the same rule: iMinuteIndex is
                                            // a position in the resource list, and the option
                                            // value comes from the values array.
                                            List<SpinnerUtils.Option<String>> minutes = SpinnerUtils.loadSpinnerOptions
                                                (ctx, R.array.playback_minute_entries, R.array.playback_minute_values, String.class);
                                            for(int i = 0; i < minutes.size(); i++)
                                            {
                                                SpinnerUtils.Option<String> option = minutes.get(i);
                                                
                                                t.setVariable("minuteValue", option.value);
                                                t.setVariable("selected", i == iMinuteIndex ? "selected" : "");
                                                t.setVariable("minuteName", option.label);
                                                t.addBlock("optionMinute"); 
                                            }
                                        }
                
                                        String strHtml = t.generateOutput();
                                        buf.append(strHtml);
                                    } catch(Exception ex) { }
                                }
                            }
                            
                            // Only "no data found" can reach this point, since strError is set
                            // nowhere else in this branch.
                            if(strError != null)
                                buf.append("{ \"result\" : 0, \"error\" : \"").append(strError).append("\" }");
                        }
                    }
                    // Every path except the unauthorized and not-upgraded replies ends here.
                    // NanoHTTPD's single-argument newFixedLengthResponse sends status 200 with
                    // text/html, so error replies also go out as 200.
                    res = NanoHTTPD.newFixedLengthResponse(buf.toString());
                }
            }
        }
        // Stays null only when supports rejected the key.
        return res;
    }

}
