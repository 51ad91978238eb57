/*
 * Checks that RTSP drivers decode frames from a stream that ffmpeg serves on loopback through
 * RtspRelay, and that an RTSP reply is parsed past an interleaved packet. centreOfFrame creates a
 * camera of a given type on the relay's URL, asserts a 320x240 bitmap and returns its centre
 * pixel, then shuts the camera down. Each stream test checks that pixel against the colour of its
 * source. The Anxin test first serves a login reply from a loopback HTTP server whose data array
 * names the relay's port.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/** RTSP cameras show the frames of a stream that ffmpeg serves on 127.0.0.1 through RtspRelay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RtspDriversTest {

	/** The frame the camera of the type shows for the relay's stream; asserts it is 320x240. */
	static int centreOfFrame(String strType, RtspRelay relay) {
		CameraInterface camera = CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(), strType,
				relay.getUrl(), null, null, "");
		try {
			// 640x480 is asked for, but the test expects the stream's own 320x240 size, so the
			// returned bitmap keeps the size of the source.
			Bitmap bitmap = camera.getBitmap(640, 480, true);
			assertNotNull(strType, bitmap);
			assertEquals(320, bitmap.getWidth());
			assertEquals(240, bitmap.getHeight());
			// (160, 120) is the centre of 320x240.
			return bitmap.getPixel(160, 120);
		} finally {
			// In finally, so the camera loses focus, logs out and is discarded in this order even
			// when an assertion fails.
			camera.lostFocus();
			camera.logout();
			camera.discard();
		}
	}

	@Test
	public void genericRtspOverTcpShowsTheDecodedH264Frame() throws Exception {
		// The arguments are ffmpeg options: a lavfi blue 320x240 source at 10 frames per second,
		// encoded with libx264 for low latency with a keyframe every 10 frames.
		try (RtspRelay relay = new RtspRelay("-f", "lavfi", "-i", "color=c=blue:size=320x240:rate=10",
				"-c:v", "libx264", "-tune", "zerolatency", "-g", "10", "-pix_fmt", "yuv420p")) {
			// The type names start with a space, exactly as written here.
			int iPixel = centreOfFrame(" Generic RTSP over TCP", relay);
			// The loose bounds let the colour shift from YUV encoding and still pass.
			assertTrue(Integer.toHexString(iPixel), Color.blue(iPixel) > 200 && Color.red(iPixel) < 50 && Color.green(iPixel) < 50);
		}
	}

	@Test
	public void rtpJpegStreamThroughTheManualTcpDriverGivesAFrame() throws Exception {
		// This stream is Motion JPEG in full-range yuvj420p, so the driver receives JPEG frames
		// over RTP instead of H.264.
		try (RtspRelay relay = new RtspRelay("-f", "lavfi", "-i", "color=c=red:size=320x240:rate=10",
				"-c:v", "mjpeg", "-huffman", "default", "-pix_fmt", "yuvj420p")) {
			int iPixel = centreOfFrame(" Generic RTSP over TCP (w/SSL)", relay);
			assertTrue(Integer.toHexString(iPixel), Color.red(iPixel) > 200 && Color.green(iPixel) < 50 && Color.blue(iPixel) < 50);
		}
	}

	@Test
	public void rtspReplyIsReadPastAnInterleavedPacketOfTheAudioTrack() throws Exception {
		// an RTCP packet of the audio track (channel 3) comes in just before the reply
		byte[] data = "$\3\0\4abcdRTSP/1.0 200 OK\r\nCSeq: 5\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// readResponse has to skip those eight bytes to find the status line; otherwise the
		// response would be null or would have another code.
		RtspUtils.RtspResponse response = RtspUtils.RtspResponse.readResponse(new ByteArrayInputStream(data));
		assertNotNull(response);
		assertEquals(200, response.getStatusCode());
	}

	@Test
	public void anxinStreamsFromThePortOfAnOldFormatLoginReply() throws Exception {
		try (RtspRelay relay = new RtspRelay("-f", "lavfi", "-i", "color=c=green:size=320x240:rate=10",
				"-c:v", "libx264", "-tune", "zerolatency", "-g", "10", "-pix_fmt", "yuv420p")) {
			// the old 10-element data array, the RTSP port last
			byte[] reply = ("{\"msg\":\"Success\",\"result\":0,\"data\":[config_16777513,config_83886233,100,50,50,3,0,0,10100,"
					+ new URI(relay.getUrl()).getPort() + "]}").getBytes();
			HttpServer login = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			login.createContext("/", exchange -> {
				exchange.sendResponseHeaders(200, reply.length);
				// The body is written in full, since its length was given, and close() then ends
				// the exchange.
				exchange.getResponseBody().write(reply);
				exchange.close();
			});
			login.start();
			// No credentials and an empty camera argument; the port comes only from the login
			// reply.
			CameraInterface camera = CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(),
					CameraAnxinRtsp3.Y3K_XVISION_X720, "http://127.0.0.1:" + login.getAddress().getPort(), null, null, "");
			try {
				Bitmap bitmap = camera.getBitmap(640, 480, true);
				assertNotNull(bitmap);
				int iPixel = bitmap.getPixel(160, 120);
				// The bar for green is lower than for the other colours because ffmpeg's named
				// green is half intensity, about 128.
				assertTrue(Integer.toHexString(iPixel), Color.green(iPixel) > 100 && Color.red(iPixel) < 50 && Color.blue(iPixel) < 50);
			} finally {
				camera.lostFocus();
				camera.logout();
				camera.discard();
				login.stop(0);
			}
		}
	}
}
