package com.obmetra.ipcamviewerBasic.webserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.NicUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewerBasic.RecordSettings;
import com.obmetra.ipcamviewerBasic.Settings;
import com.obmetra.ipcamviewerBasic.UpgradeUtils;
import com.obmetra.ipcamviewerBasic.background.MotionEventMarkers;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import fi.iki.elonen.NanoHTTPD;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The app's built-in web server, on the address, port and SSL choice of the settings. Besides the
 * get/set requests of CgiAction it serves, to the viewer account, a camera's current frame (the
 * last one the viewer got, /v1/stream/camera_frame.jpg?cameraId=row id) and a recorded frame
 * (/v1/stream/playback_frame.jpg?frameId=motion event marker, as record_playback's links give it).
 * DelayedStopController starts and stops it.
 */
public class IpCamWebServerSingleton extends BaseWebServer {
	public static final String TAG = IpCamWebServerSingleton.class.getSimpleName();
	static final String PATH_CAMERA_FRAME = "/v1/stream/camera_frame.jpg";
	static final String PATH_PLAYBACK_FRAME = "/v1/stream/playback_frame.jpg";
	/** This install's own self-signed key and certificate for HTTPS, in the app's files. */
	static final String SSL_KEY_STORE_FILE = "webserver.p12";
	static final char[] SSL_KEY_STORE_PASSWORD = "ipcamviewer".toCharArray();
	/** Random ports lie below the range that systems hand out for outgoing connections. */
	static final int RANDOM_PORT_MIN = 10000, RANDOM_PORT_COUNT = 20000;

	/** The accounts of the settings; the viewer's name and password also URL-encoded for links. */
	public static class LoginInfo {
		public String _strViewerName;
		public String _strViewerPwd;
		public String _strAdminName;
		public String _strAdminPwd;
		public String _strViewerNameEncoded;
		public String _strViewerPwdEncoded;
	}

	static IpCamWebServerSingleton g_singleton;
	static volatile LoginInfo g_loginInfo = new LoginInfo();
	static Context g_appContext;

	final String _strUrl;
	final HashMap<String, byte[]> _cachedStaticContent = new HashMap<String, byte[]>();

	IpCamWebServerSingleton(Context ctx, Settings settings) {
		super(settings.getWebServerIp(), settings.getWebServerPort());
		String strUrl = null;
		try {
			if (settings.getWebServerUseSsl()) {
				InputStream in = new FileInputStream(getSslKeyStore(ctx));
				try {
					makeSecure(in, SSL_KEY_STORE_PASSWORD);
				} finally {
					in.close();
				}
			}
			start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
			String strIp = settings.getWebServerIp();
			if (StringUtils.isEmpty(strIp)) {
				strIp = getDefaultIp();
			}
			strUrl = (settings.getWebServerUseSsl() ? "https://" : "http://") + strIp + ":" + getListeningPort() + "/";
		} catch (IOException e) {
			Log.e(TAG, "failed to start the web server", e);
		}
		_strUrl = strUrl;
	}

	/** The key store file, made with a new key pair and a certificate signed by it when there is none. */
	static synchronized File getSslKeyStore(Context ctx) throws IOException {
		File file = new File(ctx.getFilesDir(), SSL_KEY_STORE_FILE);
		if (!file.exists()) {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				KeyPair keyPair = generator.generateKeyPair();
				X500Name name = new X500Name("CN=IP Cam Viewer web server");
				long lNow = System.currentTimeMillis();
				X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(lNow), new Date(lNow),
						new Date(lNow + 100L * 365 * 24 * 3600 * 1000), name, keyPair.getPublic())
						.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(null, null);
				keyStore.setKeyEntry("webserver", keyPair.getPrivate(), SSL_KEY_STORE_PASSWORD,
						new Certificate[] { new JcaX509CertificateConverter().getCertificate(holder) });
				FileOutputStream out = new FileOutputStream(file);
				try {
					keyStore.store(out, SSL_KEY_STORE_PASSWORD);
				} finally {
					out.close();
				}
			} catch (GeneralSecurityException | OperatorCreationException e) {
				throw new IOException(e);
			}
		}
		return file;
	}

	/** The running server (its URL is null when it failed to start), null when it is stopped. */
	public static synchronized IpCamWebServerSingleton getSingleton() {
		return g_singleton;
	}

	/** Stops the running server, then starts one on the settings. */
	static synchronized void startServer(Context ctx, Settings settings) {
		stopServer();
		g_appContext = ctx.getApplicationContext();
		refreshLoginInfo(settings);
		g_singleton = new IpCamWebServerSingleton(g_appContext, settings);
	}

	static synchronized void stopServer() {
		if (g_singleton != null) {
			g_singleton.stop();
			g_singleton = null;
		}
	}

	public String getWebServerUrl() {
		return _strUrl;
	}

	/** The first address of the device's network, as the settings screen shows it. */
	static String getDefaultIp() {
		for (NetworkInterface nic : NicUtils.getNonLocalNicList()) {
			InetAddress inet = NicUtils.getFirstInetAddress(nic, true);
			if (inet != null) {
				return inet.getHostAddress();
			}
		}
		return "localhost";
	}

	public static int getRandomPort() {
		return RANDOM_PORT_MIN + new Random().nextInt(RANDOM_PORT_COUNT);
	}

	public static void refreshLoginInfo(Settings settings) {
		LoginInfo loginInfo = new LoginInfo();
		loginInfo._strViewerName = settings.getWebServerViewerName();
		loginInfo._strViewerPwd = settings.getWebServerViewerPwd();
		loginInfo._strAdminName = settings.getWebServerAdminName();
		loginInfo._strAdminPwd = settings.getWebServerAdminPwd();
		loginInfo._strViewerNameEncoded = EncodingUtils.urlEncode(StringUtils.toString(loginInfo._strViewerName, ""));
		loginInfo._strViewerPwdEncoded = EncodingUtils.urlEncode(StringUtils.toString(loginInfo._strViewerPwd, ""));
		g_loginInfo = loginInfo;
	}

	public static LoginInfo getLoginInfo() {
		return g_loginInfo;
	}

	public static synchronized Context getApplicationContext() {
		return g_appContext;
	}

	/**
	 * A file of the assets, such as "/templates/playback_view.xhtml"; kept in memory when it has
	 * at most iMaxBytes. Null when there is none.
	 */
	public byte[] getCachedStaticContent(String strPath, int iMaxBytes) {
		synchronized (_cachedStaticContent) {
			byte[] content = _cachedStaticContent.get(strPath);
			if (content == null) {
				try {
					content = readAll(g_appContext.getAssets().open(strPath.substring(1)));
				} catch (IOException e) {
					return null;
				}
				if (content.length <= iMaxBytes) {
					_cachedStaticContent.put(strPath, content);
				}
			}
			return content;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int iRead; (iRead = in.read(buf)) > 0; ) {
				out.write(buf, 0, iRead);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	@Override
	protected Response serve(WebRequestInfo requestInfo) throws Exception {
		requestInfo.authInfo = CgiAuthUtils.getUserType(requestInfo, g_loginInfo);
		if (PATH_CAMERA_FRAME.equals(requestInfo.uri) || PATH_PLAYBACK_FRAME.equals(requestInfo.uri)) {
			if (((CgiAuthUtils.USER_TYPE) requestInfo.authInfo).getLevel() < CgiAuthUtils.USER_TYPE.VIEWER.getLevel()) {
				Response res = newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Unauthorized");
				CgiAuthUtils.addHeaderRequestAuth(res);
				return res;
			}
			return PATH_CAMERA_FRAME.equals(requestInfo.uri) ? serveCameraFrame(requestInfo) : servePlaybackFrame(requestInfo);
		}
		return CgiAction.serve(requestInfo);
	}

	/** The last frame the viewer got from the camera; null (404) when it has none. */
	Response serveCameraFrame(WebRequestInfo requestInfo) {
		CameraRow row;
		WebCamCamerasDb db = new WebCamCamerasDb(g_appContext);
		try {
			db.open();
			row = db.fetchRow(StringUtils.tolong(requestInfo.parms.get("cameraId"), -1));
		} finally {
			db.close();
		}
		if (row == null) {
			return null;
		}
		CameraInterface cam = row.createCamera(g_appContext);
		Bitmap bitmap = cam != null ? LastBitmapCache.getLastBitmap(cam.getUrlRoot()) : null;
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(out.toByteArray()), out.size());
	}

	/** A recorded frame, for the paid version only, like the rest of record_playback. */
	Response servePlaybackFrame(WebRequestInfo requestInfo) throws IOException {
		if (!UpgradeUtils.isUpgraded(g_appContext)) {
			return NanoHTTPD.newFixedLengthResponse(g_appContext.getString(com.obmetra.ipcamviewerBasic.R.string.determine_type_upgrade));
		}
		String strFrameId = requestInfo.parms.get("frameId");
		if (StringUtils.isEmpty(strFrameId) || strFrameId.contains("..")) {
			return null;
		}
		String strPath = MotionEventMarkers.getFramePathFromMotionEventMarker(RecordSettings.getSingleton(g_appContext).getRecordPath(), strFrameId);
		File file = strPath != null ? new File(strPath) : null;
		if (file == null || !file.isFile()) {
			return null;
		}
		return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new FileInputStream(file), file.length());
	}
}
