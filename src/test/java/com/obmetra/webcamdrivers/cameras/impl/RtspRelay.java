/*
 * Serves a local RTSP stream for tests. An ffmpeg child process sends RTP to two loopback UDP
 * sockets. An RTSP server answers every request with 200, and after PLAY it wraps each received
 * RTP datagram in an interleaved frame on that client's connection. The SDP from DESCRIBE, the
 * channel from SETUP and the PLAY client's stream are shared between the serve threads and the
 * forward thread; that stream is also the lock that keeps replies and packets whole.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves a test stream over RTSP on 127.0.0.1: Debian's ffmpeg encodes it as RTP to a local UDP
 * port (its RTSP server only takes pushed streams), and this answers OPTIONS, DESCRIBE, SETUP and
 * PLAY and relays the RTP packets interleaved on the RTSP connection.
 */
class RtspRelay implements Closeable {
	final InetAddress _loopback = InetAddress.getLoopbackAddress();
	/**
	 * Both sockets are bound before ffmpeg starts so that their ephemeral ports can go into
	 * ffmpeg's output URL.
	 */
	final DatagramSocket _rtp = new DatagramSocket(0, _loopback), _rtcp = new DatagramSocket(0, _loopback);
	final ServerSocket _server = new ServerSocket(0, 5, _loopback);
	final Process _ffmpeg;
	final String _strSdp;
	/**
	 * Written by serve threads and read by forward. Only the client that sent PLAY last gets
	 * packets, on the channel of the latest SETUP from any client.
	 */
	volatile OutputStream _client;
	volatile int _iChannel;

	/** ffmpegInput: the input and encoder options of one video stream. */
	RtspRelay(String... ffmpegInput) throws Exception {
		File sdp = File.createTempFile("relay", ".sdp");
		// Deleting the file lets its existence show that ffmpeg has written the SDP.
		sdp.delete();
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-hide_banner", "-loglevel", "error", "-re"));
		cmd.addAll(Arrays.asList(ffmpegInput));
		cmd.addAll(Arrays.asList("-an", "-f", "rtp", "-sdp_file", sdp.getPath(),
				"rtp://127.0.0.1:" + _rtp.getLocalPort() + "?rtcpport=" + _rtcp.getLocalPort()));
		_ffmpeg = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Waits at most 100 × 100 ms = 10 s for an rtpmap line. If the file still doesn't exist by
		// then, the read below throws and construction fails.
		for (int i = 0; i < 100 && !(sdp.exists() && new String(Files.readAllBytes(sdp.toPath())).contains("a=rtpmap")); i++)
			Thread.sleep(100);
		// Puts a control attribute after the m=video line, so a client's SETUP names Content-Base
		// plus trackID=0.
		_strSdp = new String(Files.readAllBytes(sdp.toPath()), StandardCharsets.US_ASCII)
				.replaceFirst("(m=video[^\n]*\n)", "$1a=control:trackID=0\r\n");
		sdp.delete();
		start(this::accept);
		start(this::forward);
	}

	String getUrl() {
		return "rtsp://127.0.0.1:" + _server.getLocalPort() + "/live";
	}

	static void start(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	void accept() {
		try {
			while (true) {
				Socket socket = _server.accept();
				start(() -> serve(socket));
			}
		} catch (IOException e) {
			// closed
		}
	}

	/** RTP packets to the client that last sent PLAY, as "$", channel, length, packet. */
	void forward() {
		byte[] buf = new byte[65536];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		try {
			while (true) {
				_rtp.receive(packet);
				OutputStream out = _client;
				if (out != null) {
					synchronized (out) {
						int iLength = packet.getLength();
						// Interleaved header: '$', the channel, then the length in big-endian
						// order. For example, 1400 bytes gives 0x05 0x78.
						out.write(new byte[] { '$', (byte) _iChannel, (byte) (iLength >> 8), (byte) iLength });
						out.write(buf, 0, iLength);
						out.flush();
					}
				}
			}
		} catch (IOException e) {
			// closed
		}
	}

	/** Answers each request 200; interleaved packets from the client (RTCP) are skipped. */
	void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			while (true) {
				int c = in.read();
				if (c < 0)
					return;
				// A client frame uses the same layout: skip the channel byte, read the 16-bit
				// length, then skip that many bytes.
				if (c == '$') {
					in.readNBytes(1);
					byte[] len = in.readNBytes(2);
					in.readNBytes(((len[0] & 0xFF) << 8) | (len[1] & 0xFF));
					continue;
				}
				// The first byte was already read, so it is put back in front of the method word.
				String strMethod = (char) c + readLine(in).split(" ")[0];
				String strCSeq = "", strTransport = "";
				int iContentLength = 0;
				for (String strLine = readLine(in); !strLine.isEmpty(); strLine = readLine(in)) {
					String strName = strLine.split(":")[0].trim().toLowerCase();
					String strValue = strLine.substring(strLine.indexOf(':') + 1).trim();
					if (strName.equals("cseq"))
						strCSeq = strValue;
					else if (strName.equals("transport"))
						strTransport = strValue;
					else if (strName.equals("content-length"))
						iContentLength = Integer.parseInt(strValue);
				}
				// Any request body is read and dropped so that the next request starts cleanly.
				in.readNBytes(iContentLength);
				// Every method, TEARDOWN and unknown ones included, gets 200 and the same fixed
				// session.
				StringBuilder response = new StringBuilder("RTSP/1.0 200 OK\r\nCSeq: " + strCSeq + "\r\nSession: 12345678\r\n");
				String strBody = "";
				if (strMethod.equals("OPTIONS"))
					response.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER\r\n");
				else if (strMethod.equals("DESCRIBE")) {
					response.append("Content-Base: " + getUrl() + "/\r\nContent-Type: application/sdp\r\n");
					strBody = _strSdp;
				}
				else if (strMethod.equals("SETUP")) {
					response.append("Transport: " + strTransport + "\r\n");
					// "RTP/AVP/TCP;interleaved=0-1" gives "0". Without interleaved= the string
					// stays the same, fails the digit test and gives channel 0.
					String strInterleaved = strTransport.replaceAll(".*interleaved=(\\d+).*", "$1");
					_iChannel = strInterleaved.matches("\\d+") ? Integer.parseInt(strInterleaved) : 0;
				}
				// The body is ASCII, so its char count equals its byte count.
				response.append("Content-Length: " + strBody.length() + "\r\n\r\n" + strBody);
				// This is the same lock forward holds, so a reply never lands inside a packet.
				synchronized (out) {
					out.write(response.toString().getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
				// The client is set only after its PLAY reply is flushed, so the reply comes
				// before the first packet.
				if (strMethod.equals("PLAY"))
					_client = out;
			}
		} catch (IOException e) {
			// the client went
		}
	}

	/**
	 * Drops each '\r' and stops at '\n'. At end of stream it returns "", which ends the header
	 * loop.
	 */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
			if (c != '\r')
				line.write(c);
		return line.toString(StandardCharsets.US_ASCII);
	}

	@Override
	public void close() throws IOException {
		// Closing the sockets makes the blocked accept and receive calls throw, which ends both
		// daemon loops.
		_ffmpeg.destroy();
		_server.close();
		_rtp.close();
		_rtcp.close();
	}
}
