package com.norverex.core.util;

import java.util.Vector;

/**
 * Useful functions for manipulating strings.
 *
 */
public class StringUtil {
    /** All hex chars. */
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Splits the value string into a String array using the separator as a demarcation.
     * @param value String to be split
     * @param delimiter Separator to define split.
     * @return array of split strings.
     */
    public static String[] splitString(final String value,
            final char delimiter) {
        // Empty pieces are kept: "a..b" gives ["a", "", "b"] and "a." gives ["a", ""]; a null
        // value throws NullPointerException.
        final char[] valueChars = value.toCharArray();
        int lastIndex = 0;

        final Vector strings = new Vector(10, 5);
        for (int i = 0; i < valueChars.length; ++i) {
            if (valueChars[i] == delimiter) {
                strings.addElement(new String(valueChars, lastIndex, i
                        - lastIndex));
                lastIndex = i + 1;
            }
        }

        String[] finalResults;
        if (strings.size() == 0) {
            // With no delimiter found, the single element is the input itself.
            finalResults = new String[] { value };
        } else {
            strings.addElement(new String(valueChars, lastIndex,
                    valueChars.length - lastIndex));
            finalResults = new String[strings.size()];
            strings.copyInto(finalResults);
        }

        return finalResults;
    }

    /**
     * Remove whitespace from beginning and end of every string in an array of strings. 
     * @param strings Array of strings with potential whitespace on front and back.
     * @return Array of strings without front and back whitespace.
     */
    public static String[] trimStrings(final String[] strings) {
        final String[] trimmed = new String[strings.length];
        for (int i = 0; i < strings.length; ++i) {
            // A null element throws NullPointerException.
            trimmed[i] = strings[i].trim();
        }
        return trimmed;
    }

    /**
     * Check if a name is a nubmer or not.
     * NOTE: If the ID is empty this method returns true.
     * @param id ID
     * @return true or false
     */
    public static boolean isNumeric(final String id) {
        for (int i = 0; i < id.length(); ++i) {
            // Character.isDigit also accepts non-ASCII digits; signs and decimal points make the
            // result false.
            if (!Character.isDigit(id.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts a String to its URL encoded equivalent.
     * 
     * Encoded Keys:
     * %20  Space
     * %23  #
     * %25  %
     * %27  Apostrophe
     * %2b  +
     * %3c  <
     * %3e  >
     * %5b  [
     * %5c  Back slash
     * %5d  ]
     * %5e  ^
     * %7e  ~
     * %7b  {
     * %7d  }
     * 
     * @param aUrl The String to be encoded to its URL friendly representation.
     * @return The URL friendly String.
     */
    public static String basicUrlEncode(final String aUrl) {
        final StringBuffer sb = new StringBuffer();
        // Only the listed characters are encoded; others such as '&', '=', '?' and non-ASCII pass
        // through. '%' is encoded too, so "%20" becomes "%2520", and "a b+c" becomes "a%20b%2bc".
        for (int i = 0; i < aUrl.length(); i++) {
            switch (aUrl.charAt(i)) {
                case '<' : sb.append("%3c"); break;
                case '>' : sb.append("%3e"); break;
                case '[' : sb.append("%5b"); break;
                case ']' : sb.append("%5d"); break;
                case '{' : sb.append("%7b"); break;
                case '}' : sb.append("%7d"); break;
                case '^' : sb.append("%5e"); break;
                case '%' : sb.append("%25"); break;
                case ' ' : sb.append("%20"); break;
                case '+' : sb.append("%2b"); break;
                case '\\': sb.append("%5c"); break;
                case '~' : sb.append("%7e"); break;
                case '#' : sb.append("%23"); break;
                case '\'': sb.append("%27"); break;
                default  : sb.append(aUrl.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Quick byte to hex string.
     * @param buf The bytes to convert to a string of hex bytes.
     * @return The Hex character String representation of the input bytes.
     */
    public static String asHexString(final byte[] buf) {
        final char[] chars = new char[2 * buf.length];
        for (int i = 0; i < buf.length; i++) {
            // Masking stops sign extension; the high nibble comes first in lowercase, so (byte)
            // 0xA0 gives "a0".
            chars[2 * i] = HEX_CHARS[(buf[i] & 0xF0) >>> 4];
            chars[2 * i + 1] = HEX_CHARS[buf[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Convert the hexString to a byte array, two characters per byte.
     * @param hexString The hex character String.
     * @return Hex character String bytes to byte [] representation
     */
    public static byte[] asByteArray(final String hexString) {
        // An odd-length string drops its last character.
        final int bufferLength = hexString.length() / 2;
        final byte[] result = new byte[bufferLength];

        for (int i = 0; i < bufferLength; ++i) {
            // Each pair is parsed as an int then narrowed, so "ff" gives 255 and then -1; a
            // non-hex pair throws NumberFormatException.
            result[i] = Integer.valueOf(
                    hexString.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return result;
    }

}
