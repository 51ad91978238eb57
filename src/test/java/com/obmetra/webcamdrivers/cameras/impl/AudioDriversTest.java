package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;

import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInCamera;

/** Camera audio reaches AudioTrack as 16-bit PCM at 8 kHz, whatever the camera's coding. */
@RunWith(RobolectricTestRunner.class)
public class AudioDriversTest {
	final ByteArrayOutputStream _pcm = new ByteArrayOutputStream();
	final List<AudioFormat> _formats = new ArrayList<AudioFormat>();
	final ShadowAudioTrack.OnAudioDataWrittenListener _listener = (track, data, format) -> {
		synchronized (_pcm) {
			_pcm.write(data, 0, data.length);
			_formats.add(format);
		}
	};

	@Before
	public void listen() {
		ShadowAudioTrack.addAudioDataListener(_listener);
	}

	@After
	public void stopListening() throws IOException {
		ShadowAudioTrack.removeAudioDataListener(_listener);
		for (Closeable open : new ArrayList<Closeable>(_open))
			open.close();
	}

	/** The loopback cameras' server sockets and the connections they took, closed after each test. */
	final List<Closeable> _open = Collections.synchronizedList(new ArrayList<Closeable>());

	interface FakeCamera {
		void serve(ServerSocket server) throws IOException;
	}

	/** Runs the camera on its own thread behind a loopback port, which it returns. */
	int startCamera(FakeCamera camera) throws IOException {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		_open.add(server);
		new Thread(() -> {
			try {
				camera.serve(server);
			} catch (IOException e) {
			}
		}).start();
		return server.getLocalPort();
	}

	/** The next connection, its request's headers read. */
	Socket accept(ServerSocket server) throws IOException {
		Socket socket = server.accept();
		_open.add(socket);
		while (!RtspRelay.readLine(socket.getInputStream()).isEmpty())
			;
		return socket;
	}

