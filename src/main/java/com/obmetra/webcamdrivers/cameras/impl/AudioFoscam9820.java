package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.io.EOFException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * Audio of the HiSilicon-made Foscam FI9820 type: the camera's livestream with audio only, RTP
 * packets interleaved in the HTTP body as CameraTalosIPCameraH264LivestreamVideoAudio reads them
 * (payload type 97 is G.726 16 kbit/s, 8 is G.711 A-law, each after a 4-byte audio header).
 * Talk-back is the driver's RecordPart.
 */
public class AudioFoscam9820 extends AudioPushBlocks
{
	static final String URL_PATH_AUDIO = "/livestream/11?action=play&media=audio";
	static final int MAX_PACKET_LENGTH = 2048;
	static final int MAX_PACKETS_BEFORE_AUDIO = 500;

	Socket _socket;
	InputStream _is;
	final byte[] _packet = new byte[MAX_PACKET_LENGTH];

	public AudioFoscam9820(String strUrlRoot, String strUsername, String strPassword)
	{
		super(null, MAX_PACKET_LENGTH, strUrlRoot + URL_PATH_AUDIO, strUsername, strPassword);
	}

	/** Starts the stream; the encoding is that of its first audio packet. */
	@Override
	boolean connectPlayback() throws Exception
	{
		String strParams = "Cseq: 1\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n";
		StringBuilder request = new StringBuilder();
		request.append("GET ").append(WebCamUtils.getUrlPathAndBeyond(_strUrlPlayback)).append(" HTTP/1.1\r\n");
		request.append("User-Agent: HiIpcam/V100R003 VodClient/1.0.0\r\n");
		request.append("Connection: Keep-Alive\r\n");
		request.append("Authorization: ").append(_strUsername).append(" ").append(_strPassword).append("\r\n");
		request.append("Content-Length: ").append(strParams.length()).append("\r\n\r\n");
		request.append(strParams);
		_socket = WebCamUtils.createSocketAndConnect(_strUrlPlayback, -1, WebCamUtils.CONN_TIMEOUT, 15000);
		_is = _socket.getInputStream();
		_socket.getOutputStream().write(request.toString().getBytes());
		// the HTTP headers, then the stream's own header block
		if (WebCamUtils.readStatusCode(_is) != 200 || WebCamUtils.readResponseHeaders(_is) == null || WebCamUtils.readResponseHeaders(_is) == null)
			return false;
		for (int i = 0; i < MAX_PACKETS_BEFORE_AUDIO && !isInitialized(); i++)
			nextPlaybackBlock();
		return isInitialized();
	}

	/** The audio of the next packet; null for a packet of another kind. */
	@Override
	byte[] nextPlaybackBlock() throws Exception
	{
		if (ResourceUtils.readIntoBuffer(_is, _packet, 0, 8) < 8 || _packet[0] != '$')
			throw new EOFException();
		int iLength = ByteUtils.convert4BytesBigEndianToInt(_packet, 4);
		if (iLength < 0 || iLength > MAX_PACKET_LENGTH || ResourceUtils.readIntoBuffer(_is, _packet, 0, iLength) < iLength)
			throw new EOFException();
		int iPayloadType = _packet[1] & 0x7F;
		ENCODING encoding = iPayloadType == 97 ? ENCODING.G726_16K_LEFT : iPayloadType == 8 ? ENCODING.G711a : null;
		// 12 bytes of RTP header and 4 of audio header
		if (encoding == null || iLength <= 16)
			return null;
		if (!isInitialized())
			initialize(encoding, MAX_PACKET_LENGTH);
		return Arrays.copyOfRange(_packet, 16, iLength);
	}

	@Override
	void disconnectPlayback()
	{
		CloseUtils.close(_socket);
		_socket = null;
	}
}
