package com.obmetra.ipcamviewerBasic.webserver;

import com.obmetra.jsputils.EncodingUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** HTTP requests to the web server on this machine, and its stop after each test. */
public class WebServerTestUtils {
	public static int getFreePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A GET of the path on 127.0.0.1, with basic authorization when strUserPass ("user:pass") is given. */
	public static HttpURLConnection get(String strScheme, int iPort, String strPath, String strUserPass) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(strScheme + "://127.0.0.1:" + iPort + strPath).openConnection();
		if (strUserPass != null) {
			conn.setRequestProperty("Authorization", "Basic " + EncodingUtils.base64Encode(strUserPass.getBytes(StandardCharsets.UTF_8)));
		}
		return conn;
	}

	public static String readBody(HttpURLConnection conn) throws IOException {
		return new String(IpCamWebServerSingleton.readAll(conn.getInputStream()), StandardCharsets.UTF_8);
	}

	public static void stopServer() {
		DelayedStopController.g_bEnabled = false;
		IpCamWebServerSingleton.stopServer();
	}
}
