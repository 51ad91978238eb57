/*
 * Reads bytes and text from input streams into reusable per-thread buffers: a small read array and
 * a growable ByteArrayOutputStream whose backing array is reached by reflection. Most readers
 * reject sizes above MAX_DATA_IN_MEMORY and check WebCamUtils.isThreadCancelled or the thread's
 * interrupt flag between reads, reporting failure as null or -1. The JPEG, chunked-body and marker
 * scanners pass stream bytes through small state machines, and findBytes and the JPEG end search
 * share nextMarkerState to fall back to shorter partial matches. A ByteArrayOutputStream returned
 * here is the calling thread's shared one, and the next getBaBuf on that thread clears it.
 */
package com.obmetra.webcamdrivers;

import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;

// stream reading helpers that reuse per-thread buffers
public class ResourceUtils {
    /**
     * Cap of 2 MiB (2,097,152 bytes); the readers check requested sizes against it before
     * allocating or reading.
     */
    public static final int MAX_DATA_IN_MEMORY = 1024*1024*2;

    /**
     * Initial capacity for each thread's output stream; changing it affects only streams created
     * afterward.
     */
    public static int BYTE_ARRAY_BUF_SIZE = 1024*16;
	/**
	 * Size of each thread's read array, fixed when that thread first calls getReadBuf.
	 */
	public static int READBUF_SIZE = 2048;
	
	/**
	 * Raw ThreadLocal, so getReadBuf casts; each thread gets its own array, and concurrent readers
	 * never share bytes.
	 */
	private static ThreadLocal _readBuf = new ThreadLocal() {
		protected synchronized Object initialValue() {
			return new byte[READBUF_SIZE];
		}
	};
	
	/**
	 * The stream's contents live only until the next getBaBuf on the same thread, which resets it.
	 */
	private static ThreadLocal<ByteArrayOutputStream> _baBuf = new ThreadLocal<ByteArrayOutputStream>() {
		protected synchronized ByteArrayOutputStream initialValue() {
			return new ByteArrayOutputStream(BYTE_ARRAY_BUF_SIZE);
		}
	};
	
