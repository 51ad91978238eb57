package com.obmetra.h264;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Raw H.264 stills of the DVR drivers: one key frame read from a stream into a file or buffer,
 * and the temporary file names under which NativeLib turns a ".raw" still into a ".bmp".
 */
public class H264Utils {
	static final private String TAG = H264Utils.class.getSimpleName();

	/** The drivers' newer QSEE/Zmodo code path; the settings set it (on for new installs). */
	public static boolean g_bUseNewerQseeCode = true;

	static final int DEFAULT_MAX_BYTES_BEFORE_START = 10000;
	static final byte[] NAL_START_CODE = {0, 0, 0, 1};
	static final int NAL_SLICE = 1, NAL_IDR_SLICE = 5, NAL_SPS = 7, NAL_ACCESS_UNIT_DELIMITER = 9;

	static final Set<String> g_borrowedFilenames = new HashSet<String>();
	static int g_iTempDirectory;

	/** The app's cache (java.io.tmpdir on Android), then the external storage. */
	static File getTempDirectory() {
		if (g_iTempDirectory == 0)
			return new File(System.getProperty("java.io.tmpdir"));
		return Environment.getExternalStorageDirectory();
	}

	/** Moves the temporary files to the other directory, after a write to the current one failed. */
	public static synchronized void switchTempDirectory() {
		g_iTempDirectory = 1 - g_iTempDirectory;
		Log.w(TAG, "temporary files now go to " + getTempDirectory());
	}

	/**
	 * A path, without extension, that no other caller holds until it is given back; the caller
	 * adds ".raw" and ".bmp".
	 */
	public static synchronized String borrowTempCacheBitmapFilename() {
		File dir = getTempDirectory();
		for (int i = 0; ; i++) {
			String strPath = new File(dir, "h264still" + i).getPath();
			if (g_borrowedFilenames.add(strPath))
				return strPath;
		}
	}

	/** Gives the path back and deletes its ".raw" and ".bmp" files. */
	public static synchronized void returnTempCacheBitmapFilename(String strPath) {
		if (g_borrowedFilenames.remove(strPath)) {
			new File(strPath + ".raw").delete();
			new File(strPath + ".bmp").delete();
		}
	}

	public static boolean readAndWriteH264StillFragment(InputStream is, OutputStream os) {
		return readAndWriteH264StillFragment(is, os, DEFAULT_MAX_BYTES_BEFORE_START, 0);
	}

	public static boolean readAndWriteH264StillFragment(InputStream is, OutputStream os, int iMaxBytesBeforeStart, int iFlags) {
		return readAndWriteH264StillFragment(is, os, iMaxBytesBeforeStart, iFlags, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 0);
	}

	/**
	 * Copies one key frame of an Annex B H.264 stream: from an SPS on, through the IDR slices,
	 * up to the start of the next picture (a P slice, SPS, delimiter or new IDR picture) or the
	 * end of the stream. Start codes are written as 00 00 00 01. Gives up when no SPS starts
	 * within iMaxBytesBeforeStart bytes. Where a device puts its own chunk headers into the stream,
	 * each iHeaderLength bytes beginning with bHeader0..3 are dropped (iHeaderLength 0: none).
	 * No flag (iFlags) is defined; the drivers pass 0.
	 */
	public static boolean readAndWriteH264StillFragment(InputStream is, OutputStream os, int iMaxBytesBeforeStart, int iFlags,
			byte bHeader0, byte bHeader1, byte bHeader2, byte bHeader3, int iHeaderLength) {
		StillReader reader = new StillReader(is, new byte[] {bHeader0, bHeader1, bHeader2, bHeader3}, iHeaderLength);
		OutputStream out = new BufferedOutputStream(os);
		boolean bStarted = false, bKeySliceSeen = false;
		int iZeros = 0, iSkipped = 0;
		try {
			try {
				int b;
				while ((b = reader.read()) >= 0) {
					if (!bStarted && ++iSkipped > iMaxBytesBeforeStart)
						return false;
					if (b == 1 && iZeros >= 2) {
						iZeros = 0;
						int iNal = reader.read();
						if (iNal < 0)
							break;
						int iType = iNal & 0x1F;
						if (!bStarted) {
							if (iType != NAL_SPS)
								continue;
							bStarted = true;
						}
						else if (bKeySliceSeen && (iType == NAL_SLICE || iType == NAL_SPS || iType == NAL_ACCESS_UNIT_DELIMITER))
							return true;
						int iSliceStart = -1;
						if (iType == NAL_IDR_SLICE) {
							iSliceStart = reader.read();
							if (iSliceStart < 0)
								break;
							// first_mb_in_slice 0 (its first bit set) starts a new picture
							if (bKeySliceSeen && (iSliceStart & 0x80) != 0)
								return true;
						}
						out.write(NAL_START_CODE);
						out.write(iNal);
						if (iSliceStart >= 0) {
							out.write(iSliceStart);
							bKeySliceSeen = true;
						}
					}
					else if (b == 0) {
						iZeros++;
					}
					else {
						if (bStarted) {
							for (; iZeros > 0; iZeros--)
								out.write(0);
							out.write(b);
						}
						iZeros = 0;
					}
				}
				// the stream ended: what was copied is the still, if it holds a key slice
				return bKeySliceSeen;
			}
			finally {
				out.flush();
			}
		}
		catch (IOException e) {
			Log.e(TAG, "readAndWriteH264StillFragment exception", e);
			// a failing output is taken as a sign that the temporary directory is unusable
			try {
				os.flush();
			}
			catch (IOException e2) {
				switchTempDirectory();
			}
			return false;
		}
	}

	/** Reads a stream a byte at a time, leaving out the device's chunk headers. */
	static class StillReader {
		final InputStream _is;
		final byte[] _header;
		final int _iHeaderLength;
		final byte[] _buf = new byte[8192];
		int _iPos, _iEnd;

		StillReader(InputStream is, byte[] header, int iHeaderLength) {
			_is = is;
			_header = header;
			_iHeaderLength = iHeaderLength;
		}

		/** Makes at least iCount bytes available; false when the stream ends first. */
		boolean fill(int iCount) throws IOException {
			if (_iEnd - _iPos >= iCount)
				return true;
			System.arraycopy(_buf, _iPos, _buf, 0, _iEnd - _iPos);
			_iEnd -= _iPos;
			_iPos = 0;
			while (_iEnd < iCount) {
				int iRead = _is.read(_buf, _iEnd, _buf.length - _iEnd);
				if (iRead < 0)
					return false;
				_iEnd += iRead;
			}
			return true;
		}

		int read() throws IOException {
			while (_iHeaderLength > 0 && fill(4) && _buf[_iPos] == _header[0] && _buf[_iPos + 1] == _header[1] &&
					_buf[_iPos + 2] == _header[2] && _buf[_iPos + 3] == _header[3]) {
				for (int iLeft = _iHeaderLength; iLeft > 0; ) {
					if (!fill(1))
						return -1;
					int iSkip = Math.min(iLeft, _iEnd - _iPos);
					_iPos += iSkip;
					iLeft -= iSkip;
				}
			}
			return fill(1) ? _buf[_iPos++] & 0xFF : -1;
		}
	}
}
