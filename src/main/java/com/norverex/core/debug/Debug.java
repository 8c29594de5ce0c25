package com.norverex.core.debug;

/**
 * A helper class for debugging purposes.
 */
public class Debug {
    
    public static boolean printDataPackets = false; // Whether packet data should be printed.
    
    public static boolean connectToDebugServer = false; // Whether to connect to the debug server.
}
