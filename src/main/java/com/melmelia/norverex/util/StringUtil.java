package com.melmelia.norverex.util;

import java.util.Vector;

public class StringUtil {
	private static final char HEX_CHARS[] = "0123456789abcdef".toCharArray();
	
	/**
	 * A value with no delimiter comes back as a one-element array holding value. Empty pieces are
	 * kept: "a,,b," gives ["a", "", "b", ""]. An empty value gives [""].
	 */
	public static String[] splitString ( String value, char delimiter ) {
		char[] valueChars = value.toCharArray();
		int lastIndex = 0;
		Vector strings = new Vector ( 10, 5);
		for ( int i = 0; i < valueChars.length; i++ ) {
			if ( valueChars[i] == delimiter ) {
				strings.addElement(new String(valueChars, lastIndex, i - lastIndex ));
				lastIndex = i + 1;
			}
		}
		
		// Add the final string
		
		String[] finalResults;
		if ( strings.size() == 0 ) {
			finalResults = new String[1];
			finalResults[0] = value;
		} else {
			strings.addElement(new String(valueChars, lastIndex, valueChars.length - lastIndex));
			finalResults = new String[strings.size()];		
			strings.copyInto(finalResults);
		}
		return finalResults;
	}
	
	/**
	 * Every element must be non-null, or trim throws.
	 */
	public static String[] trimStrings ( String[] strings ) {
		String[] trimmed = new String[strings.length];
		
		for ( int i = 0; i < strings.length; i++ ) {
			trimmed[i] = strings[i].trim();
		}
		
		return trimmed;
	}

    /**
     * An empty string returns true. Character.isDigit also accepts non-ASCII digits.
     */
    public static boolean isNumeric(String id) {
        for (int i = 0; i < id.length(); i++) {
            if (!Character.isDigit(id.charAt(i))) {
                return false;
            }
        }
        return true;
    }
    
    /*
	 * Returns an URL encoded string based on non-standard chars. 
	 */
	public static String basicUrlEncode ( String url ) {
		StringBuffer sb = new StringBuffer();
    	for ( int i = 0; i < url.length(); i++ ) {
    		switch ( url.charAt(i) ) {
	    		case '\'': sb.append("%27"); break;
	    		case '\\': sb.append("%5c"); break;
	    		case '~':  sb.append("%7e"); break;
	    		case '{':  sb.append("%7b"); break;
	    		case '^':  sb.append("%5e"); break;
	    		case '}':  sb.append("%7d"); break;
	    		case ']':  sb.append("%5d"); break;
	    		case '[':  sb.append("%5b"); break;
	    		case '>':  sb.append("%3e"); break;
	    		case '<':  sb.append("%3c"); break;
	    		case '+':  sb.append("%2b"); break;
	    		case '#':  sb.append("%23"); break;
	    		case ' ':  sb.append("%20"); break;
	    		case '%':  sb.append("%25"); break;
	    		default:   sb.append(url.charAt(i));
    		}
    	}
		return sb.toString();
	}	
	
	 /**
     * Return a hex string for the given <b>buf</b> byte buffer.
     * <p/>
     * Converts each byte in <b>buf</b> to two hex characters.
     *
     * @param buf byte buffer to be converted to a string.
     *
     * @return A hex dump of <b>buf</b> as a String.
     */
    public static String asHexString(byte[] buf) {
        char[] chars = new char[buf.length * 2];
        for (int i = 0; i < buf.length; i++) {
            // The mask and the unsigned shift keep a negative byte from sign-extending, so -1
            // gives "ff".
            chars[i * 2] = HEX_CHARS[(buf[i] & 0xF0) >>> 4];
            chars[i * 2 + 1] = HEX_CHARS[(buf[i] & 0x0F)];
        }
        return new String(chars);
    }

    /**
     * Return a byte array for a hex string
     *
     * @param hexString String to be converted to a byte array.
     * @return hexString as a byte array.
     * @throws NumberFormatException if <b>hexString</b> was not a valid hex string.                      
     */
    public static byte[] asByteArray(String hexString) {
        // An odd-length string loses its last character. "ff" parses to 255, which byteValue turns
        // into -1.
        int bufferLength = hexString.length() / 2;
        byte[] result = new byte[bufferLength];
        for (int i = 0; i < bufferLength; i++) {
            result[i] = Integer.valueOf(hexString.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return result;
    }
	
}
