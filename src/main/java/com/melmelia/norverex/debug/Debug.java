/*
 * Mutable static switches for debugging features; each starts as false.
 */
package com.melmelia.norverex.debug;

public class Debug {
	public static boolean emulateCellInfo = false;
		
	public static boolean connectToDebugServer = false;
		
	public static boolean printDataPackets = false;	
}
