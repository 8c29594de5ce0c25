package com.norverex.core.integration.jswitch.packet;

import com.norverex.core.util.ByteBufferArray;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Contract for a switch message: a command line, named headers and an optional byte body. Header
 * getters return -1, false or null for a missing header rather than throwing. This means a stored
 * -1 cannot be told apart from an absent header. writeTo sends the command, the headers, a blank
 * line, then the body.
 */
public interface Packet {

    /**
     * Interface fields are implicitly public, static and final, so this 512-byte figure is one
     * constant shared by every implementation.
     */
    static final int MAX_BYTES_PER_PACKET = 512;

    /**
     * Sets the command for this packet
     *
     * @param the command for this packet
     */
    void setCommand(String command);

    /**
     * Sets a header for this packet
     * 
     * @param key the header name
     * @param val the header value, a String
     */
    void setHeader(String key, String val);

    /**
     * Sets a header for this packet
     * 
     * @param key the header name
     * @param val the header value, a long
     */
    void setHeader(String key, long val);

    /**
     * Sets a header for this packet
     * 
     * @param key the header name
     * @param val the header value, a boolean
     */
    void setHeader(String key, boolean val);

    /**
     * Sets the body of this packet and recalculates the content-length header
     *
     * @param the body of this packet
     */
    void setBody(byte[] body);

    /**
     * Sets the body of this packet and recalculates the content-length header
     *
     * @param the body of this packet
     * @param bodyLength the body length
     */
    void setBody(byte[] body, int bodyStart, int bodyLength);

    /**
     * Get the packet body.
     */
    ByteBufferArray getBody();

    /**
     * Get the body length.
     */
    int getContentLength();

    /**
     * Gets the value associated with the given header key as a double
     *
     * @param key
     * @return a double based on the value associated with the given key; -1 if
     * no value is found
     *
     * TODO: Should be throwing an exception if no header is found.
     */
    double getHeaderDouble(String key);

    /**
     * Gets the value associated with the given header key as a long
     *
     * @param key
     * @return a long based on the value associated with the given key; -1 if no
     * value is found
     *
     * TODO: Should be throwing an exception if no header is found.
     */
    long getHeaderLong(String key);

    /**
     * Parses a "seconds.microseconds" header into microseconds; -1 if missing or malformed
     */
    long getHeaderTimestamp(String key);

    /**
     * Whether a header with the given name is set
     */
    boolean hasHeader(String header);

    /**
     * Gets the value associated with the given header key as an integer
     *
     * @param key
     * @return an integer based on the value associated with the given key; -1 if no
     * value is found
     *
     * TODO: Should be throwing an exception if no header is found.
     */
    int getHeaderInt(String key);

    /**
     * Gets the value associated with the given header key as an boolean
     *
     * @param key
     * @return a boolean based on the value associated with the given key; false
     * if no value is found
     *
     * TODO: Should be throwing an exception if no header is found.
     */
    boolean getHeaderBool(String key);

    /**
     * Reads the named header as an ID. It returns -1 when the header is absent, the same sentinel
     * the numeric getters use.
     */
    long parseHeaderID(String key);

    /**
     * Gets the header string associated with the given key
     * @param key
     * @return the value associated with the given key or null if no value
     * is found
     */
    String getHeader(String key);

    

    /**
     * Gets the current command for this packet
     *
     * @return the command for this packet
     */
    String getCommand();

    /**
     * Writes this packet to the given output stream
     *
     * @param out the stream to write to
     * @throws java.io.IOException any errors writing to the given output stream
     * @throws java.io.UnsupportedEncodingException If the wire encoding is not supported for this locale
     */
    void writeTo(OutputStream out) throws IOException, UnsupportedEncodingException;

    /**
     * Marks the packet as being outbound
     */
    void setIsOutbound();

    /**
     * Marks the packet as one that will disconnect the connection being used to send it.
     */
    void setCloseConnectionAfterSend(boolean value);

    /**
     * Whether the connection is closed once this packet is sent
     */
    boolean isCloseConnectionPacket();

        /**
         * Sets the character encoding
         *
         * @param encoding the new encoding to use
         */
    void setCharacterEncoding(String encoding);

}
