/*
 * Connects to a Synology Surveillance Station server and returns camera frames as bitmaps.
 * getSessionId logs in once per server: it discovers API paths, encrypts the credentials with the
 * server's RSA key, posts them to login.cgi, and keeps the returned cookie in a HostInfo shared by
 * every instance with the same root URL and class. getBitmap then either fetches single snapshots
 * or, while the microphone is on, reads a long-lived multipart stream that mixes H.264 video, PCMU
 * audio and JPEG blocks. The stream stays open across calls in _is and _s and is closed by
 * lostFocus. When no frame comes back, logoutIfSessionIsInvalid probes the server and clears the
 * shared session so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraSynologySurveillanceStation extends CameraStubMpeg4 {
  static final int CAPABILITIES = 4113;

  public static final String CAMERA_SYNOLOGY_SURVEILLANCE_STATION = "Synology Surveillance Station";

  /**
   * Registers this driver with the capability flags in CAPABILITIES and adds a user-facing warning
   * about speed.
   */
  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String vendor, String model) {
      super(vendor, model, CAPABILITIES);

    }

    @Override
    public String getComment() {
      return "Can be really slow due to high resolution.";
    }
  }

  /**
   * Holds a single Cookie header built from the shared session key; null means it must be rebuilt
   * on the next getSessionId call.
   */
  protected List<Header> _headers;
  public CameraSynologySurveillanceStation(CameraProviderInterface provider, String urlRoot, String username, String password) {
    super(provider, urlRoot, username, password);

  }

  /**
   * Path prefix for login.cgi and initdata.cgi: it stays empty for the DSM 4.0 login and becomes
   * "/webman" once a DSM 4.1 login runs.
   */
  String _strWebMan = "";
  /**
   * Returns the shared session cookie, logging in first if none is stored, or null when any
   * discovery or login step fails. Exceptions from building the RSA key or cipher propagate to the
   * caller.
   */
  public String getSessionId() throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
    HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    // Locking the shared HostInfo makes concurrent instances for one server wait for a single
    // login instead of each posting its own.
    synchronized(hi) {
   if (hi._strSessionKey == null) {
    String strUrl = String.format("%1$s/webapi/query.cgi?api=SYNO.API.Info&method=query&version=1&query=all", m_strUrlRoot);
    String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
    String strEncryptionPath = StringUtils.getValueBetween(strHtml, "SYNO.API.Encryption", "}");
    strEncryptionPath = StringUtils.getValueBetween(strEncryptionPath, "path\":\"", "\"");
    String strSurveillanceStationPath = StringUtils.getValueBetween(strHtml, "SYNO.SurveillanceStation.Info", "}");
    strSurveillanceStationPath = StringUtils.getValueBetween(strSurveillanceStationPath, "path\":\"", "\"");
    if (strEncryptionPath == null || strSurveillanceStationPath == null) {
      return null;
    }
    // The login method is chosen from the API list: if SYNO.API.Auth appears, the DSM 4.1 branch
    // is used; otherwise the DSM 4.0 branch.
    int dsmVersion = 40;
    if (strHtml.contains("SYNO.API.Auth")) {
      dsmVersion = 41;
    }

    strUrl = String.format("%1$s/webapi/%2$s?api=SYNO.SurveillanceStation.Info&method=getinfo&version=1", m_strUrlRoot, strSurveillanceStationPath);
    strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
    // The path found here is stored in hi._miscString and later prefixes the snapshot, live view
    // and logout URLs.
    String pathCameraCommand = StringUtils.getValueBetween(strHtml, "path\":\"", "\"");

    String strAuthPost;
    if (dsmVersion == 40) {
      // DSM 4.0
      strUrl = String.format("%1$s/index.cgi", m_strUrlRoot);
      strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
      String cipherKey = StringUtils.getValueBetween(strHtml, "cipherKey\" : \"", "\"");
      String cipherToken = StringUtils.getValueBetween(strHtml, "cipherToken\" : \"", "\"");
      String publicKey = StringUtils.getValueBetween(strHtml, "publicKey\" : \"", "\"");
      String serverTimeStr = StringUtils.getValueBetween(strHtml, "server_time\" : ", "\n");
      if (cipherKey == null || cipherToken == null || publicKey == null || serverTimeStr == null) {
        return null;
      }
      // The bias moves the token value onto the server clock; for example, with a server_time of
      // 1000 and a local time of 990 the bias is 10, so the value sent is about 1000.
      long serverTimeBias = Long.valueOf(serverTimeStr) - System.currentTimeMillis() / 1000;
      long clientTime = System.currentTimeMillis() / 1000;
      String strAuth = String.format("username=%1$s&passwd=%2$s&client_time=%3$d&rememberme=1&%4$s=%5$d", getUsernameUrlEncoded(), getPasswordUrlEncoded(), clientTime, cipherToken, System.currentTimeMillis() / 1000 + serverTimeBias);
      KeyFactory factory = KeyFactory.getInstance("RSA");
      BigInteger modulus = new BigInteger(publicKey, 16);
      // The exponent is fixed at hex 10001 (65537); only the modulus comes from the page.
      BigInteger exponent = new BigInteger("10001", 16);
      RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
      RSAPublicKey pubKey = (RSAPublicKey) factory.generatePublic(spec);
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.ENCRYPT_MODE, pubKey);
      // The form is RSA-encrypted with PKCS#1 padding, then Base64-encoded; it is URL-encoded when
      // added to the POST body.
      String strEncrypted = EncodingUtils.base64Encode(cipher.doFinal(strAuth.getBytes()));
      strAuthPost = String.format("%1$s=%2$s&action=login", cipherKey, EncodingUtils.urlEncode(strEncrypted));
    } else {
      // DSM 4.1
      _strWebMan = "/webman";
      strUrl = String.format("%1$s/webapi/%2$s?format=module&api=SYNO.API.Encryption&method=getinfo&version=1", m_strUrlRoot, strEncryptionPath);
      strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
      String cipherKey = StringUtils.getValueBetween(strHtml, "cipherkey\":\"", "\"");
      String cipherToken = StringUtils.getValueBetween(strHtml, "ciphertoken\":\"", "\"");
      String publicKey = StringUtils.getValueBetween(strHtml, "public_key\":\"", "\"");
      // This branch reads the JSON reply of SYNO.API.Encryption, so its keys and delimiters differ
      // from the index.cgi page parsed in the 4.0 branch.
      String serverTimeStr = StringUtils.getValueBetween(strHtml, "server_time\":", "}");
      if (cipherKey == null || cipherToken == null || publicKey == null || serverTimeStr == null) {
        return null;
      }
      long serverTimeBias = Long.valueOf(serverTimeStr) - System.currentTimeMillis() / 1000;
      long clientTime = System.currentTimeMillis() / 1000;
      String strAuth = String.format("username=%1$s&passwd=%2$s&client_time=%3$d&rememberme=1&%4$s=%5$d", getUsernameUrlEncoded(), getPasswordUrlEncoded(), clientTime, cipherToken, System.currentTimeMillis() / 1000 + serverTimeBias);
      KeyFactory factory = KeyFactory.getInstance("RSA");
      BigInteger modulus = new BigInteger(publicKey, 16);
      BigInteger exponent = new BigInteger("10001", 16);
      RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
      RSAPublicKey pubKey = (RSAPublicKey) factory.generatePublic(spec);
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.ENCRYPT_MODE, pubKey);
      String strEncrypted = EncodingUtils.base64Encode(cipher.doFinal(strAuth.getBytes()));
      strAuthPost = String.format("%1$s=%2$s&client_time=%3$d", cipherKey, EncodingUtils.urlEncode(strEncrypted), clientTime);
    }
    List<Header> responseHeaders = new ArrayList<Header>();
    strUrl = String.format("%1$s%2$s/login.cgi", m_strUrlRoot, _strWebMan);
    strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, null, 15000, strAuthPost, responseHeaders);
    String result = StringUtils.getValueBetween(strHtml, "result\" : \"", "\"");
    if (!StringUtils.equals(result, "success")) {
      // Records a 401 as the last URL response so callers can report an authentication failure
      // rather than a network error.
      WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
      return null;
    }
    String cookie = WebCamUtils.getCookie(responseHeaders);
    if (cookie != null) {
      hi._strSessionKey = cookie;
      hi._miscString = pathCameraCommand;
      // Clearing _headers forces the block below to rebuild the Cookie header from the new key.
      _headers = null;
    }
   }
   // Runs even when another instance logged in, so each instance builds its own header from the
   // shared key.
   if (hi._strSessionKey != null && _headers == null) {
    _headers = new ArrayList<Header>();
    _headers.add(new Header("Cookie", hi._strSessionKey));
   }
    String ret = hi._strSessionKey;
    return hi._strSessionKey;
    }
  }

  @Override
  public Bitmap getBitmap(int width, int height, boolean shouldRespectVideoScaling) {
    Bitmap ret = null;
    try {
      if (getSessionId() == null) {
        return null;
      }
    } catch (Exception ex) {
      Log.e(getClass().getSimpleName(), "get session failed", ex);
      return null;
    }

    HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    if (!isMicrophoneOn()) {
      // Closes any live stream left from microphone mode before switching to snapshots.
      lostFocus();
      String strUrl = String.format("%1$s%2$s/cgi/snapshot.cgi?cam_id=%3$s&preview=1", m_strUrlRoot, hi._miscString, getCamInstance());
      int scaleDown = getScaleState().getScaleDown(shouldRespectVideoScaling);
      ret = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, scaleDown, null, _headers);
      if (ret == null && !WebCamUtils.isThreadCancelled()) {
        logoutIfSessionIsInvalid();
      }
    } else {
      // Remembered because the first H.264 blocks of a fresh connection are handled differently
      // below.
      boolean isNewVideoConn = _is == null;
      if (_is == null) {
        String strUrl = String.format("%1$s%2$s/cgi/liveview_src.cgi?isFromPlugin=1&camera=%3$s&cookie_cms=%4$s&isCrossSite=0", m_strUrlRoot, hi._miscString, getCamInstance(), hi._strSessionKey);
        try {
          // The session cookie is sent in the query string as well as the Cookie header; the block
          // end marker comes from the response headers, with END_MARKER_BINARY as the default.
          _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), _headers, WebCamUtils.READ_TIMEOUT, null, true);
          _is = _s.getInputStream();
          List<Header> responseHeaders = _s.getResponseHeadersMap();
          endMarker = CameraUtils.getEndMarkerFromHeaders(responseHeaders, END_MARKER_BINARY);
        } catch (Exception ex) {
          Log.d(TAG, "create mjpeg connection failed", ex);
        }
      }

      if (_is != null) {
        int bufSize = 2097152;
        ByteBuffer videoBuffer = getVideoByteBuffer(bufSize);
        byte[] buf = videoBuffer.array();
        int count = 0;
         // At most 60 blocks are read per call, so a stream carrying only audio cannot keep this
         // method from returning.
         for(;count < 60;count++) {
           try {
             // skip to the next "Content-Type" block header
             if (Thread.currentThread().isInterrupted() || !ResourceUtils.skipUntilMarker(_is, 512, (byte)'C', (byte)'o', (byte)'n', (byte)'t')) {
               break;
             }
           Ptr<String> headers = ThreadLocalVariables.getPtrString();
           // Reads one block into the shared 2097152-byte video buffer; a negative length ends the
           // loop.
           int len = MjpegUtils.getNextBoundaryBlock(_is, endMarker, buf, 2097152, headers);
           if (len < 0) {
             break;
           }
           String mimeType = StringUtils.getValueBetween(headers.get(), "ent-Type: ", "\n");
           if (mimeType.startsWith("image/H264")) {
             if (!isCodecInited()) {
               setCodec(0, 0);
             }
             // On a new connection, H.264 blocks are skipped until one whose fifth byte is 'g';
             // later calls decode every block. When the fifth byte is a tab, the first 6 bytes are
             // dropped before decoding.
             if (!isNewVideoConn || buf[4] == 'g') {
               int skipBytes = 0;
               if (buf[4] == '\t') {
                 skipBytes = 6;
               }
               ret = decodeVideoFrame(videoBuffer, skipBytes, len - skipBytes, width, height);
               if (ret != null) {
                 break;
               }
             }
           } else if (mimeType.startsWith("audio/PCMU")) {
             if (_audio != null) {
               // The null check is repeated under the lock because _audio may be cleared by
               // another thread between the two checks.
               synchronized(_audioLock) {
                 if (_audio != null) {
                   AudioPushBlocks audioStream = ((AudioPushBlocks)_audio);
                   audioStream.addPlaybackBlock(buf, 0, len);
                 }
               }
             }
           } else if (mimeType.startsWith("image/jpeg")) {
             int scaleDown = getScaleState().getScaleDown(shouldRespectVideoScaling);
             ret = WebCamUtils.decodeBitmapFromBuf(buf, scaleDown);
             if (ret != null) {
               break;
             }
           }
           } catch (Exception ex) {
             Log.d(TAG, "read frame failed", ex);
             break;
           }
         }

        // Closing the stream after a failed or interrupted read makes the next call open a fresh
        // connection.
        if (ret == null || Thread.currentThread().isInterrupted()) {
          lostFocus();
        }
      }

      // A missing frame may mean an expired session, so the session is checked unless the thread
      // was cancelled.
      if (ret == null && !WebCamUtils.isThreadCancelled()) {
        logoutIfSessionIsInvalid();
      }
    }



    return ret;
  }

  @Override
  public void lostFocus() {
    CloseUtils.close(_is);
    _is = null;

    WebCamUtils.close(_s);
    _s = null;

    super.lostFocus();
  }

  /**
   * Does nothing when no Cookie header has been built. If the probe returns null or lacks
   * "external_ip", the shared key is cleared under the HostInfo lock and the next getSessionId
   * logs in again.
   */
  void logoutIfSessionIsInvalid() {
    if (_headers != null) {
      String strUrl = String.format("%1$s%2$s/initdata.cgi?action=external_ip", m_strUrlRoot, _strWebMan);
      String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
      if (strHtml == null || !strHtml.contains("external_ip")) {
        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized(hi) {
        hi._strSessionKey = null;
        _headers = null;
        }
      }
    }
  }

  @Override
  public void logout() {
    HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    synchronized(hi) {
    if (hi._strSessionKey != null) {
      try {
      // Redirects are switched off only for the logout request; the finally block switches them
      // back on even if the request throws.
      WebCamUtils.setAllowRedirect(false);
      String strUrl = String.format("%1$s%2$s/cgi/logout.cgi", m_strUrlRoot, hi._miscString);
      WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
      hi._strSessionKey = null;
      _headers = null;
      } finally {
      WebCamUtils.setAllowRedirect(true);
      }
    }
    }
  }

  /**
   * Streaming state kept between getBitmap calls; all three are set when the live view connection
   * opens, and _is and _s are nulled by lostFocus.
   */
  InputStream _is;
  WebCamUtils.CreateSocketResponse _s;
  byte[] endMarker;



  @Override
  public AudioStub createAudio() {
    AudioPushBlocks ret = new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, 1024);
    return ret;
  }
}
