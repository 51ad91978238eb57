package com.obmetra.webcamdrivers.cameras;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.obmetra.WebCamViewerCommon.R;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.androidutils.SystemFeatureUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;

public class AudioUtils
{	
	static byte[] _micInBuf;
	static short[] _micOutBuf;

	public static byte[] getMicrophoneInputBuffer(int size) {
	   if ( _micInBuf == null || _micInBuf.length < size ) {
		   _micInBuf = new byte[size];
	   }
	   return _micInBuf;
	}

	public static short[] getMicrophoneOutputBuffer(int size) {
	   if ( _micOutBuf == null || _micOutBuf.length < size ) {
		   _micOutBuf = new short[size];
	   }
	   return _micOutBuf;
	}

	static short[] _recInBuf;
	static byte[] _recOutBuf;

	/**
	 * Get a reusable buffer for recording of at least sampleCnt samples.
	 */
	public static short[] getRecordInputBuffer(int sampleCnt) {
		if ( _recInBuf == null || _recInBuf.length < sampleCnt ) {
			_recInBuf = new short[sampleCnt];
		}
		return _recInBuf;
	}
	
	/**
	 * Get a reusable output buffer of at least byteCnt bytes.
	 */
	public static byte[] getRecordOutputBuffer(int byteCnt) {
		if ( _recOutBuf == null || _recOutBuf.length < byteCnt ) {
			_recOutBuf = new byte[byteCnt];
		}
		return _recOutBuf;
	}
	
	/**
	 * Subsamples the stereo PCM data into mono PCM data.  Done in-place.  Returns the size
	 * of the output mono PCM data.
	 */
	public static int subsamplePcmStereoToMono(byte[] buf, int ndx, int pcmByteCnt) {
		int shortCnt = pcmByteCnt/2/2;  // there are 2 bytes per sample, then we take every other sample
		int outIndex = ndx;
		int inIndex = ndx;
		for (int i=0; i<shortCnt; i++) {
			buf[outIndex++] = buf[inIndex++];
			buf[outIndex++] = buf[inIndex++];
			inIndex += 2;  // skip the right channel
		}
		return pcmByteCnt / 2;  // mono output is half the size
	}
	
