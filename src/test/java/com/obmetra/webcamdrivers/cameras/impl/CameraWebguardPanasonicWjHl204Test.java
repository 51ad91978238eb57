/*
 * Checks the first packet that the WJ-HL204 driver sends when it connects. A loopback socket
 * accepts one connection, reads a two-byte field, then a four-byte big-endian length, and then the
 * rest of the packet, and returns its last four bytes as ASCII. The test expects them to be the
 * version "0100".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertEquals;

import com.obmetra.webcamdrivers.cameras.CameraFactory;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraWebguardPanasonicWjHl204Test {
	/** The first handshake packet, read as long as its big-endian length at bytes 2..5 says, ends with the version "0100". */
	@Test
	public void firstPacketEndsWithTheVersionWhereItsLengthSays() throws Exception {
		try (ServerSocket recorder = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// After 10 seconds with no connection, the task returns null and the assertion fails
			// instead of hanging.
			recorder.setSoTimeout(10000);
			CompletableFuture<String> packet = CompletableFuture.supplyAsync(() -> {
				try (Socket s = recorder.accept()) {
					DataInputStream is = new DataInputStream(s.getInputStream());
					// Skips bytes 0..1 so that readInt lands on the length at bytes 2..5.
					is.readShort();
					// The length counts the whole packet, including the six bytes already read;
					// for example, a length of 40 leaves 34 bytes to read.
					byte[] rest = is.readNBytes(is.readInt() - 6);
					// A short packet makes readNBytes return fewer bytes, and a length under 10
					// makes this throw, which yields null.
					return new String(rest, rest.length - 4, 4, StandardCharsets.US_ASCII);
				} catch (Exception e) {
					return null;
				}
			});
			CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(), CameraWebguardPanasonicWjHl204.CAMERA_PANASONIC_WJ_HL204,
					"http://127.0.0.1:" + recorder.getLocalPort(), "admin", "secret", "1").getBitmap(320, 240, true);
			assertEquals("0100", packet.get());
		}
	}
}
