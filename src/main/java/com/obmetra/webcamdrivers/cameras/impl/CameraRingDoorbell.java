/*
 * Fetches still snapshots from a cloud doorbell camera over HTTPS and keeps all login state
 * (hardware id, access and refresh tokens, expiry, session token) in the account's
 * HostInfoPersisted record. getSession builds that state lazily: a password grant with an optional
 * 2FA code gives tokens, clients_api/session turns the access token into a session token, and a
 * refresh-token grant or a new login is tried when that fails. The GET, JSON POST/PUT and image
 * helpers attach the bearer token, hardware id and session. Each retries once after a 401 on a
 * stored session. getSnapshot chains camera lookup, snapshot timestamps, refresh requests and the
 * image download, then saves the record.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.common.Tuple;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.ParamUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.HostInfoPersisted;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraRingDoorbell extends CameraInterface.Stub
{
    /**
     * Snapshot age limits used by getSnapshot: 60000 ms (one minute) while the camera is in the
     * foreground, five times that (300000 ms) in the background.
     */
    static final long REFRESH_MILLIS_VISIBLE = 60000;
    static final long REFRESH_MILLIS_INVISIBLE = REFRESH_MILLIS_VISIBLE * 5;
    static final String API_VERSION = "11"; 
    
    /**
     * 2FA code handed in by set2faCode; while it is non-null, createAccessTokenUsingOtp skips the
     * plain login and sends the code directly.
     */
    String _strNext2faCode = null;
    /**
     * Set while the camera's settings are tested; only then is a plain password login sent.
     */
    boolean _bIsTesting;
    /**
     * Once resolved by getCameraId, this id is returned on every later call without any network
     * request.
     */
    String _strCameraId = null;
    /**
     * Gate for the update_all refresh request: cleared when a refresh is accepted with 204 and set
     * again only after a new image is downloaded, so at most one refresh is requested between
     * downloads.
     */
    boolean _bWaitingRefreshSnapshot = true;
    /**
     * Local clock time of the last successful image download; 0 means nothing has been downloaded
     * yet, which forces a refresh request in getSnapshot.
     */
    long _lbitmapCachedTimestamp = 0;
    
    public static final String CAMERA_RING_CAMERA = "Ring Camera";
    static final int CAPABILITIES = 17;
    
    private static final boolean DEBUG = false;
    
    /**
     * Maps a single make/model pair onto this driver's CAMERA_RING_CAMERA name.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Ring", "Ring Doorbell", CAMERA_RING_CAMERA),
        };
    }
    
    /**
     * strUrlRoot is ignored: the root is always the fixed API host, whatever was entered in the IP
     * field.
     */
    public CameraRingDoorbell(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(provider, "https://api.ring.com", strUsername, strPassword);
    }

    @Override
    public HostInfo getHostInfo()
    {
        // Because the root is fixed, only the username tells accounts apart, so each account gets
        // its own HostInfo and its own persisted token record.
        return HostInfo.getHostInfo(m_strUrlRoot + "/" + getUsername(), getClass());
    }

    @Override
    public HostInfoPersisted getPersistedInfo()
    {
        return getHostInfo().getPersistedInfo(m_strUrlRoot, getUsername(), getPassword());
    }

    private String getPersistedHardwareId(HostInfoPersisted persisted)
    {
        return persisted.getValue("hardwareId");
    }
    
    public void setPersistedHardwareId(HostInfoPersisted persisted, String strHardwareId)
    {
        persisted.setValue("hardwareId", strHardwareId);
    }

    private String getPersistedSession(HostInfoPersisted persisted)
    {
        return persisted.getValue("session");
    }
    
    private void setPersistedSession(HostInfoPersisted persisted, String strSession)
    {
        persisted.setValue("session", strSession);
    }

    private String getPersistedAccessToken(HostInfoPersisted persisted)
    {
        return persisted.getValue("access_token");
    }
    
    private void setPersistedAccessToken(HostInfoPersisted persisted, String strAccessToken)
    {
        persisted.setValue("access_token", strAccessToken);
    }
    
    private String getPersistedRefreshToken(HostInfoPersisted persisted)
    {
        return persisted.getValue("refresh_token");
    }
    
    private void setPersistedRefreshToken(HostInfoPersisted persisted, String strRefreshToken)
    {
        persisted.setValue("refresh_token", strRefreshToken);
    }

    private long getPersistedExpiresAtMillis(HostInfoPersisted persisted)
    {
        return StringUtils.tolong(persisted.getValue("expiresAtMillis"));
    }

    public void setPersistedExpiresAtMillis(HostInfoPersisted persisted, long lMillis)
    {
        persisted.setValue("expiresAtMillis", Long.toString(lMillis));
    }

    /**
     * Parses an OAuth token response. All three fields are read before anything is stored, so a
     * reply that lacks refresh_token or expires_in makes getString throw and nothing is persisted.
     */
    private String saveOAuthResponse(HostInfoPersisted persisted, String str)
    {
        String strAccessToken = null;
        try
        {
            JSONObject ret = new JSONObject(str);
            
            strAccessToken = ret.getString("access_token");
            final String strRefreshToken = ret.getString("refresh_token");
            final int nExpiresIn = ret.getInt("expires_in");
            
            if (strAccessToken != null)
            {
                setPersistedAccessToken(persisted, strAccessToken);
                setPersistedRefreshToken(persisted, strRefreshToken);
                // expires_in is in seconds, e.g. 3600 gives an expiry of now + 3600000 ms.
                setPersistedExpiresAtMillis(persisted, System.currentTimeMillis() + nExpiresIn * 1000);
            }
        }
        catch (JSONException e)
        {
            Log.d(TAG, "saveOAuthResponse parsing failed", e);
        }
        
        return strAccessToken;
    }
    
    /**
     * Runs the password grant, adding the 2FA headers when a code is pending, and returns the new
     * access token or null. On first use it generates a random hardware id and persists it;
     * createSession and every API call reuse that same id.
     */
    private String createAccessTokenUsingOtp(HostInfoPersisted persisted)
    {
        String strAccessToken = null;
        
        String strHardwareId = getPersistedHardwareId(persisted);
        if (strHardwareId == null)
        {
            strHardwareId = UUID.randomUUID().toString();
            setPersistedHardwareId(persisted, strHardwareId);
        }
        
        ArrayList<Header> headers = new ArrayList<Header>();

        headers.add(new Header("content-type", "application/json"));
        
        final String BODY_FORMAT =
                "{" +
                "\"client_id\": \"YOUR_CLIENT_ID\"," +
                " \"grant_type\": \"password\"," +
                " \"password\": \"%1$s\"," +
                " \"scope\": \"client\"," +
                " \"username\": \"%2$s\""
                + "}";
        final String strBody = String.format(BODY_FORMAT, getPassword(), getUsername());
        
        String strUrlResponse = null;
        int nLastResponseCode = 0;
        
        // The plain login is sent only while testing and with no pending code; in every other case
        // the code behaves as if the server had answered 412 Precondition Failed, which it treats
        // as a request for a 2FA code.
        if (_strNext2faCode != null || !_bIsTesting)
            nLastResponseCode = 412;
        else
        {
            strUrlResponse = WebCamUtils.postWebCamTextManual("https://oauth.ring.com/oauth/token", null, null, headers, 15000, strBody);
            nLastResponseCode = WebCamUtils.getLastUrlResponse().getStatusCode();
        }
        
        // With no code available nothing more is sent: the shared last-response object is
        // overwritten via set(null, -1, -9305, null), strUrlResponse stays null and the method
        // returns null.
        if (nLastResponseCode == 412 && _strNext2faCode == null)
            WebCamUtils.getLastUrlResponse().set(null, -1, -9305, null);
        else if (nLastResponseCode == 412 && _strNext2faCode != null)
        {
            // Resends the same password body, now with the 2FA code and the persisted hardware id
            // as headers.
            headers.add(new Header("2fa-support", "true"));
            headers.add(new Header("2fa-code", _strNext2faCode));
            headers.add(new Header("hardware_id", strHardwareId));
            strUrlResponse = WebCamUtils.postWebCamTextManual("https://oauth.ring.com/oauth/token", null, null, headers, 15000, strBody);
            @SuppressWarnings("unused")
            final int nStatusCode = WebCamUtils.getLastUrlResponse().getStatusCode();
            
            // after the 2fa code is used, need a new one
            _strNext2faCode = null;
        }
        
        // strUrlResponse is null when the request failed or was never sent, and then no tokens are
        // stored.
        if (strUrlResponse != null)
            strAccessToken = saveOAuthResponse(persisted, strUrlResponse);
        
        return strAccessToken;
    }
    
    /**
     * Exchanges the stored refresh token for new tokens; saveOAuthResponse overwrites the stored
     * access and refresh tokens and expiry on success.
     */
    private String createAccessTokenUsingRefreshToken(HostInfoPersisted persisted)
    {
        String strAccessToken = null;
        String strRefreshToken = getPersistedRefreshToken(persisted);
        
        ArrayList<Header> headers = new ArrayList<Header>();

        headers.add(new Header("content-type", "application/json"));
        
        final String BODY_FORMAT =
                "{" +
                "\"client_id\": \"YOUR_CLIENT_ID\"," +
                " \"grant_type\": \"refresh_token\"," +
                " \"refresh_token\": \"%1$s\"," +
                " \"scope\": \"client\""
                + "}";
        final String strBody = String.format(BODY_FORMAT, strRefreshToken);
        
        String strUrlResponse = WebCamUtils.postWebCamTextManual("https://oauth.ring.com/oauth/token", null, null, headers, 15000, strBody);
        @SuppressWarnings("unused")
        final int nStatusCode = WebCamUtils.getLastUrlResponse().getStatusCode();
        if (strUrlResponse != null)
            strAccessToken = saveOAuthResponse(persisted, strUrlResponse);
        
        return strAccessToken;
    }

    /**
     * Registers the persisted hardware id under the current access token and, only on 201 Created,
     * stores and returns profile.authentication_token as the session token.
     */
    private String createSession(HostInfoPersisted persisted)
    {
        String strSession = null;
        
        final String strHardwareId = getPersistedHardwareId(persisted);
        final String strAccessToken = getPersistedAccessToken(persisted);
        
        ArrayList<Header> headers = new ArrayList<Header>();

        headers.add(new Header("content-type", "application/json"));
        headers.add(new Header("authorization", "Bearer " + strAccessToken));
        
        final String BODY_FORMAT =
                "{" +
                "\"device\":" +
                "{" +
                "\"hardware_id\":\"%1$s\"," +
                "\"metadata\":{" +
                "\"api_version\":\"%2$s\"," +
                "\"device_model\":\"ring-client-api\"" +
                "}," +
                "\"os\":\"android\"" +
                "}" +
                "}";
        final String strBody = String.format(BODY_FORMAT, strHardwareId, API_VERSION);
        
        String strUrlResponse = WebCamUtils.postWebCamTextManual("https://api.ring.com/clients_api/session", null, null, headers, 15000, strBody);
        
        final int nStatusCode = WebCamUtils.getLastUrlResponse().getStatusCode();
        
        // 401 means the access token was rejected, so it is cleared and the next getSession
        // performs a new login. On 429 Too Many Requests it waits one second but still returns
        // null, so the caller decides whether to try again.
        if (nStatusCode == 401)
            setPersistedAccessToken(persisted, null);
        else if (nStatusCode == 429)
            ThreadUtils.sleep(1000);
        else if (nStatusCode == 201)
        {
            try
            {
                JSONObject ret = new JSONObject(strUrlResponse);
                
                ret = ret.getJSONObject("profile");
                strSession = ret.getString("authentication_token");
                if (strSession != null)
                    setPersistedSession(persisted, strSession);
            }
            catch (JSONException e)
            {
                Log.d(TAG, "createSession parsing failed", e);
            }
        }
        
        return strSession;
    }
    
    /**
     * Returns a usable session token or null. With no stored access token it logs in first and
     * clears any old session, because that session belonged to the previous token. A stored
     * session is returned without checking it. Otherwise a session is created; if that fails with
     * an older token (bDelete true), the refresh grant is tried. If there is still no session and
     * the camera is being tested, a full login follows.
     */
    private String getSession(HostInfoPersisted persisted)
    {
        boolean bDelete = true;
        String strAccessToken = getPersistedAccessToken(persisted);
        if (strAccessToken == null)
        {
            strAccessToken = createAccessTokenUsingOtp(persisted);
            setPersistedSession(persisted, null);
            if (strAccessToken == null)
                return null;
            
            // The token was just created, so the refresh-token fallback below is skipped.
            bDelete = false;
        }
        
        String strSession = getPersistedSession(persisted);
        if (strSession != null)
            return strSession;
            
        if (strAccessToken != null)
        {
            strSession = createSession(persisted);
            
            if (strSession == null && bDelete)
            {
                if (getPersistedRefreshToken(persisted) != null)
                    if (createAccessTokenUsingRefreshToken(persisted) != null)
                        strSession = createSession(persisted);
            }

            if (strSession == null && _bIsTesting)
            {
                if (createAccessTokenUsingOtp(persisted) != null)
                    strSession = createSession(persisted);
            }
        }
        
        return strSession;
    }
    
    /**
     * Authenticated GET that returns the response text. bDelete is false only when the session
     * came from storage, because only such a session can be stale.
     */
    private String doGetCall(HostInfoPersisted persisted, String strEndpoint)
    {
        String strRet = null;
        boolean bDelete = true;
        String strSession = getPersistedSession(persisted);
        if (strSession != null)
            bDelete = false;
        else
            strSession = getSession(persisted);
        if (strSession != null)
        {
            final String strAccessToken = getPersistedAccessToken(persisted);
            final String strHardwareId = getPersistedHardwareId(persisted);
            
            ArrayList<Header> headers = new ArrayList<Header>();

            headers.add(new Header("authorization", "Bearer " + strAccessToken));
            headers.add(new Header("hardware_id", strHardwareId));
            headers.add(new Header("User-Agent", "android:com.ringapp"));
            
            ArrayList<Tuple> params = new ArrayList<Tuple>();
            params.add(new Tuple("api_version", API_VERSION));
            params.add(new Tuple("auth_token", strSession));
            // The session and API version travel as query parameters, e.g.
            // endpoint?api_version=11&auth_token=<session>.
            final String strParams = ParamUtils.toQueryString(params);

            final String strUrl = strEndpoint + "?" + strParams;
            
            strRet = WebCamUtils.loadWebCamTextManual(strUrl, null, null, headers, 15000);
            
            // A 401 on a stored session clears it and calls again once. The recursive call has no
            // stored session, so it gets a fresh one from getSession, runs with bDelete true and
            // cannot retry again.
            if (WebCamUtils.getLastUrlResponse().getStatusCode() == 401 && !bDelete)
            {
                setPersistedSession(persisted, null);
                strRet = doGetCall(persisted, strEndpoint);
            }
        }
        
        return strRet;
    }
    
    /**
     * JSON counterpart of doGetCall: api_version and auth_token are added to the given body
     * fields, the HTTP method is chosen by strMethod, and the same one-time 401 retry applies.
     */
    private String doPostPutJsonCall(HostInfoPersisted persisted, String strMethod, String strEndpoint, Map<String, Object> bodyParams) throws JSONException
    {
        String strRet = null;
        boolean bDelete = true;
        String strSession = getPersistedSession(persisted);
        if (strSession != null)
            bDelete = false;
        else
            strSession = getSession(persisted);
        if (strSession != null)
        {
            final String strAccessToken = getPersistedAccessToken(persisted);
            final String strHardwareId = getPersistedHardwareId(persisted);
            
            ArrayList<Header> headers = new ArrayList<Header>();

            headers.add(new Header("authorization", "Bearer " + strAccessToken));
            headers.add(new Header("hardware_id", strHardwareId));
            headers.add(new Header("User-Agent", "android:com.ringapp"));
            headers.add(new Header("content-type", "application/json"));
            
            JSONObject jsonBody = new JSONObject(bodyParams);
            jsonBody.put("api_version", API_VERSION);
            jsonBody.put("auth_token", strSession);
            final String strBody = jsonBody.toString();
            
            try
            {
                // The method override is shared state in WebCamUtils. The finally block resets it
                // so later posts go out as plain POST, even after an exception.
                WebCamUtils.setMethodOverride(strMethod);
                strRet = WebCamUtils.postWebCamTextManual(strEndpoint, null, null, headers, 15000, strBody);
            }
            finally
            {
                WebCamUtils.setMethodOverride(null);
            }
            
            if (WebCamUtils.getLastUrlResponse().getStatusCode() == 401 && !bDelete)
            {
                setPersistedSession(persisted, null);
                strRet = doPostPutJsonCall(persisted, strMethod, strEndpoint, bodyParams);
            }
        }
        
        return strRet;
    }

    /**
     * Finds the camera id by scanning the ring_devices JSON as text. Stick-up cams are collected
     * before doorbots, each entry as an id with its description.
     */
    private String getCameraId(HostInfoPersisted persisted)
    {
        if (_strCameraId != null)
            return _strCameraId;
            
        final String strSession = getSession(persisted);
        if (strSession != null)
        {
            final String strDevices = doGetCall(persisted, "https://api.ring.com/clients_api/ring_devices");
            if (strDevices != null)
            {
                ArrayList<Tuple<String, String>> idList = new ArrayList<Tuple<String,String>>();
                
                final String START_STICKUP = "\"stickup_cams\":[", END_STICKUP = "],";
                String strStickUps = StringUtils.getValueBetween(strDevices, START_STICKUP, END_STICKUP);
                // pos carries the scan position between calls, so each pass reads the next id and
                // description pair. The loop ends when either one is not found.
                Ptr<Integer> pos = new Ptr<Integer>(0);
                while (strStickUps != null)
                {
                    final String START_ID = "{\"id\":", END_ID = ",", START_DESCRIPTION = "\"description\":\"", END_FIELD = "\",";
                    String strId = StringUtils.getValueBetween(strStickUps, START_ID, END_ID, pos);
                    String strDescription = StringUtils.getValueBetween(strStickUps, START_DESCRIPTION, END_FIELD, pos);
                    if (strId != null && strDescription != null)
                        idList.add(new Tuple<String, String>(strId, strDescription));
                    else
                        break;
                }

                final String START_DOORBOTS = "\"doorbots\":[", END_DOORBOTS = "],";
                String strDoorbots = StringUtils.getValueBetween(strDevices, START_DOORBOTS, END_DOORBOTS);
                Ptr<Integer> pos2 = new Ptr<Integer>(0);
                while (strDoorbots != null)
                {
                    final String START_ID = "{\"id\":", END_ID = ",", START_DESCRIPTION = "\"description\":\"", END_FIELD = "\",";
                    String strId = StringUtils.getValueBetween(strDoorbots, START_ID, END_ID, pos2);
                    String strDescription = StringUtils.getValueBetween(strDoorbots, START_DESCRIPTION, END_FIELD, pos2);
                    if (strId != null && strDescription != null)
                        idList.add(new Tuple<String, String>(strId, strDescription));
                    else
                        break;
                }

                // An empty Ch.# field picks the first id found. Otherwise the description must
                // equal Ch.# exactly, and the last matching entry wins because the loop does not
                // stop at a match. With no match the id stays null and the lookup runs again on
                // the next call.
                if (idList.size() > 0)
                {
                    if (StringUtils.isEmpty(m_strCamInstance))
                        _strCameraId = idList.get(0).get();
                    else
                    {
                        for (Tuple<String, String> t : idList)
                        {
                            if (StringUtils.equals(m_strCamInstance, t.get2()))
                                _strCameraId = t.get();
                        }
                    }
                }
            }
        }
        
        return _strCameraId;
    }
    
    /**
     * Image version of doGetCall: the same headers and query parameters, the bitmap is scaled by
     * getScaleDown(true), and the same single 401 retry applies.
     */
    private Bitmap doGetImage(HostInfoPersisted persisted, String strEndpoint)
    {
        Bitmap bitmap = null;
        boolean bDelete = true;
        String strSession = getPersistedSession(persisted);
        if (strSession != null)
            bDelete = false;
        else
            strSession = getSession(persisted);
        if (strSession != null)
        {
            final String strAccessToken = getPersistedAccessToken(persisted);
            final String strHardwareId = getPersistedHardwareId(persisted);
            
            ArrayList<Header> headers = new ArrayList<Header>();
    
            headers.add(new Header("authorization", "Bearer " + strAccessToken));
            headers.add(new Header("hardware_id", strHardwareId));
            headers.add(new Header("User-Agent", "android:com.ringapp"));
            
            ArrayList<Tuple> params = new ArrayList<Tuple>();
            params.add(new Tuple("api_version", API_VERSION));
            params.add(new Tuple("auth_token", strSession));
            final String strParams = ParamUtils.toQueryString(params);
            final String strUrl = strEndpoint + "?" + strParams;
            
            bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, getScaleState().getScaleDown(true), null, headers);
            
            if (WebCamUtils.getLastUrlResponse().getStatusCode() == 401 && !bDelete)
            {
                setPersistedSession(persisted, null);
                bitmap = doGetImage(persisted, strEndpoint);
            }
        }
        
        return bitmap;
    }
    
    /**
     * Posts the camera id, cuts out the object that starts with this doorbot_id, and returns the
     * text after "timestamp": up to the end of that object. For example
     * {"doorbot_id":42,"timestamp":5000} gives "5000"; null when the id is absent.
     */
    private String getLastSnapshotTimestamp(HostInfoPersisted persisted, String strId) throws JSONException
    {
        Map<String, Object> map = new HashMap<String, Object>();
        ArrayList<Integer> idsList = new ArrayList<Integer>();
        idsList.add(StringUtils.toInteger(strId));
        map.put("doorbot_ids", idsList);
        final String strBody = doPostPutJsonCall(persisted, "POST", "https://api.ring.com/clients_api/snapshots/timestamps", map);
        String strPayload = StringUtils.getValueBetween(strBody, "{\"doorbot_id\":" + strId + ",", "}");
        return StringUtils.getValueBetween(strPayload, "\"timestamp\":", null);
    }
    
    private Bitmap getSnapshot(boolean bForeground)
    {
        Bitmap bitmap = null;

        HostInfoPersisted persisted = getPersistedInfo();
        
        final String strId = getCameraId(persisted);
        if (strId != null)
        {
            try
            {
                String strTimestamp = getLastSnapshotTimestamp(persisted, strId);
                long lTimestamp = StringUtils.tolong(strTimestamp, 0);
                
                // Picks the age limit: 60 s in the foreground, 300 s in the background.
                final long lRefreshTimeMillis = bForeground ? REFRESH_MILLIS_VISIBLE : REFRESH_MILLIS_INVISIBLE;
                
                // A refresh is requested when there is no timestamp, no image has been downloaded
                // yet, or the snapshot is older than the limit, and only if no refresh is already
                // pending. For example, in the foreground a snapshot 90000 ms old exceeds 60000,
                // so a refresh is sent.
                if ((strTimestamp == null || _lbitmapCachedTimestamp == 0 || System.currentTimeMillis() - lTimestamp > lRefreshTimeMillis) && _bWaitingRefreshSnapshot)
                {
                    Map<String, Object> params = new HashMap<String, Object>();
                    ArrayList<Integer> idsList = new ArrayList<Integer>();
                    idsList.add(StringUtils.toInteger(strId));
                    params.put("doorbot_ids", idsList);
                    params.put("refresh", true);
                    doPostPutJsonCall(persisted, "PUT", "https://api.ring.com/clients_api/snapshots/update_all", params);
                    // 204 No Content marks the refresh as accepted, which blocks further refresh
                    // requests until a new image arrives.
                    if (WebCamUtils.getLastUrlResponse().getStatusCode() == 204)
	                    _bWaitingRefreshSnapshot = false;
                }
                
	            if (WebCamUtils.isThreadCancelled())
	                return null;
	            
                // With no timestamp yet, it polls up to five times at one-second intervals and
                // checks for cancellation before each request.
                if (strTimestamp == null)
                {
                    for (int ii = 0; ii < 5; ++ii)
                    {
                        ThreadUtils.sleep(1000);
                        if (WebCamUtils.isThreadCancelled())
                            return null;
                        strTimestamp = getLastSnapshotTimestamp(persisted, strId);
                        lTimestamp = StringUtils.tolong(strTimestamp, 0);
                        if (strTimestamp != null)
                            break;
                    }
                }
                
	            // The image is downloaded only when the server timestamp is above the stored
	            // value. Otherwise the last bitmap kept in LastBitmapCache for this root URL is
	            // returned.
	            if (lTimestamp > 0 && lTimestamp > _lbitmapCachedTimestamp)
	            {
    	            // snapshot
    	            final String URL_FORMAT = "https://api.ring.com/clients_api/snapshots/image/%1$s";
    	            bitmap = doGetImage(persisted, String.format(URL_FORMAT, strId));
    	            if (bitmap != null)
    	            {
    	                // Stores the local time of the download and re-arms the refresh gate for
    	                // the next cycle.
    	                _lbitmapCachedTimestamp = System.currentTimeMillis();
                        _bWaitingRefreshSnapshot = true;
    	            }
	            }
	            else
                    bitmap = LastBitmapCache.getLastBitmap(getUrlRoot());
            }
            catch (JSONException e)
            {
                Log.d(TAG, "getSnapshot failed", e);
            }
        }
        
        // save in case _strSession changed
        persisted.save();
        
        return bitmap;
    }
    
    @Override
    public Bitmap getBitmap(int nFrameMillis, int nImageBufferKBytes, boolean bForegroundHint)
    {
        // The frame-interval and buffer arguments are not used; only the foreground hint matters.
        return getSnapshot(bForegroundHint);
    }
    
    /**
     * Stores the code and runs getSession at once, returning whether a session was obtained, and
     * saves the record. The code is sent only if getSession reaches createAccessTokenUsingOtp,
     * i.e. when no access token is stored or during the testing fallback.
     */
    @Override
    public boolean set2faCode(String strNext2faCode)
    {
        _strNext2faCode = strNext2faCode;
        HostInfoPersisted persisted = getPersistedInfo();
        String _strSession = getSession(persisted);
        persisted.save();
        return _strSession != null;
    }

    /**
     * Registers this driver with the CAPABILITIES flags and gives the setup hint shown to the
     * user.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strModel)
        {
            super(strMake, strModel, CAPABILITIES);
        }
        
        @Override
        public String getComment()
        {
            return "Enter 'api.ring.com' in IP field. Enter camera name in Ch.# field. Press Test to enter 2FA code once. Test may fail if no snapshots are available.";
        }
        
        @Override
        public boolean isDvr()
        {
            // Reports the device as a DVR.
            return true;
        }
    }
}
