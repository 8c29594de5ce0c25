/*
 * Keeps one static offset between server time in microseconds and the local clock in milliseconds,
 * and converts times either way; the offset stays zero until setServerTime receives a non-negative
 * value.
 */
package com.melmelia.norverex.util;

import java.util.Locale;

public class TimeUtil {
    
    private static final int SECOND_IN_MICROS = 1000000;
    
    private static long mServerTimeDiffMicros;
    
    

    public static String toTimestampFormat ( long timeMicros ) {
        long seconds = timeMicros / SECOND_IN_MICROS;
        long microSeconds = timeMicros % SECOND_IN_MICROS;
        
        // Microseconds are zero-padded to six digits, so 1500000 becomes "1.500000" and 1000005
        // becomes "1.000005".
        return (new StringBuilder(String.valueOf(seconds))).append(".").append(String.format(Locale.ROOT, "%06d", microSeconds)).toString();
    }
    
    public static void setServerTime ( long serverMicros ) {
        // Negative server times are ignored, leaving the previous offset in place.
        if (!(serverMicros < 0)) {
            mServerTimeDiffMicros = serverMicros - (System.currentTimeMillis() * 1000);
        }
    }
    
    public static long calculateServerTime ( long localTime ) {
        return (localTime * 1000) + mServerTimeDiffMicros;
    }
    
    public static long calculateLocalTime ( long serverTime ) {
        return (serverTime - mServerTimeDiffMicros) / 1000;
    }
    
    public static long serverTime () {
        return (System.currentTimeMillis() * 1000) + mServerTimeDiffMicros;
    }
}
