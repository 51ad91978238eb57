/*
 * Converts between bytes and upper-case hex text and prints hex dumps. bytesToHexStr and appendHex
 * map each byte to two digits through bcdLookup, and hexStrToBytes reverses this after stripping
 * spaces. The byte-array printHexBlock spaces the digits with bytesToHexStr, strips the line
 * breaks, and hands the result to the string overload, which cuts it into 48-character lines.
 */
package com.obmetra.common;

import java.io.IOException;
import java.io.Writer;

/**
 * Utilities for Hex
 */
public class HexUtils {
    private static final char[] bcdLookup = { '0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static void appendHex(StringBuilder buf, byte value) {
    	// The cast sign-extends negative bytes, so the 0x0F mask keeps only the high nibble; for
    	// example, byte -1 gives "FF".
    	buf.append(bcdLookup[((int) value >> 4) & 0x0F]);
    	buf.append(bcdLookup[value & 0x0F]);
    }
    
    /**
     *  Turn an array of bytes into a string of hex digits
     */
    public static final String bytesToHexStr(byte[] bcd, int iOffset, int iLength, boolean bSpace) {
    	StringBuilder s = new StringBuilder();
    	int i = iOffset;
    	while (iLength > 0) {
    	    // With bSpace, bytes are separated by a space, by two spaces before every 8th byte,
    	    // and by CRLF before every 16th. For example, 17 bytes give two spaces before the 9th
    	    // byte and a line break before the 17th.
    	    if (bSpace && i > iOffset) {
    	        if ((i - iOffset) % 16 == 0)
    	            s.append("\r\n");
    	        else if ((i - iOffset) % 8 == 0)
    	            s.append("  ");
    	        else
    	            s.append(" ");
    	    }
    		byte b = bcd[i++];
    		--iLength;
    		s.append(bcdLookup[(b >>> 4) & 0x0f]);
    		s.append(bcdLookup[b & 0x0f]);
    	}
    	return s.toString();
    }

    /**
     * Turn a string of hex digits into an array of bytes
     */
    public static final byte[] hexStrToBytes(String s) {
    	byte[] data;
        if (s == null)
            data = null;
        else
        {
            if (s.contains(" "))
                s = s.replaceAll(" ", "");
            int len = s.length();
            // Even length pairs digits in order, so "0A1F" becomes {0x0A, 0x1F}.
            if (len % 2 == 0) // can be uneven if leading zero drop, so use Character.digit, easier than prepending
            {
        	    data = new byte[((len + 1) / 2)];
        	
        	    int i = 0, iDest = 0;
        	    while (i < len) {
        		    data[iDest++] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
        			    .digit(s.charAt(i + 1), 16));
        		    i += 2;
        	    }
            }
            else
            {
        	    data = new byte[((len + 1) / 2)];
        	
        	    int i = 0, iDest = 0;
        	    while (i < len) {
        	        // An odd-length string takes its first digit alone as the low nibble of byte
        	        // 0, so "ABC" becomes {0x0A, 0xBC}.
        	        if (i == 0 && len % 2 == 1)
        	        {
                	    data[iDest] = (byte) (Character.digit(s.charAt(i), 16));
                	    i++; // skip padding now
        	        }
        	        else
        	        {
                	    data[iDest] = (byte) ((Character.digit(s.charAt(i), 16) << 4) +
                	                          Character.digit(s.charAt(i + 1), 16));
                	    i += 2;
        	        }
        		    iDest++;
        	    }
            }
        }
        
    	return data;
    }
    
	/**
	 * Print Block of hex characters
	 *
	 */
	protected static void printHexBlock(Writer out, String strHex)
	{
		final int BYTES_PER_LINE = 16;
		// Each byte takes 3 characters of the stripped text (2 digits plus separators), so 16
		// bytes fill exactly 48 characters.
		final int CHARS_PER_LINE = BYTES_PER_LINE * 3;

		int cBytesTotal = strHex.length();
		byte[] counter = new byte[4];
		for (int i = 0; i < cBytesTotal; i += CHARS_PER_LINE)
		{
			try
			{
				try
				{
					// The line label is the byte offset i/3, shown as 8 hex digits from 4 bytes,
					// advancing by 16 per line.
					ByteUtils.writeIntTo4BytesBigEndian(i / 3, counter, 0);
					out.write(bytesToHexStr(counter, 0, counter.length, false));
					out.write("  ");
					out.write(strHex.substring(i, i + CHARS_PER_LINE) + "\r\n");
				}
				catch (StringIndexOutOfBoundsException ex)
				{
					// last line is shorter than a full line; its label is already written
					out.write(strHex.substring(i) + "\r\n");
				}
				catch (IOException ioex)
				{}
			}
			catch (IOException ioex)
			{}
		}
	}
	
	/**
	 * Print Block of binary data
	 *
	 */
	public static void printHexBlock(Writer out, byte[] b)
	{
		// Removing CRLF joins the lines with no separator, which keeps every full line at 48
		// characters.
		String strConverted = bytesToHexStr(b, 0, b.length, true).replace("\r\n", "");
		printHexBlock(out, strConverted);
	}

}