	/**
	 * True when a file can really be made in the directory; File.canWrite can claim so on
	 * removable storage that refuses writes.
	 */
	public static boolean canWriteReally(File dir) {
		// createTempFile throws where writes are refused, which yields false; true needs both the
		// creation and the deletion of the probe file to succeed.
		try {
			return dir != null && dir.isDirectory() && File.createTempFile("write", ".tmp", dir).delete();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the same array on every call from a thread, so any reader here that uses it
	 * overwrites what a caller left in it.
	 */
	public static byte[] getReadBuf() {
		return (byte[])_readBuf.get();
	}

    /**
     * Each line gets "\n" appended, so "\r\n" becomes "\n" and an unterminated last line gains
     * one; bytes are decoded with the platform default charset. Null comes only from cancellation
     * before reading; cancellation midway returns the partial text.
     */
    public static String readAsStringFromInputStream(InputStream is) throws IOException {
        if (WebCamUtils.isThreadCancelled()) {
            return null;
        }

        StringBuilder output = new StringBuilder();
        BufferedReader in = null;

        try {
            in = new BufferedReader(new InputStreamReader(is));
            String line;
            while((line = in.readLine()) != null) {
                if (WebCamUtils.isThreadCancelled()) {
                    break;
                }
                output.append(line).append("\n");
            }
        }
        catch (SocketTimeoutException e) {
            // on timeout, return what was read so far
        }
        finally {
            CloseUtils.close(in);
        }

        return output.toString();
    }
	
	// TODO: UNSAFE! ONLY CALL IF YOU KNOW THE IMPLICATIONS
	public static String readAsStringFromInputStream(InputStream is,
		int numBytesExpected, int numBytesMax) throws IOException
	{
        String readDataAsStr;

        // The fast path reads straight into the backing array without going through the stream.
        // With capacity 16384 and 500 expected bytes, 500 bytes land at index 0 and are decoded
        // from there, while the stream's own size stays 0.
        if (numBytesExpected > 0) {
            byte[] baBufArray = getBaBufBackingArray(getBaBuf());
            if ((baBufArray != null) && (numBytesExpected <= baBufArray.length)) {
                // Passing the array length as the maximum only satisfies the capacity check; with
                // a positive expected count exactly that many bytes are read.
                int numBytesRead = readIntoBuffer(is, baBufArray, 0, numBytesExpected, baBufArray.length);
                if (numBytesRead >= 0) {
                    // only ref valid data;
                    // WARNING: only ref ptrBaBufArray if you know the implications
                    return new String(baBufArray, 0, numBytesRead);
                }
                // A negative count means the stream ended early, the size was over the cap or the
                // thread was cancelled.
                return null;
            }
        }

		// Also handles non-positive expected counts: zero reads nothing, a negative count reads up
		// to numBytesMax.
		ByteArrayOutputStream readData = readIntoBuffer(is, numBytesExpected, numBytesMax);
        if (readData == null) {
            return null;
        }
        return readData.toString();
	}
	
	// UNSAFE: only call if calling method aware of possible implications!
	// use these to avoid holding onto very large capacity buf
	public static ByteArrayOutputStream getBaBuf() {
		// Reset keeps the capacity, so a buffer grown by an earlier large read stays large for
		// later calls on this thread.
		ByteArrayOutputStream output = _baBuf.get();
		output.reset();
		return output;
	}
	public static void resetBaBuf() {
		ByteArrayOutputStream baBuf = _baBuf.get();
		// The 1 MiB test uses the bytes written so far, not the capacity; larger streams are
		// swapped for a fresh 16 KiB one so their array can be released.
		if (baBuf.size() < 1024*1024) {
			baBuf.reset();
		}
		else {
			try {
				// close has no effect on a ByteArrayOutputStream; the replacement on the next line
				// is what drops it.
				baBuf.close();
			}
			catch (Exception e) {
			}
			
			_baBuf.set(new ByteArrayOutputStream(BYTE_ARRAY_BUF_SIZE));
		}
	}
	
	/**
	 * Null when the private buf field cannot be found or made accessible; then
	 * getBaBufBackingArray returns null and callers take their fallback paths.
	 */
	static Field g_baBufArrayField;
	static {
        // NOTE: '.buf.length' is capacity, *NOT* 'current_size'
		try {
			g_baBufArrayField = ByteArrayOutputStream.class.getDeclaredField("buf");
			if (g_baBufArrayField != null) {
				g_baBufArrayField.setAccessible(true);
			}
		}
		catch (Exception e) {
			g_baBufArrayField = null;
		}
	}

	/**
	 * Returns the live backing array, not a copy; if the stream later grows it may switch to a new
	 * array, leaving a held reference stale.
	 */
	public static byte[] getBaBufBackingArray(ByteArrayOutputStream baBuf) {
		byte[] baBufArray = null;
		if (g_baBufArrayField != null) {
			try {
				baBufArray = (byte[])g_baBufArrayField.get(baBuf);
			}
			catch (Exception e) {
			}
		}
		return baBufArray;
	}

    // ensures that result array minimum size is nMinSize
    //  BUT may not be exactly that size
    public static byte[] getArrayMinSize(int nMinSize) {
        byte[] output = null;

        // The thread's backing array is reused when its capacity is large enough; otherwise the
        // stream is replaced by one sized up to the next 1 KiB, e.g. 5000 becomes 5120. Without
        // reflection a plain new array is returned. Requests over 2 MiB get null.
        if (nMinSize <= ResourceUtils.MAX_DATA_IN_MEMORY) {
            ByteArrayOutputStream baBuf = _baBuf.get();

            byte[] baBufArray = ResourceUtils.getBaBufBackingArray(baBuf);
            if (baBufArray != null) {
                if (baBufArray.length < nMinSize) {
                    // nSize is not enough so recreate ourselves

                    try {
                        baBuf.close();
                    }
                    catch (Exception e) {
                    }

                    // ensure nMinSize (rounded to next 1kb boundary)
                    nMinSize = ((nMinSize + 1023) / 1024) * 1024;

                    _baBuf.set(new ByteArrayOutputStream(nMinSize));
                    baBuf = _baBuf.get();
                    baBufArray = ResourceUtils.getBaBufBackingArray(baBuf);
                    // If the new stream's array is still too small, the fallback below allocates a
                    // separate array of the rounded size.
                    if (baBufArray.length < nMinSize) {
                        Log.e(ResourceUtils.class.getSimpleName(), "failed to set backing array size");
                        baBufArray = null;
                    }
                }
                output = baBufArray;
            }

            if (output == null) {
                output = new byte[nMinSize];
            }
        }
        else {
            Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
        }

        return output;
    }

    /**
     * Runs in three phases: scan for FF D8 FF, giving up after 100,000 bytes; copy up to nMaxSize
     * minus one read array plus 128 bytes without searching; then search for the end marker. The
     * stream must support mark and reset. The result is a copy from toByteArray; a missing header,
     * stream end or interruption before completion gives null.
     */
    public static byte[] readFirstJpegFromInputStream(InputStream is, int nMaxSize, byte[] aEndMarker) throws Exception {
        // begin streaming at the jpeg start marker
        //  until <END marker> or <nMaxSize>

        if (aEndMarker == null) {
            return readFromInputStream(is, nMaxSize);
        }

        if (nMaxSize > MAX_DATA_IN_MEMORY) {
            Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
            return null;
        }

        byte[] output = null;
        Thread currThread = Thread.currentThread();
        if (currThread.isInterrupted()) {
            return null;
        }

        ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();
        int nTotalBytes = 0;
        byte[] buf = ResourceUtils.getReadBuf();
        int nJpegHeader = 0;
        int nReadLen;

        // find 0xFFD8FF marker
        is.mark(buf.length);
        // Each read is preceded by a mark, so reset and skip can later reposition the stream
        // inside the bytes just read.
        while (((nReadLen = is.read(buf)) >= 0) && !currThread.isInterrupted()) {
            nTotalBytes += nReadLen;
            // Counts whole reads; with a 2048-byte array filled each time, the 49th read (100,352
            // bytes) gives up.
            if (nTotalBytes > 100000) {
                // couldnt find even a jpeg header within 100kb ?
                return null;
            }

            int nBytesLeft = nReadLen;
            for (int i = 0; i < nReadLen; i++, nBytesLeft--) {
                byte b = buf[i];
                if (nJpegHeader == 0) {
                    if (b == (byte)0xFF) {
                        nJpegHeader = 1;
                    }
                    else {
                        // skip up to 3 more bytes that cannot start the marker
                        if (nBytesLeft > 3) {
                            // While more than three bytes remain, up to three following bytes that
                            // are not FF are jumped over; an FF stops the jump so the loop's i++
                            // lands on it. For 00 11 22 33 FF at i=0, i becomes 3 and the loop
                            // moves to the FF.
                            if (buf[i + 1] != (byte)0xFF) {
                                i++; nBytesLeft--;
                                if (buf[i + 1] != (byte)0xFF) {
                                    i++; nBytesLeft--;
                                    if (buf[i + 1] != (byte)0xFF) {
                                        i++; nBytesLeft--;
                                    }
                                }
                            }
                        }
                    }
                }
                else if (nJpegHeader == 1) {
                    // State 1 means FF was seen; a repeated FF keeps it, so FF FF D8 still
                    // matches.
                    if (b == (byte)0xD8) {
                        nJpegHeader = 2;
                    }
                    else if (b == (byte)0xFF) {
                        // stay on 1 since we're still waiting for 0xFFD8
                    }
                    else {
                        nJpegHeader = 0;
                    }
                }
                else if (nJpegHeader == 2) {
                    if (b == (byte)0xFF) {
                        nJpegHeader = 3;

                        // put stream right after the marker
                        is.reset();
                        is.skip(i + 1);

                        break;
                    }
                    else {
                        nJpegHeader = 0;
                    }
                }
            }
            if (nJpegHeader == 3) {
                break;
            }

            is.mark(buf.length);
        }

        if (nJpegHeader < 3) {
            return null;
        }


        // and FINALLY append the jpeg headers to the ba buffer
        baBuf.write(0xFF); baBuf.write(0xD8); baBuf.write(0xFF);
        // The count restarts at the three header bytes written just above.
        nTotalBytes = 3;

        // Example: nMaxSize 100,000 with a 2048-byte array leaves 97,824 bytes to copy; since one
        // read can overshoot by up to 2047 bytes, the margin keeps this phase below nMaxSize. An
        // end marker inside these bytes is copied without being detected.
        if (nMaxSize < MAX_DATA_IN_MEMORY) {
                // read jpeg bytes without marker search until size-limit minus one buf (plus margin)
            int nImageDataBytes = nMaxSize - (buf.length + 128);
            if (nImageDataBytes < 0) {
                nImageDataBytes = 0;
            }

            while (nImageDataBytes > 0) {
                nReadLen = is.read(buf);
                if (nReadLen < 0) {
                    break;
                }
                if (currThread.isInterrupted()) {
                    break;
                }

                baBuf.write(buf, 0, nReadLen);
                nTotalBytes += nReadLen;

                nImageDataBytes -= nReadLen;
            }
            // A stream ending during the bulk copy discards the partial image.
            if (nReadLen < 0) {
                return null;
            }
        }


        // Holds how many leading bytes of aEndMarker are matched; aEndMarker needs at least one
        // byte.
        int nEndMarkerBytes = 0;
        byte endMarker0 = aEndMarker[0];

        is.mark(buf.length);
        // On a full match the stream is reset and skipped by i, so it sits on the marker's last
        // byte, and only bytes before index i are written. For a match ending at i=10, bytes 0 to
        // 9 are kept.
        while (((nReadLen = is.read(buf)) >= 0) && !currThread.isInterrupted()) {
            int i=0;
            for (; i<nReadLen; i++) {
                if (nEndMarkerBytes == 0) {
                    if (buf[i] == endMarker0) {
                        nEndMarkerBytes++;
                    }
                }
                else {
                    nEndMarkerBytes = nextMarkerState(aEndMarker, nEndMarkerBytes, buf[i]);
                }
                if (nEndMarkerBytes >= aEndMarker.length) {
                    // put stream on last byte of marker again
                    is.reset();
                    is.skip(i);
                    nReadLen = i;
                    break;
                }
            }
            // The size limit is checked only after a whole read is written, so the output can
            // exceed nMaxSize by up to one read, and is returned even without a marker.
            if (nReadLen > 0) {
                baBuf.write(buf, 0, nReadLen);
                nTotalBytes += nReadLen;
                if (nTotalBytes >= nMaxSize) {
                    output = baBuf.toByteArray();
                    break;
                }
            }

            // The output gets FF D9 and a zero byte in place of the marker's last byte; a stream
            // that ends or is interrupted before marker or limit leaves output null.
            if (nEndMarkerBytes >= aEndMarker.length) {
                // write jpeg footer
                baBuf.write(0xFF); baBuf.write(0xD9); baBuf.write(0);
                output = baBuf.toByteArray();
                break;
            }

            is.mark(buf.length);
        }

        return output;
    }

    public static byte[] readFromInputStream(InputStream is, int nMaxSize)
        throws Exception
    {
        if (nMaxSize > MAX_DATA_IN_MEMORY) {
            Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
            return null;
        }

        byte[] output = null;
        if (WebCamUtils.isThreadCancelled()) {
            return output;
        }
        ByteArrayOutputStream baBuf = getBaBuf();
        // Reads are capped at READBUF_SIZE; for nMaxSize 5000 full reads request 2048, 2048 and
        // then 904 bytes. nMaxSize 0 issues one zero-length read and returns an empty array.
        int nBytesLeft = nMaxSize;
        try {
            int nReadLen;

            byte[] buf = getReadBuf();

            if (nBytesLeft <= READBUF_SIZE) {
                nReadLen = nBytesLeft;
            }
            else {
                nReadLen = READBUF_SIZE;
            }
            while (((nReadLen = is.read(buf, 0, nReadLen)) >= 0) && !WebCamUtils.isThreadCancelled()) {
                baBuf.write(buf, 0, nReadLen);
                nBytesLeft -= nReadLen;
                if (nBytesLeft <= 0) {
                    break;
                }
                if (nBytesLeft <= READBUF_SIZE) {
                    nReadLen = nBytesLeft;
                }
                else {
                    nReadLen = READBUF_SIZE;
                }
            }
        }
        catch (Exception e) {
            // return what was read so far
        }
        finally {
            // nBytesLeft starts at nMaxSize and only decreases, so this copy is made on every path
            // through the try, including stream end, cancellation and exceptions.
            if (nBytesLeft <= nMaxSize) {
                // some bytes *were* read (meh, could be zero)
                output = baBuf.toByteArray();
            }
        }

        return output;
    }

    // returns -1 on failure
	public static int readIntoBuffer(InputStream is, byte[] buf, 
		int startOffset, int numBytes) throws IOException
	{	
		int readLen;
        // Fills buf from startOffset until exactly numBytes are read, looping over short reads;
        // buf must have room for startOffset plus numBytes. A non-positive numBytes returns at
        // once without reading.
        if (numBytes > MAX_DATA_IN_MEMORY) {
            Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
            return -1;
        }
		if (WebCamUtils.isThreadCancelled()) {
			return -1;
		}
		int numBytesLeft = numBytes;
		while (numBytesLeft > 0) {
			readLen = is.read(buf, startOffset, numBytesLeft);
			if (readLen < 0) {
				return -1;
			}
			if (WebCamUtils.isThreadCancelled()) {
				return -1;
			}
			startOffset += readLen;
			numBytesLeft -= readLen;
		}
		return numBytes;
	}
	
	// ret null on fail
	public static ByteArrayOutputStream readIntoBuffer(InputStream is, int numBytes) throws IOException {
        // Returns the thread's shared stream holding exactly numBytes bytes; reads never exceed
        // the read array and shrink to the remainder at the end. numBytes 0 does one zero-length
        // read and returns an empty stream.
        if (numBytes > MAX_DATA_IN_MEMORY) {
            Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
            return null;
        }
		if (WebCamUtils.isThreadCancelled())
			return null;
		ByteArrayOutputStream resultData = getBaBuf();
		byte[] readBuf = ResourceUtils.getReadBuf();
		int numBufBytes = readBuf.length;
		int readLen, numBytesLeft = numBytes;
		do {
			if (numBytesLeft < numBufBytes)
				numBufBytes = numBytesLeft;
			readLen = is.read(readBuf, 0, numBufBytes);
			if (readLen < 0 || WebCamUtils.isThreadCancelled()) {
				// Drops the partial data, replacing the stream if it had reached 1 MiB.
				resetBaBuf();
				return null;
			}
			numBytesLeft -= readLen;
			resultData.write(readBuf, 0, readLen);
		} while (numBytesLeft > 0);
		return resultData;
	}
	
	// TODO: UNSAFE! ONLY CALL IF YOU KNOW THE IMPLICATIONS
	public static int readIntoBuffer(InputStream is, byte[] buf, 
		int startOffset, int numBytesExpected, int numBytesMax) throws IOException
	{
        // Positive numBytesExpected reads exactly that many or returns -1; negative reads up to
        // numBytesMax and returns the count once the stream ends, or -1 if nothing came; zero
        // returns 0 without reading. Example: expected -1, max 4096, stream gives 1500 then ends,
        // result 1500. buf must fit startOffset plus numBytesMax in every mode.
        if (numBytesExpected > MAX_DATA_IN_MEMORY ||
            numBytesMax > MAX_DATA_IN_MEMORY)
        {
            Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
            return -1;
        }
        if (buf.length < (startOffset+numBytesMax)) {
			// buffer not big enough
            Log.e(ResourceUtils.class.getSimpleName(), "buffer too small");
			return -1;
		}
		
		int numBytesRead = 0;

        if (numBytesExpected != 0) {
            // expected > 0, otherwise use max on unknown length remainder
            int numBytesLeft = (numBytesExpected > 0) ? numBytesExpected : numBytesMax;
            int readLen;

            do {
                readLen = is.read(buf, startOffset, numBytesLeft);
                // A zero-length read is treated like stream end.
                if (readLen <= 0) {
                    // either end of file;
                    //   or ran out of (attempted) buffer
                    //   or a mix of both
                    if (numBytesRead > 0 && numBytesExpected < 0) {
                        return numBytesRead;
                    }
                    return -1;
                }
                startOffset += readLen;
                numBytesRead += readLen;
                numBytesLeft -= readLen;
            } while (numBytesLeft > 0);
        }

		return numBytesRead;
	}
	
	// ret null on fail
	// meant for <PotentiallyVariableSizeBuf> conns
	public static ByteArrayOutputStream readIntoBuffer(InputStream is, 
		int numBytesExpected, int numBytesMax) throws IOException 
	{
        if (numBytesExpected > MAX_DATA_IN_MEMORY ||
            numBytesMax > MAX_DATA_IN_MEMORY)
        {
            Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
            return null;
        }
		// Same three modes as the array overload, but bytes go through the read array into the
		// shared stream. On failure the partial bytes stay in the stream until the next getBaBuf.
		ByteArrayOutputStream resultData = ResourceUtils.getBaBuf();
		int numBytesRead = 0;

        if (numBytesExpected != 0) {
            // expected > 0, otherwise use max on unknown length remainder
            int numBytesLeft = (numBytesExpected > 0) ? numBytesExpected : numBytesMax;
            byte[] readBuf = ResourceUtils.getReadBuf();
            int readLen;

            do {
                // A full-array read is used while more than one array remains; the last read asks
                // only for the remainder so no bytes past it are consumed. Expected 5000 reads
                // 2048, 2048, then 904.
                if (readBuf.length < numBytesLeft) {
                    readLen = is.read(readBuf);
                }
                else {
                    readLen = is.read(readBuf, 0, numBytesLeft);
                }
                if (readLen <= 0) {
                    if (numBytesRead > 0 && numBytesExpected < 0) {
                        return resultData;
                    }
                    else {
                        return null;
                    }
                }
                numBytesRead += readLen;
                numBytesLeft -= readLen;
                resultData.write(readBuf, 0, readLen);
            } while (numBytesLeft > 0);
        }
		
		return resultData;
	}
	
	// reads into buf until the first three marker bytes are found;
	//  frm1 == -1 means no extra lookahead byte is read
	// ret number of bytes counted, or -1 on failure
	public static int readIntoBufferUntilBytes(InputStream is, byte[] buf, 
		int startOffset, byte frm4, byte frm3, byte frm2, byte frm1) throws IOException 
	{
        // Copies bytes into buf while w4, w3, w2 hold the three most recent counted bytes; the
        // count returned includes the three marker bytes. For stream A B C X Y Z with marker X Y Z
        // it returns 6.
        if (buf.length > MAX_DATA_IN_MEMORY) {
            Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
            return -1;
        }
		
		byte w4, w3, w2, w1, wNext;
		int numBytesTotal = 0, b;

        try {
            b = is.read();
            if (b < 0) return -1;
            w4 = (byte)b;
            buf[startOffset++] = w4; ++numBytesTotal;
            b = is.read();
            if (b < 0) return -1;
            w3 = (byte)b;
            buf[startOffset++] = w3; ++numBytesTotal;
            b = is.read();
            if (b < 0) return -1;
            w2 = (byte)b;
            buf[startOffset++] = w2; ++numBytesTotal;
            w1 = 0;
            // In lookahead mode one extra byte is stored past the counted bytes, so buf holds one
            // byte more than the returned count; frm1 is compared only against -1.
            if (frm1 != -1) {
                b = is.read();
                if (b < 0) return -1;
                w1 = (byte)b;
                buf[startOffset++] = w1;
            }
            Thread currThread = Thread.currentThread();
            // An interrupted thread ends the scan with -1; running past buf's end throws and is
            // caught as -1 too.
            while (!currThread.isInterrupted()) {
                if (w4 == frm4 && w3 == frm3 && w2 == frm2) { 
                    return numBytesTotal;
                }
                if (frm1 != -1) {
                    wNext = w1;
                    b = is.read();
                    if (b < 0) return -1;
                    w1 = (byte)b;
                    buf[startOffset++] = w1;
                }
                else {
                    b = is.read();
                    if (b < 0) return -1;
                    wNext = (byte)b;
                    buf[startOffset++] = wNext;
                }
                ++numBytesTotal;
                if (numBytesTotal > buf.length) return -1;
                w4 = w3;
                w3 = w2;
                w2 = wNext;
            }
            return -1;
        }
        catch (Exception e) {
            // end of stream, buffer overflow or other read failure
            return -1;
        }
	}

	// reads and discards numBytes
	// doesnt do chunked streams
	public static int skipBytes(InputStream is, int numBytes) throws IOException {
		// Discards in reads no larger than the shared read array and returns numBytes, or -1 on
		// stream end or cancellation; a non-positive numBytes returns at once.
		if (WebCamUtils.isThreadCancelled()) {
			return -1;
		}
		int numBytesToSkip = numBytes;
		byte[] readBuf = ResourceUtils.getReadBuf();
		while (numBytesToSkip > 0) {
			int numBytesRead = numBytesToSkip;
			if (numBytesRead > readBuf.length)
				numBytesRead = readBuf.length;
			numBytesRead = is.read(readBuf, 0, numBytesRead);
			if (numBytesRead < 0 || WebCamUtils.isThreadCancelled()) {
				return -1;
			}
			numBytesToSkip -= numBytesRead;
		}
		return numBytes;
	}
	
	// reads to end of stream, or until at least 'some' bytes were written if some > 0
	public static void dumpSomeToFile(InputStream is, String filepath, int some) {
		// Creates or truncates the file; some at or below zero copies to stream end. The check
		// follows a whole read, so the file can get up to one read array more than some. The input
		// stream is left open.
		byte[] ba = ResourceUtils.getReadBuf();
		int numBytesLeft = some, numBytesRead;
		FileOutputStream ostrm = null;
		try {
			ostrm = new FileOutputStream(filepath);
			while ((numBytesRead = is.read(ba)) >= 0) {
				numBytesLeft -= numBytesRead;
				ostrm.write(ba, 0, numBytesRead);
				if (some > 0) {
					if (numBytesLeft <= 0) break;
				}
			}
		}
		catch (Exception e) {
			// ignore write failures
		}
		finally {
			CloseUtils.close(ostrm);
		}
	}
	
	// returns false if failed
	public static boolean dumpSomeToFile(String filedata, String filepath) {
		// The text is encoded with the platform default charset and copied in full, since some is
		// -1.
		boolean b = false;
		ByteArrayInputStream istrm = null;
		try {
			istrm = new ByteArrayInputStream(filedata.getBytes());
			ResourceUtils.dumpSomeToFile(istrm, filepath, -1);
			b = true;
		}
		catch (Exception e) {
			CloseUtils.close(istrm);
		}
		return b;
	}

	public static void dumpSomeToFile(byte[] data, int dataOffset, int dataLen, String filepath) {
		// Creates or truncates the file and writes dataLen bytes from dataOffset; write failures
		// are swallowed.
		FileOutputStream ostrm = null;
		try {
			ostrm = new FileOutputStream(filepath);
			ostrm.write(data, dataOffset, dataLen);
		}
		catch (Exception e) {
			// ignore write failures
		}
		finally {
			CloseUtils.close(ostrm);
		}
	}
	
	// reads a chunked transfer-encoded body
	// ret null on error
	// used to read big data without allocating another buf
	public static byte[] readFromInputStreamChunked(
		InputStream is, int maxlen, Ptr<Integer> pishout_totalBytesRead)
		throws Exception
	{
        // Each chunk starts with a hex length line, followed by that many data bytes and two
        // trailing bytes. A zero length ends the body and keeps the data; a bad length character,
        // a short read, passing 2 MiB or cancellation gives null; an exception keeps what was
        // read. Every path past the first checks stores the total in pishout_totalBytesRead.
        if (maxlen > MAX_DATA_IN_MEMORY) {
            Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
            return null;
        }
		byte[] result = null;
		if (WebCamUtils.isThreadCancelled()) {
			return result;
		}
		ByteArrayOutputStream totalData = getBaBuf();
		boolean keepData = false;
		int numBytesLeft = 0, numBytesToRead, totalLen = 0, b;
		try {
			byte[] readBuf = getReadBuf();
			readloop:
			while (true) {
				if (numBytesLeft == 0) {
					// read in the hex chunk length line
					boolean shouldParseLen = true;
					while (true) {
						b = is.read();
						if (b < 0) {
							break readloop;
						}
						// Carriage return ends the digits; the rest of the line is ignored until
						// the line feed.
						if (b == '\r') {
							shouldParseLen = false;
							continue;
						}
						if (b == '\n') {
							break;
						}
						if (!shouldParseLen) {
							// ignore rest of the line
							continue;
						}
						// still hex digits
						if (b >= '0' && b <= '9') {
							// Digits accumulate four bits at a time: "1A3" yields 0x1A3, 419
							// bytes. An empty line leaves zero and is treated as the last chunk.
							numBytesLeft = (numBytesLeft << 4) | (b - '0');
						}
						else if (b >= 'a' && b <= 'f') {
							numBytesLeft = (numBytesLeft << 4) | (10 + (b - 'a'));
						}
						else if (b >= 'A' && b <= 'F') {
							numBytesLeft = (numBytesLeft << 4) | (10 + (b - 'A'));
						}
						else if (b == ' ') {
							shouldParseLen = false;
						}
						else if (b == ';') {
							// chunk extensions are ignored
							shouldParseLen = false;
						}
						else {
							// Any other character abandons the body with keepData false, so null
							// is returned.
							break readloop;
						}
					}
				}
				if (numBytesLeft == 0) {
					// last chunk; done reading
					keepData = true;
					break;
				}

                // go time
				numBytesToRead = Math.min(READBUF_SIZE, numBytesLeft);
				numBytesToRead = is.read(readBuf, 0, numBytesToRead);
				if (numBytesToRead <= 0) {
					// error
					break;
				}
				numBytesLeft -= numBytesToRead;
				totalData.write(readBuf, 0, numBytesToRead);
				totalLen += numBytesToRead;
				if (totalLen > MAX_DATA_IN_MEMORY) {
					break;
				}
				if (WebCamUtils.isThreadCancelled()) {
					break;
				}
				// The two bytes after the chunk data are consumed without checking they are CR LF.
				// maxlen is tested only at chunk ends, so the result can exceed maxlen by the rest
				// of a chunk.
				if (numBytesLeft == 0) {
					// consume the 2 trailing \r\n (per chunk) bytes
					is.read();
					is.read();
					
					// stop once enough data has been read
					if (totalLen >= maxlen) {
						keepData = true;
						break;
					}
				}
			}
		}
        catch (Exception e) {
			// return what was read so far
			keepData = true;
		}
		finally {
			if (pishout_totalBytesRead != null) {
				pishout_totalBytesRead.set(totalLen);
			}
		}

		// A body that ends without any data returns null rather than an empty array.
		if (keepData && totalLen > 0) {
			result = totalData.toByteArray();
		}
		return result;
	}
	
	// seeks past the next two-byte marker in stream
	public static boolean skipUntilMarker(InputStream is, int maxBytesBeforeMarker, byte frm2, byte frm1)
	{
		// Slides a two-byte window one byte at a time, so the marker must start within the first
		// maxBytesBeforeMarker bytes; stream 00 FF D8 with marker FF D8 matches when the limit is
		// 1 but not 0. On success the stream sits right after frm1.
		try {
			int b = is.read();
			for (int iShifts = 0; b >= 0 && iShifts <= maxBytesBeforeMarker; iShifts++) {
				byte w2 = (byte)b;
				if ((b = is.read()) < 0) return false;
				if (w2 == frm2 && (byte)b == frm1) return true;
			}
		}
		catch (Exception e) {
			// treat read failures as marker not found
		}
		return false;
	}

	// seeks past the next marker occurrence in stream
	public static boolean skipUntilMarker(InputStream is, 
		int maxBytesBeforeMarker,
		byte frm4, byte frm3, byte frm2, byte frm1) 
	{
		// The first four bytes are compared before any shift, and each shift counts one byte; more
		// than maxBytesBeforeMarker shifts returns false, so the marker must start within that
		// many bytes. Bytes consumed during a failed search are lost.
		byte w4, w3, w2, w1;
		int totalBytesRead = 0, b;
		
		try {
			if ((b = is.read()) < 0) return false;
			w4 = (byte)b;
			
			if ((b = is.read()) < 0) return false;
			w3 = (byte)b;
			
			if ((b = is.read()) < 0) return false;
			w2 = (byte)b;
			
			if ((b = is.read()) < 0) return false;
			w1 = (byte)b;
			
			while (true) {
				if (w4 == frm4 && w3 == frm3) {
					if (w2 == frm2 && w1 == frm1)  {
						return true;
					}
				}
				if (++totalBytesRead > maxBytesBeforeMarker) {
					return false;
				}
				w4 = w3;
				w3 = w2;
				w2 = w1;
				
				if ((b = is.read()) < 0) return false;
				w1 = (byte)b;
			}
		}
		catch (Exception e) {
			// treat read failures as marker not found
		}
		return false;
	}
	
	// arrays must exist
	//   returns the found *starting* index, or -1
	public static int findBytes(byte[] data, int dataOffset, int dataEndOffset, byte[] find) {
		// Scans data from dataOffset up to, not including, dataEndOffset. Example: data a a b,
		// find a b: index 1 falls back to a one-byte match via nextMarkerState, index 2 completes
		// it, and 2 minus 1 gives the start index 1.
		int findInd = -1, findState = 0;
		// find must be non-empty. A mismatch falls back to the longest partial match, as in the
		// JPEG end-marker search.
		byte find0 = find[0];
		for (int i=dataOffset; i<dataEndOffset; i++)
		{
			if (findState == 0) {
				if (data[i] == find0) {
					findState++;
				}
			}
			else {
				findState = nextMarkerState(find, findState, data[i]);
			}
			if (findState >= find.length) {
				findInd = i-(find.length-1);
				break;
			}
		}
		return findInd;
	}

	// returns how many marker bytes are matched after b, given 'matched' bytes matched before it
	private static int nextMarkerState(byte[] marker, int matched, byte b) {
		// Tries the longest candidate first: n+1 bytes match after b if marker[n] equals b and the
		// last n matched bytes equal marker's first n. Example: marker FF FF D9, two matched, b FF
		// gives 2, so FF FF FF D9 still matches. matched must stay below marker.length.
		for (int n = matched; n >= 0; n--) {
			if (marker[n] != b) continue;
			int j = 0;
			while (j < n && marker[matched - n + j] == marker[j]) j++;
			if (j == n) return n + 1;
		}
		return 0;
	}
}
