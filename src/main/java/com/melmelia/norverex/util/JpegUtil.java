package com.melmelia.norverex.util;

import com.melmelia.norverex.Log;

/**
 * Helper class for getting information from JPEGs.
 * 
 */
public class JpegUtil {
    private static final String TAG = "JpegUtil";
    
    /**
     * Scans the given set of chars looking for JPEG headers to calculate
     * the length of the JPEG.
     * 
     * @param imageChars The chars containing the data to be scanned.
     * @return The length of the JPEG found, else -1 if no length could
     * be found.
     */
    public static int getJpegLengthFromHeader(byte[] imageChars) {
        // The scan stops one byte short of the end, because every test reads a pair of bytes.
        for (int i = 0; i + 1 < imageChars.length; i++) {
            byte curr = imageChars[i];
            byte next = imageChars[i + 1];
            // A 0xFF byte followed by a value that is not 0xFF, 0x00, 0x01
            // or in the range 0xD0 ... 0xD8 starts a segment.
            if ((curr == (byte)0xff) && (next != (byte)0xff)
                    && (next != 0x00)
                    && (next != 0x01) && ((next < (byte)0xd0)
                    || (next > (byte)0xd8))) {
                
                // The end-of-image marker at index 100 gives a length of 102, counting both marker
                // bytes.
                if (next == (byte)0xd9) {
                    // End of image marker: the JPEG ends after it.
                    return (i + 2);
                }
                // The two length bytes at i + 2 and i + 3 must exist.
                if (i + 3 >= imageChars.length) {
                    Log.w(TAG, "JPEG has a broken header.");
                    return -1;
                }

                // The next two bytes hold the segment length.
                int length = 0;
                int lengthByte1 = (imageChars[i + 2] & 0xf0) >> 4;
                int lengthByte2 = (imageChars[i + 2] & 0xf);
                int lengthByte3 = (imageChars[i + 3] & 0xf0) >> 4;
                int lengthByte4 = (imageChars[i + 3] & 0xf);
                length |= (lengthByte1 << 12);
                length |= (lengthByte2 << 8);
                length |= (lengthByte3 << 4);
                length |= lengthByte4;

                // Skip the segment; the loop step then lands on the next marker.
                i += length + 1;
            }
        }
        Log.w(TAG, "Couldn't get JPEG length.");
        return -1;
    }
}
