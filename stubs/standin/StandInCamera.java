/*
 * Stand-in IP camera for runs and tests here (a small HTTP server on 127.0.0.1): see the class comment.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for an IP camera, so that the viewer has a device to show here: a small HTTP server on
 * 127.0.0.1 that serves a JPEG snapshot and an MJPEG stream (solid frames whose colour changes
 * from frame to frame), asks for basic or digest authentication when a user is set, and answers
 * every other request (PTZ, relay and other CGI commands) "OK", logging it with its query.
 * Paths are told apart by keywords: a path naming audio is a G.711 mu-law audio stream (a 440 Hz
 * tone, 8 kHz) or, posted, the audio sent to the camera (talk), taken in until the client stops;
 * both are logged too. One ending in .jpg/.jpeg or naming an image, snapshot or still is a
 * snapshot; one naming mjpg, mjpeg, video or stream is a stream. Under /RPC2 it answers the
 * JSON-RPC web interface of Dahua cameras (see serveRpc2).
 * It is also an ONVIF device: it answers WS-Discovery probes for video transmitters on UDP (port
 * 3702 on 127.0.0.1, or a free one when the HTTP port is), and under /onvif/ the SOAP calls of the
 * device and media services (GetDeviceInformation, GetCapabilities, GetProfiles, GetSnapshotUri,
 * GetStreamUri) with its own address, checking the WS-Security UsernameToken when a user is set.
 * Start: java stubs/standin/StandInCamera.java [port] [user] [password] [none|basic|digest]
 */
public class StandInCamera {
	public enum AuthMode { NONE, BASIC, DIGEST }

	static final String REALM = "stand-in camera";
	static final String BOUNDARY = "standinframe";
	static final int WIDTH = 320, HEIGHT = 240, FRAME_MILLIS = 100;
	/** The audio tone: its frequency and amplitude, sent in parts of AUDIO_MILLIS at 8 kHz. */
	static final int TONE_HZ = 440, TONE_AMPLITUDE = 8000, AUDIO_MILLIS = 50;
	static final int WS_DISCOVERY_PORT = 3702;
	static final String ONVIF_DEVICE_PATH = "/onvif/device_service", ONVIF_MEDIA_PATH = "/onvif/media_service", ONVIF_PROFILE = "profile_1";
	static final String SOAP_ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\""
			+ " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
			+ " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
			+ " xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\" xmlns:ter=\"http://www.onvif.org/ver10/error\">"
			+ "<env:Header>%s</env:Header><env:Body>%s</env:Body></env:Envelope>";
	static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");
	/** The port that the RTSP config of the RPC2 interface names: the default one, as the stand-in serves no RTSP. */
	static final int RTSP_PORT = 554;

	final HttpServer _server;
	final ExecutorService _executor = Executors.newCachedThreadPool();
	final String _strUser, _strPassword;
	final AuthMode _authMode;
	final String _strNonce = Long.toHexString(System.nanoTime()) + Long.toHexString(Double.doubleToLongBits(Math.random()));
	final List<String> _requestLog = new ArrayList<String>();
	final AtomicInteger _iFrame = new AtomicInteger();
	final AtomicInteger _iRpcSession = new AtomicInteger(1000);
	final Set<String> _rpcSessions = Collections.synchronizedSet(new HashSet<String>());
	final DatagramSocket _discovery;
	final String _strDeviceUuid = UUID.randomUUID().toString();

