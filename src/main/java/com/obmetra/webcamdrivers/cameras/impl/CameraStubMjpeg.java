/*
 * Fetches camera frames over HTTP and decodes each one into a Bitmap, either as single JPEG images
 * or as successive frames read from a long-lived MJPEG stream. getBitmap resolves both URLs once
 * per session through getPaths, then picks a route: JPEG over a kept-alive HTTP/1.1 socket, JPEG
 * by a one-shot load, or MJPEG over a persistent socket. The open socket (_s) and its stream (_is)
 * persist across calls and are shared by the keep-alive JPEG and MJPEG routes. disconnect drops
 * that socket, resetPaths also forces the URLs to be resolved again, and logout does both and
 * clears the headers. With _bSynchronizeAccess set, fetches are serialized through the HostInfo
 * for this URL root and class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class CameraStubMjpeg extends CameraInterface.Stub {
	/**
	 * Passed as the default to CameraUtils.getEndMarkerFromHeaders each time an MJPEG connection
	 * opens; the result is kept in endMarker.
	 */
	byte[] END_MARKER = END_MARKER_BINARY;

	/**
	 * The socket and its input stream are set together on connect and cleared together by
	 * disconnect; a non-null _is means a connection is kept from an earlier call.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;

	String _strMjpegUrl;

	/**
	 * When true, an MJPEG connection opened by the current call is closed after it yields one
	 * frame, so every call reconnects.
	 */
	protected boolean _bCloseMjpegIfSingleImage;

	byte[] endMarker;

	public CameraStubMjpeg(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	public interface PathProvider {
		String getJpegUrl(int iScreenWidth, int iScreenHeight,
				boolean bSetLastJpegTime);

		String getMjpegUrl(int iScreenWidth, int iScreenHeight,
				boolean bSetLastJpegTime);
	}
	
	public void setIgnoreMjpegContentType(boolean value) {
		_bIgnoreMjpegContentType = value;
	}
	
	public void setCloseMjpegIfSingleImage(boolean value) {
		_bCloseMjpegIfSingleImage = value;
	}
	
	public void setIgnoreMjpegBoundaryContentLength(boolean value) {
		_bIgnoreMjpegBoundaryContentLength = value;
	}
	
	public void setHttpVersion(String strHttpVersion) {
		_strHttpVersion = strHttpVersion;
		// Only the exact string "1.1" enables keep-alive JPEG requests; any other value, including
		// null, disables them.
		_bJpegUseHttp11 = "1.1".equals(strHttpVersion);
	}

	/**
	 * Used only when no PathProvider is set.
	 */
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bSetLastJpegTime) {
		// null result means we don't support jpegs
		return null;
	}

	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bSetLastJpegTime) {
		// null result means we don't support mjpegs
		return null;
	}

	PathProvider _pathProvider;

	String _strJpegUrl;
	protected boolean _bIgnoreMjpegContentType;
	boolean _bIgnoreMjpegBoundaryContentLength;

	/**
	 * Tri-state: null means not yet resolved; otherwise it records whether a JPEG URL was found.
	 */
	Boolean _bUseJpeg;

	public void setPathProvider(PathProvider pathProvider) {
		_pathProvider = pathProvider;
	}

	protected void getPaths(int iScreenWidth, int iScreenHeight,
			boolean bSetLastJpegTime) {

		// Each URL is resolved only while its flag is null, so later screen sizes have no effect
		// until resetPaths or logout clears the flag.
		if (_bUseJpeg == null) {
			if (_pathProvider != null) {
				_strJpegUrl = _pathProvider.getJpegUrl(iScreenWidth,
						iScreenHeight, bSetLastJpegTime);
			} else {
				_strJpegUrl = getJpegUrl(iScreenWidth, iScreenHeight,
						bSetLastJpegTime);
			}
			_bUseJpeg = _strJpegUrl != null;
		}

		if (_bUseMjpeg == null) {
			if (_pathProvider != null) {
				_strMjpegUrl = _pathProvider.getMjpegUrl(iScreenWidth,
						iScreenHeight, bSetLastJpegTime);
			} else {
				_strMjpegUrl = getMjpegUrl(iScreenWidth, iScreenHeight,
						bSetLastJpegTime);
			}
			_bUseMjpeg = _strMjpegUrl == null ? false : true;
		}

		// option bit 32: prefer jpegs over mjpeg
		if (_bUseJpeg && isOptionSet(32L)) {
			// The MJPEG URL stays stored but is not used; unboxing _bUseJpeg here cannot fail
			// because the block above has just set it.
			_bUseMjpeg = false;
		}
	}

	/**
	 * Clearing a flag makes the next getPaths query that URL again; the cached keep-alive request
	 * text is dropped because it embeds the old JPEG URL.
	 */
	void resetPaths(boolean bJpeg, boolean bMjpeg) {
		if (bJpeg) {
			_bUseJpeg = null;
		}

		if (bMjpeg) {
			_bUseMjpeg = null;
		}

		disconnect();
		_strJpegUseHttp11Request = null;
	}

	Boolean _bUseMjpeg;

	protected String _strHttpVersion = null;

	protected boolean _bJpegUseHttp11;
	protected String _strJpegUseHttp11Request;

	/**
	 * Copies _headers and adds Connection: keep-alive, then caches the full request text so it can
	 * be written again on the same socket; the returned list is used to open the first connection.
	 */
	List<Header> computeJpegUseHttp11Request() throws MalformedURLException {
		List<Header> headersJpeg = new ArrayList<Header>();
		if (_headers != null) {
			headersJpeg.addAll(_headers);
		}
		headersJpeg.add(new Header("Connection", "keep-alive"));

		_strJpegUseHttp11Request = WebCamUtils.getHttpRequestAndHeaders(
				_strJpegUrl, null, null, null, getUsername(),
				getPassword(), "GET", _strHttpVersion, headersJpeg, null).toString();

		return headersJpeg;
	}
	
	/**
	 * When set, the MJPEG stream survives calls with bSetLastJpegTime false, and the first
	 * lostFocus after a connect is ignored.
	 */
	protected boolean _bKeepConnectionUntilLogout;
	
	boolean _bSynchronizeAccess;

	private Bitmap getBitmapInternalNoSync(int iScreenWidth,
			int iScreenHeight, boolean bSetLastJpegTime) {
		// A frame from this source takes priority, and no HTTP request is made when one is
		// present.
		Bitmap output = getLastFrameFromAudioFfmpeg();
		if (output != null) {
			return output;
		}

		getPaths(iScreenWidth, iScreenHeight, bSetLastJpegTime);

		// The JPEG route is taken when the call is not live or no MJPEG URL exists; for example,
		// bSetLastJpegTime false with both URLs set fetches a single JPEG instead of reading the
		// stream.
		if (!bSetLastJpegTime || !_bUseMjpeg) {
			if (_bUseJpeg) {
				if (_bJpegUseHttp11 && bSetLastJpegTime) {

					// On a new connection the first response has already been parsed by
					// createSocketResponse, so no request is written below; on a reused one a
					// fresh request must be sent.
					boolean bNewConn = _is == null;

					if (_is == null) {
						try {
							List<Header> headersJpeg = computeJpegUseHttp11Request();

							if (_strHttpVersion != null) {
								WebCamUtils
										.setThreadLocalHttpVersion(_strHttpVersion);
							}
							_s = WebCamUtils.createSocketResponse(
									_strJpegUrl, getUsername(), getPassword(),
									headersJpeg,
									WebCamUtils.READ_TIMEOUT, null, true);
							_is = _s.getInputStream();

							List<Header> headers = _s.getResponseHeadersMap();

							// An HTML or video/mpeg content type is not treated as an image:
							// logout disconnects, which nulls _is, so the read below is skipped.
							if (!_bIgnoreMjpegContentType) {
								String strContentType = _s.getContentType();
								if (StringUtils.startsWith(strContentType,
										"text/html") || StringUtils
										.startsWith(strContentType,
												"video/mpeg")) {
									disconnect();
									logout();
								}
							}

							_bMjpegChunked = StringUtils.contains(WebCamUtils
									.getHeaderValue(headers,
											"Transfer-Encoding"), "chunked");

							if (_s.getContentLength() <= 0 && !_bMjpegChunked) {
								// it is possible that the server might give a
								// zero length image, and then drop the
								// connection.
								// to prevent that, use http/1.0 next time

								disconnect();
								_bJpegUseHttp11 = false;
							} else {
								String strConnection = WebCamUtils
										.getHeaderValue(headers, "Connection");
								// A server that answers with Connection: close cannot be reused,
								// so the socket is closed after this read and later calls take the
								// one-shot loader.
								if ("close"
										.equalsIgnoreCase(strConnection)) {
									_bJpegUseHttp11 = false;
								}
							}

						} catch (Exception e) {
							Log.d(
									TAG,
									"create jpeg connection failed",
									e);
							disconnect();
							logout();
						} finally {
							// The thread-local HTTP version is put back to 1.0 whether or not
							// connecting succeeded.
							if (_strHttpVersion != null) {
								WebCamUtils.setThreadLocalHttpVersion("1.0");
							}
						}
					}

					if (_is != null) {
						// On a new connection this length comes from the first response; on a
						// reused one it is replaced by the Content-Length parsed below.
						int iLength = _s.getContentLength();

						try {
							if (!bNewConn) {
								// reuse the kept-alive connection for the next request
								if (_strJpegUseHttp11Request == null) {
									computeJpegUseHttp11Request();
								}

								OutputStream os = _s.getOutputStream();

								os.write(_strJpegUseHttp11Request.getBytes());

								WebCamUtils.readStatusCode(_is);

								String strResponseHeaders = WebCamUtils
										.readResponseHeaders(_is);
								_bMjpegChunked = StringUtils
										.contains(
												WebCamUtils
														.getHeaderValueFromHeaderBlock(
																strResponseHeaders,
																"Transfer-Encoding"),
												"chunked");

								String strLength = WebCamUtils
										.getHeaderValueFromHeaderBlock(
												strResponseHeaders,
												"Content-Length");
								// A missing or unparsable Content-Length becomes -1, which without
								// chunking disconnects and logs out.
								iLength = StringUtils
										.toint(strLength,
												-1);

								if (iLength <= 0 && !_bMjpegChunked) {
									disconnect();
									logout();
								}
							}

							if (iLength > 0 || _bMjpegChunked) {
								int iScaleDown = getScaleState().getScaleDown(
										bSetLastJpegTime);

								if (_bMjpegChunked) {
									if (iLength < 0) {
										// A chunked reply with no usable length is read up to 2 *
										// 1024 * 1024 = 2,097,152 bytes.
										iLength = 2 * 1024 * 1024;
									}

									Ptr<Integer> ptrBytesRead = new Ptr<Integer>(
											0);
									byte[] buf = ResourceUtils
											.readFromInputStreamChunked(
													_is, iLength,
													ptrBytesRead);

									if (buf != null && ptrBytesRead.get() > 0) {
										output = WebCamUtils
												.decodeBitmapFromBuf(buf,
														iScaleDown);
									}
								} else {
									output = WebCamUtils
											.readBitmapFromInputStream(_is,
													false, iScaleDown,
													null, null, iLength);
								}

								// The socket is kept only after a live, uninterrupted request that
								// decoded a frame while keep-alive is still allowed; otherwise the
								// next call reconnects.
								if (!bSetLastJpegTime || (output == null)
										|| Thread.currentThread()
												.isInterrupted()
										|| !_bJpegUseHttp11) {
									disconnect();
								}
							}
						} catch (Exception e) {
							Log.d(TAG, "read jpeg bitmap failed", e);
						}
					}

					// A failure that was not caused by interruption logs out, so both URLs are
					// resolved again on the next call.
					if (output == null
							&& !Thread.currentThread().isInterrupted()) {
						logout();
					}

					return output;

				} else {
					int iScaleDown = getScaleState().getScaleDown(
							bSetLastJpegTime);
					// Opens a new request on each call, using _headers without adding keep-alive.
					output = WebCamUtils.loadWebCamBitmapManual(_strJpegUrl,
							getUsername(), getPassword(), iScaleDown, null,
							_headers);

					if (output == null
							&& !Thread.currentThread().isInterrupted()) {
						logout();
					}

					return output;
				}
			} else {
				// With no JPEG URL the code falls through to the MJPEG block if a stream URL
				// exists; if there is neither, there is nothing to fetch.
				if (!_bUseMjpeg) {
					return null;
				}
			}
		}

		if (_bUseMjpeg) {

			boolean bNewConn = _is == null;
			// A JPEG retry is allowed only when this call opened the stream and a JPEG URL exists,
			// so a failure on a running stream does not switch routes.
			boolean bAllowRetryJpeg = bNewConn && (_bUseJpeg != null) && _bUseJpeg;

			if (_is == null) {

				try {
					if (_strHttpVersion != null) {
						WebCamUtils.setThreadLocalHttpVersion(_strHttpVersion);
					}
					_s = WebCamUtils.createSocketResponse(_strMjpegUrl,
							getUsername(), getPassword(), _headers,
							WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();

					List<Header> headers = _s.getResponseHeadersMap();

					if (!_bIgnoreMjpegContentType) {
						String strContentType = _s.getContentType();
						if (StringUtils.startsWith(strContentType,
								"text/html") || StringUtils.startsWith(
								strContentType, "video/mpeg")) {
							disconnect();
							logout();
						}
					}

					endMarker = CameraUtils.getEndMarkerFromHeaders(headers,
							END_MARKER);

					_bMjpegChunked = StringUtils.contains(WebCamUtils
							.getHeaderValue(headers, "Transfer-Encoding"),
							"chunked");

					if (_bMjpegChunked) {
						// Chunked streams are gathered into a 300 * 1024 = 307,200-byte buffer,
						// where the index counts the valid bytes; both are reset on each new
						// connection.
						_bufMjpegChunked = new byte[300 * 1024];
						_iBufMjpegChunkedIndex = 0;
					}

				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed",
							e);

					disconnect();
					logout();
				} finally {
					if (_strHttpVersion != null) {
						WebCamUtils.setThreadLocalHttpVersion("1.0");
					}
				}
			}

			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bSetLastJpegTime);

				try {
					if (_bMjpegChunked) {
						// Each pass first looks for a complete frame in the buffered bytes, then
						// appends up to 10 KiB more from the stream; at most one frame is returned
						// per call.
						while (!WebCamUtils.isThreadCancelled()) {
							// unserialize from buf

							if (_iBufMjpegChunkedIndex > 4) {
								int iEndMarker = ResourceUtils.findBytes(
										_bufMjpegChunked, 4,
										_iBufMjpegChunkedIndex, endMarker);
								if (iEndMarker > 0) {
									int iStartBitmap = ResourceUtils
											.findBytes(
													_bufMjpegChunked,
													0,
													iEndMarker,
													CameraInterface.JPEG_START);
									if (iStartBitmap > 0) {
										output = WebCamUtils
												.decodeBitmapFromBuf(
														_bufMjpegChunked,
														iStartBitmap,
														iScaleDown);

										// Drops everything up to the end marker, including any
										// bytes before the JPEG start; for example, with index
										// 50,000 and the marker at 30,000, 20,000 bytes move to
										// the front and the index becomes 20,000.
										if (output != null) {
											// remove found bitmap
											System
													.arraycopy(
															_bufMjpegChunked,
															iEndMarker,
															_bufMjpegChunked,
															0,
															_iBufMjpegChunkedIndex
																	- iEndMarker);
											_iBufMjpegChunkedIndex -= iEndMarker;
										}
									}

									// A marker whose frame fails to decode closes the connection;
									// the loop ends in either case.
									if (output == null) {
										disconnect();
									}

									break;
								}
							}

							Ptr<Integer> ptrBytesRead = new Ptr<Integer>(0);
							// The read never exceeds the free space; for example, with the index
							// at 300,000, at most 7,200 bytes are requested.
							int iMaxSizeToRead = Math
									.min(
											10 * 1024,
											_bufMjpegChunked.length
													- _iBufMjpegChunkedIndex);
							byte[] buf = ResourceUtils
									.readFromInputStreamChunked(_is,
											iMaxSizeToRead, ptrBytesRead);

							// A null read or fewer than 4 bytes ends the loop without a frame,
							// which then disconnects below.
							if (buf == null || ptrBytesRead.get() < 4) {
								break;
							}

							System.arraycopy(buf, 0, _bufMjpegChunked,
									_iBufMjpegChunkedIndex, ptrBytesRead.get());
							_iBufMjpegChunkedIndex += ptrBytesRead.get();
						}
					} else {
						// The flag set by setIgnoreMjpegBoundaryContentLength chooses the reader;
						// the second reader is given a length of -1.
						if (!_bIgnoreMjpegBoundaryContentLength)
							output = WebCamUtils
									.readBitmapFromInputStreamMjpeg(_is, false,
											iScaleDown, endMarker, null, 0);
						else
							output = WebCamUtils.readBitmapFromInputStream(
									_is, false, iScaleDown, endMarker, null,
									-1);
					}

					// The stream stays open between calls only for live requests or when kept
					// until logout, and only after an uninterrupted read that produced a frame.
					if ((!bSetLastJpegTime && !_bKeepConnectionUntilLogout)
							|| (output == null)
							|| Thread.currentThread().isInterrupted()) {
						disconnect();
					}
				} catch (Exception e) {
					Log.d(TAG, "read mjpeg bitmap failed", e);
				}
			}

			// Setting _bUseMjpeg to false makes the recursive call take the JPEG route; getPaths
			// leaves a non-null flag unchanged, so the recursion goes only one level deep.
			if (output == null && bAllowRetryJpeg) {
				_bUseMjpeg = false;
				if (!Thread.currentThread().isInterrupted()) {
					output = getBitmapInternal(iScreenWidth,
							iScreenHeight, bSetLastJpegTime);
					return output;
				}
			} else
			if (_bCloseMjpegIfSingleImage && bNewConn && output != null) {
				disconnect();
			}

			if (output == null
					&& !Thread.currentThread().isInterrupted()) {
				logout();
			}

		}

		return output;
	}

	private Bitmap getBitmapInternal(int iScreenWidth, int iScreenHeight,
			boolean bSetLastJpegTime) {
		Bitmap output = null;
		// When startSynchronizedAccess returns null, nothing is fetched and null is returned; once
		// access has started, it is always ended in finally.
		if (_bSynchronizeAccess) {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			if (hostInfo.startSynchronizedAccess() != null) {
				try {
					synchronized (hostInfo) {
						output = getBitmapInternalNoSync(iScreenWidth, iScreenHeight, bSetLastJpegTime);
					}
				} finally {
					hostInfo.endSynchronizedAccessViaUrlRoot();
				}
			}
		} else {
			output = getBitmapInternalNoSync(iScreenWidth, iScreenHeight, bSetLastJpegTime);
		}
		
		return output;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bSetLastJpegTime) {
		return getBitmapInternal(iScreenWidth, iScreenHeight, bSetLastJpegTime);
	}

	protected int _iLostFocusCount;
	/**
	 * Leaves the URLs and flags intact, so the next fetch reconnects to the same route; also
	 * resets the lost-focus counter.
	 */
	void disconnect() {
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;

		_iLostFocusCount = 0;
	}

	@Override
	public void lostFocus() {
		boolean bDisconnect = false;
		
		// With keep-until-logout, only the second lostFocus after a connect disconnects, and
		// super.lostFocus runs only when a disconnect happens.
		if (_bKeepConnectionUntilLogout) {
			_iLostFocusCount++;
			if (_iLostFocusCount >= 2) {
				bDisconnect = true;
			}
		} else {
			bDisconnect = true; 
		}
		
		if (bDisconnect) {
		disconnect();
		super.lostFocus();
		}
	}

	/**
	 * Chunked-stream state; it is only meaningful while _is is open.
	 */
	boolean _bMjpegChunked;
	byte[] _bufMjpegChunked;
	int _iBufMjpegChunkedIndex;

	@Override
	public void logout() {
		// resetPaths disconnects again and clears both flags; the URLs and request headers are
		// then dropped before the base logout runs.
		disconnect();

		resetPaths(true, true);

		_bUseJpeg = null;
		_strJpegUrl = null;
		_bUseMjpeg = null;
		_strMjpegUrl = null;
		_headers = null;

		super.logout();
	}
	
	protected List<Header> _headers;
}
