/*
 * Helpers for an RTSP client that runs over one TCP connection. They build numbered requests,
 * parse responses into status, headers and body, and split SDP text into session-level and
 * per-media attributes. They also read and write RTP packets wrapped in the interleave prefix of
 * '$', channel id and length. RtspState holds the CSeq counter and session id that every
 * RtspRequest.getRequestAsString call reads and updates, so the same state object must be passed
 * for each request on a connection for CSeq values to increase. Received packets go through
 * getRtspOverTcpRtpPacket (framing, stray RTSP responses, RTP header, payload) and then
 * getRtspOverTcpRtpPacketVideo, which routes each packet by channel and payload type, rebuilds
 * H.264/H.265 units with 00 00 00 01 start codes or JPEG frames, and hands audio to a callback.
 * Header and attribute lists are ordered name/value tuples searched by first match; response
 * header names and SDP attribute names are stored uppercased.
 */
package com.obmetra.mpeg4;

import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class RtspUtils {

	public static final String HEADER_CSEQ							= "CSeq";
	public static final String HEADER_SESSION						= "Session";
	
	/**
	 * Returns a new empty list. Header lists keep insertion order and may hold duplicate names,
	 * since additions never check for an existing entry.
	 */
	public static ArrayList<Tuple<String, String>> createRtspHeaders() {
		ArrayList<Tuple<String, String>> output = new ArrayList<Tuple<String, String>>();
		return output;
	}
	
	/**
	 * Appends without replacing an earlier header of the same name, and returns the same list so
	 * calls can be chained.
	 */
	public static ArrayList<Tuple<String, String>> addRequestHeader(ArrayList<Tuple<String, String>> requestHeaders, String strName, String strValue) {
		Tuple<String, String> tuple = new Tuple<String, String>(strName, strValue);
		requestHeaders.add(tuple);
		return requestHeaders;
	}
	
	// headers are iterated through in order added
	public static Tuple<String, String> getFirstHeader(ArrayList<Tuple<String, String>> headers, String strName) {
		// Returns the first tuple whose name (get()) equals strName, or null when none matches or
		// the list is empty. Lists that store uppercased names must be queried with an uppercased
		// name.
		Tuple<String, String> output = null;
		for(Tuple<String, String> tuple : headers) {
			if(StringUtils.equals(strName, tuple.get())) {
				output = tuple;
				break;
			}
		}
		return output;
	}
	
	/**
	 * Receives each matching audio packet's payload from getRtspOverTcpRtpPacketVideo as a region
	 * of the caller's frame buffer, together with the channel id and payload type it matched.
	 */
	public static interface RtspAudioCallback {
		public void handleAudio(byte[] buffer, int iOffset, int iLength, byte bTransportId, byte bPayloadType);
	}
	
	/**
	 * Holds the request line and an ordered header list; CSeq and Session are filled in only when
	 * the request is serialized.
	 */
	public static class RtspRequest {
		String _strRequestLine;
		ArrayList<Tuple<String, String>> _requestHeaders;
		String _strVersion = "1.0";
		
		public RtspRequest(String strRequestType, String strUri) {
			// Example: type OPTIONS and uri * give "OPTIONS * RTSP/1.0". The version field is read
			// here, which works because field initializers run before the constructor body.
			_strRequestLine = strRequestType + " " + strUri + " RTSP/" + _strVersion;
			_requestHeaders = RtspUtils.createRtspHeaders();
		}
		
		public ArrayList<Tuple<String, String>> getRequestHeaders() {
			return _requestHeaders;
		}

		public RtspRequest addRequestHeader(String strName, String strValue) {
			RtspUtils.addRequestHeader(_requestHeaders, strName, strValue);
			return this;
		}
		
		/**
		 * Appends the caller's tuple objects themselves, not copies, so later changes to those
		 * tuples show up in this request. A null list is ignored.
		 */
		public RtspRequest addRequestHeaders(ArrayList<Tuple<String, String>> headers) {
			if(headers != null) {
				for(Tuple<String, String> each : headers) {
					_requestHeaders.add(each);
				}
				return this;
			}
			return this;
		}
		
		/**
		 * Serializes the request and, as a side effect, inserts any missing Session and CSeq
		 * headers into this request's own header list.
		 */
		public String getRequestAsString(RtspState rtspState) {
			
			// Session is added only when the state has an id and the caller has not already added
			// one; index 0 puts it ahead of the caller's headers.
			if(rtspState.getSessionId() != null) {
				Tuple<String, String> tuple = RtspUtils.getFirstHeader(_requestHeaders, RtspUtils.HEADER_SESSION);
				if(tuple == null) {
					tuple = new Tuple<String, String>(RtspUtils.HEADER_SESSION, rtspState.getSessionId());
					_requestHeaders.add(0, tuple);
				}
			}
				
			// add cseq if missing
			Tuple<String, String> tuple = RtspUtils.getFirstHeader(_requestHeaders, RtspUtils.HEADER_CSEQ);
			if(tuple == null) {
				// The counter is consumed only when a CSeq is generated: with a fresh state the
				// first request gets 1 and the state moves to 2. The tuple stays in the list, so
				// serializing the same request again reuses that CSeq.
				int iCSeq = rtspState._iCSeq;
				rtspState._iCSeq++;
				tuple = new Tuple<String, String>(RtspUtils.HEADER_CSEQ, Integer.toString(iCSeq));
				// Inserted at index 0 after Session, so the final order is CSeq, Session, then the
				// caller's headers.
				_requestHeaders.add(0, tuple);
			}

			StringBuilder buf = new StringBuilder();
			buf.append(_strRequestLine).append("\r\n");
			for(Tuple<String, String> each : _requestHeaders) {
				buf.append(each.get() + ": " + each.get2() + "\r\n");
			}
			// The empty line after the last header ends the request; no body is ever written.
			buf.append("\r\n"); 
			return buf.toString();
		}

		/**
		 * String.getBytes() encodes with the platform default charset.
		 */
		public void sendRequest(RtspState rtspState, OutputStream os) throws IOException {
			String strRequest = getRequestAsString(rtspState);
			os.write(strRequest.getBytes());
		}
	}
	
	/**
	 * Per-connection values shared by all requests: the next CSeq to hand out, starting at 1, and
	 * the session id that getRequestAsString adds as a Session header once it is set.
	 */
	public static class RtspState {
		int _iCSeq = 1;
		
		String _strSessionId;
		
		public void setSessionId(String strValue) {
			_strSessionId = strValue;
		}
		
		public String getSessionId() {
			return _strSessionId;
		}
	}

	/**
	 * Parsed status code and description, headers with uppercased names, and an optional body read
	 * by Content-Length.
	 */
	public static class RtspResponse {
		int _iStatusCode;
		String _strStatusDescr;
		ArrayList<Tuple<String, String>> _responseHeaders;
		String _strContent;

		public int getStatusCode() {
			return _iStatusCode;
		}
		
		public ArrayList<Tuple<String, String>> getResponseHeaders() {
			return _responseHeaders;
		}
		
		/**
		 * Uppercases the query because readResponse stores names uppercased, so "Session" finds
		 * "SESSION". Returns null when the header is absent; strName must not be null.
		 */
		public String getFirstResponseHeader(String strName) {
			String output = null;
			Tuple<String, String> tuple = RtspUtils.getFirstHeader(_responseHeaders, strName.toUpperCase());
			if(tuple != null) {
				output = tuple.get2();
			}
			return output;
		}

		public String getContent() {
			return _strContent;
		}

		/**
		 * Returns null on end of stream, a frame that is not '$', a failed skip or a negative
		 * status code. Otherwise it consumes exactly the status line, the headers and the
		 * Content-Length body, leaving the stream at the next frame.
		 */
		public static RtspResponse readResponse(InputStream is) throws IOException {
			// The last-response status is set to -1 first and later to the parsed code, so a
			// failure before the code is parsed leaves -1.
			WebCamUtils.getLastUrlResponse().set(null, -1, null);
			
			byte[] buf = ResourceUtils.getReadBuf();
	
			// skip over any interleaved data packets until RTSP response
			for(int iAttempt = 0; iAttempt < 15 && !WebCamUtils.isThreadCancelled(); iAttempt++) {
				// Five bytes cover both cases: the text "RTSP/" or a '$' frame header plus one
				// byte. After at most 15 skipped frames the loop ends and parsing goes on
				// regardless.
				int len = ResourceUtils.readIntoBuffer(is, buf, 0, 5);
				if(len >= 5 && buf[0] == 'R' && buf[1] == 'T' && buf[2] == 'S' && buf[3] == 'P') {
					break;
				}
				if(len != 5 || buf[0] != '$') {
					return null; // failure
				}
				// Example: header bytes '$', 0x00, 0x00, 0x64 give a 100-byte frame, so 99 bytes
				// remain to skip.
				int iLength = ByteUtils.convert2BytesBigEndianToInt(buf, 2);
				iLength--; // one payload byte was already read along with the 4-byte header
				len = ResourceUtils.skipBytes(is, iLength);
				if(len < iLength) {
					return null; // failure
				}
			}
			
			// "RTSP/" is already consumed, so this loop reads the rest of the version, such as
			// "1.0", up to the space, reusing buf from index 0.
			int iBufPos = 0;
			RtspResponse output = null;

			readStatusCode:
			for(;;) {
				int iByte = is.read();
				if(iByte < 0) {
					return null;
				}
				int iBufPosNext = iBufPos + 1;
				buf[iBufPos] = (byte)iByte;
				// A full buffer is treated like a space, so an overlong version token still moves
				// on to the status code.
				if(iByte == ' ' || iBufPosNext >= buf.length) {

					// The code is read into buf from index 0 until a space, newline or full
					// buffer; for "200 OK" this yields "200 ", which parses to 200.
					int iCodePosNext = 0;
					int iCodePos = 0;
					readRtspCode:
					for(;;) {
						iByte = is.read();
						if(iByte < 0) {
							return null;
						}
						iCodePosNext = iCodePos + 1;
						buf[iCodePos] = (byte)iByte;
						if(iByte == ' ' || iByte == '\n' || iCodePosNext >= buf.length) {
							break readRtspCode;
						}
						
						iCodePos = iCodePosNext;
					}
					
					// trimming might not be necessary
					String strStatusCode = new String(buf, 0, iCodePosNext).trim();
					int iStatusCode = StringUtils.toint(strStatusCode, -1);
					WebCamUtils.getLastUrlResponse().set(null, iStatusCode, null);
					// A code that parses to a negative value, including the -1 default, ends
					// parsing with null.
					if(iStatusCode < 0) {
						return null;
					}
					
					output = new RtspResponse();
					output._iStatusCode = iStatusCode;
					
					int iDescrPosNext = 0;
					int iDescrPos = 0;
					readStatusDescr:
					for(;;) {
						// If the code ended at a newline, as in "RTSP/1.0 200" with nothing after
						// it, the description is empty and nothing more is read; otherwise bytes
						// are read through the newline.
						if(iByte == '\n') {
							break readStatusDescr;
						}
						iByte = is.read();
						if(iByte < 0) {
							return null;
						}
						iDescrPosNext = iDescrPos + 1;
						buf[iDescrPos] = (byte)iByte;
						if(iDescrPosNext >= buf.length) {
							break readStatusDescr;
						}
						
						iDescrPos = iDescrPosNext;
					}

					String strStatusDescr = new String(buf, 0, iDescrPosNext).trim();
					output._strStatusDescr = strStatusDescr;

					// status line read, done
					break readStatusCode;
					
				} else {
					iBufPos = iBufPosNext;
				}
			}
			
			// Each header byte becomes one char, so bytes above 0x7f are not decoded as multi-byte
			// text.
			StringBuilder data = new StringBuilder();
			
			// read headers until an empty line
			int iConsecutiveReturnsFound = 1;
			// The count starts at 1 because the status line's newline was just consumed, so an
			// immediate blank line ends with no headers. A carriage return leaves the count alone,
			// a newline or zero byte raises it, and any other byte resets it to 0; two in a row
			// end the block. At most 2048 bytes are read.
			for(int iHeaderSize = 0; iHeaderSize < 2048 && iConsecutiveReturnsFound < 2; iHeaderSize++) {
				int iByte = is.read();
				if(iByte < 0) {
					return null;
				}
				
				data.append((char)iByte);

				if(iByte == 0x0d) { // '\r'
					// expecting iByte to be 0x0a here but not going to worry
				} else if(iByte == 0x0a) { // '\n'
					iConsecutiveReturnsFound++;
				} else if(iByte == 0x00) {
					iConsecutiveReturnsFound++;
				} else {
					iConsecutiveReturnsFound = 0;
				}
			}

			String strResponseHeaders = data.toString();
			output._responseHeaders = RtspUtils.createRtspHeaders();
			// Lines without a colon, or starting with one, are dropped; names are uppercased and
			// values trimmed, so "Content-Length: 42" becomes (CONTENT-LENGTH, 42).
			String[] arrHeaders = strResponseHeaders.split("\r?\n");
			for(String strHeader : arrHeaders) {
				int iStart = strHeader.indexOf(":");
				if(iStart > 0) {
					String key = strHeader.substring(0, iStart).toUpperCase();
					String value = strHeader.substring(iStart+1).trim();
					Tuple<String, String> header = new Tuple<String, String>(key, value);
					output._responseHeaders.add(header);
				}
			}

			// Content stays null when there is no Content-Length or it does not parse. It is empty
			// for 0 and otherwise is read as exactly that many bytes.
			output._strContent = null;
			Tuple<String, String> headerContentLength = RtspUtils.getFirstHeader(output._responseHeaders, "CONTENT-LENGTH");
			if(headerContentLength != null) {
				int iLength = StringUtils.toint(headerContentLength.get2(), -1);
				if(iLength == 0) {
					output._strContent = "";
				} else if(iLength > 0) {
					output._strContent = ResourceUtils.readAsStringFromInputStream(is, iLength, iLength);
				}
			}
			
			return output;
		}
	}
	
	/**
	 * Session description split into session-level attributes (those before the first m= line) and
	 * one Stream per m= line, in order, each with the attributes that follow it.
	 */
	public static class SdpResponse {
		
		/**
		 * One media description: type flags, port, transport format and first payload type from
		 * the m= line, the raw m= text, and the a= lines that followed it.
		 */
		public static class Stream {
			boolean _bAudio;
			boolean _bVideo;
			int _iDataPort;
			String _strDataFormat;
			int _iPayloadType;
			int _iStreamIndex;
			ArrayList<Tuple<String, String>> _attributes;
			String _strFieldM;
			
			public Stream(int iStreamIndex) {
				_iStreamIndex = iStreamIndex;
				_attributes = new ArrayList<Tuple<String, String>>();
			}
			
			public boolean isAudio() {
				return _bAudio;
			}
			
			public boolean isVideo() {
				return _bVideo;
			}
			
			public int getPayloadType() {
				return _iPayloadType;
			}
			
			public ArrayList<Tuple<String, String>> getAttributes() {
				return _attributes;
			}
			
			/**
			 * Uppercases the name to match addAttribute, so "rtpmap" finds a=rtpmap lines.
			 */
			public String getFirstAttribute(String strName) {
				String output = null;
				Tuple<String, String> tuple = RtspUtils.getFirstHeader(_attributes, strName.toUpperCase());
				if(tuple != null) {
					output = tuple.get2();
				}
				return output;
			}
			
			public Stream addAttribute(String strName, String strValue) {
				Tuple<String, String> tuple = new Tuple<String, String>(strName.toUpperCase(), strValue);
				_attributes.add(tuple);
				return this;
			}
		}
		
		ArrayList<Tuple<String, String>> _attributes;
		ArrayList<Stream> _streams;
		
		public SdpResponse() {
			_attributes = new ArrayList<Tuple<String, String>>();
			_streams = new ArrayList<Stream>();
		}
		
		public String getFirstAttribute(String strName) {
			String output = null;
			Tuple<String, String> tuple = RtspUtils.getFirstHeader(_attributes, strName.toUpperCase());
			if(tuple != null) {
				output = tuple.get2();
			}
			return output;
		}
		
		public ArrayList<Stream> getStreams() {
			return _streams;
		}
		
		/**
		 * Returns the list position of the first audio or video stream (as chosen by the flags)
		 * with no sendonly attribute, or -1. The position equals that stream's _iStreamIndex
		 * because parseSdp numbers and adds streams in the same order.
		 */
		public int getFirstStreamIndex(boolean bAudio, boolean bVideo) {
			int output = -1;
			int iIndex = 0;
			for(Stream stream : _streams) {
				if((bAudio && stream._bAudio) || (bVideo && stream._bVideo)) {
					String strValue = stream.getFirstAttribute("sendonly");
					if(strValue == null) {
						output = iIndex;
						break;
					}
				}
				iIndex++;
				
			}
			return output;
		}
		/**
		 * Same search as getFirstStreamIndex, but it selects streams that do carry a sendonly
		 * attribute; returns -1 when there is none.
		 */
		public int getFirstBackchannelStreamIndex(boolean bAudio, boolean bVideo) {
			int output = -1;
			int iIndex = 0;
			for(Stream stream : _streams) {
				if((bAudio && stream._bAudio) || (bVideo && stream._bVideo)) {
					String strValue = stream.getFirstAttribute("sendonly");
					if(strValue != null) {
						output = iIndex;
						break;
					}
				}
				iIndex++;
				
			}
			return output;
		}
		
		// v=, o=, s=, c=(s@connection?), t=, m=
		public static SdpResponse parseSdp(String strSdp) {
			SdpResponse output = new SdpResponse();
			int iStreamCurr = -1;
			Stream streamCurr = null;
			// Lines are split on a newline with an optional carriage return; lines other than m=
			// and a= are ignored.
			String[] arrFields = strSdp.split("\r?\n");
			for(String strField : arrFields) {
				if(strField.startsWith("m=")) {
					// Example: "m=video 0 RTP/AVP 96" gives a video stream with port 0, format
					// "RTP/AVP" and payload type 96. The last token has no following space, so it
					// runs to the end of the line, and only the first payload type is kept.
					iStreamCurr++;
					streamCurr = new Stream(iStreamCurr);
					int iStart = 2;
					streamCurr._strFieldM = strField.substring(iStart);
					int iEnd = strField.indexOf(" ", iStart);
					String strType = strField.substring(iStart, iEnd).toUpperCase();
					streamCurr._bAudio = StringUtils.equals("AUDIO", strType);
					streamCurr._bVideo = StringUtils.equals("VIDEO", strType);
					iStart = iEnd + 1;
					iEnd = strField.indexOf(" ", iStart);
					String strPort = strField.substring(iStart, iEnd); 
					streamCurr._iDataPort = StringUtils.toint(strPort, -1);
					iStart = iEnd + 1;
					iEnd = strField.indexOf(" ", iStart);
					streamCurr._strDataFormat = strField.substring(iStart, iEnd);
					iStart = iEnd + 1;
					iEnd = strField.indexOf(" ", iStart);
					String strPayloadType;
					if(iEnd > 0) {
						strPayloadType = strField.substring(iStart, iEnd);
					} else {
						strPayloadType = strField.substring(iStart).trim();
					}
					streamCurr._iPayloadType = StringUtils.toint(strPayloadType, -1);
					
					output._streams.add(streamCurr);
				} else if(strField.startsWith("a=")) {
					// Example: "a=rtpmap:96 H264/90000" gives name RTPMAP and value "96
					// H264/90000", while "a=sendonly" or "a=x:" gets an empty value. Only the
					// first colon splits, so values may contain colons.
					String strAttribute = strField.substring(2);
					String strKey, strValue;
					int iColon = strAttribute.indexOf(":");
					if(iColon > 0) {
						strKey = strAttribute.substring(0, iColon);
						strValue = "";
						if((iColon+1) < strAttribute.length()) {
							strValue = strAttribute.substring(iColon+1);
						}
					} else {
						strKey = strAttribute;
						strValue = "";
					}
					
					if(!StringUtils.isEmpty(strKey) && strValue != null) {
						// Attributes attach to the most recent m= stream, or to the session when
						// no m= line has been seen yet.
						if(streamCurr != null) {
							streamCurr.addAttribute(strKey, strValue);
						} else {
							Tuple<String, String> tuple = new Tuple<String, String>(strKey.toUpperCase(), strValue);
							output._attributes.add(tuple);
						}
					}
				}
			}

			return output;
		}
	}
	
	/**
	 * Reads one '$' frame into bufSrc from index 0: byte 1 is the channel id and bytes 2-3 the
	 * big-endian length. Returns the count read, -1 for a short or non-'$' header, or -9 when the
	 * length exceeds maxLength.
	 */
	public static int getRtspOverTcpDataPacket(InputStream is, byte[] bufSrc, int maxLength, Ptr<Integer> pTransportId) throws IOException {
		int output;

		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
		if(iRead < 4 || buf[0] != '$') {
			output = -1; // error
		} else {
			int iStreamChannelCurr = buf[1];
			if(pTransportId != null) {
				pTransportId.set(iStreamChannelCurr);
			}
			
			int iLength = ByteUtils.convert2BytesBigEndianToInt(buf, 2);
			if(iLength > maxLength) {
				output = -9; // error
			} else {
				iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
				output = iRead;
			}
		}
		
		return output;
	}
	
	/**
	 * Fields of one RTP fixed header plus an optional contributing-source list and extension.
	 * readHeader fills them and writeHeader serializes them; the byte arrays are kept and reused
	 * between calls.
	 */
	public static class RtpHeader {
		/**
		 * Returns the bytes consumed: 12, plus 4 per contributing source, plus 4 and 4 per
		 * extension word when the extension bit is set. Returns -1 on a short read or a version
		 * other than 2. Example: first byte 0x90 means version 2, extension set and no
		 * contributing sources; an extension count of 3 makes 12 + 4 + 12 = 28.
		 */
		public int readHeader(InputStream is) throws IOException {
			int output = 0;
			
			if(_rawRtpHeader == null) {
				_rawRtpHeader = new byte[12];
			}
			
			int iRead = ResourceUtils.readIntoBuffer(is, _rawRtpHeader, 0, 12);
			if(iRead != 12) {
				output = -1;
			} else {
				output += iRead;
				
				byte bFlags = _rawRtpHeader[0];
				_version = (byte) ((bFlags >> 6) & 0x03);
				
				// only RTP version 2 is accepted
				if(_version != 2) {
					output = -1;
				} else {
					_padding = ((bFlags >> 5) & 0x01) > 0;
					_extension = ((bFlags >> 4) & 0x01) > 0;
					_contributingSourceIdCount = (byte) (bFlags & 0x0f);
					
					bFlags = _rawRtpHeader[1];
					_marker = ((bFlags >> 7) & 0x01) > 0;
					_payloadType = (byte) (bFlags & 0x7f);
					
					// Multi-byte fields are big-endian, and each byte is masked with 0xff so its
					// sign bit does not spread. _timestamp and _sourceId use all 32 bits and may
					// be negative as int.
					_sequenceNumber = ((_rawRtpHeader[2] & 0xff) << 8) | (_rawRtpHeader[3] & 0xff);
					_timestamp = ((_rawRtpHeader[4] & 0xff) << 24) | ((_rawRtpHeader[5] & 0xff) << 16) | ((_rawRtpHeader[6] & 0xff) << 8) | (_rawRtpHeader[7] & 0xff);
					_sourceId = ((_rawRtpHeader[8] & 0xff) << 24) | ((_rawRtpHeader[9] & 0xff) << 16) | ((_rawRtpHeader[10] & 0xff) << 8) | (_rawRtpHeader[11] & 0xff);

					// string of uint32 id's that identify the contributing sources
					if(_contributingSourceIdCount > 0) {
						int iLength = _contributingSourceIdCount * 4;
						// The array only grows, so after an earlier, larger list it can be longer
						// than needed; only the first iLength bytes belong to this packet. The
						// extension data array follows the same rule.
						if(_contributingSourceIdBytes == null || _contributingSourceIdBytes.length < iLength) {
							_contributingSourceIdBytes = new byte[iLength];
						}
						iRead = ResourceUtils.readIntoBuffer(is, _contributingSourceIdBytes, 0, iLength);
						if(iRead != iLength) {
							output = -1;
							return output;
						}
						output += iRead;
					}
					
					if(!_extension) {
						// Reset so extension values from an earlier packet on this reused header
						// do not linger.
						_extensionProfileId = 0;
						_extensionDataCount = 0;
					} else {
						if(_rawExtensionHeader == null) {
							_rawExtensionHeader = new byte[4];
						}
						
						iRead = ResourceUtils.readIntoBuffer(is, _rawExtensionHeader, 0, 4);
						if(iRead != 4) {
							output = -1;
						} else {
							output += iRead;
							
							_extensionProfileId = ((_rawExtensionHeader[0] & 0xff) << 8) | (_rawExtensionHeader[1] & 0xff);
							_extensionDataCount = ((_rawExtensionHeader[2] & 0xff) << 8) | (_rawExtensionHeader[3] & 0xff);
							
							int iLength = _extensionDataCount * 4;
							if(_extensionDataBytes == null || _extensionDataBytes.length < iLength) {
								_extensionDataBytes = new byte[iLength];
							}
							iRead = ResourceUtils.readIntoBuffer(is, _extensionDataBytes, 0, iLength);
							if(iRead != iLength) {
								output = -1;
							} else {
								output += iRead;
							}
						}
					}
				}
			}
			
			return output;
		}

		// reads header, extension header, then the payload data
		public int readHeaderAndPayload(InputStream is, int payloadSizeOffsetInExtension, byte[] buf, int iOffset) throws IOException {
			int output = -1;
			
			// The payload length is not known from the stream here and must come from the
			// extension data, so a packet without an extension yields -9.
			int iLength = readHeader(is);
			if(iLength > 0) {
				if(_extension && _extensionDataCount != 0) {
					if(payloadSizeOffsetInExtension < 0 || (payloadSizeOffsetInExtension + 4) > (_extensionDataCount * 4)) {
						return -9; // error
					}
					// Reads a little-endian 32-bit length at the given byte offset in the
					// extension data; bytes 10 00 00 00 at offset 0 give 16. The result is -10
					// when that length is negative or does not fit in buf from iOffset.
					iLength = ((_extensionDataBytes[payloadSizeOffsetInExtension+3] & 0xff) << 24) | ((_extensionDataBytes[payloadSizeOffsetInExtension+2] & 0xff) << 16) | ((_extensionDataBytes[payloadSizeOffsetInExtension+1] & 0xff) << 8) | (_extensionDataBytes[payloadSizeOffsetInExtension+0] & 0xff);
					if(iLength < 0 || iOffset < 0 || (iOffset + iLength) > buf.length) {
						output = -10; // error
					} else {
						output = ResourceUtils.readIntoBuffer(is, buf, iOffset, iLength);
					}
				} else {
					output = -9; // error
				}
			}
			return output;
		}
		
		/**
		 * Reads packets back to back into buf until one has the marker bit, and returns total
		 * payload bytes or the first negative code from readHeaderAndPayload. The first packet's
		 * payload type is locked in. A packet of another type is read at the current offset
		 * without advancing it, so the next packet overwrites it. An interrupted thread ends the
		 * loop with the bytes gathered so far.
		 */
		public int readPayloadsUntilMarker(InputStream is, int payloadSizeOffsetInExtension, byte[] buf, int iOffset) throws IOException {
			int output = 0;
			int iPayloadType = 0;
			for(;;) {
				if(Thread.currentThread().isInterrupted()) {
					break;
				}
				
				int iRead = readHeaderAndPayload(is, payloadSizeOffsetInExtension, buf, iOffset);
				if(iRead < 0) {
					return iRead; // error
				}
				
				if(iPayloadType == 0) {
					iPayloadType = _payloadType;
				} else if(iPayloadType != _payloadType) {
					continue;
				}
				
				iOffset += iRead;
				output += iRead;

				if(_marker) {
					break;
				}
			}
			
			return output;
		}

		/**
		 * Like the overload above, but it filters on the given payload type and reports any read
		 * error as -1.
		 */
		public int readPayloadsUntilMarker(InputStream is, byte payloadType, int payloadSizeOffsetInExtension, byte[] buf, int iOffset) throws IOException {
			int output = 0;
			for(;;) {
				if(Thread.currentThread().isInterrupted()) {
					break;
				}
				int iRead = readHeaderAndPayload(is, payloadSizeOffsetInExtension, buf, iOffset);
				if(iRead < 0) {
					return -1; // error
				}
				
				if(_payloadType != payloadType) {
					continue;
				}
				
				iOffset += iRead;
				output += iRead;
	
				if(_marker) {
					break;
				}
			}
			
			return output;
		}
		

		public byte _version;
		
		public boolean _padding;
		public boolean _extension;
		public int _contributingSourceIdCount;
		public boolean _marker;
		public byte _payloadType;
		public int _sequenceNumber;
		public int _timestamp;
		public int _sourceId;

		// returned values
		public int _extensionProfileId;
		public int _extensionDataCount;

		/**
		 * Raw header bytes from the last read or write, allocated on first use.
		 */
		public byte[] _rawRtpHeader;
		public byte[] _rawExtensionHeader;

		public byte[] _contributingSourceIdBytes;
		public byte[] _extensionDataBytes;
		
		/**
		 * Serializes the fields into _rawRtpHeader and writes them when os is non-null; with null
		 * it only computes the length. Returns 12, plus 4 per contributing source, plus 4 and 4
		 * per extension word, or -1 when the stored arrays are shorter than their counts require.
		 */
		int writeHeader(OutputStream os) throws IOException {
			int output = 0;
			
			if(_rawRtpHeader == null) {
				_rawRtpHeader = new byte[12];
			}
			
			// Byte 0 packs version (2 bits), padding, extension and the 4-bit contributing-source
			// count; version 2 with no flags gives 0x80.
			byte bFlags = (byte) ((_version & 0x03) << 6);
			bFlags = (byte) ((byte) ((_padding ? 1 : 0) << 5) | bFlags);
			bFlags = (byte) ((byte) ((_extension ? 1 : 0) << 4) | bFlags);
			bFlags = (byte) ((byte) (_contributingSourceIdCount & 0x0f) | bFlags);
			_rawRtpHeader[0] = bFlags;

			// Byte 1 is the marker bit above a 7-bit payload type; marker set with type 96 gives
			// 0xE0.
			bFlags = (byte) ((_marker ? 1 : 0) << 7);
			bFlags = (byte) ((byte) (_payloadType & 0x7f) | bFlags);
			_rawRtpHeader[1] = bFlags;
			
			_rawRtpHeader[2] = (byte) ((_sequenceNumber >> 8) & 0xff);
			_rawRtpHeader[3] = (byte) (_sequenceNumber & 0xff);
			
			_rawRtpHeader[4] = (byte) ((_timestamp >> 24) & 0xff);
			_rawRtpHeader[5] = (byte) ((_timestamp >> 16) & 0xff);
			_rawRtpHeader[6] = (byte) ((_timestamp >> 8) & 0xff);
			_rawRtpHeader[7] = (byte) (_timestamp & 0xff);
			
			_rawRtpHeader[8] = (byte) ((_sourceId >> 24) & 0xff);
			_rawRtpHeader[9] = (byte) ((_sourceId >> 16) & 0xff);
			_rawRtpHeader[10] = (byte) ((_sourceId >> 8) & 0xff);
			_rawRtpHeader[11] = (byte) (_sourceId & 0xff);
			
			if(os != null) {
				os.write(_rawRtpHeader, 0, 12);
			}
			output += 12;
			
			if(_contributingSourceIdCount > 0) {
				int iLength = _contributingSourceIdCount * 4;
				if(_contributingSourceIdBytes == null || _contributingSourceIdBytes.length < iLength) {
					output = -1;
					return output;
				}
				if(os != null) {
					os.write(_contributingSourceIdBytes, 0, iLength);
				}
				output += iLength;
			}
			
			// The extension block is written only when the flag is set and the word count is
			// positive.
			if(_extension && _extensionDataCount > 0) {
				_rawExtensionHeader = new byte[4];
				_rawExtensionHeader[0] = (byte) ((_extensionProfileId >> 8) & 0xff);
				_rawExtensionHeader[1] = (byte) (_extensionProfileId & 0xff);
				_rawExtensionHeader[2] = (byte) ((_extensionDataCount >> 8) & 0xff);
				_rawExtensionHeader[3] = (byte) (_extensionDataCount & 0xff);
				if(os != null) {
					os.write(_rawExtensionHeader, 0, 4);
				}
				output += 4;
				
				int iLength = _extensionDataCount * 4;
				if(_extensionDataBytes != null && _extensionDataBytes.length >= iLength) {
					if(os != null) {
						os.write(_extensionDataBytes, 0, iLength);
					}
					output += iLength;
				} else {
					output = -1;
				}
			}
			
			return output;
		}

	}
	
	/**
	 * Frames one RTP packet for an interleaved TCP connection: '$', channel id, a 2-byte
	 * big-endian length of RTP header plus payload, then the header and the payload. Returns true
	 * once the payload is written, and false when the header cannot be serialized.
	 */
	public static boolean writeRtspOverTcpRtpPacket(OutputStream os, byte bTransportId, RtpHeader rtpHeader, byte[] buf, int iOffset, int iLength) throws IOException {
		boolean output = false;

		// determine total data length with rtp header
		int iLengthRtpAndData = rtpHeader.writeHeader(null);
		// The dry run with a null stream catches a header that cannot be serialized before any
		// byte is sent. Example: a plain 12-byte header and 1000 payload bytes give length 1012,
		// sent as 0x03 0xF4.
		if(iLengthRtpAndData >= 0) {
			iLengthRtpAndData += iLength;
			
			byte[] bufHeader = new byte[4];
			bufHeader[0] = '$';
			bufHeader[1] = bTransportId;
			ByteUtils.writeIntTo2BytesBigEndian(iLengthRtpAndData, bufHeader, 2);
			os.write(bufHeader, 0, 4);
			
			int iHeaderWritten = rtpHeader.writeHeader(os);
			if(iHeaderWritten >= 0) {
				os.write(buf, iOffset, iLength);
				output = true;
			}
		} 

		return output;
	}
	
	/**
	 * Appends RTP payloads from interleaved frames into bufSrc from iBufOffset and returns the
	 * bytes appended, or a negative code for the step that failed. When bExpectedTransportId is
	 * not -1, frames on other channels are skipped whole, as are packets whose payload type
	 * differs from the first one taken. With bStopOnMarker false exactly one packet is taken.
	 * Otherwise packets are taken until the marker bit, failing with -11 after maxFragments + 1
	 * packets without one.
	 */
	public static int getRtspOverTcpRtpPacket(InputStream is, byte[] bufSrc, int iBufOffset, int maxLength, int maxFragments, byte bExpectedTransportId, int iSkipInitialPayloadBytes, boolean bStopOnMarker, Ptr<Byte> pReceivedTransportId, Ptr<RtpHeader> pReceivedRtpHeader) throws IOException {

		int output = 0;
		int iOffsetStart = iBufOffset;

		int iLength = 0;
		byte bTransportId = -1;
		byte bPayloadType = -1;

		byte[] buf;

		// When the caller supplies a header holder, its object is filled, so the caller can read
		// the last packet's marker and payload type afterwards.
		RtpHeader rtpHeader = pReceivedRtpHeader != null ? pReceivedRtpHeader.get() : new RtpHeader();
		for(;;) {
			if(WebCamUtils.isThreadCancelled()) {
				break;
			}
			
			buf = ResourceUtils.getReadBuf();
			int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
			// Any RTSP response found where a frame should start is read through its headers and
			// Content-Length body. The next four bytes are then checked again, so several
			// responses in a row are passed over.
			for(;;) {
				if(iRead != 4 || buf[0] != 'R' || buf[1] != 'T' || buf[2] != 'S' || buf[3] != 'P') {
					break;
				}

				// probably RTSP response
				String strHeaders = WebCamUtils.readResponseHeaders(is);
				if(strHeaders == null) {
					output = -11; // something went wrong?
					return output;
				}
				
				// skip content, if present
				int iContentLength = StringUtils.toint(WebCamUtils.getHeaderValueFromHeaderBlock(strHeaders, "Content-Length"), 0);
				if(iContentLength > 0) {
					int iSkipped = ResourceUtils.skipBytes(is, iContentLength);
					if(iSkipped < iContentLength) {
						output = -11; // something went wrong
						return output;
					}
				}
				
				iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
			}
			
			if(iRead < 4 || buf[0] != '$') {
				output = -1;
				break;
			}

			// This length covers the RTP header and the payload, which is why the header size is
			// subtracted below.
			int iLengthRtpAndData = ByteUtils.convert2BytesBigEndianToInt(buf, 2);
			
			
			bTransportId = buf[1];
			
			// check for matching transport id
			if(bExpectedTransportId != -1 && bTransportId != bExpectedTransportId) {
				if(ResourceUtils.skipBytes(is, iLengthRtpAndData) < iLengthRtpAndData) {
					output = -2; // error
					break;
				}
				continue;
			}
			
			if(pReceivedTransportId != null) {
				pReceivedTransportId.set(bTransportId);
			}
			
			iRead = rtpHeader.readHeader(is);
			if(iRead < 0) {
				output = -3;
				break;
			}

			iLength = iLengthRtpAndData - iRead;
			if(iLength < 0) {
				output = -3;
				break;
			}

			if(bPayloadType == -1) {
				bPayloadType = rtpHeader._payloadType;
			} else if(bPayloadType != rtpHeader._payloadType) {
				// skip the packet
				if(ResourceUtils.skipBytes(is, iLength) < iLength) {
					output = -4;
					break;
				}
				continue;
			}

			// The skip applies to every packet taken in this call, not only the first, and
			// shortens the bytes copied by the same amount.
			if(iSkipInitialPayloadBytes > 0) {
				// skip leading payload bytes requested by the caller
				iRead = ResourceUtils.skipBytes(is, iSkipInitialPayloadBytes);
				if(iRead < iSkipInitialPayloadBytes) {
					output = -5;
					break;
				}
				
				iLength -= iRead;
			}
			
			if(iLength < 0) {
				output = -5;
				break;
			}
			
			// maxLength bounds the absolute end position in bufSrc, not the bytes appended by this
			// call.
			if((iBufOffset + iLength) > maxLength) {
				output = -9; // error
				Log.d(RtspUtils.class.getSimpleName(), "frame too large for buffer: " + (iBufOffset + iLength));
				break;
			}
			
			iRead = ResourceUtils.readIntoBuffer(is, bufSrc, iBufOffset, iLength);
			if(iRead < iLength) {
				output = -10; // error
				break;
			}
			iBufOffset += iRead;

			if(!bStopOnMarker || rtpHeader._marker) {
				break;
			}

			if(maxFragments <= 0) {
				output = -11;
				break;
			}
			maxFragments--;
		}

		// A cancelled thread leaves output at 0, so the bytes appended so far are still returned.
		if(output >= 0) {
			output = iBufOffset - iOffsetStart;
		}
		return output;
	}

	
	/**
	 * Builds one video unit in bufSrc from iBufOffset and returns its length. It returns 0 after
	 * an audio packet when there is no video payload type, or a negative code. Packets on the
	 * video channel with another payload type, and packets matching neither stream, are left where
	 * they landed and overwritten by the next read.
	 */
	public static int getRtspOverTcpRtpPacketVideo(
			InputStream is,
			byte[] bufSrc,
			int iBufOffset,
			int maxLength,
			int maxFragments, 
			byte bVideoTransportId,
			byte bVideoPayloadType,
			VIDEO_FORMAT videoFormat,
			byte bAudioTransportId,
			byte bAudioPayloadType,
			RtspAudioCallback audioCallback) throws IOException {

		int iOffsetStart = iBufOffset;
		Ptr<Byte> pReceivedTransportId = new Ptr<Byte>();
		// A single header object is reused, so the marker and payload type of each packet read can
		// be checked here.
		Ptr<RtpHeader> pReceivedRtpHeader = new Ptr<RtspUtils.RtpHeader>(new RtpHeader());
		int output = 0;
		for(;;) {
			if(WebCamUtils.isThreadCancelled()) {
				break;
			}
			
			// One packet per call (maxFragments 1, any channel, no marker stop), so routing and
			// reassembly happen here packet by packet.
			output = getRtspOverTcpRtpPacket(is, bufSrc, iBufOffset, maxLength, 1, (byte)-1, 0, false, pReceivedTransportId, pReceivedRtpHeader);
			if(output < 0) {
				break;
			}
			byte bReceivedTransportId = pReceivedTransportId.get().byteValue();
			byte bReceivedPayloadType = pReceivedRtpHeader.get()._payloadType;
			if(bReceivedTransportId == bVideoTransportId) {
				if(bReceivedPayloadType == bVideoPayloadType) {
					if(videoFormat == VIDEO_FORMAT.VIDEO_H264) {
						// iNalIndex marks where this packet's payload starts; its first byte is
						// the NAL header, whose low 5 bits give the type.
						int iNalIndex = iBufOffset;
						iBufOffset += output;
						byte bNal = bufSrc[iNalIndex];
						byte bNalType = (byte) (bNal & 0x1f);
						// Type 28 carries one fragment of a larger NAL unit: an indicator byte,
						// then a header byte with start (0x80) and end (0x40) bits and the real
						// type, then the data.
						if(bNalType == 28) {
							
							byte fu_header = bufSrc[iNalIndex + 1];
							byte start_bit = (byte) (fu_header >> 7);
							byte end_bit = (byte) ((fu_header & 0x40) >> 6);
							
							// A start fragment must land at the unit's start. If earlier bytes are
							// present, they are discarded along with this packet and reading
							// resumes at iOffsetStart, so assembly restarts with the next start
							// fragment.
							if(start_bit != 0) {
								// start of NAL // 03 30 10 00 00 92 00 00 | 00 00 00 01 65 ...
								if(iNalIndex > iOffsetStart) {
									// don't overwrite last packets of prior NAL
									iBufOffset = iOffsetStart;
									continue;
								}
								
								// store new nal
								System.arraycopy(bufSrc, iNalIndex+2, bufSrc, iNalIndex+5, (output-2));
								// bump offset past added nal start
								iBufOffset += 3;
								// The data has moved from +2 to +5, and the start code plus a
								// rebuilt header fill the first five bytes, so a 1000-byte packet
								// becomes 1003 bytes.
								bufSrc[iNalIndex++] = 0;
								bufSrc[iNalIndex++] = 0;
								bufSrc[iNalIndex++] = 0;
								bufSrc[iNalIndex++] = 1;
								// The rebuilt header keeps the indicator's top three bits and
								// takes its type from the fragment header: indicator 0x7C with
								// header 0x85 gives 0x65.
								byte nal_type = (byte) (fu_header & 0x1f);
								byte reconstructed_nal = (byte) (bNal & 0xe0); // take up to 3 bits from fu_header
								reconstructed_nal |= nal_type;
								bufSrc[iNalIndex++] = reconstructed_nal;
								
							} else {
								
								// A continuation that lands at the unit's start has no start
								// fragment before it, so it is dropped and the position stays at
								// iOffsetStart.
								if(iNalIndex == iOffsetStart) {
									// don't overwrite first packet of NAL
									// (packet size may be too small?)
									iBufOffset = iOffsetStart;
									continue;
								}
								
								// skip nal header and the fu_header byte
								int iNalStartIndex = iNalIndex;
								// Continuations keep only their data: the two leading bytes are
								// overwritten by shifting the rest down.
								System.arraycopy(bufSrc, iNalStartIndex+2, bufSrc, iNalStartIndex, (output-2));
								// back up offset to replace the two bytes consumed
								iBufOffset -= 2;
							}
							
							// The end bit returns the assembled unit's total length.
							if(end_bit != 0) {
								byte bEndPayload = bufSrc[iOffsetStart + 4];
								break;
							}
							
							// continue reading to complete NAL
							continue;
							
						} else if(bNalType == 29) {

							// Type 29 follows the same start and continuation rules, but the first
							// four payload bytes are treated as prefix. A start packet of n bytes
							// becomes n + 1 bytes, and each continuation loses four bytes.
							byte fu_header = bufSrc[iNalIndex + 1];
							byte start_bit = (byte) (fu_header >> 7);
							byte end_bit = (byte) ((fu_header & 0x40) >> 6);
							
							if(start_bit != 0) {
								// start of NAL // 03 30 10 00 00 92 00 00 | 00 00 00 01 65 ...
								if(iNalIndex > iOffsetStart) {
									// don't overwrite last packets of prior NAL
									iBufOffset = iOffsetStart;
									continue;
								}
								
								// store new nal
								System.arraycopy(bufSrc, iNalIndex+4, bufSrc, iNalIndex+5, (output-4));
								// bump offset past added nal start
								iBufOffset += 1;
								bufSrc[iNalIndex++] = 0;
								bufSrc[iNalIndex++] = 0;
								bufSrc[iNalIndex++] = 0;
								bufSrc[iNalIndex++] = 1;
								byte nal_type = (byte) (fu_header & 0x1f);
								byte reconstructed_nal = (byte) (bNal & 0xe0); // take up to 3 bits from fu_header
								reconstructed_nal |= nal_type;
								bufSrc[iNalIndex++] = reconstructed_nal;
								
							} else {
								
								if(iNalIndex == iOffsetStart) {
									// don't overwrite first packet of NAL
									// (packet size may be too small?)
									iBufOffset = iOffsetStart;
									continue;
								}
								
								// skip the four leading bytes (nal header, fu_header and more)
								int iNalStartIndex = iNalIndex;
								System.arraycopy(bufSrc, iNalStartIndex+4, bufSrc, iNalStartIndex, (output-4));
								// back up offset to replace the four bytes consumed
								iBufOffset -= 4;
							}
							
							if(end_bit != 0) {
								byte bEndPayload = bufSrc[iOffsetStart + 4];
								break;
							}
							
							// continue reading to complete NAL
							continue;
							
						} else if(bNalType == 24) {
							// Type 24 holds several size-prefixed NAL units after the one-byte
							// header. They are copied to a separate array first because rewriting
							// them in place with start codes would grow the data over bytes not
							// yet read.
							byte[] src = new byte[output-1];
							System.arraycopy(bufSrc, iNalIndex + 1, src, 0, output-1);
							output = h264_handle_aggregated_packet(src, output-1, bufSrc, iNalIndex, maxLength, 0);
							if(output < 0) {
								break;
							}
							// The rewritten units replace the packet, so the position becomes
							// their total size measured from iNalIndex.
							iBufOffset = iNalIndex + output;
						} else if(bNalType == 25) {
							// not supported
						} else {
							// Any other type is a single complete NAL unit: it is shifted right
							// four bytes and prefixed with 00 00 00 01.
							System.arraycopy(bufSrc, iNalIndex + 0, bufSrc, iNalIndex + 4, (iBufOffset - iNalIndex));
							iBufOffset += 4;
							bufSrc[iNalIndex++] = 0;
							bufSrc[iNalIndex++] = 0;
							bufSrc[iNalIndex++] = 0;
							bufSrc[iNalIndex++] = 1;
						}
						
						// Apart from fragments, each packet yields one complete unit and the call
						// returns; type 25 packets are returned as received.
						break;

					} else if(videoFormat == VIDEO_FORMAT.VIDEO_H265) {
						int iNalIndex = iBufOffset;
						iBufOffset += output;
						byte bNal = bufSrc[iNalIndex];
						
						// H.265 NAL headers are two bytes, with the type in bits 1-6 of the first
						// byte; 0x62 gives 49.
						byte bNalType = (byte) ((bNal >> 1) & 0x3f);
						// Type 48 aggregates size-prefixed units after the two-byte header and is
						// unpacked the same way as H.264 type 24.
						if(bNalType == 48) {
							
							// similar to h264 but header is 2 bytes
							
							int iSkip = 2;
							if(false) { // using_donl_field
								// DONL flag is 1, so skip 2 more bytes to get to nal data
								iSkip += 2;
							}
							  
							  byte[] src = new byte[output];
							  System.arraycopy(bufSrc, iNalIndex + iSkip, src, 0, output-iSkip);
							  output = h264_handle_aggregated_packet(src, output-iSkip, bufSrc, iNalIndex, maxLength, false ? 2 : 0);

							  if(output < 0) {
								  break; // done, output is error
							  }
							  
							  iBufOffset = iNalIndex + output; // output has total size of the bytes
							  break; // done


						} else if(bNalType == 49) {

							// Type 49 is a fragment: two header bytes, then a byte with start
							// (0x80) and end (0x40) bits and the real 6-bit type, then the data.
							int iSkip = 2;
							// byte 2 is (start/end) (first two bits) and fu_type (last 6 bits) (2 to 63)
							byte start_bit = (byte) (bufSrc[iNalIndex + iSkip] & 0x80);
							byte end_bit = (byte) (bufSrc[iNalIndex + iSkip] & 0x40);
							int fu_type = bufSrc[iNalIndex + iSkip] & 0x3f;
							
							iSkip++;
							if(false) { // using_donl_field
								// DONL flag is 1, so skip 2 more bytes to get to FU payload
								iSkip += 2;
							}
							
							if(start_bit != 0) {
								// start of NAL // 03 30 10 00 00 92 00 00 | 00 00 00 01 65 ...
								if(iNalIndex > iOffsetStart) {
									// don't overwrite last packets of prior NAL
									iBufOffset = iOffsetStart;
									continue;
								}
								
								// update nal headers
								// original headers are replaced by nal start value
								// h265 nalu header is 2 bytes E.g.
//											+---------------+---------------+
//											|0|1|2|3|4|5|6|7|0|1|2|3|4|5|6|7|
//											+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//											|F|   Type    |  LayerId  | TID |
//											+-------------+-----------------+
								byte[] new_nal_header = new byte[2];
								// Here iNalIndex equals iOffsetStart, so both header bytes come
								// from this packet. The first keeps its F bit and top LayerId bit
								// (mask 0x81) and takes the fragment's type in bits 1-6; the
								// second is copied unchanged.
								new_nal_header[0] = (byte) ((bufSrc[iOffsetStart + 0] & 0x81) | (fu_type << 1));
								new_nal_header[1] = bufSrc[iOffsetStart + 1];
								
								// store new nal
								System.arraycopy(bufSrc, iNalIndex + iSkip, bufSrc, iNalIndex + 6, (output-iSkip));
								// bump offset past added nal start
								iBufOffset += 6-iSkip;
								// With the three-byte prefix, the data has moved from +3 to +6,
								// and the start code plus the rebuilt header fill six bytes, so an
								// n-byte packet becomes n + 3 bytes.
								bufSrc[iNalIndex++] = 0;
								bufSrc[iNalIndex++] = 0;
								bufSrc[iNalIndex++] = 0;
								bufSrc[iNalIndex++] = 1;
								
								// inject new nal headers
								bufSrc[iNalIndex++] = new_nal_header[0];
								bufSrc[iNalIndex++] = new_nal_header[1];
							} else {
								if(iNalIndex == iOffsetStart) {
									// don't overwrite first packet of NAL
									// (packet size may be too small?)
									iBufOffset = iOffsetStart;
									continue;
								}
								// skip nal header and the fu_header byte
								int iNalStartIndex = iNalIndex;
								// Continuations drop the three-byte prefix by shifting their data
								// down.
								System.arraycopy(bufSrc, iNalStartIndex+iSkip, bufSrc, iNalStartIndex, (output-iSkip));
								// back up offset to replace the bytes consumed
								iBufOffset -= iSkip;
							}
							
							if(end_bit != 0) {
								byte bEndPayload = bufSrc[iOffsetStart + 4];
								break;
							}
							
							// continue reading to complete NAL
							continue;
							

						} else if(bNalType == 50) {
							// PACI payload (RFC7798), not supported
						} else {
							// A single unit gets a start code, as for H.264.
							System.arraycopy(bufSrc, iNalIndex + 0, bufSrc, iNalIndex + 4, (iBufOffset - iNalIndex));
							iBufOffset += 4;
							bufSrc[iNalIndex++] = 0;
							bufSrc[iNalIndex++] = 0;
							bufSrc[iNalIndex++] = 0;
							bufSrc[iNalIndex++] = 1;
						}
						
						break;
						
					} else if(videoFormat == VIDEO_FORMAT.VIDEO_JPEG) {
						// Zeroing the first payload byte makes the 4-byte big-endian read yield
						// only the next three bytes, the fragment offset.
						bufSrc[iBufOffset] = 0; 
						int offset = ByteUtils.convert4BytesBigEndianToInt(bufSrc, iBufOffset);
						if(offset == 0) {
							// fragment offset 0 starts a new frame, move it to the start of the buffer
							if(iBufOffset > iOffsetStart) {
								// The first fragment is kept whole, its 8 header bytes included,
								// and moved to iOffsetStart, which also discards any partial frame
								// before it.
								System.arraycopy(bufSrc, iBufOffset, bufSrc, iOffsetStart, output);
								iBufOffset = iOffsetStart + output;
							} else {
								iBufOffset += output;
							}
						} else {
							// strip out leading 8 bytes
							System.arraycopy(bufSrc, iBufOffset+8, bufSrc, iBufOffset, (output-8));
							// Later fragments append only their data, so the result is one header
							// followed by the frame's data in arrival order.
							iBufOffset += output-8;
						}
						
						if(pReceivedRtpHeader.get()._marker) {
							// last packet for frame
							break;
						}

					} else {
						// Other formats, MPEG-4 included, append raw payloads until the marker
						// bit.
						iBufOffset += output;

						if(pReceivedRtpHeader.get()._marker) {
							// last packet for frame
							break;
						}
					}
				}

			} else if(bReceivedTransportId == bAudioTransportId && bReceivedPayloadType == bAudioPayloadType) {
				if(audioCallback != null) {
					// The audio payload sits at iBufOffset but the offset is not advanced, so the
					// callback must copy anything it keeps before the next read overwrites it.
					audioCallback.handleAudio(bufSrc, iBufOffset, output, bReceivedTransportId, bReceivedPayloadType);
					
					// without video, return after each audio packet
					if(bVideoPayloadType == -1) {
						return 0; // "no video, but probably more audio"
					}
					
				}
			}
			
			// Each packet that does not finish the unit uses up one fragment; running out returns
			// -11.
			if(maxFragments <= 0) {
				output = -11;
				break;
			}
			maxFragments--;
		}

		if(output >= 0) {
			output = iBufOffset - iOffsetStart;
		}
		return output;
	}

	// converts aggregated nals (2-byte size prefixed) into nals with start codes
	public static int h264_handle_aggregated_packet(byte[] src, int iDataLength, byte[] buf, int iBufOffset, int iMaxLength, int skip_between) {
		// src holds repeated 2-byte big-endian sizes, each followed by that many NAL bytes and
		// then skip_between extra bytes. Returns the bytes written at iBufOffset, or -9 when a
		// size exceeds the remaining input or the output would reach iMaxLength. Example: 00 05
		// plus 5 bytes, then 00 03 plus 3 bytes (12 bytes) writes two start-code-prefixed units,
		// 16 bytes in all; a trailing one or two bytes are ignored.
		int output = 0;
		int nal_size;

		// first nal_size uint16
		int src_len = iDataLength;

		for(int srcCurr=0, destCurr=iBufOffset;src_len>2;) {
			nal_size = ByteUtils.convert2BytesBigEndianToInt(src, srcCurr);
			srcCurr += 2;
			src_len -= 2;
			if(nal_size < 0 || nal_size > src_len) {
				output = -9; // error
				return output;
			}
			output += nal_size + 4;
			
			// The check uses >=, so the output must end strictly before iMaxLength.
			if(iBufOffset + output >= iMaxLength) {
				output = -9; // error
				return output;
			}
			
			// store nal start
			buf[destCurr++] = 0;
			buf[destCurr++] = 0;
			buf[destCurr++] = 0;
			buf[destCurr++] = 1;
			
			// store nal
			System.arraycopy(src, srcCurr, buf, destCurr, nal_size);
			destCurr += nal_size;
			srcCurr += nal_size;
			
			// skip any bytes that separate aggregated nals
			srcCurr += skip_between;
			
			src_len -= nal_size + skip_between;
		}
		
		return output;
	}


	/**
	 * Returns the config hex string decoded to bytes and, through the optional holders, fields
	 * taken from its last four hex digits. Example: "1210" is 0x1210; shifting right 3 gives
	 * 0x242, so channels is 2; right 4 gives 0x24, sample-rate index 4, 44100; right 4 again gives
	 * object type 2. A null string returns null and sets nothing.
	 */
	public static byte[] getAacConfigInfo(String strConfigOrig, Ptr<Integer> pChannels, Ptr<Integer> pSampleRate, Ptr<Integer> pObjectType) {
		byte[] output;
		
		if(strConfigOrig == null) {
			output = null;
		} else {
			
			// pad to at least 4 hex chars
			String strConfig = StringUtils.toStringMinPlaces(strConfigOrig, 4, '0');
			
			// get the last two bytes
			int iConfig = ByteUtils.convert2BytesBigEndianToInt(HexUtils.hexStrToBytes(strConfig.substring(strConfig.length()-4, strConfig.length())), 0);
			
			// skip lead 3 bits
			iConfig >>= 3;
			
			int iChannels = iConfig & 0xf;
			if(pChannels != null) {
				pChannels.set(iChannels);
			}
			
			iConfig >>= 4;
			
			int iSampleRateIndex = iConfig & 0xf;
			
			// An index past the 13-entry table gives a sample rate of 0.
			int iSampleRate = iSampleRateIndex < ff_mpeg4audio_sample_rates.length ? ff_mpeg4audio_sample_rates[iSampleRateIndex] : 0;
			if(pSampleRate != null) {
				pSampleRate.set(iSampleRate);
			}
			
			iConfig >>= 4;
			int iObjectType = iConfig;
			if(pObjectType != null) {
				pObjectType.set(iObjectType);
			}
			
			output = HexUtils.hexStrToBytes(strConfigOrig);
		}
		return output;
	}
	
	/**
	 * Sample rates indexed by the 4-bit index read in getAacConfigInfo.
	 */
	static final int[] ff_mpeg4audio_sample_rates = {
		96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
	};

	/**
	 * Video payload formats that getRtspOverTcpRtpPacketVideo tells apart; VIDEO_MPEG4 has no
	 * branch of its own and takes the raw-append path until the marker bit.
	 */
	public static enum VIDEO_FORMAT {
		VIDEO_JPEG,
		VIDEO_H264,
		VIDEO_MPEG4,
		VIDEO_H265
	}


}
