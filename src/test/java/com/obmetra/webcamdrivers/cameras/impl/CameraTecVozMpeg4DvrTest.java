/*
 * Checks that the TecVoz DVR driver, given no data port, reads one from its web root page and
 * opens its data connection there. A loopback HTTP server serves a root page whose GeneralPort
 * input names the port of a listening socket, and answers 404 to every other path. A background
 * task accepts one connection on that socket and returns its first two bytes as characters, which
 * the test expects to be "FA".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertEquals;

import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraTecVozMpeg4DvrTest {
	/** No DATA override: the data connection goes to the port the DVR's root page names. */
	@Test
	public void connectsToTheDataPortItsRootPageNames() throws Exception {
		try (ServerSocket data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// With a 10-second accept timeout, the task returns null instead of blocking forever
			// if the driver never connects, so the assertion fails rather than hanging.
			data.setSoTimeout(10000);
			CompletableFuture<String> login = CompletableFuture.supplyAsync(() -> {
				try (Socket s = data.accept()) {
					InputStream is = s.getInputStream();
					return "" + (char) is.read() + (char) is.read();
				} catch (Exception e) {
					return null;
				}
			});
			HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			web.createContext("/", exchange -> {
				byte[] page = ("<input name=\"GeneralPort\" VALUE=\"" + data.getLocalPort() + "\">").getBytes(StandardCharsets.US_ASCII);
				boolean bRoot = exchange.getRequestURI().getPath().equals("/");
				// A length of -1 sends the 404 with no body; the root page is sent with its exact
				// byte length.
				exchange.sendResponseHeaders(bRoot ? 200 : 404, bRoot ? page.length : -1);
				try (OutputStream os = exchange.getResponseBody()) {
					if (bRoot)
						os.write(page);
				}
			});
			web.start();
			try {
				CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(), CameraTecVozMpeg4Dvr.CAMERA_TECVOZ_MPEG4_DVR,
						"http://127.0.0.1:" + web.getAddress().getPort(), "admin", "secret", "1").getBitmap(320, 240, true);
				// get() waits for the background task, so by then either the two bytes have come
				// in or the accept has timed out.
				assertEquals("FA", login.get());
			} finally {
				web.stop(0);
			}
		}
	}
}
