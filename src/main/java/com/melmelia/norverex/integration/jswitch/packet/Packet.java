package com.melmelia.norverex.integration.jswitch.packet;

import com.melmelia.norverex.util.ByteBufferArray;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A packet is a command line, headers, and an optional raw body.
 */
public interface Packet {
	public static final int MAX_BYTES_PER_PACKET = 512;
	
	public void setIsOutbound();

	public void setCloseConnectionAfterSend(boolean b);
	public boolean isCloseConnectionPacket();

	/**
	 * @param charEncoding UTF-8 is the default.
	 */
	public void setCharacterEncoding(String charEncoding);

	public void setHeader(String headerName, long val);

	public void setHeader(String headerName, boolean val);

	/**
	 * If value contains a line feed, then the line feed is removed.
	 */
	public void setHeader(String headerName, String val);

	public void setCommand(String commandName);

	/**
	 * Set raw body data
	 */
	public void setBody(byte[] bytes, int i, int length);

	/**
	 * Set raw body data, offset=0, length = bytes.length
	 * @throws NullPointerException - if null supplied
	 */
	public void setBody(byte[] bytes);

	/**
	 * @return null if no body
	 */
	public ByteBufferArray getBody();

	/**
	 * Getters fall back when a header is absent: -1 for numbers and ids, false for booleans, and
	 * null for strings.
	 */
	public String getHeader(String commandNumber);

	public double getHeaderDouble(String codeNumber);

	public long getHeaderLong(String ContactListItemID);

	public int getHeaderInt(String messageID);

	public boolean getHeaderBool(String UpdateStamp);

	public long parseHeaderID(String groupId);

	public String getCommand();

	public boolean hasHeader(String key);

	public int getContentLength();

	/**
	 * Writes the command, the headers, a blank line and then the body, and flushes.
	 */
	public void writeTo(OutputStream out) throws IOException, UnsupportedEncodingException;

	/**
	 * Gives microseconds from a "seconds.fraction" header, or -1.
	 */
	public long getHeaderTimestamp(String commandNumber);

}
