/*
 * Reads packets from a socket's input stream on its own thread. run reads 1024-byte chunks and
 * cuts them at CRLF into lines, which it collects in a byte buffer. parseNext turns a packet's
 * first line into its command, later lines into headers and an empty line into the end of the
 * packet, and then setPacketBody takes getContentLength bytes as the body. innerBuffer, bytesRead
 * and offset are fields because setPacketBody consumes and refills the same chunk, and run's line
 * loop carries on from where it stops.
 */
package com.norverex.android.service;

import com.norverex.core.Log;
import com.norverex.core.debug.Debug;
import com.norverex.core.integration.jswitch.interfaces.SocketHandler;
import com.norverex.core.integration.jswitch.packet.Packet;
import com.norverex.core.integration.jswitch.packet.PacketFactory;
import com.norverex.core.util.DirectAccessByteArrayOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PacketReceivingThread extends Thread implements Runnable,
IPacketSequence {
    private static final String TAG = TinyPushService.TAG;

    protected static final char CHAR_CARRIAGE_RETURN = '\r';
    protected static final char CHAR_NEWLINE = '\n';
    protected static final char CHAR_COLON = ':';
    protected static final String UTF8_ERROR = "UTF8ERROR";

    /**
     * Set by abort and read by this thread between blocking reads, so it is only seen after the
     * current read returns.
     */
    private volatile boolean mAborted = false;

    private int mPacketSequence;

    private InputStream inputStream;

    private SocketHandler mConnector;

    private PacketFactory mPacketFactory;

    private int bytesRead = 0;

    /**
     * Holds the current chunk; bytesRead is its valid length and offset is the first byte not yet
     * consumed.
     */
    private final byte[] innerBuffer = new byte[1024];
    private int offset = 0;

    public PacketReceivingThread(SocketHandler serverConnector,
                                 PacketFactory packetFactory) {
        super();
        mConnector = serverConnector;
        mPacketFactory = packetFactory;
    }

    protected static String parseStream(DirectAccessByteArrayOutputStream stream) {
        String result = new String(stream.toByteArray(), 0, stream.getCount());
        return result;
    }

    protected static String parseStream(
            DirectAccessByteArrayOutputStream stream, String encoding) {
        String result = null;
        // Any decoding failure, such as an unsupported encoding name, falls back to the platform
        // default charset.
        try {
            result = new String(stream.toByteArray(), 0, stream.getCount(), encoding);
        } catch (Exception e) {
            result = new String(stream.toByteArray(), 0, stream.getCount());
        }
        return result;
    }

    public void abort() {
        mAborted = true;
        synchronized (this) {
            notify();
        }
    }

    protected void onPacketReceived(Packet p) {
        // getPacketSequence counts the calls that reach this method, so an override must call
        // super to keep the count.
        mPacketSequence++;
    }

    protected void onExitThread(Exception e) {

        Log.d(TAG, "Receiver - onExitThread:" + e);
        // The flag is cleared whatever ended the loop; e is null after an abort or end of stream.
        mAborted = false;// clear this flag
    }

    @Override
    public void run() {

        Exception error = null;
        inputStream = mConnector.getInputStream();

        // Returns without calling onExitThread.
        if (inputStream == null) {
            Log.e(TAG, "Failed to get input stream.");
            return;
        }

        DirectAccessByteArrayOutputStream buffer = new DirectAccessByteArrayOutputStream();

        Packet newPacket = mPacketFactory.getNewPacketInstance(false);
        try {
            // Records a chunk that ended in a lone CR, whose LF may be the first byte of the next
            // chunk.
            boolean wasLastCharCR = false;
            while (true) {
                if (mAborted) {
                    Log.w(TAG, "Receiver - aborted");
                    break;
                }

                if ((bytesRead = inputStream.read(innerBuffer)) == -1) {
                    Log.w(TAG, "Receiver - END OF STREAM");
                    break;
                }
                offset = 0;

                int endOfLineIndex = -1;
                int offsetIncrement;
                while (!mAborted) {
                    // This is only true right after a fresh read, so offset is 0. If the chunk
                    // starts with LF, the split CRLF is complete: the line ends at 0 and one byte
                    // is skipped. Otherwise the held-back CR was data, so it is written back into
                    // the line before the usual search.
                    if (wasLastCharCR) {
                        if (innerBuffer[0] == CHAR_NEWLINE) {
                            // the \n character is at the
                            // start of the buffer
                            endOfLineIndex = 0;
                            offsetIncrement = 1;
                        } else {
                            buffer.write(CHAR_CARRIAGE_RETURN);
                            endOfLineIndex = searchForCRNL(innerBuffer,
                                                           offset,
                                                           bytesRead);
                            offsetIncrement = 2;
                        }
                        wasLastCharCR = false;
                    } else {
                        endOfLineIndex =
                            searchForCRNL(innerBuffer, offset, bytesRead);
                        offsetIncrement = 2;
                    }

                    // The finished line is appended to what earlier chunks left in buffer, and
                    // offset moves past the CRLF before parseNext runs, because setPacketBody
                    // starts reading the body at offset.
                    if (endOfLineIndex >= 0) {
                        buffer.write(innerBuffer, offset, endOfLineIndex
                                     - offset);
                        offset = endOfLineIndex + offsetIncrement;
                        // True only when an empty line closes the packet: a chunk holding PING,
                        // CRLF, CRLF gives command PING on the first line and completes the packet
                        // on the second.
                        if (parseNext(buffer, newPacket)) {
                            if(Debug.printDataPackets) {
                                Log.d(TAG, newPacket.toString());
                            }
                            onPacketReceived(newPacket);
                            newPacket =
                                mPacketFactory.getNewPacketInstance(false);
                        }
                    } else {
                        // With no CRLF left in the chunk, the rest is kept as a partial line; a
                        // trailing CR is held back so that a CRLF split across two reads is still
                        // recognised.
                        if (innerBuffer[bytesRead - 1] == CHAR_CARRIAGE_RETURN) {
                            // save all until CR
                            buffer.write(innerBuffer, offset, bytesRead
                                         - offset - 1);
                            wasLastCharCR = true;
                        } else {
                            buffer.write(innerBuffer, offset, bytesRead
                                         - offset);
                        }

                    }

                    if (endOfLineIndex < 0) {
                        break;
                    } else if (offset >= bytesRead) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            error = e;
            Log.e(TAG, "Receiver - IO error", e);
        }

        onExitThread(error);
    }

    private boolean parseNext(
        DirectAccessByteArrayOutputStream byteStream, Packet currentPacket)
    throws IOException {
        // An empty line ends the headers. The body is read only for a positive content length, and
        // the buffer is reset either way for the next packet.
        if (byteStream.getCount() == 0) {
            int contentLength = currentPacket.getContentLength();
            if (contentLength > 0) {
                setPacketBody(contentLength, currentPacket);
            }
            byteStream.reset();
            return true;
        } else {
            // A packet with no command yet takes this line as its command; each later line is a
            // header.
            if (currentPacket.getCommand() == null) {
                setPacketCommand(byteStream, currentPacket);
            } else {
                setPacketHeader(byteStream, currentPacket);
            }
            byteStream.reset();
            return false;
        }
    }

    private int searchForCRNL(final byte[] aInnerBuffer, int aOffset,
                              final int aBytesRead) {
        int i = -1;
        for (i = aOffset; i < aBytesRead - 1; i++) {
            if ((aInnerBuffer[i] == CHAR_CARRIAGE_RETURN)
                && (aInnerBuffer[i + 1] == CHAR_NEWLINE)) {
                return i;
            }
        }
        return -1;
    }

    private void setPacketBody(int contentLength, Packet currentPacket)
    throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(
            Math.min(contentLength, innerBuffer.length));

        // Bytes still in the chunk after the blank line are the first bytes of the body.
        int bytesLeftInBuffer = bytesRead - offset;

        if (bytesLeftInBuffer > contentLength) {
            out.write(innerBuffer, offset, contentLength);
            offset += contentLength;
        } else if (bytesLeftInBuffer != contentLength) {
            // The body runs past this chunk, so reading continues until contentLength is reached,
            // and offset is left at the body's end so the rest of the last chunk is parsed as
            // lines. With 1500 bytes and 200 left: 200 + 1024 = 1224, then 276 bytes of the next
            // chunk, and offset becomes 276.
            out.write(innerBuffer, offset, bytesLeftInBuffer);

            int readTotal = bytesLeftInBuffer;

            while ((bytesRead = inputStream.read(innerBuffer)) > 0
                   && readTotal < contentLength) {
                offset = 0;
                if ((bytesRead + readTotal) >= contentLength) {
                    out.write(innerBuffer, 0, contentLength - readTotal);
                    offset = contentLength - readTotal;
                    break;
                } else {
                    out.write(innerBuffer, 0, bytesRead);
                    readTotal += bytesRead;
                    offset = bytesRead;
                    if (mAborted) {
                        break;
                    }
                }
            }

            // If the stream ends before the full body arrives, the IOException ends run the same
            // way as a read error.
            if (!mAborted && bytesRead == -1) {
                Log.d(TAG, "SetPacketBody - connection lost");
                throw new IOException("SetPacketBody - connection lost");
            }

        } else {
            out.write(innerBuffer, offset, bytesLeftInBuffer);
            offset += bytesLeftInBuffer;
        }

        currentPacket.setBody(out.toByteArray());

    }

    private void setPacketCommand(
        DirectAccessByteArrayOutputStream byteStream, Packet currentPacket) {
        // If both UTF-8 and default decoding fail, the command stays UTF8_ERROR.
        String command = UTF8_ERROR;
        String parsedString = null;

        try {
            parsedString = parseStream(byteStream, "UTF-8");
            command = parsedString;
        } catch (Exception e) {
            Log.e(TAG, "setPacketCommand", e);
            try {
                System.gc();
                command = parseStream(byteStream);
            } catch (Exception e1) {
            }
        } finally {
            // Interning makes equal command strings share one instance.
            currentPacket.setCommand(command.intern());
        }
    }

    private void setPacketHeader(
        DirectAccessByteArrayOutputStream byteStream, Packet currentPacket) {
        String header = parseStream(byteStream, "UTF-8");
        int colonIndex = header.indexOf(CHAR_COLON);
        if (colonIndex < 0) {
            Log.w(TAG, "setPacketHeader - header without colon: " + header);
            return;
        }
        // Splits at the first colon and trims only the value, so "Content-Length: 12" gives key
        // Content-Length and value 12.
        String key = header.substring(0, colonIndex);
        String val = header.substring(colonIndex + 1).trim();
        currentPacket.setHeader(key, val);
    }

    @Override
    public int getPacketSequence() {
        return mPacketSequence;
    }

}
