package com.norverex.core.util;

/** Time utility class. */
public class TimeUtil {

    /** Amount of micro seconds in a second. **/
    private static final int SECOND_IN_MICROS = 1000000;

    /** Number of micro seconds difference between server time and
     * local time. */
    private static long mServerTimeDiffMicros = 0;

    /**
     * This static helper method prepares a time (given as a server 
     * timestamp, i.e. a long integer representing microseconds)
     * to be sent to the server as a "seconds.microseconds" string.
     * 
     * @param timeMicros The server time, in microseconds.
     * @return A String representing the specified timestamp.
     */
    public static String toTimestampFormat(final long timeMicros) {
        // #begin Get the seconds and microseconds parts.
        final long seconds = timeMicros / SECOND_IN_MICROS;
        // For example, 1500000 gives "1.500000".
        final long microSeconds = timeMicros % SECOND_IN_MICROS;

        return seconds + "." + String.format(java.util.Locale.US, "%06d", microSeconds); 
    }
    
    /** 
     * Set the relative server time. Negative values are ignored.
     * 
     * @param serverMicros the server time, in microseconds.
     */
    public static void setServerTime(final long serverMicros) {
        if (serverMicros >= 0) {
            // Stores only the offset from the device clock in microseconds; for example, server
            // 1000000000 against device 999000 ms gives 1000000.
            mServerTimeDiffMicros = serverMicros - (System.currentTimeMillis() * 1000);
        }
    }
    
    /** 
     * Set the relative server time. Negative values are ignored.
     * 
     * @param serverMillis the server time, in milliseconds.
     */
    public static void setServerTime(final double serverMillis) {
        setServerTime((long) (serverMillis * 1000));
    }
    
    /** Calculates the server time, given the device time. 
     * @param localTime the device time, in milliseconds.
     * @return the server time, in microseconds.
     */
    public static long calculateServerTime(final long localTime) {
        // Milliseconds times 1000, plus the offset.
        return  localTime * 1000 + mServerTimeDiffMicros;
    }
    
    /** Calculates the device time, given the server time. 
     * @param serverTime the server time, in microseconds.
     * @return the device time, in milliseconds.
     */
    public static long calculateLocalTime(final long serverTime) {
        // Integer division drops sub-millisecond precision.
        return (serverTime - mServerTimeDiffMicros) / 1000;
    }
    
    /** Gets the time, relative to server. 
     * @return the server time, in microseconds.
     */
    public static long serverTime() {
        return System.currentTimeMillis() * 1000 + mServerTimeDiffMicros;
    }
    
}
