/*
 * Builds the still-image URL that the MJPEG base class fetches for a cloud-hosted camera. With no
 * username, the instance string is treated as a public share token. The public stream page is
 * read, falling back to an older page on a 404 or no status, and a share password login is used
 * when needed, after which a uuid and image host are scraped from the response. With a username,
 * an email/password login builds cookie headers once, then the account's camera list is searched
 * by position for the uuid and host. The cookie headers in _headers and the login time are shared
 * state, cleared by resetPaths and renewed by resetPathsIfNeeded after 15 minutes.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;

public class CameraNestWebsite extends CameraStubMjpeg
{
    public final static String CAMERA_NEST_WEBSITE = "Nest Cam";

    static final int CAPABILITIES = 17;


    /**
     * Time of the last account login, read by resetPathsIfNeeded; only the username path sets it.
     */
    long _lLastLoginMillis;


    public CameraNestWebsite(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
    {

        // The caller's URL root is not used; the service root is fixed, and getUrlRoot tells
        // cameras apart by user and instance.
        super(cameraProvider, "https://www.nest.com", strUsername, strPassword);


        setHttpVersion("1.1");
    }

    @Override
    public String getUrlRoot()
    {
        // Built on first call and cached in m_strCamHash; user "user1" with instance "2", for
        // example, gives root/user1/2.
        if (m_strCamHash == null)
        {
            m_strCamHash = m_strUrlRoot + "/" + getUsername() + "/" + getCamInstance();
        }

        return m_strCamHash;
    }

    void resetPaths(boolean bResetJpeg, boolean bResetMjpeg)
    {
        // Drops shared host state for the service root and the audio paths; clearing _headers
        // forces a fresh login on the next getJpegUrl.
        HostInfo.close(m_strUrlRoot);

        resetAudioPathsFfmpeg();

        _headers = null;


        super.resetPaths(bResetJpeg, bResetMjpeg);
    }

    void resetPathsIfNeeded()
    {
        // 1,800,000 millis in 30 minutes
        if (_headers != null && System.currentTimeMillis() - _lLastLoginMillis > 1800000 / 2)
        {
            // Half of 30 minutes is 900,000 ms, so a login made at time 0 is discarded on the
            // first request after 15 minutes; nothing is reset while no headers exist.
            resetPaths(true, true);
        }
    }

    @Override
    protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        String strUrl = null;

        // The instance string is the default uuid; the branches below may replace it with one read
        // from a response.
        String strUuid = m_strCamInstance;

        // An empty username selects the public share path, which uses the instance string as the
        // share token.
        if (StringUtils.isEmpty(getUsername()))
        {
            String strUrlOld = "https://video.nest.com/live/" + m_strCamInstance;

            String strResponse = null;


            // The live-streams API is tried first; the older page is loaded only when that request
            // returns 404 or no status.
            strResponse = WebCamUtils.loadWebCamTextManual("https://www-video.nest.com/api/live-streams/" + m_strCamInstance, null, null, 15000);

            if (WebCamUtils.getLastUrlResponse().getStatusCode() == 404 || WebCamUtils.getLastUrlResponse().getStatusCode() <= 0)
            {
                try
                {
                    // Both thread-local settings apply only to the fallback request and are
                    // restored to 1.0 and false in finally, even if the load throws.
                    WebCamUtils.setThreadLocalHttpVersion("1.1");
                    WebCamUtils.setReadResponseEvenWithError(true);

                    strResponse = WebCamUtils.loadWebCamTextManual(strUrlOld, null, null, 15000);
                }
                finally
                {
                    WebCamUtils.setThreadLocalHttpVersion("1.0");
                    WebCamUtils.setReadResponseEvenWithError(false);
                }
            }

            // A 401 means the share needs a password; with no password, no URL can be built.
            if (WebCamUtils.getLastUrlResponse().getStatusCode() == 401)
            {
                if (StringUtils.isEmpty(getPassword()))
                {
                    return null;
                }

                String strHostPostFix = "https://video.nest.com/api/dropcam/share.login";
                String strPost = String.format("password=%1$s&token=%2$s", getPasswordUrlEncoded(), m_strCamInstance);

                strResponse = WebCamUtils.postWebCamTextManual(strHostPostFix, null, null, null, 15000, strPost);


                // The share login reply holds a session token that becomes the website_2 cookie; a
                // missing token is reported to the caller as a 401.
                String strSession = StringUtils.getValueBetween(strResponse, "\"session_token\": \"", "\"");

                if (strSession == null)
                {
                    WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                    return null;
                }


                _headers = new ArrayList<Header>();
                _headers.add(new Header("Cookie", String.format("website_2=%1$s", strSession)));

                String strUrl2 = String.format("https://video.nest.com/api/dropcam/cameras.get_by_public_token?token=%1$s", m_strCamInstance);
                strResponse = WebCamUtils.loadWebCamTextManual(strUrl2, null, null, _headers, 15000);

                // With that cookie, the camera record for the token yields the uuid; the host is
                // scraped from this same response further down.
                strUuid = StringUtils.getValueBetween(strResponse, "\"uuid\": \"", "\"");
            }
            else
            {
                // An unprotected page embeds the uuid as a query parameter, and text from the
                // first & is cut; uuid=abc&x=1 gives abc.
                if (strResponse != null)
                {
                    String strNewUuid = StringUtils.getValueBetween(strResponse, "uuid=", "\"");

                    if (strNewUuid != null)
                    {
                        int iAnd = strNewUuid.indexOf("&");
                        if (iAnd > 0)
                        {
                            strNewUuid = strNewUuid.substring(0, iAnd);
                        }

                        strUuid = strNewUuid;
                    }
                }
            }

            String strHost = null;
            // The API domain field is preferred; the bare host name gets an https scheme.
            strHost = StringUtils.getValueBetween(strResponse, "\"nexus_api_nest_domain_host\": \"", "\"");

            if (strHost != null)
            {
                strHost = "https://" + strHost;
            }

            if (strHost == null)
            {
                // If that fails, the page's image meta URL is used, and everything before
                // /get_image is kept as the host.
                String strMp4Tag = "itemprop=\"image\" content=\"";

                String strImageUrl = StringUtils.getValueBetween(strResponse, strMp4Tag, "\"");

                strHost = StringUtils.getValueBetween(strImageUrl, null, "/get_image");
            }

            if (strHost == null)
            {
                return null;
            }


            strUrl = strHost + String.format("/get_image?width=%1$d&uuid=%2$s", iScreenWidth, strUuid);
            // Shares without a password add the token as a public parameter, while
            // password-protected shares omit it.
            if (StringUtils.isEmpty(getPassword()))
            {
                strUrl += String.format("&public=%1$s", m_strCamInstance);
            }
        }
        else
        {

            // An expired login is dropped before deciding whether a new one is needed.
            resetPathsIfNeeded();

            // A full login runs only when no headers are cached: a session post first, then a
            // second post that exchanges the access token for an image-server session.
            if (_headers == null)
            {
                String strPostFix = "https://home.nest.com/session";

                String strPost = String.format("email=%1$s&password=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());

                ArrayList<Header> headersOut = new ArrayList<Header>();

                String strResponse = WebCamUtils.postWebCamTextManual(strPostFix, null, null, null, 15000, strPost, headersOut);

                String strOldJar = WebCamUtils.getCookie(headersOut);
                String strJar = strOldJar;

                // No cookie, or an invalid-credentials reply, ends the attempt; only the second
                // case is recorded as a 401.
                if (strJar == null || StringUtils.contains(strResponse, "invalid user credentials"))
                {
                    if (StringUtils.contains(strResponse, "invalid user credentials"))
                    {
                        WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                    }

                    return null;
                }

                String strAccessToken = StringUtils.getValueBetween(strResponse, "\"access_token\":\"", "\"");

                _headers = new ArrayList<Header>();
                _headers.add(new Header("Cookie", strOldJar));

                // The login time is stamped after the first step, so the 15-minute expiry counts
                // from this point.
                _lLastLoginMillis = System.currentTimeMillis();


                strPostFix = "https://home.nest.com/dropcam/api/login";

                strPost = String.format("access_token=%1$s", strAccessToken);

                strResponse = WebCamUtils.postWebCamTextManual(strPostFix, null, null, _headers, 15000, strPost, headersOut);

                String strImageServerSessionCookie = StringUtils.getValueBetween(strResponse, "\"session_token\":\"", "\"");

                // The final cookie string joins the session cookies, the image-server session and
                // two fixed cookies; the list is cleared first, so it holds one Cookie header and
                // one Referer.
                strJar = strOldJar + "; website_2=" + strImageServerSessionCookie + "; _ga=GA1.2.911820644.1435707207; _gat=1";


                _headers.clear();
                _headers.add(new Header("Cookie", strJar));
                _headers.add(new Header("Referer", "https://home.nest.com/"));


            }


            String strHost = null;

            // Instance strings shorter than 10 characters, or none at all, are one-based positions
            // in the camera list; longer strings skip the lookup, so strHost stays null and null
            // is returned.
            if ((_headers != null) && (m_strCamInstance == null || m_strCamInstance.length() < 10))
            {

                int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;


                String strPostFix = "https://home.nest.com/dropcam/api/cameras";


                String strResponse = WebCamUtils.loadWebCamTextManual(strPostFix, null, null, _headers, 15000);

                Ptr<Integer> pos = new Ptr<Integer>(0);

                int i = 0;


                // Each camera record is found by its talkback_stream_host field, and pos moves
                // past it; instance "2" gives index 1, so the loop passes the first record and
                // reads from the second. If there are fewer records, the loop ends with strHost
                // null.
                for (; i <= iCamInstance; ++i)
                {

                    StringUtils.getValueBetween(strResponse, "\"talkback_stream_host\":\"", "\"", pos);

                    if (pos.get() < 0)
                    {
                        break;
                    }

                    Ptr<Integer> pos2 = new Ptr<Integer>(pos.get());

                    String strNewUuid = StringUtils.getValueBetween(strResponse, "\"uuid\":\"", "\"", pos2);

                    if (strNewUuid == null)
                    {
                        break;
                    }

                    if (i == iCamInstance)
                    {
                        strUuid = strNewUuid;

                        // pos2 goes back to the record position because the uuid search moved it,
                        // so the host is searched from the same starting point as the uuid.
                        pos2.set(pos.get());

                        String strNewHost = StringUtils.getValueBetween(strResponse, "\"nexus_api_nest_domain_host\":\"", "\"", pos2);
                        if (strNewHost != null)
                        {
                            strHost = "https://" + strNewHost;
                        }
                    }
                }
            }

            // A null host means the camera could not be resolved, so no URL is returned.
            if (strHost == null)
            {
                return null;
            }


            // The screen width is requested directly; 640 gives /get_image?width=640&uuid=
            // followed by the resolved uuid.
            strUrl = strHost + String.format("/get_image?width=%1$d&uuid=%2$s", iScreenWidth, strUuid);
        }


        return strUrl;
    }



    /**
     * Metadata for this driver; the comment text explains how to fill the fields for the two paths
     * in getJpegUrl.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }

        public String getComment()
        {
            return "Put www.nest.com in IP field. For public/shared cam, enter path after https://video.nest.com/live/ in Ch.# field, leave user blank and enter shared password for shared cam.";
        }

        public boolean isDvr()
        {
            return false;
        }
    }

}
