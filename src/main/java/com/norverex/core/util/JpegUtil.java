package com.norverex.core.util;

import com.norverex.core.Log;

/** Useful functions for parsing JPEG string. */
public class JpegUtil {
     /** Logging tag. */
    private static final String TAG = "JpegUtil";

    /**
     * Extracts the JPEG length from a string of bytes starting with a JPEG
     * header and containing a delimited JPEG of bytes. This can be used to allow
     * splitting JPEG data from a larger byte array that contains metadata or more
     * than one JPEG image.
     * @param imageChars A byte array containing a JPEG image.
     * @return The expected JPEG length or -1 upon error/unknown.
     */
    public static int getJpegLengthFromHeader(final byte[] imageChars) {
        int result = -1;
        // Stops one byte early so every candidate marker has its second byte.
        for (int pos = 0; (pos + 1) < imageChars.length; ++pos) {
            final byte curr = imageChars[pos];
            final byte next = imageChars[pos + 1];
            // Matches 0xFF followed by a marker byte, skipping fill bytes (0xFF), stuffed zero,
            // TEM (0x01), and the standalone RST0-RST7 and SOI markers (0xD0-0xD8).
            if (curr == -1 && (next != -1 && next != 0 && next != 1 && (next < -48 || next > -40))) {
                if (next == -39) {
                    // At EOI (0xD9), the length includes both marker bytes; for example, EOI at
                    // index 100 gives 102.
                    return pos + 2;
                }
                if ((pos + 3) >= imageChars.length) {
                    Log.w(TAG, "JPEG has a broken header.");
                    return result;
                }
                int length = 0;
                // Builds the big-endian 16-bit segment length from the two bytes after the marker;
                // for example, 0x01 0x10 gives 272.
                final int lengthByte1 = (imageChars[pos + 2] & 0xF0) >> 4;
                final int lengthByte2 = imageChars[pos + 2] & 0x0F;
                final int lengthByte3 = (imageChars[pos + 3] & 0xF0) >> 4;
                final int lengthByte4 = imageChars[pos + 3] & 0x0F;
                length |= lengthByte1 << 12;
                length |= lengthByte2 << 8;
                length |= lengthByte3 << 4;
                length |= lengthByte4;
                // Skip the segment data.
                pos += length;
            }
        }
        Log.w(TAG, "Couldn't get JPEG length.");
        return result;
    }
}