	/** The samples written so far, once there are at least iSamples (waiting up to 10 s). */
	short[] awaitSamples(int iSamples) throws InterruptedException {
		for (int i = 0; i < 100 && _pcm.size() < iSamples * 2; i++)
			Thread.sleep(100);
		synchronized (_pcm) {
			for (AudioFormat format : _formats) {
				assertEquals(AudioFormat.ENCODING_PCM_16BIT, format.getEncoding());
				assertEquals(8000, format.getSampleRate());
			}
			short[] samples = new short[_pcm.size() / 2];
			ByteBuffer.wrap(_pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
			assertTrue("samples: " + samples.length, samples.length >= iSamples);
			return samples;
		}
	}

	/** The second half of the samples is a 440 Hz tone of about that RMS level. */
	public static void assertTone(String strWhat, short[] samples, double dRms) {
		double dSum = 0;
		int iCrossings = 0, iFrom = samples.length / 2;
		for (int i = iFrom; i < samples.length; i++) {
			dSum += (double) samples[i] * samples[i];
			if (i > iFrom && (samples[i - 1] < 0) != (samples[i] < 0))
				iCrossings++;
		}
		int iCount = samples.length - iFrom;
		assertEquals(strWhat + " level", dRms, Math.sqrt(dSum / iCount), dRms * 0.2);
		assertEquals(strWhat + " frequency", 440, iCrossings / 2.0 * 8000 / iCount, 30);
	}

	/** A second of ffmpeg's 440 Hz sine (RMS 2896) at 8 kHz, coded as the options say. */
	static byte[] encodeTone(String... options) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-hide_banner", "-loglevel", "error",
				"-f", "lavfi", "-i", "sine=frequency=440:sample_rate=8000", "-t", "1"));
		cmd.addAll(Arrays.asList(options));
		cmd.add("pipe:1");
		Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		byte[] out = process.getInputStream().readAllBytes();
		assertEquals(0, process.waitFor());
		return out;
	}

	@Test
	public void g711AudioOfTheCameraReachesAudioTrackAsPcm() throws Exception {
		StandInCamera standIn = new StandInCamera(0, "admin", "secret", StandInCamera.AuthMode.BASIC);
		standIn.start();
		CameraInterface camera = CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(),
				CameraTrendNetIp410n422Series.CAMERA_TRENDNET_422, "http://127.0.0.1:" + standIn.getPort(), "admin", "secret", "");
		try {
			camera.turnMicrophoneOn(null);
			assertTone("mu-law", awaitSamples(4000), 8000 / Math.sqrt(2));
		} finally {
			camera.turnMicrophoneOff();
			standIn.stop();
		}
	}

	@Test
	public void streamedWaveOfUnknownLengthPlays() throws Exception {
		// as a camera streams it: RIFF and data lengths all ones, 14 bytes before 'data' (the
		// Toshiba driver's skip)
		ByteBuffer header = ByteBuffer.allocate(58).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).position(50);
		header.put("data".getBytes()).putInt(-1);
		byte[] tone = encodeTone("-f", "s16le");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, header.capacity() + tone.length);
			exchange.getResponseBody().write(header.array());
			exchange.getResponseBody().write(tone);
			exchange.close();
		});
		server.start();
		CameraInterface camera = CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(),
				CameraToshibaWb01a11a.CAMERA_WB01A, "http://127.0.0.1:" + server.getAddress().getPort(), "admin", "secret", "");
		try {
			camera.turnMicrophoneOn(null);
			assertTone("wave", awaitSamples(4000), 4096 / Math.sqrt(2));
		} finally {
			camera.turnMicrophoneOff();
			server.stop(0);
		}
	}

	/** Plays the blocks as a driver pushes them, and returns what reached the track. */
	short[] play(AudioPushBlocks audio, byte[] data, int iBlockSize, int iSamples) throws Exception {
		_pcm.reset();
		audio.startPlayback(null);
		try {
			for (int i = 0; i < data.length; i += iBlockSize)
				audio.addPlaybackBlock(data, i, Math.min(iBlockSize, data.length - i));
			return awaitSamples(iSamples);
		} finally {
			audio.stopPlayback();
			audio.join(5000);
		}
	}

	@Test
	public void pushedBlocksPlayAsPcmInEachCoding() throws Exception {
		double dRms = 4096 / Math.sqrt(2);
		assertTone("A-law", play(new AudioPushBlocks(AudioPushBlocks.ENCODING.G711a, 1024),
				encodeTone("-f", "alaw"), 400, 8000), dRms);
		assertTone("G.726 left-justified", play(new AudioPushBlocks(AudioPushBlocks.ENCODING.G726_16K_LEFT, 1024),
				encodeTone("-c:a", "g726", "-b:a", "16k", "-f", "g726"), 100, 8000), dRms);

		// AAC as RTSP sends it: raw frames (the ADTS headers cut off) and the config from the SDP
		byte[] adts = encodeTone("-c:a", "aac", "-f", "adts");
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		List<Integer> frameLengths = new ArrayList<Integer>();
		for (int i = 0; i + 7 < adts.length; ) {
			int iLength = ((adts[i + 3] & 3) << 11) | ((adts[i + 4] & 0xFF) << 3) | ((adts[i + 5] & 0xFF) >> 5);
			frames.write(adts, i + 7, iLength - 7);
			frameLengths.add(iLength - 7);
			i += iLength;
		}
		int iProfile = ((adts[2] & 0xFF) >> 6) + 1, iRateIndex = (adts[2] >> 2) & 0xF;
		byte[] config = { (byte) ((iProfile << 3) | (iRateIndex >> 1)), (byte) (((iRateIndex & 1) << 7) | (1 << 3)) };
		AudioPushBlocks aac = new AudioPushBlocks(AudioPushBlocks.ENCODING.AAC, 8000, 0, 1, 2048, config);
		_pcm.reset();
		aac.startPlayback(null);
		try {
			byte[] all = frames.toByteArray();
			for (int i = 0, iOffset = 0; i < frameLengths.size(); iOffset += frameLengths.get(i++))
				aac.addPlaybackBlock(all, iOffset, frameLengths.get(i));
			assertTone("AAC", awaitSamples(6000), dRms);
		} finally {
			aac.stopPlayback();
		}
	}

	@Test
	public void amrPayloadPlaysEveryFrameOfItsTableOfContents() throws Exception {
		// octet-aligned RTP AMR-NB: CMR, two table-of-contents entries (12.2 kbit/s, the first
		// with its follow bit), two 31-byte frames
		byte[] payload = new byte[3 + 2 * 31];
		payload[0] = (byte) 0xF0;
		payload[1] = (byte) (0x80 | (7 << 3) | 4);
		payload[2] = (byte) ((7 << 3) | 4);
		AudioPushBlocks amr = new AudioPushBlocks(AudioPushBlocks.ENCODING.AMR_NB, 8000, 0, 1, 2048, null);
		assertEquals(2 * 160, play(amr, payload, payload.length, 2 * 160).length);
	}

	@Test
	public void mobotixPlaysBlockAfterBlockOnOneConnection() throws Exception {
		// 25 parts, each the 0xFF 0xED audio marker, 14 bytes and 320 A-law bytes
		byte[] block = new byte[16 + 320];
		Arrays.fill(block, (byte) 0xD5);
		block[0] = (byte) 0xFF;
		block[1] = (byte) 0xED;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=part\r\n\r\n".getBytes());
		for (int i = 0; i < 25; i++) {
			stream.write(("--part\r\nContent-Length: " + block.length + "\r\n\r\n").getBytes());
			stream.write(block);
			stream.write("\r\n".getBytes());
		}
		AtomicInteger connections = new AtomicInteger();
		int iPort = startCamera(server -> {
			while (true) {
				Socket socket = accept(server);
				connections.incrementAndGet();
				socket.getOutputStream().write(stream.toByteArray());
			}
		});
		CameraInterface camera = CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(),
				CameraMobotixMSeries.CAMERA_MOBOTIX_M_SERIES, "http://127.0.0.1:" + iPort, "admin", "secret", "");
		try {
			camera.turnMicrophoneOn(null);
			awaitSamples(25 * 320);
			assertEquals(1, connections.get());
		} finally {
			camera.turnMicrophoneOff();
		}
	}

	/**
	 * A control message as framed both ways: a zero byte, a length byte and the text, written at
	 * once, as the driver takes each read for one message.
	 */
	static void writeMessage(OutputStream os, String strText) throws IOException {
		os.write(("\0" + (char) strText.length() + strText).getBytes(StandardCharsets.ISO_8859_1));
	}

	static void skipMessage(InputStream is) throws IOException {
		is.read();
		is.readNBytes(is.read());
	}

	@Test
	public void dlinkDownstreamPlaysTheCodecOfItsSetupReply() throws Exception {
		int iPort = startCamera(server -> {
			// replies come on the GET socket, requests on the POST socket, audio on the third
			OutputStream osReplies = accept(server).getOutputStream();
			osReplies.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
			InputStream isRequests = accept(server).getInputStream();
			osReplies.write("OPEN VCM/1.0".getBytes());
			skipMessage(isRequests);
			writeMessage(osReplies, "VCM/1.0 200 OK\r\nContent-Type: audio/g7221\r\nSession: 1\r\n\r\n");
			OutputStream osData = accept(server).getOutputStream();
			osData.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
			writeMessage(osReplies, "VCM/1.0 200 OK\r\n\r\n");
			for (int i = 0; i < 2; i++) {
				skipMessage(isRequests);
				writeMessage(osReplies, "VCM/1.0 200 OK\r\n\r\n");
			}
			// 20 packets: a length that counts its own 2 bytes, a 27-byte header, 400 coded bytes
			byte[] packet = new byte[2 + 27 + 400];
			packet[0] = (byte) (packet.length >> 8);
			packet[1] = (byte) packet.length;
			for (int i = 0; i < 20; i++)
				osData.write(packet);
		});
		AudioDlinkDownstreamSeries audio = new AudioDlinkDownstreamSeries("127.0.0.1", iPort, "admin", "secret");
		audio.startPlayback(null);
		try {
			awaitSamples(20 * 400);
		} finally {
			audio.stopPlayback();
		}
	}
}
