/*
 * Holds one text-framed packet and writes it to a stream: a command line, a case-insensitive
 * header table and an optional byte body. setBody also records the length in the content-length
 * header, which getContentLength reads back. The typed getters parse the header strings on each
 * call and return -1 or false when a header is absent. writeTo sends the command, the headers and
 * a blank line in the chosen character encoding, then the raw body bytes. Every public method
 * except getHeaderTimestamp and hasHeader is synchronized on the instance.
 */
package com.norverex.core.integration.jswitch.packet;

import com.norverex.core.Log;
import com.norverex.core.util.ByteBufferArray;
import com.norverex.core.util.IDUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class will does all heavy-lifting of each packet
 */
public class PacketData implements Packet {

    private final static String TAG = "PacketData";

    /**
     * String constants
     */
    private static final String CARRIGE_RETURN_NEWLINE = "\r\n";

    private static final String COLON_SPACE = ": ";

    /**
     * Only stored and reported back by isCloseConnectionPacket; nothing in this class acts on it.
     */
    private boolean closeStreamOnceSent;

    private String command;

    private byte[] body;

    private int bodyStart;

    private int bodyLength;

    /**
     * setHeader stores keys lower-cased and getHeader looks them up lower-cased, so header names
     * match in any case; values never contain '\n'.
     */
    private final Hashtable headers = new Hashtable();

    /**
     * Only affects toString: inbound packets are indented with two tabs, outbound ones are not.
     */
    private boolean debugOutbound;

    /**
     * Used by writeTo to encode the command and header text; the body bytes are written as they
     * are.
     */
    private String charEncoding;

    /**
     * The encoding starts as UTF-8 and the header table starts empty.
     */
    PacketData(boolean includeDefaultHeaders) {
        setCharacterEncoding("UTF-8");


    }

    /**
     * Marks the packet as being outbound
     */
    public synchronized void setIsOutbound() {
        debugOutbound = true;

    }

    /**
     * Stored under the lower-cased key mesg-id, like every header.
     */
    protected synchronized void setMessageId(long messageId) {
        setHeader("MESG-ID", String.valueOf(messageId));
    }

    public synchronized void setCloseConnectionAfterSend(boolean closeStream) {
        closeStreamOnceSent = closeStream;
    }

    public synchronized boolean isCloseConnectionPacket() {
        return closeStreamOnceSent;
    }

    public synchronized void setCharacterEncoding(String encoding) {
        charEncoding = encoding;
    }

    public synchronized void setHeader(String key, long val) {
        this.setHeader(key, String.valueOf(val));
    }

    public synchronized void setHeader(String key, boolean val) {
        this.setHeader(key, String.valueOf(val));
    }

    /**
     * Null keys are ignored. Only '\n' characters are removed, so "a\nb" is stored as "ab". A
     * later call with the same key in any case replaces the earlier value.
     */
    public synchronized void setHeader(String key, String val) {
        if (key != null) {
            // strip newlines so a value cannot break the header block
            StringBuffer b = new StringBuffer(val);
            for (int i = 0; i < b.length(); i++) {
                if (b.charAt(i) == '\n') {
                    b.deleteCharAt(i);
                    // Deleting shifts the next character into position i, so step back; without
                    // this the second of two adjacent newlines would survive.
                    i--;
                }
            }
            headers.put(key.toLowerCase(), b.toString());
        }
    }

    public synchronized void setCommand(String command) {
        this.command = command;
    }

    /**
     * Sets the body and calculates and sets the content length header
     *
     * @param body the body of this packet
     */
    public synchronized void setBody(byte[] body, int offset, int length) {

        // The array itself is kept, not copied, and the content-length header becomes length. For
        // example, setBody(buf, 4, 10) sets content-length 10 and later sends buf[4] to buf[13].
        this.bodyStart = offset;
        this.bodyLength = length;
        this.body = body;

        setContentLength(length);
    }

    public synchronized void setBody(byte[] body) {
        setBody(body, 0, body.length);
    }

    public synchronized ByteBufferArray getBody() {
        // Null only when the body array is null and the length is zero; otherwise the stored
        // array, offset and length are wrapped.
        if (body == null && bodyLength == 0) {
            return null;
        }

        return new ByteBufferArray(body, bodyStart, bodyLength);
    }


    /**
     * A missing header gives -1, which cannot be told apart from a header holding -1; a
     * non-numeric value throws NumberFormatException. The same holds for getHeaderLong and
     * getHeaderInt.
     */
    public synchronized double getHeaderDouble(String key) {
        String asStr = getHeader(key);
        return asStr == null ? -1 : Double.parseDouble(asStr);
    }