	public static boolean hasRecordAudioPermissionOrTellUser(final Activity activity, final int permissionCode) {
		boolean ret = false;
		if (SystemFeatureUtils.hasSystemFeatureUsingCache(PackageManager.FEATURE_MICROPHONE)) {
			if ( _gHasPermissionRecordAudio == null || ! _gHasPermissionRecordAudio ) {
				if (FragmentationUtils.getSdkInt() < Build.VERSION_CODES.M) {
					_gHasPermissionRecordAudio = true;  // always have permission for < 23
				}
				else {
					_gHasPermissionRecordAudio = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
				}
			}
			if ( ! _gHasPermissionRecordAudio ) {
				// Don't have permission... check if the user has denied it before.
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
					// They didn't want to give it to us!  Tell user what we are going to do, and see
					// if they will relent and allow us to get permission!
					AlertDialog dlg = new AlertDialog.Builder(activity)
					.setTitle(R.string.app_permission_title)
					.setMessage(R.string.record_audio_permission_explain)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// request permission again
							ActivityCompat.requestPermissions(  activity, new String[]{Manifest.permission.RECORD_AUDIO}, permissionCode );
						}
					})
					.setCancelable(false)
					.create();
					dlg.show();
				}
				else {
					// request permission
					ActivityCompat.requestPermissions(  activity, new String[]{Manifest.permission.RECORD_AUDIO}, permissionCode );
				}
			}
		    ret = _gHasPermissionRecordAudio;
		}
		return ret;
	}
	public static Boolean _gHasPermissionRecordAudio = null;
	public static boolean hasRecordCapabilityAndPermission() {
		boolean ret = SystemFeatureUtils.hasSystemFeatureUsingCache(PackageManager.FEATURE_MICROPHONE);
		if ( ret ) {
			ret = _gHasPermissionRecordAudio != null && _gHasPermissionRecordAudio ? true : false;
		}
		return ret;
		
	}

	/**
	 * Reads the next block whose header carries its length after "gth:" (as in Content-Length),
	 * skips the rest of the header and skipBytes more bytes, then reads the block data into the
	 * shared microphone input buffer.  Sets resultLength to the data size.  Returns null at the
	 * end of the stream.
	 */
	public static byte[] getNextBoundaryBlock(InputStream is, int skipBytes, Ptr<Integer> resultLength, StringBuilder blockHeader) throws IOException {
		resultLength.set(0);

		// find the "gth:" of the length header
		int matchCnt = 0;
		int n;
		while (true) {
			n = is.read();
			if ( n < 0 ) {
				return null;
			}
			if ( blockHeader != null ) {
				blockHeader.append((char) n);
			}
			if ( matchCnt == 0 ) {
				if ( n == 'g' ) {
					matchCnt = 1;
				}
			}
			else if ( matchCnt == 1 ) {
				matchCnt = ( n == 't' ) ? 2 : 0;
			}
			else if ( matchCnt == 2 ) {
				matchCnt = ( n == 'h' ) ? 3 : 0;
			}
			else if ( n == ':' ) {
				break;
			}
			else {
				matchCnt = 0;
			}
		}

		// parse the length, ignoring spaces
		int len = 0;
		n = is.read();
		while ( n == ' ' || ( n >= '0' && n <= '9' ) ) {
			if ( n != ' ' ) {
				int digit = n - '0';
				if ( len > (Integer.MAX_VALUE - digit) / 10 ) {
					throw new IOException("block length too large");
				}
				len = len * 10 + digit;
			}
			if ( blockHeader != null ) {
				blockHeader.append((char) n);
			}
			n = is.read();
		}
		if ( n < 0 ) {
			return null;
		}
		len -= skipBytes;
		if ( len < 0 ) {
			throw new IOException("invalid block length");
		}
		resultLength.set(len);

		// skip to the end of the header, marked by \r\n\r\n
		byte b3 = (byte) n;
		byte b2 = (byte) is.read();
		byte b1 = (byte) is.read();
		n = is.read();
		while ( b3 != '\r' || b2 != '\n' || b1 != '\r' || (byte) n != '\n' ) {
			if ( n < 0 ) {
				return null;
			}
			b3 = b2;
			b2 = b1;
			b1 = (byte) n;
			if ( blockHeader != null ) {
				blockHeader.append((char) n);
			}
			n = is.read();
		}

		// skip the extra bytes, keeping them in the header if one is wanted
		while ( skipBytes > 0 ) {
			int amountSkipped;
			if ( blockHeader != null ) {
				amountSkipped = is.read();
				if ( amountSkipped >= 0 ) {
					blockHeader.append((char) amountSkipped);
					amountSkipped = 1;
				}
			}
			else {
				amountSkipped = (int) is.skip(skipBytes);
				if ( amountSkipped == 0 ) {
					amountSkipped = ( is.read() < 0 ) ? -1 : 1;
				}
			}
			if ( amountSkipped < 0 ) {
				return null;
			}
			skipBytes -= amountSkipped;
		}

		// read in the block data
		byte[] buf = getMicrophoneInputBuffer(len);
		int offset = 0;
		int amountToRead = len;
		while ( amountToRead > 0 ) {
			int amountRead = ResourceUtils.readIntoBuffer(is, buf, offset, amountToRead);
			if ( amountRead < 0 ) {
				return null;
			}
			offset += amountRead;
			amountToRead -= amountRead;
		}
		return buf;
	}

	public static byte[] getNextBoundaryBlock(InputStream is, Ptr<Integer> resultLength) throws IOException {
		return getNextBoundaryBlock(is, 0, resultLength, null);
	}

	public static int getNextBoundaryBlockFixedLength(InputStream is, byte[] buf, int desiredLength) throws IOException {
		// find beginning of next block
		int len = 0;
		int matchCnt = 0;
		do {
			int n = is.read();
			if ( n < 0 ) {
				len = 0;
				break;
			}
			if ( n != '\r' ) {
				// keep counting sequence of \n
				if ( n == '\n' ) {
					matchCnt++;
				}
				else {
					matchCnt = 0;
				}
			}
		} while (matchCnt != 2);
		if ( matchCnt >= 2 ) {
			// read in all data
			int amountToRead = desiredLength;
			while ( amountToRead > 0 ) {
				int amountRead = ResourceUtils.readIntoBuffer(is, buf, len, amountToRead);
				if ( amountRead < 0 ) {
					len = 0;
					break;
				}
				amountToRead -= amountRead;
				len += amountRead;
			}
		}
		return len;
	}

	public static int getNextBoundaryBlockFixedMultipleLength(InputStream is, byte[] buf, int desiredLength) throws IOException {
		// find beginning of next block
		int len = 0;
		int matchCnt = 0;
		do {
			int n = is.read();
			if ( n < 0 ) {
				len = 0;
				break;
			}
			if ( n != '\r' ) {
				// keep counting sequence of \n
				if ( n == '\n' ) {
					matchCnt++;
				}
				else {
					matchCnt = 0;
				}
			}
		} while (matchCnt != 2);
		if ( matchCnt >= 2 ) {
			// peek ahead to see if we're at the end of the feed
			int b0 = is.read();
			int b1 = is.read();
			if ( b0 >= 0 && b1 >= 0 && ( b0 != '-' || b1 != '-' ) ) {
				buf[0] = (byte) b0;
				buf[1] = (byte) b1;
				len = 2;
				int amountToRead = desiredLength - len;
				while (true) {
					if ( amountToRead <= 0 ) {
						// peek ahead to see if we're at the end of the feed
						b0 = is.read();
						b1 = is.read();
						if ( b0 >= 0 && b1 >= 0 && ( b0 != '-' || b1 != '-' ) ) {
							buf[len++] = (byte) b0;
							buf[len++] = (byte) b1;
							amountToRead = desiredLength - 2;
							continue;
						}
						else {
							// done reading in the block
							break;
						}
					}
					int amountRead = ResourceUtils.readIntoBuffer(is, buf, len, amountToRead);
					if ( amountRead < 0 ) {
						len = 0;
						break;
					}
					amountToRead -= amountRead;
					len += amountRead;
				}
			}
			else {
				len = 0;
			}
		}
		return len;
	}
	public static int getNextBoundaryBlockNoLength(InputStream is, byte[] buf, final int desiredLength, byte[] boundary) throws IOException {
		// find beginning of next block
		int len = 0;
		int matchCnt = 0;
		do {
			int n = is.read();
			if ( n < 0 ) {
				len = 0;
				break;
			}
			if ( n != '\r' ) {
				// keep counting sequence of \n
				if ( n == '\n' ) {
					matchCnt++;
				}
				else {
					matchCnt = 0;
				}
			}
		} while (matchCnt != 2);
		if ( matchCnt >= 2 ) {
			matchCnt = 0;
			len = 0;
			do {
				int n = is.read();
				if (    n < 0 
					 || len >= desiredLength  // this should be an error?  TODO
				   ) {
					len = 0;
					break;
				}
				buf[len++] = (byte) n;
				if ( (byte)n  == boundary[matchCnt] ) {
					matchCnt++;
					if ( matchCnt == boundary.length ) {
						// we matched the boundary, so remove the string
						len -= boundary.length;
						break;
					}
				}
				else {
					// the boundary may begin later in the bytes just read
					for ( int start = len - matchCnt; start <= len; start++ ) {
						matchCnt = 0;
						while ( start + matchCnt < len && buf[start + matchCnt] == boundary[matchCnt] ) {
							matchCnt++;
						}
						if ( start + matchCnt == len ) {
							break;
						}
					}
				}
			} while (true);
		}
		return len;
	}

}