	/** iPort 0 takes a free port; authMode NONE (or no user) lets every request in. */
	public StandInCamera(int iPort, String strUser, String strPassword, AuthMode authMode) throws IOException {
		_strUser = strUser;
		_strPassword = strPassword == null ? "" : strPassword;
		_authMode = strUser == null || strUser.isEmpty() ? AuthMode.NONE : authMode;
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);
		_server.createContext("/", this::handle);
		_server.setExecutor(_executor);
		_discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort == 0 ? 0 : WS_DISCOVERY_PORT));
	}

	public void start() {
		_server.start();
		_executor.execute(this::answerProbes);
	}

	public void stop() {
		_discovery.close();
		_server.stop(0);
		_executor.shutdownNow();
	}

	/** The UDP port on which it answers WS-Discovery probes. */
	public int getDiscoveryPort() {
		return _discovery.getLocalPort();
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	/** "METHOD /path?query" of each request that was neither a snapshot nor a video stream, oldest first. */
	public List<String> getRequestLog() {
		synchronized (_requestLog) {
			return new ArrayList<String>(_requestLog);
		}
	}

	void handle(HttpExchange exchange) throws IOException {
		try {
			if (exchange.getRequestURI().getPath().startsWith("/RPC2")) {
				serveRpc2(exchange);
				return;
			}
			String strPath = exchange.getRequestURI().getPath().toLowerCase(Locale.US);
			if (strPath.startsWith("/onvif/")) {
				serveOnvif(exchange);
				return;
			}
			if (!isAuthorized(exchange)) {
				exchange.getResponseHeaders().set("WWW-Authenticate", _authMode == AuthMode.BASIC
						? "Basic realm=\"" + REALM + "\""
						: "Digest realm=\"" + REALM + "\", nonce=\"" + _strNonce + "\", qop=\"auth\", algorithm=MD5");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			if (strPath.contains("audio")) {
				logRequest(exchange);
				if ("POST".equals(exchange.getRequestMethod())) {
					receiveAudio(exchange);
				} else {
					serveAudio(exchange);
				}
			} else if (strPath.matches(".*\\.jpe?g") || strPath.matches(".*(image|snapshot|snap|still).*")) {
				byte[] jpeg = nextFrame();
				exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
				exchange.sendResponseHeaders(200, jpeg.length);
				exchange.getResponseBody().write(jpeg);
			} else if (strPath.matches(".*(mjpg|mjpeg|video|stream).*")) {
				serveStream(exchange);
			} else {
				logRequest(exchange);
				byte[] body = "OK\n".getBytes(StandardCharsets.US_ASCII);
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
				if ("HEAD".equals(exchange.getRequestMethod())) {
					exchange.sendResponseHeaders(200, -1);
				} else {
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
			}
		} finally {
			exchange.close();
		}
	}

	void logRequest(HttpExchange exchange) {
		String strQuery = exchange.getRequestURI().getRawQuery();
		log(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + (strQuery != null ? "?" + strQuery : ""));
	}

	void log(String strEntry) {
		synchronized (_requestLog) {
			_requestLog.add(strEntry);
		}
		System.out.println(strEntry);
	}

	/**
	 * Dahua's JSON-RPC interface, which takes the login in its JSON instead of HTTP authentication.
	 * A global.login without a session gets a new session and the realm and random to hash the
	 * password with; the one with the session passes when the hash is right (always without a
	 * user), and the session then serves the other calls: configManager.getConfig answers the RTSP
	 * config, every other call is logged as "POST /RPC2 " and its body and answered true.
	 */
	void serveRpc2(HttpExchange exchange) throws IOException {
		String strBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String strMethod = getJsonValue(strBody, "method"), strSession = getJsonValue(strBody, "session");
		String strAnswer;
		if ("global.login".equals(strMethod) && strSession == null) {
			strAnswer = "\"result\":false,\"session\":" + _iRpcSession.incrementAndGet() + ",\"params\":{\"encryption\":\"Default\",\"realm\":\""
					+ REALM + "\",\"random\":\"" + _strNonce + "\"}";
		} else if ("global.login".equals(strMethod)) {
			String strUser = getJsonValue(strBody, "userName");
			String strHash = md5(strUser + ":" + REALM + ":" + _strPassword).toUpperCase(Locale.US);
			boolean bOk = _authMode == AuthMode.NONE || (_strUser.equals(strUser)
					&& md5(strUser + ":" + _strNonce + ":" + strHash).toUpperCase(Locale.US).equals(getJsonValue(strBody, "password")));
			if (bOk) {
				_rpcSessions.add(strSession);
			}
			strAnswer = "\"result\":" + bOk + ",\"session\":" + strSession;
		} else if (!_rpcSessions.contains(strSession)) {
			strAnswer = "\"result\":false";
		} else if ("configManager.getConfig".equals(strMethod)) {
			strAnswer = "\"result\":true,\"params\":{\"table\":{\"Port\":" + RTSP_PORT + "}}";
		} else {
			log("POST /RPC2 " + strBody);
			strAnswer = "\"result\":true";
		}
		byte[] body = ("{" + strAnswer + ",\"id\":" + getJsonValue(strBody, "id") + "}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	/** The string, number or word value of the first "name" in the JSON text, or null. */
	static String getJsonValue(String strJson, String strName) {
		Matcher matcher = Pattern.compile("\"" + strName + "\"\\s*:\\s*(?:\"([^\"]*)\"|([\\w.]+))").matcher(strJson);
		return !matcher.find() ? null : matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
	}

	/**
	 * Answers each WS-Discovery Probe whose Types (if any) ask for a NetworkVideoTransmitter with a
	 * ProbeMatch naming its device service, until stop() closes the socket.
	 */
	void answerProbes() {
		byte[] buffer = new byte[8192];
		while (!_discovery.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				_discovery.receive(packet);
				String strProbe = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				String strTypes = element(strProbe, "Types");
				if (!Pattern.compile("<(\\w+:)?Probe[\\s/>]").matcher(strProbe).find()
						|| (strTypes != null && !strTypes.contains("NetworkVideoTransmitter"))) {
					continue;
				}
				String strHeader = "<wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID><wsa:RelatesTo>" + element(strProbe, "MessageID")
						+ "</wsa:RelatesTo><wsa:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:To>"
						+ "<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</wsa:Action>";
				String strBody = "<d:ProbeMatches><d:ProbeMatch><wsa:EndpointReference><wsa:Address>urn:uuid:" + _strDeviceUuid
						+ "</wsa:Address></wsa:EndpointReference><d:Types>dn:NetworkVideoTransmitter</d:Types><d:Scopes>"
						+ "onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/Stand-in onvif://www.onvif.org/hardware/Camera"
						+ " onvif://www.onvif.org/location/localhost</d:Scopes><d:XAddrs>" + getRoot() + ONVIF_DEVICE_PATH
						+ "</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch></d:ProbeMatches>";
				byte[] reply = String.format(SOAP_ENVELOPE, strHeader, strBody).getBytes(StandardCharsets.UTF_8);
				_discovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} catch (IOException e) {
				// closed by stop(), or a reply that could not be sent
			}
		}
	}

	/**
	 * The device and media services' SOAP calls, told apart by the body's first element; the
	 * snapshot and stream URIs are its own /snapshot.jpg and /video.mjpg.
	 */
	void serveOnvif(HttpExchange exchange) throws IOException {
		String strRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher matcher = Pattern.compile("Body>\\s*<(?:\\w+:)?(\\w+)").matcher(strRequest);
		String strAction = matcher.find() ? matcher.group(1) : "";
		String strUri = strAction.equals("GetSnapshotUri") ? "/snapshot.jpg" : "/video.mjpg";
		String strBody;
		int iStatus = 200;
		if (!isOnvifAuthorized(strRequest)) {
			iStatus = 400;
			strBody = soapFault("env:Sender", "ter:NotAuthorized", "The action requires authorization.");
		} else if (strAction.equals("GetDeviceInformation")) {
			strBody = "<tds:GetDeviceInformationResponse><tds:Manufacturer>Stand-in</tds:Manufacturer><tds:Model>Camera</tds:Model>"
					+ "<tds:FirmwareVersion>1.0</tds:FirmwareVersion><tds:SerialNumber>" + _strDeviceUuid
					+ "</tds:SerialNumber><tds:HardwareId>1</tds:HardwareId></tds:GetDeviceInformationResponse>";
		} else if (strAction.equals("GetCapabilities")) {
			strBody = "<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Device><tt:XAddr>" + getRoot() + ONVIF_DEVICE_PATH
					+ "</tt:XAddr></tt:Device><tt:Media><tt:XAddr>" + getRoot() + ONVIF_MEDIA_PATH
					+ "</tt:XAddr></tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>";
		} else if (strAction.equals("GetProfiles")) {
			strBody = "<trt:GetProfilesResponse><trt:Profiles token=\"" + ONVIF_PROFILE + "\" fixed=\"true\"><tt:Name>JPEG</tt:Name>"
					+ "<tt:VideoSourceConfiguration token=\"source_config\"><tt:Name>source</tt:Name><tt:UseCount>1</tt:UseCount>"
					+ "<tt:SourceToken>source</tt:SourceToken></tt:VideoSourceConfiguration><tt:VideoEncoderConfiguration token=\"encoder_config\">"
					+ "<tt:Name>encoder</tt:Name><tt:UseCount>1</tt:UseCount><tt:Encoding>JPEG</tt:Encoding><tt:Resolution><tt:Width>" + WIDTH
					+ "</tt:Width><tt:Height>" + HEIGHT + "</tt:Height></tt:Resolution></tt:VideoEncoderConfiguration></trt:Profiles></trt:GetProfilesResponse>";
		} else if ((strAction.equals("GetSnapshotUri") || strAction.equals("GetStreamUri")) && !ONVIF_PROFILE.equals(element(strRequest, "ProfileToken"))) {
			iStatus = 400;
			strBody = soapFault("env:Sender", "ter:InvalidArgVal", "No such profile.");
		} else if (strAction.equals("GetSnapshotUri") || strAction.equals("GetStreamUri")) {
			strBody = "<trt:" + strAction + "Response><trt:MediaUri><tt:Uri>" + getRoot() + strUri + "</tt:Uri><tt:InvalidAfterConnect>false"
					+ "</tt:InvalidAfterConnect><tt:InvalidAfterReboot>false</tt:InvalidAfterReboot><tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:"
					+ strAction + "Response>";
		} else {
			iStatus = 500;
			strBody = soapFault("env:Receiver", "ter:ActionNotSupported", strAction + " is not supported.");
		}
		byte[] reply = String.format(SOAP_ENVELOPE, "", strBody).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		exchange.sendResponseHeaders(iStatus, reply.length);
		exchange.getResponseBody().write(reply);
	}

	static String soapFault(String strCode, String strSubcode, String strReason) {
		return "<env:Fault><env:Code><env:Value>" + strCode + "</env:Value><env:Subcode><env:Value>" + strSubcode
				+ "</env:Value></env:Subcode></env:Code><env:Reason><env:Text xml:lang=\"en\">" + strReason + "</env:Text></env:Reason></env:Fault>";
	}

	/**
	 * WS-Security: the UsernameToken's password digest, Base64(SHA-1(nonce bytes + Created +
	 * password)), must match for the stand-in's user.
	 */
	boolean isOnvifAuthorized(String strRequest) {
		if (_authMode == AuthMode.NONE) {
			return true;
		}
		String strNonce = element(strRequest, "Nonce"), strCreated = element(strRequest, "Created");
		if (strNonce == null || strCreated == null || !_strUser.equals(element(strRequest, "Username"))) {
			return false;
		}
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(Base64.getDecoder().decode(strNonce));
			sha1.update(strCreated.getBytes(StandardCharsets.UTF_8));
			sha1.update(_strPassword.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(sha1.digest()).equals(element(strRequest, "Password"));
		} catch (Exception e) {
			return false;
		}
	}

	/** The text of the first element of that local name, null when there is none. */
	static String element(String strXml, String strName) {
		Matcher matcher = Pattern.compile("<(?:\\w+:)?" + strName + "(?:\\s[^>]*)?>([^<]*)<").matcher(strXml);
		return matcher.find() ? matcher.group(1).trim() : null;
	}

	String getRoot() {
		return "http://127.0.0.1:" + getPort();
	}

	/** Parts of multipart/x-mixed-replace until the client goes or the server stops. */
	void serveStream(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
		exchange.sendResponseHeaders(200, 0);
		OutputStream os = exchange.getResponseBody();
		try {
			while (!Thread.currentThread().isInterrupted()) {
				byte[] jpeg = nextFrame();
				os.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII));
				os.write(jpeg);
				os.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				os.flush();
				Thread.sleep(FRAME_MILLIS);
			}
		} catch (IOException | InterruptedException e) {
			// the client closed the stream, or the server stops
		}
	}

	/**
	 * A tone as a camera sends its audio: one long response (the length of an hour) of mu-law
	 * bytes, in real time, until the client goes or the server stops.
	 */
	void serveAudio(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		for (int i = 0; i < 8000; i++) {
			int iSample = (int) Math.round(TONE_AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * i / 8000.0));
			pcm.write(iSample);
			pcm.write(iSample >> 8);
		}
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		byte[] ulaw = AudioSystem.getAudioInputStream(AudioFormat.Encoding.ULAW,
				new AudioInputStream(new ByteArrayInputStream(pcm.toByteArray()), format, 8000)).readAllBytes();
		exchange.getResponseHeaders().set("Content-Type", "audio/basic");
		exchange.sendResponseHeaders(200, 3600L * ulaw.length);
		OutputStream os = exchange.getResponseBody();
		int iPart = 8 * AUDIO_MILLIS;
		long lBytes = 0;
		try {
			for (int i = 0; !Thread.currentThread().isInterrupted(); i = (i + iPart) % ulaw.length, lBytes += iPart) {
				os.write(ulaw, i, iPart);
				os.flush();
				Thread.sleep(AUDIO_MILLIS);
			}
		} catch (IOException | InterruptedException e) {
			// the client closed the stream, or the server stops
		}
		System.out.println("(" + lBytes + " bytes of audio sent)");
	}

	/** The audio that a client sends (talk), read until it stops sending; prints how much came. */
	void receiveAudio(HttpExchange exchange) throws IOException {
		long lBytes = 0;
		byte[] buffer = new byte[4096];
		try {
			for (int iRead; (iRead = exchange.getRequestBody().read(buffer)) > 0; ) {
				lBytes += iRead;
			}
			exchange.sendResponseHeaders(200, -1);
		} catch (IOException e) {
			// the client closed the connection
		}
		System.out.println("(" + lBytes + " bytes of audio received)");
	}

	/** A solid frame, its hue turning a step with each frame. */
	byte[] nextFrame() throws IOException {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		int iRgb = Color.HSBtoRGB((_iFrame.getAndIncrement() % 12) / 12f, 0.7f, 0.9f);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				image.setRGB(x, y, iRgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	boolean isAuthorized(HttpExchange exchange) {
		String strAuth = exchange.getRequestHeaders().getFirst("Authorization");
		if (_authMode == AuthMode.NONE) {
			return true;
		}
		if (strAuth == null) {
			return false;
		}
		if (_authMode == AuthMode.BASIC) {
			String strExpected = Base64.getEncoder().encodeToString((_strUser + ":" + _strPassword).getBytes(StandardCharsets.UTF_8));
			return strAuth.equals("Basic " + strExpected);
		}
		if (!strAuth.regionMatches(true, 0, "Digest ", 0, 7)) {
			return false;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		Matcher matcher = DIGEST_PARAM.matcher(strAuth.substring(7));
		while (matcher.find()) {
			params.put(matcher.group(1).toLowerCase(Locale.US), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
		}
		String strHa1 = md5(_strUser + ":" + REALM + ":" + _strPassword);
		String strHa2 = md5(exchange.getRequestMethod() + ":" + params.get("uri"));
		String strExpected = params.containsKey("qop")
				? md5(strHa1 + ":" + _strNonce + ":" + params.get("nc") + ":" + params.get("cnonce") + ":" + params.get("qop") + ":" + strHa2)
				: md5(strHa1 + ":" + _strNonce + ":" + strHa2);
		return _strUser.equals(params.get("username")) && _strNonce.equals(params.get("nonce"))
				&& exchange.getRequestURI().toString().equals(params.get("uri")) && strExpected.equals(params.get("response"));
	}

	static String md5(String str) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Arguments: [port (8080; 0 = a free one)] [user] [password] [none|basic|digest (basic with a user)]. */
	public static void main(String[] args) throws IOException {
		int iPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String strUser = args.length > 1 ? args[1] : null;
		String strPassword = args.length > 2 ? args[2] : "";
		AuthMode mode = args.length > 3 ? AuthMode.valueOf(args[3].toUpperCase(Locale.US)) : AuthMode.BASIC;
		StandInCamera camera = new StandInCamera(iPort, strUser, strPassword, mode);
		camera.start();
		System.out.println("Stand-in camera on http://127.0.0.1:" + camera.getPort() + "/ (auth " + camera._authMode.name().toLowerCase(Locale.US)
				+ "): snapshot /image.jpg, stream /video.mjpg; ONVIF " + ONVIF_DEVICE_PATH + ", WS-Discovery on udp 127.0.0.1:"
				+ camera.getDiscoveryPort() + "; other requests are logged here.");
	}
}