    public synchronized long getHeaderLong(String key) {
        String asStr = getHeader(key);
        return asStr == null ? -1L : Long.parseLong(asStr);

    }

    public synchronized int getHeaderInt(String key) {
        String asStr = getHeader(key);
        return asStr == null ? -1 : Integer.parseInt(asStr);
    }

    public synchronized boolean getHeaderBool(String key) {
        boolean result = false;
        String asStr = getHeader(key);

        if (asStr != null) {
            asStr = asStr.toLowerCase();
            // Only "0" or "false" (after lower-casing) read as false. Any other present value, such
            // as "t" or "1", reads as true.
            result = asStr.equals("t") || !(asStr.equals("0") || asStr.equals("false"));
        }

        return result;
    }

    public synchronized long parseHeaderID(String key) {
        String val = getHeader(key);
        return val == null ? -1L : IDUtil.parseId(val);
    }

    public synchronized String getHeader(String key) {
        return (String) headers.get(key.toLowerCase());
    }

    public synchronized String getCommand() {
        return command;
    }

    private synchronized void setContentLength(int length) {
        setHeader("CONTENT-LENGTH", String.valueOf(length));
    }

    /**
     * Reads the header that setBody writes; 0 when no body was set. A non-numeric value set by
     * hand throws on parse.
     */
    public synchronized int getContentLength() {
        int length = 0;
        String contentLengthStr = getHeader("CONTENT-LENGTH");
        if (contentLengthStr != null) {
            length = Integer.parseInt(contentLengthStr);
        }
        return length;
    }

    public synchronized void writeTo(OutputStream out) throws IOException, UnsupportedEncodingException {

        StringBuffer packetBuffer = new StringBuffer(command);
        packetBuffer.append(CARRIGE_RETURN_NEWLINE);

        String key, val;
        // Headers come out in Hashtable enumeration order, not insertion order, each as "key:
        // value" plus CRLF, with the key lower-cased.
        for (Enumeration e = headers.keys(); e.hasMoreElements();) {
            key = (String) e.nextElement();
            val = (String) headers.get(key);
            packetBuffer.append(key).append(COLON_SPACE).append(val).append(CARRIGE_RETURN_NEWLINE);
        }

        // This empty line ends the header block, so the reader knows the body starts next.
        packetBuffer.append(CARRIGE_RETURN_NEWLINE);

        //append command and headers
        out.write(packetBuffer.toString().getBytes(charEncoding));

        //append body if it exists
        if (body != null) {
            // Only the slice from bodyStart of length bodyLength is sent, matching the
            // content-length header.
            out.write(body, bodyStart, bodyLength);
        }

        // Flushed so a buffered stream sends the whole packet now.
        out.flush();
    }

    @Override
    public synchronized String toString() {

        StringBuffer buffer = new StringBuffer();
        String tabs = ((debugOutbound) ? "" : "\t\t");

        buffer.append(tabs + "======================" + (new Date()));
        buffer.append('\n');

        buffer.append(tabs + command);
        buffer.append('\n');

        String key, val;
        for (Enumeration e = headers.keys(); e.hasMoreElements();) {
            key = e.nextElement().toString();
            val = headers.get(key).toString();

            buffer.append(tabs + key);
            buffer.append(": ");
            buffer.append(val);
            buffer.append('\n');
        }
        buffer.append('\n');

        if (body != null) {
            StringBuffer byteArray = new StringBuffer();
            for (int i = 0; i < body.length; i++) {
                byteArray.append("0x" + Integer.toHexString(body[i]) + ", ");
            }
        }

        buffer.append('\n' + tabs + "----------------------");

        return buffer.toString();
    }

    /**
     * Reads "seconds.fraction" and takes the fraction as a count of microseconds: "12.000345"
     * gives 12*1000000+345 = 12000345, while "1.5" gives 1000005, not 1500000. A missing dot, a
     * second dot ("1.2.3") or a non-number returns -1.
     */
    public long getHeaderTimestamp(String key) {

        String header = getHeader(key);
        if (header == null) {
            return -1L;
        }
        
        int separatorIndex = header.indexOf('.');
        if (separatorIndex == -1) {
            return -1L;
        }
        String stringSeconds = header.substring(0, separatorIndex);
        String stringMicroseconds = header.substring(separatorIndex+1, header.length());
        
        
        try {
            long s = Long.parseLong(stringSeconds);
            int microseconds = Integer.parseInt(stringMicroseconds);
            s = s * 1000000;
            return s + microseconds;
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error parsing timestamp.");
            return -1L;
        }        
    }
    
    /**
     * True for any header that is present, including an empty value.
     */
    public boolean hasHeader(String header) {
        return getHeader(header) != null;
    }
}
