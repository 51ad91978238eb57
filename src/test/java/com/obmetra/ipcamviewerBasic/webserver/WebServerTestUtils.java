package com.obmetra.ipcamviewerBasic.webserver;

import android.app.Activity;
import android.content.Context;

import com.obmetra.ipcamviewerBasic.Settings;
import com.obmetra.jsputils.EncodingUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The web server on a free port of this machine, HTTP requests to it, and its stop after each test. */
public class WebServerTestUtils {
	public static int getFreePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts the enabled server of the stored settings on 127.0.0.1 and a free port, with the viewer account viewer:secret. */
	public static Settings startServer(Context ctx) throws IOException {
		Settings settings = Settings.createFromSharedPreferences(ctx.getSharedPreferences(Settings.SHARED_PREFS_NAME, Activity.MODE_PRIVATE));
		settings.setEnableWebServer(true);
		settings.setWebServerIp("127.0.0.1");
		settings.setWebServerPort(getFreePort());
		settings.setWebServerViewerName("viewer");
		settings.setWebServerViewerPwd("secret");
		DelayedStopController.setAppActive(true);
		DelayedStopController.initialize(ctx, settings);
		return settings;
	}

	/** A GET of the path on 127.0.0.1, with basic authorization when strUserPass ("user:pass") is given. */
	public static HttpURLConnection get(String strScheme, int iPort, String strPath, String strUserPass) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(strScheme + "://127.0.0.1:" + iPort + strPath).openConnection();
		if (strUserPass != null) {
			conn.setRequestProperty("Authorization", "Basic " + EncodingUtils.base64Encode(strUserPass.getBytes(StandardCharsets.UTF_8)));
		}
		return conn;
	}

	public static byte[] readAll(HttpURLConnection conn) throws IOException {
		return IpCamWebServerSingleton.readAll(conn.getInputStream());
	}

	public static String readBody(HttpURLConnection conn) throws IOException {
		return new String(readAll(conn), StandardCharsets.UTF_8);
	}

	public static void stopServer() {
		DelayedStopController.g_bEnabled = false;
		IpCamWebServerSingleton.stopServer();
	}
}
