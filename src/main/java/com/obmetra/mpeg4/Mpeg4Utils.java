/*
 * Copies MPEG-4 still fragments out of byte streams by finding a start code (00 00 01 followed by
 * a chosen byte), copying until an end code, then appending MPEG4_END. It also decodes buffers
 * through a native NativeLib session into reusable RGB_565 bitmaps, and wraps native encoder and
 * decoder contexts. Decoding runs through processFrame and then grabCurrentFrame, and
 * extractRawMpeg4Still chains the two; the overloads without a session create a temporary decoder
 * and free it afterwards. Each wrapper keeps its native context in a Ptr<Long> that it shares with
 * its GC callback, so discard() and dealloc() both see the same value and zero it after freeing.
 * Most wrapper calls are serialized by locking the wrapper's own NativeLib instance.
 */
package com.obmetra.mpeg4;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.WeakReferenceWithDealloc;
import com.obmetra.h264.H264Utils;
import com.obmetra.libffmpeg.NativeLib;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class Mpeg4Utils {
	static final private String TAG = Mpeg4Utils.class.getSimpleName();
	
	/**
	 * Appended after every fragment that ends successfully, in place of the end code found in the
	 * stream.
	 */
	public static final byte[] MPEG4_END = {0x00, 0x00, 0x01, 0x20};
	
	
	/**
	 * Gives up if no start code appears within 10000 bytes, and uses 0x20 as both the start byte
	 * and the end byte.
	 */
	public static boolean readAndWriteMpeg4StillFragment(InputStream is, OutputStream os) {
		return readAndWriteMpeg4StillFragment(is, os, 10000, 0x20, 0x20);
	}

	/**
	 * Returns true only when a start code and a later end code were both found. It returns false
	 * on end of stream, on passing iMaxBytesBeforeStart, or after an exception. iFound counts how
	 * many bytes of the current marker have matched, and it carries across reads while searching
	 * for the start. Once the start is found, the method does not return to the outer loop: it
	 * copies and scans from then on.
	 */
	public static boolean readAndWriteMpeg4StillFragment(InputStream is, OutputStream os, int iMaxBytesBeforeStart,
				int iStartByte, int iEndByte) {
		// Shared buffer supplied by ResourceUtils; each read fills at most its length, so its size
		// sets the chunk size for scanning.
		byte[] buf = ResourceUtils.getReadBuf();
		int len;
		int iLeft;
		int iFound = 0;
		int iTotalSkipped = 0;
		
		try {
		while ((len = is.read(buf)) >= 0) {
			iLeft = len;
			for (int i = 0; i < len; i++, iLeft--) {
				int b = buf[i];
				
				switch (iFound) {
				case 0:
					// looking for 0x00
					if (b == 0)
						iFound = 1;
					else {
						// if there is a large run of non-0 bytes, swiftly skip over them
						if (iLeft > 2 && buf[i + 1] != 0) {
							// When b and buf[i+1] are both non-zero, neither can begin a 00 00 01
							// run, so scanning jumps ahead. For example, with bytes 5 7 9 0 at
							// i=0, i becomes 2 and the loop increment moves it to the zero at 3.
							// The check iLeft > 2 keeps buf[i+2] inside the bytes that were read.
							i++;
							iLeft--;
							if (buf[i + 1] != 0) {
								i++;
								iLeft--;
							}
						}
					}
					break;
					
				case 1:
					// looking for 0x00
					if (b == 0)
						iFound = 2;
					else
						iFound = 0;
					break;
					
				case 2:
					// looking for 0x01 followed by iStartByte
					if (b == 1 && iLeft > 1 && (byte)iStartByte == buf[i + 1]) {
						// write 0x00, 0x00, then the rest starting at 0x01
						os.write(0);
						os.write(0);
						// The two zeros may have come from an earlier read, so they are written as
						// literals, followed by the rest of this chunk starting at the 0x01.
						os.write(buf, i, len - i);

						// copy the next 6kb without scanning
						int iSkipTotalSize = 6144, iSkipLen;
						while (iSkipTotalSize > 0) {
							iSkipLen = is.read(buf);
							if (iSkipLen < 0)
								return false;
							os.write(buf, 0, iSkipLen);

							iSkipTotalSize -= iSkipLen;
						}
						
						// now scan for the end marker
						iFound = 0;
						// The zero counter restarts at 0 after the unscanned copy, so zeros at the
						// end of the copied data do not count toward the end code.
						while ((len = is.read(buf)) >= 0) {
							iLeft = len;
							for (i = 0; i < len; i++, iLeft--) {
								b = buf[i];
								switch (iFound) {
								case 0:
									// looking for 0x00
									if (b == 0)
										iFound = 1;
									else {
										// if there is a large run of non-0 bytes, swiftly skip over them
										if (iLeft > 2 && buf[i + 1] != 0) {
											i++;
											iLeft--;
											if (buf[i + 1] != 0) {
												i++;
												iLeft--;
											}
										}
									}
									break;
									
								case 1:
									// looking for 0x00
									if (b == 0)
										iFound = 2;
									else
										iFound = 0;
									break;
									
								case 2:
									// looking for 0x01
									if (b == 1)
										iFound = 3;
									else if (b != 0)
										iFound = 0;
									break;
									
								case 3:
									// looking for iEndByte
									if ((byte)iEndByte == (byte)b) {
										// the complete data is written - backup 2, write to end, then write end
										i -= 2;
										if (i > 0)
											os.write(buf, 0, i);
										os.write(MPEG4_END);
										
										return true;
									}
									else
										iFound = 0;
									break;
								}
							}
							
							// No end code was found in this chunk, so all of it is passed through
							// before the next read.
							os.write(buf, 0, len);
						}
						
						return false;
					}
					else if (b != 0)
						iFound = 0;
					break;
				}
			}
			
			// The limit applies only when it is positive, and it is checked after each whole read
			// has been scanned. With a limit of 10000 and 4096-byte reads, the total after the
			// third read is 12288, so the method returns false then.
			if (iMaxBytesBeforeStart > 0) {
				// give up if the start isn't found within iMaxBytesBeforeStart
				iTotalSkipped += len;
				if (iTotalSkipped > iMaxBytesBeforeStart)
					return false;
			}
		}}
		catch (Exception e) {
			Log.e(TAG, "readAndWriteMpeg4StillFragment exception", e);
			// On any exception, a single zero byte is written to the output. If that write also
			// fails, H264Utils.switchTempDirectory() is called. Both cases return false.
			try {
				os.write(0);
			}
			catch (IOException e2) {
				H264Utils.switchTempDirectory();
			}
		}
		
		return false;
	}
	
	/**
	 * Unlike the overload above, this one reads 1024 bytes at a time while searching and tracks
	 * the full 00 00 01 run in state, so a start code split across reads is still found. While
	 * copying, it drops runs that begin with the bad-marker bytes, each run iTotalBadByteCount
	 * bytes long. Here the limit on bytes before the start is always enforced, even when it is
	 * zero or negative.
	 */
	public static boolean readAndWriteMpeg4StillFragment(InputStream is, OutputStream os, int iMaxBytesBeforeStart,
				int iStartByte, int iEndByte, byte bBad0, byte bBad1, byte bBad2, byte bBad3, int iTotalBadByteCount) {
		byte[] buf = ResourceUtils.getReadBuf();
		int len;
		int iLeft;
		int iWriteStart;
		int iFound = 0;
		int iTotalSkipped = 0;
		int iBytesToSkip;
		
		try {
		while ((len = is.read(buf, 0, 1024)) >= 0) {
			iLeft = len;
			for (int i = 0; i < len; i++, iLeft--) {
				int b = buf[i];
				
				switch (iFound) {
				case 0:
					// looking for 0x00
					if (b == 0)
						iFound = 1;
					else {
						// if there is a large run of non-0 bytes, swiftly skip over them
						if (iLeft > 2 && buf[i + 1] != 0) {
							i++;
							iLeft--;
							if (buf[i + 1] != 0) {
								i++;
								iLeft--;
							}
						}
					}
					break;
					
				case 1:
					// looking for 0x00
					if (b == 0)
						iFound = 2;
					else
						iFound = 0;
					break;
					
				case 2:
					// looking for 0x01
					if (b == 1)
						iFound = 3;
					else if (b != 0)
						iFound = 0;
					break;
					
				case 3:
					// looking for iStartByte
					if ((byte)iStartByte == (byte)b) {
						os.write(0);
						os.write(0);
						os.write(1);
						// 00 00 01 is written explicitly, followed by the chunk from the start
						// byte onward, because the earlier marker bytes may belong to a previous
						// read.
						os.write(buf, i, len - i);

						// now scan for the end marker, dropping bad data
						iFound = 0;
						iBytesToSkip = 0;
						while ((len = is.read(buf)) >= 0) {
							// iWriteStart is the first byte of this chunk that has not yet been
							// written. It begins after any part of a bad run carried over from the
							// previous read.
							iWriteStart = iBytesToSkip;
							iLeft = len - iBytesToSkip;
							iBytesToSkip = 0;
							for (i = iWriteStart; i < len; i++, iLeft--) {
								byte c = buf[i];
								switch (iFound) {
								case 0:
									// looking for the bytes that indicate bad data
									if (c == bBad0 && iLeft >= 4 && buf[i + 1] == bBad1 && buf[i + 2] == bBad2 &&
												(bBad3 == -1 || buf[i + 3] == bBad3)) {
										os.write(buf, iWriteStart, i - iWriteStart);
										// skip the specified number of bad bytes, continuing into the next read if needed
										if (iLeft < iTotalBadByteCount)
											iBytesToSkip = iTotalBadByteCount - iLeft;
										// Writing resumes at the first byte after the run. If that
										// position is past len, the loop ends and the flush below
										// writes nothing.
										i += iTotalBadByteCount;
										iLeft -= iTotalBadByteCount;
										iWriteStart = i;
									}
									// looking for 0x00
									else if (c == 0)
										iFound = 1;
									break;
									
								case 1:
									// looking for 0x00
									if (c == 0)
										iFound = 2;
									else
										iFound = 0;
									break;
									
								case 2:
									// looking for 0x01
									if (c == 1)
										iFound = 3;
									else if (c != 0)
										iFound = 0;
									break;
									
								case 3:
									// looking for iEndByte
									if (c == (byte)iEndByte) {
										// the complete data is written - backup 2, write to end, then write end
										i -= 2;
										// Writes the pending bytes from iWriteStart up to index
										// i-2, then MPEG4_END.
										if (i > 0)
											os.write(buf, iWriteStart, i - iWriteStart);
										os.write(MPEG4_END);
										
										return true;
									}
									else
										iFound = 0;
									break;
								}
							}
							
							// Flushes the unwritten tail of the chunk before the next read.
							if (iWriteStart < len)
								os.write(buf, iWriteStart, len - iWriteStart);
						}
						
						return false;
					}
					else if (b != 0)
						iFound = 0;
					break;
				}
			}
			
			iTotalSkipped += len;
			if (iTotalSkipped > iMaxBytesBeforeStart)
				return false;
		}}
		catch (Exception e) {
			Log.e(TAG, "readAndWriteMpeg4StillFragment exception", e);
			try {
				os.write(0);
			}
			catch (IOException e2) {
				H264Utils.switchTempDirectory();
			}
		}
		
		return false;
	}
	
	/**
	 * Works like the previous overload, except that each bad run lasts until the end bytes bEnd0
	 * to bEnd3, searched within the same read. No skipped bytes carry into the next read.
	 */
	public static boolean readAndWriteMpeg4StillFragment(InputStream is, OutputStream os, int iMaxBytesBeforeStart,
				int iStartByte, int iEndByte, byte bBad0, byte bBad1, byte bBad2, byte bBad3, 
				byte bEnd0, byte bEnd1, byte bEnd2, byte bEnd3) {
		byte[] buf = ResourceUtils.getReadBuf();
		int len;
		int iLeft;
		int iWriteStart;
		int iFound = 0;
		int iTotalSkipped = 0;
		int i, iBytesToSkip;
		byte b;
		
		try {
		while ((len = is.read(buf, 0, 1024)) >= 0) {
			iLeft = len;
			for (i = 0; i < len; i++, iLeft--) {
				b = buf[i];
				
				switch (iFound) {
				case 0:
					// looking for 0x00
					if (b == 0)
						iFound = 1;
					else {
						// if there is a large run of non-0 bytes, swiftly skip over them
						if (iLeft > 2 && buf[i + 1] != 0) {
							i++;
							iLeft--;
							if (buf[i + 1] != 0) {
								i++;
								iLeft--;
							}
						}
					}
					break;
					
				case 1:
					// looking for 0x00
					if (b == 0)
						iFound = 2;
					else
						iFound = 0;
					break;
					
				case 2:
					// looking for 0x01
					if (b == 1)
						iFound = 3;
					else if (b != 0)
						iFound = 0;
					break;
					
				case 3:
					// looking for iStartByte
					if ((byte)iStartByte == b) {
						os.write(0);
						os.write(0);
						os.write(1);
						os.write(buf, i, len - i);

						// now scan for the end marker, dropping bad data
						iFound = 0;
						iBytesToSkip = 0;
						while ((len = is.read(buf)) >= 0) {
							iWriteStart = iBytesToSkip;
							iLeft = len - iBytesToSkip;
							iBytesToSkip = 0;
							for (i = iWriteStart; i < len; i++, iLeft--) {
								b = buf[i];
								switch (iFound) {
								case 0:
									// looking for the 4 bytes that indicate bad data
									if (b == bBad0 && iLeft >= 4 && buf[i + 1] == bBad1 && buf[i + 2] == bBad2 &&
												buf[i + 3] == bBad3) {
										os.write(buf, iWriteStart, i - iWriteStart);
										// The count starts at 4 to cover the bad marker itself.
										// The loop bound stops 8 bytes before the end of the read,
										// which keeps the four-byte end comparison in range. For
										// example, with iLeft 100 and the end bytes at offset 20
										// from i, 24 bytes are dropped. If no end bytes are found,
										// the loop exits with a count of 92, and those 92 bytes
										// are dropped.
										int iTotalBadByteCount = 4;
										for ( ; iTotalBadByteCount < iLeft - 4 - 4; iTotalBadByteCount++) {
											b = buf[i + iTotalBadByteCount];
											if (b == bEnd0 && buf[i + iTotalBadByteCount + 1] == bEnd1 && buf[i + iTotalBadByteCount + 2] == bEnd2 &&
														buf[i + iTotalBadByteCount + 3] == bEnd3) {
												iTotalBadByteCount += 4;
												break;
											}
										}
										
										// skip the bad data up to and including the end bytes
										i += iTotalBadByteCount;
										iLeft -= iTotalBadByteCount;
										iWriteStart = i;
									}
									// looking for 0x00
									else if (b == 0)
										iFound = 1;
									break;
									
								case 1:
									// looking for 0x00
									if (b == 0)
										iFound = 2;
									else
										iFound = 0;
									break;
									
								case 2:
									// looking for 0x01
									if (b == 1)
										iFound = 3;
									else if (b != 0)
										iFound = 0;
									break;
									
								case 3:
									// looking for iEndByte
									if (b == (byte)iEndByte) {
										// the complete data is written - backup 2, write to end, then write end
										i -= 2;
										if (i > 0)
											os.write(buf, iWriteStart, i - iWriteStart);
										os.write(MPEG4_END);
										
										return true;
									}
									else
										iFound = 0;
									break;
								}
							}
							
							if (iWriteStart < len)
								os.write(buf, iWriteStart, len - iWriteStart);
						}
						
						return false;
					}
					else if (b != 0)
						iFound = 0;
					break;
				}
			}
			
			iTotalSkipped += len;
			if (iTotalSkipped > iMaxBytesBeforeStart)
				return false;
		}}
		catch (Exception e) {
			Log.e(TAG, "readAndWriteMpeg4StillFragment exception", e);
			try {
				os.write(0);
			}
			catch (IOException e2) {
				H264Utils.switchTempDirectory();
			}
		}
		
		return false;
	}
	
	////////////////////////////////////////////////
	// main video usage

	public static boolean isVideoStale(NativeLib lib, long lSessionCtx) {
		// Returns false when there is no library or the session is 0, so it can be called before a
		// decoder exists.
		if (lib != null && lSessionCtx != 0)
			return lib.isVideoStale(lSessionCtx);
		
		return false;
	}
	
	/**
	 * Returns the buffer's own bitmap, not a copy, so a caller may share it with later grabs until
	 * the buffer drops it. Returns null if no frame is ready, there is no session, or an exception
	 * is thrown. buffer must be non-null whenever a frame is ready.
	 */
	public static Bitmap grabCurrentFrame(NativeLib lib, long lSessionCtx, StillBuffer buffer) {
		Bitmap bitmap = null;
		
		if (lib != null && lSessionCtx != 0) {
			try {
				if (lib.isFrameReady(lSessionCtx)) {
					// recreate the buffer bitmap once it is over an hour old
					if (buffer._tempBitmap != null &&
								buffer._lBufCreationTime > 0 &&
								System.currentTimeMillis() - buffer._lBufCreationTime > 1000 * 60 * 60) {
						buffer._tempBitmap = null;
						buffer._lBufCreationTime = 0;
						System.gc();
					}
					
					
					if (buffer._tempBitmap == null) {
						// The bitmap is sized to the current decoded frame. _iBufSize is the
						// RGB_565 byte count of two bytes per pixel; for 640x480 that is 614400.
						int iWidth = lib.getDecodedFrameWidth(lSessionCtx);
						int iHeight = lib.getDecodedFrameHeight(lSessionCtx);
						buffer._iBufSize = iWidth * iHeight * 2;
						buffer._tempBitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
						buffer._lBufCreationTime = System.currentTimeMillis();
					}
					
					// Android changes a bitmap's generation id whenever its pixels are modified,
					// so comparing the id before and after the native fill shows whether the
					// bitmap was written.
					int iGenerationId = buffer._tempBitmap.getGenerationId();
					int iBytesRead = lib.getDecodedFrameRGBBitmap(lSessionCtx, buffer._tempBitmap);
					int iGenerationId2 = buffer._tempBitmap.getGenerationId();
					
					if (iBytesRead > 0) {
						bitmap = buffer._tempBitmap;
						// drop the buffer so a new bitmap is created next time
						if (iBytesRead > buffer._iBufSize || iGenerationId == iGenerationId2 || iGenerationId > 162000) {
							buffer._tempBitmap = null;
							buffer._lBufCreationTime = 0;
						}
					}
					
				}
			}
			catch (Exception e) {
				Log.e(TAG, "failed to grab mpeg4 frame" , e);
			}
		}
		    	
		return bitmap;
	}
	
	// returns true when a decoded frame is ready
	public static boolean processFrame(NativeLib lib, long lSessionCtx, byte[] bufSrc, int iOffset, long lLength) {
		boolean bRet = false;
		
		if (lib != null && lSessionCtx != 0) {
			try {
				long lBufBytesProcessed = 0;
		           
				while (true) {
					int iSize = lib.decodeFrame(lSessionCtx, bufSrc, iOffset + lBufBytesProcessed, lLength - lBufBytesProcessed);
					
					// on error, stop
					if (iSize <= 0)
						break;
					// iSize is always positive at this point, so this adds iSize.
					lBufBytesProcessed += iSize > 0 ? iSize : (lLength - lBufBytesProcessed);
					
					if (iSize > 0 && lib.isFrameReady(lSessionCtx)) {
						bRet = true;
						// codec type 1 stops after the first ready frame
                        if (lib.getCodecType(lSessionCtx) == 1)
                        	break;
					}
					
					if (lBufBytesProcessed >= lLength)
						break;
				}
				
			}
			catch (Exception e) {
				Log.e(TAG, "failed to decode mpeg4 frame" , e);
			}
		}
			
		return bRet;
	}
	
	public static Bitmap extractRawMpeg4Still(NativeLib lib, long lSessionCtx, byte[] bufSrc, int iOffset, long lLength, 
			    StillBuffer buffer) {
		Bitmap bitmap = null;
		
		if (processFrame(lib, lSessionCtx, bufSrc, iOffset, lLength)) {
			bitmap = grabCurrentFrame(lib, lSessionCtx, buffer); 
		}
		
		return bitmap;
	}
	
	// decodes with a temporary decoder that is released afterwards
	public static Bitmap extractRawMpeg4Still(byte[] bufSrc, int iOffset, long lLength, int iWidth, int iHeight,
				StillBuffer buffer) {
		// The session uses codec type 1 and color space 0 with the given size. It returns null
		// when initialization fails, and the finally block frees any session that was created. The
		// bitmap can still come from buffer after the session is freed.
		NativeLib lib = new NativeLib();
		long lSessionCtx = 0;
		Bitmap bitmap = null;

		try {
			lSessionCtx = lib.initVideoDecoder(1, 0, iWidth, iHeight, null, 0);
			// check init status
	        if (lSessionCtx == 0 || lib.getInitVideoResult(lSessionCtx) < 0) {
	            int iRes = lib.getInitVideoResult(lSessionCtx);
	            Log.e(TAG, "init decoder failed: " + iRes);
	            return null;
	        }

	        // destination color space for the decoded bitmap
	        lib.setDestVideoColorSpace(lSessionCtx, 3);
	        
			bitmap = extractRawMpeg4Still(lib, lSessionCtx, bufSrc, iOffset, lLength, buffer);
		}
		catch (Exception e) {
			Log.e(TAG, "failed to decode mpeg4 frame" , e);
		}
		finally {
			if (lSessionCtx != 0)
				lib.deallocVideoDecoder(lSessionCtx);
		}
		    	
		return bitmap;
	}
	
	// returns true when a decoded frame is ready; non-direct buffers go through the array version
	public static boolean processFrame(NativeLib lib, long lSessionCtx, ByteBuffer bufSrc, int iOffset, long lLength) {
		boolean bRet = false;
		
		if (!bufSrc.isDirect() || bufSrc.arrayOffset() > 0)
			return processFrame(lib, lSessionCtx, bufSrc.array(), iOffset, lLength);
			
		try {
			long lBufBytesProcessed = 0;
	           
			while (true) {
				int iSize = lib.decodeFrameDirect(lSessionCtx, bufSrc, iOffset + lBufBytesProcessed, lLength - lBufBytesProcessed);
				
				// on error, stop
				if (iSize <= 0)
					break;
				lBufBytesProcessed += iSize > 0 ? iSize : (lLength - lBufBytesProcessed);
				
				if (iSize > 0 && lib.isFrameReady(lSessionCtx)) {
					bRet = true;
					// codec type 1 stops after the first ready frame
                    if (lib.getCodecType(lSessionCtx) == 1)
                    	break;
				}
				
				if (lBufBytesProcessed >= lLength)
					break;
			}
			
		}
		catch (Exception e) {
			Log.e(TAG, "failed to decode mpeg4 frame" , e);
		}
			
		return bRet;
	}
	
	public static Bitmap extractRawMpeg4Still(NativeLib lib, long lSessionCtx, ByteBuffer bufSrc, int iOffset, long lLength, 
			    StillBuffer buffer) {
		Bitmap bitmap = null;
		
		if (processFrame(lib, lSessionCtx, bufSrc, iOffset, lLength))
			bitmap = grabCurrentFrame(lib, lSessionCtx, buffer);
		
		return bitmap;
	}
		
	// decodes with a temporary decoder that is released afterwards
	public static Bitmap extractRawMpeg4Still(ByteBuffer bufSrc, int iOffset, long lLength, int iWidth, int iHeight,
				StillBuffer buffer) {
		// Heap buffers go to the byte-array overload through array(), with iOffset unchanged.
		if (!bufSrc.isDirect() || bufSrc.arrayOffset() > 0)
			return extractRawMpeg4Still(bufSrc.array(), iOffset, lLength, iWidth, iHeight, buffer);
			
		NativeLib lib = new NativeLib();
		long lSessionCtx = 0;
		Bitmap bitmap = null;

		try {
			lSessionCtx = lib.initVideoDecoder(1, 0, iWidth, iHeight, null, 0);
			// check init status
	        if (lSessionCtx == 0 || lib.getInitVideoResult(lSessionCtx) < 0) {
	            int iRes = lib.getInitVideoResult(lSessionCtx);
	            Log.e(TAG, "init decoder failed: " + iRes);
	            return null;
	        }

	        // destination color space for the decoded bitmap
	        lib.setDestVideoColorSpace(lSessionCtx, 3);
	        
			bitmap = extractRawMpeg4Still(lib, lSessionCtx, bufSrc, iOffset, lLength, buffer);
		}
		catch (Exception e) {
			Log.e(TAG, "failed to decode mpeg4 frame" , e);
		}
		finally {
			if (lSessionCtx != 0)
				lib.deallocVideoDecoder(lSessionCtx);
		}
		    	
		return bitmap;
	}
	
	/**
	 * Returns true only if four sample pixels near the lower left and right edges are all within
	 * 10 of mid gray. Bitmaps 10 pixels or smaller in either dimension return false. For a 100x100
	 * bitmap, it samples (1,80), (98,80), (1,98) and (98,98).
	 */
	public static boolean isFfmpegGray(Bitmap b) {
		if (b == null || b.getWidth() <= 10 || b.getHeight() <= 10)
			return false;
		
		boolean bGray = 
				// at 4/5 of the height, left & right edge
				getPixelFromGray(b, 1, b.getHeight() * 4 / 5) <= 10 &&
				getPixelFromGray(b, b.getWidth() - 2, b.getHeight() * 4 / 5) <= 10 &&
					// at the bottom, left & right corner
				getPixelFromGray(b, 1, b.getHeight() - 2) <= 10 &&
				getPixelFromGray(b, b.getWidth() - 2, b.getHeight() - 2) <= 10
			;
		
		return bGray;
	}
	
	// average distance of the pixel's color channels from mid gray (128)
	public static int getPixelFromGray(Bitmap b, int px, int py) {
		int pixel = b.getPixel(px, py);
		int total = 0, shade;

		for (int i = 0; i < 3; i++) {
		  shade = (pixel >> (i * 8)) & 0xff;
		  if (shade >= 128)
		    total += shade - 128;
		  else
		    total += 128 - shade;
		}
		
		total /= 3;
		return total;
	}
	

	public final static byte[] H264_NAL_PREFIX = {0, 0, 0, 1};
	public final static byte[] H264_START_IFRAME = {0, 0, 0, 1, (byte) 0x67};
	
	// search only in the first 256 bytes for the 2nd packet start. Returns updated length
	public static int removeFirstNalPacketFromStart(byte[] buf, int iOffset, int iLength) {
		// The search starts 4 bytes in, so the prefix at iOffset itself is skipped, and it is
		// bounded by iOffset+256. A positive result is taken as a match, and the match must leave
		// a whole prefix inside the data. Bytes before the match are dropped by shifting the rest
		// down to iOffset.
		int iStartByte = ResourceUtils.findBytes(buf, iOffset + 4, iOffset + 256, H264_NAL_PREFIX);
		
		if (iStartByte > 0 && iStartByte + H264_NAL_PREFIX.length <= iOffset + iLength) {
			int iTrim = iStartByte - iOffset;
			// With iOffset 0, the second prefix at 30 and iLength 1000, 970 bytes move to the
			// front and 970 is returned.
			System.arraycopy(buf, iStartByte, buf, iOffset, Math.max(0, iLength - iTrim));
			
			return iLength - iTrim;
		}
		
		return iLength;
	}
	
	
	
	/////////////////////////
	// encoder class
	//
	static public class ContainerEncoderWrapper {
		/**
		 * Each instance has its own NativeLib, which also serves as the lock for every method
		 * except the constructor.
		 */
		NativeLib lib;
		Ptr<Long> _pCtx; 
		int _enumContainerEncoding, _enumContainerSrcFormat;
		
		public ContainerEncoderWrapper(String strPath, int iWidth, int iHeight, int enumContainerEncoding, int enumContainerSrcFormat) {
			lib = new NativeLib();
			_pCtx = new Ptr<Long>(0L);
			// The callback holds the library and the shared Ptr but not this wrapper, so it can
			// free the encoder after the wrapper itself becomes unreachable.
			DeallocFfmpegContainerEncoder cleanUp = new DeallocFfmpegContainerEncoder(lib, _pCtx);
			new WeakReferenceWithDealloc(this, cleanUp);
			
			long lCtx = lib.initContainerEncoderPath(strPath, iWidth, iHeight, enumContainerEncoding, enumContainerSrcFormat);
			// The context is stored even if it is 0. The methods below, except discard, pass it to
			// the library without checking it.
			_pCtx.set(lCtx);
		}
		
		public int create(int iFps) {
			synchronized (lib) {
				long lCtx = _pCtx.get();
				return lib.encoderCreate(lCtx, iFps);
			}
		}

		public int encodeSrcFrameBuffer(int iPts, Bitmap b) {
			synchronized (lib) {
				long lCtx = _pCtx.get();
				return lib.encodeSrcFrameBuffer(lCtx, iPts, b);
			}
		}
		
		public long getBytesWrittenApproximate() {
			synchronized (lib) {
				long lCtx = _pCtx.get();
				return lib.getBytesWrittenApproximate(lCtx);
			}
		}
		
		public int close() {
			synchronized (lib) {
				long lCtx = _pCtx.get();
				return lib.encoderClose(lCtx);
			}
		}
		
		/**
		 * Frees the encoder and zeroes the shared Ptr, so a later dealloc() or a repeated
		 * discard() does nothing.
		 */
		public void discard() {
			synchronized (lib) {
				long lCtx = _pCtx.get();
				if (lCtx != 0) {
					lib.deallocEncoder(lCtx);
					_pCtx.set(0L);
				}
			}
		}
	}

	/**
	 * It shares the wrapper's Ptr, so a context already freed by discard() is seen as 0 here and
	 * is not freed a second time.
	 */
	static protected class DeallocFfmpegContainerEncoder implements WeakReferenceWithDealloc.GcCallback {
		Ptr<Long> _pCtx;
		NativeLib _lib;

		protected DeallocFfmpegContainerEncoder(NativeLib lib, Ptr<Long> pCtx) {
			_lib = lib;
			_pCtx = pCtx;
		}

		
        @Override
        public void dealloc() {
			if (_lib != null && _pCtx != null) {
				long lCtx = _pCtx.get();
				if (lCtx != 0) {
					_lib.deallocEncoder(lCtx);
					_pCtx.set(0L);
				}
			}
        }
	}
	

	/////////////////////////
	// decoder class
	//
	static public class VideoDecoderWrapper {
		/**
		 * The native decoder is created lazily by the first processFrame or decodeVideoFrame call,
		 * using the dimensions of that call. Later dimensions are ignored until discard() frees
		 * the context.
		 */
		NativeLib lib;
		Ptr<Long> _pCtx; 
		int _enumVideoCodecType, _enumVideoColorSpace;
		StillBuffer _stillBuffer;
		
		public VideoDecoderWrapper(int enumVideoCodecType, int enumVideoColorSpace) {
			lib = new NativeLib();
			_pCtx = new Ptr<Long>(0L);
			DeallocFfmpegVideoDecoder cleanUp = new DeallocFfmpegVideoDecoder(lib, _pCtx);
			new WeakReferenceWithDealloc(this, cleanUp);
			setCodec(enumVideoCodecType, enumVideoColorSpace);
		}
		
		public VideoDecoderWrapper() {
			// Defaults to codec type 1 and color space 0.
			this(1, 0);
		}
		
		/**
		 * The stored values only take effect at the next initialization; an existing context keeps
		 * its settings.
		 */
		public void setCodec(int enumVideoCodecType, int enumVideoColorSpace) {
			_enumVideoCodecType = enumVideoCodecType;
			_enumVideoColorSpace = enumVideoColorSpace;
		}
		
		public boolean isCodecInited() {
			return _pCtx.get() != 0;
		}
		
		/**
		 * The outer check avoids the lock once initialized, and the inner check under the lock
		 * prevents a double init. On failure, any partial context is freed and the Ptr stays 0, so
		 * the next call tries again. Each successful init gets a new StillBuffer.
		 */
		protected boolean initIfNeeded(int iWidth, int iHeight) {
			// init decoder as needed
			if (_pCtx.get() == 0) {
				synchronized (lib) {
					if (_pCtx.get() == 0) {
						long lCtx = lib.initVideoDecoder(_enumVideoCodecType, _enumVideoColorSpace, iWidth, iHeight, null, 0);
						
						// check init status
				        if (lCtx == 0 || lib.getInitVideoResult(lCtx) < 0) {
				        	int iRes = lib.getInitVideoResult(lCtx);
				            Log.e(TAG, "init decoder failed: " + iRes);
				            if (lCtx != 0)
				            	lib.deallocVideoDecoder(lCtx);
				            return false;
				        }
				        
				        _pCtx.set(lCtx);
				        lib.setDestVideoColorSpace(lCtx, 3);
				        _stillBuffer = new StillBuffer();
					}
				}
			}
			
			return true;
		}

		/**
		 * This is not synchronized, and before init it returns false through the 0-session check.
		 */
		public boolean isVideoStale() {
			long lCtx = _pCtx.get();
			return Mpeg4Utils.isVideoStale(lib, lCtx);
		}
		
		/**
		 * Before init the context is 0, so null is returned without using the still buffer, which
		 * is also null then.
		 */
		public Bitmap grabCurrentFrame() {
			synchronized (lib) {
				long lCtx = _pCtx.get();
				Bitmap bitmap = Mpeg4Utils.grabCurrentFrame(lib, lCtx, _stillBuffer);
				return bitmap;
			}
		}
		
		public boolean processFrame(byte[] bufSrc, int iOffset, int iLength, int iVideoWidth, int iVideoHeight) {
			boolean result = false;
			
			synchronized (lib) {
				if (initIfNeeded(iVideoWidth, iVideoHeight)) {
					long lCtx = _pCtx.get();
					result = Mpeg4Utils.processFrame(lib, lCtx, bufSrc, iOffset, iLength);
				}
			}
			
			return result;
		}
		
		public Bitmap decodeVideoFrame(byte[] bufSrc, int iOffset, int iLength, int iVideoWidth, int iVideoHeight) {
			Bitmap result = null;
			
			synchronized (lib) {
				if (initIfNeeded(iVideoWidth, iVideoHeight)) {
					long lCtx = _pCtx.get();
					result = Mpeg4Utils.extractRawMpeg4Still(lib, lCtx, bufSrc, iOffset, iLength, _stillBuffer);
				}
			}
			
			return result;
		}
		
		public boolean processFrame(ByteBuffer bufSrc, int iOffset, int iLength, int iVideoWidth, int iVideoHeight) {
			// Heap buffers are sent to the array overload, which takes the lock itself.
			if (!bufSrc.isDirect() || bufSrc.arrayOffset() > 0)
				return processFrame(bufSrc.array(), iOffset, iLength, iVideoWidth, iVideoHeight);
				
			boolean result = false;
			
			synchronized (lib) {
				if (initIfNeeded(iVideoWidth, iVideoHeight)) {
					long lCtx = _pCtx.get();
					result = Mpeg4Utils.processFrame(lib, lCtx, bufSrc, iOffset, iLength);
				}
			}
			
			return result;
		}
		
		public Bitmap decodeVideoFrame(ByteBuffer bufSrc, int iOffset, int iLength, int iVideoWidth, int iVideoHeight) {
			if (!bufSrc.isDirect() || bufSrc.arrayOffset() > 0)
				return decodeVideoFrame(bufSrc.array(), iOffset, iLength, iVideoWidth, iVideoHeight);
				
			Bitmap result = null;
			
			synchronized (lib) {
				if (initIfNeeded(iVideoWidth, iVideoHeight)) {
					long lCtx = _pCtx.get();
					result = Mpeg4Utils.extractRawMpeg4Still(lib, lCtx, bufSrc, iOffset, iLength, _stillBuffer);
				}
			}
			
			return result;
		}

		/**
		 * Also drops the still buffer, so the next decode initializes a new context and a new
		 * bitmap buffer.
		 */
		public void discard() {
			synchronized (lib) {
				long lCtx = _pCtx.get();
				if (lCtx != 0) {
					lib.deallocVideoDecoder(lCtx);
					_pCtx.set(0L);
					_stillBuffer = null;
				}
			}
		}
	}

	static protected class DeallocFfmpegVideoDecoder implements WeakReferenceWithDealloc.GcCallback {
		Ptr<Long> _pCtx;
		NativeLib _lib;

		protected DeallocFfmpegVideoDecoder(NativeLib lib, Ptr<Long> pCtx) {
			_lib = lib;
			_pCtx = pCtx;
		}

        @Override
        public void dealloc() {
			if (_lib != null && _pCtx != null) {
				long lCtx = _pCtx.get();
				if (lCtx != 0) {
					_lib.deallocVideoDecoder(lCtx);
					_pCtx.set(0L);
				}
			}
        }
	}

	/**
	 * Disconnects the container and then frees it, zeroing the shared Ptr so a second call does
	 * nothing.
	 */
	static public class DeallocFfmpegContainer implements WeakReferenceWithDealloc.GcCallback {
		Ptr<Long> _pDecoder;
		NativeLib _nativeLib;
		
		public DeallocFfmpegContainer(NativeLib nativeLib, Ptr<Long> pDecoder) {
			_nativeLib = nativeLib;
			_pDecoder = pDecoder;
		}
		
        @Override
        public void dealloc() {
        	if (_nativeLib != null && _pDecoder != null) {
        		long lCtx = _pDecoder.get();
        		if (lCtx != 0) {
        			_nativeLib.disconnectContainer(lCtx);
        			_nativeLib.deallocContainer(lCtx);
    				_pDecoder.set(0L);
        		}
        	}
        }
	}
	
	 
	/**
	 * Per-decoder cache that grabCurrentFrame uses to reuse one bitmap across frames.
	 */
	static public class StillBuffer {
		Bitmap _tempBitmap;
		/**
		 * Byte capacity of _tempBitmap, computed as width times height times 2.
		 */
		int _iBufSize;
		/**
		 * Creation time in milliseconds; 0 means there is no buffer to age out.
		 */
		long _lBufCreationTime;
	}
}
