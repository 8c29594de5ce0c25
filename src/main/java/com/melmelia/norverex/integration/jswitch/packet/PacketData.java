/*
 * Holds one text-framed packet: a command line, header names mapped to string values, and an
 * optional byte body given as array, offset and length. Header keys are lowercased on both store
 * and lookup, so every lookup ignores case; the numeric getters parse the stored string and return
 * -1 when the header is missing. setBody also records the length as the content-length header,
 * which getContentLength reads back. writeTo sends the command, each header as "key: value", a
 * blank line, then the body bytes, with CRLF line ends.
 */
package com.melmelia.norverex.integration.jswitch.packet;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.util.ByteBufferArray;
import com.melmelia.norverex.util.IDUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class PacketData implements Packet {
	/**
	 * Hashtable enumeration order is not insertion order, so writeTo and toString emit headers in
	 * no fixed order.
	 */
	private final Hashtable headers = new Hashtable();

	/**
	 * Read only by toString, to choose the indentation.
	 */
	private boolean debugOutbound;
	/**
	 * Stored and reported here; writeTo does not read it.
	 */
	private boolean closeStreamOnceSent;

	/**
	 * The body is a slice of the caller's array held by reference, so later changes to that array
	 * show up in the written bytes.
	 */
	private int bodyStart;
	private int bodyLength;
	private byte[] body;
	private String command;
	private String charEncoding;

	private static final String TAG = "PacketData";
	private static final String COLON_SPACE = ": ";
	private static final String CARRIGE_RETURN_NEWLINE = "\r\n";

	/**
	 * Starts with UTF-8 encoding and no headers, command or body.
	 */
	PacketData(boolean initHeaders) {
		setCharacterEncoding("UTF-8");
	}

	@Override
	public synchronized void setIsOutbound() {
		debugOutbound = true;
	}
	
	protected synchronized void setMessageId(long sequenceNumber) {
		setHeader("MESG-ID", String.valueOf(sequenceNumber));
	}

	@Override
	public synchronized void setCloseConnectionAfterSend(boolean b) {
		closeStreamOnceSent = b;
	}

	@Override
	public synchronized boolean isCloseConnectionPacket() {
		return closeStreamOnceSent;
	}

	@Override
	public synchronized void setCharacterEncoding(String encoding) {
		this.charEncoding = encoding;
	}

	@Override
	public synchronized void setHeader(String key, long val) {
		setHeader(key, String.valueOf(val));
	}

	@Override
	public synchronized void setHeader(String key, boolean val) {
		setHeader(key, String.valueOf(val));
	}

	@Override
	public synchronized void setHeader(String key, String val) {
		// A null key is silently ignored; a null value throws NullPointerException from the
		// StringBuffer constructor.
		if (key == null)  {
			return;
		}

		// remove any newline chars, since they are not allowed in most of our header usage scenarios:
		StringBuffer buf = new StringBuffer(val);
		// Only '\n' is removed, '\r' is kept. The i-- rechecks the position that the next
		// character shifts into: for "a\n\nb" both line feeds go, leaving "ab".
		for (int i=0; i<buf.length(); i++) {
			if (buf.charAt(i) == '\n') {
				buf.deleteCharAt(i);
				i--;
			}
		}

		// A key such as "CONTENT-LENGTH" is stored, and written by writeTo, as "content-length".
		headers.put(key.toLowerCase(), buf.toString());
	}

	@Override
	public synchronized void setCommand(String cmd) {
		this.command = cmd;
	}

	@Override
	public synchronized void setBody(byte[] bytes, int start, int length) {
		this.bodyStart = start;
		this.bodyLength = length;
		this.body = bytes;
		// The header records the slice length, not bytes.length.
		setContentLength(length);
	}

	@Override
	public synchronized void setBody(byte[] bytes) {
		// A null array throws NullPointerException on bytes.length.
		this.setBody(bytes, 0, bytes.length);
	}

	@Override
	public synchronized ByteBufferArray getBody() {
		// Null only while no body has been set; otherwise a new wrapper over the same slice is
		// returned on each call.
		if (this.body == null && this.bodyLength == 0) {
			return null;
		}

		return new ByteBufferArray(this.body, this.bodyStart, this.bodyLength);
	}

	@Override
	public synchronized double getHeaderDouble(String keyStr) {
		// A present value that is not a number throws NumberFormatException, and a header holding
		// -1 cannot be told from a missing one; the long and int getters below behave the same
		// way.
		String asStr = getHeader(keyStr);
		if (asStr == null) {
			return -1;
		}
		return Double.parseDouble(asStr);
	}

	@Override
	public synchronized long getHeaderLong(String keyStr) {
		String asStr = getHeader(keyStr);
		if (asStr == null) {
			return -1;
		}
		return Long.parseLong(asStr);
	}

	@Override
	public synchronized int getHeaderInt(String keyStr) {
		String asStr = getHeader(keyStr);
		if (asStr == null) {
			return -1;
		}
		return Integer.parseInt(asStr);
	}

	@Override
	public synchronized boolean getHeaderBool(String keyStr) {
		String asStr = getHeader(keyStr);
		if (asStr == null) {
			return false;
		}
		asStr = asStr.toLowerCase();
		// Any value other than "0" or "false" reads as true, in any case. A missing header reads as false.
		return asStr.equals("t") || !(asStr.equals("0") || asStr.equals("false"));
	}

	@Override
	public synchronized long parseHeaderID(String keyStr) {
		String val = getHeader(keyStr);
		if (val == null) {
			return -1;
		}
		// Parsing of a present value is left to IDUtil.parseId.
		return IDUtil.parseId(val);
	}

	@Override
	public synchronized String getHeader(String keyStr) {
		// Lowercasing here matches setHeader; a null key throws NullPointerException.
		return (String) this.headers.get(keyStr.toLowerCase());
	}

	@Override
	public synchronized String getCommand() {
		return this.command;
	}

	private synchronized void setContentLength(int length) {
		this.setHeader("CONTENT-LENGTH", String.valueOf(length));
	}

	@Override
	public synchronized int getContentLength() {
		// Returns 0 when the header is missing, unlike the typed getters, which return -1.
		int length = 0;
		String val = this.getHeader("CONTENT-LENGTH");
		if (val != null) {
			length = Integer.parseInt(val);
		}

		return length;
	}

	@Override
	public synchronized void writeTo(OutputStream out) throws IOException, UnsupportedEncodingException {
		// Build the string to be output:
		StringBuffer tmpSB = new StringBuffer(this.command);
		tmpSB.append(CARRIGE_RETURN_NEWLINE);

		for (Enumeration e = this.headers.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String val = (String) this.headers.get(key);

			tmpSB.append(key).append(COLON_SPACE).append(val).append(
					CARRIGE_RETURN_NEWLINE);
		}
		// Add the trailing newline to signify no more headers:
		tmpSB.append(CARRIGE_RETURN_NEWLINE);

		// Lastly, write the text stream to the output:
		out.write(tmpSB.toString().getBytes(this.charEncoding));
		if (body != null) {
			out.write(this.body, this.bodyStart, this.bodyLength);
		}

		// Flushed once per packet, after the text and body are written.
		out.flush();
	}

	@Override
	public synchronized String toString() {
		StringBuffer buf = new StringBuffer();
		String tabs = "";
		// Inbound packets are indented two tabs so they stand apart from outbound ones in logs.
		if (!debugOutbound) {
			tabs = "\t\t";
		}
		buf.append(tabs + "======================" + (new Date()));
		buf.append('\n');
		buf.append(tabs + this.command);
		buf.append('\n');
		for (Enumeration e = this.headers.keys(); e.hasMoreElements();) {
			String key = e.nextElement().toString();
			String val = this.headers.get(key).toString();

			buf.append(tabs + key);
			buf.append(COLON_SPACE);
			buf.append(val);
			buf.append('\n');
		}
		buf.append('\n');
		if (body != null) {
			StringBuffer bodyBuff = new StringBuffer();
			for (int i = 0; i < body.length; i++) {
				bodyBuff.append("0x" + Integer.toHexString(body[i]) + ", ");
			}
		}
		buf.append('\n' + tabs + "----------------------");

		return buf.toString();
	}

	@Override
	public long getHeaderTimestamp(String commandNumber) {
		String hVal = getHeader(commandNumber);
		if (hVal == null) {
			return -1;
		}

		// Expects "seconds.fraction" with the fraction as whole microseconds; a value with no dot
		// gives -1.
		int hIndex = hVal.indexOf('.');
		if (hIndex == -1) {
			return -1;
		}

		String seconds = hVal.substring(0, hIndex);
		String microseconds = hVal.substring(hIndex + 1, hVal.length());
		long result;
		try {
			result = Long.parseLong(seconds);
			int hVal2 = Integer.parseInt(microseconds);
			// Example: "12.000345" parses to 12 and 345, giving 12 * 1000000 + 345 = 12000345.
			// Both parts are parsed before any arithmetic, so a bad part returns -1 without a
			// partial result.
			result *= 1000000;
			result += hVal2;
			return result;
		} catch (NumberFormatException e) {
			Log.e(TAG, "Error parsing timestamp.");
			return -1;
		}
	}

	@Override
	public boolean hasHeader(String key) {
		String val = getHeader(key);
		// True whenever the header was set, whatever its value.
		return val != null;
	}

}
